/*
 * Drives the week agenda screen of the TabMain activity: an expandable list with one group per day
 * from Monday to Sunday, each day's schedules as its children, plus the add, edit and delete
 * dialog for a schedule. Loading runs on worker threads that call CommCoreSubUser once per day and
 * post back through m_notify_handler. The handler swaps in headerList and dataList, builds the
 * adapter, then fetches the previous week so events still running from it are added to the shown
 * days. Events spanning several days are repeated on later days by AddJumpDaySchedule, and the
 * all/self filter exists only as the filter button's label. The shown week, the last picked date,
 * the edited schedule and two dialog fields live in static fields, which the static refresh
 * methods update.
 */
package asia.proxure.keepdatatab.newschedule;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.DialogItemBean;
import asia.proxure.keepdatatab.LoginView;
import asia.proxure.keepdatatab.MyActionBar;
import asia.proxure.keepdatatab.TabMain;
import asia.proxure.keepdatatab.calendar.CalendarView;
import asia.proxure.keepdatatab.calendar.ViewCloudFileList;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ListComparator;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CompanionInfo;
import asia.proxure.shareserver.ScheduleInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.zalrotia.R;

public class NCEventListView {

	/**
	 * Week anchor date shared by every instance. The month is 0-based like Calendar.MONTH, so
	 * refreshTitle and the date strings add 1. The loading threads derive the Monday-to-Sunday
	 * week around this day, and the arrow buttons move it by seven days.
	 */
	public static int currentYear = 0;
	public static int currentMonth = 0;
	public static int currentDay = 0;

	/**
	 * Date of the last schedule or day header the user acted on, again with a 0-based month
	 * converted from the 1-based start month strings; after a successful save or delete it is
	 * passed to CalendarView.instance.setCalDate.
	 */
	public static int selectedYear = 0;
	public static int selectedMonth = 0;
	public static int selectedDay = 0;

	private CommPreferences mSharePrefs = null;
	private TabMain mContext;

	private OnThreadEndListener mThreadEndListener = null;
	/**
	 * Filled by GetLastWeekScheduleThread with the seven days before the shown week and read by
	 * run_procLastWeekScheduleFinished; lastweekDataList holds each day's schedules at the same
	 * index.
	 */
	private List<ScheduleInfo> lastweekHeaderList = new ArrayList<ScheduleInfo>();
	private List<List<ScheduleInfo>> lastweekDataList = new ArrayList<List<ScheduleInfo>>();
	/**
	 * One header item per shown day (year, 1-based month and day as strings), index 0 being
	 * Monday; dataList holds that day's sorted schedules at the same index. After a load both are
	 * replaced together on the handler thread.
	 */
	private List<ScheduleInfo> headerList;
	private List<List<ScheduleInfo>> dataList;
	/**
	 * Status of the last network call, 0 meaning success; written by the worker threads and read
	 * by the runnables they post, so it only describes the most recently finished call.
	 */
	private int result = 0;

	/**
	 * This class never assigns it, so it must be set on the instance before the first load
	 * completes, because eventListAdapter() calls setAdapter on it without a null check.
	 */
	public ExpandableListView eventListView;

	/**
	 * Only stores the activity and its preferences; no views are looked up until InitCreate runs.
	 */
	public NCEventListView(TabMain mainActivity) {

		mContext = mainActivity;
		mSharePrefs = new CommPreferences(mContext);
	}

	public void setThreadEndListener(OnThreadEndListener listener) {
		mThreadEndListener = listener;
	}

	/**
	 * Must run once the layout containing R.id.eventListView is in the activity, since every view
	 * lookup here goes through the activity's findViewById.
	 */
	public void InitCreate() {
		setupButton();

		refreshScheduleList();
	}

	/**
	 * Reloads the week around the static current date. It updates the title and, when the calendar
	 * function is enabled, shows one progress dialog and starts GetScheduleThread. With the
	 * function disabled both lists are emptied and no adapter is built.
	 */
	public void refreshScheduleList() {
		// set title
		LinearLayout eventview = (LinearLayout) mContext.findViewById(R.id.eventListView);
		TextView titleView = (TextView) eventview.findViewById(R.id.topbar_title);
		String titleString = refreshTitle(currentYear, currentMonth, currentDay);
		titleView.setText(titleString);

		if (!mSharePrefs.isFuncDisable(mSharePrefs.getFuncCalendar())) {

			// The null check keeps a single progress dialog even if one is already showing;
			// run_procScheduleFinished dismisses it and resets the field to null.
			if (m_dlgProg == null) {
				m_dlgProg = CommShowDialog.showProgDialog(mContext);
			}
			// Empty lists are installed before the thread starts, so code reading them meanwhile
			// sees an empty week; the thread builds its own lists and swaps them in when done.
			headerList = new ArrayList<ScheduleInfo>();
			dataList = new ArrayList<List<ScheduleInfo>>();

			new GetScheduleThread().start();
		} else {
			headerList = new ArrayList<ScheduleInfo>();
			dataList = new ArrayList<List<ScheduleInfo>>();
		}
	}

	/**
	 * Same reload as refreshScheduleList, but both week arrows are disabled first; they are
	 * enabled again only by run_procLastWeekScheduleFinished after the previous-week pass.
	 */
	public void getLastWeekScheduleList() {
		LinearLayout eventview = (LinearLayout) mContext
				.findViewById(R.id.eventListView);
		TextView titleView = (TextView) eventview
				.findViewById(R.id.topbar_title);
		String titleString = refreshTitle(currentYear, currentMonth, currentDay);
		titleView.setText(titleString);
		// 前の週
		Button lastweekButton = (Button) eventview
				.findViewById(R.id.nc_leftBtn);
		lastweekButton.setEnabled(false);

		// 次の週
		Button nextweekButton = (Button) eventview
				.findViewById(R.id.nc_rightBtn);
		nextweekButton.setEnabled(false);

		if (!mSharePrefs.isFuncDisable(mSharePrefs.getFuncCalendar())) {

			if (m_dlgProg == null) {
				m_dlgProg = CommShowDialog.showProgDialog(mContext);
			}
			headerList = new ArrayList<ScheduleInfo>();
			dataList = new ArrayList<List<ScheduleInfo>>();

			new GetScheduleThread().start();
		} else {
			headerList = new ArrayList<ScheduleInfo>();
			dataList = new ArrayList<List<ScheduleInfo>>();
		}
	}

