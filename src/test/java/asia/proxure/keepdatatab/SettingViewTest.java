/*
 * Drives the settings tab in TabMain's left tab host. openSetting waits until the preferences
 * report the password-change function, then opens the tab. reopenSetting switches to the phonebook
 * tab and back, which gives a fresh SettingView, so anything seen after it was read back from
 * storage. choose and resetAll work the dialogs that buttons open. The tests cover the device id
 * dialog, preferences surviving a reopen, a refused password change, and logout.
 */
package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.db.PrefsFileType;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.shareserver.CommCoreSubUser;

import java.io.File;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab: password change, logout and the app's preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingViewTest {

	@Rule
	public AppHost host = new AppHost();

	/** The view of TabMain's settings tab, opened once a server answer has set the functions. */
	private View openSetting() {
		host.startTabMain();
		// changePass turning true is taken as the sign that the server's answer has set the
		// functions.
		AppHost.waitFor(() -> new CommPreferences(host.app).changePass());
		return reopenSetting();
	}

	/** Leaving a left tab destroys its screen: the settings tab comes back as a new SettingView. */
	private static View reopenSetting() {
		TabMain.mLeftTabHost.setCurrentTabByTag("phonebook");
		TabMain.mLeftTabHost.setCurrentTabByTag("setting");
		// Lets the tab switch finish on the main looper before the view is read.
		AppHost.idle();
		return TabMain.mLeftTabHost.getCurrentView();
	}

	/** Picks an item of the single-choice dialog the button opens; returns the item checked before. */
	private static int choose(View setting, int button, int item) {
		setting.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Read before the click, so the result is the stored choice rather than the new one.
		int before = dialog.getListView().getCheckedItemPosition();
		shadowOf(dialog).clickOnItem(item);
		return before;
	}

	/** Resets all the entries the button's list offers; returns the button's state afterwards. */
	private static boolean resetAll(View setting, int button) {
		// The button opens a list of entries; cbAllSelect ticks them all.
		setting.findViewById(button).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		list.findViewById(R.id.cbAllSelect).performClick();
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A second dialog asks for confirmation and is accepted too.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertFalse(list.isShowing());
		// The tests expect false here: with nothing left to reset, the button is disabled.
		return setting.findViewById(button).isEnabled();
	}

	/** The device id dialog creates, shows, saves and copies an id; the next request sends it; from the settings it leads to logout. */
	@Test
	public void deviceIdIsCreatedSavedAndSent() {
		host.storage.settings().put("x-pps-autodevice-regist", "0");
		// A stored id "dc-old" that the dialog must show at first.
		new CommPreferences(host.app).setDeviceId("dc-old");
		View setting = openSetting();
		setting.findViewById(R.id.btnCreateDeviceId).performClick();
		// The settings button starts CreateDeviceIdDialog with MODE FROM_SETTING.
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(CreateDeviceIdDialog.FROM_SETTING, intent.getIntExtra("MODE", -1));
		CreateDeviceIdDialog dialog = Robolectric.buildActivity(CreateDeviceIdDialog.class, intent).setup().get();
		EditText etDeviceId = (EditText) dialog.findViewById(R.id.etDeviceId);
		assertEquals("dc-old", etDeviceId.getText().toString());

		dialog.findViewById(R.id.btnCreateDeviceId).performClick();
		String created = etDeviceId.getText().toString();
		assertNotEquals("dc-old", created);
		// Creating only fills the field; the stored id stays "dc-old" until Save is pressed.
		assertEquals("dc-old", new CommPreferences(host.app).getDeviceId());
		dialog.findViewById(R.id.btnSaveDeviceId).performClick();
		// Save stores the new id and also puts it on the clipboard.
		assertEquals(created, new CommPreferences(host.app).getDeviceId());
		ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(created, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// A folder listing is used to check that requests now carry the saved id.
		new CommCoreSubUser(host.app).getFolderXML("/FOLDER", 1);
		assertEquals(created, host.storage.lastDeviceId());

		// Confirming the saved-id message leads to the login screen in MODE_FORCE_SIGNOUT, unlike
		// the MODE_SETTING_SIGNOUT of a normal logout.
		AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.save_device_id), shadowOf(saved).getMessage().toString());
		saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		Intent login = shadowOf(host.app).getNextStartedActivity();
		assertEquals(LoginView.class.getName(), login.getComponent().getClassName());
		assertEquals(LoginView.MODE_FORCE_SIGNOUT, login.getIntExtra("MODE", -1));
	}

	/** Auto-lock, download log, default apps, upload folders, PDF note font and binder sort are stored and shown again. */
	@Test
	public void preferencesAreStoredAndReadBack() {
		host.storage.settings().put("x-pps-disableBinder", "0");
		// The accepted API versions are 1.0, 2.0, 2.1 and 2.5, with the commas URL-encoded as %2C.
		host.storage.settings().put("x-pps-accept-api-version", "1.0%2C2.0%2C2.1%2C2.5");
		// A default app for ".pdf", so the clear-app list has an entry.
		new PrefsFileType(host.app).setAppInfo(".pdf", "com.example.viewer", "Viewer");
		// An upload folder with the today folder turned off, pointing at "/FOLDER/docs", so that
		// resetting it can be seen.
		DTBean.UploadFolderTb folder = new DTBean.UploadFolderTb();
		folder.setTodayFolder(0);
		folder.setSpecifiedFolderId("/FOLDER/docs");
		new DataBaseConfig(host.app).updateUploadFolder(folder);
		View setting = openSetting();

		((CheckBox) setting.findViewById(R.id.ckAutoLock)).performClick();
		((CheckBox) setting.findViewById(R.id.checkLog)).performClick();
		// Clearing removes ".pdf" and leaves the clear-app button disabled.
		assertFalse(resetAll(setting, R.id.btnClearApp));
		assertFalse(new PrefsFileType(host.app).contains(".pdf"));
		assertFalse(resetAll(setting, R.id.btnClearUpFolder));
		// Resetting the upload folder turns the today folder back on.
		assertTrue(new DataBaseConfig(host.app).getUploadFolder(0).isTodayFolder());
		// The note font starts at item 0 and becomes 1; the binder sort starts at 2 and becomes 0.
		assertEquals(0, choose(setting, R.id.btnPdfNoteFont, 1));
		assertEquals(2, choose(setting, R.id.btnBinderSort, 0));

		// A new SettingView, so the checks and choices below come from storage.
		setting = reopenSetting();
		assertTrue(((CheckBox) setting.findViewById(R.id.ckAutoLock)).isChecked());
		assertTrue(((CheckBox) setting.findViewById(R.id.checkLog)).isChecked());
		// The choices made before the reopen come back as the checked items.
		assertEquals(1, choose(setting, R.id.btnPdfNoteFont, 1));
		assertEquals(0, choose(setting, R.id.btnBinderSort, 0));
	}

	/** The change goes to the licence server, whose refusal is shown; the dialog stays for another try. */
	@Test
	public void refusedPasswordChangeIsShown() {
		View setting = openSetting();
		setting.findViewById(R.id.btnUpPassword).performClick();
		AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) change.findViewById(R.id.etOldPass)).setText("old");
		((EditText) change.findViewById(R.id.etNewPass)).setText("new1");
		((EditText) change.findViewById(R.id.etConfigPassword)).setText("new2");
		// A new password and confirmation that differ are caught on the device with a toast;
		// nothing goes to the server.
		change.findViewById(R.id.btnConfig).performClick();
		assertEquals(host.app.getString(R.string.msg_not_password), ShadowToast.getTextOfLatestToast());

		((EditText) change.findViewById(R.id.etConfigPassword)).setText("new1");
		change.findViewById(R.id.btnConfig).performClick();
		// With matching entries the server refuses the change, and the failure dialog appears
		// asynchronously.
		AppHost.waitFor(() -> host.app.getString(R.string.update_failed).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(host.app.getString(R.string.update_failed_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The change dialog stays open for another try.
		assertTrue(change.isShowing());
	}

	/** Logout asks about the pending upload, unregisters the push token, clears the account and temp files, stops the services and opens the login screen in mode 4. */
	@Test
	public void logoutClearsTheSession() throws Exception {
		View setting = openSetting();
		// A push token for the user, so that logout's unregistering can be seen.
		new CommCoreSubUser(host.app).registToken("token1");
		assertTrue(host.storage.tokens(AppHost.USER_ID).contains("token1"));
		// a file waits while uploading is stopped
		HandleService.stopUploadThread(false);
		DataBaseConfig db = new DataBaseConfig(host.app);
		db.addUploadData("/sdcard/a.jpg", "/FOLDER/a.jpg", "album", "", "0", true);
		// A file in the temp path that logout must remove.
		File temp = new File(((AppBean) host.app).getPathTemp(), "t.tmp");
		temp.getParentFile().mkdirs();
		temp.createNewFile();

		setting.findViewById(R.id.btnLogout).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Logout first asks the user_change question.
		assertEquals(host.app.getString(R.string.user_change), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();

		// Token removal is asynchronous, so the test waits for it.
		AppHost.waitFor(() -> host.storage.tokens(AppHost.USER_ID).isEmpty());
		assertEquals(0, db.getUploadList().size());
		assertEquals("", db.getSettingInfo().getUserId());
		assertFalse(new CommPreferences(host.app).signinStatus());
		assertFalse(temp.exists());
		// The two stopped services, read in order: HandleService first, then OfflineService.
		String stopped = shadowOf(host.app).getNextStoppedService().getComponent().getClassName()
				+ shadowOf(host.app).getNextStoppedService().getComponent().getClassName();
		assertEquals(HandleService.class.getName() + OfflineService.class.getName(), stopped);
		Intent login = shadowOf(host.app).getNextStartedActivity();
		assertEquals(LoginView.class.getName(), login.getComponent().getClassName());
		// MODE_SETTING_SIGNOUT is the mode that the doc comment calls mode 4.
		assertEquals(LoginView.MODE_SETTING_SIGNOUT, login.getIntExtra("MODE", -1));
	}
}
