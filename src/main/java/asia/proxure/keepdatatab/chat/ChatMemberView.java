/*
 * Fills the second list pane of ChatGroupListActivity with a room's members. The constructor
 * registers the view with the activity, retitles the second action bar and hides its buttons, then
 * binds a new adapter on lv3 to an empty memberList. Callers fill that list through getMemberList.
 */
package asia.proxure.keepdatatab.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

public class ChatMemberView {

	private ChatGroupListActivity cActivity = null;

	private List<ChatMemberModel> memberList;

	private ChatMemberAdapter chatMemberAdapter;
	private ListView lv;

	public ChatMemberView(ChatGroupListActivity _cActivity) {
		cActivity = _cActivity;

		// Registering keeps this view reachable from the activity's lv2ClassObjectArray.
		cActivity.lv2ClassObjectArray.add(this);

		InitCreate();
	}

	/**
	 * The adapter reads this same list, so entries added here become its rows.
	 */
	public List<ChatMemberModel> getMemberList() {
		return memberList;
	}

	private void InitCreate() {

		View subView = cActivity.findViewById(R.id.actionbar2);
		ImageButton btnSearch = (ImageButton) subView.findViewById(R.id.itemSearch);
		btnSearch.setVisibility(View.INVISIBLE);
		ImageButton btnEdit = (ImageButton) subView.findViewById(R.id.itemBack);
		btnEdit.setVisibility(View.INVISIBLE);
		TextView titleString = (TextView) subView.findViewById(R.id.TextViewTitle);
		titleString.setText(R.string.chat_text_title_memeber);

		// Must be created before the adapter below, which keeps this same reference.
		memberList = new ArrayList<ChatMemberModel>();

		lv = cActivity.getLv3();
		lv.setItemsCanFocus(true);

		chatMemberAdapter = new ChatMemberAdapter(cActivity.getApplicationContext(), memberList);

		lv.setAdapter(chatMemberAdapter);
	}

	/**
	 * Lists member names; each item id is simply its position.
	 */
	private class ChatMemberAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<ChatMemberModel> memberItems;

		public ChatMemberAdapter(Context context, List<ChatMemberModel> memberList) {
			memberItems = memberList;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return memberItems.size();
		}

		public ChatMemberModel getItem(int position) {
			return memberItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Uses the same row layout and tag check as the room adapter, but fills only the
			// room-name text view, which here shows the user name.
			if (convertView == null || !"chat_list_item".equals(convertView.getTag())) {
				convertView = inflater.inflate(R.layout.chat_list_item, null);
				convertView.setTag("chat_list_item");
			}

			convertView.setFocusable(true);
			ChatMemberModel memberInfo = memberItems.get(position);
			convertView.setClickable(true);
			TextView tvBottom = (TextView) convertView.findViewById(R.id.chat_list_item_room);
			tvBottom.setText(memberInfo.getUserName());
			tvBottom.setTextColor(Color.BLACK);

			return convertView;
		}
	}
}
