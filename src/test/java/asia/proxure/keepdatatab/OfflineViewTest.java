package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import asia.proxure.shareserver.CommCoreSubUser;

import java.io.File;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The offline tab: folders made available offline, downloaded, removed, and their expiry. */
@RunWith(RobolectricTestRunner.class)
public class OfflineViewTest {

	@Rule
	public AppHost host = new AppHost();

	/** Signed in, with my folder "docs" holding a.txt on the server. */
	public static void docs(AppHost host) throws Exception {
		host.signIn();
		assertEquals(0, new CommCoreSubUser(host.app).makeFolder("/FOLDER/docs", "folder"));
		host.upload("/FILE/docs/a.txt", "hello offline");
		host.offlineSignIn();
	}

	/** docs made available offline and downloaded. */
	public static OfflineFolderItem offlineDocs(AppHost host) throws Exception {
		docs(host);
		OfflineFolderItem item = OfflineService.offlineItems.get(0);
		item.setOffline(true);
		OfflineService.pushDownloadItemToQueue(item);
		AppHost.waitFor(() -> item.getStatus() == OfflineFolderItem.statusType.DOWNLOADFINISH);
		return item;
	}

	/** TabMain on the offline tab. */
	private static View offlineTab() {
		Robolectric.buildActivity(TabMain.class).setup();
		TabMain.mRightTabHost.setCurrentTabByTag(TabMain.TAB_OFFLINE_ID);
		AppHost.idle();
		return TabMain.mRightTabHost.getCurrentView();
	}

	/** Whether an error with this message is shown. */
	private static boolean errorShown(int message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& shadowOf((AlertDialog) dialog).getMessage().toString().equals(dialog.getContext().getString(message))) {
				return true;
			}
		}
		return false;
	}

	private File docsDir() {
		return new File(OfflineService.getBean().getPathOffline() + "/FOLDER/docs");
	}

	@Test
	public void switchOnDownloadsSwitchOffRemoves() throws Exception {
		docs(host);
		View tab = offlineTab();
		assertTrue(TabMain.mRightTabHost.getTabWidget().getChildAt(8).isEnabled());
		ListView list = (ListView) tab.findViewById(R.id.myfolderlist);
		assertEquals("docs", AppHost.text(list, 0, R.id.toptext));
		assertEquals("Available for: 6 d 23 h", AppHost.text(list, 0, R.id.middletext));
		assertEquals(AppHost.DEPARTMENT, AppHost.text((ListView) tab.findViewById(R.id.sharefolderlist), 0, R.id.toptext));

		list.getChildAt(0).findViewById(R.id.checkboxCanDownload).performClick();
		tab.findViewById(R.id.btnMyFolderLoad).performClick();
		AppHost.waitFor(() -> "Synced".equals(AppHost.text(list, 0, R.id.bottomtext)));
		assertEquals(1, docsDir().list().length);

		list.getChildAt(0).findViewById(R.id.checkboxCanDownload).performClick();
		AppHost.idle();
		assertFalse(docsDir().exists());
		assertEquals("Not yet synced", AppHost.text(list, 0, R.id.bottomtext));
	}

	/** Load with the network gone: the error, and nothing is queued. */
	@Test
	public void loadWithoutNetworkQueuesNothing() throws Exception {
		docs(host);
		OfflineService.offlineItems.get(0).setOffline(true);
		View tab = offlineTab();
		host.network(false);
		tab.findViewById(R.id.btnMyFolderLoad).performClick();
		assertTrue(errorShown(R.string.offline_dialog_message_networkerror));
		assertTrue(OfflineService.getDownloadQueue().isEmpty());
	}

	/** A folder gone from the server before its download: the error, and the folder back to "not yet synced". */
	@Test
	public void folderGoneFromServer() throws Exception {
		docs(host);
		OfflineFolderItem item = OfflineService.offlineItems.get(0);
		assertEquals(0, new CommCoreSubUser(host.app).delete(item.getResourceName(), true));
		View tab = offlineTab();
		item.setOffline(true);
		tab.findViewById(R.id.btnMyFolderLoad).performClick();
		AppHost.waitFor(() -> errorShown(R.string.offline_dialog_message_foldernotexist));
		assertEquals(OfflineFolderItem.statusType.INIT, item.getStatus());
	}

	/** No server answer for x-pps-usecache-expire hours: the folder turns off and its files go. */
	@Test
	public void expiredFolderTurnsOff() throws Exception {
		OfflineFolderItem item = offlineDocs(host);
		// no answer pushes the deadline on
		host.network(false);
		OfflineService.getOfflineConfig().setMyfoldertime(System.currentTimeMillis() - 1000);
		View tab = offlineTab();
		assertFalse(item.isOffline());
		assertFalse(docsDir().exists());
		assertEquals("Available for: Expired", AppHost.text((ListView) tab.findViewById(R.id.myfolderlist), 0, R.id.middletext));
	}

	/** The server's settings of the shared folders: forbidden and forced can't be switched, an own limit shows its time left. */
	@Test
	public void serverSetsSharedFolders() throws Exception {
		host.storage.addAccount("pal2", AppHost.VAR_ID, AppHost.KIGYO_ID, "key2", "u2", "Bob", "Audit");
		host.storage.addAccount("pal3", AppHost.VAR_ID, AppHost.KIGYO_ID, "key3", "u3", "Carol", "Legal");
		host.storage.setOffline("Audit", 0, 0);
		host.storage.setOffline("Legal", 2, 0);
		host.storage.setOffline(AppHost.DEPARTMENT, 1, 48);
		host.signIn();
		host.offlineSignIn();
		ListView list = (ListView) offlineTab().findViewById(R.id.sharefolderlist);
		// Audit, Legal, Sales
		CheckBox forbidden = (CheckBox) AppHost.row(list, 0).findViewById(R.id.checkboxCanDownload);
		assertFalse(forbidden.isEnabled());
		assertFalse(forbidden.isChecked());
		CheckBox forced = (CheckBox) AppHost.row(list, 1).findViewById(R.id.checkboxCanDownload);
		assertFalse(forced.isEnabled());
		assertTrue(forced.isChecked());
		assertEquals(AppHost.DEPARTMENT, AppHost.text(list, 2, R.id.toptext));
		assertTrue(AppHost.row(list, 2).findViewById(R.id.checkboxCanDownload).isEnabled());
		assertEquals("Available for: 1 d 23 h", AppHost.text(list, 2, R.id.middletext));
	}

	/** x-pps-disableOffline 1: no offline tab, no Local root in the Share tab. */
	@Test
	public void serverTurnsOfflineOff() throws Exception {
		host.storage.settings().put("x-pps-disableOffline", "1");
		host.signIn();
		host.offlineSignIn();
		Robolectric.buildActivity(TabMain.class).setup();
		AppHost.idle();
		assertEquals(View.GONE, TabMain.mRightTabHost.getTabWidget().getChildAt(8).getVisibility());
		ListView share = (ListView) TabMain.mRightTabHost.getCurrentView().findViewById(android.R.id.list);
		// Personal, Shared, Favorites
		AppHost.waitFor(() -> share.getAdapter() != null && share.getAdapter().getCount() == 3);
	}
}
