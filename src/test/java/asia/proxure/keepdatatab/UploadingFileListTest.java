package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.db.DataBaseConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Send tab: the upload queue, its progress, and UploadThread sending it to the server. */
@RunWith(RobolectricTestRunner.class)
public class UploadingFileListTest {

	@Rule
	public AppHost host = new AppHost();

	private static String progress(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtProgress)).getText()
				.toString().trim();
	}

	/** A file queued for upload, in the app's upload table. */
	private File queue(String name, byte[] bytes) throws Exception {
		File local = new File(host.app.getCacheDir(), name);
		Files.write(local.toPath(), bytes);
		DataBaseConfig dbConfig = new DataBaseConfig(host.app);
		dbConfig.addUploadData(local.getPath(), "/FILE/" + name, "other_app", "0", "0", false);
		dbConfig.dbClose();
		return local;
	}

	/**
	 * Files queued while uploads are stopped are listed at 0%; once started, the one being sent
	 * shows how far it is, and the list empties as UploadThread gets them to the server.
	 */
	@Test
	public void queueEmptiesAsUploaded() throws Exception {
		ActivityController<TabMain> tabMain = host.startTabMain();
		host.runStartedServices();
		AppHost.menu(tabMain.get(), R.string.top_upload_stop);
		byte[] big = new byte[20 * 1024 * 1024];
		new Random(3).nextBytes(big);
		queue("big.bin", big);
		queue("small.txt", "small".getBytes());
		UploadingFileList send = (UploadingFileList) AppHost.showTab("send");
		AppHost.waitFor(() -> send.getListAdapter() != null);
		TextView count = (TextView) send.findViewById(R.id.fileCount);
		assertEquals("Files waiting: 2", count.getText().toString());
		ListView list = send.getListView();
		assertEquals("0%", progress(list, 0));
		assertEquals("0%", progress(list, 1));

		AppHost.menu(tabMain.get(), R.string.top_upload_start);
		String[] shown = new String[1];
		AppHost.waitFor(() -> !"0%".equals(shown[0] = progress(list, 0)));
		int percent = Integer.parseInt(shown[0].replace("%", ""));
		assertTrue(shown[0], percent > 0 && percent < 100);
		AppHost.waitFor(() -> "Files waiting: 0".equals(count.getText().toString()));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(2, host.serverFolder("/FOLDER").size());
		tabMain.pause().stop().destroy();
	}

	/** While uploads are stopped a queued file can be taken off the queue: its row and its file go. */
	@Test
	public void stoppedQueueFileRemoved() throws Exception {
		ActivityController<TabMain> tabMain = host.startTabMain();
		host.runStartedServices();
		AppHost.menu(tabMain.get(), R.string.top_upload_stop);
		File local = queue("note.txt", "note".getBytes());
		UploadingFileList send = (UploadingFileList) AppHost.showTab("send");
		AppHost.waitFor(() -> send.getListAdapter() != null);
		send.getListView().performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView count = (TextView) send.findViewById(R.id.fileCount);
		AppHost.waitFor(() -> "Files waiting: 0".equals(count.getText().toString()));
		assertFalse(local.exists());
		assertEquals(0, host.uploadQueue().size());
		tabMain.pause().stop().destroy();
	}
}
