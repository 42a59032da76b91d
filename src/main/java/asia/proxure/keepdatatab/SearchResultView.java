/*
 * Shows the results of a server file search and lets the user open folders from them and open,
 * rename, delete, lock, copy, paste or bookmark files. onCreate and onNewIntent read the query,
 * then fillList starts FileListReadThread, which either runs the server search or reads one
 * folder, turns the entries into items, sorts them and slices out a page of 50 through
 * PageDaoImpl. Finished reads are posted to the UI thread as run_procServerReadFinished or
 * run_procServerReadError, which refresh the list or grid adapter and the page buttons. Background
 * threads and UI callbacks share items, currentList, pageDao, currentFolderId and the folderLayer
 * stack. Going into a folder pushes the current id onto folderLayer, and the parent pseudo-item
 * pops it.
 */
package asia.proxure.keepdatatab;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.ListComparator;
import asia.proxure.keepdatatab.util.PageDaoImpl;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import jp.co.zalrotia.R;

/**
 * Uses BaseListActivity so that getListView and setListAdapter drive list mode; the album grid is
 * a separate widget that is shown instead when displayMode is 1.
 */
public class SearchResultView extends BaseListActivity {
	/**
	 * Display name of the parent pseudo-item. viewFolderList and the error runnable match items
	 * against it by name only.
	 */
	private String PARENT_FOLDER = ""; // 上位ﾌｫﾙﾀﾞ表示名
	/**
	 * Starts equal to searchPath. While the two are equal the screen is in search mode: the server
	 * search runs, full paths are shown and the hit count is displayed. Otherwise a single folder
	 * is listed.
	 */
	private String currentFolderId = ""; // 現在表示中のﾌｫﾙﾀﾞﾊﾟｽ
	/**
	 * Set once at least one file, not only folders, enters items. The sort dialog offers size,
	 * date and creator orders only when it is true.
	 */
	private boolean hasFileFlg = false; // 表示中のﾌｧｲﾙｻｲｽﾞ等表示ﾌﾗｸﾞ

	private CommCoreSubUser netSubUser; // 共通操作hndﾗ
	private PageDaoImpl pageDao = null; // ﾍﾟｰｼﾞﾝｸﾞﾃﾞｰﾀの管理
	/**
	 * Copy of fillList's argument, read later by changeDisplayFileList to choose between a new
	 * pager and a reused one, and by the error runnable to decide whether to undo navigation.
	 */
	private boolean isNewPageDao = false; // ﾍﾟｰｼﾞﾝｸﾞﾃﾞｰﾀ生成時　true

	/**
	 * Holds every entry of the current result. oldItems keeps the previous list so that a failed
	 * folder read can put it back.
	 */
	private List<PictureFolderStatus> items = null; // 全ﾘｽﾄﾃﾞｰﾀ
	private List<PictureFolderStatus> oldItems = null;
	// 表示状態ﾘｽﾄ
	private List<PictureFolderStatus> currentList = null;
	private ShareFolderAdapter lAdapter = null; // リストﾃﾞｰﾀｱﾀﾞﾌﾟﾀｰ
	private GridViewAdapter gAdapter = null; // ｱﾙﾊﾞﾑﾃﾞｰﾀｱﾀﾞﾌﾟﾀｰ
	/**
	 * 0 shows the list view, 1 shows the album grid.
	 */
	private int displayMode = 0; // 現在の表示モード
	/**
	 * Error code written by the read thread and read by run_procServerReadError, which resets it
	 * to 0 after handling it.
	 */
	private int result = 0; // ｻﾌﾞｽﾚｯﾄﾞのｴﾗｰｺｰﾄﾞ
	/**
	 * Created only when null and dismissed and nulled by the finish runnables, so overlapping
	 * operations share one progress dialog.
	 */
	private ProgressDialog m_dlgProg = null; // 汎用通信ﾌﾟﾛｸﾞﾚｽ
	/**
	 * Built on the UI thread when the activity is constructed, so runnables posted from worker
	 * threads run on the UI thread.
	 */
	final Handler m_notify_handler = new Handler();
	/**
	 * Folder ids visited before the current one. Entering a folder pushes, and choosing the parent
	 * item pops.
	 */
	private Stack<String> folderLayer = new Stack<String>(); // 階層保存
	/**
	 * Name of the item last passed to viewFolderList. The error runnable compares it with
	 * PARENT_FOLDER to undo a failed move up.
	 */
	private String m_FolderName = ""; // 開こうとするﾌｫﾙﾀﾞ名保持

	private AppBean bean; // 共通変数
	private CommPreferences sharePrefs; // 共通設定param
	private ListView listView; // 一覧表示
	private GridView gridView; // ｱﾙﾊﾞﾑ表示
	private ImageButton iBtnPrePage; // 前頁ﾎﾞﾀﾝ
	private ImageButton iBtnNextPage; // 次頁ﾎﾞﾀﾝ
	private TextView txtPageInfo; // Pg情報

	private boolean isReadOnlyUser = false; // 閲覧ﾕｰｻﾞｰﾌﾗｸﾞ（ﾌｫﾙﾀﾞ共通）
	/**
	 * Cleared and refilled with one entry, keyed by the folder shown at that moment, whenever a
	 * shortcut resolves to a folder. Going back to that folder restores its read-only flag.
	 */
	private HashMap<String, Boolean> hmReadOnly = new HashMap<String, Boolean>(); // 閲覧権限の保持（改廃ﾌｫﾙﾀﾞ開く用）
	/**
	 * True from opening a shortcut folder until the next read. While it is true, a 404 on the
	 * folder read is reported as an error instead of being shown as an empty folder.
	 */
	private boolean isShortCutFolder = false; // ｼｮｰﾄｶｯﾄﾌｫﾙﾀﾞ時戻り処理用
	private Button btnPaste;
	private String searchPath = "";
	private String searchKey = "";
	/**
	 * Sent to the server as "?type=key" together with searchKey. doSearch sets it to "filename" or
	 * "authname" before a new search.
	 */
	private String searchType = "";
	private TextView txtSeachRetNoData;
	/**
	 * Folders whose ids are prefix-matched against each listed entry to mark it read-only. It is
	 * filled only when the search starts at the share root and stays empty elsewhere.
	 */
	private List<PictureFolderStatus> mReadOnlyBusyoList; // 閲覧権限設置部署リスト(閲覧権限保持ユーザー用)

