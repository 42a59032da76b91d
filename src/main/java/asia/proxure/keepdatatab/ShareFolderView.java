/*
 * Browses personal, shared, favorite and (when offline use is enabled) local folders, one folder
 * at a time, as a paged list or grid. fillList shows a progress dialog and starts
 * ServerFolderReadThread, which rebuilds items, pages it through PageDaoImpl at 50 rows per page,
 * and posts run_procServerReadFinished to rebuild the adapter and paging buttons on the UI thread.
 * If the read fails, run_procServerReadError reports it and doGetListError restores the previous
 * folder. Navigation state lives in currentItem, the folderLayer stack, prevItem and
 * isReadOnlyUser, plus static fromTabTag and fromFolderId shared with other tabs. Menu commands
 * arrive as messages on mHardKeyHandler or from per-row popups; worker-thread helpers run them and
 * their end listeners reload the list.
 */
package asia.proxure.keepdatatab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.PictureFolderStatus.FolderType;
import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.db.UploadThread;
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
 * 共有ファイルブラウザ
 * 説明：フォルダの一覧を表示する。
 *
 */
public class ShareFolderView extends ListActivity {

    /**
     * Tag of the tab that opened this view on a given folder; static so it can be set before the
     * activity starts. Empty means a normal start at the root. When set, back and parent
     * navigation from the start folder switch back to that tab. The value "share" is handled
     * specially in onCreate and viewFolderList, and onDestroy clears it.
     */
    public static String fromTabTag = "";
    /**
     * Folder id the view opens on; onCreate copies it into currentItem, so an empty value gives
     * the root listing. Parent navigation and the 410 error handler compare it with the folder
     * shown to decide whether to return to fromTabTag.
     */
    public static String fromFolderId = "";
    // 検索要求時設定値
    private String searchType = "filename";		// 検索タイプ

    // 表示モード(一覧表示/画像表示)
    private int displayMode = 0;

    /**
     * Display name of the synthetic parent row, loaded from resources in onCreate and also handed
     * to ListComparator.FileList whenever the list is sorted.
     */
    private String PARENT_FOLDER = "";
    /**
     * Folder being shown; its id selects most behaviour: "" is the root, and the prefixes
     * "/FOLDER", "/SHAREFOLDER/" and "/LOCALFOLDER" switch reads, menus, paste and search rules.
     */
    private PictureFolderStatus currentItem = null;
    private CommPreferences sharePrefs = null;
    /**
     * Reset by fillList and set only by createFilelist when it adds a file row; it gates the
     * check-all menu entries and the size, date and creator sort choices.
     */
    private boolean hasFileFlg = false;		// 共有フォルダにファイルがあるか
    /**
     * Full sorted listing of the current folder across all pages, including the parent row; menu
     * checks and check-all walk this list, not just the visible page.
     */
    private List<PictureFolderStatus> items = null;
    /**
     * The listing before the latest read started, kept so doGetListError can put it back when the
     * read fails.
     */
    private List<PictureFolderStatus> oldItems = null;
    private List<PictureFolderStatus> currentList = null;	// 現在のｶﾚﾝﾄﾘｽﾄ
    private ShareFolderAdapter lAdapter = null;
    private GridViewAdapter gAdapter = null;
    /**
     * Splits items into pages of 50 and tracks the current page; created on the first load, since
     * fillList(false) calls initList on the existing instance.
     */
    private PageDaoImpl pageDao = null;
    /**
     * Passed from fillList to the read thread: true builds a new PageDaoImpl, false reinitialises
     * the existing one with the new items.
     */
    private boolean isNewPageDao = false;

    private CommCoreSubUser netSubUser;
    /**
     * Shared progress dialog; null means none is showing. Each starter checks for null first so
     * dialogs do not stack, and both end runnables dismiss it and set it back to null.
     */
    private ProgressDialog m_dlgProg = null;
    /**
     * Created on the UI thread with the activity, so runnables that worker threads post here run
     * where views may be touched.
     */
    final Handler m_notify_handler = new Handler();
    /**
     * Folders above the current one: viewFolderList pushes currentItem when entering a child and
     * pops when the parent row is chosen.
     */
    private Stack<PictureFolderStatus> folderLayer = new Stack<PictureFolderStatus>();
    /**
     * Whether the latest navigation was a move to the parent; doGetListError uses it to decide
     * between pushing and popping when undoing a failed read.
     */
    private boolean mIsParentFolder = false;
    /**
     * Folder shown before the latest navigation; it is non-null only while a read started by
     * viewFolderList is pending, and both end runnables clear it.
     */
    private PictureFolderStatus prevItem = null;
    /**
     * Read-only status of the current folder. createFilelist copies it onto rows, and it blocks
     * folder creation, deletion, paste and some menu actions.
     */
    private boolean isReadOnlyUser = false;
    /**
     * Set when a shortcut resolves to a folder; only while it is set does a 404 from the server
     * count as a read error.
     */
    private boolean isShortCutFolder = false;
    private AppBean bean;
    /**
     * Holds the read-only flag of the folder shown just before a jump through a folder shortcut,
     * keyed by its id, so a later parent move back to that id restores the flag.
     */
    private HashMap<String, Boolean> hmReadOnly = new HashMap<String, Boolean>();

    private ListView listView;
    private GridView gridView;

