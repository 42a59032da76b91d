package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import asia.proxure.keepdatatab.util.CommPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the launcher and the "share to" target both lead to LoginView. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Rule
	public AppHost host = new AppHost();

	@Rule
	public TemporaryFolder otherApp = new TemporaryFolder();

	/** The intent to LoginView that the splash (or LoginOtherAppLink) sends on that start, and finishes. */
	static Intent loginIntent(Class<? extends Activity> splash, Intent intent) {
		Activity activity = Robolectric.buildActivity(splash, intent).create().get();
		assertTrue(activity.isFinishing());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginView.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/** The launcher passes the saved login mode (0 after a login) and no other-app data. */
	@Test
	public void launcherOpensLogin() {
		new CommPreferences(host.app).saveLoginMode(LoginView.MODE_INIT);
		Intent started = loginIntent(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(LoginView.MODE_INIT, started.getIntExtra("MODE", -1));
		assertEquals("", started.getStringExtra("OTHER_APP_DATA"));
	}

	/** A file shared by another app is copied to <BizCube>/Upload and put in the copy list first. */
	@Test
	public void sharedFileIsStagedForUpload() throws Exception {
		File shared = otherApp.newFile("report.txt");
		Files.write(shared.toPath(), "quarterly".getBytes(StandardCharsets.UTF_8));
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));

		Intent started = loginIntent(LoginOtherAppLink.class, send);
		String staged = ((AppBean) host.app).getPathUpload() + "/report.txt";
		assertEquals("quarterly", AppHost.read(staged));
		assertEquals(1, FilesCopyThread.getCopyList().size());
		assertEquals(staged, FilesCopyThread.getCopyList().get(0).getFullPath());
		assertEquals(shared.getPath(), started.getStringExtra("OTHER_APP_DATA"));
		assertEquals(LoginView.MODE_SETTING_SIGNOUT, started.getIntExtra("MODE", -1));
	}

	/** LoginView opens from the splash's intent with its login button; a fresh install asks for consent first. */
	@Test
	public void loginViewOpensFromSplash() {
		Intent started = loginIntent(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		LoginView login = Robolectric.buildActivity(LoginView.class, started).create().get();
		Button btnLogin = (Button) login.findViewById(R.id.btnLogin);
		assertTrue(btnLogin.isEnabled());
		assertEquals(UserConfirmDialog.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
