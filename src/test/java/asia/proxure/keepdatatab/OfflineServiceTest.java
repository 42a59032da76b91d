/*
 * Robolectric tests of offline copies used from the Share tab. Both start from
 * OfflineViewTest.offlineDocs, so docs/a.txt is already downloaded. They then start TabMain and
 * walk the list with tap and openDocsFile. The intent TabMain starts is built into MemoView. One
 * test reads the file through the Local root with the network off; the other saves an edit
 * offline, lets the queued upload go out once the network is back, answers the sync prompt and
 * reads the server copy back.
 */
package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Offline copies in use: opened from the Local root without network, and kept in step with the server. */
@RunWith(RobolectricTestRunner.class)
public class OfflineServiceTest {

	@Rule
	public AppHost host = new AppHost();

	/** Taps the Share tab's row of that name or folder id once it is listed. */
	private static void tap(String nameOrId) {
		// Reads whatever tab is current in the right tab host, so TabMain must be started with the
		// Share tab showing.
		ListView list = (ListView) TabMain.mRightTabHost.getCurrentView().findViewById(android.R.id.list);
		// A one-element array lets the lambda record the index it finds; -1 means not found yet.
		int[] row = { -1 };
		AppHost.waitFor(() -> {
			// The adapter may still be null or partly filled while a folder loads, so each poll
			// scans it again; a later match overwrites an earlier one.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				PictureFolderStatus item = (PictureFolderStatus) list.getAdapter().getItem(i);
				// Matching the folder id as well as the shown name lets callers pass paths such as
				// "/FOLDER/docs".
				if (nameOrId.equals(item.getName()) || nameOrId.equals(item.getFolderId())) {
					row[0] = i;
				}
			}
			return row[0] >= 0;
		});
		// Clicks a view the adapter builds fresh for that row, so the row need not be laid out on
		// screen.
		list.getAdapter().getView(row[0], null, list).performClick();
	}

	/** Opens a.txt of docs from the folder given and returns the memo screen's intent. */
	private static Intent openDocsFile(String root) {
		tap(root);
		// Under the Local root, the way to docs passes "/LOCALFOLDER/FOLDER"; from "/FOLDER" it
		// goes straight to "/FOLDER/docs".
		if (root.equals("/LOCALFOLDER")) {
			tap("/LOCALFOLDER/FOLDER");
		}
		tap("/FOLDER/docs");
		tap("a.txt");
		return AppHost.nextStarted();
	}

	@Test
	public void openDownloadedFileWithoutNetwork() throws Exception {
		OfflineViewTest.offlineDocs(host);
		// The network goes off after the download has finished and before TabMain starts.
		host.network(false);
		Robolectric.buildActivity(TabMain.class).setup();
		Intent open = openDocsFile("/LOCALFOLDER");
		EditText text = (EditText) Robolectric.buildActivity(MemoView.class, open).setup().get().findViewById(R.id.edtLite);
		// The editor loads its text asynchronously, so the test waits for any text before
		// comparing.
		AppHost.waitFor(() -> text.getText().length() > 0);
		assertEquals("hello offline", text.getText().toString());
	}

	/** An edit saved with the network gone goes up when it is back; on return to the app the sync asks and brings it down. */
	@Test
	public void editUploadedThenSyncAsks() throws Exception {
		OfflineFolderItem docs = OfflineViewTest.offlineDocs(host);
		Robolectric.buildActivity(TabMain.class).setup();
		// The intent is taken while online; the network drops only afterwards, before MemoView
		// loads the file.
		Intent edit = openDocsFile("/FOLDER");
		host.network(false);
		MemoView memo = Robolectric.buildActivity(MemoView.class, edit).setup().get();
		EditText text = (EditText) memo.findViewById(R.id.edtLite);
		AppHost.waitFor(() -> text.getText().length() > 0);
		text.setText("edited offline");
		AppHost.menu(memo, R.string.btn_com_save);
		// With no network the save ends up as exactly one entry in the upload queue.
		AppHost.waitFor(() -> host.uploadQueue().size() == 1);

		host.network(true);
		// Runs the services started meanwhile, so the queued upload can go out now that the
		// network is back.
		host.runStartedServices();
		AppHost.waitFor(() -> host.uploadQueue().isEmpty());
		// TabMain on top of the faked task list stands for the return to the app.
		android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(host.app, TabMain.class);
		shadowOf(host.app.getSystemService(android.app.ActivityManager.class)).setTasks(Arrays.asList(task));
		// Advances the main looper by a second so delayed work posted there can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View[] ok = new View[1];
		// Scans every shown dialog until one that is still showing holds the offline-sync OK
		// button.
		AppHost.waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				ok[0] = dialog.isShowing() ? dialog.findViewById(R.id.offline_sync_ok) : null;
				if (ok[0] != null) {
					return true;
				}
			}
			return false;
		});
		ok[0].performClick();
		// Scratch file in the cache dir that receives the server's copy.
		File copy = new File(host.app.getCacheDir(), "copy.txt");
		// Done when docs is DOWNLOADFINISH, downLocalFile returns 0 for its first done entry, and
		// that copy reads "edited offline".
		AppHost.waitFor(() -> docs.getStatus() == OfflineFolderItem.statusType.DOWNLOADFINISH
				&& OfflineService.downLocalFile(docs.doneList.get(0).getResourceName(), copy.getPath()) == 0
				&& "edited offline".equals(AppHost.read(copy.getPath())));
	}
}
