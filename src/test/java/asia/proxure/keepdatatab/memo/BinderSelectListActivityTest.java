/*
 * Tests that the binder selection screen refuses new binder names that are blank or already taken.
 * A binder named "Work" is first made straight through the server client. Then the screen's name
 * dialog is driven with "" and "Work". Each attempt must give its own toast, leave the screen
 * open, and leave the server's memo folder holding one binder.
 */
package asia.proxure.keepdatatab.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import asia.proxure.keepdatatab.AppHost;
import asia.proxure.shareserver.CommCoreSubUser;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BinderSelectListActivityTest {

	@Rule
	public AppHost host = new AppHost();

	/**
	 * Clicks the first list row to get the name dialog, types the name and presses OK. It then
	 * idles the host so the work posted by the click has run before the caller reads the toast.
	 */
	private void create(BinderSelectListActivity select, String name) {
		shadowOf(select.getListView()).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	/** A new binder needs a name that no binder has: otherwise a message and nothing made. */
	@Test
	public void newBinderNeedsNewName() {
		host.signIn();
		CommCoreSubUser net = new CommCoreSubUser(host.app);
		// A result of 0 counts as success here, so "Work" already exists when the screen tries the
		// same name below.
		assertEquals(0, net.createBinder("Work"));
		BinderSelectListActivity select = Robolectric.buildActivity(BinderSelectListActivity.class).setup().get();
		// Rows are clicked only once the dialog the screen shows after setup has closed.
		AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		create(select, "");
		assertEquals(select.getString(R.string.binder_new_binder_enter_name), ShadowToast.getTextOfLatestToast());
		create(select, "Work");
		assertEquals(select.getString(R.string.bindermemo_same_binder_error), ShadowToast.getTextOfLatestToast());
		assertFalse(select.isFinishing());
		// The memo folder still lists only the binder made through the client, so neither refused
		// name reached the server.
		assertEquals(1, net.getFolderXML("/MEMOCAT/.MEMO./", 2).getFileInfoList().size());
	}
}
