/*
 * Robolectric tests that drive AlbumPageView two ways: opened from the Album tab's list for
 * pictures uploaded to the stub storage server, and opened with SDCARD and IN_CAMERA extras for a
 * picture written where CameraManagerByIntent told the camera to save. Each test signs in through
 * AppHost, directly or inside openFromAlbum, startTabMain or cameraPage. Results are checked
 * through the server's listings and downloaded files, the upload queue, the saved preferences and
 * the picture file's Exif. Loading runs on background threads, so helpers such as shown poll the
 * main thread until the screen catches up. Native graphics mode lets writePicture produce a real
 * JPEG with Exif.
 */
package asia.proxure.keepdatatab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.LocalPositionManager;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;

import java.io.File;
import java.util.List;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The picture viewer: server pictures from the Album tab, and the camera's picture before it is queued. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumPageViewTest {

	/**
	 * The rule's before starts the stub servers and points the app at them; its after stops them
	 * and resets the app's statics, so each test begins as a fresh process.
	 */
	@Rule
	public AppHost host = new AppHost();

	/** Today's album folder on the server, where openFromAlbum put the pictures. */
	private String albumFolder;

	/** Puts the pictures in today's album folder, then opens the one named from the Album tab's upload folder. */
	private AlbumPageView openFromAlbum(String open, File... pictures) throws Exception {
		host.signIn();
		// The day path is read once so the upload path under /FILE/ and the listing path under
		// /FOLDER/ name the same dated folder.
		String day = Utility.getDatePath();
		albumFolder = "/FOLDER/Photos/" + day;
		for (File picture : pictures) {
			host.upload("/FILE/Photos/" + day + "/" + picture.getName(), picture);
		}
		TabMain tabMain = host.startTabMain().get();
		AlbumPictureFolderView album = (AlbumPictureFolderView) AppHost.showTab(TabMain.TAB_ALBUM_ID);
		// The row comes from the adapter, so its click listener fires; with no upload folder
		// chosen this entry lists today's folder.
		AppHost.row(album.getListView(), album.getString(R.string.current_upload)).performClick();
		AppHost.row(album.getListView(), open).performClick();
		// The tab starts the viewer from TabMain for a result; the test pins request code 4, then
		// builds the viewer from that exact intent as the system would.
		IntentForResult viewer = shadowOf(tabMain).getNextStartedActivityForResult();
		assertEquals(4, viewer.requestCode);
		AlbumPageView page = Robolectric.buildActivity(AlbumPageView.class, viewer.intent).setup().get();
		// Callers get the viewer only once its file name label shows the chosen picture.
		shown(page, open);
		return page;
	}

	private File picture(String name) throws Exception {
		// The local file name becomes the server file name in openFromAlbum, so each picture must
		// have a distinct name.
		File file = new File(host.app.getCacheDir(), name);
		AppHost.writePicture(file, 80, 60);
		return file;
	}

	private static void shown(AlbumPageView page, final String name) {
		final TextView fileName = (TextView) page.findViewById(R.id.txtFileName);
		// Fails after AppHost.waitFor's 30-second limit if the label never shows the name.
		AppHost.waitFor(() -> name.equals(fileName.getText().toString()));
	}

	private static float scale(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// Index 0 of a Matrix's values is the horizontal scale, so comparing it before and after a
		// pinch measures the zoom.
		return values[0];
	}

	/** A touch event of two fingers, one above the other, that far apart (the first alone for ACTION_DOWN). */
	private static MotionEvent fingers(long down, int action, int apart) {
		// Pointer ids 0 and 1 share x 100; the second sits apart pixels lower, e.g. apart 200 puts
		// it at y 300.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = 100;
			at[i].y = 100 + i * apart;
		}
		// A gesture begins with one finger, so ACTION_DOWN carries only pointer 0; every later
		// event carries both.
		int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
		// The event time is down + apart, so each wider move is later than the one before it.
		return MotionEvent.obtain(down, down + apart, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Next and previous go round the folder's pictures; spreading two fingers zooms in. */
	@Test
	public void picturesBrowsedAndZoomed() throws Exception {
		AlbumPageView page = openFromAlbum("p2.jpg", picture("p1.jpg"), picture("p2.jpg"), picture("p3.jpg"));
		// btnAction2 steps forward and wraps: p2 to p3, then p3 to p1; btnAction1 steps back and
		// wraps from p1 to p3.
		page.findViewById(R.id.btnAction2).performClick();
		shown(page, "p3.jpg");
		page.findViewById(R.id.btnAction2).performClick();
		shown(page, "p1.jpg");
		page.findViewById(R.id.btnAction1).performClick();
		shown(page, "p3.jpg");

		ImageView image = (ImageView) page.findViewById(R.id.ivDisplayImage);
		float before = scale(image);
		long down = SystemClock.uptimeMillis();
		// ACTION_POINTER_DOWN with pointer index 1 in the index bits: the second finger landing.
		int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		page.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, 200));
		page.dispatchTouchEvent(fingers(down, second, 200));
		// Ten moves widen the gap from 200 to 400 in steps of 20; doubling the distance must raise
		// the scale by more than half.
		for (int apart = 220; apart <= 400; apart += 20) {
			page.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, apart));
		}
		assertTrue(scale(image) > before * 1.5f);
	}

	/** A picture deleted on the server meanwhile is dropped when browsing reaches it; the one shown stays and loads in full. */
	@Test
	public void pictureGoneFromServerDropped() throws Exception {
		AlbumPageView page = openFromAlbum("p3.jpg", picture("p1.jpg"), picture("p2.jpg"), picture("p3.jpg"));
		// Status 0 is success; the listing's first entry disappears behind the viewer's back, and
		// the checks below expect it to be p1.
		assertEquals(0, new CommCoreSubUser(host.app).delete(host.serverFolder(albumFolder).get(0).getResourceName(), true));
		// Next from p3 would wrap to p1; settle waits until that request's progress dialog is
		// gone.
		page.findViewById(R.id.btnAction2).performClick();
		AppHost.settle();
		// btnAction3 loads the full picture, and p3 must still be the one shown.
		page.findViewById(R.id.btnAction3).performClick();
		AppHost.settle();
		shown(page, "p3.jpg");
		// With p1 dropped, only p2 and p3 remain, so next from p3 wraps to p2.
		page.findViewById(R.id.btnAction2).performClick();
		shown(page, "p2.jpg");
	}

	/** The comment stored in the picture's Exif is shown once the full picture is loaded, edited, and saved back to the server. */
	@Test
	public void commentReadEditedAndSavedToServer() throws Exception {
		File commented = picture("c.jpg");
		CameraExifInfoUtils exif = new CameraExifInfoUtils(commented.getPath());
		// The title and comment go into the Exif before upload, written by the same class that
		// reads them back at the end.
		exif.saveComment(commented.getPath(), null, exif.descriptionXml("Quay", "Noon"));
		AlbumPageView page = openFromAlbum("c.jpg", commented);
		// The server timestamp before the edit; once it changes, the save has reached the server.
		final String version = host.serverFolder(albumFolder).get(0).getTimeStamp();
		// While only the thumbnail is shown, the action bar menu has no edit-comment entry.
		assertNull(AppHost.menuEntry(page, R.string.edit_comment_dialog));

		ImageView image = (ImageView) page.findViewById(R.id.ivDisplayImage);
		// Any drawable other than this thumbnail means the full picture has arrived.
		final Drawable thumbnail = image.getDrawable();
		page.findViewById(R.id.btnAction3).performClick();
		AppHost.waitFor(() -> image.getDrawable() != thumbnail);
		AppHost.menu(page, R.string.edit_comment_dialog);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText title = (EditText) dialog.findViewById(R.id.edtTitle);
		EditText comment = (EditText) dialog.findViewById(R.id.edtComment);
		assertEquals("Quay", title.getText().toString());
		assertEquals("Noon", comment.getText().toString());
		comment.setText("Dusk");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Robolectric only records service start requests; this creates the service that carries
		// the save to the server.
		host.runStartedServices();
		AppHost.waitFor(() -> !version.equals(host.serverFolder(albumFolder).get(0).getTimeStamp()));
		CommFolderStatusHDP saved = host.serverFolder(albumFolder).get(0);
		assertEquals("c.jpg", saved.getName());
		// The name is still c.jpg and the Exif holds the old title with the new comment, so the
		// file was replaced in place.
		assertArrayEquals(new String[] {"Quay", "Dusk"},
				new CameraExifInfoUtils(host.download(saved).getPath()).getComment(""));
	}

	/** The camera's picture, larger than the screen, as TabMain opens it for a comment (the camera wrote it where the intent asked). */
	private AlbumPageView cameraPage(String... gps) throws Exception {
		host.signIn();
		// initCameraManager and then getStartCameraIntent set the path that getFileSavePath
		// returns; the test writes the 1280x960 picture there in place of a camera.
		new CameraManagerByIntent().initCameraManager(Robolectric.buildActivity(Activity.class).setup().get());
		CameraManagerByIntent.getStartCameraIntent(MediaStore.ACTION_IMAGE_CAPTURE);
		File shot = new File(CameraManagerByIntent.getFileSavePath());
		AppHost.writePicture(shot, 1280, 960);
		// The GPS values are Exif rational strings for degrees, minutes and seconds; the N and E
		// refs set the hemisphere.
		if (gps.length > 0) {
			ExifInterface exif = new ExifInterface(shot.getPath());
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, gps[0]);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, gps[1]);
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
			exif.saveAttributes();
		}
		// These extras are what make the viewer treat the file as the camera's picture rather than
		// a server one.
		Intent intent = new Intent().putExtra("SDCARD", true).putExtra("IN_CAMERA", true);
		return Robolectric.buildActivity(AlbumPageView.class, intent).setup().get();
	}

	private LocationManager locationManager() {
		return (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
	}

	private static float[] latLong(String path) throws Exception {
		float[] latLong = new float[2];
		// getLatLong returns false when the file has no GPS tags, and the helper returns null so
		// tests can assert its absence.
		return new ExifInterface(path).getLatLong(latLong) ? latLong : null;
	}

	/** Saved: queued for today's album folder (the day the save read, which is that before or after it). */
	private void saved(AlbumPageView page) {
		// The day is read both before and after the save, so a save that crosses midnight still
		// matches.
		String before = Utility.getDatePath();
		AppHost.menu(page, R.string.btn_com_save);
		AppHost.waitFor(page::isFinishing);
		String after = Utility.getDatePath();
		List<DTBean.UploadTb> queue = host.uploadQueue();
		// Exactly one upload is queued, and its path is checked against both days.
		assertEquals(1, queue.size());
		String path = queue.get(0).getCloudpath();
		assertTrue(path, path.equals("/FILE/Photos/" + before + "/DSC00001.jpg")
				|| path.equals("/FILE/Photos/" + after + "/DSC00001.jpg"));
	}

	/** The chosen quality is kept; the saved picture keeps its full size and gets the device's location (south and west here). */
	@Test
	public void qualityAndLocationStoredOnSave() throws Exception {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// Negative values are south and west: 33.45 S, 70.66 W.
		here.setLatitude(-33.45);
		here.setLongitude(-70.66);
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		AlbumPageView page = cameraPage();

		AppHost.menu(page, R.string.set_image_quality);
		AlertDialog quality = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The quality radio buttons use their quality value as their view id, so the parent of
		// button 95 is the group; 95 starts checked.
		RadioGroup levels = (RadioGroup) quality.findViewById(95).getParent();
		assertEquals(95, levels.getCheckedRadioButtonId());
		levels.check(75);
		quality.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// The chosen level is persisted in the preferences.
		assertEquals(75, new CommPreferences(host.app).getImageQuality());

		AppHost.menu(page, R.string.store_location);
		saved(page);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// inJustDecodeBounds reads only the size; a width of 1280 shows the save did not scale the
		// picture down.
		BitmapFactory.decodeFile(CameraManagerByIntent.getFileSavePath(), size);
		assertEquals(1280, size.outWidth);
		float[] latLong = latLong(CameraManagerByIntent.getFileSavePath());
		// The 0.001 tolerance absorbs rounding in the Exif rationals.
		assertEquals(-33.45, latLong[0], 0.001);
		assertEquals(-70.66, latLong[1], 0.001);
	}

	/** A location the camera stored is taken out of the saved picture. */
	@Test
	public void locationDeleted() throws Exception {
		// Here the camera has already stored 35°30'N, 139°45'E.
		AlbumPageView page = cameraPage("35/1,30/1,0/1", "139/1,45/1,0/1");
		AppHost.menu(page, R.string.delete_location);
		saved(page);
		assertEquals(null, latLong(CameraManagerByIntent.getFileSavePath()));
	}

	/** Location services off: saving with a location asks to turn them on; ignoring saves without one. */
	@Test
	public void locationServicesOffAsks() throws Exception {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both GPS and network providers off, no location can be read.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		AlbumPageView page = cameraPage();
		AppHost.menu(page, R.string.store_location);
		AppHost.menu(page, R.string.btn_com_save);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(page.getString(R.string.title_location_services_disabled), shadowOf(ask).getTitle());
		// The negative button ignores the request, and the save goes on without a location.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		AppHost.waitFor(page::isFinishing);
		// The status stays 2 until AppHost's after resets it to -1.
		assertEquals(2, LocalPositionManager.locationStatus);
		assertEquals(null, latLong(CameraManagerByIntent.getFileSavePath()));
	}

	/** Closing the camera's picture unsaved, once confirmed, deletes it and queues nothing. */
	@Test
	public void closeDiscardsCapture() throws Exception {
		AlbumPageView page = cameraPage();
		// Closing asks for confirmation, and the positive button discards the picture.
		AppHost.menu(page, R.string.btn_com_close);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(page.isFinishing());
		// The file is gone and the queue is empty, so nothing will be uploaded.
		assertFalse(new File(CameraManagerByIntent.getFileSavePath()).exists());
		assertTrue(host.uploadQueue().isEmpty());
	}
}
