/*
 * Turns the month folder list shared with BinderMemoListMonthActivity into rows that show each
 * folder name as a month and open that month's day list on click. It holds the activity's dataList
 * by reference and reads its size and entries on every call, so the activity refreshes it by
 * editing that list and calling notifyDataSetChanged. getItem and getItemId return fixed values;
 * each row carries its own click listener instead.
 */
package asia.proxure.keepdatatab.memo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommFolderStatusHDP;

import java.util.List;
import java.util.Locale;

import jp.co.zalrotia.R;

/**
 * CLASSNAME：メモ帳アダプタクラス
 *
 */
public class BinderMemoListMonthAdapter extends BaseAdapter {

    // LayoutInflater
    private LayoutInflater inflater;
    /**
     * 月フォルダ一覧
     */
    private List<CommFolderStatusHDP> fileList;

    /**
     * アクティビティインスタンス
     */
    private BinderMemoListMonthActivity bMActivity;

    /**
     * コンストラクタ
     *
     */
    public BinderMemoListMonthAdapter(Context context, List<CommFolderStatusHDP> entiries, ListView listView,
                                      BinderMemoListMonthActivity binderMemoListActivity) {
        // Same instance as the activity's dataList; it is never copied here.
        fileList = entiries;
        // Source of the current year, string resources and the click action.
        bMActivity = binderMemoListActivity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return fileList.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null, with id 0; clicks go through each row's own listener instead of item
        // lookup.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup preViewGroup) {

        CommFolderStatusHDP info = null;
        // Out-of-range positions leave info null and return an inflated row with no month text or
        // click listener.
        if (position >= 0 && fileList.size() > position) {
            info = fileList.get(position);
        }
        // A recycled view is reused only if it carries the footer tag; otherwise a new one is
        // inflated and tagged.
        if (convertView == null || !"bindermemolist_row_footer".equals(convertView.getTag())) {
            convertView = inflater.inflate(R.layout.bindermemolist_row_footer, null);
            convertView.setTag("bindermemolist_row_footer");
        }
        convertView.setFocusable(true);
        convertView.setClickable(true);

        if (info != null) {
            TextView tv = (TextView) convertView.findViewById(R.id.middletext);
            tv.setTextColor(Color.argb(255, 0, 191, 255));
            tv.setText(R.string.bindermemo_btn_read_front);
        }
        if (info != null) {

            //２、フォルダ名設定
            TextView tv = (TextView) convertView.findViewById(R.id.middletext);
            tv.setTextColor(Color.argb(255, 0, 191, 255));
            // In a Japanese locale, the year and the folder name go through getDateStr with day 1
            // and the month format; other locales read the folder name as a month number, which
            // must parse as an integer or Integer.valueOf throws.
            if (Locale.JAPAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
                tv.setText(Utility.getDateStr(bMActivity.currentBinderYear, info.getName(), "1", bMActivity.getcActivity().getString(
                        R.string.binder_month_format)));
            } else {
                tv.setText(Utility.convMonthToEn(Integer.valueOf(info.getName())));
            }

            final CommFolderStatusHDP infoFinal = info;
            convertView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Loads the day list for this folder's month in the current year.
                    bMActivity.readDayList(bMActivity.currentBinderYear, infoFinal.getName());
                }
            });
        }
        return convertView;
    }
}
