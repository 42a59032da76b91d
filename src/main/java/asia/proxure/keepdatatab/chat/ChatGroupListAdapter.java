/*
 * Binds chat rooms to rows of ChatGroupListActivity's main list, showing each room's name and a
 * members label. Tapping a row opens the room's messages through goToContentroom, and tapping the
 * label opens its members through showMember. Both set currentChatRoomFullPath first.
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

import asia.proxure.shareserver.CommFolderStatusHDP;

import java.util.List;

import jp.co.zalrotia.R;

public class ChatGroupListAdapter extends BaseAdapter {
	private List<CommFolderStatusHDP> fileList;
	private LayoutInflater inflater;
	private ChatGroupListActivity bMActivity;

	/**
	 * Only swaps the reference and does not notify the list; the activity calls refreshView
	 * afterwards.
	 */
	public void setFileList(List<CommFolderStatusHDP> fileList) {
		this.fileList = fileList;
	}

	public List<CommFolderStatusHDP> getFileList() {
		return fileList;
	}

	/**
	 * The count follows whichever list was set last: the full dataList or a search result.
	 */
	public int getCount() {
		return fileList.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup preViewGroup) {
		// Only views tagged with this layout are reused; anything else is inflated fresh and
		// tagged.
		if (convertView == null || !"chat_list_item".equals(convertView.getTag())) {
			convertView = inflater.inflate(R.layout.chat_list_item, null);
			convertView.setTag("chat_list_item");
		}
		convertView.setFocusable(true);

		final CommFolderStatusHDP info = fileList.get(position);
		convertView.setClickable(true);
		TextView tvRoomName = (TextView) convertView.findViewById(R.id.chat_list_item_room);
		final TextView tvRoomMember = (TextView) convertView.findViewById(R.id.chat_list_item_room_member);
		tvRoomName.setText(info.getName()); // ROOM NAME
		tvRoomName.setTextColor(Color.BLACK);
		final String nameFinal = info.getName();
		final String fullPath = info.getFullPath();

		// Rows are recycled, so both listeners are set again on each bind and capture this
		// position's path and name.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChatGroupListActivity.currentChatRoomFullPath = fullPath;
				bMActivity.goToContentroom(nameFinal);
			}
		});

		tvRoomMember.setVisibility(View.VISIBLE);
		tvRoomMember.setText(R.string.chat_room_member);
		tvRoomMember.setTextColor(Color.argb(255, 0, 191, 255));
		tvRoomMember.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ChatGroupListActivity.currentChatRoomFullPath = fullPath;
				bMActivity.showMember(nameFinal);
			}
		});
		return convertView;
	}

	/**
	 * The listView argument is not stored, and the context is used only to get the inflater.
	 */
	public ChatGroupListAdapter(Context context, List<CommFolderStatusHDP> fileList, ListView listView, ChatGroupListActivity activity) {
		this.fileList = fileList;
		this.bMActivity = activity;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

}