    private Button btnPaste;		// 貼り付けボタン
    private ImageButton iBtnPrePage;		// 前へボタン
    private ImageButton iBtnNextPage;		// 次へボタン
    private TextView txtPageInfo;			// ページ情報表示部分

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sharefolderlist);

        // Hide the soft keyboard left open by a previous screen, when some view holds focus.
        InputMethodManager kbManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view != null) {
            kbManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Mode 0 is the list and any other value the grid. Registering both handlers lets other
        // screens change the mode and send menu commands to this instance.
        displayMode = CommHandler.getDisplayMode();
        CommHandler.setDisplayHandler(mDisplayHandler);
        CommHandler.setHardKeyHandler(mHardKeyHandler);
        // Without a user id, onCreate stops here: no buttons are wired and no list is loaded.
        if ("".equals(AppCommon.getUserId())) {
            return;
        }
        ActivityManager.addActivty(this.getClass().getSimpleName(), this);
        PARENT_FOLDER = getString(R.string.parent_folder);

        // Multiple-choice mode with focusable items lets row checkboxes take focus and selection
        // independently of row clicks.
        listView = this.getListView();
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        gridView = (GridView) findViewById(R.id.albummGridview);
        // Exactly one of the two views is visible, by the same rule mDisplayHandler applies later.
        if(displayMode == 0) {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        doButtonAction();

        sharePrefs = new CommPreferences(getApplicationContext());
        bean = (AppBean)this.getApplication();
        tvStorage = (TextView)findViewById(R.id.txtComment);
        TabMain.setTextViewStorage(tvStorage);
        // While uploads are stopped, the storage line shows the stop message instead of capacity;
        // deleteFiles applies the same choice after a successful delete.
        if(UploadThread.IS_UPLOAD_STOP) {
            tvStorage.setText(R.string.upload_stop_msg);
        } else {
            tvStorage.setText(sharePrefs.getCapacityInfo());
        }

        // Unless the start is tagged "share", the start folder is pushed onto folderLayer, so the
        // stack is not empty at the first parent move.
        currentItem = new PictureFolderStatus();
        currentItem.setFolderId(fromFolderId);
        if(!"share".equals(fromTabTag)) {
            folderLayer.push(currentItem);
        }

        netSubUser = new CommCoreSubUser(this);
        // The first load must pass true, because pageDao is still null and only the true path
        // constructs it.
        fillList(true);
    }

    private void doButtonAction() {
        // 更新ボタンイベント追加
        View curTabView = TabMain.mRightTabHost.getCurrentTabView();
        if(curTabView != null) {
            // The refresh button belongs to the current tab's view in the tab host, so it is found
            // there rather than in this layout.
            final ImageButton ibRefresh = (ImageButton) curTabView.findViewById(R.id.btnRefresh);
            ibRefresh.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A refresh runs only while the button is selected. The network check is
                    // skipped at the root, whose entries are built locally without a server call.
                    if(ibRefresh.isSelected()) {
                        if(!"".equals(currentItem.getFolderId())) {
                            if(!CommShowDialog.isNetworkConnected(ShareFolderView.this)) {
                                CommShowDialog.netWorkDialog(ShareFolderView.this);
                                return;
                            }
                        }
                        fillList(false);
                    }
                }
            });
        }

        // 前へボタンイベント追加
        iBtnPrePage = (ImageButton) findViewById(R.id.ibtnPrePage);
        // The paging controls start disabled; setButtonEnabled turns them on after a load once
        // more than one page exists.
        iBtnPrePage.setEnabled(false);
        iBtnPrePage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Move the page cursor first, then ListPaging slices the new page into currentList
                // on a worker thread and redraws.
                pageDao.prePage();
                ListPaging();
            }

        });

        // 次へボタンイベント追加
        iBtnNextPage = (ImageButton) findViewById(R.id.ibtnNextPage);
        iBtnNextPage.setEnabled(false);
        iBtnNextPage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pageDao.nextPage();
                ListPaging();
            }
        });

        txtPageInfo = (TextView) findViewById(R.id.txtPageInfo);
        // Tapping the page text opens the page-select dialog; setButtonEnabled enables it only
        // when there are at least two pages.
        txtPageInfo.setEnabled(false);
        txtPageInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startPageSelectDialog();
            }
        });

        // 貼り付けボタンイベント追加
        btnPaste = (Button) findViewById(R.id.btnPaste);
        btnPaste.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                // An empty copy list hides the button instead of pasting.
                if(FilesCopyThread.getCopyList().size() == 0){
                    btnPaste.setVisibility(View.GONE);
                } else {
                    if(!CommShowDialog.isNetworkConnected(ShareFolderView.this)) {
                        CommShowDialog.netWorkDialog(ShareFolderView.this);
                    } else {
                        //貼り付け確認ダイアログを表示
                        AlertDialog.Builder dlgBld = new AlertDialog.Builder(ShareFolderView.this);
                        dlgBld.setTitle(R.string.btn_paste);
                        dlgBld.setMessage(R.string.pastes_message);
                        // Inside shared folders the user chooses between pasting with edit
                        // permission (true) or without (false); elsewhere a single OK pastes with
                        // false.
                        if(currentItem.getFolderId().startsWith("/SHAREFOLDER/")) {
                            dlgBld.setPositiveButton(R.string.btn_paste_hasEdit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startPaste(true);
                                }
                            });
                            dlgBld.setNeutralButton(R.string.btn_paste_noEdit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startPaste(false);
                                }
                            });
                        } else {
                            dlgBld.setPositiveButton(ResouceValue.btnComOK(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startPaste(false);
                                }
                            });
                        }
                        dlgBld.setNegativeButton(ResouceValue.btnComCancel(), null);
                        dlgBld.create().show();
                    }
                }
            }
        } );
    }

    private void startPaste(boolean editPermission) {
        // FilesCopyThread copies its static copy list into the current folder's confidential id
        // and is also given the current listing. When it ends, the paste button is hidden if the
        // copy list is now empty, and the folder is reloaded on the current paging object.
        FilesCopyThread filesCopy = new FilesCopyThread(this);
        filesCopy.setThreadEndListener(new FilesCopyThread.OnThreadEndListener() {
            @Override
            public void onThreadEndListener(int okCnt) {
                if (FilesCopyThread.getCopyList().size() == 0) {
                    btnPaste.setVisibility(View.GONE);
                }
                fillList(false);
            }
        });
        filesCopy.commFilesCopy(currentItem.getConfidentialFolderId(), editPermission, items);
    }

    private void displayCurrentItems() {
        // The old adapters' thumbnail threads are stopped before new adapters replace them. Mode 0
        // builds a ShareFolderAdapter with checkboxes and mode 1 a GridViewAdapter, both over the
        // current page only. A folder click navigates, and a file click opens it with action 12 or
        // 0.
        endThumbnail();
        if(displayMode == 0) {
            lAdapter = new ShareFolderAdapter(this, currentList, listView);
            lAdapter.setShareFolder(currentItem.getFolderId().startsWith("/SHAREFOLDER/"));
            lAdapter.setCheckBoxStatus(ShareFolderAdapter.CheckBoxStatus.VISIBLE);
            lAdapter.setClickListener(new ShareFolderAdapter.OnClickListener() {

                @Override
                public void onClickListener(int position) {
                    // This local variable shadows the field: it is the tapped row, not the folder
                    // being shown.
                    PictureFolderStatus currentItem = lAdapter.getItem(position);
                    if (currentItem.isFolder()) {
                        viewFolderList(currentItem);
                    } else {
                        // Action 12 is passed when DialogItemBean.isLockOpen accepts the row under
                        // the auto-lock preference. displayFile then uses request code 5 for
                        // pictures, and a download result of 8 reloads the list.
                        if(DialogItemBean.isLockOpen(currentItem, sharePrefs.isAutoLock())) {
                            displayFile(currentItem, 12);
                        } else {
                            displayFile(currentItem, 0);
                        }
                    }

                }

                @Override
                public void onLongClickListener(int position) {
                    PictureFolderStatus currentItem = lAdapter.getItem(position);
                    // The parent row has no detail dialog.
                    if (!currentItem.isParentFolder()) {
                        CommShowDialog dialog = new CommShowDialog(ShareFolderView.this);
                        dialog.displayFileDetail(currentItem);
                    }
                }

                @Override
                public void onMenuClickListener(View v, int position) {
                    menuClickPopUp(v, lAdapter.getItem(position));
                }

            });
            setListAdapter(lAdapter);
        } else if(displayMode == 1) {
            gAdapter = new GridViewAdapter(this, currentList, gridView);
            gAdapter.setHasCheckBox(true);
            gAdapter.setClickListener(new GridViewAdapter.OnClickListener() {

                @Override
                public void onClickListener(int position) {
                    // The grid reads the row from currentList by position, while the list asks its
                    // adapter; both hold the same page.
                    PictureFolderStatus currentItem = currentList.get(position);
                    if (currentItem.isFolder()) {
                        viewFolderList(currentItem);
                    } else {
                        if(DialogItemBean.isLockOpen(currentItem, sharePrefs.isAutoLock())) {
                            displayFile(currentItem, 12);
                        } else {
                            displayFile(currentItem, 0);
                        }
                    }

                }

                @Override
                public void onLongClickListener(int position) {
                    // The grid's long-click menu is suppressed when CommShowDialog.isFuncDisable
                    // reports the share function as disabled.
                    if(!CommShowDialog.isFuncDisable(sharePrefs.getFuncShare())) {
                        longClickPopUp(position);
                    }
                }

            });
            gridView.setAdapter(gAdapter);
        }
    }

    private void menuClickPopUp(View v, final PictureFolderStatus currentItem) {
        // The per-row menu is built from DialogItemBean.loadDialogList for this row. The popup
        // position is mapped back to the entry's own index before dispatch, because positions and
        // action indices differ.
        if(!CommShowDialog.isFuncDisable(sharePrefs.getFuncShare())) {
            final List<DialogItemBean> menuItems = DialogItemBean.loadDialogList(getApplicationContext(), currentItem);
            MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(this, v);
            popup.setmMenuItems(menuItems);
            popup.showPopupView(240, 16.0F);
            popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {
                @Override
                public void onSelection(int positon, long id) {
                    doActionBySelectIndex(menuItems.get(positon).getIndex(), currentItem);
                }
            });
        }
    }

    private void longClickPopUp(final int position) {
        final PictureFolderStatus currentItem = currentList.get(position);			// 選択された行情報
        // Same action set as the row menu, shown as a list dialog titled with the row's name, and
        // only when ShareFolderAdapter.canLongClick allows it.
        if(ShareFolderAdapter.canLongClick(currentItem)) {
            final List<DialogItemBean> dialogList = DialogItemBean.loadDialogList(getApplicationContext(), currentItem);

            DialogAdapter dlgAdapter = new DialogAdapter(this, dialogList);
            AlertDialog.Builder listPopMenu = new AlertDialog.Builder(this);
            listPopMenu.setTitle(currentItem.getDispName());
            listPopMenu.setAdapter(dlgAdapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doActionBySelectIndex(dialogList.get(which).getIndex(), currentItem);
                }
            });
            listPopMenu.create().show();

        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy() {
        // Clearing the static start values makes the next instance open at the root unless another
        // tab sets them again. Temporary files under the app's temp path are deleted as well.
        fromTabTag = "";
        fromFolderId = "";
        if(bean != null) {
            Utility.deleteDirOrFiles(bean.getPathTemp());
        }
        endThumbnail();
        ActivityManager.removeActivty(this.getClass().getSimpleName());
        super.onDestroy();
    }

    /***
     *************************************************************************
     *
     *
     * 「共有フォルダ一覧」処理
     *
     *
     *************************************************************************
     *** */
    // 一覧データ読み込み
    private class ServerFolderReadThread extends Thread {

        @Override
        public void run() {
            // The current listing is saved before items is replaced, so a failed read can restore
            // it.
            oldItems = new ArrayList<PictureFolderStatus>();
            oldItems = items;

            items = new ArrayList<PictureFolderStatus>();

            // The root gets fixed entries: personal "/FOLDER", shared "/SHAREFOLDER/", favorites
            // with an empty id and FAV_FOLDER type, and local only when offline use is on and not
            // disabled. No parent row or sort is applied here; viewFolderList supplies the
            // favorites id later.
            if("".equals(currentItem.getFolderId())) {
                PictureFolderStatus item = new PictureFolderStatus();
                items.add(item.getMyFolderItem(ResouceValue.rootPersonal(getApplicationContext()), "/FOLDER"));
                items.add(item.getMyFolderItem(ResouceValue.rootShare(getApplicationContext()), "/SHAREFOLDER/"));
                items.add(item.getMyFolderItem(ResouceValue.rootFavorite(getApplicationContext()), "", FolderType.FAV_FOLDER));
                if(AppCommon.OFFLINE && !OfflineService.getOfflineConfig().isDisableOffline()) {
                    items.add(item.getMyFolderItem(ResouceValue.rootLocal(getApplicationContext()), "/LOCALFOLDER"));
                }
            } else {
                List<CommFolderStatusHDP> netList;
                // Local folders are read from OfflineService, so they carry no result code and
                // never take the error path.
                if(currentItem.getFolderId().startsWith("/LOCALFOLDER")) {
                    netList = OfflineService.getFolderLocal(currentItem.getFolderId());
                } else {
                    CommResultInfo resultInfo = netSubUser.getFolderXML(currentItem.getFolderId(), 2);
                    // A 404 is an error only after a shortcut jump; otherwise the read continues
                    // with the file list the result carries.
                    if(resultInfo.getResCode() == 404) {
                        if(isShortCutFolder) {
                            result = 404;
                            m_notify_handler.post(run_procServerReadError);
                            return;
                        }
                    } else if(resultInfo.getResCode() != 0) {
                        result = resultInfo.getResCode();
                        m_notify_handler.post(run_procServerReadError);
                        return;
                    }
                    // A read that reaches here ends the shortcut jump, so later 404s are tolerated
                    // again.
                    isShortCutFolder = false;
                    netList = resultInfo.getFileInfoList();
                }
                createFilelist(netList);
            }
            // New page objects start from scratch; otherwise the existing PageDaoImpl is
            // reinitialised with the new list. currentList then takes the current page for
            // display.
            if (isNewPageDao) {
                pageDao = new PageDaoImpl(items, 50);
            } else {
                pageDao.initList(items);
            }
            currentList = new ArrayList<PictureFolderStatus>();
            currentList = pageDao.getCurrentList();
            m_notify_handler.post(run_procServerReadFinished);
        }
    }

    /**
     * 取得したﾘｽﾄ情報を画面用ﾘｽﾄﾃﾞｰﾀへ変換
     * @param netList   取得したﾘｽﾄ情報
     */
    private void createFilelist(List<CommFolderStatusHDP> netList)
    {
        // 親フォルダ作成
        PictureFolderStatus item = new PictureFolderStatus();
        // A parent row is added to every non-root listing, even top-level ones, so items.size() <=
        // 1 means the folder is empty, which canDeleteFolder relies on.
        item.setName(PARENT_FOLDER);
        item.setFolderType(FolderType.PARENT_FOLDER);
        items.add(item);

        for(CommFolderStatusHDP netItem : netList)
        {
            PictureFolderStatus listItem = new PictureFolderStatus();

            if (netItem.isFolder())
            {
                if (!"/FOLDER/.MEMO.".equals(netItem.getResourceName()) &&
                        !"/.CHAT./".equals("/" + netItem.getName() + "/")) {
                    listItem.setFolderValues(getApplicationContext(), netItem);
                    listItem.setParentFolderId(currentItem.getFolderId());
                    // Only direct children of the shared root take their read-only flag from the
                    // server; deeper rows inherit the flag of the folder being shown.
                    if ("/SHAREFOLDER/".equals(currentItem.getFolderId())) {
                        listItem.setReadOnlyUser(netItem.isReadOnlyUser());
                    } else {
                        listItem.setReadOnlyUser(isReadOnlyUser);
                    }
                    items.add(listItem);
                }
            } else {
                // Inside backup folders the ".SyncCtrl" entry is dropped and does not set
                // hasFileFlg.
                if(currentItem.getFolderId().startsWith("/FOLDER/BackupFolder") &&
                        ".SyncCtrl".equals(netItem.getName())) {
                    continue;
                }
                listItem.setFileValues(netItem, currentItem.getFolderId());
                listItem.setReadOnlyUser(isReadOnlyUser);
                items.add(listItem);
                hasFileFlg = true;
            }
        }

        // Only the local root itself keeps the order OfflineService returns; "/LOCALFOLDER/x" and
        // all server folders are sorted by the saved sort id.
        if(!"/LOCALFOLDER".equals(currentItem.getFolderId())) {
            Collections.sort(items, new ListComparator.FileList(PARENT_FOLDER, sharePrefs.getSortId()));
        }
    }

    //***********	Thread end Action	***********
    final Runnable run_procServerReadFinished = new Runnable() {
        // Shared ending for reads, page changes and sorts: it rebuilds the adapter, updates the
        // action bar path with the confidential id, refreshes the buttons and dismisses the
        // progress dialog.
        public void run() {
            displayCurrentItems();

            //ActionBar更新
            if(CommHandler.getActionBar() != null) {
                CommHandler.getActionBar().setFolderPath(currentItem.getConfidentialFolderId(), "share", isReadOnlyUser);
            }
            setButtonEnabled();
            // Clearing prevItem commits the navigation, so a later failed refresh undoes nothing.
            prevItem = null;
            if ( m_dlgProg != null )
            {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
        }
    };

    /**
     * Last error code set by the read thread; doGetListError resets it to 0.
     */
    private int result = 0;
    final Runnable run_procServerReadError = new Runnable() {
        // Code 8 restores the previous state without a message. 404 and 410 show their own
        // messages, and any other code goes to comErrorToast; each of these also ends in
        // doGetListError.
        public void run() {
            if ( m_dlgProg != null )
            {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            if (result == 8) {
                doGetListError();
            } else {
                if(result == 404) {
                    Toast.makeText(ShareFolderView.this, R.string.folder_not_found, Toast.LENGTH_LONG).show();
                } else if (result == 410) {
                    // A 410 on the folder another tab opened (fromTabTag set and fromFolderId
                    // equal to the folder shown) asks to reset that tab's upload folder; otherwise
                    // a toast is enough.
                    if("".equals(fromTabTag) || !fromFolderId.equals(currentItem.getFolderId())) {
                        Toast.makeText(ShareFolderView.this, R.string.conf_sharefolder_gone, Toast.LENGTH_LONG).show();
                    } else {
                        AlertDialog.Builder dBuilder = new AlertDialog.Builder(ShareFolderView.this);
                        dBuilder.setTitle(R.string.confrim_title);
                        dBuilder.setMessage(R.string.conf_reset_upfolder_not_be_found);
                        dBuilder.setPositiveButton(R.string.btn_com_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DTBean.UploadFolderTb upFolder = new DTBean.UploadFolderTb();
                                // The upload type follows the opening tab: audio 2, memo 1, album
                                // 0, anything else 3, the type viewFolderList reads for favorites.
                                // Today-folder mode is switched on and the specified folder
                                // cleared before saving, then the user is returned to that tab.
                                if("audio".equals(fromTabTag)) {
                                    upFolder.setUpType(2);
                                } else if ("memo".equals(fromTabTag)) {
                                    upFolder.setUpType(1);
                                } else if ("album".equals(fromTabTag)) {
                                    upFolder.setUpType(0);
                                } else {
                                    upFolder.setUpType(3);
                                }
                                upFolder.setTodayFolder(1);
                                upFolder.setSpecifiedFolderId("");
                                DataBaseConfig dbConfig = new DataBaseConfig((ShareFolderView.this));
                                dbConfig.updateUploadFolder(upFolder);
                                if(CommHandler.getSettingHandler() != null) {
                                    CommHandler.getSettingHandler().sendEmptyMessage(4);
                                }
                                TabMain.mRightTabHost.setCurrentTabByTag(fromTabTag);
                            }
                        });
                        // Cancelling also returns to the opening tab but leaves the saved upload
                        // folder unchanged.
                        dBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                TabMain.mRightTabHost.setCurrentTabByTag(fromTabTag);
                            }
                        });
                        dBuilder.create().show();
                    }
                } else {
                    CommShowDialog dialog = new CommShowDialog(getApplicationContext());
                    dialog.comErrorToast(result);
                }
                doGetListError();
            }
        }
    };

    /**
     * Undoes the navigation step that led to a failed read. viewFolderList has already changed
     * currentItem and folderLayer before the read starts. A failed move to the parent pushes the
     * folder back onto the stack, a failed move into a child pops it, and either way the folder
     * shown before the move (prevItem) is current again. A failed refresh moved nothing.
     */
    private void doGetListError() {
        // No PageDaoImpl or currentList update happened before the failure, so putting items back
        // is enough for them to match again.
        items = oldItems;
        if(prevItem != null && prevItem != currentItem) {
            if(mIsParentFolder) {
                folderLayer.push(currentItem);
            } else if(!folderLayer.isEmpty()){
                folderLayer.pop();
            }
            currentItem = prevItem;
        }
        prevItem = null;
        // Clearing the code and the shortcut flag keeps the next read from inheriting this
        // failure.
        result = 0;
        isShortCutFolder = false;
    }

    private void setButtonEnabled() {
        // The paste button is visible only while the copy list is non-empty and canPasteFolder
        // accepts the current folder.
        if(canPasteFolder(currentItem.getFolderId())) {
            btnPaste.setVisibility(View.VISIBLE);
        } else {
            btnPaste.setVisibility(View.GONE);
        }

        // For page 1 of 3, previous is off (1 - 1 > 0 fails) and next is on (2 <= 3); for page 3
        // of 3 the reverse holds; a single page disables all three controls.
        txtPageInfo.setText(String.format("Page %d / %d", pageDao.getCurrentPage(), pageDao.getPageNum()));
        if(pageDao.getPageNum() == 1) {
            iBtnPrePage.setEnabled(false);
            iBtnNextPage.setEnabled(false);
            txtPageInfo.setEnabled(false);
        } else {
            txtPageInfo.setEnabled(true);
            if(pageDao.getCurrentPage() - 1 > 0) {
                iBtnPrePage.setEnabled(true);
            } else {
                iBtnPrePage.setEnabled(false);
            }
            if(pageDao.getCurrentPage() + 1 <= pageDao.getPageNum()) {
                iBtnNextPage.setEnabled(true);
            } else {
                iBtnNextPage.setEnabled(false);
            }
        }
        setDialogButtonEnabled();
    }

    /**
     * Storage and capacity line, also handed to TabMain in onCreate; deleteFiles refreshes it
     * after a successful delete.
     */
    private TextView tvStorage = null;

    /**
     * サムネイル取得スレッドを終了する
     */
    private void endThumbnail()
    {
        // Either adapter may still be null when no view of that mode has been built yet.
        if(lAdapter != null) {
            lAdapter.treminateThumbnailThread();
        }
        if(gAdapter != null) {
            gAdapter.treminateThumbnailThread();
        }
    }

    /**
     * 共有ﾌｫﾙﾀﾞ一覧表示処理
     * @param isNewPageDao   ページ情報を新規作成するか
     */
    private void fillList(boolean isNewPageDao)
    {
        // 初期化
        hasFileFlg = false;
        // hasFileFlg is reset here because createFilelist only ever sets it to true. The flag is
        // stored in a field for the read thread to use.
        this.isNewPageDao = isNewPageDao;
        if(AppCommon.getUserId() != null) {
            // A static cancel flag on CommCoreSubUser is cleared before each read. The progress
            // dialog is skipped for local folders and when one is already showing.
            CommCoreSubUser.isCancelFlg = false;
            if(m_dlgProg == null && !currentItem.getFolderId().startsWith("/LOCALFOLDER")) {
                CommShowDialog dialog = new CommShowDialog(this);
                m_dlgProg = dialog.showProgDialog(0, false);
            }
            new ServerFolderReadThread().start();
        }
    }

    private void startPageSelectDialog() {
        // The dialog layout is inflated on each opening, and its buttons call the same pageDao
        // moves as the main bar, then ListPaging.
        selPageView = LayoutInflater.from(this).inflate(R.layout.page_select, null);

        // 前へボタンイベント追加
        dlgBtnPrePage = (ImageButton) selPageView.findViewById(R.id.dlgBtnPrePage);
        dlgBtnPrePage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pageDao.prePage();
                ListPaging();
            }

        });

        // 次へボタンイベント追加
        dlgBtnNextPage = (ImageButton) selPageView.findViewById(R.id.dlgBtnNextPage);
        dlgBtnNextPage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pageDao.nextPage();
                ListPaging();
            }
        });

        // 先頭へボタンイベント追加
        dlgBtnHeadPage = (Button) selPageView.findViewById(R.id.dlgBtnHeadPage);
        dlgBtnHeadPage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pageDao.headPage();
                ListPaging();
            }
        });

        // 最終へボタンイベント追加
        dlgBtnLastPage = (Button) selPageView.findViewById(R.id.dlgBtnLastPage);
        dlgBtnLastPage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pageDao.lastPage();
                ListPaging();
            }
        });

        // ﾍﾟｰｼﾞ指定ボタンイベント追加
        dlgBtnGotoPage = (Button) selPageView.findViewById(R.id.dlgBtnGotoPage);
        dlgBtnGotoPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Choices are 1-based labels over 0-based positions: with 3 pages on page 2, the
                // labels run from page 1 to page 3 and index 1 is pre-checked; picking index 2
                // calls gotoPage(3).
                String[] str_items = new String[pageDao.getPageNum()];
                for(int i = 0; i < pageDao.getPageNum(); i++) {
                    str_items[i] = new StringBuilder(String.valueOf(getString(R.string.page)))
                            .append((i + 1)).toString();
                }
                new AlertDialog.Builder(ShareFolderView.this)
                        .setTitle(R.string.page_goto)
                        .setSingleChoiceItems(str_items, pageDao.getCurrentPage() - 1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        pageDao.gotoPage(which + 1);
                                        ListPaging();
                                        dialog.dismiss();
                                    }
                                })
                        .show();
            }
        });

        Button dlgBtnBack = (Button) selPageView.findViewById(R.id.dlgBtnBack);
        dlgBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismisses the dialog; selPageView keeps its value afterwards.
                selPageDialog.dismiss();
            }
        });

        // Called before the dialog shows, now that selPageView is set, so the buttons start in the
        // right state.
        setDialogButtonEnabled();

        selPageDialog = new AlertDialog.Builder(this).setView(selPageView).setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Every key other than back is consumed (true). Back dismisses the dialog and
                // returns false.
                boolean ret = true;
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    ret = false;
                }
                return ret;
            }
        }).show();
        // The dialog is moved to the bottom-right corner after show, when its window exists.
        Window window = selPageDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        window.setAttributes(layoutParams);
    }

    private ImageButton dlgBtnPrePage;		// 前へボタン
    private ImageButton dlgBtnNextPage;		// 次へボタン
    private Button dlgBtnHeadPage;			// 先頭へボタン
    private Button dlgBtnLastPage;			// 最終へボタン
    private Button dlgBtnGotoPage;			// ﾍﾟｰｼﾞ指定ボタン
    /**
     * Null until the page dialog first opens; setDialogButtonEnabled updates the dialog controls
     * only once it is set.
     */
    private View selPageView = null;
    private AlertDialog selPageDialog = null;

    private void setDialogButtonEnabled() {
        // The seek bar is disabled and serves only as an indicator, with max equal to the page
        // count and progress equal to the current page. Head and previous share one rule, next and
        // last another, and goto needs more than one page.
        if(selPageView != null) {
            TextView dlgPageInfo = (TextView) selPageView.findViewById(R.id.txtPageInfo);
            dlgPageInfo.setText(String.format("Page %d / %d", pageDao.getCurrentPage(), pageDao.getPageNum()));
            SeekBar seekBar = (SeekBar) selPageView.findViewById(R.id.seekPage);
            seekBar.setEnabled(false);
            seekBar.setMax(pageDao.getPageNum());
            seekBar.setProgress(pageDao.getCurrentPage());
            if(pageDao.getPageNum() == 1) {
                dlgBtnHeadPage.setEnabled(false);
                dlgBtnPrePage.setEnabled(false);
                dlgBtnNextPage.setEnabled(false);
                dlgBtnLastPage.setEnabled(false);
                dlgBtnGotoPage.setEnabled(false);
            } else {
                dlgBtnGotoPage.setEnabled(true);
                if(pageDao.getCurrentPage() - 1 > 0) {
                    dlgBtnHeadPage.setEnabled(true);
                    dlgBtnPrePage.setEnabled(true);
                } else {
                    dlgBtnHeadPage.setEnabled(false);
                    dlgBtnPrePage.setEnabled(false);
                }
                if(pageDao.getCurrentPage() + 1 <= pageDao.getPageNum()) {
                    dlgBtnNextPage.setEnabled(true);
                    dlgBtnLastPage.setEnabled(true);
                } else {
                    dlgBtnNextPage.setEnabled(false);
                    dlgBtnLastPage.setEnabled(false);
                }
            }
        }
    }

    private void ListPaging() {
        // Paging reuses the read path's progress dialog and end runnable, so buttons and the page
        // dialog refresh the same way.
        if(m_dlgProg == null) {
            m_dlgProg = CommShowDialog.showProgDialog(this);
        }
        new ListPagingThread().start();
    }

    private class ListPagingThread extends Thread {

        @Override
        public void run() {
            // Only re-slices pageDao's current page; nothing is fetched again.
            currentList = new ArrayList<PictureFolderStatus>();
            currentList = pageDao.getCurrentList();
            m_notify_handler.post(run_procServerReadFinished);
        }
    }

    private DialogItemBean getSubItem(int subIndex, int resId) {
        // Builds a choice with its own index and a label from resources; used for sort ids 100-107
        // and search ids 120 and 121.
        DialogItemBean subItem = new DialogItemBean();
        subItem.setIndex(subIndex);
        subItem.setItemName(getString(resId));
        return subItem;
    }

    private DialogItemBean getMenuItem(int menuIndex) {
        // Maps an options-menu index to its label and icon; icons are omitted for one provider
        // code. Help (3) is disabled when helpStyle is 1, and upload (4) reads start or stop from
        // UploadThread.IS_UPLOAD_STOP. An index without a case returns a bean with only its index
        // set.
        DialogItemBean menuItem = new DialogItemBean();
        menuItem.setIndex(menuIndex);
        switch (menuIndex) {
            case 0:
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_check_on));
                }
                menuItem.setItemName(getString(R.string.all_on));
                break;

            case 1:
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_check_off));
                }
                menuItem.setItemName(getString(R.string.all_off));
                break;

            case 2:
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_menu_notifications));
                }
                menuItem.setItemName(getString(R.string.top_cloudmssage));
                break;

            case 3:
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_help));
                }
                menuItem.setItemName(getString(R.string.top_help));
                if(AppCommon.helpStyle() == 1) {
                    menuItem.setEnabled(false);
                }
                break;

            case 4:
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_upload));
                }
                if (UploadThread.IS_UPLOAD_STOP) {
                    menuItem.setItemName(getString(R.string.top_upload_start));
                } else {
                    menuItem.setItemName(getString(R.string.top_upload_stop));
                }
                break;

            case 5:
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
                }
                menuItem.setItemName(getString(R.string.top_end));
                break;
            case 7:
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_menu_copy));
                }
                menuItem.setItemName(getString(R.string.btn_copy));
                break;

            case 8:
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_share));
                }
                menuItem.setItemName(getString(R.string.popMenu_weblink));
                break;

            case 9:
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_delete));
                }
                menuItem.setItemName(getString(R.string.action_del));
                break;

            case 10:
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_sort_alphabetically));
                }
                menuItem.setItemName(getString(R.string.sort));
                break;

            case 11:
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_menu_star));
                }
                menuItem.setItemName(getString(R.string.popMenu_favorite));
                break;

            case 12:
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_search));
                }
                menuItem.setItemName(getString(R.string.search_label));
                break;

            case 13:
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_lock_lock));
                }
                menuItem.setItemName(getString(R.string.popMenu_lock));
                break;

            case 14:
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_lock_unlock));
                }
                menuItem.setItemName(getString(R.string.popMenu_unlock));
                break;

            case 23:
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_menu_makedir));
                }
                menuItem.setItemName(getString(R.string.popMenu_create_folder));
                break;

            case 24:
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_menu_deldir));
                }
                menuItem.setItemName(getString(R.string.popMenu_del_folder));
                break;
        }
        return menuItem;
    }


    private void getOptionsMenu(List<DialogItemBean> menuItems) {
        // isChecked(7) is true when any row is checked. Folder actions appear only when nothing is
        // checked, and selection actions only when something is. Example: in "/LOCALFOLDER/a" with
        // nothing checked, add and delete fail for local folders, sort is added (not exactly
        // "/LOCALFOLDER"), search is not, and then notifications, upload, help (unless helpStyle
        // is 2) and end follow.
        boolean isChecked = isChecked(7);
        if (dispCheckMenu()) {
            menuItems.add(getMenuItem(0));
            menuItems.add(getMenuItem(1));
        }
        if (!isChecked && !"".equals(currentItem.getFolderId())) {
            if (canAddFolder()) {
                menuItems.add(getMenuItem(23));
            }
            if (canDeleteFolder()) {
                menuItems.add(getMenuItem(24));
            }
            if(!"/LOCALFOLDER".equals(currentItem.getFolderId())) {
                menuItems.add(getMenuItem(10));
            }
            if(!currentItem.getFolderId().startsWith("/LOCALFOLDER")) {
                menuItems.add(getMenuItem(12));
            }
        }
        if (isChecked && !currentItem.getFolderId().startsWith("/LOCALFOLDER")) {
            menuItems.add(getMenuItem(7));
        }
        if (isChecked && isChecked(8)) {
            menuItems.add(getMenuItem(8));
        }
        if (isChecked && isChecked(9)) {
            menuItems.add(getMenuItem(9));
        }

        if (isChecked && isChecked(11)) {
            menuItems.add(getMenuItem(11));
        }
        if (isChecked && isChecked(13)) {
            menuItems.add(getMenuItem(13));
        }
        if (isChecked && isChecked(14)) {
            menuItems.add(getMenuItem(14));
        }
        if (!isChecked) {
            menuItems.add(getMenuItem(2));
            menuItems.add(getMenuItem(4));
            if (AppCommon.helpStyle() != 2) {
                menuItems.add(getMenuItem(3));
            }
            menuItems.add(getMenuItem(5));
        }
    }

    private boolean canAddFolder() {
        // No new folders at the shared root, in backup folders, in local folders, for read-only
        // users or in confidential-distribution folders.
        return (!currentItem.getFolderId().startsWith("/FOLDER/BackupFolder") && !"/SHAREFOLDER/".equals(currentItem.getFolderId())
                && !isReadOnlyUser && !currentItem.isConfidentialDistribution() && !currentItem.getFolderId().startsWith("/LOCALFOLDER"));
    }

    private boolean canDeleteFolder() {
        // items.size() <= 1 means only the parent row is present, so only empty folders qualify.
        // The personal root, backup folders, the shared root and its direct children, favorites,
        // local folders, read-only users and confidential distribution are excluded.
        return (items.size() <= 1 && !"/FOLDER".equals(currentItem.getFolderId())
                && !currentItem.getFolderId().startsWith("/FOLDER/BackupFolder") && !"/SHAREFOLDER/".equals(currentItem.getFolderId())
                && !"/SHAREFOLDER/".equals(currentItem.getParentFolderId()) && !isReadOnlyUser && !currentItem.isConfidentialDistribution()
                && !currentItem.isFavFolder() && !currentItem.getFolderId().startsWith("/LOCALFOLDER"));
    }

    private boolean dispCheckMenu() {
        // Check-all needs at least one file row; among local folders it is offered only under
        // "/LOCALFOLDER/.Favorite.".
        return hasFileFlg && (!currentItem.getFolderId().startsWith("/LOCALFOLDER") || currentItem.getFolderId().startsWith("/LOCALFOLDER/.Favorite."));
    }

    /**
     * チェックボックス状態を設定する
     * @param ischeck   boolean
     */
    private void setListCheckStatus(boolean ischeck)
    {
        int i;
        // The flags go over items, so check-all marks rows on every page, skipping rows whose
        // checkbox is disabled. The loops below then set the checkboxes of the child views
        // currently in both the list and the grid.
        if(ischeck) {
            for(i = 0; i < items.size(); i++){
                if(items.get(i).isCheckBoxEnabled()) {
                    items.get(i).setCheckStatus(true);
                }
            }
        } else {
            for(i = 0; i < items.size(); i++){
                items.get(i).setCheckStatus(false);
            }
        }
        CheckBox cb;
        for(i = 0; i < listView.getChildCount(); i++) {
            cb = (CheckBox)listView.getChildAt(i).findViewById(R.id.cbFileSelect);
            if(ischeck) {
                if(cb.isEnabled()) {
                    cb.setChecked(ischeck);
                }
            } else {
                cb.setChecked(ischeck);
            }
        }

        for(i = 0; i < gridView.getChildCount(); i++) {
            cb = (CheckBox)gridView.getChildAt(i).findViewById(R.id.checkBox);
            if(ischeck) {
                if(cb.isEnabled()) {
                    cb.setChecked(ischeck);
                }
            } else {
                cb.setChecked(ischeck);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs doBackKey and still reaches the superclass. Search at the root is consumed
        // without opening a search.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            doBackKey();
        } else if(keyCode == KeyEvent.KEYCODE_SEARCH) {
            if("".equals(currentItem.getFolderId())) {
                return true;
            }
            doSearch(12);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void doBackKey() {
        // At the root back clears every activity through ActivityManager. When another tab opened
        // this view, back switches to that tab. Otherwise the stack is dropped and a fresh root
        // listing loads.
        if("".equals(currentItem.getFolderId())) {
            ActivityManager.clearActivty();
        } else {
            if(!"".equals(fromTabTag)) {
                TabMain.mRightTabHost.setCurrentTabByTag(fromTabTag);
            } else {
                folderLayer.clear();
                currentItem = new PictureFolderStatus();
                fillList(true);
            }
        }
    }

    private boolean isChecked(int menuId) {
        // Tells whether any checked row qualifies for an options-menu id. 7: any row. 8 (only with
        // web download enabled) and 11: a non-shortcut. 9: an owned row that is unlocked or locked
        // by its owner, outside backup folders and not read-only. 13: editable and unlocked, and
        // 14: editable and locked by its owner, both outside "/FOLDER". Any other id returns
        // false.
        PictureFolderStatus item;
        if(menuId == 7) {
            for(int i = 0; i < items.size(); i++) {
                item = items.get(i);
                if(item.isChecked()) {
                    return true;
                }
            }
        } else if(menuId == 8 || menuId == 11) {
            if(menuId == 8 && !sharePrefs.isWebDownload()) {
                return false;
            }
            for(int i = 0; i < items.size(); i++) {
                item = items.get(i);
                if(item.isChecked() && !FileTypeAnalyzer.isShortCut(item.getName())) {
                    return true;
                }
            }
        } else if(menuId == 9){
            if(currentItem.getFolderId().startsWith("/FOLDER/BackupFolder") || isReadOnlyUser) {
                return false;
            }
            for(int i = 0; i < items.size(); i++) {
                item = items.get(i);
                if(item.isChecked() && item.isOwner() && (!item.isLocking() || item.isOwnerLocking())) {
                    return true;
                }
            }
        } else if(menuId == 13){
            if(currentItem.getFolderId().startsWith("/FOLDER")) {
                return false;
            }
            for(int i = 0; i < items.size(); i++) {
                item = items.get(i);
                if(item.isChecked() && DialogItemBean.isEditable(item) && !item.isLocking()) {
                    return true;
                }
            }
        } else if(menuId == 14){
            if(currentItem.getFolderId().startsWith("/FOLDER")) {
                return false;
            }
            for(int i = 0; i < items.size(); i++) {
                item = items.get(i);
                if(item.isChecked() && DialogItemBean.isEditable(item) && item.isOwnerLocking()) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHardKeyHandler = new Handler() {
        // Message protocol: -2 fills the menu list passed in obj; -3 searches unless at the root;
        // -1 refreshes when arg1 is 1 and acts as back otherwise. Any other value is an
        // options-menu index from getMenuItem.
        public void handleMessage(Message msg) {
            if(msg.what == -2) {
                getOptionsMenu((List<DialogItemBean>) msg.obj);
            } else if(msg.what == -3) {
                if("".equals(currentItem.getFolderId())) {
                    return;
                }
                doSearch(12);
            } else if(msg.what == -1) {
                if(msg.arg1 == 1) {
                    fillList(false);
                } else {
                    doBackKey();
                }
            } else {
                switch(msg.what) {
                    case 0:
                        setListCheckStatus(true);
                        break;
                    case 1:
                        setListCheckStatus(false);
                        break;
                    case 12:
                        doSearch(12);
                        // 検索後はコピー処理へ続く
                    case 7:
                        // The copy list takes only checked files, never folders, and replaces
                        // FilesCopyThread's static list; with nothing checked the previous copy
                        // list stays.
                        List<PictureFolderStatus> copyList = getCheckedFileList(7);
                        if(copyList.size() > 0) {
                            FilesCopyThread.setCopyList(copyList);
                            FilesCopyThread.functionId = ConstUtils.FOLDER_LIST_ID;
                            if(canPasteFolder(currentItem.getFolderId())) {
                                btnPaste.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case 8:
                        // Checked non-shortcut rows up to webDlMaxSize add ",id" to the keys, and
                        // larger ones add their names to the over-size list without being counted.
                        int fileCount = 0;
                        StringBuffer strFilesKey = new StringBuffer();
                        StringBuffer strFilesName = new StringBuffer();
                        for(int i = 0; i < items.size(); i++) {
                            PictureFolderStatus fileItem = items.get(i);
                            if(fileItem.isChecked() && !FileTypeAnalyzer.isShortCut(fileItem.getName())) {
                                if(fileItem.getFileSize4Req() > sharePrefs.webDlMaxSize()) {
                                    strFilesName.append("\n" + fileItem.getName());
                                    continue;
                                } else {
                                    strFilesKey.append("," + fileItem.getFolderId());
                                }
                                fileCount ++;
                                // The loop stops at the 101st counted row, so 100 files are
                                // allowed and 101 show the over-count dialog.
                                if(fileCount > 100) {
                                    break;
                                }
                            }
                        }
                        CommShowDialog dialog = new CommShowDialog(ShareFolderView.this);
                        if(fileCount > 100) {
                            dialog.webLinkOverCountDialog();
                        } else {
                            // One oversized file blocks the link and lists the names instead.
                            // Otherwise the keys ",A,B" lose their first comma and "A,B" goes to
                            // ShareWebLinkDialog.
                            if(!"".equals(strFilesName.toString())) {
                                dialog.webLinkOverSizeDialog(sharePrefs.webDlMaxSize(), strFilesName.toString());
                            } else if(fileCount > 0) {
                                Intent intent = new Intent(ShareFolderView.this, ShareWebLinkDialog.class);
                                intent.putExtra("FILES_KEY", strFilesKey.toString().replaceFirst(",", ""));
                                startActivity(intent);
                            }
                        }
                        break;
                    case 9:
                        // Local folders pass isLocal, so deletion proceeds there without a network
                        // connection.
                        deleteFiles(null, currentItem.getFolderId().startsWith("/LOCALFOLDER"));
                        break;
                    case 10:
                        doSort();
                        break;
                    case 11:
                        addFavorites(null);
                        break;
                    case 13:
                        changeFileInfo(null, 10);
                        break;
                    case 14:
                        changeFileInfo(null, 11);
                        break;
                    case 23:
                        addFolder();
                        break;
                    case 24:
                        // Index 24 deletes the folder being shown; deleteFiles then moves to its
                        // parent on success.
                        deleteFiles(currentItem, currentItem.getFolderId().startsWith("/LOCALFOLDER"));
                        break;
                    default:
                        break;
                }

            }
        }
    };

    // 貼り付け可能か判定
    private boolean canPasteFolder(String curFolderId) {
        // Example: in "/FOLDER/.Favorite.", a copy list of plain files is refused, while one
        // holding a shortcut is allowed. The shared root, local, backup and
        // confidential-distribution folders, and read-only users, never accept a paste.
        if(FilesCopyThread.getCopyList().size() <= 0) {
            return false;
        }
        if("".equals(curFolderId)) {
            return false;
        }
        if(curFolderId.equals("/SHAREFOLDER/") || curFolderId.startsWith("/LOCALFOLDER")) {
            return false;
        }
        if(isReadOnlyUser || curFolderId.startsWith("/FOLDER/BackupFolder")) {
            return false;
        }
        if(curFolderId.endsWith("_confidential_distribution")) {
            return false;
        }
        if (curFolderId.startsWith("/FOLDER/.Favorite.")) {
            boolean hasShortCut = false;
            for (int i = 0; i < FilesCopyThread.getCopyList().size(); i++) {
                if (FileTypeAnalyzer.isShortCut(FilesCopyThread.getCopyList().get(i).getName())) {
                    hasShortCut = true;
                    break;
                }
            }
            if(!hasShortCut) {
                return false;
            }
        }
        return true;
    }

    /**
     * チェックされたファイルの一覧を取得する
     * @param menuId   メニューID
     */
    private List<PictureFolderStatus> getCheckedFileList(int menuId) {
        // Folders are never returned. Id 11 drops shortcuts, ids 7, 9 and 13 keep every checked
        // file, and any other id yields an empty list.
        List<PictureFolderStatus> filesList = new ArrayList<PictureFolderStatus>();
        for(int i = 0; i < items.size(); i++) {
            PictureFolderStatus fileItem = items.get(i);
            if(!fileItem.isFolder() && fileItem.isChecked()) {
                if(menuId == 11) {
                    if(!FileTypeAnalyzer.isShortCut(fileItem.getName())) {
                        filesList.add(fileItem);
                    }
                } else if(menuId == 9 ||
                        menuId == 7 ||
                        menuId == 13) {
                    filesList.add(fileItem);
                }
            }
        }
        return filesList;
    }

    /**
     * 選択リスト処理を実行する
     */
    private void doActionBySelectIndex(int index, PictureFolderStatus currentItem) {
        // Indices here come from DialogItemBean's per-row list and do not match getMenuItem's
        // options indices. The parameter shadows the field and is the row acted on.
        FileRenameThread rnThread;
        switch (index) {
            case 0:
                if(currentItem.isFolder()) {
                    viewFolderList(currentItem);
                } else {
                    displayFile(currentItem, index);
                }
                break;
            case 1:
                fileRename(currentItem);
                break;
            case 2:
                deleteFiles(currentItem, currentItem.isOffLineMode());
                break;
            case 3:
                List<PictureFolderStatus> addFileList = new ArrayList<PictureFolderStatus>();
                addFileList.add(currentItem);
                // A single-row copy replaces the whole copy list with just that row.
                FilesCopyThread.setCopyList(addFileList);
                FilesCopyThread.functionId = ConstUtils.FOLDER_LIST_ID;
                if(canPasteFolder(currentItem.getFolderId())) {
                    btnPaste.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                changeFileInfo(currentItem, 4);
                break;
            case 5:
                displayFile(currentItem, 5);
                break;
            case 6:
                // Single-file web links apply the same size limit as the batch path, showing the
                // over-size dialog with an empty name list.
                if(currentItem.getFileSize4Req() > sharePrefs.webDlMaxSize()) {
                    CommShowDialog commDialog = new CommShowDialog(ShareFolderView.this);
                    commDialog.webLinkOverSizeDialog(sharePrefs.webDlMaxSize(), "");
                } else {
                    Intent intent = new Intent(this, ShareWebLinkDialog.class);
                    intent.putExtra("FILES_KEY", currentItem.getFolderId());
                    startActivity(intent);
                }
                break;
            case 7:
                Intent intent = new Intent(this, NetPrintDialog.class);
                intent.putExtra("FILES_KEY", currentItem.getFolderId());
                intent.putExtra("FILES_NAME", currentItem.getName());
                startActivity(intent);
                break;
            case 8:
                addFavorites(currentItem);
                break;
            case 9:
                displayFile(currentItem, 9);
                break;
            case 10:
                // Toggles the lock: locked rows get content 11 and unlocked rows 10, the same
                // values mHardKeyHandler uses for unlock (14) and lock (13).
                if(currentItem.isLocking()) {
                    changeFileInfo(currentItem, 11);
                } else {
                    changeFileInfo(currentItem, 10);
                }
                break;
            case 12:
            case 17:
                displayFile(currentItem, index);
                break;
            case 13:
                rnThread = new FileRenameThread(this);
                // No end listener is attached, so the list is not reloaded afterwards.
                rnThread.setUploadFolder(currentItem);
                break;
        }
    }

    /**
     * ファイル表示処理
     */
    public void displayFile(final PictureFolderStatus selectItem, final int actionId) {
        // Allowed online, or offline while inside a local folder. Copy-destination rows do
        // nothing. A shortcut's name loses ".fvrt" before its type is checked, so "photo.jpg.fvrt"
        // is treated as "photo.jpg".
        if(CommShowDialog.isNetworkConnected(this) || currentItem.getFolderId().startsWith("/LOCALFOLDER")) {
            if(selectItem.isCopyDstFile()) {
                return;
            }
            String fileName = selectItem.getName();
            if(FileTypeAnalyzer.isShortCut(selectItem.getName())) {
                fileName = fileName.replace(".fvrt", "");
            }
            if((actionId == 0 ||
                    actionId == 12) && FileTypeAnalyzer.isPicture(fileName)) {
                FileInfoListWrapper albumWrapper = new FileInfoListWrapper();
                // The album gets only the current page, and position is the file's index within
                // it.
                int position = albumWrapper.setAlbumDataList(currentList, fileName);

                Intent intent = new Intent(this, AlbumPageView.class);
                intent.putExtra("POSITION", position);
                intent.putExtra("SDCARD", false);
                intent.putExtra("FROM_LIST_ID", ConstUtils.FOLDER_LIST_ID);
                intent.putExtra("ACTION_ID", actionId);
                intent.putExtra("ALBUM_DATALIST", albumWrapper);

                // When hosted in another activity such as a tab host, the parent starts the album
                // so it receives the result; code 5 marks action 12 and code 4 the rest.
                Activity parentActivity = getParent();
                if(parentActivity == null) {
                    parentActivity = this;
                }
                int requestCode = 4;
                if(actionId == 12) {
                    requestCode = 5;
                }
                parentActivity.startActivityForResult(intent, requestCode);
            } else {
                final FilesDownLoadThread fileDownLoad = new FilesDownLoadThread(this, bean);
                // Shortcuts are resolved by a separate download call. Plain files are marked
                // read-only when the share function is disabled, before the download starts.
                if(selectItem.getName().endsWith(".fvrt")) {
                    fileDownLoad.commShortCutDownLoad(selectItem, actionId);
                } else {
                    if(CommShowDialog.isFuncDisable(sharePrefs.getFuncShare())) {
                        selectItem.setReadOnlyUser(true);
                    }
                    fileDownLoad.commFileDownLoad(selectItem, actionId);
                }
                fileDownLoad.setThreadEndListener(new FilesDownLoadThread.OnThreadEndListener() {

                    @Override
                    public void onThreadEndListener(CommResultInfo resultInfo) {
                        // Codes 18, 404 and 409, and code 8 when action 12 was used, reload the
                        // listing. Code 0 on a shortcut either downloads the target file with the
                        // same action, or for folders and action 9 navigates to the target.
                        if(resultInfo.getResCode() == 8 &&
                                actionId == 12) {
                            fillList(false);
                        } else if(resultInfo.getResCode() == 18 ||
                                resultInfo.getResCode() == 404 ||
                                resultInfo.getResCode() == 409) {
                            fillList(false);
                        } else if(resultInfo.getResCode() == 0) {
                            PictureFolderStatus item = new PictureFolderStatus();
                            if(!resultInfo.getShortCutFileInfo().isFolder() && actionId != 9) {
                                item.setFileValues(resultInfo.getFileInfoList().get(0),
                                        resultInfo.getShortCutFileInfo().getFullPath());
                                item.setReadOnlyUser(resultInfo.isReadOnlyUser());
                                if(CommShowDialog.isFuncDisable(sharePrefs.getFuncShare())) {
                                    item.setReadOnlyUser(true);
                                }
                                fileDownLoad.commFileDownLoad(item, actionId);
                            } else {
                                item.setFolderType(FolderType.FOLDER);
                                String folderPath = resultInfo.getShortCutFileInfo().getFullPath();
                                // The folder name is the text after the last slash:
                                // "/SHAREFOLDER/team/docs" becomes "docs".
                                int pos = folderPath.lastIndexOf("/");
                                item.setName(folderPath.substring(pos + 1));
                                item.setFolderId(resultInfo.getShortCutFileInfo().getFullPath());
                                item.setFullPath(folderPath);
                                item.setReadOnlyUser(resultInfo.isReadOnlyUser());
                                // Marks the next read as a shortcut jump so a 404 is reported, and
                                // stores the current folder's read-only flag in hmReadOnly for
                                // when the user comes back up to it.
                                isShortCutFolder = true;
                                hmReadOnly.clear();
                                hmReadOnly.put(currentItem.getFolderId(), isReadOnlyUser);
                                viewFolderList(item);
                            }
                        }
                    }

                    @Override
                    public void onThreadEndListener(int result, String filePath) {

                    }});
            }
        } else {
            CommShowDialog.netWorkDialog(this);
        }
    }

    // ファイル情報変更
    private void changeFileInfo(PictureFolderStatus selectItem, final int contentId) {
        // A network connection is required. The target is one row, or every checked file by menu
        // rule 13, and contentId (4, 10 or 11) is passed through. The list reloads whatever the
        // result.
        if(CommShowDialog.isNetworkConnected(this)) {
            List<PictureFolderStatus> filesList;
            if(selectItem != null) {
                filesList = new ArrayList<PictureFolderStatus>();
                filesList.add(selectItem);
            } else {
                filesList = getCheckedFileList(13);
            }
            FileRenameThread fileRename = new FileRenameThread(this);
            fileRename.setThreadEndListener(new FileRenameThread.OnThreadEndListener() {
                @Override
                public void onThreadEndListener(int result) {
                    fillList(false);
                }
            });
            fileRename.commChangeFileInfo(filesList, contentId);
        } else {
            CommShowDialog.netWorkDialog(this);
        }
    }

    private void fileRename(PictureFolderStatus selectItem) {
        // Offline-mode rows can be renamed without a network; the list reloads only on result 0.
        if(CommShowDialog.isNetworkConnected(this) || selectItem.isOffLineMode()) {
            FileRenameThread fileRename = new FileRenameThread(this);
            fileRename.commFileRename(items, selectItem, currentItem.getConfidentialFolderId());
            fileRename.setThreadEndListener(new FileRenameThread.OnThreadEndListener() {
                @Override
                public void onThreadEndListener(int result) {
                    if(result == 0) {
                        fillList(false);
                    }
                }
            });
        } else {
            CommShowDialog.netWorkDialog(this);
        }
    }

    private void deleteFiles(final PictureFolderStatus selectItem, boolean isLocal) {
        // The target list is built before the network check. The thread is told whether the folder
        // shown is a shared one.
        List<PictureFolderStatus> filesList;
        if(selectItem != null) {
            filesList = new ArrayList<PictureFolderStatus>();
            filesList.add(selectItem);
        } else {
            filesList = getCheckedFileList(9);
        }
        if(CommShowDialog.isNetworkConnected(this) || isLocal) {
            final FilesDeleteThread filesDelete = new FilesDeleteThread(this);
            filesDelete.commFilesDelete(filesList, currentItem.getFolderId().startsWith("/SHAREFOLDER/"));
            filesDelete.setThreadEndListener(new FilesDeleteThread.OnThreadEndListener() {
                @Override
                public void onThreadEndListener(int result) {
                    // A 409 on a folder delete reloads the listing. On success the storage line is
                    // refreshed; a deleted folder triggers a move built from a synthetic parent
                    // row, the same kind createFilelist puts first, and other deletes reload.
                    if(selectItem != null && selectItem.isFolder() && result == 409) {
                        fillList(false);
                    } else if (result == 0) {
                        if(UploadThread.IS_UPLOAD_STOP) {
                            tvStorage.setText(R.string.upload_stop_msg);
                        } else {
                            tvStorage.setText(sharePrefs.getCapacityInfo());
                        }
                        if(selectItem != null && selectItem.isFolder()) {
                            PictureFolderStatus parentItem  = new PictureFolderStatus();
                            parentItem.setName(PARENT_FOLDER);
                            parentItem.setFolderType(FolderType.PARENT_FOLDER);
                            viewFolderList(parentItem);
                        }else {
                            fillList(false);
                        }
                    }
                }
            });
        } else {
            CommShowDialog.netWorkDialog(this);
        }
    }

    /**
     * ファイルをお気に入りに登録する
     */
    private void addFavorites(PictureFolderStatus selectItem) {
        // Works offline only for a single offline-mode row. Batch targets are checked files
        // without shortcuts. No end listener is set, so the list is not reloaded.
        if(CommShowDialog.isNetworkConnected(this) || (selectItem != null && selectItem.isOffLineMode())) {
            List<PictureFolderStatus> filesList;
            if(selectItem != null) {
                filesList = new ArrayList<PictureFolderStatus>();
                filesList.add(selectItem);
            } else {
                filesList = getCheckedFileList(11);
            }
            FileRenameThread fileRename = new FileRenameThread(this);
            fileRename.commCreateFavorites(filesList);
        } else {
            CommShowDialog.netWorkDialog(this);
        }
    }

    protected void viewFolderList(PictureFolderStatus selectItem) {
        // Allowed online, inside a local folder, or when the target is the local root itself.
        // prevItem and mIsParentFolder are recorded first so doGetListError can undo the move.
        if(CommShowDialog.isNetworkConnected(this)
                || currentItem.getFolderId().startsWith("/LOCALFOLDER")
                || "/LOCALFOLDER".equals(selectItem.getFolderId())) {
            prevItem = currentItem;
            mIsParentFolder = selectItem.isParentFolder();
            // A parent move from the start folder of another tab returns to that tab without a
            // read. A "share" tag is cleared at the first parent move and browsing continues here.
            if(mIsParentFolder && !folderLayer.isEmpty()) {
                if("share".equals(fromTabTag)) {
                    fromTabTag = "";
                } else if(!"".equals(fromTabTag) && fromFolderId.equals(currentItem.getFolderId())) {
                    TabMain.mRightTabHost.setCurrentTabByTag(fromTabTag);
                    return;
                }
                currentItem = folderLayer.pop();
                if("/SHAREFOLDER/".equals(currentItem.getFolderId())) {
                    isReadOnlyUser = false;
                }
                // A read-only flag saved before a shortcut jump wins over the shared-root reset
                // above.
                if(hmReadOnly.containsKey(currentItem.getFolderId())) {
                    isReadOnlyUser = hmReadOnly.get(currentItem.getFolderId());
                }
            } else if (selectItem.isFolder())	{
                // The favorites root carries no id of its own. It is taken from upload folder type
                // 3: today-folder mode gives "/FOLDER/.Favorite.", otherwise the specified folder
                // id. The current tab becomes fromTabTag.
                if(selectItem.isFavFolder()) {
                    DataBaseConfig dbConfig = new DataBaseConfig((ShareFolderView.this));
                    DTBean.UploadFolderTb upFolder = dbConfig.getUploadFolder(3);
                    if(upFolder.isTodayFolder()) {
                        fromFolderId = "/FOLDER/.Favorite.";
                    } else {
                        fromFolderId = upFolder.getSpecifiedFolderId();
                    }
                    selectItem.setFolderId(fromFolderId);
                    ShareFolderView.fromTabTag = TabMain.mRightTabHost.getCurrentTabTag();
                }
                folderLayer.push(currentItem);
                currentItem = selectItem;
                // Offline-mode rows are moved under the local tree: "/FOLDER/a" becomes
                // "/LOCALFOLDER/FOLDER/a".
                if(selectItem.isOffLineMode()) {
                    if(!currentItem.getFolderId().startsWith("/LOCALFOLDER")) {
                        currentItem.setFolderId("/LOCALFOLDER" + currentItem.getFolderId());
                    }
                }
                if(currentItem.getFolderId().startsWith("/SHAREFOLDER/")) {
                    isReadOnlyUser = selectItem.isReadOnlyUser();
                }
            }
            // Every path under "/FOLDER" is writable, overriding any flag set above.
            if(currentItem.getFolderId().startsWith("/FOLDER")) {
                isReadOnlyUser = false;
            }
            // Navigation always builds a new paging object, so each folder opens on its first
            // page.
            fillList(true);
        } else {
            CommShowDialog.netWorkDialog(this);
        }
    }

    //**************** add folder ****************
    private void addFolder() {
        if(!CommShowDialog.isNetworkConnected(this)) {
            // A network connection is required; the new folder is created under the confidential
            // id of the folder shown, and the list reloads afterwards.
            CommShowDialog.netWorkDialog(this);
        } else {
            FileRenameThread fileRename = new FileRenameThread(this);
            fileRename.setThreadEndListener(new FileRenameThread.OnThreadEndListener() {
                @Override
                public void onThreadEndListener(int result) {
                    fillList(false);
                }
            });
            fileRename.commCreateFolder(currentItem.getConfidentialFolderId());
        }
    }

    //**************** Sort list by ****************
    private void doSort() {
        final List<DialogItemBean> sotrMenus = new ArrayList<DialogItemBean>();
        // Name sorts (100, 101) are always offered, size and date only when files exist, and
        // creator only in shared folders.
        sotrMenus.add(getSubItem(100, R.string.sort_by_file_name1));
        sotrMenus.add(getSubItem(101, R.string.sort_by_file_name2));
        if(hasFileFlg) {
            sotrMenus.add(getSubItem(102, R.string.sort_by_file_size1));
            sotrMenus.add(getSubItem(103, R.string.sort_by_file_size2));
            sotrMenus.add(getSubItem(104, R.string.sort_by_update_date1));
            sotrMenus.add(getSubItem(105, R.string.sort_by_update_date2));
            if(currentItem.getFolderId().startsWith("/SHAREFOLDER/")) {
                sotrMenus.add(getSubItem(106, R.string.sort_by_create_user1));
                sotrMenus.add(getSubItem(107, R.string.sort_by_create_user2));
            }
        }

        String[] menuItems = new String[sotrMenus.size()];
        for(int i = 0; i < sotrMenus.size(); i++) {
            menuItems[i] = sotrMenus.get(i).getItemName();
        }
        // The saved id is turned into a choice index. Example: 104 in a folder without files gives
        // 4, which exceeds the last index 1, so 0 is pre-checked; 106 in a personal folder with
        // files gives 6 > 5, also 0.
        int checkedId = sharePrefs.getSortId() - 100;
        if(checkedId > menuItems.length - 1) {
            checkedId = 0;
        }
        AlertDialog.Builder dlgBld = new AlertDialog.Builder(this);
        dlgBld.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
        dlgBld.setTitle(R.string.sort);
        dlgBld.setSingleChoiceItems(menuItems, checkedId, new DialogInterface.OnClickListener()
        {
            // 選択時の処理
            public void onClick(DialogInterface dialog, int whichButton)
            {
                itemSort(sotrMenus.get(whichButton).getIndex());
                dialog.dismiss();
            }
        });
        dlgBld.create().show();
    }

    private void itemSort(int sortId) {
        if(m_dlgProg == null) {
            m_dlgProg = CommShowDialog.showProgDialog(this);
        }
        // The id is saved before the thread starts because ItemSortThread reads it back from
        // preferences.
        sharePrefs.saveSortId(sortId);
        new ItemSortThread().start();
    }

    private class ItemSortThread extends Thread {

        @Override
        public void run() {
            // Sorts the full list in place, then takes the current page from pageDao and ends
            // through the shared finished runnable.
            Collections.sort(items, new ListComparator.FileList(PARENT_FOLDER, sharePrefs.getSortId()));
            currentList = new ArrayList<PictureFolderStatus>();
            currentList = pageDao.getCurrentList();
            m_notify_handler.post(run_procServerReadFinished);
        }
    }

    /**
     *
     * 「表示モード」設定処理
     *
     */
    @SuppressLint("HandlerLeak")
    private Handler mDisplayHandler = new Handler() {
        public void handleMessage(Message msg) {
            // msg.what is the new mode; the adapter is rebuilt from the page already held, with no
            // new read.
            displayMode = msg.what;
            if(displayMode == 0) {
                gridView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                gridView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
            displayCurrentItems();
        }
    };

    /**
     *
     * 「検索処理」処理
     *
     */
    private void doSearch(int menuid) {
        switch(menuid) {
            // In shared folders id 12 opens a choice of 120 (file name) or 121 (author), which
            // calls doSearch again; elsewhere it searches by file name. Unknown ids return without
            // searching.
            case 12:
                if(currentItem.getFolderId().startsWith("/SHAREFOLDER/")) {
                    final List<DialogItemBean> subMenus = new ArrayList<DialogItemBean>();
                    subMenus.add(getSubItem(120, R.string.search_by_file_name));
                    subMenus.add(getSubItem(121, R.string.search_by_auth_name));

                    DialogAdapter dlgAdapter = new DialogAdapter(this, subMenus);
                    AlertDialog.Builder subMenu = new AlertDialog.Builder(this);
                    subMenu.setIcon(android.R.drawable.ic_menu_search);
                    subMenu.setTitle(R.string.search_label);
                    subMenu.setAdapter(dlgAdapter, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doSearch(subMenus.get(which).getIndex());
                        }
                    });
                    subMenu.create().show();
                    return;
                }
                searchType = "filename";
                break;
            case 120:
                searchType = "filename";
                break;
            case 121:
                searchType = "authname";
                break;
            default:
                return;
        }
        onSearchRequested();
    }

    @Override
    public boolean onSearchRequested() {
        // The search path is the confidential id of the folder shown. At the shared root the
        // search data carries the department list built from items, elsewhere the current
        // read-only flag. The method returns true only when the search was started.
        boolean handled = false;

        // ネットワーク接続チェック
        if(!CommShowDialog.isNetworkConnected(this)) {
            CommShowDialog.netWorkDialog(this);
        } else {
            Bundle appSerchData = new Bundle();
            appSerchData.putString("SEACH_PATH", currentItem.getConfidentialFolderId());
            appSerchData.putString("SEACH_TYPE", searchType);
            // 対象フォルダが共有の場合、閲覧オンリーの部署のみセット
            if("/SHAREFOLDER/".equals(currentItem.getFolderId())) {
                final FileInfoListWrapper busyoWrapper = new FileInfoListWrapper();
                busyoWrapper.setReadOnlyBusyoList(items);
                appSerchData.putSerializable("SERCH_BUSYOLIST", busyoWrapper);
            } else {
                appSerchData.putBoolean("SERCH_READONLY", isReadOnlyUser);
            }
            startSearch(null, false, appSerchData, false);
            handled = true;
        }
        return handled;
    }
}
