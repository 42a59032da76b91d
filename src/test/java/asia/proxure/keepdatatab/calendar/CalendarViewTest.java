/*
 * Robolectric tests of the calendar screen, reached the way a user reaches it: through TabMain's
 * left button after signing in. Schedules and files are put on the server first, through the app's
 * client or the AppHost rule, and then read back from the month grid, the day's list and the
 * change menu. The static helpers at the end are shared with ScheduleListViewTest: schedule builds
 * a ScheduleInfo, add stores it, openCalendar opens the screen, topDialog finds the dialog to act
 * on, and cells walks the view tree to find the day cells. signIn has to come before add and
 * before openCalendar, because both act as the user of the saved licence.
 */
package asia.proxure.keepdatatab.calendar;

import static asia.proxure.keepdatatab.AppHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.AlbumPageView;
import asia.proxure.keepdatatab.AppHost;
import asia.proxure.keepdatatab.AudioPlayer;
import asia.proxure.keepdatatab.MemoView;
import asia.proxure.keepdatatab.PictureFolderStatus;
import asia.proxure.keepdatatab.TabMain;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.ScheduleInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The calendar tab: the month with today and the days that have schedules, the month moves, the
 * day's schedules, activity log and files.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {
	@Rule
	public AppHost host = new AppHost();

	/** The left host opens on the month: today, a schedule's morning mark, next month, the picker, the day's list. */
	@Test
	public void monthShowsTodayAndScheduledDays() {
		// The clock is read once, and every later month and day is taken from this value.
		Calendar today = Calendar.getInstance();
		host.signIn();
		// The schedule's month is 1-based while Calendar.MONTH is 0-based, hence the +1. The hour
		// "09" is stored as 09 to 10, which falls in the morning only.
		add(schedule(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, 3, "09", "Meeting"));
		CalendarView cal = openCalendar();
		assertEquals(View.VISIBLE, TabMain.mLeftTabHost.getVisibility());

		assertEquals(monthTitle(today), text(cal, R.id.txtYearMon));
		List<CalDateView> cells = cells(cal);
		// 42 is six weeks of seven days, so the grid keeps six rows whatever the month's length.
		assertEquals(42, cells.size());
		int inMonth = 0;
		for (CalDateView c : cells) {
			// Every cell outside the shown month is KIND_OTHER, and the in-month cells must number
			// the days of the month, for example 30 for a 30-day month.
			if (c.getMonth() == today.get(Calendar.MONTH)) {
				inMonth++;
			} else {
				assertEquals(CalDateView.KIND_OTHER, c.getKind());
			}
		}
		assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), inMonth);
		assertEquals(CalDateView.KIND_CURRENT, cell(cal, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).getKind());
		// Day 3 carries the 09:00 schedule, so it gets the morning mark and not the afternoon one.
		CalDateView day3 = cell(cal, today.get(Calendar.MONTH), 3);
		assertTrue(day3.isMorning());
		assertFalse(day3.isAfternoon());

		day3.performClick();
		settle();
		ListView list = (ListView) cal.findViewById(R.id.lv_schedule);
		// Position 0 is a header row, so the schedule is item 1.
		assertEquals(2, list.getAdapter().getCount()); // the header and the schedule
		assertEquals("Meeting", ((ScheduleInfo) list.getAdapter().getItem(1)).getEventDetail());

		cal.findViewById(R.id.afterMon).performClick();
		settle();
		// Setting the clone to day 1 before adding a month keeps it on the first of the next
		// month, whatever today's day is.
		Calendar next = (Calendar) today.clone();
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		assertEquals(monthTitle(next), text(cal, R.id.txtYearMon));
		// The schedule lies only in this month, so day 3 of the next month has no mark.
		assertFalse(cell(cal, next.get(Calendar.MONTH), 3).isMorning());

		// the picker shows three years round the shown one; this month sits in the middle year
		cal.findViewById(R.id.txtYearMon).performClick();
		Gallery gallery = (Gallery) ShadowDialog.getLatestDialog().findViewById(R.id.gallery);
		// 36 is three years of twelve months each.
		assertEquals(36, gallery.getCount());
		// The picker spans the year before the shown month's year through the year after, and the
		// shown month is next. The index therefore counts from the start of the first year. With
		// today in June, (0+1)*12+5 = 17. With today in December and next in January, (−1+1)*12+11
		// = 11, which is December in the first year.
		int back = (today.get(Calendar.YEAR) - next.get(Calendar.YEAR) + 1) * 12 + today.get(Calendar.MONTH);
		gallery.performItemClick(null, back, back);
		settle();
		assertEquals(monthTitle(today), text(cal, R.id.txtYearMon));
		// Going back to today's month brings the day-3 morning mark back, because the grid reads
		// the marks again for that month.
		assertTrue(cell(cal, today.get(Calendar.MONTH), 3).isMorning());
	}

	/** A cell of the month before moves the grid there; back from January is December of the year before. */
	@Test
	public void cellsAndButtonsOutsideTheMonth() {
		host.signIn();
		CalendarView cal = openCalendar();
		// setCalDate takes a 0-based month constant and shows that month without going through the
		// buttons.
		cal.setCalDate(2027, Calendar.JANUARY, 20);
		settle();
		CalDateView first = cells(cal).get(0);
		// The four cells 28 to 31 of December come before Friday the 1st, so here the grid's first
		// column holds a Monday.
		assertEquals(Calendar.DECEMBER, first.getMonth()); // 1 January 2027 is a Friday
		assertEquals(28, first.getDay());

		// A click on another month's cell moves the grid to that month and selects that day, which
		// is why both the month title and the day title change.
		first.performClick();
		settle();
		assertEquals("December 2026", text(cal, R.id.txtYearMon));
		assertEquals("Dec. 28", text(cal, R.id.tvMDTitle));

		cal.setCalDate(2027, Calendar.JANUARY, 1);
		settle();
		// Going back from January has to wrap the year, and CalendarView.currentYear is the static
		// value that must follow it.
		cal.findViewById(R.id.beforeMon).performClick();
		settle();
		assertEquals("December 2026", text(cal, R.id.txtYearMon));
		assertEquals(2026, CalendarView.currentYear);
	}

	/** The change menu shows the day's log and its photos, memos and recordings; each opens its file. */
	@Test
	public void dayLogAndFilesOpenTheirFiles() throws Exception {
		Calendar today = Calendar.getInstance();
		host.signIn();
		// Folders are named by date as yyyy/MM/dd under Photos, Memo and Recorder. Using today's
		// date puts all three files on the day the calendar opens on.
		String ymd = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(today.getTime());
		host.upload("/FILE/Photos/" + ymd + "/p1.jpg", "hello");
		host.upload("/FILE/Memo/" + ymd + "/m1.txt", "hello");
		host.upload("/FILE/Recorder/" + ymd + "/REC1.m4a", "hello");
		CalendarView cal = openCalendar();

		cal.findViewById(R.id.btnChangeMenu).performClick();
		AppHost.choose(cal.getString(R.string.btn_log));
		settle();
		ListView log = (ListView) cal.findViewById(R.id.lv_log);
		assertEquals(View.VISIBLE, log.getVisibility());
		// One log row for each of the three uploads. Row 0 is the recording, the last one
		// uploaded, and row 2 is the photo.
		assertEquals(3, log.getAdapter().getCount());
		View row = log.getAdapter().getView(0, null, log);
		assertEquals("REC1.m4a", ((TextView) row.findViewById(R.id.toptext)).getText().toString());
		assertEquals("Upload", ((TextView) row.findViewById(R.id.bottomtext)).getText().toString());
		// The photo row opens AlbumPageView; the recording row opens AudioPlayer with the local
		// file in PATH.
		log.performItemClick(null, 2, 2);
		assertEquals(AlbumPageView.class.getName(), AppHost.nextStarted().getComponent().getClassName());
		log.performItemClick(null, 0, 0);
		assertFile(AppHost.nextStarted(), "PATH", AudioPlayer.class);

		String[] names = { "p1.jpg", "m1.txt", "REC1.m4a" };
		int[] menus = { R.string.btn_album, R.string.btn_memo, R.string.btn_audio };
		ListView files = (ListView) cal.findViewById(R.id.lv_file);
		// Each menu item must list just its own file. Only the photo and memo rows are tapped; for
		// the recording, the listing alone is checked before the loop breaks.
		for (int m = 0; m < 3; m++) {
			cal.findViewById(R.id.btnChangeMenu).performClick();
			AppHost.choose(cal.getString(menus[m]));
			settle();
			assertEquals(View.VISIBLE, files.getVisibility());
			assertEquals(1, files.getAdapter().getCount());
			assertEquals(names[m], ((PictureFolderStatus) files.getAdapter().getItem(0)).getName());
			if (m == 2) {
				break;
			}
			// The ListView has no child views until it is measured and laid out, and getChildAt(0)
			// depends on them.
			files.measure(0, 0);
			files.layout(0, 0, 800, 800);
			AppHost.tap(files.getChildAt(0));
			if (m == 0) {
				assertEquals(AlbumPageView.class.getName(), AppHost.nextStarted().getComponent().getClassName());
			} else {
				// A memo opens MemoView, which gets its downloaded file through LOCAL_PATH.
				assertFile(AppHost.nextStarted(), "LOCAL_PATH", MemoView.class);
			}
		}
	}

	/**
	 * Checks the viewer class the intent names, and that the file at the local path in the given
	 * extra holds the uploaded text "hello".
	 */
	private static void assertFile(Intent intent, String extra, Class<?> viewer) throws Exception {
		assertEquals(viewer.getName(), intent.getComponent().getClassName());
		assertEquals("hello", AppHost.read(intent.getStringExtra(extra)));
	}

	/**
	 * Built in the US locale so that it matches the title text, for example "December 2026".
	 */
	private static String monthTitle(Calendar month) {
		return new SimpleDateFormat("MMMM yyyy", Locale.US).format(month.getTime());
	}

	private static String text(CalendarView cal, int id) {
		return ((TextView) cal.findViewById(id)).getText().toString();
	}

	/**
	 * A schedule of an hour that all may see.
	 */
	static ScheduleInfo schedule(int year, int month, int day, String hour, String title) {
		// Every field is a string. The end is one hour after the start, as a plain number: "09"
		// gives "10", but "08" would give "9" with no leading zero. The begin minute is left
		// unset.
		ScheduleInfo sch = new ScheduleInfo();
		sch.setStartYear(String.valueOf(year));
		sch.setStartMonth(String.valueOf(month));
		sch.setStartDay(String.valueOf(day));
		sch.setBeginHour(hour);
		sch.setEndYear(String.valueOf(year));
		sch.setEndMonth(String.valueOf(month));
		sch.setEndDay(String.valueOf(day));
		sch.setEndHour(String.valueOf(Integer.parseInt(hour) + 1));
		sch.setEventDetail(title);
		sch.setShareRange("2");
		return sch;
	}

	/**
	 * Adds it through the app's client as the user of the saved licence.
	 */
	static void add(ScheduleInfo sch) {
		// addSchedule returns 0 on success; any other value fails the calling test here.
		assertEquals(0, new CommCoreSubUser(RuntimeEnvironment.getApplication()).addSchedule(sch));
	}

	/**
	 * TabMain as LoginView opens it (the test signed in), then its left button: the calendar.
	 */
	static CalendarView openCalendar() {
		// The activity goes through its whole start-up, as LoginView would open it. settle lets
		// the calendar load, and the screen is then taken from CalendarView's static instance
		// field.
		TabMain tabMain = Robolectric.buildActivity(TabMain.class).setup().get();
		tabMain.findViewById(R.id.ibIconLeft).performClick();
		settle();
		return CalendarView.instance;
	}

	/**
	 * The dialog on top, other than a progress dialog.
	 */
	static AlertDialog topDialog() {
		// Walks the dialogs in the order they were shown and keeps the last one still showing,
		// skipping progress dialogs. The result is null if none is open, and the cast fails if the
		// last one is not an AlertDialog.
		Dialog top = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && !(d instanceof ProgressDialog)) {
				top = d;
			}
		}
		return (AlertDialog) top;
	}

	/**
	 * A depth-first walk in child order, so the list follows the layout: index 0 is the grid's
	 * first cell.
	 */
	static List<CalDateView> cells(View view) {
		List<CalDateView> found = new ArrayList<CalDateView>();
		if (view instanceof CalDateView) {
			found.add((CalDateView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(cells(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	static List<CalDateView> cells(CalendarView cal) {
		// Starts from the window's decor view, so it finds cells wherever they sit on the screen.
		return cells(cal.getWindow().getDecorView());
	}

	/**
	 * month is 0-based, like Calendar's constants. Leading and trailing cells carry their own
	 * month, so a day number seen twice on the grid still matches only one cell.
	 */
	static CalDateView cell(CalendarView cal, int month, int day) {
		for (CalDateView c : cells(cal)) {
			if (c.getMonth() == month && c.getDay() == day) {
				return c;
			}
		}
		// The message shows the month 1-based, for example "no cell 3/3" for Calendar.MARCH.
		throw new AssertionError("no cell " + (month + 1) + "/" + day);
	}
}
