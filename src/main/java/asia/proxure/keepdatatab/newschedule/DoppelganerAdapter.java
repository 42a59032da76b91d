package asia.proxure.keepdatatab.newschedule;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import asia.proxure.shareserver.CompanionInfo;

import java.util.HashMap;
import java.util.List;

import jp.co.zalrotia.R;

/**
 * Check-box list of the companions in Doppelganer, over the caller's list. The check of each row
 * is kept by position in the static isSelected map, which Doppelganer writes on a row click.
 */
public class DoppelganerAdapter extends ArrayAdapter<CompanionInfo> {
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

	public DoppelganerAdapter(List<CompanionInfo> list, Context context) {
		super(context, R.layout.doppelganer_item, list);
		// A new list starts with no row checked.
		isSelected = new HashMap<Integer, Boolean>();
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.doppelganer_item, null);
			ViewHolder holder = new ViewHolder();
			holder.cb = (CheckBox) convertView.findViewById(R.id.item_cb);
			holder.tv = (TextView) convertView.findViewById(R.id.item_tv);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.tv.setText(getItem(position).getUser_name());
		holder.cb.setChecked(Boolean.TRUE.equals(isSelected.get(position)));
		return convertView;
	}
}
