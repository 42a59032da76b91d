package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.LocalActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.LisenceInfo;
import asia.proxure.shareserver.UploadFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.zalrotia.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.licence.LicenceServer;
import stubs.storage.StorageServer;

/**
 * Test side: the host's part. A device with an SD card, the servers of stubs/ on 127.0.0.1 with one
 * account, and the app's server settings pointed at them as SettingServerDialog saves them. signIn
 * sets, in the test's own code, the state a successful licence check leaves; the licence stand-in
 * refuses every login, so nothing in the app does.
 */
public class AppHost extends ExternalResource {
	public static final String PAL_ID = "pal1";
	public static final String VAR_ID = "var1";
	public static final String KIGYO_ID = "corp1";
	public static final String USER_KEY = "key1";
	public static final String USER_ID = "u1";
	public static final String USER_NAME = "User One";
	public static final String DEPARTMENT = "Sales";

	public StorageServer storage;
	public LicenceServer licence;
	public Application app;
	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

	@Override
	protected void before() throws Throwable {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File data = Files.createTempDirectory("storage").toFile();
		data.deleteOnExit();
		storage = StorageServer.start(0, data);
		storage.addAccount(PAL_ID, VAR_ID, KIGYO_ID, USER_KEY, USER_ID, USER_NAME, DEPARTMENT);
		licence = LicenceServer.start(0);

		DataBaseConfig dbConfig = new DataBaseConfig(app);
		DTBean.SettingTb setting = dbConfig.getSettingInfo();
		setting.setLoginServerIp("127.0.0.1");
		setting.setLoginServerPort(licence.port());
		setting.setServerIp("127.0.0.1");
		setting.setServerPort(storage.port());
		dbConfig.updateServer(setting, true);
		dbConfig.dbClose();
	}

	@Override
	protected void after() {
		for (ServiceController<? extends Service> service : services) {
			service.destroy();
		}
		AppCommon.setUserId("");
		storage.stop();
		licence.stop();
	}

	/**
	 * What LisenceCertification leaves after a successful check: the servers and account in the
	 * preferences, the licence that makes the Authorization header, the signed-in user.
	 */
	public void signIn() {
		CommPreferences prefs = new CommPreferences(app);
		DataBaseConfig dbConfig = new DataBaseConfig(app);
		DTBean.SettingTb setting = dbConfig.getSettingInfo();
		dbConfig.dbClose();
		prefs.saveServerInfo(setting);
		prefs.saveAccountInfo(KIGYO_ID, USER_ID, "");
		LisenceInfo info = new LisenceInfo();
		info.setPalID(PAL_ID);
		info.setVarID(VAR_ID);
		info.setKigyoID(KIGYO_ID);
		info.setUserKey(USER_KEY);
		info.setUserName(USER_NAME);
		prefs.saveLisenceInfo(info);
		prefs.saveSigninStatus(true);
		AppCommon.setUserId(USER_ID);
		AppCommon.setUserName(USER_NAME);
		// LoginView.loginProc starts it before the check
		app.startService(new Intent(app, OfflineService.class));
		runStartedServices();
	}

	/**
	 * Signs in and opens TabMain as LoginView does after a successful check.
	 */
	public ActivityController<TabMain> startTabMain() {
		signIn();
		ActivityController<TabMain> tabMain = Robolectric.buildActivity(TabMain.class).setup();
		idle();
		return tabMain;
	}

	/**
	 * Creates the services the app asked the system to start since the last call, as the system
	 * would: a service already running gets the start, not a second instance.
	 */
	public void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> service = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				ServiceController<? extends Service> running = null;
				for (ServiceController<? extends Service> started : services) {
					running = started.get().getClass() == service ? started : running;
				}
				if (running != null) {
					running.withIntent(intent).startCommand(0, 1);
				} else {
					services.add(Robolectric.buildService(service, intent).create().startCommand(0, 1));
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Runs what is posted to the main thread.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main thread until the app's background threads have made the condition true.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Puts a file with that text on the storage server through the app's own upload, e.g. at
	 * "/FILE/docs/a.txt" or "/SHAREFILE/Sales/b.txt"; needs signIn.
	 */
	public void upload(String path, String text) throws Exception {
		File local = new File(app.getCacheDir(), path.substring(path.lastIndexOf('/') + 1));
		Files.write(local.toPath(), text.getBytes(StandardCharsets.UTF_8));
		assertEquals(0, new CommCoreSubUser(app).sharedDivideUpload(path, "0", "2", "0",
				new UploadFile(local.getPath()), true));
	}

	/**
	 * The activity of TabMain's tab with that tag ("share", "send"...), as its LocalActivityManager
	 * runs it.
	 */
	public static Activity tab(TabMain tabMain, String tag) {
		return ((LocalActivityManager) ReflectionHelpers.getField(tabMain, "mLocalActivityManager")).getActivity(tag);
	}

	/**
	 * Picks the entry with that label in the popup menu the app showed last (MyActionBar.MyPopupMenu).
	 */
	public void pick(String label) {
		ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (label.equals(((DialogItemBean) menu.getAdapter().getItem(i)).getItemName())) {
				menu.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + label);
	}

	/**
	 * Opens TabMain's option menu (the action bar's menu button) and picks the entry with that label.
	 */
	public void menu(TabMain tabMain, int label) {
		tabMain.findViewById(R.id.itemMenu).performClick();
		idle();
		pick(app.getString(label));
	}
}
