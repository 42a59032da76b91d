/*
 * Adapter that shows each year folder in the activity's dataList as a clickable row; a tap calls
 * readMonthList with the folder name. fileList is that same list object, so the count follows it
 * whenever it is refilled. getItem returns null and getItemId returns 0, so rows are reached only
 * by position.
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

import jp.co.zalrotia.R;

/**
 * バインダー付箋の年別一覧
 */
public class BinderMemoListYearAdapter extends BaseAdapter{
	private List<CommFolderStatusHDP> fileList = null;

	private LayoutInflater inflater;

	private BinderMemoListYearActivity bMActivity;

	@Override
	public int getCount() {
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
	
	public BinderMemoListYearAdapter(Context context, List<CommFolderStatusHDP> fileList, ListView listView, BinderMemoListYearActivity activity) {
		this.fileList = fileList;
		this.bMActivity = activity;
		//inflaterはViewにすべてのコントロールを取り込むためのクラス
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		CommFolderStatusHDP info = null;
		// A position outside the list leaves info null, and the row is returned with no text or
		// click listener set.
		if (position >= 0 && fileList.size() > position) {
			info = fileList.get(position);
		}
		
		View row = convertView;
		// A recycled view is reused only when it carries this layout's tag; any other view is
		// replaced by a fresh inflate.
		if (row == null || !"bindermemolist_row_footer".equals(row.getTag())) {
			row = inflater.inflate(R.layout.bindermemolist_row_footer, null);
			row.setTag("bindermemolist_row_footer");
		}
		row.setFocusable(true);
		row.setClickable(true);

		if (info != null) {
			// textのテキストカラーを設定
			TextView tv = (TextView)row.findViewById(R.id.middletext);
			tv.setTextColor(Color.argb(255, 0, 191, 255));
			// The row text is Utility.getDateStr applied to the folder name with the localized
			// year suffix.
			tv.setText(Utility.getDateStr(info.getName(), "1", "1", bMActivity.getcActivity().getString(R.string.year_jp)));
			
			final CommFolderStatusHDP infoFinal = info;
			//为每个列表项设置单击事件
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View control) {
					bMActivity.readMonthList(infoFinal.getName());
				}
			});	

		}

		return row;
		
	}
}
