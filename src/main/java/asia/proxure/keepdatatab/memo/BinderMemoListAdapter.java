/*
 * Feeds a binder's memo list to a ListView as one header row, one row per entry of the given file
 * list, and one trailing footer row. Each row calls back into the owning BinderMemoListActivity:
 * the header creates a new memo, an entry opens the memo or its edit menu, and the footer loads
 * the year list. The list reference is stored, not copied, so the caller changes it in place or
 * through setFileList and then notifies the adapter.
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

import java.util.List;

import jp.co.zalrotia.R;

public class BinderMemoListAdapter extends BaseAdapter {
	private List<CommFolderStatusHDP> fileList;
	private BinderMemoListActivity bMActivity;
	private LayoutInflater inflater;

	@Override
	public int getCount() {
		// The count is two more than the entries: position 0 is the header and position size+1 is
		// the footer. With 3 entries the count is 5, giving header 0, entries 1 to 3 and footer 4.
		return fileList.size()+2;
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
		
		// Entries sit one position after their list index. At the footer position, index-1 equals
		// the size, so info stays null.
		if(index >= 1 && fileList.size() > index-1) {
			info = fileList.get(index-1);
		}
		if(index < 1 || info != null) {
			// Each view is tagged with its layout name, so a recycled view of the other layout is
			// inflated afresh rather than reused without the expected child views.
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
		// The header reuses the entry layout to show the binder name and a new-note link, and it
		// hides the drop-down menu icon that entry rows show.
		if(index == 0){
			TextView tvTop = (TextView)convertView.findViewById(R.id.toptext);
			TextView tvBottom = (TextView)convertView.findViewById(R.id.bottomtext);

			tvTop.setText(BinderMemoListActivity.currentBinder);
			tvBottom.setText(bMActivity.getcActivity().getString(R.string.binder_new_note) + " " + bMActivity.getcActivity().getString(R.string.greater_than));
			tvBottom.setTextColor(Color.argb(255, 0, 191, 255));
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bMActivity.createNewMemo();
				}
			});
			ImageView btnMenu = (ImageView)convertView.findViewById(R.id.ivDropMenu);
			btnMenu.setVisibility(View.GONE);
		} else {
			// Only the footer row reaches this branch without an entry.
			if(info == null) {
				TextView tv = (TextView)convertView.findViewById(R.id.middletext);
				tv.setTextColor(Color.argb(255, 0, 191, 255));
				tv.setText(R.string.bindermemo_btn_read_front);
				
				convertView.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	bMActivity.readYearList();
	                }
	            });
				
			} else {
				TextView tvTop = (TextView)convertView.findViewById(R.id.toptext);
				TextView tvBottom = (TextView)convertView.findViewById(R.id.bottomtext);

				tvTop.setText(Utility.convDate(info.getDate(), bMActivity.getcActivity().getString(R.string.binder_note_update_time)));
				String nameShow = info.getName();
				// skip the fixed-length prefix of the stored name
				if ( nameShow.length() >= 35 ) {
					nameShow = nameShow.substring(35);
				}
				tvBottom.setText(Utility.decodeALLString(nameShow));
				tvBottom.setTextColor(Color.BLACK);
				
				// This final copy is what the listeners capture. Both listeners are set again on
				// every bind, so a recycled row never keeps an earlier entry's callbacks.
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
		}
		return convertView;
	}

	/**
	 * Only the list, the owning activity and an inflater taken from the context are kept.
	 */
	public BinderMemoListAdapter(Context context, List<CommFolderStatusHDP> fileList, ListView listView, BinderMemoListActivity activity) {
		this.fileList = fileList;
		this.bMActivity = activity;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getItemViewType(int position) {
		// This uses the same split as getView: positions up to the list size (the header and the
		// entries) are type 0, and the footer at size+1 is type 1.
		if(fileList.size() > position-1) return 0;
		else return 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	public void setFileList(List<CommFolderStatusHDP> fileList) {
		this.fileList = fileList;
	}
}