	/**
	 * Attaches the previous-week, next-week and filter handlers. The arrows shift the static
	 * current date by hand and reload; the filter only re-renders the data already loaded.
	 */
	private void setupButton() {
		LinearLayout eventview = (LinearLayout) mContext
				.findViewById(R.id.eventListView);
		final TextView titleView = (TextView) eventview
				.findViewById(R.id.topbar_title);

		// 前の週
		Button preMonthButton = (Button) eventview
				.findViewById(R.id.nc_leftBtn);
		preMonthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Crossing into the previous month: add that month's length, then subtract 7.
				// Example: day 3 with a 31-day previous month gives 3 + 31 - 7 = 27 and the month
				// steps back. For January the month string becomes 0, which the default lenient
				// parse rolls to December of the prior year, so 31 is used.
				if (currentDay - 7 < 1) {
					int days = daysInMonth(currentYear, currentMonth-1);
					currentDay += days;
					currentDay -= 7;
					// From January (0) wrap to December (11) of the previous year.
					if (currentMonth - 1 < 0) {
						currentMonth = 11;
						--currentYear;
					} else {
						--currentMonth;
					}
				} else {
					currentDay -= 7;
				}
				String titleString = refreshTitle(currentYear, currentMonth,
						currentDay);
				titleView.setText(titleString);

				// With the function enabled the lists are left as they are; GetScheduleThread
				// replaces them when it finishes.
				if (!mSharePrefs.isFuncDisable(mSharePrefs.getFuncCalendar())) {
					if (m_dlgProg == null) {
						m_dlgProg = CommShowDialog.showProgDialog(mContext);
					}

					new GetScheduleThread().start();
				} else {

					// Empties the loaded lists in place; no thread runs and the adapter is not
					// refreshed here.
					headerList.clear();
					dataList.clear();
				}

			}
		});

		// 次の週
		Button nextMonthButton = (Button) eventview
				.findViewById(R.id.nc_rightBtn);
		nextMonthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current month's length decides the roll-over. Example: day 28 in a 30-day
				// month gives 28 + 7 - 30 = 5 in the next month; day 20 simply becomes 27.
				int days = daysInMonth(currentYear, currentMonth);
				if (currentDay + 7 > days) {

					currentDay += 7;
					currentDay -= days;

					// December (11) wraps to January (0) of the next year.
					if (currentMonth + 1 > 11) {
						currentMonth = 0;
						++currentYear;
					} else {
						++currentMonth;
					}
				} else {
					currentDay += 7;
				}
				String titleString = refreshTitle(currentYear, currentMonth,
						currentDay);
				titleView.setText(titleString);

				if (!mSharePrefs.isFuncDisable(mSharePrefs.getFuncCalendar())) {
					if (m_dlgProg == null) {
						m_dlgProg = CommShowDialog.showProgDialog(mContext);
					}

					new GetScheduleThread().start();
				} else {

					headerList.clear();
					dataList.clear();
				}

			}
		});

		// フィルター
		final Button filterBtn = (Button) eventview
				.findViewById(R.id.nc_filterBtn);
		filterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The index values 0 and 6 are what the selection switch tests; the popup position
				// only maps back to the item.
				final List<DialogItemBean> menuItems = new ArrayList<DialogItemBean>();
				DialogItemBean menuItem = new DialogItemBean();
				menuItem.setIndex(0);
				menuItem.setItemName(mContext
						.getString(R.string.nc_filter_title_all));
				menuItems.add(menuItem);
				
				DialogItemBean menuItem1 = new DialogItemBean();
				menuItem1.setIndex(6);
				menuItem1.setItemName(mContext
						.getString(R.string.nc_filter_title_self));
				menuItems.add(menuItem1);

				// The chosen filter is stored only in this button's label: filterSchedule and
				// AddJumpDaySchedule compare the label with the all-title string to decide which
				// events to keep.
				MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(mContext, v);

				popup.setmMenuItems(menuItems);
				popup.showPopupView(150, 16.0F);
				popup.setOnPopupSelectionListener(
						new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {
							@Override
							public void onSelection(int positon, long id) {
								// Each case sets the label before rebuilding because the rebuild
								// reads the label; the two cases differ only in that label.
								switch (menuItems.get(positon).getIndex()) {
								case 0:
									filterBtn.setText(mContext
											.getString(R.string.nc_filter_title_all));
									eventListAdapter.refreshData(headerList,
											AddJumpDaySchedule(filterSchedule(dataList)));
									break;
								case 6:
									filterBtn.setText(mContext
											.getString(R.string.nc_filter_title_self));
									eventListAdapter.refreshData(headerList,
											AddJumpDaySchedule(filterSchedule(dataList)));
									break;

								default:
									break;
								}
							}
						});
				
				

			}
		});
	}

	/**
	 * Builds the header title from a 0-based month. For the Japanese language it is year, month +
	 * 1 and day with Japanese unit marks plus the week suffix; any other language gets Week of,
	 * the English month from Utility.convMonthToEn, day and year.
	 */
	private String refreshTitle(int year, int month, int day) {

		String titleString = null;

		if (Locale.JAPAN.getLanguage().equals(
				Locale.getDefault().getLanguage())) {
			titleString = new StringBuilder().append(year).append("年")
					.append(month + 1).append("月").append(day).append("日")
					.append("の週").toString();
		} else {
			titleString = new StringBuilder().append("Week of ")
					.append(Utility.convMonthToEn(month + 1)).append(" ")
					.append(day).append(", ").append(year).toString();
		}
		return titleString;
	}

	/**
	 * True when any companion's user id equals key; a null or empty list gives false. Each entry's
	 * getUser_id() is dereferenced, so entries need a non-null id.
	 */
	public static boolean isHave(List<CompanionInfo> companionInfo, String key) {

		if (companionInfo != null) {
			for (CompanionInfo companion : companionInfo) {
				if (companion.getUser_id().equals(key)) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Decides whether the schedule belongs to key: when a substitute (getCompanion) is set only
	 * that person's id counts, otherwise the schedule's own user id.
	 */
	public static boolean filterOwner(ScheduleInfo schedule, String key) {

		if (schedule.getCompanion() != null) {
			return schedule.getCompanion().getUser_id().equals(key);
		} else {
			return schedule.getUserId().equals(key);
		}
	}

	/**
	 * Recreated on every successful load by eventListAdapter(); the filter popup and the
	 * previous-week pass call refreshData on the same instance.
	 */
	private NCEventListAdapter eventListAdapter;

	/**
	 * Runs on the handler thread after a successful load. It builds the adapter from headerList
	 * and the filtered, multi-day-expanded copy of dataList, adds child click and long-click
	 * handling and expands every day. A tap on a day header starts a new schedule for that day.
	 * Last, it starts the previous-week fetch, with the week arrows disabled until that fetch
	 * finishes.
	 */
	private void eventListAdapter() {

		eventListAdapter = new NCEventListAdapter(
				mContext.getApplicationContext(), headerList, AddJumpDaySchedule(filterSchedule(dataList)),
				null, this);

		eventListAdapter
				.setClickListener(new NCEventListAdapter.OnClickListener() {

					@Override
					public void onClickListener(int groupPosition,
							int childPosition) {
						ScheduleInfo schItem = eventListAdapter.getChild(
								groupPosition, childPosition);

						// Start date strings carry a 1-based month, so 1 is subtracted to match
						// the 0-based selected fields.
						selectedYear = Integer.parseInt(schItem.getStartYear());
						selectedMonth = Integer.parseInt(schItem
								.getStartMonth()) - 1;
						selectedDay = Integer.parseInt(schItem.getStartDay());

						editRecord(schItem);

					}

					@Override
					public void onLongClickListener(int groupPosition,
							int childPosition) {

						final ScheduleInfo schItem = eventListAdapter.getChild(
								groupPosition, childPosition);
						;

						selectedYear = Integer.parseInt(schItem.getStartYear());
						selectedMonth = Integer.parseInt(schItem
								.getStartMonth()) - 1;
						selectedDay = Integer.parseInt(schItem.getStartDay());

						// Preselects the third entry (delete); the entries are add, modify and
						// delete in that order, matching switch cases 0, 1 and 2.
						int ckId = 2;
						String[] dialogItem = new String[] {
								mContext.getResources().getString(
										R.string.log_add_event),
								mContext.getResources().getString(
										R.string.log_mod_event),
								mContext.getResources().getString(
										R.string.log_del_event), };

						AlertDialog.Builder dlgBld = new AlertDialog.Builder(mContext);
						dlgBld.setTitle(schItem.getEventDetail());
						dlgBld.setSingleChoiceItems(dialogItem, ckId,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {
										case 0:
											// Creates a new schedule on the pressed schedule's
											// start date rather than copying it.
											createSchedule(schItem);
											break;

										case 1:
											editRecord(schItem);
											break;

										case 2:
											deleteSchedule(schItem);
											break;

										default:
											break;
										}
										dialog.dismiss();
									}
								});
						dlgBld.create().show();
					}
				});

		eventListView.setAdapter(eventListAdapter);

		// Every day is expanded so all schedules show at once, and setGroupIndicator(null) removes
		// the expand/collapse arrow.
		for (int i = 0; i < eventListAdapter.getGroupCount(); i++) {

			eventListView.expandGroup(i);
		}

		eventListView.setGroupIndicator(null);

		eventListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				// With the calendar function disabled the limiter dialog appears and returning
				// false lets the list handle the tap normally; the offline case returns true and
				// consumes the tap.
				if (mSharePrefs.isFuncDisable(mSharePrefs.getFuncCalendar())) {
					CommShowDialog.funcLimiterDialog(mContext);
					return false;
				}

				if (!CommShowDialog.isNetworkConnected(mContext)) {
					CommShowDialog.netWorkDialog(mContext);
					return true;
				}

				// New schedule for the tapped day starting at the current hour of the device
				// clock, the date values passed through Utility.FormatInt4 and FormatInt2.
				ScheduleInfo oldSchInfo = eventListAdapter
						.getGroup(groupPosition);

				ScheduleInfo schItem = new ScheduleInfo();
				schItem.setStartYear(Utility.FormatInt4(Integer
						.parseInt(oldSchInfo.getStartYear())));
				schItem.setStartMonth(Utility.FormatInt2(Integer
						.parseInt(oldSchInfo.getStartMonth())));
				schItem.setStartDay(Utility.FormatInt2(Integer
						.parseInt(oldSchInfo.getStartDay())));
				schItem.setBeginHour(Utility.FormatInt2(Calendar.getInstance()
						.get(Calendar.HOUR_OF_DAY)));

				showScheduleEditDialog(0, schItem);

				// The selected date is recorded after the dialog opens; it is used once a save
				// succeeds.
				selectedYear = Integer.parseInt(oldSchInfo.getStartYear());
				selectedMonth = Integer.parseInt(oldSchInfo.getStartMonth()) - 1;
				selectedDay = Integer.parseInt(oldSchInfo.getStartDay());

				return true;
			}
		});

		// 前の週
		LinearLayout eventview = (LinearLayout) mContext
				.findViewById(R.id.eventListView);
		// Both arrows stay disabled while the previous-week thread runs;
		// run_procLastWeekScheduleFinished, which adds last week's events into the current
		// dataList, enables them again.
		Button lastweekButton = (Button) eventview
				.findViewById(R.id.nc_leftBtn);
		lastweekButton.setEnabled(false);
		// 次の週
		Button nextweekButton = (Button) eventview
				.findViewById(R.id.nc_rightBtn);
		nextweekButton.setEnabled(false);

		new GetLastWeekScheduleThread().start();
	}

	/**
	 * Scrolls to the current day's group. m counts children seen so far across all days, including
	 * the current one. At the first child of the day matching the static current date, the
	 * selection is set to i*2 + m - 3 and the flag blocks later matches. Example: 2 and 1 children
	 * on days 0 and 1, match on day 2 gives m = 4 and position 2*2 + 4 - 3 = 5. A day with no
	 * schedules never matches, so nothing scrolls.
	 */
	public void setListSection(List<ScheduleInfo> headerList,
			List<List<ScheduleInfo>> dataList2) {
		int m = 0;
		boolean selection = true;
		for (int i = 0; i < headerList.size(); i++) {
			List<ScheduleInfo> infos = dataList2.get(i);
			for (int j = 0; j < infos.size(); j++) {
				++m;
				if (currentMonth + 1 == (Integer.parseInt(headerList.get(i)
						.getStartMonth()))
						&& currentYear == (Integer.parseInt(headerList.get(i)
								.getStartYear()))
						&& currentDay == Integer.parseInt(headerList.get(i)
								.getStartDay()) && selection) {
					eventListView.setSelected(true);
					eventListView.setSelection(i * 2 + m - 3);
					selection = false;
				}
			}
		}
	}

	/**
	 * Days in a month given with a 0-based month: parses year/month+1 and asks Calendar for the
	 * actual maximum day. If parsing fails the calendar keeps the present moment, so the current
	 * month's length is returned.
	 */
	private int daysInMonth(int dyear, int dmouth) {
		final SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy/MM");

		Calendar rightNow = Calendar.getInstance();
		try {
			rightNow.setTime(simpleDate.parse(dyear + "/" + (dmouth + 1)));

		} catch (android.net.ParseException e) {
			e.printStackTrace();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}
		return rightNow.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Calendar.DAY_OF_WEEK for a date with a 0-based month, 1 for Sunday through 7 for Saturday;
	 * on a parse failure today's weekday is returned.
	 */
	private int dayOfWeek(int dyear, int dmouth, int dday) {
		final SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy/MM/dd");

		Calendar rightNow = Calendar.getInstance();
		try {
			rightNow.setTime(simpleDate.parse(dyear + "/" + (dmouth + 1) + "/"
					+ dday));

		} catch (android.net.ParseException e) {
			e.printStackTrace();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}
		return rightNow.get(Calendar.DAY_OF_WEEK);
	}

	// 新規
	private void createSchedule(ScheduleInfo schItem) {

		// Opens the edit dialog in new mode (0) on schItem's start date at the current hour; a
		// disabled calendar function or no network shows the matching dialog instead.
		if (mSharePrefs.isFuncDisable(mSharePrefs.getFuncCalendar())) {
			CommShowDialog.funcLimiterDialog(mContext);
			return;
		}

		if (!CommShowDialog.isNetworkConnected(mContext)) {
			CommShowDialog.netWorkDialog(mContext);
		} else {

			ScheduleInfo newSch = new ScheduleInfo();
			newSch.setStartYear(Utility.FormatInt4(Integer
					.valueOf(schItem.getStartYear())));
			newSch.setStartMonth(Utility.FormatInt2(Integer
					.valueOf(schItem.getStartMonth())));
			newSch.setStartDay(Utility.FormatInt2(Integer.valueOf(schItem
					.getStartDay())));
			newSch.setBeginHour(Utility.FormatInt2(Calendar.getInstance().get(
					Calendar.HOUR_OF_DAY)));
			showScheduleEditDialog(0, newSch);
		}
	}

	// 編集
	private void editRecord(ScheduleInfo schItem) {

		// Picks the dialog mode: disabled function, or neither ownership nor edit permission,
		// gives 4 (read only); the owner gets 2 and others with permission get 3. Ownership is
		// tested first, so an owner never opens in mode 3.
		if (!CommShowDialog.isNetworkConnected(mContext)) {
			CommShowDialog.netWorkDialog(mContext);
		} else {
			int openMode;
			if (mSharePrefs.isFuncDisable(mSharePrefs.getFuncCalendar())) {
				openMode = 4;
			} else if (schItem.isowner()) {
				openMode = 2;
			} else if (schItem.isEditPermission()) {
				openMode = 3;
			} else {
				openMode = 4;
			}
			showScheduleEditDialog(openMode, schItem);
		}
	}

	// 削除
	private void deleteSchedule(ScheduleInfo schItem) {

		// Keeps the item in delSchItem for SchDeleteThread, then asks for confirmation; the thread
		// is started only from the confirmation listener.
		if (!CommShowDialog.isNetworkConnected(mContext)) {
			CommShowDialog.netWorkDialog(mContext);
		} else {

			delSchItem = schItem;

			CommShowDialog dialog = new CommShowDialog(mContext);
			dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {

				@Override
				public void OnClickListener(int buttonId) {
					if (m_dlgProg == null) {
						m_dlgProg = CommShowDialog.showProgDialog(mContext);
					}
					new SchDeleteThread().start();
				}
			});
			dialog.deleteDialog(delSchItem.getEventDetail(), CommShowDialog.VIEW_SCHEDULE);
		}

	}

	/**
	 * Bound to the looper of the thread that constructs this object; the worker threads post their
	 * finish runnables here so view and dialog work happens on that thread.
	 */
	final Handler m_notify_handler = new Handler();
	/**
	 * One progress dialog shared by all network operations; null means none is showing.
	 */
	private ProgressDialog m_dlgProg = null;

	// スレッドの定義
	final Runnable run_procScheduleFinished = new Runnable() {
		// Runs after GetScheduleThread has swapped in the new lists. A non-zero result shows an
		// error toast and no adapter is built; on success the adapter is built before the progress
		// dialog closes.
		public void run() {
			if (result != 0) {
				if (m_dlgProg != null) {
					m_dlgProg.dismiss();
					m_dlgProg = null;
				}
				// エラーToast表示
				CommShowDialog dialog = new CommShowDialog(mContext);
				dialog.comErrorToast(result);
			} else {
				// ListViewへデータ設定
				eventListAdapter();

				if (m_dlgProg != null) {
					m_dlgProg.dismiss();
					m_dlgProg = null;
				}
			}
		}
	};
	// スレッドの定義
	final Runnable run_procLastWeekScheduleFinished = new Runnable() {
		// Carries multi-day events from the previous week into the shown one. Each last-week event
		// that starts on its own day header and ends after last week's Sunday (header index 6) is
		// added to the shown days from Monday on, stopping at the day equal to its end date. The
		// adapter is refreshed after each such event and the list scrolled after each day; then
		// both week arrows are enabled again.
		public void run() {
			ScheduleInfo lastSundayInfo = lastweekHeaderList.get(6);
			Date lastSunday = getDate(
					Integer.valueOf(lastSundayInfo.getStartYear()),
					Integer.valueOf(lastSundayInfo.getStartMonth()),
					Integer.valueOf(lastSundayInfo.getStartDay()));
			for (int i = 0; i < lastweekDataList.size(); i++) {
				List<ScheduleInfo> list = lastweekDataList.get(i);
				ScheduleInfo currentInfo = lastweekHeaderList.get(i);
				Date currentDate = getDate(
						Integer.valueOf(currentInfo.getStartYear()),
						Integer.valueOf(currentInfo.getStartMonth()),
						Integer.valueOf(currentInfo.getStartDay()));
				for (ScheduleInfo schInfo : list) {
					Date startDate = getDate(
							Integer.valueOf(schInfo.getStartYear()),
							Integer.valueOf(schInfo.getStartMonth()),
							Integer.valueOf(schInfo.getStartDay()));
					Date endDate = getDate(
							Integer.valueOf(schInfo.getEndYear()),
							Integer.valueOf(schInfo.getEndMonth()),
							Integer.valueOf(schInfo.getEndDay()));

					// result1 is 0 when the event starts on this header's day, since both are
					// midnight dates. result2 is -1 when lastSunday is earlier than endDate, so
					// the event runs into the shown week. Example: an event from last Saturday to
					// this Tuesday passes both and is added to Monday and Tuesday.
					int result1 = daysOfTwo(currentDate, startDate);
					int result2 = daysOfTwo(endDate, lastSunday);
					if (result1 == 0 && result2 == -1) {
						for (int j = 0; j < 7; j++) {
							// Added to dataList itself, so the loaded week keeps these events for
							// later filter changes.
							dataList.get(j).add(schInfo);
							ScheduleInfo todayInfo = headerList.get(j);
							Date today = getDate(
									Integer.valueOf(todayInfo
											.getStartYear()),
									Integer.valueOf(todayInfo
											.getStartMonth()),
									Integer.valueOf(todayInfo.getStartDay()));
							int result3 = daysOfTwo(today, endDate);
							if (result3 == 0) {
								break;
							}
						}
						eventListAdapter.refreshData(headerList, AddJumpDaySchedule(filterSchedule(dataList)));
						continue;
					}
				}
				List<List<ScheduleInfo>> dataCopy = AddJumpDaySchedule(filterSchedule(dataList));
				// 選択日にスクロール
				setListSection(headerList, dataCopy);
			}

			// 前の週
			LinearLayout eventview = (LinearLayout) mContext
					.findViewById(R.id.eventListView);
			Button lastweekButton = (Button) eventview
					.findViewById(R.id.nc_leftBtn);
			lastweekButton.setEnabled(true);
			// 次の週
			Button nextweekButton = (Button) eventview
					.findViewById(R.id.nc_rightBtn);
			nextweekButton.setEnabled(true);
		}
	};
	/**
	 * Schedule awaiting deletion, set by deleteSchedule and read by SchDeleteThread.
	 */
	private ScheduleInfo delSchItem = null;
	final Runnable run_procDeleteSchFinished = new Runnable() {
		// Always closes the progress dialog first. On success the edit dialog closes, the listener
		// gets 0, the week reloads and the calendar view moves to the selected date; on 401 only
		// the edit dialog is closed before the error toast, and other errors just show the toast.
		public void run() {

			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			if (result == 0) {
				dialogFinish();

				if (mThreadEndListener != null) {
					mThreadEndListener
							.onThreadEndListener(0);
				}
				refreshScheduleList();
				CalendarView.instance.setCalDate(selectedYear, selectedMonth,
						selectedDay);

			} else {
				if (result == 401) {
					dialogFinish();
				}

				// エラーToast表示
				CommShowDialog dialog = new CommShowDialog(mContext);
				dialog.comErrorToast(result);
			}

		}
	};

	/**
	 * Edit dialog currently open, or null; showScheduleEditDialog builds a new one only while this
	 * is null, and dialogFinish resets it.
	 */
	private AlertDialog schEditDialog = null;

	private int mOpenMode = 0; // 0:新規、2:編集、3：権限付の他ユーザ予定参照、4:参照のみ
	/**
	 * Start date and time of the schedule as passed to the dialog; SchAddThread sends it along
	 * with an update.
	 */
	private Calendar mOrgStartDate = null;

	/**
	 * Widgets of the edit dialog, bound by findViewById(View) on every showScheduleEditDialog
	 * call.
	 */
	private Button btnStartTime, btnEndTime, dlgBtnSave, dlgBtnCancel;
	private CheckBox cbAllDay, cbPermission;
	private EditText etEvent, etPlace;
	private Spinner spShareRange, spBusyo1, spBusyo2, spBusyo3;
	private TextView tvShareRange, companionLabel, substitutionLabel;

	/**
	 * Schedule being edited; static so the static refreshCompanionInfo and refreshSubstitutionInfo
	 * can write into it, while saveRecord writes the dialog values into the same object.
	 */
	public static ScheduleInfo mSchInfo = null;
	/**
	 * Department list from the last getBusyoList callback; getBusyoID maps spinner positions into
	 * it with an offset of one for the blank first entry.
	 */
	public static List<CommFolderStatusHDP> mBusyoList = null;

	/**
	 * Working start and end times of the dialog; the pickers, the all-day box and saveRecord read
	 * and change these.
	 */
	private Calendar calStartTime = null;
	private Calendar calEndTime = null;
	private DatePicker datePicker;
	private TimePicker timePicker;

	/**
	 * Static so the static refresh methods can set their text; they hold the views bound by the
	 * most recent dialog.
	 */
	private static EditText companionEditText, substitutionEditText;

	// OnTouchListenerを実装する
	private View.OnTouchListener editTouchListener = new View.OnTouchListener() {
		// The text fields start non-focusable; the first press makes them focusable, and returning
		// false lets the view's own touch handling go on.
		public boolean onTouch(View etView, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				etView.setFocusable(true);
				etView.setFocusableInTouchMode(true);
			}
			return false;
		}
	};

	/**
	 * Department positions and edit permission as first shown; isValueChanged compares the current
	 * widgets against these.
	 */
	private int initBusyo1Index = 0;
	private int initBusyo2Index = 0;
	private int initBusyo3Index = 0;
	private boolean initCheckEdit = true;

	/**
	 * Binds the dialog widgets from the given content view. Event and place start unfocusable and
	 * become focusable on touch. Companion and substitute fields show only when
	 * AppCommon.dispWeekCalendar() is true, and tapping them starts the matching picker screen
	 * with request code 0.
	 */
	private void findViewById(View schEditView) {
		btnStartTime = (Button) schEditView.findViewById(R.id.btnStartTime);
		btnEndTime = (Button) schEditView.findViewById(R.id.btnEndTime);

		cbAllDay = (CheckBox) schEditView.findViewById(R.id.ckAllday);

		etEvent = (EditText) schEditView.findViewById(R.id.etEvent);
		etEvent.setFocusable(false);
		etEvent.setOnTouchListener(editTouchListener);
		etPlace = (EditText) schEditView.findViewById(R.id.etPlace);
		etPlace.setFocusable(false);
		etPlace.setOnTouchListener(editTouchListener);

		spShareRange = (Spinner) schEditView.findViewById(R.id.spinnerRange);
		spBusyo1 = (Spinner) schEditView.findViewById(R.id.spinnerBusyo1);
		spBusyo2 = (Spinner) schEditView.findViewById(R.id.spinnerBusyo2);
		spBusyo3 = (Spinner) schEditView.findViewById(R.id.spinnerBusyo3);
		tvShareRange = (TextView) schEditView.findViewById(R.id.shareRangeDetail);

		cbPermission = (CheckBox) schEditView.findViewById(R.id.edit_permission);

		companionLabel = (TextView) schEditView
				.findViewById(R.id.companionLabel);
		substitutionLabel = (TextView) schEditView
				.findViewById(R.id.substitutionLabel);
		companionEditText = (EditText) schEditView
				.findViewById(R.id.companion);
		substitutionEditText = (EditText) schEditView
				.findViewById(R.id.substitution);

		if (AppCommon.dispWeekCalendar()) {
			companionLabel.setVisibility(View.VISIBLE);
			substitutionLabel.setVisibility(View.VISIBLE);
			companionEditText.setVisibility(View.VISIBLE);
			substitutionEditText.setVisibility(View.VISIBLE);
		} else {
			companionLabel.setVisibility(View.GONE);
			substitutionLabel.setVisibility(View.GONE);
			companionEditText.setVisibility(View.GONE);
			substitutionEditText.setVisibility(View.GONE);
		}

		companionEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, DoppeChosePage.class);
				mContext.startActivityForResult(intent, 0);
			}
		});
		substitutionEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, OwnerChosePage.class);
				mContext.startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * Publishes the schedule and department list to CalendarDataManager, then opens or reuses the
	 * edit dialog and fills its widgets. A new schedule is normalised to a one-hour slot on whole
	 * hours. The time, all-day, share-range and button handlers are attached, and in modes 0 and 2
	 * the department list is loaded for the three department spinners.
	 */
	public void showScheduleEditDialog(int openMode, final ScheduleInfo schItem) {
		CalendarDataManager.fromWhichView = 1;
		CalendarDataManager.currentScheduleInfo = schItem;
		CalendarDataManager.mBusyoList = mBusyoList;
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View schEditView = inflater.inflate(R.layout.scheduleinput, null);

		// Title and content view are set only when a dialog is built; a dialog already open keeps
		// its own.
		if (schEditDialog == null) {
			CharSequence strTitle = mContext
					.getString(R.string.sch_input_title);
			// Mode 3 appends the other user's name to the normal title; mode 4 uses the read-only
			// title followed by the user's name.
			if (openMode == 3) {
				strTitle = strTitle
						+ " "
						+ mContext.getString(R.string.input_otheruser)
						+ schItem.getUserName();
			} else if (openMode == 4) {
				strTitle = mContext.getString(R.string.input_readonly)
						+ schItem.getUserName();
			}

			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);
			dlgBuilder.setIcon(R.drawable.titleicon);
			dlgBuilder.setTitle(strTitle);
			dlgBuilder.setView(schEditView);
			// The empty listeners only create the buttons; the real handlers are set on the button
			// views below, so saving and cancelling never close the dialog by themselves.
			dlgBuilder.setPositiveButton(R.string.btn_com_save,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dlgBuilder.setNegativeButton(R.string.btn_com_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dlgBuilder.setCancelable(false);
			schEditDialog = dlgBuilder.create();

			schEditDialog.show();
			schEditDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		findViewById(schEditView);
		dlgBtnSave = schEditDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		dlgBtnCancel = schEditDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

		// ダイアログ:項目入力情報設定
		mOpenMode = openMode;
		// Taken before the new-schedule branch rewrites the fields, so it reflects the schedule as
		// passed in.
		mOrgStartDate = schItem.getStartDateTime();
		mSchInfo = schItem;

		// Existing schedules fill the text fields. A new one ends on the same day at minute 0, one
		// hour after its start: start hour 14 gives 14:00 to 15:00, while start hour 23 gives
		// 23:00 to 23:00 so the end stays on that day.
		if (openMode != 0) { // 新規以外
			cbAllDay.setChecked(schItem.isAllDay());
			etEvent.setText(schItem.getEventDetail());
			etPlace.setText(schItem.getPosition());
			tvShareRange.setText(schItem.getShareRangeDetail());
		} else {
			Calendar cal = schItem.getStartDateTime();
			schItem.setStartYear(Utility.FormatInt4(cal.get(Calendar.YEAR)));
			schItem.setStartMonth(Utility.FormatInt2(cal.get(Calendar.MONTH) + 1));
			schItem.setStartDay(Utility.FormatInt2(cal.get(Calendar.DAY_OF_MONTH)));
			schItem.setBeginHour(Utility.FormatInt2(cal.get(Calendar.HOUR_OF_DAY)));
			schItem.setBeginMin("0");
			schItem.setEndYear(schItem.getStartYear());
			schItem.setEndMonth(schItem.getStartMonth());
			schItem.setEndDay(schItem.getStartDay());
			if (Integer.valueOf(schItem.getBeginHour()).intValue() < 23) {
				schItem.setEndHour(Utility.FormatInt2(cal.get(Calendar.HOUR_OF_DAY) + 1));
			} else {
				schItem.setEndHour(schItem.getBeginHour());
			}
			schItem.setEndMin("0");
		}

		// Needs mSchInfo and the bound widgets, so it runs after both are set.
		setDialogViewStatus(openMode);

		calStartTime = schItem.getStartDateTime();
		// Buttons show times in FOMART; isValueChanged later compares these texts with the stored
		// schedule formatted the same way.
		btnStartTime.setText(Utility.getDateStr(FOMART, calStartTime.getTimeInMillis()));
		btnStartTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showTimePickerDialog(calStartTime, R.id.btnStartTime);
			}
		});

		calEndTime = schItem.getEndDateTime();
		btnEndTime.setText(Utility.getDateStr(FOMART, calEndTime.getTimeInMillis()));
		btnEndTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showTimePickerDialog(calEndTime, R.id.btnEndTime);
			}
		});

		// Checking sets 00:00 and 23:59 on the working calendars and locks both time buttons;
		// unchecking only unlocks them and keeps those times.
		cbAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
				if (isChecked == true) { // 終日
					calStartTime.set(Calendar.HOUR_OF_DAY, 0); // 24時間制
					calStartTime.set(Calendar.MINUTE, 0);
					btnStartTime.setEnabled(false);
					btnStartTime.setText(Utility.getDateStr(FOMART, calStartTime.getTimeInMillis()));

					calEndTime.set(Calendar.HOUR_OF_DAY, 23); // 24時間制
					calEndTime.set(Calendar.MINUTE, 59);
					btnEndTime.setEnabled(false);

					btnEndTime.setText(Utility.getDateStr(FOMART, calEndTime.getTimeInMillis()));
				} else {
					btnStartTime.setEnabled(true);
					btnEndTime.setEnabled(true);
				}
			}
		});

		// 公開範囲のスピナー
		final String[] shareRanges = new String[] {
				ResouceValue.shareRange(mContext, "0"),
				ResouceValue.shareRange(mContext, "1"),
				ResouceValue.shareRange(mContext, "2") };
		ArrayAdapter<String> srAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item,
				shareRanges);
		srAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spShareRange.setAdapter(srAdapter);
		// The spinner position equals the share range code (0, 1 or 2), so the stored string is
		// parsed straight into a position and saveRecord turns the position back into the code.
		spShareRange.setSelection(Integer.valueOf(schItem.getShareRange()).intValue());

		final LinearLayout llBusyo = (LinearLayout) schEditView.findViewById(R.id.llBusyo);
		spShareRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Range 0 hides edit permission and forces it checked; other ranges show it with
				// the schedule's stored value. Only range 1 shows the department block.
				if (position == 0) {
					cbPermission.setVisibility(View.GONE);
					cbPermission.setChecked(true);
				} else {
					cbPermission.setVisibility(View.VISIBLE);
					cbPermission.setChecked(mSchInfo.isEditPermission());
				}

				if (position == 1) {
					llBusyo.setVisibility(View.VISIBLE);
				} else {
					llBusyo.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Baseline for isValueChanged; the spinner listener may fire after this and change the
		// checkbox.
		cbPermission.setChecked(schItem.isEditPermission());
		initCheckEdit = schItem.isEditPermission();

		if ("0".equals(schItem.getShareRange())) {
			cbPermission.setVisibility(View.GONE);
		} else {
			cbPermission.setVisibility(View.VISIBLE);
		}

		// Companion names are joined with 、 and a space, none after the last, so three companions
		// read name1、 name2、 name3; no list leaves the field empty.
		List<CompanionInfo> companionList = schItem.getSelectCompanion();

		if (companionList != null) {
			String selectCompanions = "";
			for (int i = 0; i < companionList.size(); i++) {
				CompanionInfo companion = companionList.get(i);
				if (i == companionList.size() - 1) {
					selectCompanions = selectCompanions
							+ companion.getUser_name();
				} else {
					selectCompanions = selectCompanions
							+ companion.getUser_name() + "、 ";
				}
			}
			companionEditText.setText(selectCompanions);
		} else {
			companionEditText.setText("");
		}
		CompanionInfo subInfo = schItem.getCompanion();
		if (subInfo == null) {
			substitutionEditText.setText("");
		} else {
			substitutionEditText.setText(subInfo.getUser_name());
		}

		// These View listeners take over the button clicks, so the dialog stays open on validation
		// errors and closes only through dialogFinish.
		dlgBtnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveRecord();
			}
		});
		dlgBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelEdit();
			}
		});

		// Departments are loaded only where the share range is editable; in modes 3 and 4 the
		// range is shown as text by setDialogViewStatus.
		if ((mOpenMode == 0) || (mOpenMode == 2)) {
			getBusyoList();
		}
	}

	/**
	 * Enables and hides widgets by mode. All-day schedules lock both time buttons. Modes 3 and 4
	 * show the share range as read-only text and disable the permission box. Mode 4 also disables
	 * save, both time buttons, the all-day box and both text fields.
	 */
	private void setDialogViewStatus(int openMode) {

		// 終日の有効無効設定
		if (mSchInfo.isAllDay()) {
			btnStartTime.setEnabled(false);
			btnEndTime.setEnabled(false);
		}

		// 共有範囲の有効無効
		if ((openMode == 3) || (openMode == 4)) {
			spShareRange.setEnabled(false);
			spShareRange.setVisibility(View.GONE);
			tvShareRange.setVisibility(View.VISIBLE);
			
			cbPermission.setEnabled(false);
		} else {
			tvShareRange.setVisibility(View.GONE);
		}

		// 参照のみ
		if (openMode == 4) {
			dlgBtnSave.setEnabled(false);
			btnStartTime.setEnabled(false);
			btnEndTime.setEnabled(false);
			cbAllDay.setEnabled(false);
			etEvent.setEnabled(false);
			etEvent.setFocusable(false);
			etPlace.setEnabled(false);
			etPlace.setFocusable(false);
		}
	}

	/**
	 * Starts the department fetch through ViewCloudFileList and fills the department spinners in
	 * its callback. A 401 closes the dialog and signs out, and a disabled calendar function closes
	 * the dialog; otherwise each spinner gets a blank first entry followed by the department
	 * names.
	 */
	private void getBusyoList() {
		ViewCloudFileList cloudFile = new ViewCloudFileList(mContext);
		cloudFile.getBusyoList();
		cloudFile.setThreadEndListener(new ViewCloudFileList.OnThreadEndListener() {
			@Override
			public void onThreadEndListener(int retCode) {
			}

			@Override
			public void onThreadEndListener(int retCode,
					List<CommFolderStatusHDP> busyoList) {
				mBusyoList = busyoList;
				CalendarDataManager.mBusyoList = busyoList;

				if (retCode == 401) {
					dialogFinish();
					// セッションが切れたら、ログイン画面に戻る
					LoginView.doSignOut(mContext, 2);
				} else {
					if (!mSharePrefs.isFuncDisable(mSharePrefs
							.getFuncCalendar())) {
						int busyo1Index = 0;
						int busyo2Index = 0;
						int busyo3Index = 0;
						// Slot 0 is the blank entry, so department i sits at position i + 1.
						// Example: if share target 2 matches the third department (i = 2),
						// spBusyo2 starts at position 3; a target matching nothing leaves position
						// 0.
						String[] busyos = new String[busyoList.size() + 1];
						busyos[0] = "";
						for (int i = 0; i < busyoList.size(); i++) {
							// 部署コンボボックス(部署その1、その2、その3)設定
							CommFolderStatusHDP busyoItem = busyoList.get(i);
							busyos[i + 1] = busyoItem.getName();
							// 初期表示の判断
							if (busyoItem.getFolderId().equals(
									mSchInfo.getShareTarget1())) {
								busyo1Index = i + 1;
							}
							if (busyoItem.getFolderId().equals(
									mSchInfo.getShareTarget2())) {
								busyo2Index = i + 1;
							}
							if (busyoItem.getFolderId().equals(
									mSchInfo.getShareTarget3())) {
								busyo3Index = i + 1;
							}
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								mContext,
								android.R.layout.simple_spinner_item, busyos);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spBusyo1.setAdapter(adapter);
						spBusyo2.setAdapter(adapter);
						spBusyo3.setAdapter(adapter);

						spBusyo1.setSelection(busyo1Index);
						// Remembered so isValueChanged can tell whether any department was
						// changed.
						initBusyo1Index = busyo1Index;
						spBusyo2.setSelection(busyo2Index);
						initBusyo2Index = busyo2Index;
						spBusyo3.setSelection(busyo3Index);
						initBusyo3Index = busyo3Index;
					} else {
						dialogFinish();
					}
				}
			}
		});
	}

	/**
	 * Pattern for the time buttons and for the comparison in isValueChanged.
	 */
	private static final String FOMART = "yyyy/MM/dd HH:mm";

	/**
	 * Shows a date picker and a 24-hour time picker preset from dateTime. OK writes the pick into
	 * calStartTime or calEndTime, chosen by btnID rather than dateTime, and updates that button; a
	 * start later than the end also moves the end.
	 */
	private void showTimePickerDialog(final Calendar dateTime, final int btnID) {
		// 日時選択用のViewを生成
		View dPickerView = LayoutInflater.from(mContext).inflate(R.layout.datetimepicker, null);
		datePicker = (DatePicker) dPickerView.findViewById(R.id.DatePicker);
		datePicker.init(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH),
				dateTime.get(Calendar.DAY_OF_MONTH), null);
		timePicker = (TimePicker) dPickerView.findViewById(R.id.TimePicker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(dateTime.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(dateTime.get(Calendar.MINUTE));

		AlertDialog.Builder dlgBld = new AlertDialog.Builder(mContext);
		dlgBld.setIcon(R.drawable.titleicon);
		dlgBld.setTitle(btnID == R.id.btnStartTime ?
				R.string.sch_input_time : R.string.sch_input_end_time);
		dlgBld.setView(dPickerView);
		dlgBld.setPositiveButton(R.string.btn_com_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				datePicker.clearFocus();
				timePicker.clearFocus();

				if (btnID == R.id.btnStartTime) {
					calStartTime.set(datePicker.getYear(), datePicker.getMonth(),
							datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
							timePicker.getCurrentMinute());
					btnStartTime.setText(Utility.getDateStr(FOMART,
							calStartTime.getTimeInMillis()));
					// カレンダーを開始日時より後の日時に修正
					if (calStartTime.compareTo(calEndTime) > 0) {
						// A start after the end moves the end to one hour after the new start on
						// the same day, keeping the minute: start 10:30 gives end 11:30.
						calEndTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());

						if (timePicker.getCurrentHour() < 23) {
							calEndTime.set(datePicker.getYear(), datePicker
									.getMonth(), datePicker.getDayOfMonth());
							calEndTime.set(Calendar.HOUR_OF_DAY, timePicker
									.getCurrentHour() + 1);
						} else {
							// Start hour 23: the end hour becomes 23 - 23 = 0 and the date moves
							// on. If the picked day is below the maximum day cal reports, the end
							// is the next day; otherwise it is day 1 of the next month, or January
							// of the next year after December.
							calEndTime.set(Calendar.HOUR_OF_DAY,timePicker
									.getCurrentHour() - 23);
							Calendar cal = Calendar.getInstance();
							cal.set(datePicker.getYear(), datePicker.getDayOfMonth(), 1);
							if (datePicker.getDayOfMonth() < cal.getActualMaximum(Calendar.DATE)) {
								calEndTime.set(datePicker.getYear(),
										datePicker.getMonth(), datePicker.getDayOfMonth()+1);
							} else {
								calEndTime.set(Calendar.DAY_OF_MONTH, 1);
								if (datePicker.getMonth() < 11) {
									calEndTime.set(Calendar.MONTH, datePicker.getMonth() + 1);
									calEndTime.set(Calendar.YEAR, datePicker.getYear());
								} else {
									calEndTime.set(Calendar.MONTH, 0);
									calEndTime.set(Calendar.YEAR, datePicker.getYear() + 1);
								}
							}
						}
						btnEndTime.setText(Utility.getDateStr(FOMART,
								calEndTime.getTimeInMillis()));
					}
				} else {
					calEndTime.set(datePicker.getYear(), datePicker.getMonth(),
							datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
							timePicker.getCurrentMinute());
					btnEndTime.setText(Utility.getDateStr(FOMART,
							calEndTime.getTimeInMillis()));
				}
			}
		});
		dlgBld.setNegativeButton(R.string.btn_com_cancel, null);
		dlgBld.setCancelable(false);
		dlgBld.create().show();
	}

	/**
	 * Maps a department spinner position to a folder id: position 0 (the blank entry) or no loaded
	 * list gives an empty string, position n gives the id of mBusyoList element n - 1.
	 */
	private String getBusyoID(int selectedIndex) {
		if (selectedIndex <= 0) {
			return "";
		} else if (mBusyoList == null) {
			return "";
		} else {
			CommFolderStatusHDP busyoItem = mBusyoList.get(selectedIndex - 1);
			return busyoItem.getFolderId();
		}
	}

	/**
	 * Validates the dialog and sends mSchInfo on a worker thread. Start after end is refused
	 * unless all day, and empty event text is refused. Share range and departments are written
	 * only in modes 0 and 2, the permission flag always. run_procAddSchFinished handles the
	 * outcome.
	 */
	private void saveRecord() {

		if (!CommShowDialog.isNetworkConnected(mContext)) {
			CommShowDialog.netWorkDialog(mContext);
			return;
		} else {

			// 終日以外の終了時刻は開始時刻より後であることを確認（時刻が同じ場合OKとする）
			if (!cbAllDay.isChecked() && calStartTime.compareTo(calEndTime) > 0) {
				Toast.makeText(mContext, R.string.sch_input_date_error,
						Toast.LENGTH_LONG).show();
				return;
			}

			// The month goes back to the 1-based form the string fields use.
			mSchInfo.setStartYear(Utility.FormatInt4(calStartTime.get(Calendar.YEAR)));
			mSchInfo.setStartMonth(Utility.FormatInt2(calStartTime.get(Calendar.MONTH) + 1));
			mSchInfo.setStartDay(Utility.FormatInt2(calStartTime.get(Calendar.DAY_OF_MONTH)));
			mSchInfo.setBeginHour(Utility.FormatInt2(calStartTime.get(Calendar.HOUR_OF_DAY)));
			mSchInfo.setBeginMin(Utility.FormatInt2(calStartTime.get(Calendar.MINUTE)));
	
			mSchInfo.setEndYear(Utility.FormatInt4(calEndTime.get(Calendar.YEAR)));
			mSchInfo.setEndMonth(Utility.FormatInt2(calEndTime.get(Calendar.MONTH) + 1));
			mSchInfo.setEndDay(Utility.FormatInt2(calEndTime.get(Calendar.DAY_OF_MONTH)));
			mSchInfo.setEndHour(Utility.FormatInt2(calEndTime.get(Calendar.HOUR_OF_DAY)));
			mSchInfo.setEndMin(Utility.FormatInt2(calEndTime.get(Calendar.MINUTE)));
	
			mSchInfo.setIsAllDay(cbAllDay.isChecked() ? "1" : "0");
	
			// 予定チェック
			String strEvent = etEvent.getText().toString();
			if ("".equals(strEvent)) {
				Toast.makeText(mContext, R.string.sch_event_error,
						Toast.LENGTH_LONG).show();
				return;
			}
			mSchInfo.setEventDetail(strEvent);
	
			// 場所
			mSchInfo.setPosition(etPlace.getText().toString());
	
			// 部署(部署その1、その2、その3)
			if ((mOpenMode == 0) || (mOpenMode == 2)) {
				// 公開範囲
				String shareRange = String.valueOf(spShareRange
						.getSelectedItemPosition());
				// 公開範囲＝部署の場合は部署選択のチェックが必要
				if ("1".equals(shareRange)
						&& (spBusyo1.getSelectedItemPosition() == 0)
						&& (spBusyo2.getSelectedItemPosition() == 0)
						&& (spBusyo3.getSelectedItemPosition() == 0)) {
					Toast.makeText(mContext, R.string.sch_input_busyo_error,
							Toast.LENGTH_LONG).show();
					return;
				}
				// 部署が選択されている、もしくは部署以外の場合は下記ではすべて問題なし
				mSchInfo.setShareRange(shareRange);
				// An unselected spinner (position 0) stores an empty target, see getBusyoID.
				mSchInfo.setShareTarget1(getBusyoID(spBusyo1.getSelectedItemPosition()));
				mSchInfo.setShareTarget2(getBusyoID(spBusyo2.getSelectedItemPosition()));
				mSchInfo.setShareTarget3(getBusyoID(spBusyo3.getSelectedItemPosition()));
			}
	
			// 編集許可あり
			mSchInfo.setEditPermission(cbPermission.isChecked() ? "1" : "0");
	
			// Stays up until run_procAddSchFinished dismisses it.
			if (m_dlgProg == null) {
				m_dlgProg = CommShowDialog.showProgDialog(mContext);
			}
			new SchAddThread().start();
		}
	}

	/**
	 * Read-only dialogs close at once; otherwise an unchanged dialog closes, and a changed one
	 * asks through disposeDialog and closes without saving when that dialog's listener runs.
	 */
	private void cancelEdit() {
		if (mOpenMode == 4) { // 他ユーザ参照のみ
			dialogFinish();
		} else {
			if (!isValueChanged()) { // 値に変更なし
				dialogFinish();
			} else {
				CommShowDialog dialog = new CommShowDialog(mContext);
				dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
				
					@Override
					public void OnClickListener(int buttonId) {
						dialogFinish(); // 保存しないでダイアログを閉じる
					}
				});
				dialog.disposeDialog(CommShowDialog.VIEW_SCHEDULE);
			}
		}
	}

	/**
	 * Resetting to null makes the next showScheduleEditDialog build a new dialog instead of
	 * reusing the dismissed one.
	 */
	private void dialogFinish() {
		if (schEditDialog != null) {
			schEditDialog.dismiss();
			schEditDialog = null;
		}
	}

	/**
	 * Compares the widgets with mSchInfo as loaded. Times are compared as formatted button texts,
	 * so differences below a minute do not count. Modes 0 and 2 also compare share range,
	 * department positions and, for ranges other than 0, edit permission; range 0 is skipped
	 * because it forces the box checked.
	 */
	private boolean isValueChanged() {
		if ((mSchInfo.isAllDay() != cbAllDay.isChecked())
				|| (!Utility.getDateStr(FOMART, mSchInfo.getStartDateTime().getTimeInMillis())
						.equals(btnStartTime.getText().toString()))
				|| (!Utility.getDateStr(FOMART, mSchInfo.getEndDateTime().getTimeInMillis())
						.equals(btnEndTime.getText().toString()))
				|| (!mSchInfo.getPosition().equals(etPlace.getText().toString()))
				|| (!mSchInfo.getEventDetail().equals(etEvent.getText().toString()))) {
			return true;
		}

		// 参照のみの場合、以下の確認は不要
		if ((mOpenMode == 0) || (mOpenMode == 2)) {
			// 共有範囲の有効無効
			if ((!mSchInfo.getShareRange().equals(String.valueOf(spShareRange
					.getSelectedItemPosition())))
					|| (initBusyo1Index != spBusyo1.getSelectedItemPosition())
					|| (initBusyo2Index != spBusyo2.getSelectedItemPosition())
					|| (initBusyo3Index != spBusyo3.getSelectedItemPosition())
					|| ((spShareRange.getSelectedItemPosition() != 0) && (initCheckEdit != cbPermission
							.isChecked()))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Fetches the seven days before the shown week into the shared lastweek lists, then posts
	 * run_procLastWeekScheduleFinished. It does not reset result first, but sets it on a non-404
	 * error.
	 */
	private class GetLastWeekScheduleThread extends Thread {
		@Override
		public void run() {
			lastweekDataList.clear();
			lastweekHeaderList.clear();
			int dayOfWeek = dayOfWeek(currentYear, currentMonth, currentDay);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			String dateString = new StringBuilder()
					.append(currentYear)
					.append("-")
					.append(currentMonth + 1)
					.append("-")
					.append(currentDay)
					.toString();
			try {
				date = formatter.parse(dateString);
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}

			// Offset back to last week's Monday from DAY_OF_WEEK d (1 = Sunday): Sunday uses -13,
			// other days -7 - (d - 1) + 1. Example: Wednesday, d = 4, gives -9, which is two days
			// back to this Monday plus seven.
			Date lastMonday = getSignDate(date, (dayOfWeek == 1 ? -13 : (-7 - (dayOfWeek - 1) + 1)));
			for (int i = 0; i < 7; i++) {
				Date lastweekDay = getSignDate(lastMonday, i);
				Calendar lastweekcalendar = Calendar.getInstance();
				lastweekcalendar.setTime(lastweekDay);

				ScheduleInfo headerItem = new ScheduleInfo();
				// Date.getYear() counts from 1900 and getMonth() is 0-based, hence +1900 and +1;
				// the day comes from the Calendar.
				headerItem.setStartYear(String.valueOf(lastweekDay.getYear() + 1900));
				headerItem.setStartMonth(String.valueOf(lastweekDay.getMonth() + 1));
				headerItem.setStartDay(String.valueOf(lastweekcalendar
						.get(Calendar.DAY_OF_MONTH)));
				lastweekHeaderList.add(headerItem);

				CommCoreSubUser netSubUser = new CommCoreSubUser(mContext);
				List<ScheduleInfo> mSchList = netSubUser.getSchedule(
						lastweekDay.getYear() + 1900,
						lastweekDay.getMonth() + 1,
						lastweekcalendar.get(Calendar.DAY_OF_MONTH));

				// A one-element list whose entry has a non-zero error code is treated as an error
				// marker: 404 counts as a day with no schedules, any other code empties the day
				// and is recorded in result.
				if (mSchList.size() == 1) {
					int errCode = mSchList.get(0).getErrorCode();
					if (errCode != 0) {
						if (errCode == 404) {
							mSchList.clear();
						} else {
							mSchList.clear();
							result = errCode;
						}
					}
				}
				// Each day's list is sorted with ListComparator.ScheduleList before it is stored.
				Collections.sort(mSchList, new ListComparator.ScheduleList());
				lastweekDataList.add(mSchList);
			} // end of for

			m_notify_handler.post(run_procLastWeekScheduleFinished);
		}
	}

	/**
	 * Loads the shown week, Monday to Sunday, with one server call per day. Results go into local
	 * lists handed to the handler thread, which installs them as headerList and dataList and then
	 * runs run_procScheduleFinished, so the UI never reads half-filled lists.
	 */
	private class GetScheduleThread extends Thread {
		public void run() {

			// リストビュー用データ
			final List<ScheduleInfo> newHeaderList = new ArrayList<ScheduleInfo>();
			final List<List<ScheduleInfo>> newDataList = new ArrayList<List<ScheduleInfo>>();

			// Cleared first so only errors from this load decide whether the adapter is built.
			result = 0;

			int dayOfWeek = dayOfWeek(currentYear, currentMonth, currentDay);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			String dateString = new StringBuilder().append(currentYear)
					.append("-").append(currentMonth + 1).append("-")
					.append(currentDay).toString();
			try {
				date = formatter.parse(dateString);
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}

			// Offset back to this week's Monday: Sunday (d = 1) is the last day of the week and
			// goes back 6, other days use 2 - d. Example: Wednesday, d = 4, gives -2.
			Date lastMonday = getSignDate(date, (dayOfWeek == 1 ? -6 : (-(dayOfWeek - 1) + 1)));
			for (int i = 0; i < 7; i++) {
				Date lastweekDay = getSignDate(lastMonday, i);
				Calendar lastweekcalendar = Calendar.getInstance();
				lastweekcalendar.setTime(lastweekDay);

				ScheduleInfo headerItem = new ScheduleInfo();
				headerItem.setStartYear(String.valueOf(lastweekDay.getYear() + 1900));
				headerItem.setStartMonth(String.valueOf(lastweekDay.getMonth() + 1));
				headerItem.setStartDay(String.valueOf(lastweekcalendar
						.get(Calendar.DAY_OF_MONTH)));
				newHeaderList.add(headerItem);

				CommCoreSubUser netSubUser = new CommCoreSubUser(mContext);
				List<ScheduleInfo> mSchList = netSubUser.getSchedule(
						lastweekDay.getYear() + 1900,
						lastweekDay.getMonth() + 1,
						lastweekcalendar.get(Calendar.DAY_OF_MONTH));

				if (mSchList.size() == 1) {
					int errCode = mSchList.get(0).getErrorCode();
					if (errCode != 0) {
						if (errCode == 404) {
							mSchList.clear();
						} else {
							mSchList.clear();
							result = errCode;
						}
					}
				}
				Collections.sort(mSchList, new ListComparator.ScheduleList());
				newDataList.add(mSchList);
			} // end of for

			// The swap and the finish handling run together on the handler thread, so no other
			// handler code sees new headers with old data.
			m_notify_handler.post(new Runnable() {
				public void run() {
					headerList = newHeaderList;
					dataList = newDataList;
					run_procScheduleFinished.run();
				}
			});

		}
	}

	/**
	 * New mode adds the schedule, any other mode updates it with the start captured when the
	 * dialog opened; the status goes to result for run_procAddSchFinished.
	 */
	private class SchAddThread extends Thread {
		public void run() {
			CommCoreSubUser netSubUser = new CommCoreSubUser(mContext);
			if (mOpenMode == 0) { // 新規
				result = netSubUser.addSchedule(mSchInfo);
			} else { // 編集 or 参照のみ
				result = netSubUser.updateSchedule(mOrgStartDate, mSchInfo);
			}
			m_notify_handler.post(run_procAddSchFinished);
		}
	}

	/**
	 * End of a save, same flow as run_procDeleteSchFinished: the progress dialog closes; on
	 * success the edit dialog closes, the listener gets 0, the week reloads and the calendar moves
	 * to the selected date; on 401 the edit dialog closes before the error toast.
	 */
	final Runnable run_procAddSchFinished = new Runnable() {
		public void run() {

			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			if (result == 0) {
				dialogFinish();
				// 一覧を最新化
				if (mThreadEndListener != null) {
					mThreadEndListener.onThreadEndListener(0);
				}
				refreshScheduleList();
				CalendarView.instance.setCalDate(selectedYear, selectedMonth, selectedDay);

			} else {
				if (result == 401) {
					dialogFinish();
				}

				// エラーToast表示
				CommShowDialog dialog = new CommShowDialog(mContext);
				dialog.comErrorToast(result);
			}
		}
	};

	/**
	 * 被参挿者選択画面の返回
	 * 
	 * @param list
	 */
	public static void refreshCompanionInfo(List<CompanionInfo> list) {
		// A null list leaves the schedule and the field as they are; otherwise the list replaces
		// the schedule's companions and the field shows the names joined as in
		// showScheduleEditDialog. Needs mSchInfo and companionEditText set by the last opened
		// dialog.
		if (list != null) {
			mSchInfo.setSelectCompanion(list);
			String selectCompanions = "";
			for (int i = 0; i < list.size(); i++) {
				CompanionInfo companion = list.get(i);
				if (i == list.size() - 1) {
					selectCompanions = selectCompanions
							+ companion.getUser_name();
				} else {
					selectCompanions = selectCompanions
							+ companion.getUser_name() + "、 ";
				}
			}
			companionEditText.setText(selectCompanions);
		} else {
			return;
		}
	}

	/**
	 * 参挿者選択画面の返回
	 * 
	 * @param info
	 */
	public static void refreshSubstitutionInfo(CompanionInfo info) {
		// Unlike companions, null is stored as well, clearing the substitute and its field.
		mSchInfo.setCompanion(info);
		if (info == null) {
			substitutionEditText.setText("");
		} else {
			substitutionEditText.setText(info.getUser_name());
		}
	}

	/**
	 * Receives 0 after a schedule was saved or deleted successfully.
	 */
	public interface OnThreadEndListener {
		public void onThreadEndListener(int retCode);
	}

	/**
	 * Returns per-day copies of temp in which each event spanning several days also appears on the
	 * following shown days up to its end date. The outer and day lists are new, so adding never
	 * changes temp; the events themselves are shared. In self mode an added event must belong to
	 * the user (substitute when set and non-empty, otherwise owner) or list the user as a
	 * companion.
	 */
	private List<List<ScheduleInfo>> AddJumpDaySchedule(
			List<List<ScheduleInfo>> temp) {


		List<List<ScheduleInfo>> resultList = new ArrayList<List<ScheduleInfo>>();
		for (int i = 0; i < temp.size(); i++) {
			List<ScheduleInfo> list = new ArrayList<ScheduleInfo>();
			list.addAll(temp.get(i));
			resultList.add(i,list);
		}

		for (int i = 0; i < temp.size(); i++) {
			List<ScheduleInfo> list = temp.get(i);
			String key = AppCommon.getUserId();
			ScheduleInfo currentInfo = headerList.get(i);
			Date currentDate = getDate(
					Integer.valueOf(currentInfo.getStartYear()),
					Integer.valueOf(currentInfo.getStartMonth()),
					Integer.valueOf(currentInfo.getStartDay()));
			for (int j = 0; j < list.size(); j++) {
				ScheduleInfo schInfo = list.get(j);
				Date startDate = getDate(
						Integer.valueOf(schInfo.getStartYear()),
						Integer.valueOf(schInfo.getStartMonth()),
						Integer.valueOf(schInfo.getStartDay()));
				Date endDate = getDate(Integer.valueOf(schInfo.getEndYear()),
						Integer.valueOf(schInfo.getEndMonth()),
						Integer.valueOf(schInfo.getEndDay()));
				// Only multi-day events found on their start day spread. Example: an event in
				// Tuesday's list (i = 1) running to Thursday is added to Wednesday (k = 2) and
				// Thursday (k = 3), where the end-date check stops it; an end past Sunday stops at
				// k = 6.
				if (daysOfTwo(startDate, endDate) != 0) {
					if (daysOfTwo(currentDate, startDate) == 0) {
						for (int k = i + 1; k < 7; k++) {
							LinearLayout eventview = (LinearLayout) mContext
									.findViewById(R.id.eventListView);
							Button filterBtn = (Button) eventview
									.findViewById(R.id.nc_filterBtn);
							String tagString = mContext
									.getString(R.string.nc_filter_title_all);
							// The filter label is read for every added day; it decides between
							// adding every event and the ownership test below.
							if (filterBtn.getText().equals(tagString)) {
								resultList.get(k).add(schInfo);
							} else {
								boolean addFlag = false;
								CompanionInfo subInfo = schInfo.getCompanion();
								if (subInfo == null) {
									if (schInfo.getUserId().equals(key)) {
										addFlag = true;
									}
								} else if (subInfo.isEmpty()) {
									if (schInfo.getUserId().equals(key)) {
										addFlag = true;
									}
								} else {
									if (subInfo.getUser_id().equals(key)) {
										addFlag = true;
									}
								}
								// Being listed as a companion also qualifies even when the owner
								// test failed; null entries and null ids are skipped.
								List<CompanionInfo> compArray = schInfo
										.getSelectCompanion();
								if (compArray != null) {
									for (CompanionInfo cinfo : compArray) {
										if (cinfo != null
												&& cinfo.getUser_id() != null) {
											if (cinfo.getUser_id().equals(key)) {
												addFlag = true;
												break;
											}
										}
									}
								}
								if (addFlag) {
									resultList.get(k).add(schInfo);
								}
							}
							ScheduleInfo todayInfo = headerList.get(k);
							Date today = getDate(
									Integer.valueOf(todayInfo.getStartYear()),
									Integer.valueOf(todayInfo.getStartMonth()),
									Integer.valueOf(todayInfo.getStartDay()));
							int result = daysOfTwo(today, endDate);
							if (result == 0) {
								break;
							}
						}
					} else {
						continue;
					}
				}
			}
		}
		return resultList;
	}

	/**
	 * Applies the filter label to the dataList field. In all mode the field's own list is
	 * returned, not a copy; in self mode seven new day lists keep the events that filterOwner or
	 * isHave accept for AppCommon.getUserId().
	 */
	private List<List<ScheduleInfo>> filterSchedule(
			List<List<ScheduleInfo>> filterList) {
		LinearLayout eventview = (LinearLayout) mContext
				.findViewById(R.id.eventListView);
		Button filterBtn = (Button) eventview.findViewById(R.id.nc_filterBtn);
		List<List<ScheduleInfo>> filterEventArrayList = new ArrayList<List<ScheduleInfo>>();
		String key = AppCommon.getUserId();
		if (filterBtn.getText().toString()
				.equals(mContext.getString(R.string.nc_filter_title_all))) {
			filterEventArrayList = dataList;
		} else {
			// Assumes seven days, the count the loading threads produce.
			for (int i = 0; i < 7; i++) {
				List<ScheduleInfo> tmp = dataList.get(i);
				List<ScheduleInfo> result = new ArrayList<ScheduleInfo>();
				for (ScheduleInfo info : tmp) {
					if (filterOwner(info, key)
							|| isHave(info.getSelectCompanion(), key)) {
						result.add(info);
					}
				}
				filterEventArrayList.add(result);
			}
		}
		return filterEventArrayList;
	}

	// 指定した日数だけずらした日付を返す
	private Date getSignDate(Date date, int index) {
		// Calendar.add on DAY_OF_YEAR carries into month and year, so offsets cross month ends: -2
		// from the 1st lands on the second-to-last day of the previous month.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_YEAR, index);
		Date result = cal.getTime();
		return result;
	}

	/**
	 * Midnight of the given date with a 1-based month, unlike daysInMonth and dayOfWeek which take
	 * 0-based months; if parsing fails the current moment is returned.
	 */
	private Date getDate(int year, int month, int day) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
		Date date = new Date();
		String dateString = new StringBuilder().append(year).append("/").append(month).append("/").append(day).toString();
		try {
			date = formatter.parse(dateString);
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

	/**
	 * Returns dateB's Calendar compared to dateA's: 0 for the same instant, 1 when dateB is later,
	 * -1 when earlier. With the midnight dates from getDate, 0 means the same day.
	 */
	public int daysOfTwo(Date dateA, Date dateB) {
		Calendar calA = Calendar.getInstance();
		calA.setTime(dateA);
		Calendar calB = Calendar.getInstance();
		calB.setTime(dateB);
		return calB.compareTo(calA);
	}

	/**
	 * Deletes delSchItem on the server and posts run_procDeleteSchFinished with the status left in
	 * result.
	 */
	private class SchDeleteThread extends Thread {
		public void run() {

			CommCoreSubUser netSubUser = new CommCoreSubUser(mContext);
			result = netSubUser.deleteSchedule(delSchItem);
			m_notify_handler.post(run_procDeleteSchFinished);
		}
	}
}
