/*
 * Binds one row per month entry of the activity's dataList, shows the month as text and reads that
 * month's entries when the row is tapped. Every row uses the bindermemolist_row_footer layout and
 * is reused by tag. The text is a formatted date under a Japanese default language and an English
 * month name otherwise.
 */
package asia.proxure.keepdatatab.chat;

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

public class ChatMonthListAdapter extends BaseAdapter {

	/**
	 * This is the activity's dataList itself, so getCount follows its in-place changes.
	 */
	private List<CommFolderStatusHDP> fileList;
	private LayoutInflater inflater;

    private ChatMonthListActvity bMActivity;

	public int getCount() {
		return fileList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A position outside fileList gives a row with no text or click handler set in this call.
	 */
	public View getView(int position, View convertView, ViewGroup preViewGroup) {

		final CommFolderStatusHDP info;
		if (position < 0 || fileList.size() <= position){
			info = null;
		}
		else{
			info = fileList.get(position);
		}
		// A recycled view is kept only if it is tagged with this layout's name; anything else is
		// inflated anew and tagged.
		if (convertView != null
				&& "bindermemolist_row_footer".equals(convertView.getTag())) {
			// Reuse the existing row view
		} else {
			convertView = inflater.inflate(R.layout.bindermemolist_row_footer,
					null);
			convertView.setTag("bindermemolist_row_footer");
		}

		convertView.setFocusable(true);
		convertView.setClickable(true);


		if (info != null) {
			TextView tv = (TextView) convertView.findViewById(R.id.middletext);
			tv.setTextColor(Color.argb(0xff, 0x00, 0xbf, 0xff));
			tv.setText(R.string.bindermemo_btn_read_front);
		}

		if (info != null) {
			TextView tv = (TextView) convertView.findViewById(R.id.middletext);
			tv.setTextColor(Color.argb(0xff, 0x00, 0xbf, 0xff));
			// Compares language codes only, so any default locale with Japanese as its language
			// takes this branch.
			if( Locale.JAPAN.getLanguage().equals(Locale.getDefault().getLanguage())){
				tv.setText(Utility.getDateStr(bMActivity.currentBinderYear, info.getName(),"1", bMActivity.getcActivity().getString(R.string.chat_month_format)));
			}else{
				// Entry names must parse as integers: "3" goes to convMonthToEn(3), and a
				// non-numeric name throws NumberFormatException.
				tv.setText(Utility.convMonthToEn(Integer.valueOf(info.getName())));
			}
			// info is final, so the listener captures this row's entry; on a reused view it
			// replaces the earlier listener.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bMActivity.readDayList(bMActivity.currentBinderYear, info.getName());
				}
			});

		}

		return convertView;
	}

	public ChatMonthListAdapter(Context context, List<CommFolderStatusHDP> fileList,
			ListView listView, ChatMonthListActvity activity) {

		this.fileList = fileList;

        bMActivity = activity;

		// The inflater comes from the context passed in, which the activity supplies as the
		// application context.
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

}
