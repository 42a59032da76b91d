/*
 * Shows the user name of the currently held companion and offers three buttons. Choose opens an
 * OwnerList in the fragment2 container and retitles the host activity. Decide hands the held
 * CompanionInfo back through the host's closeActivity. Clear blanks the name and drops the held
 * info. Every listener casts getActivity() to OwnerChosePage, so only that activity can host this
 * fragment. The no-argument constructor reads CalendarDataManager.currentScheduleInfo, so that
 * must be set before the fragment is created.
 */
package asia.proxure.keepdatatab.newschedule;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import asia.proxure.shareserver.CompanionInfo;

import jp.co.zalrotia.R;

@SuppressLint("ValidFragment")
public class OwnerPage extends Fragment
{
    /**
     * Companion that is displayed and returned on decide; null means none is chosen.
     */
    private CompanionInfo substitutionInfo;
    private Button closeBtn;         // 決定ボタン
    private Button choseBtn;         // 選択ボタン
    private Button cleanBtn;         // クリアボタン
    private TextView ownerName;
    /**
     * Passed to OwnerList and used as the back-stack entry name, "1".
     */
    private final int tag = 1;

    public OwnerPage()
    {
        substitutionInfo = CalendarDataManager.currentScheduleInfo.getCompanion();
    }
    public OwnerPage(CompanionInfo companionList)
    {
        substitutionInfo = companionList;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.owner, container, false);

        closeBtn = (Button)view.findViewById(R.id.close);

        choseBtn = (Button)view.findViewById(R.id.chose);
        cleanBtn = (Button)view.findViewById(R.id.clean);

        ownerName = (TextView)view.findViewById(R.id.ownername);

        // With no companion the name field starts empty instead of calling getUser_name on null.
        if(substitutionInfo == null) {
            ownerName.setText("");
        } else {
            String titleString = substitutionInfo.getUser_name();
            ownerName.setText(titleString);
        }

        //「選択」ボタンクリック
        choseBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The host title is changed before the swap so the list appears under the
                // department-selection heading.
                OwnerList fragment = new OwnerList(tag);
                OwnerChosePage chosePage = (OwnerChosePage)getActivity();
                String title = chosePage.getString(R.string.nc_word_title_select_busyo);
                chosePage.resetTitle(title);
                // fragment2に登録
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment2, fragment);

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Adding to the back stack lets the back key return to this page with its state.
                transaction.addToBackStack(String.valueOf(tag));
                transaction.commit();
            }
        });


        //「決定」ボタンクリック
        closeBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                OwnerChosePage chosePage = (OwnerChosePage)getActivity();
                // Whatever is held at this moment is returned, including null after a clear.
                chosePage.closeActivity(substitutionInfo);
            }
        });

        //「クリア」ボタンをクリック
        cleanBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(ownerName.getText().toString() != "") {
                    ownerName.setText("");
                    // Dropping the reference means a later decide reports no companion rather than
                    // the one shown before.
                    substitutionInfo = null;
                }
            }
        });

        return view;
    }

}
