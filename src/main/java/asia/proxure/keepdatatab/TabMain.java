/*
 * Hosts the app's main screen: two TabHosts share one LocalActivityManager, a left host (calendar,
 * phonebook, settings) and a right host (share, chat, album, binder, memo, audio, send, info,
 * offline), each tab running an embedded activity. onCreate builds both hosts, then the action bar
 * and toggle buttons, then starts HandleService or restarts its upload thread. A tab change
 * destroys the activity of the tab being left. mFunctionLimiterHandler hides tabs by preference
 * flags. The popup menu dispatches actions. Camera and viewer results run on worker threads that
 * post back through m_notify_handler, with m_dlgProg shared as the progress dialog.
 */
package asia.proxure.keepdatatab;

import android.annotation.SuppressLint;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.MyActionBar.MenuClickListener;
import asia.proxure.keepdatatab.MyActionBar.MyPopupMenu;
import asia.proxure.keepdatatab.MyActionBar.MyPopupMenu.OnPopupSelectionListener;
import asia.proxure.keepdatatab.calendar.CalendarView;
import asia.proxure.keepdatatab.chat.ChatGroupListActivity;
import asia.proxure.keepdatatab.db.UploadThread;
import asia.proxure.keepdatatab.memo.BinderListActivity;
import asia.proxure.keepdatatab.newschedule.NCEventListView;
import asia.proxure.keepdatatab.phone.PhonebookActivity;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.AppCommon.PrivideId;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.PrivateUtility;
import asia.proxure.keepdatatab.util.Utility;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

/**
 * Activity forwarding its lifecycle to the local activity manager so embedded tab activities
 * resume, pause, stop and die with it.
 */
public class TabMain extends BaseActivity {

	/**
	 * Left-host tags; each tag is also the id under which the local activity manager keeps that
	 * tab's activity, which destroyActivity uses.
	 */
	private static final String TAB_CALENDAR_ID = "calendar";
	private static final String TAB_PHONEBOOK_ID = "phonebook";
	private static final String TAB_SETTING_ID = "setting";

	/**
	 * Right-host tags; the addTab order in createRightTabHost fixes each tab's child index, and
	 * isFuncLimiter and the index-8 offline check rely on that order.
	 */
	public static final String TAB_SHARE_ID = "share";
	public static final String TAB_CHAT_ID = "chat";
	public static final String TAB_ALBUM_ID = "album";
	public static final String TAB_BINDER_ID = "binder";
	public static final String TAB_MEMO_ID = "memo";
	public static final String TAB_AUDIO_ID = "audio";
	public static final String TAB_SEND_ID = "send";
	public static final String TAB_INFO_ID = "info";
	public static final String TAB_OFFLINE_ID = "offline";

	/**
	 * Static so other classes can reach the hosts; assigned in onCreate through createLeftTabHost
	 * and createRightTabHost.
	 */
	public static TabHost mLeftTabHost;
	public static TabHost mRightTabHost;
	/**
	 * Tag of the tab shown last in each host; the change listeners destroy the activity under this
	 * tag before overwriting it, so a revisited tab gets a fresh activity.
	 */
	private String m_preLeftTabTag = "";
	private String m_preRightTabTag = "";

	/**
	 * Created with the activity on the main thread; worker threads post their finish runnables
	 * here to touch views and dialogs.
	 */
	final Handler m_notify_handler = new Handler();
	private InputMethodManager	keyboardManager = null;

	private AppBean bean;
	private ImageButton ibIconLeft, ibIconRight;
	private Button btnIconSeting;
	/**
	 * True when the left host has exactly one visible tab; the icon pair is then replaced by the
	 * single settings button.
	 */
	private boolean isLeftSetting = false;
	/**
	 * Constructed in multiple-activity mode (second argument false), so both hosts can keep a
	 * running tab activity at once.
	 */
	private LocalActivityManager mLocalActivityManager;

