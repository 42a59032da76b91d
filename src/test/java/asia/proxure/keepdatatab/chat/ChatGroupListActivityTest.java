/*
 * Robolectric tests of the chat tab: the room list and its search, a room's members and posts, the
 * older posts by year and month, and a new post with a shared file attached. Rooms are added to
 * the rule's storage, and posts are uploaded as files whose path holds the room, year, month, an
 * id and the encoded text. The screens then load them in the background, which is why each check
 * waits with waitFor. ChatContentListActivity keeps a static polling timer that outlives each
 * test, so stopPolling cancels it after every test.
 */
package asia.proxure.keepdatatab.chat;

import static asia.proxure.keepdatatab.AppHost.row;
import static asia.proxure.keepdatatab.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.AppHost;
import asia.proxure.keepdatatab.MemoView;
import asia.proxure.keepdatatab.TabMain;
import asia.proxure.keepdatatab.memo.BinderMemoShareFolderView;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.XmlAndCsvParser;

import java.util.List;

import jp.co.zalrotia.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatGroupListActivityTest {

	/**
	 * The last part of the path, "Team", is the name the room list shows.
	 */
	private static final String ROOM = "/Sales/Team";

	@Rule
	public AppHost host = new AppHost();

	@After
	public void stopPolling() {
		// Clearing the static timer keeps a previous test's polling from running into the next
		// test.
		if (ChatContentListActivity.timer != null) {
			ChatContentListActivity.timer.cancel();
			ChatContentListActivity.timer = null;
		}
	}

	/** A post as ChatEditActivity writes one, in the room's folder of that year and month. */
	private void post(String year, String month, String text) throws Exception {
		String chatId = Utility.createUUID("chat");
		// The file name is the id, then the encoded text, then the id again, under the CHATPLAIN
		// path for that room, year and month. The body is the XML that createChatXml builds.
		host.upload(Utility.getChatRequestPath("/CHATPLAIN", ROOM, year, month) + "/" + chatId
				+ Utility.encodeALLString(text) + chatId, XmlAndCsvParser.createChatXml(text, "F", "F"));
	}

	private ChatGroupListActivity openChatTab() {
		// Chat is off by default. This setting is read when TabMain starts, so it has to be in
		// place before startTabMain.
		host.storage.settings().put("x-pps-disableChat", "0");
		host.startTabMain();
		return (ChatGroupListActivity) AppHost.showTab(TabMain.TAB_CHAT_ID);
	}

	/** The rooms (search, refresh), a room's members, its latest posts polled, then by year and month. */
	@Test
	public void browseRooms() throws Exception {
		host.storage.addChatRoom(ROOM);
		host.signIn();
		// getDatePath's first two parts are this year and month, so "Hello" counts as a latest
		// post, while the 2024 post goes under older months.
		String[] now = Utility.getDatePath(false).split("/");
		post(now[0], now[1], "Hello");
		post("2024", "05", "Old news");
		ChatGroupListActivity chat = openChatTab();
		ListView rooms = chat.getListView();
		AppHost.waitFor(() -> rooms.getAdapter().getCount() == 1);
		assertEquals("Team", text(rooms, 0, R.id.chat_list_item_room));

		host.storage.addChatRoom("/Sales/Board");
		// Refresh has to load the room added after the list was shown.
		chat.btnRefresh.performClick();
		AppHost.waitFor(() -> rooms.getAdapter().getCount() == 2);
		chat.btnSearch.performClick();
		EditText search = (EditText) chat.findViewById(R.id.searchEditText);
		shadowOf(chat).setCurrentFocus(search); // where the user types
		search.setText("Tea");
		// "Tea" matches "Team" only, so "Board" is filtered out; Cancel brings both rooms back.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, rooms.getAdapter().getCount());
		assertEquals("Team", text(rooms, 0, R.id.chat_list_item_room));
		chat.findViewById(R.id.btnCancel).performClick();
		assertEquals(2, rooms.getAdapter().getCount());

		// The test does not fix the order of the two rooms, so Team's row is found by its name.
		int team = text(rooms, 0, R.id.chat_list_item_room).equals("Team") ? 0 : 1;
		row(rooms, team).findViewById(R.id.chat_list_item_room_member).performClick();
		ListView lv3 = chat.getLv3();
		// The member list shows one member, the signed-in user.
		AppHost.waitFor(() -> lv3.getAdapter() != null && lv3.getAdapter().getCount() == 1);
		assertEquals(AppHost.USER_NAME, text(lv3, 0, R.id.chat_list_item_room));

		row(rooms, team).performClick();
		// Two rows: the current month's "Hello" and, after it, the row that leads to older posts.
		// The 2024 post is not among the latest.
		AppHost.waitFor(() -> lv3.getAdapter() instanceof ChatContentListAdapter && lv3.getAdapter().getCount() == 2);
		assertEquals("Hello", text(lv3, 0, R.id.chat_memo_item_tv_text));
		// A post without an attachment hides its path button.
		assertEquals(View.GONE, row(lv3, 0).findViewById(R.id.chat_memo_item_btn_path).getVisibility());
		post(now[0], now[1], "Fresh");
		// The polling timer picks up the new post, and it is shown first.
		AppHost.waitFor(() -> lv3.getAdapter().getCount() == 3);
		assertEquals("Fresh", text(lv3, 0, R.id.chat_memo_item_tv_text));

		// The last row is the older-posts entry, which opens the list of years.
		row(lv3, 2).performClick();
		AppHost.waitFor(() -> lv3.getAdapter() instanceof ChatYearListAdapter && lv3.getAdapter().getCount() == 2);
		// The order of the years is not fixed, so the 2024 row is found by its text.
		int year = text(lv3, 0, R.id.middletext).contains("2024") ? 0 : 1;
		row(lv3, year).performClick();
		AppHost.waitFor(() -> lv3.getAdapter() instanceof ChatMonthListAdapter && lv3.getAdapter().getCount() == 1);
		row(lv3, 0).performClick();
		AppHost.waitFor(() -> lv3.getAdapter() instanceof ChatContentMonthAdapter && lv3.getAdapter().getCount() == 1);
		assertEquals("Old news", text(lv3, 0, R.id.chat_memo_item_tv_text));
		TextView title = (TextView) chat.findViewById(R.id.actionbar2).findViewById(R.id.TextViewTitle);
		// The title is built with getDateStr from that year and month.
		assertEquals(Utility.getDateStr("2024", "05", "1", chat.getString(R.string.chat_monthly_old_messages)),
				title.getText().toString());
		chat.findViewById(R.id.actionbar2).findViewById(R.id.itemBack).performClick();
		// Back goes up one level, from the month's posts to the months.
		assertTrue(lv3.getAdapter() instanceof ChatMonthListAdapter);
	}

	/** A post with a shared file attached, uploaded and shown in the room; its attachment opened. */
	@Test
	public void postWithAttachment() throws Exception {
		host.storage.addChatRoom(ROOM);
		host.signIn();
		host.upload("/SHAREFILE/Sales/plan.txt", "Q3 plan");
		ChatGroupListActivity chat = openChatTab();
		ListView rooms = chat.getListView();
		AppHost.waitFor(() -> rooms.getAdapter().getCount() == 1);
		row(rooms, 0).performClick();
		ListView lv3 = chat.getLv3();
		AppHost.waitFor(() -> lv3.getAdapter() instanceof ChatContentListAdapter);

		// In a room's post view, this action-bar button starts ChatEditActivity for a new post.
		chat.findViewById(R.id.actionbar2).findViewById(R.id.itemBack).performClick();
		ActivityController<ChatEditActivity> editCtl = AppHost.started(ChatEditActivity.class);
		ChatEditActivity edit = editCtl.get();
		((EditText) edit.findViewById(R.id.et_chatMsg)).setText("See the plan");
		edit.findViewById(R.id.iv_addAttachFile).performClick();
		BinderMemoShareFolderView files = AppHost.started(BinderMemoShareFolderView.class).get();
		ListView fileList = files.getListView();
		// The file picker is opened one level at a time: each click adds rows as the tree expands,
		// giving 1, then 2, then 3.
		AppHost.waitFor(() -> fileList.getAdapter().getCount() == 1);
		row(fileList, 0).performClick();
		AppHost.waitFor(() -> fileList.getAdapter().getCount() == 2);
		row(fileList, 1).performClick();
		AppHost.waitFor(() -> fileList.getAdapter().getCount() == 3);
		// the file is picked by the name its row shows
		int plan = text(fileList, 1, R.id.bottomtext).equals("plan.txt") ? 1 : 2;
		View planRow = row(fileList, plan);
		assertEquals(View.VISIBLE, planRow.findViewById(R.id.bottomtext).getVisibility());
		planRow.performClick();
		// Picking a file finishes the picker. The pause and resume stand for coming back to the
		// edit screen, when the chosen file's name is shown.
		assertTrue(files.isFinishing());
		editCtl.pause().resume();
		assertEquals("plan.txt", ((TextView) edit.findViewById(R.id.tv_attachFileName)).getText().toString());

		AppHost.menu(edit, R.string.chat_memo_create_save);
		// Save finishes the editor; the list then holds the new post as well as the older-posts
		// row.
		AppHost.waitFor(() -> edit.isFinishing() && lv3.getAdapter().getCount() > 1);
		assertEquals("See the plan", text(lv3, 0, R.id.chat_memo_item_tv_text));
		// The signed-in user's own post shows the my-message label instead of a name.
		assertEquals(chat.getString(R.string.chat_my_message), text(lv3, 0, R.id.chat_memo_item_tv_name));
		List<CommFolderStatusHDP> posts = new CommCoreSubUser(host.app).getFolderXML(Utility.getChatRequestPath("/CHATROOM",
				ROOM), 2).getFileInfoList();
		// The room's folder at the server holds exactly this one post.
		assertEquals(1, posts.size());

		row(lv3, 0).findViewById(R.id.chat_memo_item_btn_path).performClick();
		// The path button asks for confirmation first. The viewer then gets the downloaded copy in
		// LOCAL_PATH, whose content is the uploaded text.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent viewer = AppHost.nextStarted();
		assertEquals(MemoView.class.getName(), viewer.getComponent().getClassName());
		assertEquals("Q3 plan", AppHost.read(viewer.getStringExtra("LOCAL_PATH")));
	}
}
