/*
 * Supplies one row per memo of a single month to the day-level ListView, with no header or footer
 * positions. Each row shows the memo's date and size above its decoded name. A tap opens the memo
 * through BinderMemoListDayActivity.editExistMemo, and the drop-down icon opens its edit menu. The
 * adapter reads the list held by the activity, which refills it and then calls
 * notifyDataSetChanged.
 */
package asia.proxure.keepdatatab.memo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommFolderStatusHDP;

import java.math.BigDecimal;
import java.util.List;

import jp.co.zalrotia.R;

public class BinderMemoListDayAdapter extends BaseAdapter {
	private List<CommFolderStatusHDP> fileList;
	private BinderMemoListDayActivity bMActivity;
	private LayoutInflater inflater;

	public void setFileList(List<CommFolderStatusHDP> fileList) {
		this.fileList = fileList;
	}

	@Override
	public int getCount() {
		// Positions map one to one onto list indices, unlike the binder-level adapter, which adds
		// a header and a footer.
		return fileList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup preViewGroup) {
		CommFolderStatusHDP info = null;
		
		if(index >= 0 && fileList.size() > index) {
			info = fileList.get(index);
		}
		if(index < 0 || info != null) {
			// The layout name in the tag decides whether a recycled view can be reused or must be
			// inflated again.
			if (((convertView == null) || !"bindermemolist_row".equals(convertView.getTag()))) {
				convertView = inflater.inflate(
						R.layout.bindermemolist_row, null);
				convertView.setTag("bindermemolist_row");
			}
			
		} else {
			if (((convertView == null) || !"bindermemolist_row_footer".equals(convertView.getTag()))) {
				convertView = inflater.inflate(
					R.layout.bindermemolist_row_footer, null);
				convertView.setTag("bindermemolist_row_footer");
			}
						
		}
		convertView.setFocusable(true);
		convertView.setClickable(true);

		if(info == null) {
			TextView tv = (TextView)convertView.findViewById(R.id.middletext);
			tv.setTextColor(Color.argb(255, 0, 191, 255));
			tv.setText(R.string.bindermemo_btn_read_front);
			
		} else {
			TextView tvTop = (TextView)convertView.findViewById(R.id.toptext);
			TextView tvBottom = (TextView)convertView.findViewById(R.id.bottomtext);

			// The top line joins the formatted date and the readable file size, which is built
			// from the size as a BigDecimal.
			tvTop.setText(Utility.convChatDate(info.getDate()) + "   " + Utility.sizeString(new BigDecimal(info.getFileSize())));
			String nameShow = info.getName();
			// skip the fixed-length prefix of the stored name
			if ( nameShow.length() >= 35 ) {
				nameShow = nameShow.substring(35);
			}
			tvBottom.setText(Utility.decodeALLString(nameShow));
			tvBottom.setTextColor(Color.BLACK);
			
			// Both listeners are replaced on every bind, so a recycled row always dispatches to
			// the entry it currently shows.
			final CommFolderStatusHDP infoFinal = info;
    		convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
    				bMActivity.editExistMemo(infoFinal);
                }
            });

    		ImageView btnMenu = (ImageView)convertView.findViewById(R.id.ivDropMenu);
    		btnMenu.setVisibility(View.VISIBLE);
    		btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
    				bMActivity.showEditMenu(infoFinal);
                }
            });
			
		}
		return convertView;
	}

	/**
	 * Only the list, the owning activity and an inflater taken from the context are kept.
	 */
	public BinderMemoListDayAdapter(Context context, List<CommFolderStatusHDP> fileList, ListView listView, BinderMemoListDayActivity activity) {
		this.fileList = fileList;
		bMActivity = activity;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getItemViewType(int position) {
		if(fileList.size() > position-1) return 0;
		else return 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
}
