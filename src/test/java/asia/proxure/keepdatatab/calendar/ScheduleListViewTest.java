/*
 * Robolectric tests of the schedule dialog that the calendar's day view opens. Each test signs in,
 * opens the calendar on today through CalendarViewTest's helpers, and works the dialog's fields
 * and buttons. It then checks two places: the server, through day(), and the screen, through the
 * list and the day cell's marks. The helpers newScheduleDialog, setTime and save wrap the steps
 * each test repeats. save also asserts that the dialog has closed, so a refused save fails at that
 * point.
 */
package asia.proxure.keepdatatab.calendar;

import static asia.proxure.keepdatatab.AppHost.settle;
import static asia.proxure.keepdatatab.calendar.CalendarViewTest.add;
import static asia.proxure.keepdatatab.calendar.CalendarViewTest.cell;
import static asia.proxure.keepdatatab.calendar.CalendarViewTest.openCalendar;
import static asia.proxure.keepdatatab.calendar.CalendarViewTest.schedule;
import static asia.proxure.keepdatatab.calendar.CalendarViewTest.topDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import asia.proxure.keepdatatab.AppHost;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.ScheduleInfo;

import java.util.Calendar;
import java.util.List;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The day's schedules and their dialog: add, edit and delete at the server, the checks before a
 * save, and what other users' schedules allow.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleListViewTest {
	@Rule
	public AppHost host = new AppHost();

	/**
	 * JUnit makes a new instance for each test, so each test reads the clock when it starts. The
	 * calendar opens on this same day, and new schedules are made for it.
	 */
	private final Calendar today = Calendar.getInstance();

	/** The create button: title, start, the Sales department, edit permission; stored and shown on its day. */
	@Test
	public void addScheduleForADepartment() {
		host.signIn();
		CalendarView cal = openCalendar();
		AlertDialog dialog = newScheduleDialog(cal);
		((EditText) dialog.findViewById(R.id.etEvent)).setText("Review");
		// 9:30 is stored zero-padded as "09" and "30", as checked below.
		setTime(dialog, R.id.btnStartTime, 9, 30);
		((Spinner) dialog.findViewById(R.id.spinnerRange)).setSelection(1);
		// idle lets the range spinner's selection take effect, so the department row becomes
		// visible before it is read. Range position 1 is saved as share range "1".
		AppHost.idle();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.llBusyo).getVisibility());
		Spinner department = (Spinner) dialog.findViewById(R.id.spinnerBusyo1);
		// Position 1 of the department spinner holds the rule's department, so selecting it stores
		// that department's id as share target 1.
		assertEquals(AppHost.DEPARTMENT, department.getItemAtPosition(1));
		department.setSelection(1);
		((CheckBox) dialog.findViewById(R.id.edit_permission)).setChecked(true);
		save(dialog);

		// Only this one schedule exists today, so it is entry 0.
		ScheduleInfo stored = day().get(0);
		assertEquals("Review", stored.getEventDetail());
		assertEquals("09", stored.getBeginHour());
		assertEquals("30", stored.getBeginMin());
		assertEquals("1", stored.getShareRange());
		assertEquals(host.departmentId(), stored.getShareTarget1());
		assertTrue(stored.isEditPermission());
		// Starting at 9:30 puts the mark on the morning half of today's cell.
		assertTrue(cell(cal, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).isMorning());
		assertEquals("Review", listed(cal).getEventDetail());
	}

	/** A row opens the dialog, the edit is stored; the row's menu deletes it at the server. */
	@Test
	public void editThenDeleteASchedule() {
		host.signIn();
		// The schedule runs from 13 to 14, so it sits in the afternoon.
		add(schedule(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), "13", "Meeting"));
		CalendarView cal = openCalendar();
		ListView list = (ListView) cal.findViewById(R.id.lv_schedule);
		// Position 0 is the header, so the schedule is item 1.
		list.performItemClick(null, 1, 1);
		settle();
		AlertDialog dialog = topDialog();
		EditText title = (EditText) dialog.findViewById(R.id.etEvent);
		assertEquals("Meeting", title.getText().toString());
		title.setText("Meeting moved");
		setTime(dialog, R.id.btnStartTime, 15, 0);
		save(dialog);
		ScheduleInfo stored = day().get(0);
		assertEquals("Meeting moved", stored.getEventDetail());
		assertEquals("15", stored.getBeginHour());
		// The existing end of 14 lies before the new start of 15:00, so the end is moved to one
		// hour after the new start.
		assertEquals("16", stored.getEndHour()); // the end follows a start moved past it
		assertEquals("Meeting moved", listed(cal).getEventDetail());

		// The list is laid out so that row 1 has a view whose drop menu can be clicked.
		list.measure(0, 0);
		list.layout(0, 0, 600, 600);
		list.getChildAt(1).findViewById(R.id.llDropMenu).performClick();
		AppHost.choose(ResouceValue.popMenuDelete(cal));
		// Delete asks for confirmation, and only the positive button sends it to the server.
		topDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(day().isEmpty());
		// Only the header row is left, and today's afternoon mark is gone.
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(cell(cal, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).isAfternoon());
	}

	/** No title, an end before the start, a department range without a department: refused, nothing sent. */
	@Test
	public void mistakesAreRefusedBeforeSaving() {
		host.signIn();
		CalendarView cal = openCalendar();
		AlertDialog dialog = newScheduleDialog(cal);
		// Each refusal shows its own toast. The checks run title first, then times, then
		// department: every step fixes the previous mistake so that the next check is reached.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(cal.getString(R.string.sch_event_error), ShadowToast.getTextOfLatestToast());

		((EditText) dialog.findViewById(R.id.etEvent)).setText("Review");
		setTime(dialog, R.id.btnStartTime, 10, 0);
		// An end at 9:00, before the 10:00 start, is refused.
		setTime(dialog, R.id.btnEndTime, 9, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(cal.getString(R.string.sch_input_date_error), ShadowToast.getTextOfLatestToast());

		setTime(dialog, R.id.btnEndTime, 11, 0);
		((Spinner) dialog.findViewById(R.id.spinnerRange)).setSelection(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(cal.getString(R.string.sch_input_busyo_error), ShadowToast.getTextOfLatestToast());

		// After three refusals the dialog is still open and nothing has reached the server.
		assertTrue(dialog.isShowing());
		assertTrue(day().isEmpty());
	}

	/** Another user's schedule: without edit permission only shown, with it edited at the server. */
	@Test
	public void othersSchedulesFollowTheirPermission() {
		host.signIn();
		int year = today.get(Calendar.YEAR);
		int month = today.get(Calendar.MONTH) + 1;
		ScheduleInfo open = schedule(year, month, today.get(Calendar.DAY_OF_MONTH), "10", "Open");
		// Only this schedule gets edit permission. "Fixed" keeps the helper's default, without it.
		open.setEditPermission("1");
		// Both are stored as the other user. Listed by start time, "Fixed" at 08 comes at row 1
		// and "Open" at 10 at row 2, after the header.
		host.asOtherUser("User Two", () -> {
			add(schedule(year, month, today.get(Calendar.DAY_OF_MONTH), "08", "Fixed"));
			add(open);
		});
		CalendarView cal = openCalendar();
		ListView list = (ListView) cal.findViewById(R.id.lv_schedule);

		list.performItemClick(null, 1, 1);
		AlertDialog dialog = topDialog();
		// A schedule the user may not edit opens read-only: the title names its owner and the save
		// button is disabled.
		assertEquals(cal.getString(R.string.input_readonly) + "User Two", shadowOf(dialog).getTitle().toString());
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		list.performItemClick(null, 2, 2);
		dialog = topDialog();
		((EditText) dialog.findViewById(R.id.etEvent)).setText("Open, edited");
		save(dialog);
		// The edited schedule stays the other user's: its user id is still "u2".
		assertEquals("Open, edited", day().get(1).getEventDetail());
		assertEquals("u2", day().get(1).getUserId());
	}

	/**
	 * The create button's dialog, its departments read.
	 */
	private static AlertDialog newScheduleDialog(CalendarView cal) {
		// settle lets the dialog read its departments before it is used.
		cal.findViewById(R.id.btnCreateSch).performClick();
		settle();
		return topDialog();
	}

	/**
	 * Sets the date picker's time of the start or end button and confirms it.
	 */
	private static void setTime(AlertDialog dialog, int button, int hour, int minute) {
		// The button opens a time picker dialog, which is then the top dialog. Its positive button
		// writes the time back, and idle lets that reach the schedule dialog.
		dialog.findViewById(button).performClick();
		AlertDialog picker = topDialog();
		TimePicker time = (TimePicker) picker.findViewById(R.id.TimePicker);
		time.setCurrentHour(hour);
		time.setCurrentMinute(minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	private static void save(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(dialog.isShowing());
	}

	/**
	 * Today's schedules at the server, read through the app's client.
	 */
	private List<ScheduleInfo> day() {
		// The client takes a 1-based month, hence the +1.
		return new CommCoreSubUser(host.app).getSchedule(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
				today.get(Calendar.DAY_OF_MONTH));
	}

	private static ScheduleInfo listed(CalendarView cal) {
		ListView list = (ListView) cal.findViewById(R.id.lv_schedule);
		// Two rows means the header plus exactly one schedule.
		assertEquals(2, list.getAdapter().getCount());
		return (ScheduleInfo) list.getAdapter().getItem(1);
	}
}