	/**
	 * Progress dialog shared by onActivityResult and both finish runnables; null means none is
	 * showing, which keeps a second result from opening another.
	 */
	private ProgressDialog m_dlgProg = null;
	/**
	 * Camera result fields: filled in onActivityResult, read by CameraFileSaveThread and
	 * run_procSaveFileFinished.
	 */
	private int mRequestCode = 0;
	private int mResultCode = 0;
	private Intent mResultData = null;
	private String mImagePath = "";
	/**
	 * Set from elsewhere through setTextViewStorage; displayCapacity writes to it only when
	 * non-null.
	 */
	private static TextView textViewStorage = null;
	public static void setTextViewStorage(TextView tvStorage) {
		textViewStorage = tvStorage;
	}
	/**
	 * Static so the static hideNewEventListView can reach it; assigned in onCreate before any tab
	 * change can call that method.
	 */
	private static LinearLayout eventview;


	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabmain);
	
		// The event overlay starts hidden; showNewEventListView reveals it.
		eventview = (LinearLayout)findViewById(R.id.eventListView);
		eventview.setVisibility(View.GONE);
		
		keyboardManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		View curview = getCurrentFocus();
		if (curview != null) {
			keyboardManager.hideSoftInputFromWindow(curview.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// The manager must exist and receive the create state before the tab hosts call setup with
		// it.
		mLocalActivityManager = new LocalActivityManager(this, false);
		mLocalActivityManager.dispatchCreate(savedInstanceState);

		// The application object is the shared bean; its temp path is cleared in onDestroy and by
		// TempFileDelThread.
		bean = (AppBean)getApplication();

		// Order matters: initAndbuttonClick reads mLeftTabHost directly, so both hosts must be
		// built first.
		createLeftTabHost();
		createRightTabHost();
		initAndbuttonClick();

		PrivateUtility pUtility = new PrivateUtility(this);
		// Starts the service only when not already running; otherwise restarts its upload thread.
		if (! pUtility.isServiceStarted("asia.proxure.keepdatatab.HandleService")) {
			Intent intent = new Intent(this, HandleService.class);
			startService(intent);
		}
		else {
			HandleService.startUploadThread(true);
		}

		// 画面のピクセル密度を取得する
		WindowManager wm = getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Density stored globally for other screens.
		AppCommon.setTerminalDensity(dm.density);

		CommPreferences sharePrefs = new CommPreferences(TabMain.this);
		if (sharePrefs.isConfirmGps()) {
			CommShowDialog.confirmGpsDialog(this);
		}

		// A push message passed in the launch intent is shown as an alert once the screen is
		// built.
		String msg = getIntent().getStringExtra("message");
		if (msg != null) {
			MessageReceivingService.showPushAlert(msg, this);
		}
	}

	/*******************************************************
	 * class	: TabMain.java
	 * method	: onResume
	 * comment	:
	 *******************************************************/
	@Override
	protected void onResume() {
		super.onResume();
		// Forwards resume to the embedded tab activities.
		mLocalActivityManager.dispatchResume();
	}

	/*******************************************************
	 * class	: TabMain.java
	 * method	: onPause
	 * comment	:
	 *******************************************************/
	@Override
	protected void onPause() {
		super.onPause();
		// Forwards pause; true marks the activity as finishing.
		mLocalActivityManager.dispatchPause(true);
	}

	/*******************************************************
	 * class	: TabMain.java
	 * method	: onStop
	 * comment	:
	 *******************************************************/
	@Override
	protected void onStop() {
		super.onStop();
		// Forwards stop to the embedded tab activities.
		mLocalActivityManager.dispatchStop();
	}

	/*******************************************************
	 * class	: TabMain.java
	 * method	: onDestroy
	 * comment	:
	 *******************************************************/
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroys embedded activities, then deletes cache and temp files.
		mLocalActivityManager.dispatchDestroy(true);

		PrivateUtility pUtility = new PrivateUtility(this);
		pUtility.deleteCacheFiles();
		Utility.deleteDirOrFiles(bean.getPathTemp());

		// Clears the static handler holders so they stop pointing at this destroyed screen's
		// handlers and views.
		CommHandler.setDisplayHandler(null);
		CommHandler.setActionBar(null);
		CommHandler.setHardKeyHandler(null);
		CommHandler.setChangeFuncHandler(null);
		CommHandler.setProgressHandler(null);
	}


	/*******************************************************
	 * class	: TabMain.java
	 * method	: createLeftTabHost
	 * comment	:
	 *******************************************************/
	private void createLeftTabHost() {
		mLeftTabHost = (TabHost)findViewById(R.id.leftTabHost);
		// setup with the manager is required before tabs whose content is an Intent can be added.
		mLeftTabHost.setup(mLocalActivityManager);
		mLeftTabHost.getTabWidget().setEnabled(true);

		TabHost.TabSpec tabCalendar = mLeftTabHost.newTabSpec(TAB_CALENDAR_ID);
		tabCalendar.setIndicator(getString(R.string.topapp_calendar),
				getResources().getDrawable(R.drawable.ic_tab_calendar));
		Intent intent = new Intent(this, CalendarView.class);
		// Gives CalendarView a static reference to this activity before its tab activity is
		// created.
		CalendarView.tabMain = this;
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabCalendar.setContent(intent);
		mLeftTabHost.addTab(tabCalendar);

		TabHost.TabSpec tabPhoneBook = mLeftTabHost.newTabSpec(TAB_PHONEBOOK_ID);
		tabPhoneBook.setIndicator(getString(R.string.topapp_phonebook),
				getResources().getDrawable(R.drawable.ic_tab_phonebook));
		Intent intent2 = new Intent(this, PhonebookActivity.class);
		intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabPhoneBook.setContent(intent2);
		mLeftTabHost.addTab(tabPhoneBook);

		TabHost.TabSpec tabSetting = mLeftTabHost.newTabSpec(TAB_SETTING_ID);
		tabSetting.setIndicator(getString(R.string.top_setting),
				getResources().getDrawable(R.drawable.ic_tab_setting));
		Intent intent4 = new Intent(this, SettingView.class);
		intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabSetting.setContent(intent4);
		mLeftTabHost.addTab(tabSetting);

		// The calendar is the first left tab; its tag is recorded so the first change can destroy
		// it.
		mLeftTabHost.setCurrentTabByTag(TAB_CALENDAR_ID);
		m_preLeftTabTag = mLeftTabHost.getCurrentTabTag();

		mLeftTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Each left tab change hides the event overlay, destroys the previous tab's
				// activity, records the new tag and hides the keyboard.
				hideNewEventListView();
				mLocalActivityManager.destroyActivity(m_preLeftTabTag, true);
				m_preLeftTabTag = tabId;
				keyboardManager.hideSoftInputFromWindow(
					mLeftTabHost.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
	}

	/*******************************************************
	 * class	: TabMain.java
	 * method	: createTabSpec
	 * comment	:
	 *******************************************************/
	private TabHost.TabSpec createTabSpec(TabHost tabHost, String tagId) {
		// Builds a custom indicator view and content Intent for one right tab; an unknown tag
		// leaves the Intent without a target class.
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.tab_main_right_item, null);

		// 不必要なタブセパレータ色を透明に
		v.findViewById(R.id.tab_item_separator).setBackgroundColor(0);

		ImageView ivTabIcon = (ImageView)v.findViewById(R.id.tab_item_icon);
		ImageButton ibRefresh = (ImageButton)v.findViewById(R.id.btnRefresh);
		TextView textJp = (TextView)v.findViewById(R.id.tab_item_text_jp);
		TextView textEn = (TextView)v.findViewById(R.id.tab_item_text_en);

		// Album, memo and audio share AlbumPictureFolderView and are told apart only by IN_MODE;
		// binder also passes MEMO_LIST_ID but to BinderListActivity.
		String tagid = tagId;
		Intent intent = new Intent();

		if (TAB_SHARE_ID.equals(tagid)) {
			ivTabIcon.setImageResource(R.drawable.ic_tab_folder);
			ibRefresh.setVisibility(View.VISIBLE);
			textJp.setText(R.string.topapp_sharefolder);
			textEn.setText(R.string.tab_share_en);
			intent.setClass(this, ShareFolderView.class);
		}
		else if (TAB_CHAT_ID.equals(tagid)) {
			ivTabIcon.setImageResource(R.drawable.ic_tab_chat);
			ibRefresh.setVisibility(View.VISIBLE);
			textJp.setText(R.string.topapp_chat);
			textEn.setText(R.string.tab_chat_en);
			intent.setClass(this, ChatGroupListActivity.class);
			intent.putExtra("IN_MODE", ConstUtils.CHAT_LIST_ID);
		}
		else if (TAB_ALBUM_ID.equals(tagid)) {
			ivTabIcon.setImageResource(R.drawable.ic_tab_albums);
			ibRefresh.setVisibility(View.VISIBLE);
			textJp.setText(R.string.topapp_album);
			textEn.setText(R.string.tab_album_en);
			intent.setClass(this, AlbumPictureFolderView.class);
			intent.putExtra("IN_MODE", ConstUtils.ALBUM_LIST_ID);
		}
		else if (TAB_BINDER_ID.equals(tagid)) {
			ivTabIcon.setImageResource(R.drawable.ic_tab_binder);
			ibRefresh.setVisibility(View.VISIBLE);
			textJp.setText(R.string.top_binder);
			textEn.setText(R.string.tab_binder_en);
			intent.setClass(this, BinderListActivity.class);
			intent.putExtra("IN_MODE", ConstUtils.MEMO_LIST_ID);
		}
		else if (TAB_MEMO_ID.equals(tagid)) {
			ivTabIcon.setImageResource(R.drawable.ic_tab_text);
			ibRefresh.setVisibility(View.VISIBLE);
			textJp.setText(R.string.topapp_memo);
			textEn.setText(R.string.tab_memo_en);
			intent.setClass(this, AlbumPictureFolderView.class);
			intent.putExtra("IN_MODE", ConstUtils.MEMO_LIST_ID);
		}
		else if (TAB_AUDIO_ID.equals(tagid)) {
			ivTabIcon.setImageResource(R.drawable.ic_tab_recorder);
			ibRefresh.setVisibility(View.VISIBLE);
			textJp.setText(R.string.topapp_audio);
			textEn.setText(R.string.tab_audio_en);
			intent.setClass(this, AlbumPictureFolderView.class);
			intent.putExtra("IN_MODE", ConstUtils.AUDIO_LIST_ID);
		}
		else if (TAB_SEND_ID.equals(tagid)) {
			// Send, info and offline show no refresh button and no English label.
			ivTabIcon.setImageResource(R.drawable.ic_tab_uploadstatus);
			textJp.setText(R.string.tab_send);
			intent.setClass(this, UploadingFileList.class);
		}
		else if (TAB_INFO_ID.equals(tagid)) {
			ivTabIcon.setImageResource(R.drawable.ic_tab_info);
			textJp.setText(R.string.top_info);
			intent.setClass(this, InfoView.class);
		}
		else if (TAB_OFFLINE_ID.equals(tagid)) {
			ivTabIcon.setImageResource(R.drawable.ic_tab_folder_setting);
			textJp.setText(R.string.top_offline);
			intent.setClass(this, OfflineView.class);
		}

		// タブの右セパレータを表示
		v.findViewById(R.id.last_tab_item_tab_item_separator).setVisibility(View.VISIBLE);

		TabHost.TabSpec spec = tabHost.newTabSpec(tagId);
		spec.setIndicator(v);

		// Every content Intent gets CLEAR_TOP before being attached.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec.setContent(intent);
		return spec;
	}

	/*******************************************************
	 * class	: TabMain.java
	 * method	: createRightTabHost
	 * comment	:
	 *******************************************************/
	private void createRightTabHost() {
		// Adds nine tabs at indices 0 to 8; offline must stay last because the limiter handler
		// finds it at index 8.
		mRightTabHost = (TabHost)findViewById(R.id.rightTabHost);
		mRightTabHost.setup(mLocalActivityManager);
		mRightTabHost.getTabWidget().setEnabled(true);

		mRightTabHost.addTab(createTabSpec(mRightTabHost, TAB_SHARE_ID));
		mRightTabHost.addTab(createTabSpec(mRightTabHost, TAB_CHAT_ID));
		mRightTabHost.addTab(createTabSpec(mRightTabHost, TAB_ALBUM_ID));
		mRightTabHost.addTab(createTabSpec(mRightTabHost, TAB_BINDER_ID));
		mRightTabHost.addTab(createTabSpec(mRightTabHost, TAB_MEMO_ID));
		mRightTabHost.addTab(createTabSpec(mRightTabHost, TAB_AUDIO_ID));
		mRightTabHost.addTab(createTabSpec(mRightTabHost, TAB_SEND_ID));
		mRightTabHost.addTab(createTabSpec(mRightTabHost, TAB_INFO_ID));
		mRightTabHost.addTab(createTabSpec(mRightTabHost, TAB_OFFLINE_ID));

		// Share is the first right tab; its tag is recorded for the first change.
		mRightTabHost.setCurrentTabByTag(TAB_SHARE_ID);
		m_preRightTabTag = mRightTabHost.getCurrentTabTag();

		mRightTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Unlike the left listener, this one leaves the event overlay as it is.
				mLocalActivityManager.destroyActivity(m_preRightTabTag, true);
				m_preRightTabTag = tabId;
				keyboardManager.hideSoftInputFromWindow(
					mRightTabHost.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
	}

	/*******************************************************
	 * class	: TabMain.java
	 * method	: initAndbuttonClick
	 * comment	:
	 *******************************************************/
	private void initAndbuttonClick() {
		// The action bar is registered globally so other screens can reach it through CommHandler.
		MyActionBar actionBar = new MyActionBar(this);
		actionBar.initActionBar(true, true);
		actionBar.setUserName(AppCommon.getUserName());
		CommHandler.setActionBar(actionBar);

		actionBar.setOnMenuClickListener(new MenuClickListener() {
			public void OnClick(View v) {
				displayOptionsMenu(v);
			}
		});

		btnIconSeting = (Button)findViewById(R.id.btnIconSetting);
		// Toggles the left host and keeps the icon selection in step: left shown means the left
		// icon is selected.
		btnIconSeting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mLeftTabHost.getVisibility() == View.VISIBLE) {
					mLeftTabHost.setVisibility(View.GONE);
					ibIconLeft.setSelected(false);
					ibIconRight.setSelected(true);
				}
				else {
					mLeftTabHost.setVisibility(View.VISIBLE);
					ibIconLeft.setSelected(true);
					ibIconRight.setSelected(false);
				}
			}
		});

		// Shows the left host; in single-tab mode the icon pair gives way to the settings button
		// again.
		ibIconLeft = (ImageButton)findViewById(R.id.ibIconLeft);
		ibIconLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mLeftTabHost.setVisibility(View.VISIBLE);
				ibIconLeft.setSelected(true);
				ibIconRight.setSelected(false);
				if (isLeftSetting) {
					ibIconLeft.setVisibility(View.GONE);
					ibIconRight.setVisibility(View.GONE);
					btnIconSeting.setVisibility(View.VISIBLE);
				}
			}
		});

		ibIconRight = (ImageButton)findViewById(R.id.ibIconRight);
		ibIconRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mLeftTabHost.setVisibility(View.GONE);
				ibIconLeft.setSelected(false);
				ibIconRight.setSelected(true);
				if (isLeftSetting) {
					ibIconLeft.setVisibility(View.GONE);
					ibIconRight.setVisibility(View.GONE);
					btnIconSeting.setVisibility(View.VISIBLE);
				}
			}
		});

		// topStyle 0 starts with the left host hidden and the right icon selected.
		if (AppCommon.topStyle() == 0) {
			mLeftTabHost.setVisibility(View.GONE);
			ibIconLeft.setSelected(false);
			ibIconRight.setSelected(true);
		}
		else {
			ibIconLeft.setSelected(true);
			ibIconRight.setSelected(false);
		}

		// Registers the limiter handler for other code to trigger, then queues message 0 to apply
		// limits once; it runs after onCreate returns.
		if (! AppCommon.dispOffFunction()) {
			CommHandler.setChangeFuncHandler(mFunctionLimiterHandler);
			mFunctionLimiterHandler.sendEmptyMessage(0);
		}
	}

	/*******************************************************
	 * class	: TabMain.java
	 * method	: displayOptionsMenu
	 * comment	:
	 *******************************************************/
	private void displayOptionsMenu(View v) {
		// Final because the selection listener reads it to map a position back to a menu index.
		final List<DialogItemBean> menuItems = new ArrayList<DialogItemBean>();

		String curRightTag = mRightTabHost.getCurrentTabTag();
		// For these four right tabs the list is sent by reference as message what -2 to the
		// current screen's hard-key handler; with no handler registered the list stays empty.
		if (TAB_ALBUM_ID.equals(curRightTag) || TAB_AUDIO_ID.equals(curRightTag) ||
			TAB_MEMO_ID.equals(curRightTag) || TAB_SHARE_ID.equals(curRightTag)) {
			// アルバム・音声・メモ・共有画面ではメニュー項目を表示中の画面に作らせる
			if (CommHandler.getHardKeyHandler() != null) {
				Message message = new Message();
				message.what = -2;
				message.obj = menuItems;
				CommHandler.getHardKeyHandler().sendMessage(message);
			}
		}
		else {
			// Other tabs get fixed items 2, 4, 3 and 5; help (3) is left out when helpStyle is 2.
			menuItems.add(getMenuItem(2));
			menuItems.add(getMenuItem(4));
			if (AppCommon.helpStyle() != 2) {
				menuItems.add(getMenuItem(3));
			}
			menuItems.add(getMenuItem(5));
		}

		MyPopupMenu popup = new MyPopupMenu(this, v);
		popup.setmMenuItems(menuItems);
		popup.showPopupView();

		popup.setOnPopupSelectionListener(new OnPopupSelectionListener() {
			public void onSelection(int positon, long id) {
				// Maps the position back to the stored index, so gaps do not matter: with
				// helpStyle 2 the list is [2, 4, 5], and position 2 gives index 5, exit.
				menuItemSelected(TabMain.this, menuItems.get(positon).getIndex());
			}
		});
	}

	/*******************************************************
	 * class	: TabMain.java
	 * method	: getMenuItem
	 * comment	:
	 *******************************************************/
	private DialogItemBean getMenuItem(int menuIndex) {
		// Only the index is set for values outside the switch. For listed cases, icons are skipped
		// when PROVIDE_CODE is ENET.
		DialogItemBean menuItem = new DialogItemBean();
		menuItem.setIndex(menuIndex);

		// メニュー共通プロパティ
		switch (menuIndex) {
		case 2:
			// Cloud Message
			if (AppCommon.PROVIDE_CODE != PrivideId.ENET) {
				menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_menu_notifications));
			}
			menuItem.setItemName(getString(R.string.top_cloudmssage));
			break;

		case 3:
			// ヘルプ
			if (AppCommon.PROVIDE_CODE != PrivideId.ENET) {
				menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_help));
			}
			menuItem.setItemName(getString(R.string.top_help));
			// helpStyle 1 keeps the help item but disables it.
			if (AppCommon.helpStyle() == 1) {
				menuItem.setEnabled(false);
			}
			break;

		case 4:
			// アップロード
			if (AppCommon.PROVIDE_CODE != PrivideId.ENET) {
				menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_upload));
			}
			// The label reflects the current state: when uploads are stopped the item offers
			// start, otherwise stop.
			if (UploadThread.IS_UPLOAD_STOP) {
				menuItem.setItemName(getString(R.string.top_upload_start));
			}
			else {
				menuItem.setItemName(getString(R.string.top_upload_stop));
			}
			break;

		case 5:
			// 終了
			if (AppCommon.PROVIDE_CODE != PrivideId.ENET) {
				menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
			}
			menuItem.setItemName(getString(R.string.top_end));
			break;

		case 10:
			// ソート
			if (AppCommon.PROVIDE_CODE != PrivideId.ENET) {
				menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_sort_alphabetically));
			}
			menuItem.setItemName(getString(R.string.sort));
			break;
		}

		return menuItem;
	}

	/*******************************************************
	 * class	: TabMain.java
	 * method	: menuItemSelected
	 * comment	:
	 *******************************************************/
	private void menuItemSelected(Context context, int menuIndex) {
		switch (menuIndex) {
		case 2:
			// Cloud Message起動
			Intent intent = new Intent(context, CloudMessageActivity.class);
			context.startActivity(intent);
			break;

		case 3:
			// Opens help externally or in HelpView; an exception from the external start is
			// ignored, so the selection then does nothing.
			if (AppCommon.helpStartByIntent()) {
				try {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.help-portal.example/help/"));
					context.startActivity(intent);
				} catch (Exception ex) {}
			}
			else {
				intent = new Intent(context, HelpView.class);
				intent.putExtra("LOAD_URL", "http://www.help-portal.example/help/");
				context.startActivity(intent);
			}
			break;

		case 4:
			// アップロードの開始・停止
			if (UploadThread.IS_UPLOAD_STOP) {
				if (! CommShowDialog.isNetworkConnected(context)) {
					Toast.makeText(context, R.string.network_errmsg, Toast.LENGTH_LONG).show();
					return;
				}
				HandleService.startUploadThread(false);
			}
			else {
				HandleService.stopUploadThread(false);
				// After stopping, null makes displayCapacity show the stopped message.
				displayCapacity(null);
			}
			break;

		case 5:
			// アプリ終了
			ActivityManager.clearActivty();
			break;

		default:
			// その他のメニュー
			if (CommHandler.getHardKeyHandler() != null) {
				Message message = new Message();
				message.what = menuIndex;
				CommHandler.getHardKeyHandler().sendMessage(message);
			}
			break;
		}
	}

	/*******************************************************
	 * class	: TabMain.java
	 * method	: displayCapacity
	 * comment	:
	 *******************************************************/
	public static void displayCapacity(String capacityInfo) {
		// Does nothing when no storage label is registered; null shows the stopped message instead
		// of capacity text.
		if (textViewStorage != null) {
			// ストレージ残量の表示
			if (capacityInfo != null) {
				// 取得できた場合
				textViewStorage.setText(capacityInfo);
			}
			else {
				// 停止中の場合
				textViewStorage.setText(R.string.upload_stop_msg);
			}
		}
	}

	/*******************************************************
	 * class	: TabMain.java
	 * method	: onActivityResult
	 * comment	: カメラ・ビデオカメラからの画像保存
	 *******************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 4 and 5 notify the hard-key handler (what -1, arg1 1) for code 5 or results 404
		// and 409, then delete temp files behind a dialog.
		if (requestCode == 4
				|| requestCode == 5) {
			if (CommHandler.getHardKeyHandler() != null
					&& (requestCode == 5
					|| resultCode == 404
					|| resultCode == 409)) {
				Message message = new Message();
				message.what = -1;
				message.arg1 = 1;
				CommHandler.getHardKeyHandler().sendMessage(message);
			}

			// A dialog is shown only if none is already showing.
			if (m_dlgProg == null) {
				m_dlgProg = ProgressDialog.show(this, null, getString(R.string.proc_unload), true, false);
			}
			new TempFileDelThread().start();
		}
		else if (requestCode == 1
				|| requestCode == 2
				|| requestCode == 3) {
			// カメラ起動から戻った場合
			if (m_dlgProg == null) {
				m_dlgProg = ProgressDialog.show(this, null, getString(R.string.proc_save), true, false);
			}

			// Clears the previous path so a failed search below leaves an empty path, not a stale
			// one.
			mImagePath = "";
			mRequestCode = requestCode;
			mResultCode = resultCode;
			mResultData = data;
			new CameraFileSaveThread().start();
		}
	}

	/*******************************************************
	 * class	: TabMain.java
	 * method	: mFunctionLimiterHandler
	 * comment	: 機能制限ハンドラ
	 *******************************************************/
	@SuppressLint("HandlerLeak")
	private Handler mFunctionLimiterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Applies preference flags to the left tabs by index and counts the ones left visible.
			TabWidget lTabWidget = mLeftTabHost.getTabWidget();
			// 左Tabフィーチャ制御
			int leftVisibleTabCnt = 0;
			for (int lt = 0; lt < lTabWidget.getChildCount(); lt++) {
				if (isFuncLimiter(true, lt)) {
					lTabWidget.getChildAt(lt).setVisibility(View.GONE);
				}
				else {
					lTabWidget.getChildAt(lt).setVisibility(View.VISIBLE);
					leftVisibleTabCnt++;
				}
			}

			// If the current tab was hidden, the first visible tab becomes current; setCurrentTab
			// fires the change listener, and the tag is then recorded again.
			if (mLeftTabHost.getCurrentTabView().getVisibility() == View.GONE) {
				// 表示されているタブが制御不可になった場合はカレントを戻す
				for (int lt = 0; lt < lTabWidget.getChildCount(); lt++) {
					if (lTabWidget.getChildAt(lt).getVisibility() == View.VISIBLE) {
						mLeftTabHost.setCurrentTab(lt);
						m_preLeftTabTag = mLeftTabHost.getCurrentTabTag();
						break;
					}
				}
			}

			// The settings tab (index 2) is never limited, so the count is at least 1; with
			// calendar and phonebook both disabled it is exactly 1, and the left host collapses
			// behind the settings button.
			if (leftVisibleTabCnt == 1) {
				mLeftTabHost.setVisibility(View.GONE);
				ibIconLeft.setVisibility(View.GONE);
				ibIconRight.setVisibility(View.GONE);
				btnIconSeting.setVisibility(View.VISIBLE);
				isLeftSetting = true;
			}
			else {
				// Otherwise the icon selection follows the left host's current visibility.
				if (mLeftTabHost.getVisibility() == View.VISIBLE) {
					ibIconLeft.setSelected(true);
					ibIconRight.setSelected(false);
				}
				else {
					ibIconLeft.setSelected(false);
					ibIconRight.setSelected(true);
				}
				ibIconLeft.setVisibility(View.VISIBLE);
				ibIconRight.setVisibility(View.VISIBLE);
				btnIconSeting.setVisibility(View.GONE);
				isLeftSetting = false;
			}

			// 右Tabフィーチャ制御
			TabWidget rTabWidget = mRightTabHost.getTabWidget();
			for (int rt = 0; rt < rTabWidget.getChildCount(); rt++) {
				// Index 8 is the offline tab: visible only when OFFLINE is set and a config exists
				// that does not disable offline; it is enabled only if offline is disabled for the
				// personal or share folder.
				if (rt == 8) {
				    // オフライン設定タブ処理
					if (AppCommon.OFFLINE && OfflineService.getOfflineConfig() != null
							&& !OfflineService.getOfflineConfig().isDisableOffline()) {
						rTabWidget.getChildAt(rt).setVisibility(View.VISIBLE);
						if (OfflineService.getOfflineConfig().isDisableOfflineMyFolder()
								|| OfflineService.getOfflineConfig().isDisableOfflineShareFolder()) {
							rTabWidget.getChildAt(rt).setEnabled(true);
						}
						else {
							rTabWidget.getChildAt(rt).setEnabled(false);
						}
					}
					else {
						rTabWidget.getChildAt(rt).setVisibility(View.GONE);
					}
				}
				else {
					// Indices 6 and 7 (send, info) always pass isFuncLimiter and stay visible.
					if (isFuncLimiter(false, rt)) {
						rTabWidget.getChildAt(rt).setVisibility(View.GONE);
					}
					else {
						rTabWidget.getChildAt(rt).setVisibility(View.VISIBLE);
					}
				}
			}

			//表示されているタブが制御不可になった場合はカレントを戻す
			if (mRightTabHost.getCurrentTabView().getVisibility() == View.GONE
					|| ! mRightTabHost.getCurrentTabView().isEnabled()) {
				for (int rt = 0; rt < rTabWidget.getChildCount(); rt++) {
					if (rTabWidget.getChildAt(rt).getVisibility() == View.VISIBLE) {
						mRightTabHost.setCurrentTab(rt);
						m_preRightTabTag = mRightTabHost.getCurrentTabTag();
						break;
					}
				}
			}
		}
	};

	/*******************************************************
	 * class	: TabMain.java
	 * method	: CameraFileSaveThread
	 * comment	: カメラで保存されたファイルのパスを取得する
	 *******************************************************/
	private class CameraFileSaveThread extends Thread {
		public void run() {
			// Prefers the URI kept by CameraManagerByIntent and falls back to the result Intent's
			// data; a failed search is ignored, leaving mImagePath empty.
			Uri imageUri = CameraManagerByIntent.getImageFileUri();
			if (imageUri == null && mResultData != null && mResultData.getData() != null) {
				// 取得できない場合は戻りIntentのデータを使う
				imageUri = mResultData.getData();
			}
			try {
				mImagePath = CameraManagerByIntent.seachSavedFile(mRequestCode, imageUri);
			}
			catch (Exception ex) {}
			m_notify_handler.post(run_procSaveFileFinished);
		}
	}

	/*******************************************************
	 * class	: TabMain.java
	 * method	: run_procSaveFileFinished
	 * comment	: カメラから保存された画像ファイルの検索完了後の実処理
	 *******************************************************/
	final Runnable run_procSaveFileFinished = new Runnable() {
		// Runs on the main thread after CameraFileSaveThread. Trace: camera (1) OK with
		// PIC_COMMENT opens AlbumPageView (2); that returning not OK relaunches the camera (1);
		// cancelling the camera deletes the file and ends the loop.
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			if (mResultCode != RESULT_OK) {
				if (mRequestCode == 2) {
					// カメラ起動
					ActivityManager.isEnterNewApp = true;
					try {
						Intent intent = CameraManagerByIntent.getStartCameraIntent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(intent, 1);
					}
					catch (Exception ex) {
						ex.printStackTrace();
						ActivityManager.isEnterNewApp = false;
						Toast.makeText(TabMain.this, ex.toString(), Toast.LENGTH_SHORT).show();
					}
				}
				else {
					// キャンセルしたファイルは削除する
					CameraManagerByIntent.delLocalFile(mImagePath);
					Utility.deleteFile(CameraManagerByIntent.getFileSavePath());
				}
			}
			else {
				if (AppCommon.PIC_COMMENT
						&& mRequestCode == 1) {
					if (! "".equals(mImagePath)) {
						// The image is saved only when a path was found; the false flag differs
						// from the non-comment save below.
						CameraManagerByIntent.savePicture(mImagePath, false);
					}
					// コメント付きカメラ画像の場合
					Intent intent = new Intent(TabMain.this, AlbumPageView.class);
					intent.putExtra("SDCARD", true);
					intent.putExtra("IN_CAMERA", true);
					startActivityForResult(intent, 2);
				}
				else if (mRequestCode == 3
						|| mRequestCode == 1) {
					// 撮影されたビデオ・写真を保存する
					if ("".equals(mImagePath)) {
						CameraManagerByIntent.savePicture();
					}
					else {
						CameraManagerByIntent.savePicture(mImagePath, true);
					}

					// 続けて撮影する
					try {
						if (mRequestCode == 3) {
							// 動画
							Intent intent = CameraManagerByIntent.getStartCameraIntent(
									MediaStore.ACTION_VIDEO_CAPTURE);
							startActivityForResult(intent, 3);
						}
						else {
							// カメラ
							Intent intent = CameraManagerByIntent.getStartCameraIntent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(intent, 1);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	};

	/*******************************************************
	 * class	: TabMain.java
	 * method	: TempFileDelThread
	 * comment	: 一時フォルダーのファイル削除を非同期処理で行うThread
	 *******************************************************/
	private class TempFileDelThread extends Thread {
		/**
		 * Deletes the temp folder off the main thread, then posts the dismissal to it.
		 */
		public void run() {
			Utility.deleteDirOrFiles(bean.getPathTemp());
			m_notify_handler.post(run_procDelFileFinished);
		}
	}

	/*******************************************************
	 * class	: TabMain.java
	 * method	: run_procDelFileFinished
	 * comment	: 一時フォルダの処理が完了した場合の処理
	 *******************************************************/
	final Runnable run_procDelFileFinished = new Runnable() {
		public void run() {
			// Dismisses and nulls the dialog so a later result may show a new one.
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
		}
	};

	/*******************************************************
	 * class	: TabMain.java
	 * method	: isFuncLimiter
	 * comment	:
	 *******************************************************/
	private boolean isFuncLimiter(boolean isLeftTab, int childIndex) {
		// Reads a fresh CommPreferences on each call. Unlisted indices return false: left 2
		// (settings) and right 6 to 8, so those tabs are never limited here.
		boolean ret = false;
		CommPreferences sharePrefs = new CommPreferences(getApplicationContext());
		if (isLeftTab) {
			if (childIndex == 0) {
				ret = sharePrefs.isFuncDisable(sharePrefs.getFuncCalendar());
			}
			else if (childIndex == 1) {
				ret = sharePrefs.isFuncDisable(sharePrefs.getFuncPBookAndGroup());
			}
		}
		else {
			if (childIndex == 0) {
				ret = sharePrefs.isFuncDisable(sharePrefs.getFuncShare());
			}
			else if (childIndex == 1) {
				ret = sharePrefs.isFuncDisable(sharePrefs.getFuncChat());
			}
			else if (childIndex == 2) {
				ret = sharePrefs.isFuncDisable(sharePrefs.getFuncAlbum());
			}
			else if (childIndex == 3) {
				ret = sharePrefs.isFuncDisable(sharePrefs.getFuncBinder());
			}
			else if (childIndex == 4) {
				ret = sharePrefs.isFuncDisable(sharePrefs.getFuncMemo());
			}
			else if (childIndex == 5) {
				ret = sharePrefs.isFuncDisable(sharePrefs.getFuncRecord());
			}
		}
		return ret;
	}
	public void showNewEventListView() {
		// Looks the overlay up again, shows it and binds a new NCEventListView to its list.
		eventview = (LinearLayout)findViewById(R.id.eventListView);
		eventview.setVisibility(View.VISIBLE);
		
		NCEventListView eventListView = new NCEventListView(this);
		eventListView.eventListView = (ExpandableListView)eventview.findViewById(R.id.expandableListView);
		
		Button cancelBtn = (Button)eventview.findViewById(R.id.nc_cancelBtn);
		// Cancel only hides the overlay; each call sets a new listener in place of the old one.
		cancelBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				eventview.setVisibility(View.GONE);
			}
		});
	
		// Copies the calendar's selected date into NCEventListView's static fields, which must
		// happen before InitCreate reads them.
		NCEventListView.currentDay = CalendarView.currentDay;
		NCEventListView.currentMonth = CalendarView.currentMonth;
		NCEventListView.currentYear = CalendarView.currentYear;
		
		eventListView.InitCreate();
	}
	
	public static void hideNewEventListView() {
		// Static so the left tab listener can call it; relies on eventview having been set in
		// onCreate.
		eventview.setVisibility(View.GONE);
	}
}
