/*
 * Drives the import screen SelectFolderView. cameraFolder fills DCIM/Camera on the emulated
 * external storage. check ticks rows by name, and importMessage presses Import and waits for the
 * result dialog. One test enters from the Album tab and follows the pictures to the server. The
 * other opens the screen directly in MODE_IMPORT with a saved last import path, then checks the
 * queued paths when a name is already taken.
 */
package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.Utility;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Import from the device: the SD card's pictures and videos are listed, the chosen ones copied and queued. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectFolderViewTest {

	@Rule
	public AppHost host = new AppHost();

	/** The device's camera folder on the SD card, with two pictures, a video and a text file. */
	private static File cameraFolder() throws Exception {
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		camera.mkdirs();
		// Two real 40 by 30 pictures; clip.mp4 and notes.txt are ten zero bytes each.
		AppHost.writePicture(new File(camera, "a.jpg"), 40, 30);
		AppHost.writePicture(new File(camera, "b.jpg"), 40, 30);
		Files.write(new File(camera, "clip.mp4").toPath(), new byte[10]);
		Files.write(new File(camera, "notes.txt").toPath(), new byte[10]);
		return camera;
	}

	private static void check(ListView list, String... names) {
		for (String name : names) {
			// Clicks the row's checkbox; a second click on the same name would untick it.
			AppHost.row(list, name).findViewById(R.id.cbFileSelect).performClick();
		}
	}

	private static String importMessage(SelectFolderView select) {
		select.findViewById(R.id.btnImport).performClick();
		// The wait matches on the result title, so a dialog shown earlier can't be taken for the
		// import result.
		final String title = select.getString(R.string.import_ret_title);
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The Album tab's import lists DCIM; in its camera folder the chosen pictures are imported and uploaded to Photos/<date>. */
	@Test
	public void chosenPicturesImportedAndUploaded() throws Exception {
		File camera = cameraFolder();
		TabMain tabMain = host.startTabMain().get();
		host.runStartedServices();
		AppHost.showTab(TabMain.TAB_ALBUM_ID).findViewById(R.id.album_import).performClick();
		Intent started = shadowOf(tabMain).getNextStartedActivity();
		assertEquals(SelectFolderView.MODE_IMPORT, started.getIntExtra("MODE", 0));

		SelectFolderView select = Robolectric.buildActivity(SelectFolderView.class, started).setup().get();
		// Opens Camera from the DCIM listing.
		AppHost.row(select.getListView(), "Camera").performClick();
		// Looked up only so the folder's rows are in place before counting; the row itself is not
		// used.
		AppHost.row(select.getListView(), "clip.mp4");
		// All four files are listed, notes.txt included.
		assertEquals(4, select.getListAdapter().getCount());
		check(select.getListView(), "a.jpg", "b.jpg");
		// import_ok_message formatted with the number of chosen files, here 2.
		assertEquals(select.getString(R.string.import_ok_message, 2), importMessage(select));
		// The folder imported from is remembered as the last import path.
		assertEquals(camera.getPath(), new CommPreferences(host.app).getLastImportPath());

		final String today = "/FOLDER/Photos/" + Utility.getDatePath();
		// Waits for both uploads to appear in today's Photos folder; a.jpg is expected first, then
		// b.jpg.
		AppHost.waitFor(() -> host.serverFolder(today).size() == 2);
		assertEquals("a.jpg", host.serverFolder(today).get(0).getName());
		assertEquals("b.jpg", host.serverFolder(today).get(1).getName());
		// The source stays in place: import copies, it does not move.
		assertTrue(new File(camera, "a.jpg").exists());
	}

	/** A picture of the same name still waiting in the upload folder: the copy gets a number before its extension. */
	@Test
	public void sameNameGetsNumber() throws Exception {
		File camera = cameraFolder();
		host.signIn();
		new CommPreferences(host.app).saveLastImportPath(camera.getPath());
		// A three-byte a.jpg already waits in the upload folder under the same name.
		Files.write(new File(((AppBean) host.app).getPathUpload(), "a.jpg").toPath(), new byte[3]);

		// Opened straight in import mode, it lists the saved last import path, so a.jpg can be
		// ticked without navigating.
		SelectFolderView select = Robolectric.buildActivity(SelectFolderView.class,
				new Intent().putExtra("MODE", SelectFolderView.MODE_IMPORT)).setup().get();
		check(select.getListView(), "a.jpg");
		assertEquals(select.getString(R.string.import_ok_message, 1), importMessage(select));
		List<DTBean.UploadTb> queue = host.uploadQueue();
		assertEquals(1, queue.size());
		// The clash is resolved by putting "(1)" before the extension: a.jpg becomes a(1).jpg,
		// both locally and in the cloud path.
		assertEquals(((AppBean) host.app).getPathUpload() + "/a(1).jpg", queue.get(0).getLocalpath());
		// Queued cloud paths start with "/FILE/", while server listings use "/FOLDER/".
		assertEquals("/FILE/Photos/" + Utility.getDatePath() + "/a(1).jpg", queue.get(0).getCloudpath());
	}
}
