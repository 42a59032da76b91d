/*
 * OfflineSync's prompt is checked without a server. A MODIFY folder and a NORMAL folder are placed
 * in OfflineService's static lists, and a bare Activity is made current. Two messages are then
 * sent to syncHandler. The static fields are cleared after each test.
 */
package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import asia.proxure.shareserver.CommFolderStatusHDP.OfflineStatusType;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.zalrotia.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OfflineSyncTest {

	/**
	 * An item in the state of a finished offline download; only the offline status varies.
	 */
	private static OfflineFolderItem folder(OfflineStatusType offlineStatus) {
		OfflineFolderItem item = new OfflineFolderItem();
		item.setOffline(true);
		item.setStatus(OfflineFolderItem.statusType.DOWNLOADFINISH);
		item.setOfflineStatus(offlineStatus);
		return item;
	}

	@After
	public void clear() {
		// These fields are static and would carry over into later tests unless cleared.
		ActivityManager.currentActivity = null;
		OfflineService.offlineItems = null;
		OfflineService.offlineShareItems = null;
	}

	/** Changes found: one prompt at a time; "Later" marks only the changed folders as needing a check. */
	@Test
	public void laterMarksChangedFolders() {
		OfflineFolderItem changed = folder(OfflineStatusType.MODIFY);
		OfflineFolderItem same = folder(OfflineStatusType.NORMAL);
		OfflineService.offlineItems = new ArrayList<OfflineFolderItem>(Arrays.asList(changed));
		OfflineService.offlineShareItems = new ArrayList<OfflineFolderItem>(Arrays.asList(same));
		ActivityManager.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

		// Two sync messages in a row, yet only one dialog may appear.
		OfflineSync.syncHandler.sendEmptyMessage(1);
		OfflineSync.syncHandler.sendEmptyMessage(1);
		// Runs both queued messages on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		ShadowDialog.getLatestDialog().findViewById(R.id.offline_sync_cancel).performClick();
		assertEquals(OfflineFolderItem.statusType.NEEDCHECK, changed.getStatus());
		assertEquals(OfflineFolderItem.statusType.DOWNLOADFINISH, same.getStatus());
		// Cancelling also clears the flag that a sync dialog is shown.
		assertFalse(OfflineService.isShowSyncDialog());
	}
}
