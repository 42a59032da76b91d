package asia.proxure.keepdatatab.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import asia.proxure.keepdatatab.AppHost;
import asia.proxure.keepdatatab.util.ConstUtils;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatEditActivityTest {

	@Rule
	public AppHost host = new AppHost();

	/** A post without text cannot be saved: the menu's save item is off until there is text. */
	@Test
	public void emptyPostCannotBeSaved() {
		host.signIn();
		Intent intent = new Intent(host.app, ChatEditActivity.class).putExtra("MODE_TYPE", ConstUtils.CHAT_LIST_ID);
		ChatEditActivity edit = Robolectric.buildActivity(ChatEditActivity.class, intent).setup().get();
		assertFalse(AppHost.menuEntry(edit, R.string.chat_memo_create_save).isEnabled());
		((EditText) edit.findViewById(R.id.et_chatMsg)).setText("Hi");
		assertTrue(AppHost.menuEntry(edit, R.string.chat_memo_create_save).isEnabled());
	}

	/** The attachment chosen for a new post can be taken off again before it is posted. */
	@Test
	public void chosenAttachmentIsRemoved() {
		host.signIn();
		Intent intent = new Intent(host.app, ChatEditActivity.class).putExtra("MODE_TYPE", ConstUtils.CHAT_LIST_ID);
		ActivityController<ChatEditActivity> controller = Robolectric.buildActivity(ChatEditActivity.class, intent).setup();
		// what the file picker (BinderMemoShareFolderView) hands back when the screen comes back
		ChatEditActivity.addPathString = "/SHAREFILE/Sales/a.txt";
		ChatEditActivity.extraFileName = "a.txt";
		ChatEditActivity edit = controller.pause().resume().get();
		TextView name = (TextView) edit.findViewById(R.id.tv_attachFileName);
		assertEquals("a.txt", name.getText().toString());
		edit.findViewById(R.id.btn_delAttachFile).performClick();
		assertEquals("", name.getText().toString());
		assertEquals(View.GONE, name.getVisibility());
	}
}
