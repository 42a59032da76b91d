/*
 * Runs the app's CommCoreSubUser against the local storage and licence servers through the AppHost
 * rule. The tests cover an upload in chunks that is then listed and downloaded back, a schedule
 * posted and read on its day, and a licence check that is refused. The server tests sign in first.
 * The licence test builds LoginView itself and waits on the check's listener.
 */
package asia.proxure.shareserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import asia.proxure.keepdatatab.AppHost;
import asia.proxure.keepdatatab.LoginView;
import asia.proxure.keepdatatab.util.LisenceCertification;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's server client against the running replacement of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CommCoreSubUserTest {

	@Rule
	public AppHost host = new AppHost();

	/** Upload in chunks, list the folder, download the same bytes. */
	@Test
	public void uploadListDownload() throws Exception {
		host.signIn();
		byte[] bytes = new byte[1500000];
		// The fixed seed produces the same 1,500,000 bytes on every run, so a failure repeats.
		new Random(7).nextBytes(bytes);
		File local = new File(host.app.getCacheDir(), "report.bin");
		Files.write(local.toPath(), bytes);
		CommCoreSubUser netSubUser = new CommCoreSubUser(host.app);

		// A result of 0 is expected for success, here and for the download below.
		assertEquals(0, netSubUser.sharedDivideUpload("/FILE/report.bin", "0", "2", "0",
				new UploadFile(local.getPath()), true));
		CommResultInfo listing = netSubUser.getFolderXML("/FOLDER", 1);
		assertEquals(0, listing.getResCode());
		CommFolderStatusHDP entry = listing.getFileInfoList().get(0);
		assertEquals("report.bin", entry.getName());
		assertEquals(bytes.length, entry.getFileSize());

		File copy = new File(host.app.getCacheDir(), "copy.bin");
		// The download uses the listing's own resource name, size and time stamp, so it also
		// checks that the listing describes the stored file.
		assertEquals(0, netSubUser.sharedDivideDown(entry.getResourceName(), copy.getPath(), entry.getName(),
				entry.getFileSize(), entry.getTimeStamp(), 1));
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
	}

	/** A schedule goes through the body the client writes and comes back on its day. */
	@Test
	public void scheduleRoundTrip() {
		host.signIn();
		CommCoreSubUser netSubUser = new CommCoreSubUser(host.app);
		ScheduleInfo sch = new ScheduleInfo();
		sch.setStartYear("2026");
		sch.setStartMonth("12");
		sch.setStartDay("16");
		sch.setBeginHour("09");
		sch.setBeginMin("30");
		sch.setEndYear("2026");
		sch.setEndMonth("12");
		sch.setEndDay("16");
		sch.setEndHour("10");
		sch.setEndMin("00");
		sch.setEventDetail("Planning");
		sch.setPosition("Room 2");
		assertEquals(0, netSubUser.addSchedule(sch));

		// The server matches the day by parsing startYear, startMonth and startDay as numbers, so
		// the begin hour "09" comes back as hour 9.
		List<ScheduleInfo> day = netSubUser.getSchedule(2026, 12, 16);
		assertEquals(1, day.size());
		assertEquals("Planning", day.get(0).getEventDetail());
		assertEquals("Room 2", day.get(0).getPosition());
		assertEquals(9, day.get(0).getStartDateTime().get(java.util.Calendar.HOUR_OF_DAY));
	}

	/** The licence stand-in refuses: the check ends in the licence error, never in a sign-in. */
	@Test
	public void licenceCheckIsRefused() {
		// MIN_VALUE means no result yet. The listener writes the code, and waitFor polls until the
		// value changes.
		final int[] result = { Integer.MIN_VALUE };
		LoginView activity = Robolectric.buildActivity(LoginView.class).get();
		LisenceCertification lisence = new LisenceCertification(activity, 1);
		lisence.checkLisence(false, true, false);
		lisence.setThreadEndListener(new LisenceCertification.OnThreadEndListener() {
			@Override
			public void onThreadEndListener(int code) {
				result[0] = code;
			}
		});
		AppHost.waitFor(() -> result[0] != Integer.MIN_VALUE);
		// 4031 is the code expected for the licence server's 403 refusal with PE001. The user id
		// stays empty because no sign-in took place.
		assertEquals(4031, result[0]);
		assertEquals("", asia.proxure.keepdatatab.util.AppCommon.getUserId());
	}
}
