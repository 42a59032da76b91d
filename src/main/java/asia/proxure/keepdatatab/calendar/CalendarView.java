/*
 * Shows a Monday-first month grid of 42 day cells that also holds the tail of the previous month
 * and the head of the next one, marks days that have morning or afternoon schedules, and lists the
 * chosen day's events, logs, or album, memo and audio files below it. The Today, previous and next
 * month buttons, the month picker and taps on cells outside the month all lead to setCalDate,
 * which stores the date in the static current fields and starts CalDateThread. That thread fills
 * the cells, fetches schedule marks for three months over the network, and posts
 * run_load_procFinished to the main-thread handler, which redraws the cells and loads the list.
 * The log menu uses the same pattern with ReadLogThread and run_procFinished, and both paths share
 * the progress dialog field.
 */
package asia.proxure.keepdatatab.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.ActivityManager;
import asia.proxure.keepdatatab.AppBean;
import asia.proxure.keepdatatab.CommHandler;
import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.DialogItemBean;
import asia.proxure.keepdatatab.MyActionBar;
import asia.proxure.keepdatatab.TabMain;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommLogStatus;
import asia.proxure.shareserver.ScheduleInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.zalrotia.R;

public class CalendarView extends Activity {
	/**
	 * Number of consecutive months covered: previous, current and next. It sizes the year and
	 * month arrays for schedule marks and gives the 36 items of the month picker.
	 */
	private final int DISP_YEARS = 3;
	/**
	 * Six rows of seven days. Six rows cover every month, because at most 6 leading days plus 31
	 * days fill only 37 cells.
	 */
	private static final int CALBTN_MAX = 42;
	/**
	 * The year, zero-based month (as in Calendar) and day of the selected date. They are static,
	 * so a re-created activity in the same process keeps the last date and does not reset to
	 * today.
	 */
	public static int currentYear = 0;
	public static int currentMonth = 0;
	public static int currentDay = 0;

	public static CalendarView instance = null;
	private AppBean bean;

	// 予定の表示・ログ・ファイルを切り替えるボタン
	private Button btnChangeMenu;
	private static final int MENU_DISP_SCH = 0;
	private static final int MENU_DISP_LOG = 1;
	private static final int MENU_DISP_ALBUM = 2;
	private static final int MENU_DISP_MEMO = 3;
	private static final int MENU_DISP_AUDIO = 4;

	// 表示されている月の開始オフセット・終了オフセット
	private int startOffset;
	private int currMonthLastDay;

	// カレンダのボタン
	private CalDateView[] dayButtons;
	/**
	 * The cell currently drawn as selected and its position in dayButtons. The click handler uses
	 * currentIndex to switch off the old highlight before it highlights the new one.
	 */
	private CalDateView currentBtn = null;
	private int currentIndex = 0;

	// 表題の年月・月日
	public static TabMain tabMain;
	private TextView yearMonTitle;
	private TextView monDayTitle;

	// カレンダー情報取得APIスレッド関連
	private ProgressDialog m_dlgProg = null;
	/**
	 * Created while the activity is built on the main thread, so every runnable posted to it by
	 * the worker threads runs on the UI thread.
	 */
	final Handler m_notify_handler = new Handler();
	/**
	 * Status codes written by the worker threads and read by the finishing runnables: 0 is
	 * success, 99 is set by CalDateThread when there is no network, and other values are server
	 * error codes shown in a toast.
	 */
	private int result = 0;
	private int logResult = 0;

	private CommPreferences sharePrefs = null;
	private ScheduleListView schListView;
	private ViewCloudFileList cloudFileList = null;
	private IntegratedListView logListView;
	private ListView fileListView;
	private List<CommLogStatus> logList = null;

