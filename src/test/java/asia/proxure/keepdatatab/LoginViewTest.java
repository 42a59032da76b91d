package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.widget.EditText;

import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.db.UploadThread;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.PrivateUtility;
import asia.proxure.keepdatatab.util.Utility;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import stubs.licence.LicenceServer;

/** The start, the consent and the sign-in, which the licence stand-in always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LoginViewTest {

	@Rule
	public AppHost host = new AppHost();

	/** The launcher's intent to LoginView, as the splash sends it. */
	private static Intent splashToLogin() {
		return SplashActivityTest.loginIntent(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	/** Stored credentials (mode 0): the automatic check runs, is refused, and the login screen stays without a dialog. */
	@Test
	public void refusedAutoCheckLeavesLoginScreen() {
		CommPreferences prefs = new CommPreferences(host.app);
		prefs.setAppVersionCode(new PrivateUtility(host.app).getAppVersionCode());
		prefs.saveLoginMode(LoginView.MODE_INIT);
		DTBean.SettingTb account = new DTBean.SettingTb();
		account.setCorpId(AppHost.KIGYO_ID);
		account.setUserId(AppHost.USER_ID);
		account.setPassword(Utility.encrypt("pw"));
		new DataBaseConfig(host.app).updateUserInfo(account, 1, false, false);
		// the upload service has run since the device booted; a refused check stops its uploads
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.idle();
		host.runStartedServices();
		assertFalse(UploadThread.IS_UPLOAD_STOP);

		LoginView login = Robolectric.buildActivity(LoginView.class, splashToLogin()).setup().get();
		AppHost.waitFor(() -> UploadThread.IS_UPLOAD_STOP);
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
		assertEquals("", AppCommon.getUserId());
	}

	/** First run: the consent screen comes first; agreeing goes on to login, refusing ends the app. */
	@Test
	public void consentDecidesTheStart() {
		LoginView refused = Robolectric.buildActivity(LoginView.class, splashToLogin()).setup().get();
		Intent consent = shadowOf(refused).getNextStartedActivityForResult().intent;
		assertEquals(UserConfirmDialog.class.getName(), consent.getComponent().getClassName());
		shadowOf(refused).receiveResult(consent, Activity.RESULT_CANCELED, null);
		assertTrue(refused.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertNotSame(refused, ActivityManager.LoginActivity);

		LoginView login = Robolectric.buildActivity(LoginView.class, splashToLogin()).setup().get();
		consent = shadowOf(login).getNextStartedActivityForResult().intent;
		UserConfirmDialog dialog = Robolectric.buildActivity(UserConfirmDialog.class, consent).setup().get();
		dialog.findViewById(R.id.btnAccept).performClick();
		shadowOf(login).receiveResult(consent, shadowOf(dialog).getResultCode(), null);
		// the manifest's versionCode, which LoginView compares before asking again
		assertEquals("1", new CommPreferences(host.app).getAppVersionCode());
		assertEquals(new PrivateUtility(host.app).getAppVersionCode(), new CommPreferences(host.app).getAppVersionCode());
		assertEquals(login, ActivityManager.LoginActivity);
		assertFalse(login.isFinishing());
	}

	/** The sign-in dialog, opened with the login screen's button. */
	private SettingUserDialog signInDialog() {
		new CommPreferences(host.app).setAppVersionCode(new PrivateUtility(host.app).getAppVersionCode());
		LoginView login = Robolectric.buildActivity(LoginView.class, splashToLogin()).setup().get();
		login.findViewById(R.id.btnLogin).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(SettingUserDialog.class, intent).setup().get();
	}

	private void assertLicenceError(AlertDialog before) {
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.lisence_error_title), shadowOf(refusal).getTitle().toString());
		assertEquals(host.app.getString(R.string.lisence_error_message), shadowOf(refusal).getMessage().toString());
		assertEquals("", AppCommon.getUserId());
	}

	/** Sign in by hand: the dialog checks the fields, saves them and runs the check; the refusal is the licence error. */
	@Test
	public void signInByHandShowsLicenceError() {
		SettingUserDialog dialog = signInDialog();
		((EditText) dialog.findViewById(R.id.etCorp)).setText(AppHost.KIGYO_ID);
		dialog.findViewById(R.id.btnLogin).performClick();
		AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.err_message_empty, host.app.getString(R.string.set_id)),
				shadowOf(empty).getMessage().toString());

		((EditText) dialog.findViewById(R.id.etUserIdAndCorp)).setText(AppHost.USER_ID);
		((EditText) dialog.findViewById(R.id.etPassword)).setText("pw");
		dialog.findViewById(R.id.btnLogin).performClick();
		DTBean.SettingTb saved = new DataBaseConfig(host.app).getSettingInfo();
		assertEquals(AppHost.USER_ID, saved.getUserId());
		assertEquals("pw", Utility.decrypt(saved.getPassword()));

		assertLicenceError(empty);
		assertFalse(dialog.isFinishing());
		assertNull(shadowOf(dialog).getNextStartedActivity());
	}

	/** The sign-in dialog's Settings show the saved servers, save a new one, and the next check asks it. */
	@Test
	public void savedServerTakesTheNextCheck() throws Exception {
		SettingUserDialog user = signInDialog();
		user.findViewById(R.id.btnSetting).performClick();
		Intent intent = shadowOf(user).getNextStartedActivity();
		SettingServerDialog dialog = Robolectric.buildActivity(SettingServerDialog.class, intent).setup().get();
		EditText port = (EditText) dialog.findViewById(R.id.editLoginServerPort);
		assertEquals(String.valueOf(host.licence.port()), port.getText().toString());
		assertEquals(String.valueOf(host.storage.port()),
				((EditText) dialog.findViewById(R.id.editServerPort)).getText().toString());

		// the old server is gone: a check sent there would end in the network error
		LicenceServer old = host.licence;
		host.licence = LicenceServer.start(0);
		old.stop();
		port.setText(String.valueOf(host.licence.port()));
		dialog.findViewById(R.id.btnSave).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(host.licence.port(), new DataBaseConfig(host.app).getSettingInfo().getLoginServerPort());

		((EditText) user.findViewById(R.id.etCorp)).setText(AppHost.KIGYO_ID);
		((EditText) user.findViewById(R.id.etUserIdAndCorp)).setText(AppHost.USER_ID);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		user.findViewById(R.id.btnLogin).performClick();
		assertLicenceError(before);
	}
}
