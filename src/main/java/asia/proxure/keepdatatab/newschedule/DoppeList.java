/*
 * Lists departments from CalendarDataManager.mBusyoList by name. Tapping one opens a Doppelganer
 * fragment for that department's folder id, pushed on the back stack, while cancel pops back to
 * the fragment before this one.
 */
package asia.proxure.keepdatatab.newschedule;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import asia.proxure.shareserver.CommFolderStatusHDP;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

@SuppressLint("ValidFragment")
public class DoppeList extends Fragment {
	
	private ArrayAdapter<String> adapter;
	private ListView ownerList;
	private List<String> array= null;
	
	final Handler m_notify_handler = new Handler(); 
	
	/**
	 * The reference is copied when the fragment object is built, so a list assigned to
	 * CalendarDataManager later is not seen by this instance.
	 */
	private List<CommFolderStatusHDP> mBusyoList = CalendarDataManager.mBusyoList;

	private Button canclebtn;
	
	/**
	 * The int argument is ignored; DoppePage passes 1 and gets the same fragment as the
	 * no-argument constructor.
	 */
	public DoppeList(int i){
		super();
	}
	
	public DoppeList(){
		super();
	}
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {  
    	
    	View view = inflater.inflate(R.layout.owner_list, container, false);
    	array = new ArrayList<String>();
    	// A null department list yields an empty list view rather than a failure.
    	if(mBusyoList != null){
	    	for (int i = 0; i < mBusyoList.size(); i++) {
	    		array.add(mBusyoList.get(i).getName());
			}
    	}
    	adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.list_item_1, array);
    	ownerList = (ListView) view.findViewById(R.id.ownerlist);
    	ownerList.setAdapter(adapter);
    	ownerList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
		        // The title switches to the user-selection wording before Doppelganer replaces
		        // this list.
		        DoppeChosePage d_page = (DoppeChosePage) getActivity();
		        String title = d_page.getString(R.string.nc_word_title_select_user);
		        d_page.resetTitle(title);
				// arg2 is the tapped row; because array was filled in mBusyoList order, row 2 maps
				// to mBusyoList.get(2) and its folder id.
				Doppelganer ganger = new Doppelganer(mBusyoList.get(arg2).getFolderId());
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment2, ganger);
				transaction.addToBackStack("1");
				transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commit();
			}
    	});
    	
    	canclebtn = (Button) view.findViewById(R.id.cancle);
    	canclebtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				FragmentManager transaction = getFragmentManager();
				// Pops the back stack entry DoppePage added when it opened this list, so the
				// previous fragment returns; the title set there is not changed here.
				transaction.popBackStack();
			}
    	});

    	return view;
    }
	

    
}
