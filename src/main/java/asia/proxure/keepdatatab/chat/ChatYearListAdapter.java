/*
 * Renders each year entry as one clickable row and sends a tap to the owning ChatYearListActvity,
 * which loads that year's months. The list is kept by reference, not copied, so rows follow
 * changes the owner makes to that list once it calls notifyDataSetChanged.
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

import jp.co.zalrotia.R;

public class ChatYearListAdapter extends BaseAdapter {
	private List<CommFolderStatusHDP> fileList;
	private LayoutInflater inflater;
	private ChatYearListActvity bMActivity;

	public int getCount() {
		return this.fileList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View view, ViewGroup parent) {
		CommFolderStatusHDP info = null;

		// An out-of-range position leaves info null, so the row gets no new text or click
		// listener.
		if (0 <= position && this.fileList.size() > position) {
			info = this.fileList.get(position);
		}

		// A recycled view is reused only if it carries this layout's tag; otherwise a fresh row is
		// inflated and tagged.
		if (null == view || !"bindermemolist_row_footer".equals(view.getTag())) {
			view = this.inflater.inflate(R.layout.bindermemolist_row_footer, null);
			view.setTag("bindermemolist_row_footer");
		}

		view.setFocusable(true);
		view.setClickable(true);
		if (info != null) {
			TextView tv = (TextView) view.findViewById(R.id.middletext);
			int r = 0;
			int g = 191;
			int b = 255;
			int a = 255;
			// Fully opaque colour with red 0, green 191 and blue 255.
			tv.setTextColor(Color.argb(a, r, g, b));
			// The entry's name is passed as the year, with "1" as the other two date parts and the
			// localized year suffix.
			tv.setText(Utility.getDateStr(info.getName(), "1", "1", bMActivity.getcActivity().getString(R.string.year_jp)));//1987年
			final CommFolderStatusHDP infoFinal = info;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row's entry name is used as the year to fetch.
					bMActivity.readMonthList(infoFinal.getName());
				}
			});
		}
		
		return view;
	}

	public ChatYearListAdapter(Context context, List<CommFolderStatusHDP> list, ListView listView,
			ChatYearListActvity chatYearListActvity) {
		this.fileList = list;
		this.bMActivity = chatYearListActvity;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
}
