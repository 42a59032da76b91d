/*
 * Robolectric tests drive the AudioRecorder screen through AppHost, which signs in, runs started
 * services and stands in for the server. The first reaches the recorder from TabMain's Audio tab,
 * records, saves, and then polls the server folder for today's date until the upload shows up. The
 * second records, cancels and confirms, then checks that the file is gone and the upload queue is
 * empty. Both tests record through recordAndStop.
 */
package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommFolderStatusHDP;

import java.io.File;
import java.nio.file.Files;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Audio notes: the recorder screen records, stops, and saves the recording for upload, or discards it. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

	@Rule
	public AppHost host = new AppHost();

	/**
	 * The rec button is clicked twice: once to start recording and once to stop it. The wait ends
	 * only once a dialog exists and is no longer showing, so the callers' checks run after it has
	 * closed.
	 */
	private static void recordAndStop(AudioRecorder recorder) {
		recorder.findViewById(R.id.rec).performClick();
		recorder.findViewById(R.id.rec).performClick();
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && !ShadowAlertDialog.getLatestDialog().isShowing());
	}

	/** The Audio tab's record button opens the recorder; the saved recording is uploaded to Recorder/<date>. */
	@Test
	public void recordingSavedAndUploaded() throws Exception {
		TabMain tabMain = host.startTabMain().get();
		host.runStartedServices();
		AppHost.showTab(TabMain.TAB_AUDIO_ID).findViewById(R.id.record).performClick();
		Intent started = shadowOf(tabMain).getNextStartedActivity();
		AudioRecorder recorder = Robolectric.buildActivity(AudioRecorder.class, started).setup().get();
		// Save is disabled before anything has been recorded, and enabled once recordAndStop
		// returns.
		assertFalse(AppHost.menuEntry(recorder, R.string.btn_com_save).isEnabled());

		recordAndStop(recorder);
		assertTrue(AppHost.menuEntry(recorder, R.string.btn_com_save).isEnabled());
		AppHost.choose(recorder.getString(R.string.btn_com_save));
		// After saving, the time label reads the plain audio_time string again.
		assertEquals(recorder.getString(R.string.audio_time), ((TextView) recorder.findViewById(R.id.time)).getText().toString());

		final String today = "/FOLDER/Recorder/" + Utility.getDatePath();
		// The upload runs in the background, so the test polls until the date folder holds exactly
		// one entry.
		AppHost.waitFor(() -> host.serverFolder(today).size() == 1);
		CommFolderStatusHDP note = host.serverFolder(today).get(0);
		assertTrue(note.getName().matches("REC\\d{8}_\\d{6}\\.3gp"));
		// The first six bytes of the downloaded file must be the AMR header.
		assertEquals("#!AMR\n", new String(Files.readAllBytes(host.download(note).toPath()), "US-ASCII").substring(0, 6));
	}

	/** Cancel after recording asks, then deletes the recording and closes; nothing is queued. */
	@Test
	public void cancelDiscardsRecording() {
		host.signIn();
		AudioRecorder recorder = Robolectric.buildActivity(AudioRecorder.class).setup().get();
		recordAndStop(recorder);
		// The recording lands in the app's upload path, and it is the only file there.
		File[] recorded = new File(((AppBean) host.app).getPathUpload()).listFiles();
		assertEquals(1, recorded.length);

		AppHost.menu(recorder, R.string.btn_com_cancel);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's handler delete the file and finish the activity before the
		// asserts.
		AppHost.idle();
		assertTrue(recorder.isFinishing());
		assertFalse(recorded[0].exists());
		assertTrue(host.uploadQueue().isEmpty());
	}
}
