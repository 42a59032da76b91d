package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import asia.proxure.keepdatatab.calendar.CalendarView;
import asia.proxure.keepdatatab.chat.ChatEditActivity;
import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.db.UploadThread;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.LocalPositionManager;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.LisenceInfo;
import asia.proxure.shareserver.UploadFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import jp.co.zalrotia.R;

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
	/** The storage server's data folder. */
	private Path data;

	@Override
	protected void before() throws Throwable {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a new app process has had no tap yet (Utility.isClickEvent)
		ReflectionHelpers.setStaticField(Utility.class, "lastClickTime", 0L);
		data = Files.createTempDirectory("storage");
		storage = StorageServer.start(0, data.toFile());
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
		// The offline data and settings a signed-in OfflineService leaves: wiped as a sign-out does
		if (OfflineService.getBean() != null) {
			OfflineService.dologoutOffline();
		}
		OfflineService.setOfflineConfig(null);
		OfflineService.setShowSyncDialog(false);
		// A destroyed HandleService leaves the static stop flag of the upload thread set, which
		// fails every later upload: cleared as at a new start, once that thread has ended
		waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().equals(UploadThread.class.getName()))));
		UploadThread.IS_UPLOAD_STOP = false;
		OfflineService.setLogout(true);
		// A screen's request still running (a schedule, a folder read) ends with the servers up and
		// its answer handled here: once they stop, it fails and posts its error into the next test
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getName().startsWith("asia.proxure.")));
		// the other statics a test's screens leave set, as a new process has them
		FilesCopyThread.setCopyList(new ArrayList<PictureFolderStatus>());
		ActivityManager.LoginActivity = null;
		CalendarView.currentYear = 0;
		CalendarView.instance = null;
		ChatEditActivity.addPathString = null;
		ChatEditActivity.extraFileName = null;
		LocalPositionManager.locationStatus = -1;
		// the offline service's client, else still on this test's server (CommCore's context)
		ReflectionHelpers.setStaticField(OfflineService.class, "netSubUser", null);
		storage.stop();
		licence.stop();
		// the server's data, folders first emptied (deleteOnExit leaves a folder that holds files)
		try (Stream<Path> files = Files.walk(data)) {
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * What a sign-in leaves: the account in the settings row as SettingUserDialog saves it, then
	 * what LisenceCertification leaves after a successful check: the servers and account in the
	 * preferences, the licence that makes the Authorization header, the signed-in user.
	 */
	public void signIn() {
		CommPreferences prefs = new CommPreferences(app);
		DataBaseConfig dbConfig = new DataBaseConfig(app);
		DTBean.SettingTb setting = dbConfig.getSettingInfo();
		setting.setCorpId(KIGYO_ID);
		setting.setUserId(USER_ID);
		dbConfig.updateUserInfo(setting, 1, false, false);
		dbConfig.dbClose();
		prefs.saveServerInfo(setting);
		prefs.saveAccountInfo(KIGYO_ID, USER_ID, setting.getPassword());
		prefs.saveLisenceInfo(licenceOf(PAL_ID, USER_KEY, USER_NAME));
		prefs.saveSigninStatus(true);
		AppCommon.setUserId(USER_ID);
		AppCommon.setUserName(USER_NAME);
		OfflineService.setLogout(false);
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
	 * would: one of each, a service already running gets the start command only.
	 */
	public void runStartedServices() {
		Intent intent;
		next: while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> service = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				for (ServiceController<? extends Service> running : services) {
					if (running.get().getClass() == service) {
						running.withIntent(intent).startCommand(0, 2);
						continue next;
					}
				}
				services.add(Robolectric.buildService(service, intent).create().startCommand(0, 1));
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
	 * After signIn, what LisenceCertification also does for the offline service after a successful
	 * check: its client on the saved server, the sign-out flag cleared, the folder lists and the
	 * offline settings read (threadType 8).
	 */
	public void offlineSignIn() {
		OfflineService.offlineService.refreshSeverData();
		OfflineService.setLogout(false);
		OfflineService.refreshOfflineItemList(false);
	}

	/**
	 * The device's network: connected or gone.
	 */
	public void network(boolean up) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, up));
	}

	/** The screen the app starts next, once it has started one, set up as the system would. */
	public static <T extends Activity> ActivityController<T> started(Class<T> type) {
		Intent intent = nextStarted();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The Intent of the activity the app starts next, once it has started one (a download may come first). */
	public static Intent nextStarted() {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Opens the menu of the screen's action bar (MyActionBar), taps its entry of that label and
	 * runs what the tap posted.
	 */
	public static void menu(Activity screen, int label) {
		screen.getWindow().findViewById(R.id.itemMenu).performClick();
		idle();
		choose(screen.getString(label));
		idle();
	}

	/**
	 * Opens the menu of the screen's action bar and gives its entry of that label (e.g. whether it
	 * is enabled), or null when the menu has none.
	 */
	public static DialogItemBean menuEntry(Activity screen, int label) {
		screen.getWindow().findViewById(R.id.itemMenu).performClick();
		idle();
		ListView list = popupMenu();
		int i = entry(list, screen.getString(label));
		return i < 0 ? null : (DialogItemBean) list.getAdapter().getItem(i);
	}

	/** A list row as its adapter makes it, with its listeners. */
	public static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	/** The text of a view in a list row. */
	public static String text(ListView lv, int position, int id) {
		return ((TextView) row(lv, position).findViewById(id)).getText().toString();
	}

	/**
	 * Waits until the right TabHost shows the tab of that tag (the server's answer may turn it on),
	 * selects it as a tap on it does and gives its activity: the tab shows the window of the
	 * activity that LocalActivityManager started, whose content view was inflated with the activity.
	 */
	public static Activity showTab(String tag) {
		List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(TabMain.mRightTabHost, "mTabSpecs");
		int index = 0;
		while (!tabs.get(index).getTag().equals(tag)) {
			index++;
		}
		View tab = TabMain.mRightTabHost.getTabWidget().getChildAt(index);
		waitFor(() -> tab.getVisibility() == View.VISIBLE);
		TabMain.mRightTabHost.setCurrentTabByTag(tag);
		return currentTab();
	}

	private static Activity currentTab() {
		idle();
		ViewGroup content = (ViewGroup) TabMain.mRightTabHost.getCurrentView().findViewById(android.R.id.content);
		return (Activity) content.getChildAt(0).getContext();
	}

	/**
	 * Taps the entry of that name in the app's popup menu shown last (e.g. a row's drop menu); a
	 * disabled entry takes no tap (DialogAdapter.isEnabled), so the test fails there.
	 */
	public static void choose(String name) {
		ListView list = popupMenu();
		int i = entry(list, name);
		assertTrue("no menu entry " + name, i >= 0);
		assertTrue("menu entry " + name + " is disabled", list.getAdapter().isEnabled(i));
		list.performItemClick(null, i, i);
	}

	private static ListView popupMenu() {
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static int entry(ListView menu, String name) {
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (name.equals(((DialogItemBean) menu.getAdapter().getItem(i)).getItemName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * What a camera writes: a JPEG with an Exif block (needs @GraphicsMode(NATIVE)).
	 */
	public static void writePicture(File file, int width, int height) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "Host");
		exif.saveAttributes();
	}

	/**
	 * The row of the list that shows the entry of that name, as the list's adapter makes it, once
	 * the list shows it.
	 */
	public static View row(final ListView list, final String name) {
		waitFor(() -> position(list, name) >= 0);
		return list.getAdapter().getView(position(list, name), null, list);
	}

	private static int position(ListView list, String name) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (name.equals(((PictureFolderStatus) list.getAdapter().getItem(i)).getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The entries of a folder of the server (e.g. "/FOLDER/Photos/2026/03/05"), read through the
	 * app's client.
	 */
	public List<CommFolderStatusHDP> serverFolder(String folderPath) {
		return new CommCoreSubUser(app).getFolderXML(folderPath, 2).getFileInfoList();
	}

	/**
	 * A server file, downloaded through the app's client into a local file.
	 */
	public File download(CommFolderStatusHDP entry) {
		File file = new File(app.getCacheDir(), "download-" + entry.getName());
		assertEquals(0, new CommCoreSubUser(app).sharedDivideDown(entry.getResourceName(), file.getPath(),
				entry.getName(), entry.getFileSize(), entry.getTimeStamp(), 1));
		return file;
	}

	/**
	 * The upload folder the user chose for a type (DTBean.UP_*) instead of today's folder, as
	 * FileRenameThread.setUploadFolder saves it.
	 */
	public void chooseUploadFolder(int upType, String folderId) {
		DTBean.UploadFolderTb chosen = new DTBean.UploadFolderTb();
		chosen.setUpType(upType);
		chosen.setTodayFolder(0);
		chosen.setSpecifiedFolderId(folderId);
		DataBaseConfig dbConfig = new DataBaseConfig(app);
		dbConfig.updateUploadFolder(chosen);
		dbConfig.dbClose();
	}

	/**
	 * Puts a file with that text on the storage server through the app's own upload, e.g. at
	 * "/FILE/docs/a.txt" or "/SHAREFILE/Sales/b.txt"; needs signIn.
	 */
	public void upload(String path, String text) throws Exception {
		File local = new File(app.getCacheDir(), path.substring(path.lastIndexOf('/') + 1));
		Files.write(local.toPath(), text.getBytes(StandardCharsets.UTF_8));
		upload(path, local);
	}

	/**
	 * Puts the local file on the storage server at path through the app's own upload; needs signIn.
	 */
	public void upload(String path, File local) throws Exception {
		assertEquals(0, new CommCoreSubUser(app).sharedDivideUpload(path, "0", "2", "0",
				new UploadFile(local.getPath()), true));
	}

	/**
	 * Taps a file row of a list (or its menu) as a person does, a second or more after the tap
	 * before: the lists take no second tap within a second (Utility.isClickEvent).
	 */
	public static void tap(View view) {
		ReflectionHelpers.setStaticField(Utility.class, "lastClickTime", 0L);
		view.performClick();
	}

	/**
	 * Runs the main thread until no progress dialog shows: the app's requests have ended.
	 */
	public static void settle() {
		waitFor(() -> ShadowDialog.getShownDialogs().stream()
				.noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
	}

	/**
	 * The folder id of the signed-in user's department, as the app reads it.
	 */
	public String departmentId() {
		CommFolderStatusHDP department = new CommCoreSubUser(app).getFolderXML("/SHAREFOLDER/", 1).getFileInfoList().get(0);
		assertEquals(DEPARTMENT, department.getName());
		return department.getFolderId();
	}

	/**
	 * Does, through the app's client, what another user of the department ("u2", of that name,
	 * added to the server) does: the saved licence is that user's meanwhile, then the signed-in
	 * user's again.
	 */
	public void asOtherUser(String name, Runnable action) {
		storage.addAccount("pal2", VAR_ID, KIGYO_ID, "key2", "u2", name, DEPARTMENT);
		CommPreferences prefs = new CommPreferences(app);
		prefs.saveLisenceInfo(licenceOf("pal2", "key2", name));
		action.run();
		prefs.saveLisenceInfo(licenceOf(PAL_ID, USER_KEY, USER_NAME));
	}

	/** The licence a user of the company gets from a successful check. */
	private static LisenceInfo licenceOf(String palId, String userKey, String userName) {
		LisenceInfo info = new LisenceInfo();
		info.setPalID(palId);
		info.setVarID(VAR_ID);
		info.setKigyoID(KIGYO_ID);
		info.setUserKey(userKey);
		info.setUserName(userName);
		return info;
	}

	/** The text of a local file (UTF-8). */
	public static String read(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The app's upload queue, as UploadThread reads it. */
	public List<DTBean.UploadTb> uploadQueue() {
		DataBaseConfig dbConfig = new DataBaseConfig(app);
		List<DTBean.UploadTb> queue = dbConfig.getUploadList();
		dbConfig.dbClose();
		return queue;
	}
}
