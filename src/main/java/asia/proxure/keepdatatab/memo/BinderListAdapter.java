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

/**
 * Lists the binders of BinderListActivity below a fixed header row at position 0 (new note into
 * the default binder). Binder i sits at position i+1; a tap opens it and its drop-down opens the
 * edit menu. Rows use the layout of BinderMemoListAdapter.
 */
public class BinderListAdapter extends BaseAdapter {
	private List<CommFolderStatusHDP> fileList;
	private BinderListActivity bActivity;
	private LayoutInflater inflater;

	public BinderListAdapter(Context context, List<CommFolderStatusHDP> fileList, ListView listView, BinderListActivity activity) {
		this.fileList = fileList;
		this.bActivity = activity;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The header row stays when there is no binder yet.
		return fileList.size() + 1;
	}

	/**
	 * The binder of the row, or null for the header row.
	 */
	@Override
	public CommFolderStatusHDP getItem(int index) {
		return (index == 0) ? null : fileList.get(index - 1);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup preViewGroup) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bindermemolist_row, null);
		}
		TextView tvTop = (TextView) convertView.findViewById(R.id.toptext);
		TextView tvBottom = (TextView) convertView.findViewById(R.id.bottomtext);
		ImageView btnMenu = (ImageView) convertView.findViewById(R.id.ivDropMenu);

		// null on the header row. Texts, colour and menu are set on every bind, because a
		// recycled row keeps the previous row's.
		final CommFolderStatusHDP info = getItem(index);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (info == null) {
					bActivity.createNewMemo();
				} else if (v.getId() == R.id.ivDropMenu) {
					bActivity.showEditMenu(info.getName());
				} else {
					bActivity.goToBinder(info.getName());
				}
			}
		};
		convertView.setOnClickListener(listener);
		btnMenu.setOnClickListener(listener);

		if (info == null) {
			tvTop.setText(bActivity.userDefaultBinder);
			tvBottom.setText(bActivity.getString(R.string.binder_new_note) + " "
					+ bActivity.getString(R.string.greater_than));
			tvBottom.setTextColor(Color.argb(255, 0, 191, 255));
			btnMenu.setVisibility(View.GONE);
		} else {
			tvTop.setText(info.getName());
			tvBottom.setText(Utility.convDate(info.getDate(),
					bActivity.getString(R.string.binder_update_time)));
			tvBottom.setTextColor(Color.BLACK);
			btnMenu.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Replaces only the list reference (search result or the whole list again).
	 */
	public void setFileList(List<CommFolderStatusHDP> fileList) {
		this.fileList = fileList;
	}
}
