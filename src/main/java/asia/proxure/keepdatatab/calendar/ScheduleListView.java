/*
 * Shows one day's schedule entries in a list under a header line, and hosts the dialog that
 * creates, edits, displays or deletes an entry. getScheduleList fetches the day chosen in
 * CalendarView on a worker thread and posts back through m_notify_handler, which fills or
 * refreshes the inner ScheduleAdapter. Row taps and row menus go through editRecord, which picks
 * an open mode, and then showScheduleEditDialog, whose Save runs saveRecord and a worker thread
 * that adds or updates. Delete follows the same thread-then-post path. The threads, the posted
 * Runnables and the dialog handlers share the result, mSchInfo, calStartTime, calEndTime and
 * progress-dialog fields, and report success to the OnThreadEndListener.
 */
package asia.proxure.keepdatatab.calendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.DialogItemBean;
import asia.proxure.keepdatatab.LoginView;
import asia.proxure.keepdatatab.MyActionBar;
import asia.proxure.keepdatatab.TabMain;
import asia.proxure.keepdatatab.newschedule.CalendarDataManager;
import asia.proxure.keepdatatab.newschedule.DoppeChosePage;
import asia.proxure.keepdatatab.newschedule.OwnerChosePage;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ListComparator;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CompanionInfo;
import asia.proxure.shareserver.ScheduleInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.co.zalrotia.R;

/**
 * The first list position is a header TextView that holds the no-event message, so each list
 * position is one more than its adapter position.
 */
public class ScheduleListView extends ListView {
	private Context mContext;
	private CommPreferences mSharePrefs = null;

	// header
	private TextView headerView = null;

	/**
	 * Rows of the day last loaded; written by GetScheduleThread off the UI thread and read after
	 * the post back. The same list object is handed to the adapter, so both share it.
	 */
	private List<ScheduleInfo> mSchList = null;
	private ScheduleAdapter schAdapter = null;

	/**
	 * Progress dialog shared by load, save and delete; null when none is showing, which is how
	 * each starter avoids opening a second one.
	 */
	private ProgressDialog m_dlgProg = null;
	/**
	 * Created with the view, so posted Runnables run on the thread that built the view, normally
	 * the UI thread, where widgets may be touched.
	 */
	final Handler m_notify_handler = new Handler();

	/**
	 * Status code of the last network call, 0 meaning success; shared by all three worker threads
	 * and read by the Runnable each one posts.
	 */
	private int result = 0;

	/**
	 * Told 0 after a successful save or delete so the owner can reload; a load never calls it.
	 */
	private OnThreadEndListener mThreadEndListener = null;

	public interface OnThreadEndListener {
		public void onThreadEndListener(int result);
	}

	public ScheduleListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		mSharePrefs = new CommPreferences(mContext);

		// 选择项可用
		this.setItemsCanFocus(true);
		// 列表项的背景色设置为透明
		this.setCacheColorHint(Color.TRANSPARENT);