	// ログAPIスレッド終了後の処理
	final Runnable run_procFinished = new Runnable() {
		public void run() {
			if(m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			if(logResult != 0) {
				CommShowDialog dialog = new CommShowDialog(getApplicationContext());
				dialog.comErrorToast(logResult);
			} else {
				// ログの表示
				schListView.setVisibility(View.GONE);
				logListView.setVisibility(View.VISIBLE);
				fileListView.setVisibility(View.GONE);
				btnChangeMenu.setText(R.string.btn_log);

				logListView.setList(logList, false);
			}
		}
	};

	// カレンダー情報取得APIスレッド終了後の処理
	final Runnable run_load_procFinished = new Runnable() {
		public void run() {
			if(m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			// カレンダーのボタンを再描画
			for(int i = 0; i < CALBTN_MAX; i++) {
				dayButtons[i].invalidate();
			}

			// 表題を変更
			monDayTitle.setText(getMonDayTitle(currentBtn.getYear(),
					currentBtn.getMonth()+1,
					currentBtn.getDay())
			);

			// スケジュールの一覧の表示
			listAreaInit();

			if(result == 0) {
				schListView.getScheduleList();
			} else if(result == 99) {
				CommShowDialog.netWorkDialog(CalendarView.this);
			} else {
				CommShowDialog dialog = new CommShowDialog(getApplicationContext());
				dialog.comErrorToast(result);
			}
		}
	};

	// カレンダーの選択する年月・月日ダイアログ
	private AlertDialog selMonthDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);

		// 自インスタンスの保存
		instance = this;

		// Preferenceの取得
		sharePrefs = new CommPreferences(getApplicationContext());

		// 画面サイズを取得・保存
		DisplayMetrics dm = new DisplayMetrics();
		// The screen width and height in pixels are stored in preferences when the activity is
		// created.
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		sharePrefs.saveScreenDm(dm.widthPixels, dm.heightPixels);

		bean = (AppBean)this.getApplication();

		// 選択中の日のスケジュール表示部分
		displayDataListByDay();

		// カレンダー部分の表示
		yearMonTitle = (TextView)findViewById(R.id.txtYearMon);
		yearMonTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startMonthSelectDialog();
			}
		});

		LinearLayout llWeekTitle = (LinearLayout)findViewById(R.id.llWeekTitle);
		llWeekTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startMonthSelectDialog();
			}
		});
		// 曜日ラベルにする
		ImageView[] ivWeeks = {
				(ImageView) findViewById(R.id.ivWeek01),
				(ImageView) findViewById(R.id.ivWeek02),
				(ImageView) findViewById(R.id.ivWeek03),
				(ImageView) findViewById(R.id.ivWeek04),
				(ImageView) findViewById(R.id.ivWeek05),
				(ImageView) findViewById(R.id.ivWeek06),
				(ImageView) findViewById(R.id.ivWeek07)
		};
		TypedArray imgWeeks = getResources().obtainTypedArray(R.array.cal_image_weeks);
		// The array starts on Sunday and the grid on Monday, so the last column wraps round to item 0.
		for (int i = 0; i < imgWeeks.length(); i++) {
			ivWeeks[i].setImageResource(imgWeeks.getResourceId((i+1) % imgWeeks.length(), R.drawable.cal_sun));
		}
		imgWeeks.recycle();

		ImageButton btnToday = (ImageButton) findViewById(R.id.btnToday);
		btnToday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View before) {
				// Every navigation control checks connectivity first, because a date change always
				// starts a network fetch.
				if(!CommShowDialog.isNetworkConnected(CalendarView.this)) {
					CommShowDialog.netWorkDialog(CalendarView.this);
				} else {
					Calendar today = Calendar.getInstance();
					setCalDate(
						today.get(Calendar.YEAR),
						today.get(Calendar.MONTH),
						today.get(Calendar.DAY_OF_MONTH)
					);
				}
			}
		});

		ImageButton btnCreateSch = (ImageButton) findViewById(R.id.btnCreateSch);
		btnCreateSch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the week calendar setting is on, the create button opens a two-item menu
				// instead of going straight to a new schedule.
				if (AppCommon.dispWeekCalendar()) {
					showSelectMenu(v);
				} else {
					newSchedule();
				}
			}
		});

		// 前月ボタン
		ImageButton beforeMonth = (ImageButton)findViewById(R.id.beforeMon);
		beforeMonth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View before) {
				if(!CommShowDialog.isNetworkConnected(CalendarView.this)) {
					CommShowDialog.netWorkDialog(CalendarView.this);
				} else {
					// From the first month (index 0), the month is raised to 12 and the year
					// lowered, so currentMonth - 1 gives 11, which is December of the previous
					// year.
					if(currentMonth == 0) {
						currentMonth += 12;
						--currentYear;
					}
					setCalDate(currentYear, currentMonth - 1, 1);
				}
			}
		});
		// 翌月ボタン
		ImageButton afterMonth = (ImageButton)findViewById(R.id.afterMon);
		afterMonth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View after) {
				if(!CommShowDialog.isNetworkConnected(CalendarView.this)) {
					CommShowDialog.netWorkDialog(CalendarView.this);
				} else {
					// From the last month (index 11), the month drops to -1 and the year rises, so
					// currentMonth + 1 gives 0, which is January of the next year.
					if(currentMonth == 11) {
						currentMonth -= 12;
						++currentYear;
					}
					setCalDate(currentYear, currentMonth + 1, 1);
				}
			}
		});

		// 日ボタンの設定
		dayButtons = new CalDateView[CALBTN_MAX];
		dayButtons[0]  = (CalDateView)findViewById(R.id.CalDate01);
		dayButtons[1]  = (CalDateView)findViewById(R.id.CalDate02);
		dayButtons[2]  = (CalDateView)findViewById(R.id.CalDate03);
		dayButtons[3]  = (CalDateView)findViewById(R.id.CalDate04);
		dayButtons[4]  = (CalDateView)findViewById(R.id.CalDate05);
		dayButtons[5]  = (CalDateView)findViewById(R.id.CalDate06);
		dayButtons[6]  = (CalDateView)findViewById(R.id.CalDate07);
		dayButtons[7]  = (CalDateView)findViewById(R.id.CalDate08);
		dayButtons[8]  = (CalDateView)findViewById(R.id.CalDate09);
		dayButtons[9]  = (CalDateView)findViewById(R.id.CalDate10);
		dayButtons[10] = (CalDateView)findViewById(R.id.CalDate11);
		dayButtons[11] = (CalDateView)findViewById(R.id.CalDate12);
		dayButtons[12] = (CalDateView)findViewById(R.id.CalDate13);
		dayButtons[13] = (CalDateView)findViewById(R.id.CalDate14);
		dayButtons[14] = (CalDateView)findViewById(R.id.CalDate15);
		dayButtons[15] = (CalDateView)findViewById(R.id.CalDate16);
		dayButtons[16] = (CalDateView)findViewById(R.id.CalDate17);
		dayButtons[17] = (CalDateView)findViewById(R.id.CalDate18);
		dayButtons[18] = (CalDateView)findViewById(R.id.CalDate19);
		dayButtons[19] = (CalDateView)findViewById(R.id.CalDate20);
		dayButtons[20] = (CalDateView)findViewById(R.id.CalDate21);
		dayButtons[21] = (CalDateView)findViewById(R.id.CalDate22);
		dayButtons[22] = (CalDateView)findViewById(R.id.CalDate23);
		dayButtons[23] = (CalDateView)findViewById(R.id.CalDate24);
		dayButtons[24] = (CalDateView)findViewById(R.id.CalDate25);
		dayButtons[25] = (CalDateView)findViewById(R.id.CalDate26);
		dayButtons[26] = (CalDateView)findViewById(R.id.CalDate27);
		dayButtons[27] = (CalDateView)findViewById(R.id.CalDate28);
		dayButtons[28] = (CalDateView)findViewById(R.id.CalDate29);
		dayButtons[29] = (CalDateView)findViewById(R.id.CalDate30);
		dayButtons[30] = (CalDateView)findViewById(R.id.CalDate31);
		dayButtons[31] = (CalDateView)findViewById(R.id.CalDate32);
		dayButtons[32] = (CalDateView)findViewById(R.id.CalDate33);
		dayButtons[33] = (CalDateView)findViewById(R.id.CalDate34);
		dayButtons[34] = (CalDateView)findViewById(R.id.CalDate35);
		dayButtons[35] = (CalDateView)findViewById(R.id.CalDate36);
		dayButtons[36] = (CalDateView)findViewById(R.id.CalDate37);
		dayButtons[37] = (CalDateView)findViewById(R.id.CalDate38);
		dayButtons[38] = (CalDateView)findViewById(R.id.CalDate39);
		dayButtons[39] = (CalDateView)findViewById(R.id.CalDate40);
		dayButtons[40] = (CalDateView)findViewById(R.id.CalDate41);
		dayButtons[41] = (CalDateView)findViewById(R.id.CalDate42);

		// 年月日の初期値を設定
		Calendar today = Calendar.getInstance();
		// Zero means no date has been chosen yet in this process. Otherwise the stored static date
		// is shown again.
		if(currentYear == 0) {
			currentYear = today.get(Calendar.YEAR);
			currentMonth = today.get(Calendar.MONTH);
			currentDay = today.get(Calendar.DAY_OF_MONTH);
		}

		// 選択した日に対応するカレンダーボタンを設定
		setCalDate(currentYear, currentMonth, currentDay);

		// 日ボタンクリック時のイベント
		for(int calIndex = 0; calIndex < dayButtons.length; calIndex++) {
			dayButtons[calIndex].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!CommShowDialog.isNetworkConnected(CalendarView.this)) {
						CommShowDialog.netWorkDialog(CalendarView.this);
					} else {
						// 選択した日を保存。
						currentBtn = (CalDateView)v;
						currentYear = currentBtn.getYear();
						currentMonth = currentBtn.getMonth();
						currentDay = currentBtn.getDay();

						// The index was stored in the cell by CalDateThread, so it equals the
						// cell's position in dayButtons.
						int newIndex = currentBtn.getIndex();
						int firstDayIndex = startOffset;
						int lastDayIndex = startOffset + currMonthLastDay - 1;

						//以前の選択をOFF
						dayButtons[currentIndex].setActive(false);
						// The old highlight is removed before the range test, so an overflow tap
						// also clears it before the month reloads.
						dayButtons[currentIndex].invalidate();

						//現在選択中の日を変更
						currentIndex = newIndex;
						currentBtn = dayButtons[currentIndex];

						// For example, with startOffset 6 and a 31-day month, indexes 6 to 36 stay
						// in the month and only refresh the title and list. Other indexes reload
						// the calendar at the tapped overflow date, which moves to the adjacent
						// month.
						if(newIndex <= lastDayIndex && newIndex >= firstDayIndex) {
							// 当月以内の場合のみ
							// 新しい選択をON（色を変更する）
							currentBtn.setActive(true);
							currentBtn.invalidate();

							// 表題のデータを変更
							monDayTitle.setText(getMonDayTitle(currentBtn.getYear(),
									currentBtn.getMonth()+1,
									currentBtn.getDay())
							);

							// スケジュールの一覧を表示
							// ここの処理のとき、現在の選択はイベントに切り替わっているので一覧表示する
							listAreaInit();
							schListView.getScheduleList();
						}
						else {
							setCalDate(currentBtn.getYear(), currentBtn.getMonth(), currentBtn.getDay());
						}
					}
				}
			});
		}

		// Registers a handler that reloads the current date on any message it receives. It is
		// cleared again in onDestroy.
		if(AppCommon.dispOffFunction())
		{
			CommHandler.setCalendarFuncHandler(new Handler() {
				public void handleMessage(Message msg) {
					setCalDate(CalendarView.currentYear, CalendarView.currentMonth, CalendarView.currentDay);
				}
			});
		}

		// Activity管理
		ActivityManager.addActivty(this.getClass().getSimpleName(), this);
	}

	/**
	 * 選択中の日のスケジュール表示部分初期化
	 */
	private void displayDataListByDay(){
		monDayTitle = (TextView)findViewById(R.id.tvMDTitle);

		// 予定リスト
		schListView = (ScheduleListView) findViewById(R.id.lv_schedule);
		schListView.calendarViewContext = this;

		// After the schedule list's thread ends, the month is reloaded so the day marks show any
		// changed schedules.
		schListView.setThreadEndListener(new ScheduleListView.OnThreadEndListener() {
			@Override
			public void onThreadEndListener(int result) {
				setCalDate(currentYear, currentMonth, currentDay);
			}
		});

		logListView = (IntegratedListView) findViewById(R.id.lv_log);

		fileListView = (ListView) findViewById(R.id.lv_file);

		btnChangeMenu = (Button)findViewById(R.id.btnChangeMenu);

		// 表示するものを「イベント」にする
		listAreaInit();

		btnChangeMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each item carries its menu constant as its index. The selection handler switches
				// on that index, not on the list position.
				final List<DialogItemBean> menuItems = new ArrayList<DialogItemBean>();

				DialogItemBean menuItem = new DialogItemBean();
				menuItem.setIndex(MENU_DISP_SCH);
				menuItem.setItemName(getString(R.string.btn_event));
				menuItems.add(menuItem);

				DialogItemBean menuItem1 = new DialogItemBean();
				menuItem1.setIndex(MENU_DISP_LOG);
				menuItem1.setItemName(getString(R.string.btn_log));
				menuItems.add(menuItem1);

				DialogItemBean menuItem2 = new DialogItemBean();
				menuItem2.setIndex(MENU_DISP_ALBUM);
				menuItem2.setItemName(getString(R.string.btn_album));
				menuItems.add(menuItem2);

				DialogItemBean menuItem3 = new DialogItemBean();
				menuItem3.setIndex(MENU_DISP_MEMO);
				menuItem3.setItemName(getString(R.string.btn_memo));
				menuItems.add(menuItem3);

				DialogItemBean menuItem4 = new DialogItemBean();
				menuItem4.setIndex(MENU_DISP_AUDIO);
				menuItem4.setItemName(getString(R.string.btn_audio));
				menuItems.add(menuItem4);

				// メニュー表示処理
				MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(CalendarView.this, v);
				popup.setmMenuItems(menuItems);
				popup.showPopupView(120, 16.0F);
				popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {
					@Override
					public void onSelection(int positon, long id) {
						if(!CommShowDialog.isNetworkConnected(CalendarView.this)) {
							CommShowDialog.netWorkDialog(CalendarView.this);
						} else {
							switch (menuItems.get(positon).getIndex()) {

							case MENU_DISP_SCH:
								// 予定
								if(sharePrefs.isFuncDisable(sharePrefs.getFuncCalendar())) {
									CommShowDialog.funcLimiterDialog(CalendarView.this);
									return;
								}
								listAreaInit();
								schListView.getScheduleList();
								break;

							case MENU_DISP_LOG:
								// ログ
								if(sharePrefs.isFuncDisable(sharePrefs.getFuncCalendar())) {
									CommShowDialog.funcLimiterDialog(CalendarView.this);
									return;
								}
								// The existing progress dialog is reused if one is already
								// showing, so only one dialog is open and the finishing runnable
								// dismisses it.
								if(m_dlgProg == null) {
									m_dlgProg = CommShowDialog.showProgDialog(CalendarView.this);
								}

								ReadLogThread thread = new ReadLogThread();
								thread.start();
								break;

							case MENU_DISP_ALBUM:
								// アルバム
								fillCloudFileList(ConstUtils.ALBUM_LIST_ID);
								break;

							case MENU_DISP_MEMO:
								// メモ
								fillCloudFileList(ConstUtils.MEMO_LIST_ID);
								break;

							case MENU_DISP_AUDIO:
								// 音声
								fillCloudFileList(ConstUtils.AUDIO_LIST_ID);
								break;

							default:
								break;
							}
						}
					}
					});
				}
		});
	}

	/**
	 * Resets the list area to the event view: the schedule list is visible, the log and file lists
	 * are hidden, and the menu button shows the event label.
	 */
	private void listAreaInit(){
		schListView.setVisibility(View.VISIBLE);
		logListView.setVisibility(View.GONE);
		fileListView.setVisibility(View.GONE);
		btnChangeMenu.setText(R.string.btn_event);
	}

	/**
	 * ファイル一覧を取得する
	 */
	private void fillCloudFileList(final int listId){
		// The file list helper is created once and reused. Its listener is replaced on each call,
		// so the captured listId always matches the latest request.
		if(cloudFileList == null) {
			cloudFileList = new ViewCloudFileList(CalendarView.this);
		}

		cloudFileList.setThreadEndListener(new ViewCloudFileList.OnThreadEndListener(){
			@Override
			public void onThreadEndListener(int result) {
				// メニューアイコンを設定
				if(result == 0) {
					// The file list becomes visible and the button label changes only on result 0,
					// so a failed fetch leaves the previous view in place.
					if(listId == ConstUtils.ALBUM_LIST_ID) {
						// アルバム
						schListView.setVisibility(View.GONE);
						logListView.setVisibility(View.GONE);
						fileListView.setVisibility(View.VISIBLE);
						btnChangeMenu.setText(R.string.btn_album);
					} else if(listId == ConstUtils.MEMO_LIST_ID) {
						// メモ
						schListView.setVisibility(View.GONE);
						logListView.setVisibility(View.GONE);
						fileListView.setVisibility(View.VISIBLE);
						btnChangeMenu.setText(R.string.btn_memo);
					} else if(listId == ConstUtils.AUDIO_LIST_ID) {
						// 音声
						schListView.setVisibility(View.GONE);
						logListView.setVisibility(View.GONE);
						fileListView.setVisibility(View.VISIBLE);
						btnChangeMenu.setText(R.string.btn_audio);
					}
				}
			}

			@Override
			public void onThreadEndListener(int result,
					List<CommFolderStatusHDP> busyoList) {}
		});

		// 引数を渡す
		String currentYMD = String.format("%4d/%02d/%02d", currentYear, currentMonth + 1, currentDay);
		cloudFileList.getFileList(currentYMD, fileListView, listId);
	}

	/**
	 * 選択する日に対応したカレンダー・ボタンを設定する
	 * @param pcurrentYear
	 * @param pcurrentMonth
	 * @param pcurrentDay
	 */
	public void setCalDate (int pcurrentYear, int pcurrentMonth, int pcurrentDay) {
		currentYear = pcurrentYear;
		currentMonth = pcurrentMonth;
		currentDay = pcurrentDay;

		// The title is updated before the user check, so the header changes even when no fetch
		// follows.
		yearMonTitle.setText(getYearMonTitle(currentYear, currentMonth + 1));

		// ユーザー未設定の場合は通信しない
		if("".equals(AppCommon.getUserId())) {
			return;
		}

		// API通信が始まるので、プログレスを表示
		if(m_dlgProg == null) {
			m_dlgProg = CommShowDialog.showProgDialog(CalendarView.this);
		}

		// スレッド起動
		CalDateThread thread = new CalDateThread();
		thread.start();
	}

	/**
	 * Runs off the UI thread. It fills every cell's date fields in order: previous month, current
	 * month, next month. It then fetches marks unless the device is offline, and always posts
	 * run_load_procFinished at the end.
	 */
	private class CalDateThread extends Thread {

		@Override
		public void run() {

			// 選択されている日付
			Calendar calCurrent = Calendar.getInstance();
			calCurrent.set(currentYear, currentMonth, currentDay);

			// 当月の最初の日
			Calendar calTemp = Calendar.getInstance();
			calTemp.set(currentYear, currentMonth, 1);
			int dayOfWeek1st = calTemp.get(Calendar.DAY_OF_WEEK);
			// 月曜始まりのオフセットに変換する
			startOffset = (dayOfWeek1st - 2 + 7) % 7;

			// 当月の最終日
			currMonthLastDay = calCurrent.getActualMaximum(Calendar.DAY_OF_MONTH);

			// 前月情報の設定
			Calendar calPrev = Calendar.getInstance();
			calPrev.set(currentYear, currentMonth, currentDay);
			// Only the year and month of this calendar are used later. Calendar.add clamps a day
			// that does not exist in the earlier month, so a 31st cannot spill into the wrong
			// month.
			calPrev.add(Calendar.MONTH, -1);
			int yearPrev = calPrev.get(Calendar.YEAR);
			int monthPrev = calPrev.get(Calendar.MONTH);

			// 1行目の先頭から現在の月の一日の前まで表示（前月分）
			int startDayPrev = calPrev.getActualMaximum(Calendar.DAY_OF_MONTH) - startOffset + 1;

			// 翌月情報の設定
			Calendar calNext = Calendar.getInstance();
			calNext.set(currentYear, currentMonth, currentDay);
			calNext.add(Calendar.MONTH, 1);
			int yearNext = calNext.get(Calendar.YEAR);
			int monthNext = calNext.get(Calendar.MONTH);

			// 一旦現在選択している日ボタンを戻す
			if (currentBtn != null) {
				currentBtn.setActive(false);
			}

			int i = startDayPrev;
			int j;

			// カレンダー・ボタンの初期化
			for (j=0; j < startOffset; j++) {
				dayButtons[j].setText(String.valueOf(i));
				dayButtons[j].setYear(yearPrev);
				dayButtons[j].setMonth(monthPrev);
				dayButtons[j].setDay(i);
				dayButtons[j].setIndex(j);
				// Overflow cells get kind 4, and their morning and afternoon marks are cleared
				// before addCalBtnsMark sets any again.
				dayButtons[j].setKind(4);
				dayButtons[j].setAfternoon(false);
				dayButtons[j].setMorning(false);
				i++;
			}

			for (i = 0, j = startOffset; i < currMonthLastDay; i++, j++) {
				calCurrent.set(currentYear, currentMonth, i + 1);
				dayButtons[j].setText(String.valueOf(i + 1));
				dayButtons[j].setYear(currentYear);
				dayButtons[j].setMonth(currentMonth);
				dayButtons[j].setDay(i + 1);
				dayButtons[j].setIndex(j);
				dayButtons[j].setKind(0);
				dayButtons[j].setAfternoon(false);
				dayButtons[j].setMorning(false);

				int dayOfWeek = calCurrent.get(Calendar.DAY_OF_WEEK);
				// Sunday gives kind 2 and Saturday gives kind 1. Today's date is checked last, so
				// kind 3 takes priority over the weekend kinds.
				if (dayOfWeek == Calendar.SUNDAY) {
					dayButtons[j].setKind(2);
				}
				if (dayOfWeek == Calendar.SATURDAY) {
					dayButtons[j].setKind(1);
				}

				Calendar today = Calendar.getInstance();
				if (
					calCurrent.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
					calCurrent.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
					(i + 1) == today.get(Calendar.DAY_OF_MONTH)
				) {
					dayButtons[j].setKind(3);
				}

				// 指定されたとき当日を選択時にする。
				if(currentDay == i + 1) {
					// 選択動作
					dayButtons[j].setActive(true);

					// 当日日付の変更
					currentBtn  = dayButtons[j];
					// 日付選択位置の変更
					currentIndex = j;
				}
			}

			// 次月の先頭
			int nextStartIndex = j;

			// 残りのボタンに翌月分を表示
			for (i = 0; j < dayButtons.length; i++, j++) {
				dayButtons[j].setText(String.valueOf(i + 1));
				dayButtons[j].setYear(yearNext);
				dayButtons[j].setMonth(monthNext);
				dayButtons[j].setDay(i + 1);
				dayButtons[j].setIndex(j);
				dayButtons[j].setKind(4);
				dayButtons[j].setAfternoon(false);
				dayButtons[j].setMorning(false);
			}

			if(!CommShowDialog.isNetworkConnected(CalendarView.this)) {
				result = 99;
			} else {
				// カレンダーAPIより取得したイベント一覧を解析
				// カレンダーAPI取得に失敗した場合は何もしない
				int[] yearList = new int[DISP_YEARS];
				yearList[0] = yearPrev;
				yearList[1] = currentYear;
				// The three entries are in the order previous, current and next. addCalBtnsMark
				// depends on that position to choose its index formula.
				yearList[2] = yearNext;

				int[] monthList = new int[DISP_YEARS];
				monthList[0] = monthPrev;
				monthList[1] = currentMonth;
				monthList[2] = monthNext;
				// 予定ボタンへマークを設定
				addCalBtnsMark(yearList, monthList, startDayPrev, nextStartIndex);
			}

			m_notify_handler.post(run_load_procFinished);
		}
	}

	/**
	 * 予定ボタンへマークを設定
	 * @param yearList 前月・当月・翌月の年
	 * @param monthList 前月・当月・翌月の月
	 * @param startDayPrev 前月の先頭
	 * @param nextStartIndex 翌月の先頭
	 */
	private void addCalBtnsMark(int[] yearList, int[] monthList, int startDayPrev, int nextStartIndex) {
		// Marks are skipped when the calendar function is disabled. result is not changed in that
		// case, so it keeps its earlier value.
		if(sharePrefs.isFuncDisable(sharePrefs.getFuncCalendar())) {
			return;
		}

		CommCoreSubUser netSubUser = new CommCoreSubUser(this);

		for (int j = 0; j < DISP_YEARS; j++) {
			// result is reset for each of the three months. A non-404 error returns at once, so
			// the later months get no marks and the error code is kept for the finishing runnable.
			result = 0;
			List<ScheduleInfo> amPmList = netSubUser.getScheduleMonth(yearList[j], monthList[j] + 1);
			// A one-item list with a non-zero error code signals a failure, and 404 (no data) is
			// treated as an empty month.
			if(amPmList.size() == 1){
				final int errCode = amPmList.get(0).getErrorCode();
				if(errCode != 0) {
					if(errCode == 404) {
						// 対象データなし→正常とみなす
						amPmList.clear();
					} else {
						result = errCode;
						return;
					}
				}
			}

			for (int i = 0; i < amPmList.size(); i++) {
				ScheduleInfo amPm = amPmList.get(i);
				int targetDate = amPm.getDayOfMonth();
				int index;

				// indexの算出
				// 月の日付+カレンダーに表示されているオフセット（1行目だけオフセットが存在するのでオフセットを引く）
				if (j == 0) { // 前月分
					// Previous-month days start at cell 0 with startDayPrev. With startDayPrev 25,
					// day 28 goes to cell 3, and day 20 gives -5, which the range check skips.
					index = targetDate - startDayPrev;
				} else if (j == 1) { // 当月分
					index = startOffset + targetDate - 1;
				} else if (j == 2) { // 翌月分
					// Next-month days follow on from nextStartIndex. Days past the last cell give
					// an index of 42 or more and are skipped.
					index = nextStartIndex + targetDate - 1;
				} else{ // こないはずだけど
					continue;
				}

				if(index < 0 || index >= dayButtons.length){
					// こないはずだけど
					continue;
				}else{
					// マークを設定
					if(amPm.isAm()) dayButtons[index].setMorning(true);
					if(amPm.isPm()) dayButtons[index].setAfternoon(true);
				}
			}
		}
	}

	/**
	 * 自国語に対応した年月表題生成
	 * @param year
	 * @param month
	 * @return
	 */
	private String getYearMonTitle(int year, int month){
		String titleName = "";

		// Compares only the language codes. The month argument is one-based here, unlike the
		// stored currentMonth.
		if (Locale.JAPAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
			titleName = year + getString(R.string.year) +
					month + getString(R.string.month);
		} else {
			titleName = Utility.convMonthToEn(month)+ " " + year;
		}
		return titleName;
	}

	/**
	 * 日セクションの表示情報生成
	 * @param year
	 * @param month
	 * @param day
	 * @return
	 */
	private String getMonDayTitle(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// The caller passes a one-based month, so it is shifted back to Calendar's zero-based
		// month before formatting.
		cal.set(year, month - 1, day);

		String format = getString(R.string.sch_event_title_format);

		// 5月は専用のフォーマットを使う
		if (month == 5) {
            format = getString(R.string.sch_event_title_format_may);
		}

		return Utility.getDateStr(format, cal.getTimeInMillis());
	}

	@Override
	public void onDestroy() {
		// Unregisters the reload handler set in onCreate. It also deletes the application's
		// temporary file path and removes this activity from ActivityManager.
		CommHandler.setCalendarFuncHandler(null);

		// ファイル一時フォルダの削除
		Utility.deleteDirOrFiles(bean.getPathTemp());

		ActivityManager.removeActivty(this.getClass().getSimpleName());
		super.onDestroy();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends -1 to the hard-key handler when one is registered, and otherwise clears the
        // managed activities. Search sends -3. Both keys still go on to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
        	if(CommHandler.getHardKeyHandler() != null) {
        		CommHandler.getHardKeyHandler().sendEmptyMessage(-1);
        	} else {
        		ActivityManager.clearActivty();
        	}
        } else if(keyCode == KeyEvent.KEYCODE_SEARCH) {
        	if(CommHandler.getHardKeyHandler() != null) {
        		CommHandler.getHardKeyHandler().sendEmptyMessage(-3);
        	}
        }

        return super.onKeyDown(keyCode, event);  //親クラスのメソッドを呼び出す
    }

	/**
	 * 年月選択ダイアログ
	 */
	private void startMonthSelectDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View selMonthView = inflater.inflate(R.layout.monsel, null);

		Gallery gallary = (Gallery) selMonthView.findViewById(R.id.gallery);
		gallary.setAdapter(new ImageAdapter(this));
		gallary.setVisibility(View.VISIBLE);

		ViewGroup.LayoutParams param = gallary.getLayoutParams();
		// The gallery is 320 units wide, scaled by the device density to pixels.
		int dialogWith = (int) (320 * AppCommon.getTerminalDensity());
		param.width = dialogWith;
		gallary.setLayoutParams(param);

		// 選択中の月を選択
		gallary.setSelection(currentMonth + 12);
		gallary.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if(!CommShowDialog.isNetworkConnected(CalendarView.this)) {
					CommShowDialog.netWorkDialog(CalendarView.this);
				} else {
					// Inverts the adapter layout. For example, position 25 gives year currentYear
					// + 1 and month index 1, and the calendar opens on day 1 of that month.
					int year = position / 12 + currentYear - 1;
					int month = position % 12;
					selMonthDialog.dismiss();
					setCalDate(year, month, 1);
				}
			}
		});

		// キャンセル
		Button btnCancel = (Button) selMonthView.findViewById(R.id.ButtonMonClose);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selMonthDialog.dismiss();
			}
		});

		// 年月選択用のダイアログ表示
		selMonthDialog = new AlertDialog.Builder(this)
			.setView(selMonthView)
			.setCancelable(false)
			.show();

		WindowManager wm = this.getWindowManager();
		// Offsets of minus the screen width and minus a quarter of its height are passed to
		// setDialogPosion to place the dialog.
		int x_with = wm.getDefaultDisplay().getWidth() * (-1);
		int y_height = wm.getDefaultDisplay().getHeight() / 4 * (-1);
		CommShowDialog.setDialogPosion(selMonthDialog, x_with, y_height);
	}

	/**
	 * Supplies the 36 month items of the picker in three blocks of 12: the previous year, the
	 * current year and the next year, all relative to currentYear at the time each view is built.
	 */
	private class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private LayoutInflater inflater;

		public ImageAdapter(Context context) {
			// アンドロイド標準のGalleryThemeを使う
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
			// Reads the first styled attribute as the item background resource, with 0 as the
			// default when it is missing.
			mGalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
			inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		// 3年分のアイテム
		public int getCount() {
			return DISP_YEARS*12;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		// 年月リストのアイテム
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new item view is inflated on every call, and convertView is not reused.
			CalYearMonthView view = (CalYearMonthView) inflater.inflate(R.layout.monsel_item, null);

			int workYear = position / 12 + currentYear - 1;
			int workMon = position % 12;

			view.setMainText(String.valueOf(workMon + 1) + getString(R.string.month));
			view.setSubText(String.valueOf(workYear) + getString(R.string.year));
			view.setYear(workYear);
			view.setMonth(workMon);

			view.setBackgroundResource(mGalleryItemBackground);

			return view;
		}
	}

	/**
	 * 選択メニュー表示
	 * @param v メニューの表示位置となるビュー
	 */
	private void showSelectMenu(View v) {
		final List<DialogItemBean> menuItems = new ArrayList<DialogItemBean>();

        DialogItemBean menuItem = new DialogItemBean();
        menuItem.setIndex(0);
       	menuItem.setItemName(getString(R.string.nc_new_schedule));
        menuItems.add(menuItem);

		DialogItemBean menuItem2 = new DialogItemBean();
		// Indexes 0 and 6 are the values the selection switch below checks. tabMain is a static
		// field that this class does not assign, so it must be set before the event-list option is
		// picked.
		menuItem2.setIndex(6);
		menuItem2.setItemName(getString(R.string.nc_show_event_list));
		menuItems.add(menuItem2);

		MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(this, v);
		popup.setmMenuItems(menuItems);
		popup.showPopupView(150, 16.0F);
       	popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {
       		@Override
			public void onSelection(int positon, long id) {
       			switch (menuItems.get(positon).getIndex()) {
					case 0:
       					newSchedule();
			       		break;
					case 6:
						tabMain.showNewEventListView();
						break;
					default:
			       		break;
       			}
			}
       	});
	}

	/**
	 * スケジュールを追加
	 */
	private void newSchedule() {
		// The function limit is checked before connectivity, so a disabled calendar shows the
		// limiter dialog even when offline.
		if(sharePrefs.isFuncDisable(sharePrefs.getFuncCalendar())) {
			CommShowDialog.funcLimiterDialog(CalendarView.this);
		} else if(!CommShowDialog.isNetworkConnected(CalendarView.this)) {
			CommShowDialog.netWorkDialog(CalendarView.this);
		} else {
			ScheduleInfo schItem = new ScheduleInfo();
			// The new schedule starts on the selected date with a one-based month, and its begin
			// hour is the current hour of the day.
			schItem.setStartYear(Utility.FormatInt4(currentYear));
			schItem.setStartMonth(Utility.FormatInt2(currentMonth+1));
			schItem.setStartDay(Utility.FormatInt2(currentDay));
			schItem.setBeginHour(Utility.FormatInt2(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));

			schListView.showScheduleEditDialog(0, schItem);
		}
	}

	// ログ取得スレッド
	private class ReadLogThread extends Thread {

		@Override
		public void run() {
			// logResult is read by run_procFinished; it is reset before each fetch.
			logResult = 0;

			CommCoreSubUser netSubUser = new CommCoreSubUser(CalendarView.this);
			// The month is sent one-based. The same single-item error convention as the schedule
			// fetch applies, with 404 giving an empty log list.
			logList = netSubUser.getLog(currentYear, currentMonth + 1, currentDay);
			if(logList.size() == 1){
				final int errCode = logList.get(0).getErrorCode();
				if(errCode != 0) {
					if(errCode == 404) {
						// 対象データなし→正常とみなす
						logList.clear();
					} else {
						logResult = errCode;
						// Errors are posted to the same runnable as success. It checks logResult
						// to decide between the toast and the log view.
						m_notify_handler.post(run_procFinished);
						return;
					}
				}
			}

			m_notify_handler.post(run_procFinished);
		}
	}
}
