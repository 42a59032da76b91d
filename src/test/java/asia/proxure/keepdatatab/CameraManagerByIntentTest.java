package asia.proxure.keepdatatab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.host.ShadowMediaScanner;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;

import java.io.File;
import java.nio.file.Files;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Album tab capture: the camera or video app is sent, its result saved, queued, uploaded, and the camera sent again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraManagerByIntentTest {

	@Rule
	public AppHost host = new AppHost();

	private TabMain tabMain;

	/** TabMain behind the licence check, on the Album tab; the tab's button sends the capture intent. */
	private IntentForResult capture(int button) {
		tabMain = host.startTabMain().get();
		host.runStartedServices();
		AppHost.showTab(TabMain.TAB_ALBUM_ID).findViewById(button).performClick();
		return shadowOf(tabMain).getNextStartedActivityForResult();
	}

	/** The file the capture app writes: the one the media store row of EXTRA_OUTPUT stands for. */
	private static File output(IntentForResult capture) {
		return ShadowMediaScanner.fileOf((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}

	private static IntentForResult nextForResult(final Activity activity) {
		AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private CommFolderStatusHDP uploaded(final String folder) {
		AppHost.waitFor(() -> host.serverFolder(folder).size() == 1);
		return host.serverFolder(folder).get(0);
	}

	/** A photo gets a comment in AlbumPageView, is saved with it in its Exif, uploaded to Photos/<date>; the camera comes back. */
	@Test
	public void photoCommentedUploadedAndCameraSentAgain() throws Exception {
		IntentForResult camera = capture(R.id.btn_camera_image);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(1, camera.requestCode);
		File shot = output(camera);
		assertEquals(((AppBean) host.app).getPathUpload() + "/DSC00001.jpg", shot.getPath());

		AppHost.writePicture(shot, 64, 48);
		shadowOf(tabMain).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult comment = nextForResult(tabMain);
		assertEquals(AlbumPageView.class.getName(), comment.intent.getComponent().getClassName());
		assertEquals(2, comment.requestCode);
		assertTrue(comment.intent.getBooleanExtra("IN_CAMERA", false));

		AlbumPageView page = Robolectric.buildActivity(AlbumPageView.class, comment.intent).setup().get();
		AppHost.menu(page, R.string.edit_comment_dialog);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtTitle)).setText("Harbour");
		((EditText) dialog.findViewById(R.id.edtComment)).setText("Morning light");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		AppHost.menu(page, R.string.btn_com_save);
		AppHost.waitFor(page::isFinishing);

		shadowOf(tabMain).receiveResult(comment.intent, shadowOf(page).getResultCode(), null);
		IntentForResult again = nextForResult(tabMain);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, again.intent.getAction());
		assertEquals(1, again.requestCode);

		CommFolderStatusHDP photo = uploaded("/FOLDER/Photos/" + Utility.getDatePath());
		assertEquals("DSC00001.jpg", photo.getName());
		String[] saved = new CameraExifInfoUtils(host.download(photo).getPath()).getComment("");
		assertArrayEquals(new String[] {"Harbour", "Morning light"}, saved);
	}

	/** A video goes, as it is, to the upload folder the user chose instead of today's; the video camera comes back. */
	@Test
	public void videoUploadedToChosenFolderAndCameraSentAgain() throws Exception {
		host.signIn();
		assertEquals(0, new CommCoreSubUser(host.app).makeFolder("/FOLDER/Trip", "folder"));
		host.chooseUploadFolder(DTBean.UP_AULBUM, "/FOLDER/Trip");

		IntentForResult video = capture(R.id.btn_camera_video);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
		assertEquals(3, video.requestCode);
		byte[] clip = new byte[5000];
		clip[0] = 7;
		Files.write(output(video).toPath(), clip);
		shadowOf(tabMain).receiveResult(video.intent, Activity.RESULT_OK, null);

		IntentForResult again = nextForResult(tabMain);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, again.intent.getAction());
		assertEquals(3, again.requestCode);
		CommFolderStatusHDP uploaded = uploaded("/FOLDER/Trip");
		assertEquals(output(video).getName(), uploaded.getName());
		assertArrayEquals(clip, Files.readAllBytes(host.download(uploaded).toPath()));
	}

	/** Cancelled in the camera: the file made for it is deleted, nothing is queued, the camera is not sent again. */
	@Test
	public void cancelledCaptureLeavesNothing() {
		IntentForResult camera = capture(R.id.btn_camera_image);
		final File shot = output(camera);
		assertTrue(shot.exists());

		shadowOf(tabMain).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		AppHost.waitFor(() -> !shot.exists());
		AppHost.idle();
		assertNull(shadowOf(tabMain).getNextStartedActivityForResult());
		assertTrue(host.uploadQueue().isEmpty());
	}
}