		// Header
		headerView = new TextView(mContext);
		headerView.setTextColor(Color.GRAY);
		headerView.setGravity(Gravity.CENTER);
		// The header is added as not selectable and takes list position 0, which is why the item
		// click handler subtracts one.
		this.addHeaderView(headerView, "", false);
	}

	public void setThreadEndListener(OnThreadEndListener threadListener) {
		mThreadEndListener = threadListener;
	}

	/**
	 * スケジュール情報を取得する。
	 */
	public void getScheduleList() {
		// When the calendar function is disabled no request is made and the list is shown empty
		// with the no-event header.
		if (!mSharePrefs.isFuncDisable(mSharePrefs.getFuncCalendar())) {
			if (m_dlgProg == null) {
				m_dlgProg = CommShowDialog.showProgDialog(mContext);
			}
			GetScheduleThread schThread = new GetScheduleThread();
			schThread.start();

		} else {
			mSchList = new ArrayList<ScheduleInfo>();
			setSchList(mSchList);
		}
	}

	/**
	 * スケジュール情報を取得するスレッド。
	 */
	private class GetScheduleThread extends Thread {
		public void run() {
			// Reset before the call so a stale error from an earlier save or delete does not carry
			// into this load.
			result = 0;
			CommCoreSubUser netSubUser = new CommCoreSubUser(mContext);
			// CalendarView keeps a zero-based month, so one is added and the month goes out as 1
			// to 12.
			mSchList = netSubUser.getSchedule(CalendarView.currentYear,
					CalendarView.currentMonth + 1,
					CalendarView.currentDay);
			// Errors come back as a one-element list whose item carries a nonzero error code; a
			// single real entry has code 0 and passes through unchanged.
			if (mSchList.size() == 1) {
				int errCode = mSchList.get(0).getErrorCode();
				if (errCode != 0) {
					// 404はデータなしとして扱う
					if (errCode == 404) {
						// 404 becomes an empty list, so the header shows the no-event text instead
						// of an error toast.
						mSchList.clear();
					} else {
						// Any other code skips sorting and setSchList, so the list keeps its
						// previous rows and only a toast is shown.
						result = errCode;
						m_notify_handler.post(run_procScheduleFinished);
						return;
					}
				}
			}

			// Sorted here, off the UI thread, with the project's schedule comparator before the
			// adapter sees the list.
			Collections.sort(mSchList, new ListComparator.ScheduleList());

			m_notify_handler.post(run_procScheduleFinished);
		}
	}

	final Runnable run_procScheduleFinished = new Runnable() {
		@Override
		public void run() {
			// On error it only dismisses the progress dialog and toasts; on success it refreshes
			// the list before dismissing.
			if (result != 0) {
				if (m_dlgProg != null) {
					m_dlgProg.dismiss();
					m_dlgProg = null;
				}
				CommShowDialog dialog = new CommShowDialog(mContext);
				dialog.comErrorToast(result);
			} else {
				setSchList(mSchList);
				if (m_dlgProg != null) {
					m_dlgProg.dismiss();
					m_dlgProg = null;
				}
			}
		}
	};

	/**
	 * Sets the header text from the list size, then attaches or refreshes the adapter; it touches
	 * views, so it must run on the UI thread.
	 */
	private void setSchList(List<ScheduleInfo> schList) {
		if (schList.size() == 0) {
			headerView.setText(mContext.getString(R.string.sch_no_event));
		} else {
			headerView.setText("");
		}

		// The adapter and its listeners are built once; later loads only swap the list and notify,
		// which keeps the listeners and the scroll position.
		if (this.getAdapter() == null || schAdapter == null) {
			schAdapter = new ScheduleAdapter(mContext, schList);
			this.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// ヘッダー分を差し引く
					editRecord(schAdapter.getItem(position - 1));
				}
			});
			// Menu positions come from getView and so are already adapter positions; no header
			// offset is subtracted here.
			schAdapter.setMenuClickListener(new OnMenuClickListener() {
				@Override
				public void onMenuClickListener(View view, final int position) {
					final ScheduleInfo schInfo = schAdapter.getItem(position);
					final List<DialogItemBean> menuItems = loadMenuList(schInfo);
					MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(mContext, view);
					popup.setmMenuItems(menuItems);
					popup.showPopupView(150, 16.0F);
					popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {
						@Override
						public void onSelection(int positon, long id) {
							DialogItemBean selectedItem = menuItems.get(positon);
							// Menu items carry index 0 for edit or view and 2 for delete, matching
							// loadMenuList; any other index is ignored.
							switch (selectedItem.getIndex()) {
							case 0:
								editRecord(schInfo);
								break;
							case 2:
								deleteSchedule(schInfo);
								break;
							default:
								break;
							}

						}
					});
				}
			});
			this.setAdapter(schAdapter);
		} else {
			schAdapter.setSchList(schList);
			schAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Owners get edit and delete; other users get one item that opens the same dialog, labelled
	 * edit or display by their edit permission. editRecord decides the real mode behind it.
	 */
	private List<DialogItemBean> loadMenuList(ScheduleInfo schItem) {
		List<DialogItemBean> menuList = new ArrayList<DialogItemBean>();
		if (schItem.isowner()) {
			DialogItemBean menu = new DialogItemBean();
			menu.setIndex(0);
			menu.setItemName(ResouceValue.popMenuEdit(mContext, false));
			menuList.add(menu);

			DialogItemBean menu2 = new DialogItemBean();
			menu2.setIndex(2);
			menu2.setItemName(ResouceValue.popMenuDelete(mContext));
			menuList.add(menu2);
		} else {
			DialogItemBean menu = new DialogItemBean();
			menu.setIndex(0);
			if (schItem.isEditPermission()) {
				menu.setItemName(ResouceValue.popMenuEdit(mContext, false));
			} else {
				menu.setItemName(ResouceValue.popMenuDisplay(mContext, false));
			}
			menuList.add(menu);
		}
		return menuList;
	}

	/**
	 * Wraps the list it is given without copying it: setSchList only replaces the reference, and
	 * the caller must call notifyDataSetChanged.
	 */
	private class ScheduleAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<ScheduleInfo> listItems;

		private Context mContext;
		private OnMenuClickListener mMenuClickListener;

		public void setMenuClickListener(OnMenuClickListener listener) {
			mMenuClickListener = listener;
		}

		public void setSchList(List<ScheduleInfo> schList) {
			listItems = schList;
		}

		public ScheduleAdapter(Context context, List<ScheduleInfo> SchList) {
			mContext = context;
			listItems = SchList;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Rows are recycled, so each field below is set on every call and a reused row keeps
			// nothing from its previous item.
			if (convertView == null) {
				// public view
				convertView = inflater.inflate(R.layout.list_noicon_row, null);
			}
			ScheduleInfo schItem = getItem(position);

			// Gone IconLayout
			FrameLayout flIcon = (FrameLayout) convertView
					.findViewById(R.id.flIcon);
			flIcon.setVisibility(View.GONE);

			// toptext
			TextView tv = (TextView) convertView.findViewById(R.id.toptext);
			// タイトル
			if (schItem.isAllDay()) {
				// 「終日」 + "  " + 場所
				tv.setText(mContext.getString(R.string.schedule_checkbox)
						+ "  " + schItem.getPosition());
			} else {
				tv.setText(getSchTime(schItem.getStartDateTime(),
						schItem.getEndDateTime())
						+ "  " + schItem.getPosition());
			}

			// middletext
			TextView tv1 = (TextView) convertView
					.findViewById(R.id.middletext);
			tv1.setVisibility(View.VISIBLE);
			String shareRange = ResouceValue.shareRange(mContext,
					schItem.getShareRange());
			// The middle line reads as the bracketed share range, a dash, the other-user label and
			// the owner's name.
			tv1.setText("[" + shareRange + "]" + " - "
					+ mContext.getString(R.string.input_otheruser)
					+ schItem.getUserName());

			// bottomtext
			tv = (TextView) convertView.findViewById(R.id.bottomtext);
			// 太字
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			// 予定
			tv.setText(schItem.getEventDetail());

			// 編集アイコン
			ImageView image = (ImageView) convertView
					.findViewById(R.id.canEdit);
			// The null check lets a layout without the edit icon still bind.
			if (null != image) {
				image.setVisibility(View.VISIBLE);
				image.setImageResource(getIconResId(schItem));
			}

			// メニューボタン
			LinearLayout llDropMenu = (LinearLayout) convertView
					.findViewById(R.id.llDropMenu);
			ImageView ivDropMenu = (ImageView) convertView
					.findViewById(R.id.ivDropMenu);
			ivDropMenu.setVisibility(View.VISIBLE);

			// A new listener on each bind captures this call's position, so a recycled row reports
			// the item it shows now.
			llDropMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mMenuClickListener != null) {
						mMenuClickListener.onMenuClickListener(view, position);
					}
				}
			});

			return convertView;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public ScheduleInfo getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Start is always HH:mm; the end adds as much date as differs from the start. Example:
		 * 09:00 to 17:30 on the same day gives "09:00 - 17:30", while an end on a later day of the
		 * same month uses MM/dd HH:mm in Japanese and MMM dd HH:mm otherwise.
		 */
		private String getSchTime(Calendar sDateTime, Calendar eDateTime) {
			StringBuilder schTime = new StringBuilder();

			String StartTime = Utility.getDateStr("HH:mm",
					sDateTime.getTimeInMillis());

			String strEndFormat = "HH:mm";
			// The checks run from year down to day, so the widest difference picks the format; a
			// change of year shows the year even when the month is the same.
			if (sDateTime.get(Calendar.YEAR) != eDateTime.get(Calendar.YEAR)) {
				// Only language codes are compared, so any Japanese-language locale gets the
				// numeric slash formats.
				if (Locale.JAPAN.getLanguage().equals(
						Locale.getDefault().getLanguage())) {
					strEndFormat = "yyyy/MM/dd HH:mm";
				} else {
					strEndFormat = "MMM dd, yyyy HH:mm";
				}
			} else if (sDateTime.get(Calendar.MONTH) != eDateTime
					.get(Calendar.MONTH)) {
				if (Locale.JAPAN.getLanguage().equals(
						Locale.getDefault().getLanguage())) {
					strEndFormat = "MM/dd HH:mm";
				} else {
					strEndFormat = "MMM dd HH:mm";
				}
			} else if (sDateTime.get(Calendar.DATE) != eDateTime
					.get(Calendar.DATE)) {
				if (Locale.JAPAN.getLanguage().equals(
						Locale.getDefault().getLanguage())) {
					strEndFormat = "MM/dd HH:mm";
				} else {
					strEndFormat = "MMM dd HH:mm";
				}
			}
			String EndTime = Utility.getDateStr(strEndFormat,
					eDateTime.getTimeInMillis());

			schTime.append(StartTime).append(" - ").append(EndTime);

			return schTime.toString();
		}

		/**
		 * Share range "0" (only me) is always plain green; otherwise the icon encodes owner versus
		 * other user and whether edit permission is granted, giving cases a to e.
		 */
		private int getIconResId(ScheduleInfo item) {
			int resId = R.drawable.ic_green;
			if ("0".equals(item.getShareRange())) {
				// a) 自分だけ
				resId = R.drawable.ic_green;
			} else {
				// 自部署 or 全体
				if (item.isowner()) {
					if (item.isEditPermission()) {
						// b) 自分作成・編集権限有り
						resId = R.drawable.ic_green_yellow;
					} else {
						// d) 自分作成・編集権限無し
						resId = R.drawable.ic_green_red;
					}
				} else {
					if (item.isEditPermission()) {
						// c) 他人が作成したもの・編集権限有り
						resId = R.drawable.ic_yellow;
					} else {
						// e) 他人が作成したもの・編集権限無し
						resId = R.drawable.ic_red;
					}
				}
			}
			return resId;
		}
	}

	/**
	 * Reports a tap on a row's menu button with the tapped view, used as the popup anchor, and the
	 * adapter position.
	 */
	public interface OnMenuClickListener {
		void onMenuClickListener(View view, int position);
	}

	/**
	 * スケジュール編集 Dialog
	 */
	private View.OnTouchListener editTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View etView, MotionEvent event) {
			// The text fields start unfocusable so the keyboard does not open with the dialog; the
			// first touch makes them focusable. Returning false lets the EditText handle the same
			// touch normally.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				etView.setFocusable(true);
				etView.setFocusableInTouchMode(true);
			}
			return false;
		}

	};
	private CheckBox cbAllDay;
	private EditText etEvent;
	private EditText etPlace;
	private CheckBox cbPermission;
	private Button btnStartTime;
	private Button btnEndTime;
	private AlertDialog schEditDialog = null;
	private Button dlgBtnSave;
	private Button dlgBtnCancel;
	private Spinner spShareRange;
	private Spinner spBusyo1;
	private Spinner spBusyo2;
	private Spinner spBusyo3;
	private TextView tvShareRange;
	private DatePicker datePicker;
	private TimePicker timePicker;
	/**
	 * Values used here: 0 new entry, 2 own entry, 3 another user's entry with edit permission, 4
	 * read-only. Set in showScheduleEditDialog and read by save, cancel and change checks.
	 */
	private int mOpenMode = 0;
	/**
	 * Start time of the entry as it was when opened, passed to updateSchedule together with the
	 * edited entry.
	 */
	private Calendar mOrgStartDate = null;
	/**
	 * Changed in place by the time picker and the all-day box; saveRecord copies both into
	 * mSchInfo.
	 */
	private Calendar calStartTime = null;
	private Calendar calEndTime = null;

	/**
	 * Department list from the last fetch, static so every instance and CalendarDataManager see
	 * the same list; getBusyoID maps spinner positions back into it.
	 */
	private static List<CommFolderStatusHDP> mBusyoList = null;
	/**
	 * Spinner positions chosen when the department list arrived, compared in isValueChanged to
	 * detect edits.
	 */
	private int initBusyo1Index = 0;
	private int initBusyo2Index = 0;
	private int initBusyo3Index = 0;
	/**
	 * Edit permission at open time; compared on cancel only when the share range is not "only me".
	 */
	private boolean initCheckEdit = true;

	/**
	 * Public and must be set by the owner before the companion or substitute fields are tapped,
	 * since it starts the chooser activities.
	 */
	public Context calendarViewContext;
	private TextView companionLabel;
	private TextView substitutionLabel;
	/**
	 * Static so the static refresh methods can write to the open dialog; they point at the views
	 * of the most recently built dialog.
	 */
	private static EditText companionEditText;
	private static EditText substitutionEditText;
	/**
	 * The entry open in the dialog, static for the same reason. The dialog writes into this object
	 * itself, so saves and refreshes change the caller's item.
	 */
	private static ScheduleInfo mSchInfo = null;

	/**
	 * Builds the edit dialog for openMode and fills it from schItem; for mode 0 it first writes
	 * default times into schItem.
	 */
	public void showScheduleEditDialog(int openMode, ScheduleInfo schItem) {
		// 新規登録View隠し
		TabMain.hideNewEventListView();
		// Shares the current item and the department list with other pages through
		// CalendarDataManager's static fields.
		CalendarDataManager.fromWhichView = 0;
		CalendarDataManager.currentScheduleInfo = schItem;
		CalendarDataManager.mBusyoList = mBusyoList;

		// スケジュール編集 Dialog
		LayoutInflater AddLayoutInflater = LayoutInflater.from(mContext);
		View schEditView = AddLayoutInflater.inflate(R.layout.scheduleinput,
				null);

		// A dialog still open is kept; only a new one gets a title and is shown.
		if (schEditDialog == null) {
			CharSequence strTitle = mContext
					.getString(R.string.sch_input_title);
			// Mode 3 appends the owner's name to the title; mode 4 replaces the title with a
			// read-only label and the name.
			if (openMode == 3) {
				strTitle += " " + mContext.getString(R.string.input_otheruser)
						+ schItem.getUserName();
			} else if (openMode == 4) {
				strTitle = mContext.getString(R.string.input_readonly)
						+ schItem.getUserName();
			}
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);
			dlgBuilder.setIcon(R.drawable.titleicon);
			dlgBuilder.setTitle(strTitle);
			dlgBuilder.setView(schEditView);
			// The empty handlers only make the builder create the buttons; after show() their
			// click listeners are replaced below, so Save can run its checks without the dialog
			// closing itself.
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
			// Resize mode keeps the fields reachable above the soft keyboard.
			schEditDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		findViewById(schEditView);

		// getButton returns the buttons only after show(), which has run by this point.
		dlgBtnSave = schEditDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		dlgBtnCancel = schEditDialog
				.getButton(DialogInterface.BUTTON_NEGATIVE);

		mOpenMode = openMode;
		mOrgStartDate = schItem.getStartDateTime();
		mSchInfo = schItem;
		// Existing entries fill the fields from the item; setDialogViewStatus shows the
		// share-range detail text only in modes 3 and 4.
		if (openMode != 0) {
			cbAllDay.setChecked(schItem.isAllDay());
			etEvent.setText(schItem.getEventDetail());
			etPlace.setText(schItem.getPosition());
			tvShareRange.setText(schItem.getShareRangeDetail());
		} else {
			// New entry: start on the item's date at its hour with minute 0, and end one hour
			// later on the same day. Example: an item at 14:35 gets 14:00 to 15:00; at hour 23 the
			// end hour stays 23, so the date never has to change.
			Calendar cal = schItem.getStartDateTime();
			schItem.setStartYear(Utility.FormatInt4(cal.get(Calendar.YEAR)));
			schItem.setStartMonth(Utility.FormatInt2(cal.get(Calendar.MONTH) + 1));
			schItem.setStartDay(Utility.FormatInt2(cal.get(Calendar.DAY_OF_MONTH)));
			schItem.setBeginHour(Utility.FormatInt2(cal.get(Calendar.HOUR_OF_DAY)));
			schItem.setBeginMin("0");

			schItem.setEndYear(schItem.getStartYear());
			schItem.setEndMonth(schItem.getStartMonth());
			schItem.setEndDay(schItem.getStartDay());
			if (Integer.valueOf(schItem.getBeginHour()) < 23) {
				schItem.setEndHour(Utility.FormatInt2(cal.get(Calendar.HOUR_OF_DAY) + 1));
			} else {
				schItem.setEndHour(schItem.getBeginHour());
			}
			schItem.setEndMin("0");
		}
		// Runs after the fields are filled because it disables them by mode and by the item's
		// all-day flag.
		setDialogViewStatus(openMode);

		// 開始時刻
		calStartTime = schItem.getStartDateTime();
		btnStartTime.setText(Utility.getDateStr("yyyy/MM/dd HH:mm", calStartTime.getTimeInMillis()));
		btnStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// 開始時刻編集ダイアログ表示
				showTimePickerDialog(calStartTime, R.id.btnStartTime);
			}
		});

		// 終了時刻
		calEndTime = schItem.getEndDateTime();
		btnEndTime.setText(Utility.getDateStr("yyyy/MM/dd HH:mm", calEndTime.getTimeInMillis()));
		btnEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// 終了時刻編集ダイアログ表示
				showTimePickerDialog(calEndTime, R.id.btnEndTime);
			}
		});

		// Checking all day moves the start to 00:00 and the end to 23:59 of their own dates and
		// locks both buttons; unchecking only unlocks them and keeps those times.
		cbAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton cb,
					boolean isChecked) {
				if (isChecked) {
					calStartTime.set(Calendar.HOUR_OF_DAY, 0);
					calStartTime.set(Calendar.MINUTE, 0);
					btnStartTime.setEnabled(false);
					btnStartTime.setText(Utility.getDateStr(
							"yyyy/MM/dd HH:mm",
							calStartTime.getTimeInMillis()));

					calEndTime.set(Calendar.HOUR_OF_DAY, 23);
					calEndTime.set(Calendar.MINUTE, 59);
					btnEndTime.setEnabled(false);
					btnEndTime.setText(Utility.getDateStr(
							"yyyy/MM/dd HH:mm",
							calEndTime.getTimeInMillis()));
				} else {
					btnStartTime.setEnabled(true);
					btnEndTime.setEnabled(true);
				}
			}
		});

		// 共有範囲
		String[] mods = { ResouceValue.shareRange(mContext, "0"),
				ResouceValue.shareRange(mContext, "1"),
				ResouceValue.shareRange(mContext, "2") };
		// Create Mode Spinner's Adapter
		ArrayAdapter<String> srAdapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, mods);
		srAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spShareRange.setAdapter(srAdapter);
		// Share range strings "0" to "2" double as spinner positions; a value that is not a
		// decimal number throws NumberFormatException here.
		int nShareRange = Integer.valueOf(schItem.getShareRange());
		spShareRange.setSelection(nShareRange);

		final LinearLayout llBusyo = (LinearLayout) schEditView
				.findViewById(R.id.llBusyo);
		spShareRange.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// "Only me" hides the permission box and forces it checked; other ranges restore
				// the item's own permission. The department spinners appear only for range 1.
				if (position == 0) {
					// a) 自分だけ
					// 編集権限チェックボックス非表示
					cbPermission.setVisibility(View.GONE);
					cbPermission.setChecked(true);
				} else {
					// 自部署・全体
					cbPermission.setVisibility(View.VISIBLE);
					cbPermission.setChecked(mSchInfo.isEditPermission());
				}

				if (position == 1) {
					// 部署選択layout表示
					llBusyo.setVisibility(View.VISIBLE);
				} else {
					// 部署選択layout非表示
					llBusyo.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 編集権限
		cbPermission.setChecked(schItem.isEditPermission());
		// 編集権限の初期値
		initCheckEdit = schItem.isEditPermission();
		// 「自分だけ」の場合、チェックボックスを隠す
		if ("0".equals(schItem.getShareRange())) {
			cbPermission.setVisibility(View.GONE);
		} else {
			cbPermission.setVisibility(View.VISIBLE);
		}

		// 同行者
		List<CompanionInfo> companionList = schItem.getSelectCompanion();
		// Names are joined with "、 " and no trailing separator; names A, B and C give "A、 B、 C".
		if (companionList != null) {
			String curCompanion = "";
			for (int i = 0; i < companionList.size(); i++) {
				CompanionInfo companion = companionList.get(i);
				if (i == (companionList.size() - 1)) {
					curCompanion = curCompanion + companion.getUser_name();
				} else {
					curCompanion = curCompanion + companion.getUser_name()
							+ "、 ";
				}
			}
			companionEditText.setText(curCompanion);
		} else {
			companionEditText.setText("");
		}
		CompanionInfo subInfo = schItem.getCompanion();
		if (subInfo == null) {
			substitutionEditText.setText("");
		} else {
			substitutionEditText.setText(subInfo.getUser_name());
		}

		// Replacing the button's own listener keeps the dialog open when a check in saveRecord
		// fails.
		dlgBtnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveRecord();
			}
		});

		dlgBtnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelEdit();
			}
		});

		// Departments are fetched only in the modes where the share range can be edited.
		if (mOpenMode == 0 || mOpenMode == 2) {
			getBusyoList();
		}
	}

	/**
	 * Binds the dialog's views to fields and wires the companion and substitute fields to open
	 * their chooser pages.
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
		tvShareRange = (TextView) schEditView
				.findViewById(R.id.shareRangeDetail);
		cbPermission = (CheckBox) schEditView
				.findViewById(R.id.edit_permission);
		companionLabel = (TextView) schEditView
				.findViewById(R.id.companionLabel);
		substitutionLabel = (TextView) schEditView
				.findViewById(R.id.substitutionLabel);
		companionEditText = (EditText) schEditView
				.findViewById(R.id.companion);
		substitutionEditText = (EditText) schEditView
				.findViewById(R.id.substitution);
		// The companion and substitute rows appear only when AppCommon.dispWeekCalendar() is true.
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

		companionEditText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(calendarViewContext,
						DoppeChosePage.class);
				calendarViewContext.startActivity(intent);
			}
		});

		substitutionEditText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(calendarViewContext,
						OwnerChosePage.class);
				calendarViewContext.startActivity(intent);
			}
		});

	}

	/**
	 * The disabling adds up: all day locks the time buttons, modes 3 and 4 swap the share spinner
	 * for its detail text and lock permission, and mode 4 also locks Save and every input.
	 */
	private void setDialogViewStatus(int openMode) {
		if (mSchInfo.isAllDay()) {
			btnStartTime.setEnabled(false);
			btnEndTime.setEnabled(false);
		}

		// 他のユーザの編集モード・表示モード
		if (openMode == 3 || openMode == 4) {
			// 共有範囲は編集できない
			spShareRange.setEnabled(false);
			// 共有範囲は隠す
			spShareRange.setVisibility(View.GONE);

			// 共有範囲の詳細を表示
			tvShareRange.setVisibility(View.VISIBLE);

			cbPermission.setEnabled(false);
		} else {
			// 共有範囲の詳細を隠す
			tvShareRange.setVisibility(View.GONE);
		}

		// 表示のみのモードの場合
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
	 * Starts the department fetch, then registers the listener whose result fills all three
	 * spinners. Position 0 of each spinner is a blank "none" item, so department i sits at i+1; if
	 * share target 2 matches the second department's id, spBusyo2 selects 2.
	 */
	private void getBusyoList() {
		ViewCloudFileList cloudFile = new ViewCloudFileList(mContext);
		cloudFile.getBusyoList();
		cloudFile
				.setThreadEndListener(new ViewCloudFileList.OnThreadEndListener() {
					@Override
					public void onThreadEndListener(int result) {
					}

					@Override
					public void onThreadEndListener(int result,
							List<CommFolderStatusHDP> busyoList) {
						mBusyoList = busyoList;
						CalendarDataManager.mBusyoList = busyoList;

						// 401 closes the dialog and signs out; a disabled calendar function also
						// closes it.
						if (result == 401) {
							dialogFinish();
							LoginView.doSignOut(mContext, 2);
						} else {
							if (!mSharePrefs.isFuncDisable(mSharePrefs
									.getFuncCalendar())) {
								int busyo1Index = 0;
								int busyo2Index = 0;
								int busyo3Index = 0;

								String[] arr = new String[busyoList.size() + 1];
								// コンボーボックス先頭項目は未選択時の表示のため(項目がブランク項目)
								arr[0] = "";
								for (int i = 0; i < busyoList.size(); i++) {
									CommFolderStatusHDP item = busyoList.get(i);
									arr[i + 1] = item.getName();
									if (item.getFolderId().equals(
											mSchInfo.getShareTarget1())) {
										busyo1Index = i + 1;
									}
									if (item.getFolderId().equals(
											mSchInfo.getShareTarget2())) {
										busyo2Index = i + 1;
									}
									if (item.getFolderId().equals(
											mSchInfo.getShareTarget3())) {
										busyo3Index = i + 1;
									}
								}
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										mContext,
										android.R.layout.simple_spinner_item,
										arr);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spBusyo1.setAdapter(adapter);
								// All three spinners share one adapter, so a position means the
								// same department in each.
								spBusyo2.setAdapter(adapter);
								spBusyo3.setAdapter(adapter);
								spBusyo1.setSelection(busyo1Index);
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
	 * Opens a date and time picker seeded from dateTime and writes the choice into calStartTime or
	 * calEndTime according to btnID. Cancel leaves both unchanged.
	 */
	private void showTimePickerDialog(Calendar dateTime, final int btnID) {
		LayoutInflater factory = LayoutInflater.from(mContext);
		View dPickerView = factory.inflate(R.layout.datetimepicker, null);
		datePicker = (DatePicker) dPickerView.findViewById(R.id.DatePicker);
		datePicker.init(dateTime.get(Calendar.YEAR),
				dateTime.get(Calendar.MONTH),
				dateTime.get(Calendar.DAY_OF_MONTH), null);

		timePicker = (TimePicker) dPickerView.findViewById(R.id.TimePicker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(dateTime.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(dateTime.get(Calendar.MINUTE));

		AlertDialog.Builder dlgBld = new AlertDialog.Builder(mContext);
		dlgBld.setIcon(R.drawable.titleicon);
		dlgBld.setTitle(btnID == R.id.btnStartTime ? R.string.sch_input_time
				: R.string.sch_input_end_time);

		dlgBld.setView(dPickerView);
		dlgBld.setPositiveButton(R.string.btn_com_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						datePicker.clearFocus();
						timePicker.clearFocus();
						if (btnID == R.id.btnStartTime) {
							calStartTime.set(datePicker.getYear(),
									datePicker.getMonth(),
									datePicker.getDayOfMonth(),
									timePicker.getCurrentHour(),
									timePicker.getCurrentMinute());
							btnStartTime.setText(Utility.getDateStr(
									"yyyy/MM/dd HH:mm",
									calStartTime.getTimeInMillis()));
							// 開始が終了より後なら終了を1時間後に合わせる
							if (calStartTime.compareTo(calEndTime) > 0) {
								calEndTime.set(Calendar.MINUTE,
										timePicker.getCurrentMinute());
								if (timePicker.getCurrentHour() < 23) {
									// Example: moving the start to 10:20 past an end of 09:00
									// makes the end 11:20 on the start's date.
									calEndTime.set(datePicker.getYear(),
											datePicker.getMonth(),
											datePicker.getDayOfMonth());
									calEndTime.set(Calendar.HOUR_OF_DAY,
											timePicker.getCurrentHour() + 1);
								} else {
									// At hour 23 the end hour becomes 0 and the end date is
									// advanced by hand below.
									calEndTime.set(Calendar.HOUR_OF_DAY,
											timePicker.getCurrentHour() - 23);
									Calendar cal = Calendar.getInstance();
									cal.set(datePicker.getYear(),
											datePicker.getDayOfMonth(), 1);
									if (datePicker.getDayOfMonth() < cal
											.getActualMaximum(Calendar.DAY_OF_MONTH)) {
										calEndTime
												.set(datePicker.getYear(),
														datePicker.getMonth(),
														datePicker
																.getDayOfMonth() + 1);
									} else {
										// Carrying past a month's end sets day 1 of the next
										// month, and past December sets January of the next year.
										calEndTime.set(Calendar.DAY_OF_MONTH, 1);
										if (datePicker.getMonth() < 11) {
											calEndTime.set(Calendar.MONTH,
													datePicker.getMonth() + 1);
											calEndTime.set(Calendar.YEAR,
													datePicker.getYear());
										} else {
											calEndTime.set(Calendar.MONTH, 0);
											calEndTime.set(Calendar.YEAR,
													datePicker.getYear() + 1);
										}
									}
								}
								btnEndTime.setText(Utility.getDateStr(
										"yyyy/MM/dd HH:mm",
										calEndTime.getTimeInMillis()));
							}
						} else {
							// Setting the end never moves the start; saveRecord rejects an end
							// before the start unless all day is checked.
							calEndTime.set(datePicker.getYear(),
									datePicker.getMonth(),
									datePicker.getDayOfMonth(),
									timePicker.getCurrentHour(),
									timePicker.getCurrentMinute());
							btnEndTime.setText(Utility.getDateStr(
									"yyyy/MM/dd HH:mm",
									calEndTime.getTimeInMillis()));
						}
					}
				});

		dlgBld.setNegativeButton(R.string.btn_com_cancel, null);
		dlgBld.setCancelable(false);
		dlgBld.create().show();
	}

	/**
	 * 部署IDを取得する。
	 */
	private String getBusyoID(int index) {
		// Position 0 is the blank item and maps to an empty id; a null list also yields an empty
		// id.
		if (index <= 0) {
			return "";
		} else {
			if (mBusyoList == null)
				return "";

			// Spinner position 3 reads mBusyoList.get(2), undoing the +1 added when the spinners
			// were filled.
			CommFolderStatusHDP busyo = mBusyoList.get(index - 1);
			return busyo.getFolderId();
		}
	}

	/**
	 * 入力値をチェックして、正しい場合スケジュールを登録する。
	 */
	private void saveRecord() {
		// Checks run in order: network, time order (skipped for all day), a non-empty event and,
		// for range 1, at least one department. Each failure returns and leaves the dialog open.
		if (!CommShowDialog.isNetworkConnected(mContext)) {
			CommShowDialog.netWorkDialog(mContext);
			return;
		}

		if (cbAllDay.isChecked()) {
			// 終日チェックボックスがチェック状態の場合
		} else {
			// 開始時・終了時判断
			if (calStartTime.compareTo(calEndTime) > 0) {
				// 「開始時刻」より「終了時刻」が前のためチェックでエラー
				Toast.makeText(mContext, R.string.sch_input_date_error,
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		// 開始時刻
		mSchInfo.setStartYear(Utility.FormatInt4(calStartTime.get(Calendar.YEAR)));
		// Calendar months are zero-based, so one is added before formatting.
		mSchInfo.setStartMonth(Utility.FormatInt2(calStartTime.get(Calendar.MONTH) + 1));
		mSchInfo.setStartDay(Utility.FormatInt2(calStartTime.get(Calendar.DAY_OF_MONTH)));
		mSchInfo.setBeginHour(Utility.FormatInt2(calStartTime.get(Calendar.HOUR_OF_DAY)));
		mSchInfo.setBeginMin(Utility.FormatInt2(calStartTime.get(Calendar.MINUTE)));
		// 終了時刻
		mSchInfo.setEndYear(Utility.FormatInt4(calEndTime.get(Calendar.YEAR)));
		mSchInfo.setEndMonth(Utility.FormatInt2(calEndTime.get(Calendar.MONTH) + 1));
		mSchInfo.setEndDay(Utility.FormatInt2(calEndTime.get(Calendar.DAY_OF_MONTH)));
		mSchInfo.setEndHour(Utility.FormatInt2(calEndTime.get(Calendar.HOUR_OF_DAY)));
		mSchInfo.setEndMin(Utility.FormatInt2(calEndTime.get(Calendar.MINUTE)));

		// 終日
		mSchInfo.setIsAllDay(cbAllDay.isChecked() ? "1" : "0");

		// 予定
		String strEvent = etEvent.getText().toString();
		// Only the empty string is rejected; text of spaces alone passes.
		if ("".equals(strEvent)) {
			// 予定欄は入力してください。
			Toast.makeText(mContext, R.string.sch_event_error,
					Toast.LENGTH_LONG).show();
			return;
		} else {
			mSchInfo.setEventDetail(strEvent);
		}
		// 場所
		mSchInfo.setPosition(etPlace.getText().toString());

		// 登録モード（予定の共有範囲）
		if (mOpenMode == 0 || mOpenMode == 2) {
			String shareRange = String.valueOf(spShareRange
					.getSelectedItemPosition());
			// Range 1 needs at least one department, so saving stops when all three spinners are
			// on the blank item.
			if ("1".equals(shareRange)
					&& spBusyo1.getSelectedItemPosition() == 0
					&& spBusyo2.getSelectedItemPosition() == 0
					&& spBusyo3.getSelectedItemPosition() == 0) {
				Toast.makeText(mContext, R.string.sch_input_busyo_error,
						Toast.LENGTH_LONG).show();
				return;
			}
			mSchInfo.setShareRange(shareRange);
			mSchInfo.setShareTarget1(getBusyoID(spBusyo1
					.getSelectedItemPosition()));
			mSchInfo.setShareTarget2(getBusyoID(spBusyo2
					.getSelectedItemPosition()));
			mSchInfo.setShareTarget3(getBusyoID(spBusyo3
					.getSelectedItemPosition()));
		}

		// 編集権限
		mSchInfo.setEditPermission(cbPermission.isChecked() ? "1" : "0");

		if (m_dlgProg == null) {
			m_dlgProg = CommShowDialog.showProgDialog(mContext);
		}
		SchAddThread thread = new SchAddThread();
		thread.start();
	}

	/**
	 * Read-only mode closes at once; otherwise the discard dialog appears only if a field differs
	 * from its value at open time.
	 */
	private void cancelEdit() {
		if (mOpenMode == 4) {
			// 表示のみのモードの場合、そのまま閉じる
			dialogFinish();
			return;
		}
		if (isValueChanged()) {
			CommShowDialog dialog = new CommShowDialog(mContext);
			dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
				@Override
				public void OnClickListener(int iMode) {
					dialogFinish();
				}
			});
			dialog.disposeDialog(CommShowDialog.VIEW_SCHEDULE);
		} else {
			dialogFinish();
		}
	}

	private void dialogFinish() {
		// Clearing the field makes the next showScheduleEditDialog build a new dialog.
		if (schEditDialog != null) {
			schEditDialog.dismiss();
			schEditDialog = null;
		}
	}

	/**
	 * 初期値からデータが変更されたかどうかを判断する。
	 */
	private boolean isValueChanged() {
		// Compares the widgets with mSchInfo and the saved initial indexes; times are compared as
		// formatted button text, so only changes down to the minute count.
		if (mSchInfo.isAllDay() != cbAllDay.isChecked()) {
			return true;
		}

		String tmpStart = Utility.getDateStr("yyyy/MM/dd HH:mm",
				mSchInfo.getStartDateTime().getTimeInMillis());
		if (!tmpStart.equals(btnStartTime.getText().toString())) {
			return true;
		}

		String tmpEnd = Utility.getDateStr("yyyy/MM/dd HH:mm",
				mSchInfo.getEndDateTime().getTimeInMillis());
		if (!tmpEnd.equals(btnEndTime.getText().toString())) {
			return true;
		}

		if (!mSchInfo.getPosition().equals(etPlace.getText().toString())) {
			return true;
		}

		if (!mSchInfo.getEventDetail().equals(etEvent.getText().toString())) {
			return true;
		}

		// 登録モード（予定の共有範囲）
		if (mOpenMode == 0 || mOpenMode == 2) {
			if (!mSchInfo.getShareRange().equals(
					String.valueOf(spShareRange.getSelectedItemPosition()))) {
				return true;
			}
			if (initBusyo1Index != spBusyo1.getSelectedItemPosition()
					|| initBusyo2Index != spBusyo2.getSelectedItemPosition()
					|| initBusyo3Index != spBusyo3.getSelectedItemPosition()) {
				return true;
			}
			// Permission counts only when the range is not "only me", since that range forces the
			// box checked.
			if (spShareRange.getSelectedItemPosition() != 0) {
				if (initCheckEdit != cbPermission.isChecked()) {
					return true;
				}
			}
		}

		return false;
	}

	private class SchAddThread extends Thread {
		public void run() {
			CommCoreSubUser netSubUser = new CommCoreSubUser(mContext);
			// Mode 0 adds; every other mode updates, passing the original start time along with
			// the edited entry.
			if (mOpenMode == 0) {
				result = netSubUser.addSchedule(mSchInfo);
			} else {
				result = netSubUser.updateSchedule(
						mOrgStartDate, mSchInfo);
			}
			m_notify_handler.post(run_procAddSchFinished);
		}
	}

	final Runnable run_procAddSchFinished = new Runnable() {
		@Override
		public void run() {
			// On success it closes the dialog and notifies the listener; on 401 it closes the
			// dialog, and on other errors it keeps it open so the user can retry, with a toast in
			// both error cases.
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			if (result == 0) {
				// ダイアログ消す
				dialogFinish();
				if (mThreadEndListener != null) {
					mThreadEndListener.onThreadEndListener(0);
				}
			} else {
				if (result == 401) {
					dialogFinish();
				}
				CommShowDialog dialog = new CommShowDialog(mContext);
				dialog.comErrorToast(result);
			}
		}
	};

	/**
	 * 選択したスケジュールを削除する。
	 */
	private ScheduleInfo delSchItem = null;

	/**
	 * After the network check it asks for confirmation with the event text; the thread starts only
	 * on confirm and reads the item from delSchItem.
	 */
	private void deleteSchedule(final ScheduleInfo schItem) {
		if (!CommShowDialog.isNetworkConnected(mContext)) {
			CommShowDialog.netWorkDialog(mContext);
			return;
		} else {
			delSchItem = schItem;
			CommShowDialog dialog = new CommShowDialog(mContext);
			dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
				@Override
				public void OnClickListener(int iMode) {
					if (m_dlgProg == null) {
						m_dlgProg = CommShowDialog.showProgDialog(mContext);
					}
					// 新規登録View隠し
					TabMain.hideNewEventListView();
					SchDeleteThread thread = new SchDeleteThread();
					thread.start();
				}
			});
			dialog.deleteDialog(delSchItem.getEventDetail(), CommShowDialog.VIEW_SCHEDULE);
		}

	}

	private class SchDeleteThread extends Thread {
		public void run() {
			CommCoreSubUser netSubUser = new CommCoreSubUser(mContext);
			result = netSubUser.deleteSchedule(delSchItem);
			m_notify_handler.post(run_procDeleteSchFinished);
		}
	}

	final Runnable run_procDeleteSchFinished = new Runnable() {
		@Override
		public void run() {
			// Same as the save completion; dialogFinish does nothing when no edit dialog is open.
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			if (result == 0) {
				// ダイアログ消す
				dialogFinish();
				if (mThreadEndListener != null) {
					mThreadEndListener.onThreadEndListener(0);
				}
			} else {
				if (result == 401) {
					dialogFinish();
				}
				CommShowDialog dialog = new CommShowDialog(mContext);
				dialog.comErrorToast(result);
			}
		}
	};

	private void editRecord(ScheduleInfo item) {
		if (!CommShowDialog.isNetworkConnected(mContext)) {
			CommShowDialog.netWorkDialog(mContext);
		} else {
			int openMode;
			// Mode 4 when the calendar function is disabled; otherwise 2 for the owner, 3 for
			// other users with edit permission, and 4 for the rest.
			if (mSharePrefs.isFuncDisable(mSharePrefs.getFuncCalendar())) {
				openMode = 4;
			} else if (item.isowner()) {
				openMode = 2;
			} else if (item.isEditPermission()) {
				openMode = 3;
			} else {
				openMode = 4;
			}

			showScheduleEditDialog(openMode, item);
		}
	}

	/**
	 * update companionInfo
	 */
	public static void refreshCompanionInfo(List<CompanionInfo> companionList) {
		// Stores the chosen companions on mSchInfo and shows their names joined as in
		// showScheduleEditDialog; a null list changes nothing. Both statics are set only when a
		// dialog is built, so one must have been opened first.
		if (companionList != null) {
			String curCompanion = "";
			mSchInfo.setSelectCompanion(companionList);
			for (int i = 0; i < companionList.size(); i++) {
				CompanionInfo companion = companionList.get(i);
				if (i == (companionList.size() - 1)) {
					curCompanion = curCompanion + companion.getUser_name();
				} else {
					curCompanion = curCompanion + companion.getUser_name()
							+ "、 ";
				}
			}
			companionEditText.setText(curCompanion);
		} else {
			return;
		}

	}

	/**
	 * update substitutionInfo
	 */
	public static void refreshSubstitutionInfo(CompanionInfo substitutionInfo) {
		// Stores the substitute on mSchInfo, null included, and shows its name in the field, or an
		// empty field for null.
		mSchInfo.setCompanion(substitutionInfo);
		if (substitutionInfo == null) {
			substitutionEditText.setText("");
		} else {
			substitutionEditText.setText(substitutionInfo.getUser_name());
		}

	}
}
