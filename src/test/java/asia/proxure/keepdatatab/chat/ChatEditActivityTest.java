package asia.proxure.keepdatatab.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import asia.proxure.keepdatatab.AppHost;
import asia.proxure.keepdatatab.util.ConstUtils;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatEditActivityTest {

	@Rule
	public AppHost host = new AppHost();

	private boolean canSave(ChatEditActivity edit) {
		edit.getWindow().findViewById(R.id.itemMenu).performClick();
		return ((ListView) shadowOf(host.app).getLatestPopupWindow().getContentView()).getAdapter().isEnabled(0);
	}

	/** A post without text cannot be saved: the menu's save item is off until there is text. */
	@Test
	public void emptyPostCannotBeSaved() {
		host.signIn();
		Intent intent = new Intent(host.app, ChatEditActivity.class).putExtra("MODE_TYPE", ConstUtils.CHAT_LIST_ID);
		ChatEditActivity edit = Robolectric.buildActivity(ChatEditActivity.class, intent).setup().get();
		assertFalse(canSave(edit));
		((EditText) edit.findViewById(R.id.et_chatMsg)).setText("Hi");
		assertTrue(canSave(edit));
	}
}