	/**
	 * 共通work□汎用情報をｾｯﾄ
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// タイトル無し
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout holds the list, the grid, the no-data text, the page controls and the paste
		// button that are looked up below.
		setContentView(R.layout.search_result_list);

		final Intent intent = getIntent();
		// The search text comes from the standard search intent. The path, the type and the
		// permission data come from its app-data bundle.
		this.searchKey = intent.getStringExtra(SearchManager.QUERY);
		Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
		// Without app data, searchPath and searchType stay empty strings.
		if (appData != null) {
			searchPath = appData.getString("SEACH_PATH");
			searchType = appData.getString("SEACH_TYPE");
			mReadOnlyBusyoList = new ArrayList<PictureFolderStatus>();
			// At the share root, permissions come per department from the wrapped list. Below it,
			// one read-only flag covers the whole search.
			if ("/SHAREFOLDER/".equals(searchPath)) {
				final FileInfoListWrapper busyoWrapper = (FileInfoListWrapper) appData
						.get("SERCH_BUSYOLIST");
				mReadOnlyBusyoList = busyoWrapper.getReadOnlyBusyoList();
			} else {
				isReadOnlyUser = appData
						.getBoolean("SERCH_READONLY");
			}
		}
		// 戻り先folderID設定（共有ﾌｫﾙﾀﾞ名）
		PARENT_FOLDER = getString(R.string.parent_folder);
		// Making the current folder equal to the search root makes the first load a search instead
		// of a folder listing.
		currentFolderId = searchPath;

		listView = getListView();
		listView.setItemsCanFocus(true);
		// Multiple choice mode is set, although this screen hides the adapter checkboxes.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		gridView = (GridView) findViewById(R.id.albummGridview);

		txtSeachRetNoData = (TextView) findViewById(R.id.txtSeachRetNoData);
		txtSeachRetNoData.setVisibility(TextView.GONE);

		// 画面表示ﾓｰﾄﾞ
		displayMode = CommHandler.getDisplayMode();
		// The starting mode comes from the shared handler so that this screen matches the mode
		// used elsewhere.
		if (displayMode == 0) {
			gridView.setVisibility(GridView.GONE);
			listView.setVisibility(ListView.VISIBLE);
		} else {
			gridView.setVisibility(GridView.VISIBLE);
			listView.setVisibility(ListView.GONE);
		}
		// ActionBarを使用
		doButtonAction();
		bean = (AppBean) getApplication();
		sharePrefs = new CommPreferences(getApplicationContext());

		netSubUser = new CommCoreSubUser(this);
		// currentList must exist before initAdapter, since both adapters are built over it.
		currentList = new ArrayList<PictureFolderStatus>();
		initAdapter();

		// ﾈｯﾄﾜｰｸﾁｪｯｸ
		if (CommShowDialog.isNetworkConnected(this) == false) {
			CommShowDialog.netWorkDialog(this);
		} else {
			fillList(true);
		}
	}

	@Override
	public void onNewIntent(final Intent intent) {
		// A new search from the system search box. The folder being viewed becomes the new search
		// root, so currentFolderId equals searchPath and the read thread runs a search there.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// Stops the adapters' thumbnail threads before their data is replaced.
			endThumbnail();
			// 表示を閉じる
			txtSeachRetNoData.setVisibility(TextView.GONE);
			searchPath = currentFolderId;
			searchKey = intent.getStringExtra(SearchManager.QUERY);
			if (CommShowDialog.isNetworkConnected(this) == false) {
				CommShowDialog.netWorkDialog(this);
			} else {
				fillList(true);
			}
		}
	}

	/**
	 * ボタン等操作時アクションﾊﾝﾄﾞﾗ
	 */
	private void doButtonAction() {
		// ActionBarを使用
		final MyActionBar actionBar = new MyActionBar(SearchResultView.this);
		// The action bar's menu button opens the sort, search and close menu built in
		// displayOptionsMenu.
		actionBar.initActionBar(true, false);
		actionBar.setUserName(AppCommon.getUserName());
		actionBar.setOnMenuClickListener(new MyActionBar.MenuClickListener() {
			@Override
			public void OnClick(final View v) {
				displayOptionsMenu(v);
			}
		});
		// 画面表示切替
		final ImageButton iBtnList = (ImageButton) findViewById(R.id.iBtnList);
		final ImageButton iBtnIconList = (ImageButton) findViewById(R.id.iBtnIconList);
		iBtnList.setSelected(true);
		iBtnIconList.setSelected(false);
		iBtnList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Switching mode only changes which view is visible and pushes currentList to its
				// adapter. No server read is made.
				displayMode = 0;
				changeDisplayByMode();
				iBtnList.setSelected(true);
				iBtnIconList.setSelected(false);
			}
		});
		iBtnIconList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				displayMode = 1;
				changeDisplayByMode();
				iBtnList.setSelected(false);
				iBtnIconList.setSelected(true);
			}
		});
		// ページング
		iBtnPrePage = (ImageButton) findViewById(R.id.ibtnPrePage);
		// Both page buttons start disabled. setButtonEnabled enables them once the page count is
		// known.
		iBtnPrePage.setEnabled(false);
		iBtnPrePage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The pager moves first. ListPaging then re-slices currentList on a thread and
				// refreshes the screen.
				pageDao.prePage();
				ListPaging();
			}
		});
		iBtnNextPage = (ImageButton) findViewById(R.id.ibtnNextPage);
		iBtnNextPage.setEnabled(false);
		iBtnNextPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				pageDao.nextPage();
				ListPaging();
			}
		});

		txtPageInfo = (TextView) findViewById(R.id.txtPageInfo);
		// The page label becomes clickable only when there is more than one page.
		txtPageInfo.setEnabled(false);
		txtPageInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// ﾍﾟｰｼﾞ移動ﾀﾞｲｱﾛｸﾞの起動
				startPageSelectDialog();
			}
		});
		// ﾍﾟｰｽﾄﾎﾞﾀﾝ
		btnPaste = (Button) findViewById(R.id.btnPaste);
		btnPaste.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// コピー対象の確認
				if (FilesCopyThread.getCopyList().size() == 0) {
					// An empty copy list makes a tap simply hide the stale paste button.
					btnPaste.setVisibility(View.GONE);
				} else {
					if (CommShowDialog.isNetworkConnected(SearchResultView.this) == false) {
						CommShowDialog.netWorkDialog(SearchResultView.this);
						return;
					}
					final AlertDialog.Builder pasteBuilder = new AlertDialog.Builder(
							SearchResultView.this);
					pasteBuilder.setTitle(R.string.btn_paste);
					pasteBuilder.setMessage(R.string.pastes_message);
					// Inside the share folder the user chooses between pasting with or without
					// edit permission. Elsewhere OK always pastes without it.
					if (isShareFolderFile()) {
						pasteBuilder.setPositiveButton(
								R.string.btn_paste_hasEdit,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int whichButton) {
										startPaste(true);
									}
								});
						pasteBuilder.setNeutralButton(
								R.string.btn_paste_noEdit,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int whichButton) {
										startPaste(false);
									}
								});
					} else {
						pasteBuilder.setPositiveButton(
								ResouceValue.btnComOK(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int whichButton) {
										startPaste(false);
									}
								});
					}
					pasteBuilder.setNegativeButton(
							ResouceValue.btnComCancel(), null);
					pasteBuilder.create().show();
				}

			}
		});
	}

	private void startPaste(final boolean editPermission) {
		// Pastes FilesCopyThread's static copy list into the folder shown. When the copy ends, the
		// paste button is hidden if the list was emptied, and the list is reloaded while the pager
		// is kept.
		final FilesCopyThread filesCopy = new FilesCopyThread(SearchResultView.this);
		filesCopy.setThreadEndListener(new FilesCopyThread.OnThreadEndListener() {
			@Override
			public void onThreadEndListener(final int resultFlg) {
				if (FilesCopyThread.getCopyList().size() == 0) {
					btnPaste.setVisibility(View.GONE);
				}
				fillList(false);
			}
		});
		filesCopy.commFilesCopy(currentFolderId, editPermission, items);
	}

	/**
	 * ﾌｫﾙﾀﾞ内のﾌｧｲﾙﾍﾞｰｽ一覧をｻｰﾊﾞｰから再取得する
	 *
	 * @param isNewPageDao
	 *            trueの場合 ﾍﾟｰｼﾞﾝｸﾞﾃﾞｰﾀを新規生成する
	 */
	private void fillList(final boolean isNewPageDao) {
		// Cleared here and set again by changeDisplayFileList when a file is added.
		hasFileFlg = false;
		this.isNewPageDao = isNewPageDao;
		// Does nothing while no user id is set: no dialog is shown and no thread is started.
		if (!"".equals(AppCommon.getUserId())) {
			// Clears the shared cancel flag so that a cancel from an earlier request does not stop
			// this read.
			CommCoreSubUser.isCancelFlg = false;
			// 汎用創成
			if (m_dlgProg == null) {
				final CommShowDialog dialog = new CommShowDialog(this);
				m_dlgProg = dialog.showProgDialog(0, false);
			}
			// result is cleared so that the error runnable only sees a code from this read.
			result = 0;
			final FileListReadThread fListRead = new FileListReadThread();
			fListRead.start();
		}
	}

	/**
	 * 表示中のﾌｧｲﾙ一覧変更
	 *
	 * @param netList
	 */
	@SuppressWarnings("unchecked")
	private void changeDisplayFileList(
			final List<CommFolderStatusHDP> netList, final boolean isSearch) {

		// Outside the search root a parent pseudo-item is added first. Search results never get
		// one. Entries are appended to items, so several handler messages during one search add
		// up.
		if (!currentFolderId.equals(searchPath)) {
			final PictureFolderStatus item = new PictureFolderStatus();
			item.setName(PARENT_FOLDER);
			item.setFolderType(PictureFolderStatus.FolderType.PARENT_FOLDER);
			items.add(item);
		}

		// ﾒﾓ用・ﾁｬｯﾄ用ﾌｫﾙﾀﾞを除外する
		for (CommFolderStatusHDP netItem : netList) {
			// Gives a file the id of its parent folder and a folder its own id. For example,
			// "/a/b/c" as a folder gives "/FOLDER/a/b" plus "/c", which is "/FOLDER/a/b/c". "/c"
			// gives "/FOLDER/" plus "c".
			String folderId = getFolderIdByFullPath(netItem.getFullPath());
			if (netItem.isFolder() == true) {
				if (folderId.endsWith("/"))
					folderId += netItem.getName();
				else {
					folderId += "/" + netItem.getName();
				}
			}
			// Skips memo folders and anything under a ".CHAT." path segment. The appended "/" lets
			// a final ".CHAT." segment match as well, for example "/FOLDER/x/.CHAT." becomes
			// "/FOLDER/x/.CHAT./". For files the id tested is the parent folder, so files inside
			// such folders are dropped too.
			if (folderId.startsWith("/FOLDER/.MEMO.")
					|| (("".concat(folderId)).concat("/").contains("/.CHAT./")) == true)
				continue;

			final PictureFolderStatus item = new PictureFolderStatus();
			if (netItem.isFolder() == true) {// 対象がﾌｫﾙﾀﾞの場合
				// The flag is first copied from isReadOnlyUser, then forced to true when the
				// folder id begins with any listed department folder id. The match is a plain
				// string prefix test.
				item.setFolderValues(getApplicationContext(), netItem);
				item.setParentFolderId(getFolderIdByFullPath(netItem
						.getFullPath()));
				// 表示中のﾌｫﾙﾀﾞが共有時に閲覧ﾕｰｻﾞｰか否かの設定
				item.setReadOnlyUser(isReadOnlyUser);
				// 閲覧権限設置部署リストをループ。
				for (int i = 0; i < mReadOnlyBusyoList.size(); i++) {
					if (item.getFolderId().startsWith(mReadOnlyBusyoList.get(i).getFolderId())) {
						item.setReadOnlyUser(true);
						break;
					}
				}
				items.add(item);
			} else {
				// ﾊﾞｯｸｱｯﾌﾟﾌｫﾙﾀﾞ内の同期制御ﾌｧｲﾙは表示しない
				if (isBackFolderFile(netItem.getFullPath())
						&& ".SyncCtrl".equals(netItem.getName()))
					continue;

				item.setFileValues(netItem, getFolderIdByFullPath(netItem
						.getFullPath()));
				// ﾌｧｲﾙでも設定を行う
				item.setReadOnlyUser(isReadOnlyUser);
				// 閲覧権限設置部署リストをループ。
				for (int i = 0; i < mReadOnlyBusyoList.size(); i++) {
					// Files are matched by their parent folder id, because a file's own id is not
					// a folder path.
					if (item.getParentFolderId().startsWith(mReadOnlyBusyoList.get(i).getFolderId())) {
						item.setReadOnlyUser(true);
						break;
					}
				}
				items.add(item);
				hasFileFlg = true;
			}

		}

		// Sorts with the saved sort id, so each reload keeps the order the user last chose.
		Collections.sort(items, new ListComparator.FileList("",
				sharePrefs.getSortId()));

		// A new pager with 50 entries per page starts paging over. Otherwise the existing pager
		// gets the new list through initList, so fillList(false) callers such as rename or delete
		// reuse the same pager object.
		if (isNewPageDao) {
			pageDao = new PageDaoImpl(items, 50);
		} else {
			pageDao.initList(items);
		}

		// 現在ﾍﾟｰｼﾞ分のみを表示状態ﾘｽﾄに格納する
		currentList = new ArrayList<PictureFolderStatus>();
		// The empty list made on the line above is replaced at once by the pager's current page.
		currentList = (List<PictureFolderStatus>) pageDao.getCurrentList();
	}

	/**
	 * 選択ﾌｫﾙﾀﾞ下に移動する（改廃・共有特殊処理使用）
	 *
	 * @param selectItem
	 */
	private void viewFolderList(final PictureFolderStatus selectItem) {
		// Every path through this method ends in fillList(true), so the pager is rebuilt even when
		// an item that is not a folder was passed.
		if (CommShowDialog.isNetworkConnected(this) == false) {
			CommShowDialog.netWorkDialog(this);
		} else {
			// 下位ﾌｫﾙﾀﾞ名を取得する
			m_FolderName = selectItem.getName();
			// Matched by display name: any item named like the parent label counts as a move up.
			if (m_FolderName.equals(PARENT_FOLDER)) // 1階層移動
			{
				// With an empty stack the folder id stays as it is and the same folder is read
				// again.
				if (folderLayer.isEmpty() == false) { // ｽﾀｯｸが空でない
					currentFolderId = folderLayer.pop(); // 前画面のfolder名を取り出す
				}
				// 共有ﾌｫﾙﾀﾞに戻る場合は、必ずfalse
				if ("/SHAREFOLDER/".equals(currentFolderId)
						|| currentFolderId.startsWith("/FOLDER")) {
					isReadOnlyUser = false;
				}
				// 改廃ﾌｫﾙﾀﾞに入っていた場合は戻る場合の閲覧権限を設定
				if (hmReadOnly.containsKey(currentFolderId)) {
					isReadOnlyUser = hmReadOnly.get(currentFolderId).booleanValue();
				}
			} else {
				if (selectItem.isFolder()) {
					folderLayer.push(currentFolderId); // 現在のfolder名をｽﾀｯｸに保存
					currentFolderId = selectItem.getFolderId(); // folder名変更

					// 共有ﾌｫﾙﾀﾞ内で選択ﾌｫﾙﾀﾞが改廃or閲覧ﾕｰｻﾞｰの場合は、閲覧ﾌﾗｸﾞを渡す
					if (currentFolderId
							.startsWith("/SHAREFOLDER/")) {
						isReadOnlyUser = selectItem.isReadOnlyUser();
					}
				}
			}
			// 表示内容変更
			fillList(true);
		}
	}

	/**
	 * ボタンから選択ダイアログを表示
	 *
	 * @param v
	 * @param currentItem
	 */
	private void menuClickPopUp(View v, final PictureFolderStatus currentItem) {
		// Silently shows nothing when the share function is disabled in preferences.
		if (CommShowDialog.isFuncDisable(sharePrefs.getFuncShare())) {
			return;
		}
		final List<DialogItemBean> menuItems = DialogItemBean.loadDialogList(
				getApplicationContext(), currentItem);
		MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(SearchResultView.this, v);
		popup.setmMenuItems(menuItems);
		popup.showPopupView(240, 16.0F);
		popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {
			@Override
			public void onSelection(final int positon, final long id) {
				// The popup position is mapped back to the menu's action index, which is the index
				// doActionBySelectIndex switches on.
				doActionBySelectIndex(menuItems.get(positon).getIndex(),
						currentItem);
			}
		});
	}

	/**
	 * サムネイル表示長押しイベント の ADAPTOR
	 *
	 * @param position
	 */
	private void longClickPopUp(final int position) {
		// Used by the grid's long click. The item is taken from the current page by its position
		// on that page.
		final PictureFolderStatus currentItem = currentList.get(position);
		if (lAdapter.canLongClick(currentItem)) {
			final List<DialogItemBean> dialogList = DialogItemBean
					.loadDialogList(getApplicationContext(), currentItem);
			final DialogAdapter dlgAdapter = new DialogAdapter(this, dialogList);
			final AlertDialog.Builder listPopMenu = new AlertDialog.Builder(this);
			listPopMenu.setTitle(currentItem.getDispName());
			listPopMenu.setAdapter(dlgAdapter,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
											final int which) {
						}
					});
			listPopMenu.create().show();
		}
	}

	/**
	 * 選択したﾒﾆｭｰ番号による動作の実施
	 *
	 * @param index
	 * @param currentItem 選択ﾌｫﾙﾀﾞ
	 */
	private void doActionBySelectIndex(final int index,
			final PictureFolderStatus currentItem) {
		// Indexes come from DialogItemBean's list. Values with no case here, such as 7, 11, 14, 15
		// and 16, do nothing.
		switch (index) {
		case 0:
			if (currentItem.isFolder()) {
				viewFolderList(currentItem);
			} else {
				displayFile(currentItem, index);
			}
			break;

		case 1:
			// ﾌｧｲﾙ名変更
			fileRename(currentItem);
			break;

		case 2:
			// ﾌｧｲﾙ削除
			deleteFiles(currentItem);
			break;

		case 3:
			// ﾌｧｲﾙ貼り付け
			final List<PictureFolderStatus> copyList = new ArrayList<PictureFolderStatus>();
			copyList.add(currentItem);
			FilesCopyThread.setCopyList(copyList);
			FilesCopyThread.functionId = ConstUtils.FOLDER_LIST_ID;
			if (canPasteFolder(currentFolderId)) {
				btnPaste.setVisibility(View.VISIBLE);
			} else {
				btnPaste.setVisibility(View.GONE);
			}
			break;

		case 4:
			changeFileInfo(currentItem, 4);
			break;

		case 5:
			displayFile(currentItem, 5);
			break;

		case 6:
			// WEBﾘﾝｸ起動
			// ｻｲｽﾞﾁｪｯｸ
			if (currentItem.getFileSize4Req() > sharePrefs.webDlMaxSize()) {
				final CommShowDialog commDialog = new CommShowDialog(this);
				commDialog.webLinkOverSizeDialog(
						sharePrefs.webDlMaxSize(), "");
			} else {
				final Intent intent = new Intent(this, ShareWebLinkDialog.class);
				intent.putExtra("FILES_KEY",
						currentItem.getFolderId());
				startActivity(intent);
			}
			break;

		case 8:
			// お気に入り登録
			addFavorite(currentItem);
			break;

		case 9:
			displayFile(currentItem, 9);
			break;

		case 10:
			// 編集ﾛｯｸ/解除
			if (currentItem.isLocking()) {
				changeFileInfo(currentItem, 11);
			} else {
				changeFileInfo(currentItem, 10);
			}
			break;

		case 12:
			displayFile(currentItem, index);
			break;

		case 13: {
			// アップロード先フォルダの設定
			final FileRenameThread rnThread = new FileRenameThread(this);
			rnThread.setUploadFolder(currentItem);
			break;
		}

		case 17:
			displayFile(currentItem, index);
			break;

		default:
			break;
		}

	}

	/**
	 * ﾌｧｲﾙ表示（ﾃﾞﾊﾞｲｽにﾌｧｲﾙを保して表示）
	 *
	 * @param selectItem
	 */
	public void displayFile(final PictureFolderStatus selectItem,
			final int actionId) {
		// ﾈｯﾄﾜｰｸﾁｪｯｸ
		if (CommShowDialog.isNetworkConnected(this) == false) {
			// Shows the network dialog and does nothing else when offline.
			CommShowDialog.netWorkDialog(this);
		} else {
			// XP対応 貼り付け状態のファイルではダウンロードさせない
			if (selectItem.isCopyDstFile()) {
				return;
			}
			String fileName = selectItem.getName();
			// Shortcut names lose ".fvrt" before the type test, so "photo.jpg.fvrt" counts as a
			// picture.
			if (FileTypeAnalyzer.isShortCut(selectItem.getName())) {
				fileName = fileName.replace(
						".fvrt", "");
			}
			// Pictures opened plainly (0) or with the lock-open action (12) go to the album view,
			// which gets the current page and the picked position. Request code 5 marks the
			// lock-open case so that onActivityResult reloads the list afterwards.
			if ((actionId == 0 || actionId == 12)
					&& FileTypeAnalyzer.isPicture(fileName)) {// アルバム表示
				// リストからのインデックス、リストを渡す
				final FileInfoListWrapper albumWrapper = new FileInfoListWrapper();
				final int position = albumWrapper.setAlbumDataList(currentList,
						fileName);
				final Intent intent = new Intent(this, AlbumPageView.class);
				intent.putExtra("POSITION", position);
				intent.putExtra("SDCARD", false);
				intent.putExtra("FROM_LIST_ID", ConstUtils.FOLDER_LIST_ID);
				intent.putExtra("ACTION_ID", actionId);
				intent.putExtra("ALBUM_DATALIST", albumWrapper);
				int requestCode = 4;
				if (actionId == 12) {
					requestCode = 5;
				}
				startActivityForResult(intent, requestCode);
			} else {
				final FilesDownLoadThread fileDownLoad = new FilesDownLoadThread(
						this, bean);
				// Shortcuts are resolved on the server first. The listener below acts on that
				// result.
				if (selectItem.getName().endsWith(
						".fvrt")) {
					fileDownLoad.commShortCutDownLoad(selectItem, actionId);
				} else {
					fileDownLoad.commFileDownLoad(selectItem, actionId);
				}
				fileDownLoad
						.setThreadEndListener(new FilesDownLoadThread.OnThreadEndListener() {
							@Override
							public void onThreadEndListener(
									final CommResultInfo resultInfo) {

								// Code 8 after a lock-open, or 404 (missing) or 409 (edited at the
								// same time), reloads the list so that its state matches the
								// server.
								if (resultInfo.getResCode() == 8
										&& actionId == 12) {
									fillList(false);
								} else if (resultInfo.getResCode() == 404
										|| resultInfo.getResCode() == 409) {
									// ﾌｧｲﾙが存在しない場合または、同時編集の場合
									fillList(false);
								} else if (resultInfo.getResCode() == 0) {

									final PictureFolderStatus item = new PictureFolderStatus();

									// A shortcut to a file, when the action is not 9, downloads
									// the target file with the shortcut's permission flag.
									if (!resultInfo.getShortCutFileInfo()
											.isFolder()
											&& actionId != 9) {
										item.setFileValues(resultInfo
												.getFileInfoList().get(0),
												resultInfo
														.getShortCutFileInfo()
														.getFullPath());
										item.setReadOnlyUser(resultInfo
												.isReadOnlyUser());

										fileDownLoad.commFileDownLoad(item,
												actionId);
									} else {
										item.setFolderType(PictureFolderStatus.FolderType.FOLDER);
										String folderPath = resultInfo
												.getShortCutFileInfo()
												.getFullPath();

										// A shortcut to a folder becomes a folder item named after
										// the last path segment, for example "/a/b" gives "b".
										// Opening it goes through viewFolderList, which pushes the
										// current folder id.
										int pos = folderPath.lastIndexOf("/");
										item.setName(folderPath.substring(pos + 1));
										item.setFolderId(resultInfo
												.getShortCutFileInfo()
												.getFullPath());
										item.setFullPath(folderPath);

										// 閲覧権限を取得（閲覧ﾌﾗｸﾞ共用）
										item.setReadOnlyUser(resultInfo
												.isReadOnlyUser());

										// Marks the coming read so that a 404 is reported. Saving
										// the current folder's flag lets the parent item restore
										// it on the way back.
										isShortCutFolder = true;
										// 取得ﾌｫﾙﾀﾞに対して閲覧権限を保持しておく（改廃用）
										hmReadOnly.clear();
										hmReadOnly.put(currentFolderId,
												isReadOnlyUser);
										viewFolderList(item);
									}

								}
							}

							@Override
							public void onThreadEndListener(final int result,
									final String optionStr) {
								// 何もなし
							}
						});
			}
		}
	}

	/**
	 * ﾌｧｲﾙ削除
	 *
	 * @param selectItem
	 */
	private void deleteFiles(final PictureFolderStatus selectItem) {
		// ﾈｯﾄﾜｰｸﾁｪｯｸ
		if (CommShowDialog.isNetworkConnected(this) == false) {
			CommShowDialog.netWorkDialog(this);
		} else {
			final FilesDeleteThread filesDelete = new FilesDeleteThread(this);

			final List<PictureFolderStatus> filesList = new ArrayList<PictureFolderStatus>();
			final PictureFolderStatus files1 = selectItem;
			filesList.add(files1);
			// Deletes just this one item. The share-folder flag follows the folder being shown.
			// The list reloads only when the result is 0.
			filesDelete.commFilesDelete(filesList,
					isShareFolderFile());
			filesDelete
					.setThreadEndListener(new FilesDeleteThread.OnThreadEndListener() {
						@Override
						public void onThreadEndListener(final int resultFlg) {
							if (resultFlg == 0) {
								fillList(false);
							}
						}
					});
		}
	}

	/**
	 * ﾌｧｲﾙ名を変更
	 *
	 * @param selectItem
	 */
	private void fileRename(final PictureFolderStatus selectItem) {
		// ﾈｯﾄﾜｰｸﾁｪｯｸ
		if (CommShowDialog.isNetworkConnected(this) == false) {
			CommShowDialog.netWorkDialog(this);
		} else {

			// The rename is given the folder that contains the item, plus the full item list. The
			// list reloads only when the result is 0.
			final String folderId = getFolderIdByFullPath(selectItem
					.getFullPath());
			final FileRenameThread fileRename = new FileRenameThread(this);
			fileRename.commFileRename(items, selectItem, folderId);
			fileRename
					.setThreadEndListener(new FileRenameThread.OnThreadEndListener() {
						@Override
						public void onThreadEndListener(final int resultFlg) {
							if (resultFlg == 0) {
								fillList(false);
							}
						}
					});
		}
	}

	/**
	 * ﾌｧｲﾙ名属性(編集ﾛｯｸ/解除)を変更
	 *
	 * @param selectItem
	 * @param contentId
	 *            ﾛｯｸ/解除
	 */
	private void changeFileInfo(final PictureFolderStatus selectItem,
			final int contentId) {
		// ﾈｯﾄﾜｰｸﾁｪｯｸ
		if (CommShowDialog.isNetworkConnected(this) == false) {
			CommShowDialog.netWorkDialog(this);
		} else {
			// 対象ﾌｧｲﾙﾘｽﾄの生成
			final List<PictureFolderStatus> filesList = new ArrayList<PictureFolderStatus>();
			final PictureFolderStatus file1 = selectItem;
			filesList.add(file1);

			final FileRenameThread fileRename = new FileRenameThread(this);
			// The listener is set before the change starts. The list reloads whatever the result,
			// so the lock icon matches the server.
			fileRename
					.setThreadEndListener(new FileRenameThread.OnThreadEndListener() {
						@Override
						public void onThreadEndListener(final int resultFlg) {
							fillList(false);
						}
					});

			fileRename.commChangeFileInfo(filesList, contentId);
		}
	}

	/**
	 * お気に入りに追加
	 *
	 * @param selectItem
	 */
	private void addFavorite(final PictureFolderStatus selectItem) {
		// ﾈｯﾄﾜｰｸﾁｪｯｸ
		if (CommShowDialog.isNetworkConnected(this) == false) {
			CommShowDialog.netWorkDialog(this);
		} else {
			// 対象ﾌｧｲﾙﾘｽﾄの生成
			final List<PictureFolderStatus> filesList = new ArrayList<PictureFolderStatus>();
			PictureFolderStatus files1 = selectItem;
			filesList.add(files1);
			final FileRenameThread fileRename = new FileRenameThread(this);
			// No reload follows, because the favorite is created in another folder.
			fileRename.commCreateFavorites(filesList);
		}
	}

	/**
	 * ﾘｽﾄﾃﾞｰﾀの切換
	 */
	private void ListPaging() {
		// 汎用創成
		if (m_dlgProg == null) {
			// The caller must have moved the pager already. The thread only re-slices the page and
			// posts the finish runnable.
			m_dlgProg = CommShowDialog.showProgDialog(this);
		}
		// ｽﾚｯﾄﾞによる再表示
		final ListPagingThread lPage = new ListPagingThread();
		lPage.start();
	}

	/**
	 * 共通処理：Adapterの起動とｸﾘｯｸｲﾍﾞﾝﾄの設定
	 */
	private void initAdapter() {
		// Both adapters are built over the same currentList. The list shows full paths because the
		// screen starts in search mode.
		lAdapter = new ShareFolderAdapter(this, currentList, listView);
		lAdapter.setShareFolder(isShareFolderFile());
		lAdapter.setDispFullPath(true);
		lAdapter.setCheckBoxStatus(ShareFolderAdapter.CheckBoxStatus.INVISIBLE);
		lAdapter.setClickListener(new ShareFolderAdapter.OnClickListener() {
			@Override
			public void onClickListener(final int position) {
				final PictureFolderStatus currentItem = currentList.get(position);
				if (currentItem.isFolder()) {
					viewFolderList(currentItem);
				} else {

					// Tapping a file opens it with the lock-open action 12 when
					// DialogItemBean.isLockOpen agrees with the auto-lock setting, and as a plain
					// open (0) otherwise.
					if (DialogItemBean.isLockOpen(currentItem,
							sharePrefs.isAutoLock())) {
						displayFile(currentItem, 12);
					} else {
						displayFile(currentItem, 0);
					}
				}
			}

			@Override
			public void onLongClickListener(final int position) {
				final PictureFolderStatus currentItem = lAdapter.getItem(position);
				// 親ﾌｫﾙﾀﾞ以外は詳細表示
				if (currentItem.isParentFolder() != true) {
					// 汎用処理：詳細
					CommShowDialog dialog = new CommShowDialog(
							SearchResultView.this);
					dialog.displayFileDetail(currentItem);
				}
			}

			@Override
			public void onMenuClickListener(View view, int position) {
				menuClickPopUp(view, lAdapter.getItem(position));
			}
		});
		setListAdapter(lAdapter);

		gAdapter = new GridViewAdapter(this, currentList, gridView);
		gAdapter.setHasCheckBox(false);
		gAdapter.setClickListener(new GridViewAdapter.OnClickListener() {
			@Override
			public void onClickListener(final int position) {
				final PictureFolderStatus currentItem = currentList.get(position);
				if (currentItem.isFolder()) {
					viewFolderList(currentItem);
				} else {

					if (DialogItemBean.isLockOpen(currentItem,
							sharePrefs.isAutoLock())) {
						displayFile(currentItem, 12);
					} else {
						displayFile(currentItem, 0);
					}
				}
			}

			@Override
			public void onLongClickListener(final int position) {
				longClickPopUp(position);
			}
		});
		gridView.setAdapter(gAdapter);
		// XP対応
		endThumbnail();
	}

	/**
	 * XP対応 各ｱﾀﾞﾌﾟﾀｰのｻﾑﾈｰﾙｽﾚｯﾄﾞの強制終了処理
	 */
	private void endThumbnail() {
		// Either adapter may still be null when this runs, for example from onNewIntent during
		// setup.
		if (lAdapter != null) {
			lAdapter.treminateThumbnailThread();
		}
		if (gAdapter != null) {
			gAdapter.treminateThumbnailThread();
		}
	}

	/**
	 * ﾎﾞﾀﾝと選択したﾌｫﾙﾀﾞの状態表示を初期化ｽﾚｯﾄﾞからの返りで実行する
	 */
	private void setButtonEnabled() {
		// 選択ﾌｫﾙﾀﾞ表記
		final TextView txtDirName = (TextView) findViewById(R.id.txtDirName);
		// The folder label shows the path of currentFolderId. The folder icon is hidden when that
		// path resolves to empty text.
		txtDirName.setText(ResouceValue.getFolderFullPath(
				getApplicationContext(), currentFolderId, ConstUtils.FOLDER_LIST_ID));

		final ImageView imgDir = (ImageView) findViewById(R.id.imgDir);

		if ("".equals(txtDirName.getText().toString())) {
			imgDir.setVisibility(ImageView.GONE);
		} else {
			imgDir.setVisibility(ImageView.VISIBLE);
			imgDir.setImageResource(ResouceValue.getFolderIcon(currentFolderId,
					isReadOnlyUser));
		}

		// ﾍﾟｰｽﾄﾎﾞﾀﾝ
		if (canPasteFolder(currentFolderId)) {
			btnPaste.setVisibility(View.VISIBLE);
		} else {
			btnPaste.setVisibility(View.GONE);
		}

		// Makes sure a pager exists even for an empty result, so the page label and buttons below
		// can be set.
		if (pageDao == null || items.size() == 0) {
			pageDao = new PageDaoImpl(items, 50);
		}
		// ﾍﾟｰｼﾞ情報の設定
		txtPageInfo.setText(String.format("Page %d / %d",
				pageDao.getCurrentPage(), pageDao.getPageNum()));
		// On page 2 of 3 both buttons are on. On page 1 only next is on, and on page 3 only
		// previous is on. With one page all paging controls are off.
		if (pageDao.getPageNum() == 1) {
			iBtnPrePage.setEnabled(false);
			iBtnNextPage.setEnabled(false);
			txtPageInfo.setEnabled(false);
		} else {
			txtPageInfo.setEnabled(true);
			if (pageDao.getCurrentPage() - 1 > 0) {
				iBtnPrePage.setEnabled(true);
			} else {
				iBtnPrePage.setEnabled(false);
			}
			if (pageDao.getCurrentPage() + 1 <= pageDao.getPageNum()) {
				iBtnNextPage.setEnabled(true);
			} else {
				iBtnNextPage.setEnabled(false);
			}
		}
		// ﾍﾟｰｼﾞ移動画面が表示されていれば再描画
		setDialogButtonEnabled();
	}

	// ﾍﾟｰｽﾄ可否の判定
	// 1.ｺﾋﾟｰ＆ﾍﾟｰｽﾄ対象が1つも無い場合は不可
	// 2.共有ﾌｫﾙﾀﾞ直下、閲覧権限、ﾊﾞｯｸｱｯﾌﾟﾌｫﾙﾀﾞへは不可
	// 3.お気に入りへはｼｮｰﾄｶｯﾄを含む場合のみ可
	private boolean canPasteFolder(final String curFolderId) {
		boolean canPaste = false;

		// Each rule reads FilesCopyThread's static copy list, so a copy made on another screen
		// also counts.
		if (FilesCopyThread.getCopyList().size() <= 0) {
			canPaste = false;
		} else {
			if (curFolderId.equals("/SHAREFOLDER/"))
				return false;

			if (isReadOnlyUser == true
					|| curFolderId
							.startsWith("/FOLDER/BackupFolder")) {
				canPaste = false;
			} else if (curFolderId
					.startsWith("/FOLDER/.Favorite.")) {
				// ｺﾋﾟｰ＆ﾍﾟｰｽﾄ対象にｼｮｰﾄｶｯﾄが含まれていない場合はﾍﾟｰｽﾄを押せない
				boolean hasShortCut = false;
				// One shortcut in the copy list is enough to allow pasting into favorites.
				for (int i = 0; i < FilesCopyThread.getCopyList().size(); i++) {
					if (FileTypeAnalyzer.isShortCut(FilesCopyThread
							.getCopyList().get(i).getName())) {
						hasShortCut = true;
						break;
					}
				}
				if (hasShortCut == false)
					return false;
				canPaste = true;
			} else {
				canPaste = true;
			}
		}
		return canPaste;
	}

	// ﾍﾟｰｼﾞ移動共通処理
	private View selPageView = null;
	private android.app.AlertDialog selPageDialog = null;
	private ImageButton dlgBtnPrePage;
	private ImageButton dlgBtnNextPage;
	private Button dlgBtnHeadPage;
	private Button dlgBtnLastPage;
	private Button dlgBtnGotoPage;

	/**
	 * ﾍﾟｰｼﾞ選択ﾀﾞｲｱﾛｸﾞの起動
	 */
	private void startPageSelectDialog() {
		// A new view and new buttons are inflated each time, replacing those used by
		// setDialogButtonEnabled.
		selPageView = LayoutInflater.from(this).inflate(R.layout.page_select,
				null);
		dlgBtnPrePage = (ImageButton) selPageView
				.findViewById(R.id.dlgBtnPrePage);
		dlgBtnPrePage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				pageDao.prePage();
				ListPaging();
			}
		});
		dlgBtnNextPage = (ImageButton) selPageView
				.findViewById(R.id.dlgBtnNextPage);
		dlgBtnNextPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				pageDao.nextPage();
				ListPaging();
			}
		});
		dlgBtnHeadPage = (Button) selPageView.findViewById(R.id.dlgBtnHeadPage);
		dlgBtnHeadPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				pageDao.headPage();
				ListPaging();
			}
		});
		dlgBtnLastPage = (Button) selPageView.findViewById(R.id.dlgBtnLastPage);
		dlgBtnLastPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				pageDao.lastPage();
				ListPaging();
			}
		});
		dlgBtnGotoPage = (Button) selPageView.findViewById(R.id.dlgBtnGotoPage);
		dlgBtnGotoPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Builds labels from the page string plus a number from 1 to the page count. The
				// preselected row is the current page minus 1, and the picked row plus 1 goes to
				// gotoPage.
				final String[] str_items = new String[pageDao.getPageNum()];
				for (int i = 0; i < pageDao.getPageNum(); i++) {
					str_items[i] = new StringBuilder(getString(R.string.page))
							.append(i + 1).toString();
				}

				new AlertDialog.Builder(SearchResultView.this)
						.setTitle(R.string.page_goto)
						.setSingleChoiceItems(str_items,
								pageDao.getCurrentPage() - 1,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										pageDao.gotoPage(which + 1);
										ListPaging();
										dialog.dismiss();
									}
								}).show();
			}
		});
		final Button dlgBtnBack = (Button) selPageView
				.findViewById(R.id.dlgBtnBack);
		dlgBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				selPageDialog.dismiss();
			}
		});
		// Enable states are set before the dialog is shown so that it opens with the right
		// buttons.
		setDialogButtonEnabled();

		final AlertDialog.Builder dlgAlt = new AlertDialog.Builder(this);
		selPageDialog = dlgAlt.setView(selPageView)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(final DialogInterface dialog,
							final int keyCode, final KeyEvent event) {
						// Back closes the dialog and lets the event go on. Any other key is
						// consumed.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							return false;
						} else {
							return true;
						}
					}
				}).show();
		final Window window = selPageDialog.getWindow();
		final WindowManager.LayoutParams params = window.getAttributes();
		// 右下に表示
		params.gravity = (Gravity.BOTTOM | Gravity.RIGHT);
		window.setAttributes(params);

	}

	/**
	 * ﾍﾟｰｼﾞ移動ﾀﾞｲｱﾛｸﾞの再設定
	 */
	private void setDialogButtonEnabled() {
		// Does nothing until the page dialog has been opened once.
		if (selPageView != null) {
			final TextView dlgPageInfo = (TextView) selPageView
					.findViewById(R.id.txtPageInfo);
			dlgPageInfo.setText(String.format("Page %d / %d",
					pageDao.getCurrentPage(), pageDao.getPageNum()));
			final SeekBar seekBar = (SeekBar) selPageView
					.findViewById(R.id.seekPage);
			// The seek bar only shows where the current page lies: its maximum is the page count
			// and its progress is the current page, and it is disabled for input.
			seekBar.setEnabled(false);
			seekBar.setMax(pageDao.getPageNum());
			seekBar.setProgress(pageDao.getCurrentPage());

			if (pageDao.getPageNum() == 1) {
				dlgBtnHeadPage.setEnabled(false);
				dlgBtnPrePage.setEnabled(false);
				dlgBtnNextPage.setEnabled(false);
				dlgBtnLastPage.setEnabled(false);
				dlgBtnGotoPage.setEnabled(false);
			} else {
				dlgBtnGotoPage.setEnabled(true);
				// First and previous share one rule, and next and last share the other, in the
				// same way as the main page buttons.
				if (pageDao.getCurrentPage() - 1 > 0) {
					dlgBtnHeadPage.setEnabled(true);
					dlgBtnPrePage.setEnabled(true);
				} else {
					dlgBtnHeadPage.setEnabled(false);
					dlgBtnPrePage.setEnabled(false);
				}
				if (pageDao.getCurrentPage() + 1 <= pageDao.getPageNum()) {
					dlgBtnNextPage.setEnabled(true);
					dlgBtnLastPage.setEnabled(true);
				} else {
					dlgBtnNextPage.setEnabled(false);
					dlgBtnLastPage.setEnabled(false);
				}
			}
		}
	}

	/**
	 * 表示ﾓｰﾄﾞ選択ﾎﾞﾀﾝが押された際の処理
	 */
	private void displayOptionsMenu(final View v) {

		final List<DialogItemBean> menuItems = new ArrayList<DialogItemBean>();
		// Offers sort (10), search (12) and close (5). The picked entry's index goes to
		// menuItemSelected.
		menuItems.add(getMenuItem(10));
		menuItems.add(getMenuItem(12));
		menuItems.add(getMenuItem(5));

		final MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(this, v);
		popup.setmMenuItems(menuItems);
		popup.showPopupView();

		popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {
			@Override
			public void onSelection(int positon, long id) {
				menuItemSelected(menuItems.get(positon).getIndex());
			}
		});
	}

	/**
	 * menu item　を取得
	 *
	 * @param index
	 * @return
	 */
	private DialogItemBean getMenuItem(final int index) {
		final DialogItemBean menuItem = new DialogItemBean();
		menuItem.setIndex(index);
		switch (index) {
		case 10:
			// Menu icons are left out for the ENET provider.
			if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
				menuItem.setItemIcon(getResources().getDrawable(
						android.R.drawable.ic_menu_sort_alphabetically));
			}
			menuItem.setItemName(getString(R.string.sort));
			// Sorting is disabled while there are no items.
			if (items.size() <= 0) {
				menuItem.setEnabled(false);
			}
			break;

		case 12:
			if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
				menuItem.setItemIcon(getResources().getDrawable(
						android.R.drawable.ic_menu_search));
			}
			menuItem.setItemName(getString(R.string.search_label));
			break;

		case 5:
			if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
				menuItem.setItemIcon(getResources().getDrawable(
						android.R.drawable.ic_menu_revert));
			}
			menuItem.setItemName(getString(R.string.btn_com_close));
			break;

		// Unknown indexes give a bean that has only its index set.
		default:
		}
		return menuItem;
	}

	/**
	 * ﾒﾆｭｰｱｲﾃﾑ選択後の動作
	 *
	 * @param menuIndex
	 */
	private void menuItemSelected(int menuIndex) {
		switch (menuIndex) {

		case 10:
			// Sort ids start at 100, with an ascending and a descending pair for each key. Size
			// and date pairs appear only when files are listed, and the creator pair only inside
			// the share folder.
			final List<DialogItemBean> sotrMenus = new ArrayList<DialogItemBean>();
			sotrMenus.add(getSubItem(100,
					R.string.sort_by_file_name1));
			sotrMenus.add(getSubItem(101,
					R.string.sort_by_file_name2));
			if (hasFileFlg) {
				sotrMenus.add(getSubItem(102,
						R.string.sort_by_file_size1));
				sotrMenus.add(getSubItem(103,
						R.string.sort_by_file_size2));
				sotrMenus.add(getSubItem(104,
						R.string.sort_by_update_date1));
				sotrMenus.add(getSubItem(105,
						R.string.sort_by_update_date2));
				if (isShareFolderFile()) {
					sotrMenus.add(getSubItem(106,
							R.string.sort_by_create_user1));
					sotrMenus.add(getSubItem(107,
							R.string.sort_by_create_user2));
				}
			}

			final CharSequence[] menuItems = new CharSequence[sotrMenus.size()];
			for (int i = 0; i < sotrMenus.size(); i++) {
				menuItems[i] = sotrMenus.get(i).getItemName();
			}
			// ﾁｪｯｸするﾗｼﾞｵﾎﾞﾀﾝのIndex指定
			final int checkedId = sharePrefs.getSortId() - 100;
			// 保存済みの値が表示中の選択肢を超える場合は先頭を選択
			int checkedIndex = (checkedId > menuItems.length - 1) ? 0
					: checkedId;

			final AlertDialog.Builder dlgBld = new AlertDialog.Builder(this);
			dlgBld.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
			dlgBld.setTitle(R.string.sort);
			dlgBld.setSingleChoiceItems(menuItems, checkedIndex,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							// リストの再表示を行う
							itemSort(sotrMenus.get(which).getIndex());
							dialog.dismiss();
						}
					});
			dlgBld.create().show();
			break;

		case 12:
			doSearch(12);
			break;

		case 5:
			// cancel
			ActivityManager.finishActivty(this.getClass().getSimpleName(), this);
			break;

		default:
			break;
		}

	}

	/**
	 * SubMenu itemを取得
	 *
	 * @param rId
	 * @return
	 */
	private DialogItemBean getSubItem(final int index, final int rId) {
		final DialogItemBean subItem = new DialogItemBean();
		subItem.setIndex(index);
		subItem.setItemName(getString(rId));
		return subItem;
	}

	/**
	 * ﾌｫﾙﾀﾞ一覧のソート
	 *
	 * @param index
	 */
	private void itemSort(int index) {
		// 汎用創成
		if (m_dlgProg == null) {
			m_dlgProg = CommShowDialog.showProgDialog(this);
		}
		// The id is saved before the thread starts because ItemSortThread reads the comparator id
		// from preferences.
		sharePrefs.saveSortId(index);
		// ｽﾚｯﾄﾞによる再表示
		final ItemSortThread fSort = new ItemSortThread();
		fSort.start();
	}

	/**
	 * ﾌｧｲﾙ検索動作
	 */
	private void doSearch(final int menuid) {
		switch (menuid) {
		case 12:
			// In the share folder the user chooses between file name (120) and author (121), and
			// the choice comes back through this method. Elsewhere a file-name search starts at
			// once.
			if (isShareFolderFile()) {
				final List<DialogItemBean> subMenus = new ArrayList<DialogItemBean>();
				subMenus.add(getSubItem(120,
						R.string.search_by_file_name));
				subMenus.add(getSubItem(121,
						R.string.search_by_auth_name));

				final DialogAdapter dlgAdapter = new DialogAdapter(this,
						subMenus);

				final AlertDialog.Builder subMenu = new AlertDialog.Builder(this);
				subMenu.setIcon(android.R.drawable.ic_menu_search);
				subMenu.setTitle(R.string.search_label);
				subMenu.setAdapter(dlgAdapter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								doSearch(subMenus.get(which).getIndex());
							}
						});
				subMenu.create().show();
			} else {
				searchType = "filename";
				// Opens the system search box. The new query comes back through onNewIntent with
				// searchType already set.
				onSearchRequested();
			}

			break;
		case 120:
			searchType = "filename";
			onSearchRequested();
			break;
		case 121:
			searchType = "authname";
			onSearchRequested();
			break;
		}
	}

	/**
	 * ﾃﾝﾎﾟﾗﾘﾌｧｲﾙの削除＆画面更新
	 *
	 * @requestCode int
	 * @resultCode int
	 * @data Intent 本機能では使用しない
	 *
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// Codes 4 and 5 come from the album view started in displayFile. Other results are
		// ignored.
		if (requestCode == 4 || requestCode == 5) {

			if (m_dlgProg == null) {
				m_dlgProg = ProgressDialog.show(this, null,
						getString(R.string.proc_unload), true, false);
			}
			// The list is reloaded after cleanup when the lock-open path was used (5) or the album
			// reported 404 or 409.
			isReflesh = (requestCode == 5 || resultCode == 404 || resultCode == 409);
			final TempFileDelThread thDelFile = new TempFileDelThread();
			thDelFile.start();
		}
	}

	/**
	 * ﾃﾝﾎﾟﾗﾘﾌｧｲﾙの削除スレッド
	 *
	 */
	private class TempFileDelThread extends Thread {
		@Override
		public void run() {
			// Removes the whole temp folder off the UI thread, then posts the finish runnable that
			// closes the dialog.
			Utility.deleteDirOrFiles(bean.getPathTemp());
			m_notify_handler.post(run_procDelFileFinished);
		}
	}

	/**
	 * Adaptorｶﾞｼﾞｬｯｶﾞ表示のｸﾘｱ
	 */
	@Override
	public void onDestroy() {
		// ｶﾞｼﾞｬｯｶﾞのｸﾘｱ
		endThumbnail();
		super.onDestroy();
	}

	/**
	 * Listとしてｱﾀﾞﾌﾟﾀｰの設定
	 *
	 * @param isProcessEnd
	 */
	private void settingListAdapter(boolean isProcessEnd) {
		// 表示ﾓｰﾄﾞによるｱﾀﾞﾌﾟﾀｰ設定分岐
		if (displayMode == 0) {
			// The adapter is set again only if the view lost it. Otherwise the current page is
			// pushed into the existing adapter.
			if (listView.getAdapter() == null) {
				setListAdapter(lAdapter);
			} else {
				lAdapter.setShareFolder(isShareFolderFile());
				// Full paths are shown only in search mode, where hits come from many folders.
				lAdapter.setDispFullPath(currentFolderId.equals(searchPath));
				lAdapter.changeData(currentList, isProcessEnd);
				lAdapter.notifyDataSetChanged();
			}
		} else if (displayMode == 1) {
			if (gridView.getAdapter() == null) {
				gridView.setAdapter(gAdapter);
			} else {
				// The grid adapter gets the new page but not the share-folder or full-path
				// settings.
				gAdapter.changeData(currentList, isProcessEnd);
				gAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * XP対応用 ﾊﾞｯｸﾌｧｲﾙﾌｫﾙﾀﾞ内か否かの判定
	 *
	 * @param fullPath
	 * @return
	 */
	private boolean isBackFolderFile(String fullPath) {
		// Tests the parent folder id, so files directly inside the backup folder and its
		// subfolders match.
		return getFolderIdByFullPath(fullPath).startsWith(
				"/FOLDER/BackupFolder");
	}

	/**
	 * ﾌｧｲﾙが共有ﾌｫﾙﾀﾞ配下か否かの判定
	 *
	 * @return
	 */
	private boolean isShareFolderFile() {
		// Depends only on currentFolderId, so every path helper here follows the folder being
		// shown.
		return currentFolderId.startsWith("/SHAREFOLDER/");
	}

	/**
	 * 画面表示切り替え
	 */
	private void changeDisplayByMode() {
		// 表示モードの切り替え
		if (displayMode == 0) {
			gridView.setVisibility(GridView.GONE);
			listView.setVisibility(ListView.VISIBLE);
		} else {
			gridView.setVisibility(GridView.VISIBLE);
			listView.setVisibility(ListView.GONE);
		}
		// XP対応 終了処理に変更
		endThumbnail();
		settingListAdapter(true);

	}

	/**
	 * 画面用ﾊﾟｽを取得
	 *
	 * @param fullPath
	 * @return
	 */
	private String getFolderIdByFullPath(final String fullPath) {

		// Keeps the text between the first character and the last slash. For example, "/a/b/c.txt"
		// gives "a/b", and "/c.txt" gives "". A path with no slash is used whole.
		String path = fullPath;
		final int pos = path.lastIndexOf("/");
		if (pos != -1) {
			if (pos == 0)
				path = "";
			else
				path = path.substring(1, pos);
		}
		String folderId;
		// The prefix comes from the folder being shown, not from the path. In the share folder
		// "/a/b/c.txt" becomes "/SHAREFOLDER/a/b".
		if (isShareFolderFile()) {
			folderId = "/SHAREFOLDER/" + path;
		} else {
			folderId = "/FOLDER/" + path;
		}
		return folderId;
	}

	/**
	 * ﾊｰﾄﾞｷｰの処理
	 *
	 * @param keyCode
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always ends this screen and, when a hard-key handler is registered, sends it
			// what -1 and arg1 1. The key still goes on to the superclass.
			ActivityManager.finishActivty(this.getClass().getSimpleName(), this);
			if(CommHandler.getHardKeyHandler() != null) {
				Message message = new Message();
				message.what = -1;
				message.arg1 = 1;
				CommHandler.getHardKeyHandler().sendMessage(message);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * ﾌｧｲﾙﾍﾞｰｽ一覧の再取得スレッド
	 *
	 */
	private class FileListReadThread extends Thread {
		@Override
		public void run() {

			// Only the previous list is kept. The new ArrayList made on this line is discarded by
			// the next line.
			oldItems = new ArrayList<PictureFolderStatus>();
			oldItems = items;
			items = new ArrayList<PictureFolderStatus>();
			CommResultInfo ret;
			// In search mode the query is sent as "?type=key", for example "?filename=report".
			// Hits come back as messages to mChangeFileListHandler instead of through ret.
			if (currentFolderId.equals(searchPath)) {
				ret = netSubUser.searchFolder(currentFolderId,
						String.format("?%s=%s", searchType, searchKey), 2,
						mChangeFileListHandler);
				// 0, 404 and 410 from the search all count as finished. Any other code goes to the
				// error runnable and skips the finish runnable.
				if (ret.getResCode() != 0
						&& ret.getResCode() != 404
						&& ret.getResCode() != 410) {
					result = ret.getResCode();
					// 処理終了ﾒｯｾｰｼﾞを画面にわたす
					m_notify_handler.post(run_procServerReadError);
					return;
				}
			} else {
				ret = netSubUser.getFolderXML(currentFolderId, 2);
				// In folder mode a 404 is shown as an empty folder unless the read came from a
				// shortcut.
				if (ret.getResCode() == 404) {
					if (isShortCutFolder) {
						result = 404;
						// 処理終了ﾒｯｾｰｼﾞを画面にわたす
						m_notify_handler.post(run_procServerReadError);
						return;
					}
				} else if (ret.getResCode() != 0) {
					result = ret.getResCode();
					// 処理終了ﾒｯｾｰｼﾞを画面にわたす
					m_notify_handler.post(run_procServerReadError);
					return;
				}
				isShortCutFolder = false;
				// In folder mode the entries are built here on the worker thread. In search mode
				// they are built on the UI thread by the handler.
				changeDisplayFileList(ret.getFileInfoList(), false);
			}

			// 終了ﾒｯｾｰｼﾞを画面にわたす
			m_notify_handler.post(run_procServerReadFinished);

		}
	}

	/**
	 * 検索結果のﾌｧｲﾙ一覧を受け取る Handler
	 */
	@SuppressLint("HandlerLeak")
	private Handler mChangeFileListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message carries a result under "FILE_LIST". Its entries are appended to items,
			// and the adapter is refreshed as not yet finished.
			CommResultInfo resultInfo = (CommResultInfo) msg.getData().get("FILE_LIST");
			List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();
			changeDisplayFileList(netList, true);
			settingListAdapter(false);
		}
	};

	/**
	 * ﾌｧｲﾙﾍﾞｰｽ一覧の再取得完了処理
	 */
	final Runnable run_procServerReadFinished = new Runnable() {
		@Override
		public void run() {
			// An empty result also empties the page and shows the no-data text. That text is
			// hidden again only in onCreate and onNewIntent.
			if (items.size() == 0) {
				currentList = new ArrayList<PictureFolderStatus>();
				txtSeachRetNoData.setVisibility(TextView.VISIBLE);
			}
			settingListAdapter(true);
			TextView txtSeachCount = (TextView) findViewById(R.id.txtComment);
			// The hit count is shown only in search mode and cleared in folder mode.
			if (currentFolderId.equals(searchPath)) {
				txtSeachCount.setText(getString(R.string.search_count,
						items.size()));
			} else {
				txtSeachCount.setText("");
			}
			setButtonEnabled();
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

		}
	};

	/**
	 * ﾌｧｲﾙﾍﾞｰｽ一覧の再取得エラー処理
	 */
	final Runnable run_procServerReadError = new Runnable() {
		@Override
		public void run() {
			// Closes the progress dialog first so the error can be seen.
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			// ｼｮｰﾄｶｯﾄフォルダの判定初期化
			isShortCutFolder = false;
			// 開きに失敗した場合、前のフォルダー保持
			if (!currentFolderId.equals(searchPath)) {
				// A failed folder read brings back the previous items. When the pager was new, the
				// stack is adjusted: after a move up the current id is pushed back, and otherwise
				// the previous id is popped into currentFolderId.
				items = oldItems;
				if (isNewPageDao && m_FolderName.equals(PARENT_FOLDER))
					folderLayer.push(currentFolderId);
				else
				if (isNewPageDao && folderLayer.isEmpty() == false) { // ｽﾀｯｸが空でない
					currentFolderId = folderLayer.pop(); // 前画面のfolder名を取り出す
				}
			}
			// ｴﾗｰﾒｯｾｰｼﾞの表示
			if (result == 8) {
				result = 0;
				if (currentFolderId.equals(searchPath)) {
					setButtonEnabled();
				}
			} else {
				if (result == 404) {
					// 404 means the folder is gone and 410 means the share folder was removed. Any
					// other code goes to the shared error toast.
					Toast.makeText(SearchResultView.this, R.string.folder_not_found,
							Toast.LENGTH_LONG).show();
				} else if (result == 410) {
					Toast.makeText(SearchResultView.this,
							R.string.conf_sharefolder_gone, Toast.LENGTH_LONG)
							.show();
				} else {
					final CommShowDialog dialog = new CommShowDialog(
							getApplicationContext());
					dialog.comErrorToast(result);
				}
				result = 0;
			}
		}
	};

	/**
	 * ﾃﾝﾎﾟﾗﾘﾌｧｲﾙ削除後の画面更新ﾌﾗｸﾞ
	 */
	private boolean isReflesh = false;
	final Runnable run_procDelFileFinished = new Runnable() {
		@Override
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			// Reloads while keeping the current pager when the album view may have changed the
			// file.
			if (isReflesh) {
				fillList(false);
			}
		}// run()閉じ
	};

	/**
	 * ページング処理時のスレッド処理
	 *
	 */
	private class ListPagingThread extends Thread {
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			currentList = new ArrayList<PictureFolderStatus>();
			// The pager has already moved, so only the page slice is taken again before the shared
			// finish runnable refreshes the views.
			currentList = (List<PictureFolderStatus>) pageDao.getCurrentList();
			m_notify_handler.post(run_procServerReadFinished);
		}
	}

	/**
	 * リスト表示中に並び変えを行う時のスレッド処理
	 *
	 */
	private class ItemSortThread extends Thread {
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// Sorts the full list with the newly saved id, then takes the current page again
			// before posting the shared finish runnable.
			Collections.sort(items, new ListComparator.FileList("", sharePrefs
					.getSortId()));
			currentList = new ArrayList<PictureFolderStatus>();
			currentList = (List<PictureFolderStatus>) pageDao.getCurrentList();
			m_notify_handler.post(run_procServerReadFinished);
		}
	}
}
