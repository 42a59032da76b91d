/*
 * Shows the current chat room's messages in a list that lives inside a host ChatGroupListActivity,
 * which supplies the views, context and list view. The constructor registers with the host, wires
 * the action-bar, edit and search controls, and starts a static Timer that polls the room and
 * feeds dataList, the list the adapter displays. Every server call runs on a worker thread and
 * hands its result back through Runnables posted to m_notify_handler or through resultHandler;
 * these close the single shared progress dialog and notify the adapter. Attachments follow a
 * separate path: AlertDialog, attachment, fillList, ServerFolderReadThread, createFilelist and the
 * page DAO, then run_procServerReadFinished, which opens the matching entry through viewFile and
 * displayFile. Folder reads are serialised through isServerThreadEnd and claimServerThread, and
 * navigation state is kept in currentFolderId, folderLayer and hmReadOnly.
 */
package asia.proxure.keepdatatab.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.ActivityManager;
import asia.proxure.keepdatatab.AlbumPageView;
import asia.proxure.keepdatatab.AppBean;
import asia.proxure.keepdatatab.BaseListActivity;
import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.FileInfoListWrapper;
import asia.proxure.keepdatatab.FilesDownLoadThread;
import asia.proxure.keepdatatab.OfflineService;
import asia.proxure.keepdatatab.PictureFolderStatus;
import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.PageDaoImpl;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.zalrotia.R;

@SuppressLint("HandlerLeak")
public class ChatContentListActivity extends BaseListActivity {
    /**
     * List view taken from the host through getLv3 in InitCreate; the adapter bound to it reads
     * dataList.
     */
    private ListView lv;
    /**
     * Backing list shared with chatContentListAdapter; it is filled by runnables posted to
     * m_notify_handler and by resultHandler, and the adapter is notified after each change.
     */
    private List<CommFolderStatusHDP> dataList;
    private ChatContentListAdapter chatContentListAdapter;
    ImageButton  btnSearch;
    ImageButton  btnEdit;
    /**
     * Static, so every instance shares one search field; InitCreate and onResume both replace its
     * editor-action listener.
     */
    static EditText searchEditText;
    public DTBean.SettingTb settingInfo;
    private CommCoreSubUser netSubUser;
    /**
     * Last sorted list read by refreshData or by a search;
     * run_procServerReadFinished_Refresh_Search copies it into dataList.
     */
    private List<CommFolderStatusHDP> accessedNetList = null;
    /**
     * One progress dialog shared by every request; each starter builds it only when null, so
     * overlapping requests show a single dialog, and cancelling it sets
     * CommCoreSubUser.isCancelFlg and clears the field so the next request builds a fresh one.
     */
    private ProgressDialog m_dlgProg;
    /**
     * Created with the instance; worker threads post their completion runnables here so list and
     * dialog changes run on this handler's thread.
     */
    private final Handler m_notify_handler = new Handler();
    /**
     * Search text after Utility.encodeALLString; null means no search is active, and onResume
     * reloads the room only in that state.
     */
    private String searchKey = null;
    /**
     * Error code passed from a worker thread to run_procServerReadError, which shows it and then
     * sets it back to 0.
     */
    private int result = 0;

    /**
     * Read by message 0 of handler; the handler clears it before acting, so each time it is set
     * true it causes one full reload through refreshSearch.
     */
    public static boolean isCancelRefresh = false;
    /**
     * Read by message 1 of handler and cleared before the reload, so each time it is set true it
     * causes one refreshDataAndView.
     */
    public static boolean isNeedRefresh = false;
    private static String currentRoom = "DefaultRoom";

    /**
     * Latest list from refreshFolder or getFolderXML; written on a worker or Timer thread and read
     * by runproceServerFinished or runproceServerFinished2 on the handler thread.
     */
    private List<CommFolderStatusHDP> refreshData;
    /**
     * Polling task and timer are static, so every instance shares one poller; refreshMemoListPage
     * starts it only when timer is null and stopTimer clears both.
     */
    static TimerTask task;
    static Timer timer;
    static CommFolderStatusHDP infoCommFolderStatusHDP;
    /**
     * Holds the entry shown by AlertDialog so the dialog's positive button can pass it to
     * attachment after the method has returned.
     */
    static CommFolderStatusHDP infoFinalString;
    public static int clickFlag = 0;
    /**
     * Filled by readYearList's worker thread and copied into a new ChatYearListActvity by
     * run_procServerReadFinished_Jump.
     */
    private List<CommFolderStatusHDP> dataListJump;
    public static String currentChat = null;
    public static String currentDep = null;
    public static String accessTime = null ;
    public static boolean inBackground = false;
    private ChatGroupListActivity cActivity;

    /**
     * Current page taken from pageDao after a folder read; run_procServerReadFinished searches it
     * for attachmentFileName and viewFile builds the album from it.
     */
    private List<PictureFolderStatus> currentList = null;
    /**
     * Passed to ActivityManager.finishActivty when returning from a favourite folder; InitCreate
     * sets it from the runtime class name.
     */
    private String mClassName = "ChatContentListActivity";
    /**
     * Becomes 3 when a favourite folder is opened; while 3, going up from fromFolderId finishes
     * the activity instead of popping folderLayer.
     */
    private int openMode = 0;
    /**
     * Name given to the parent-folder entry that createFilelist puts first in every listing.
     */
    private String PARENT_FOLDER = "";
    private int fromListId = ConstUtils.FOLDER_LIST_ID;
    private String fromFolderId = "";
    /**
     * Folder path that ServerFolderReadThread reads; a "/LOCALFOLDER" prefix makes it read through
     * OfflineService instead of the server.
     */
    private String currentFolderId = "";
    /**
     * File name picked out by attachment; after the folder read, run_procServerReadFinished opens
     * each entry with this name.
     */
    private String attachmentFileName = "";
    /**
     * Listing built by createFilelist; ServerFolderReadThread replaces it with a new list before
     * each read and keeps the previous one in oldItems.
     */
    private List<PictureFolderStatus> items = null;
    private List<PictureFolderStatus> oldItems = null;
    /**
     * Pager over items; ServerFolderReadThread builds a new one with 50 as its second argument
     * when isNewPageDao is true, otherwise it reloads the existing one with initList.
     */
    private PageDaoImpl pageDao = null;
    private boolean isNewPageDao = false;
    /**
     * Folder ids left when entering a subfolder; going to the parent pops the most recent one.
     */
    private Stack<String> folderLayer = new Stack<String>();
    /**
     * True while no folder read holds the slot; claimServerThread takes it, and
     * run_procServerReadFinished or run_procServerReadError give it back.
     */
    private volatile boolean isServerThreadEnd = true;
    /**
     * Set false when ServerFolderReadThread starts; while false the thread keeps retrying its
     * claim.
     */
    private boolean isListCanceled = false;
    private boolean mIsParentFolder = false;
    private boolean isReadOnlyUser = false;

    /**
     * True after a shortcut resolved to a folder, so a 404 on the next folder read is reported
     * instead of listed; the read clears it when it passes the error checks.
     */
    private boolean isShortCutFolder = false;
    /**
     * Read-only flag per folder id, put back into isReadOnlyUser when viewFolderList returns to
     * that folder.
     */
    private HashMap<String, Boolean> hmReadOnly = new HashMap<String, Boolean>();
    /**
     * Runs after ServerFolderReadThread has paged the folder; only the current page from pageDao
     * is searched, so an attachment that is not on that page opens nothing, and a name that occurs
     * twice is opened twice.
     */
    final Runnable run_procServerReadFinished = new Runnable() {
        public void run() {
            for (int i = 0; i < currentList.size(); i++) {
                PictureFolderStatus currentItem = currentList.get(i);
                if (currentItem.getName().equals(attachmentFileName)) {
                    viewFile(currentItem, 0);
                }
            }

            // Closing the dialog here, not in the thread, keeps all dialog changes on the handler
            // thread.
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            // Gives the read slot back; without it, each later ServerFolderReadThread would keep
            // sleeping in one-second steps waiting for claimServerThread to succeed.
            isServerThreadEnd = true;
        }
    };

    /**
     * Posted after refreshDataAndView's worker; it runs after runproceServerFinished, which
     * refreshFirstPage posted earlier to the same handler, so the list is already replaced when
     * the dialog closes.
     */
    final Runnable run_procServerReadFinished_Refresh = new Runnable() {
        public void run() {
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }

            // Ensures polling is running; refreshMemoListPage does nothing while the timer already
            // exists.
            refreshView();
        }
    };

    /**
     * Passed to ChatEditActivity.refreshHandler so that screen can ask this list to update; codes
     * 291 and 292 both notify the adapter and make sure polling runs, and 292 is also sent by
     * refreshSearchView and searchCancelRefreshView.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Code 0 does a full reload through refreshSearch when isCancelRefresh is set and
            // otherwise only makes sure polling runs; code 1 reloads through refreshDataAndView
            // only when isNeedRefresh is set.
            switch (msg.what) {
            case 0:
                if (isCancelRefresh) {
                    isCancelRefresh = false;
                    refreshSearch();
                }else{

                    refreshMemoListPage();
                }
                break;
            case 1:
                if (isNeedRefresh) {
                    isNeedRefresh = false;
                    dataList.clear();
                    refreshDataAndView();
                }
                break;
            case 291: {
                chatContentListAdapter.notifyDataSetChanged();
                refreshMemoListPage();
            }
                break;
            case 292: {
                chatContentListAdapter.notifyDataSetChanged();
                refreshMemoListPage();
            }
                break;

            default:
                break;
            }
        }
    };

    public ChatContentListAdapter getBinderMemoAdapter() {
        return chatContentListAdapter;
    }

    /**
     * Room name is static, so it is shared with any other code that reads or sets it through these
     * accessors.
     */
    public static String getCurrentRoom() {
        return currentRoom;
    }

    public static void setCurrentRoom(String currentoom) {
        currentRoom = currentoom;
    }

    /**
     * Registers itself in the host's lv2ClassObjectArray before InitCreate, which looks up
     * actionbar2, searchBar2, searchEditText2 and btnCancel2 in the host's views, so the host must
     * already show a layout that holds them.
     */
    public ChatContentListActivity(ChatGroupListActivity cActivity) {
        this.cActivity = cActivity;
        cActivity.lv2ClassObjectArray.add(this);
         InitCreate();
    }

    /**
     * Sets up settings, the network client, the action-bar title and buttons, the search bar
     * listeners and the adapter, and then starts polling.
     */
    public void InitCreate() {
        DataBaseConfig dbConfig = new DataBaseConfig(cActivity);

        settingInfo = dbConfig.getSettingInfo();

        netSubUser = new CommCoreSubUser(cActivity);

        dataList = new ArrayList<CommFolderStatusHDP>();
        // Uses the runtime class name, which is what ActivityManager.finishActivty later receives
        // from viewFolderList.
        mClassName = getClass().getSimpleName();
        View actionBar3 = cActivity.findViewById(R.id.actionbar2);

        TextView tv = (TextView) actionBar3.findViewById(R.id.TextViewTitle);
        tv.setText(ChatGroupListActivity.roomString);

        btnSearch = (ImageButton) actionBar3.findViewById(R.id.itemSearch);
        btnSearch.setVisibility(View.VISIBLE);
        btnSearch.setImageResource(android.R.drawable.ic_menu_search);

        btnEdit = (ImageButton) actionBar3.findViewById(R.id.itemBack);
        btnEdit.setVisibility(View.VISIBLE);
        btnEdit.setImageResource(R.drawable.ic_tab_text_off);

        // The edit button opens ChatEditActivity and hands it this instance's handler through a
        // static field, so that screen can send the message codes handled above.
        btnEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(cActivity, ChatEditActivity.class);
                ChatEditActivity.addPathString = null;
                ChatEditActivity.refreshHandler = handler;
                intent.putExtra("MODE_TYPE", ConstUtils.CHAT_LIST_ID);
                // Inside the anonymous listener, this is the listener object, so the extra holds
                // the listener's class name.
                intent.putExtra("callingActivityString", this.getClass().getName());
                intent.putExtra("currentChat", getCurrentRoom());
                cActivity.startActivity(intent);
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Polling is stopped before the search bar opens, because runproceServerFinished2
                // would otherwise keep inserting new room entries into the search results.
                stopTimer();
                LinearLayout ln = (LinearLayout) cActivity.findViewById(R.id.searchBar2);
                ln.setVisibility(View.VISIBLE);
            }
        });

        searchEditText = (EditText) cActivity.findViewById(R.id.searchEditText2);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key of the soft keyboard triggers a search; other actions are
                // reported as handled without doing anything.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchKey = v.getText().toString();
                    searchKey = Utility.encodeALLString(searchKey);
                    // The check runs on the encoded text; returning false leaves the event
                    // unhandled, so an empty key starts no request.
                    if (searchKey == null || searchKey.equals("")) {
                        return false;
                    }

                    InputMethodManager im = (InputMethodManager) cActivity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (cActivity.getCurrentFocus() != null) {
                        im.hideSoftInputFromWindow(cActivity.getCurrentFocus().getApplicationWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    // Clearing first matters because resultHandler appends matches with addAll
                    // instead of replacing the list.
                    dataList.clear();
                    refreshSearchDataAndView();
                }
                return true;
            }
        });
        Button btnCancel = (Button) cActivity.findViewById(R.id.btnCancel2);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears and hides the search bar and sets searchKey to null, then
                // refreshSearch reloads the whole room; its finishing runnable sends message 292,
                // which restarts polling.
                searchEditText.setText("");

                InputMethodManager im = (InputMethodManager) cActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (cActivity.getCurrentFocus() != null) {
                    im.hideSoftInputFromWindow(cActivity.getCurrentFocus().getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                searchEditText.clearFocus();
                LinearLayout ln = (LinearLayout) cActivity.findViewById(R.id.searchBar2);
                ln.setVisibility(View.GONE);
                searchKey = null;
                btnEdit.setVisibility(View.VISIBLE);
                refreshSearch();
            }
        });
        // The list view belongs to the host; the adapter gets the application context, the shared
        // dataList and this instance.
        lv = cActivity.getLv3();
        lv.setItemsCanFocus(true);

        chatContentListAdapter = new ChatContentListAdapter(cActivity.getApplicationContext(), dataList, null, this);
        lv.setAdapter(chatContentListAdapter);

        // Starts polling, whose first run is scheduled with no delay.
        refreshMemoListPage();

    }

    /**
     * Hides and clears the search bar without reloading the list or restarting polling.
     */
    public void DisPlaySearch() {
        LinearLayout ln = (LinearLayout) cActivity.findViewById(R.id.searchBar2);
        ln.setVisibility(View.GONE);
        searchEditText.setText("");
        searchKey = null;
    }

    public List<CommFolderStatusHDP> getDataList() {
        return dataList;
    }

    /**
     * Worked example: for a name made of a 36-character id, then "abc", the same id again and
     * "xyz", the rest after the id splits into "abc" and "xyz", and "xyz" is decoded as the
     * attachment path; a second part of exactly "F" means there is no attachment.
     */
    public void AlertDialog(CommFolderStatusHDP infoFinal) {

        infoFinalString = infoFinal;
        String nameShow = infoFinal.getName();
        String ChatID = "";
        String textPath = "";
        String Temp = "";
        // The first 36 characters of the name are the chat id; the encoded attachment path follows it.
        if (nameShow.length() >= 36) {
            ChatID = nameShow.substring(0, 36);
            nameShow = nameShow.substring(36, nameShow.length());

        }
        // split takes ChatID as a regular expression, so the id text is matched as a pattern, not
        // as plain characters.
        String[] str = nameShow.split(ChatID);

             if (str.length >= 2 && !str[1].equals("F")) {
                 Temp = Utility.decodeALLString(str[1]);

                 String[] path = Temp.split("/");
                 for (int i = 1; i < path.length - 1; i++) {
                     path[i] = path[i].replaceAll(" ", "");
                     textPath += "/" + path[i];
                 }

             }
             // With no slash in the decoded path there is nothing to open, so no dialog is shown.
             if (Temp.lastIndexOf("/") < 0) {
                 return;
             }
             // Keeps the text from the last slash and then drops the slash, e.g. "/docs/a.pdf"
             // gives "a.pdf".
             String fileName = Temp.substring(Temp.lastIndexOf("/"), Temp.length());
             fileName = fileName.subSequence(1, fileName.length()).toString();

             // Shows the file name; only the positive button acts, passing the entry kept in
             // infoFinalString to attachment.
             new AlertDialog.Builder(cActivity)
             .setMessage(fileName)
             .setPositiveButton(R.string.chat_dialog_open_attachment, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialoginterface, int i) {
                     attachment(infoFinalString);
                 }
             })
             .setNegativeButton(R.string.chat_dialog_cancle_open_attachment, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialoginterface, int i) {
                 }
             }).show();
    }

    /**
     * Parses the name the same way as AlertDialog, without removing spaces from path segments;
     * when it is reached from AlertDialog's button, the decoded path is known to contain a slash.
     */
    public void attachment(CommFolderStatusHDP infoFinal) {
        String nameShow = infoFinal.getName();
        String ChatID = "";
        String textPath = "";
        String Temp = "";
        if (nameShow.length() >= 36) {
            ChatID = nameShow.substring(0, 36);
            nameShow = nameShow.substring(36, nameShow.length());

        }
        String[] str = nameShow.split(ChatID);
        if (str.length >= 2 && !str[1].equals("F")) {
            Temp = Utility.decodeALLString(str[1]);

            String[] path = Temp.split("/");
            // Joins every segment except the empty one before the first slash and the file name,
            // e.g. "/SHAREFILE/docs/a.pdf" gives "/SHAREFILE/docs".
            for (int i = 1; i < path.length - 1; i++) {
                textPath += "/" + path[i];
            }

        }

        String fileName = Temp.substring(Temp.lastIndexOf("/"), Temp.length());
        fileName = fileName.subSequence(1, fileName.length()).toString();

        currentFolderId = textPath;

        // Rewrites the share prefix to the folder id that folder reads use, e.g. "/SHAREFILE/docs"
        // gives "/SHAREFOLDER/docs" and "/SHAREFILE" alone gives "/SHAREFOLDER/".
        currentFolderId = currentFolderId.replaceFirst("/SHAREFILE(/|$)", "/SHAREFOLDER/");

        attachmentFileName = fileName;
        // Starts a folder read with a new pager; run_procServerReadFinished then opens the entry
        // named attachmentFileName.
        fillList(true, true);
    }

    /**
     * Stores the pager choice for ServerFolderReadThread and starts the read only when AppCommon
     * reports a user id; the second argument is not read.
     */
    private void fillList(boolean isNewPageDao, boolean isInFromFolder) {
        this.isNewPageDao = isNewPageDao;

        if (!"".equals(AppCommon.getUserId())) {
            if (m_dlgProg == null) {
                m_dlgProg = new ProgressDialog(cActivity);
                m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
                m_dlgProg.setIndeterminate(false);
                m_dlgProg.setCancelable(true);
                m_dlgProg.setCanceledOnTouchOutside(false);
                m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        CommCoreSubUser.isCancelFlg = true;
                        m_dlgProg = null;

                    }
                });
                m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.cancel();
                            }
                        });
                m_dlgProg.show();
            }

            // A new thread starts on every call, even when a dialog already exists; it waits
            // through claimServerThread until any earlier read has given the slot back.
            new ServerFolderReadThread().start();
        }
    }

    /**
     * Appends to items, which ServerFolderReadThread has just replaced, so the listing is the
     * parent entry followed by the server or offline entries in their given order.
     */
    private void createFilelist(List<CommFolderStatusHDP> netList) {
        PictureFolderStatus item = new PictureFolderStatus();

        item = new PictureFolderStatus();
        item.setName(PARENT_FOLDER);
        item.setFolderType(PictureFolderStatus.FolderType.PARENT_FOLDER);
        items.add(item);
        item = null;
        for (CommFolderStatusHDP netItem : netList) {
            item = new PictureFolderStatus();
            if (netItem.isFolder()) {
                item.setFolderValues(cActivity.getApplicationContext(), netItem);
                // Only at the share root does each folder carry its own read-only flag from the
                // server; deeper folders inherit isReadOnlyUser.
                if ("/SHAREFOLDER/".equals(currentFolderId)) {
                    item.setReadOnlyUser(netItem.isReadOnlyUser());
                } else {
                    item.setReadOnlyUser(isReadOnlyUser);
                }
                items.add(item);
            } else {
                // The ".SyncCtrl" file is left out only inside the backup folder tree, and the
                // loop skips it before any values are set.
                if (currentFolderId.startsWith("/FOLDER/BackupFolder") && ".SyncCtrl".equals(netItem.getName())) {
                    continue;
                }
                item.setFileValues(netItem, currentFolderId);
                item.setReadOnlyUser(isReadOnlyUser);
                items.add(item);
            }
        }

        if ("/LOCALFOLDER".equals(currentFolderId)) {
        }
    }

    /**
     * Navigation runs only when the network is up or the target is local; otherwise a network
     * dialog is shown and no state changes.
     */
    protected void viewFolderList(PictureFolderStatus selectItem) {
        if (CommShowDialog.isNetworkConnected(cActivity)
                || currentFolderId.startsWith("/LOCALFOLDER")
                || "/LOCALFOLDER".equals(selectItem.getFolderId())) {

            mIsParentFolder = selectItem.isParentFolder();

            // Going up pops the previous folder, e.g. from "/SHAREFOLDER/a" back to
            // "/SHAREFOLDER/", which resets read-only to false unless hmReadOnly holds a stored
            // flag for that id.
            if (mIsParentFolder && !folderLayer.isEmpty()) {
                if (fromListId == ConstUtils.FOLDER_LIST_ID) {
                    openMode = 0;
                } else if (openMode == 3) {
                    // From a favourite folder, going up at the favourite's own folder finishes the
                    // activity instead of popping.
                    if (fromFolderId.equals(currentFolderId)) {
                        ActivityManager.finishActivty(mClassName, cActivity);
                        return;
                    }
                }

                currentFolderId = folderLayer.pop();

                if ("/SHAREFOLDER/".equals(currentFolderId)) {
                    isReadOnlyUser = false;
                }
                if (hmReadOnly.containsKey(currentFolderId)) {
                    isReadOnlyUser = hmReadOnly.get(currentFolderId).booleanValue();
                }

            } else if (selectItem.isFolder()) {
                // A favourite entry is redirected either to "/FOLDER/.Favorite." or to the folder
                // that the upload-folder record names, and that id is then remembered in
                // fromFolderId.
                if (selectItem.isFavFolder()) {
                    openMode = 3;
                    DataBaseConfig dbConfig = new DataBaseConfig(cActivity);
                    DTBean.UploadFolderTb upFolder = dbConfig.getUploadFolder(3);
                    if (upFolder.isTodayFolder()) {
                        fromFolderId = "/FOLDER/.Favorite.";
                    } else {
                        fromFolderId = upFolder.getSpecifiedFolderId();
                    }

                    selectItem.setFolderId(fromFolderId);
                }

                folderLayer.push(currentFolderId);
                currentFolderId = selectItem.getFolderId();
                // Offline entries are read from local storage by adding the "/LOCALFOLDER" prefix
                // once, e.g. "/FOLDER/x" becomes "/LOCALFOLDER/FOLDER/x".
                if (selectItem.isOffLineMode() && !currentFolderId.startsWith("/LOCALFOLDER")) {
                    currentFolderId = "/LOCALFOLDER" + currentFolderId;
                }

                if (currentFolderId.startsWith("/SHAREFOLDER/")) {
                    isReadOnlyUser = selectItem.isReadOnlyUser();
                }
            }

            // Anything under "/FOLDER" is always writable, whatever the earlier steps set.
            if (currentFolderId.startsWith("/FOLDER")) {
                isReadOnlyUser = false;
            }

            // Re-reads the new current folder with a fresh pager.
            fillList(true, true);
        } else {
            CommShowDialog.netWorkDialog(cActivity);
        }
    }

    /**
     * Entries marked as copy destinations are ignored; other entries need the network unless the
     * current folder is local.
     */
    private void viewFile(PictureFolderStatus selectItem, int actionId) {
        if (!selectItem.isCopyDstFile()) {
            if (CommShowDialog.isNetworkConnected(cActivity)
                    || currentFolderId.startsWith("/LOCALFOLDER")) {
                Intent intent;
                String fileName = selectItem.getName();

                // The shortcut suffix is removed before the type check so a shortcut is treated
                // like its target, e.g. "photo.jpg.fvrt" is checked as "photo.jpg".
                if (FileTypeAnalyzer.isShortCut(selectItem.getName())) {
                    fileName = fileName.replace(".fvrt", "");
                }

                if (FileTypeAnalyzer.isPicture(fileName)) {
                    FileInfoListWrapper albumWrapper = new FileInfoListWrapper();
                    // The album is built from the current page, and position is the index that
                    // setAlbumDataList returns for this file within it.
                    int position = albumWrapper.setAlbumDataList(currentList, fileName);

                    // Both provider branches open AlbumPageView.
                    if (AppCommon.PROVIDE_CODE == AppCommon.PrivideId.ELECOM) {
                        intent = new Intent(cActivity, AlbumPageView.class);
                    } else {
                        intent = new Intent(cActivity, AlbumPageView.class);
                    }

                    intent.putExtra("POSITION", position);

                    intent.putExtra("FROM_LIST_ID", ConstUtils.FOLDER_LIST_ID);

                    intent.putExtra("ACTION_ID", actionId);
                    intent.putExtra("ALBUM_DATALIST", albumWrapper);

                    int requestCode = 4;

                    // The album is started through the host, so the host receives the result, with
                    // request code 5 for action 12 and 4 for any other action.
                    if (actionId == 12) {
                        requestCode = 5;
                    }
                    cActivity.startActivityForResult(intent, requestCode);
                } else {
                    displayFile(selectItem, actionId);
                }

            } else {
                CommShowDialog.netWorkDialog(cActivity);
            }
        }
    }

    /**
     * Downloads or resolves the entry on a FilesDownLoadThread and reacts to the result code in
     * the listener below.
     */
    public void displayFile(PictureFolderStatus selectItem, final int actionId) {
        if (!CommShowDialog.isNetworkConnected(cActivity)
                && !currentFolderId.startsWith("/LOCALFOLDER")) {
            CommShowDialog.netWorkDialog(cActivity);
        } else {
            final FilesDownLoadThread fileDownLoad = new FilesDownLoadThread(cActivity, (AppBean) cActivity.getApplication());

            // ".fvrt" entries are resolved as shortcuts first; the listener then opens the target
            // or downloads it.
            if (selectItem.getName().endsWith(".fvrt")) {
                fileDownLoad.commShortCutDownLoad(selectItem, actionId);
            } else {
                fileDownLoad.commFileDownLoad(selectItem, actionId);
            }

            fileDownLoad.setThreadEndListener(new FilesDownLoadThread.OnThreadEndListener(){
                @Override
                public void onThreadEndListener(CommResultInfo resultInfo) {
                    // These codes re-read the current folder with fillList(false, false), which
                    // reuses pageDao through initList, so a folder must already have been read
                    // with a new pager.
                    if (resultInfo.getResCode() == 8 && actionId == 12) {
                        fillList(false, false);

                    } else if (resultInfo.getResCode() == 18
                            || resultInfo.getResCode() == 404
                            || resultInfo.getResCode() == 409) {

                        fillList(false, false);

                    } else if (resultInfo.getResCode() == 0) {

                        PictureFolderStatus item = new PictureFolderStatus();
                        // A shortcut whose target is a folder, or any result for action 9, becomes
                        // a folder item named after the last path part, e.g. "/SHAREFOLDER/a/b"
                        // gives "b".
                        if (resultInfo.getShortCutFileInfo().isFolder() || actionId == 9) {
                            item.setFolderType(PictureFolderStatus.FolderType.FOLDER);
                            String folderPath = resultInfo.getShortCutFileInfo().getFullPath();
                            int pos = folderPath.lastIndexOf("/");
                            item.setName(folderPath.substring(pos + 1));
                            item.setFolderId(resultInfo.getShortCutFileInfo().getFullPath());
                            item.setFullPath(folderPath);
                            item.setReadOnlyUser(resultInfo.isReadOnlyUser());

                            isShortCutFolder = true;
                            // Only the folder being left keeps a read-only entry, so going up
                            // later from the shortcut target restores its flag.
                            hmReadOnly.clear();
                            hmReadOnly.put(currentFolderId, isReadOnlyUser);

                            viewFolderList(item);
                        } else {
                            // A file target is downloaded again with the same action id, using the
                            // first entry of the result list and the shortcut's full path.
                            item.setFileValues(resultInfo.getFileInfoList().get(0), resultInfo.getShortCutFileInfo().getFullPath());
                            item.setReadOnlyUser(resultInfo.isReadOnlyUser());
                            fileDownLoad.commFileDownLoad(item, actionId);
                        }
                    }
                }

                @Override
                public void onThreadEndListener(int result, String filePath) {
                }
            });
        }
    }

    /**
     * Binds the action-bar title and buttons and the search listeners again, because these views
     * belong to the host and may have been changed while other lists were shown.
     */
    @Override
    public void onResume() {

        View actionBar3 = cActivity.findViewById(R.id.actionbar2);

        TextView tv = (TextView) actionBar3.findViewById(R.id.TextViewTitle);
        tv.setText(ChatGroupListActivity.roomString);

        btnSearch = (ImageButton) actionBar3.findViewById(R.id.itemSearch);
        btnSearch.setVisibility(View.VISIBLE);
        btnSearch.setImageResource(android.R.drawable.ic_menu_search);

        btnEdit = (ImageButton) actionBar3.findViewById(R.id.itemBack);
        btnEdit.setVisibility(View.VISIBLE);
        btnEdit.setImageResource(R.drawable.ic_tab_text_off);

        btnEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(cActivity, ChatEditActivity.class);
                ChatEditActivity.addPathString = null;
                ChatEditActivity.refreshHandler = handler;
                intent.putExtra("MODE_TYPE", ConstUtils.CHAT_LIST_ID);
                intent.putExtra("callingActivityString", this.getClass().getName());
                intent.putExtra("currentChat", getCurrentRoom());
                cActivity.startActivity(intent);
            }
        });

        // Reloads only when no search is active so that returning to this list keeps any search
        // results; polling starts right away and the later finishing runnable's call to
        // refreshMemoListPage then does nothing.
        if (searchKey == null) {
            dataList.clear();
            refreshDataAndView();
            refreshMemoListPage();
        }
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    searchKey = v.getText().toString();
                    searchKey = Utility.encodeALLString(searchKey);
                    if (searchKey == null || searchKey.equals("")) {
                        return false;
                    }
                    InputMethodManager im = (InputMethodManager) cActivity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (cActivity.getCurrentFocus() != null) {
                        im.hideSoftInputFromWindow(cActivity.getCurrentFocus().getApplicationWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    dataList.clear();
                    refreshSearchDataAndView();
                }
                return true;
            }
        });
        Button btnCancel = (Button) cActivity.findViewById(R.id.btnCancel2);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");

                InputMethodManager im = (InputMethodManager) cActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (cActivity.getCurrentFocus() != null) {
                    im.hideSoftInputFromWindow(cActivity.getCurrentFocus().getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                searchEditText.clearFocus();
                LinearLayout ln = (LinearLayout) cActivity.findViewById(R.id.searchBar2);
                ln.setVisibility(View.GONE);
                searchKey = null;
                btnEdit.setVisibility(View.VISIBLE);
                refreshSearch();
            }
        });


    }

    public void refreshView() {
        refreshMemoListPage();
    }

    /**
     * Searches the room: the worker sends the request, resultHandler filters and sorts the reply,
     * and run_procServerSearchFinished_Refresh_Search closes the dialog.
     */
    public void refreshSearchDataAndView() {

        if (m_dlgProg == null) {
            m_dlgProg = new ProgressDialog(cActivity);
            m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
            m_dlgProg.setIndeterminate(false);
            m_dlgProg.setCancelable(true);
            m_dlgProg.setCanceledOnTouchOutside(false);
            m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    CommCoreSubUser.isCancelFlg = true;
                    m_dlgProg = null;
                }
            });
            m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {

                            dialog.cancel();
                        }
                    });
            m_dlgProg.show();
        }

        new Thread() {
            @Override
            public void run() {
                String folderId = Utility.getChatRequestPath("/CHATSEARCH", ChatGroupListActivity.currentChatRoomFullPath);
                // The query string is built from the encoded key, e.g. a key of "abc" gives
                // "?filename=abc".
                CommResultInfo resultInfo = netSubUser.searchFolder(folderId, String.format("?%s=%s", "filename", searchKey), 2,
                        resultHandler);
                // Codes 0, 404 and 410 are not shown as errors here; any other code is stored in
                // result before run_procServerReadError is posted, so the runnable reads the right
                // value.
                if (resultInfo.getResCode() == 0 || resultInfo.getResCode() == 404
                        || resultInfo.getResCode() == 410) {

                } else {
                    result = resultInfo.getResCode();
                    m_notify_handler.post(run_procServerReadError);
                }

            }
        }.start();
    }

    /**
     * Receives the search reply under the bundle key "FILE_LIST"; while a search is active it
     * removes folders and every file whose decoded, lowercased name lacks the decoded, lowercased
     * key.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg == null || msg.getData() == null) {
                return;
            }

            CommResultInfo resultInfo = (CommResultInfo) msg.getData().get("FILE_LIST");
            List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();
            if (searchKey != null) {
                if (netList != null) {
                    for (int i = 0; i < netList.size(); i++) {
                        CommFolderStatusHDP info = netList.get(i);
                        if (info.isFolder()) {
                            // Stepping i back after a removal keeps the loop on the element that
                            // moved into the freed index.
                            netList.remove(i);
                            i--;
                        } else {

                            String nameShow = info.getName();
                            // For chat names only the part between the leading 36-character id and
                            // its next occurrence is matched, e.g. id + "hello" + id + "x" is
                            // matched as "hello".
                            if (nameShow.length() >= 36 && nameShow.startsWith("chat")) {
                                String ChatID = nameShow.substring(0, 36);
                                nameShow = nameShow.substring(36);
                                int nextIndex = nameShow.indexOf(ChatID);
                                if (nextIndex != -1) {
                                    nameShow = nameShow.substring(0, nextIndex);
                                }
                            }
                            nameShow = Utility.decodeALLString(nameShow);
                            // searchKey is kept encoded, so it is decoded here to match the
                            // decoded names.
                            String searchKey2 = Utility.decodeALLString(searchKey);

                            nameShow = nameShow.toLowerCase();
                            searchKey2 = searchKey2.toLowerCase();
                            if (nameShow != null && nameShow.indexOf(searchKey2) < 0) {
                                netList.remove(i);
                                i--;
                            }
                        }
                    }
                }
            }

            // Newest first: entries with no date go last and two undated entries count as equal;
            // dates are parsed with the Date(String) constructor, which throws
            // IllegalArgumentException for text it can't parse.
            Collections.sort(netList, new Comparator<CommFolderStatusHDP>() {
                @Override
                public int compare(CommFolderStatusHDP o1, CommFolderStatusHDP o2) {
                    if ((o1.getDate() == null || o1.getDate().equals("")) && (o2.getDate() == null || o2.getDate().equals(""))) {
                        return 0;
                    }
                    if (o2.getDate() == null || o2.getDate().equals("")) {
                        return -1;
                    }
                    if (o1.getDate() == null || o1.getDate().equals("")) {
                        return 1;
                    }

                    return Long.valueOf(new Date(o2.getDate()).getTime()).compareTo(
                            Long.valueOf(new Date(o1.getDate()).getTime()));
                }
            });
            accessedNetList = netList;
            // Appends to dataList, which the editor action cleared just before the search started.
            dataList.addAll(netList);
            m_notify_handler.post(run_procServerSearchFinished_Refresh_Search);
        }
    };
    /**
     * Closes the dialog and redraws the results without starting polling again, so search results
     * stay as they are until the search is cancelled.
     */
    final Runnable run_procServerSearchFinished_Refresh_Search = new Runnable() {
        public void run() {
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }

            chatContentListAdapter.notifyDataSetChanged();

        }
    };
    /**
     * Replaces dataList with the room list that refreshData left in accessedNetList;
     * refreshSearchView then sends 292, which notifies the adapter and restarts polling.
     */
    final Runnable run_procServerReadFinished_Refresh_Search = new Runnable() {
        public void run() {
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
                dataList.clear();
                dataList.addAll(accessedNetList);
                refreshSearchView();
        }
    };

    /**
     * Closes the dialog and gives the read slot back before reporting; 404 and 410 have their own
     * messages, and any other code goes to CommShowDialog.comErrorToast.
     */
    final Runnable run_procServerReadError = new Runnable() {
        public void run() {
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            isServerThreadEnd = true;
            if (result == 404) {
                Toast.makeText(cActivity, R.string.folder_not_found, Toast.LENGTH_LONG).show();

            } else if (result == 410) {
                Toast.makeText(cActivity, R.string.conf_sharefolder_gone, Toast.LENGTH_LONG).show();
            } else {
                CommShowDialog dialog = new CommShowDialog(cActivity.getApplicationContext());
                dialog.comErrorToast(result);
            }
            result = 0;
        }
    };
    /**
     * Runs on refreshSearch's worker thread; it only stores the sorted room list in
     * accessedNetList and leaves dataList to the runnable posted afterwards.
     */
    public void refreshData() {
        String folderId = Utility.getChatRequestPath("/CHATROOM", ChatGroupListActivity.currentChatRoomFullPath);
        CommResultInfo resultInfo = netSubUser.getFolderXML(folderId, 2);
        List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();

        Collections.sort(netList, new Comparator<CommFolderStatusHDP>() {
            @Override
            public int compare(CommFolderStatusHDP o1, CommFolderStatusHDP o2) {
                if ((o1.getDate() == null || o1.getDate().equals("")) && (o2.getDate() == null || o2.getDate().equals(""))) {
                    return 0;
                }
                if (o2.getDate() == null || o2.getDate().equals("")) {
                    return -1;
                }
                if (o1.getDate() == null || o1.getDate().equals("")) {
                    return 1;
                }

                return Long.valueOf(new Date(o2.getDate()).getTime()).compareTo(
                        Long.valueOf(new Date(o1.getDate()).getTime()));
            }
        });
        accessedNetList = netList;
    }

    /**
     * Both this and searchCancelRefreshView send 292 through handler, so the redraw and the
     * polling restart run on the handler's thread.
     */
    public void refreshSearchView() {
        Message message = new Message();
        message.what = 292;
        handler.sendMessage(message);
    }

    /**
     * Full room reload used when a search is cancelled or when message 0 sees isCancelRefresh.
     */
    public void refreshSearch() {
        if (m_dlgProg == null) {
            m_dlgProg = new ProgressDialog(cActivity);
            m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
            m_dlgProg.setIndeterminate(false);
            m_dlgProg.setCancelable(true);
            m_dlgProg.setCanceledOnTouchOutside(false);
            m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    CommCoreSubUser.isCancelFlg = true;
                    m_dlgProg = null;
                }
            });
            m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {

                            dialog.cancel();
                        }
                    });
            m_dlgProg.show();
        }

        new Thread() {
            @Override
            public void run() {
                refreshData();
                m_notify_handler.post(run_procServerReadFinished_Refresh_Search);
            }
        }.start();
    }

    public void searchCancelRefreshView() {
        Message message = new Message();
        message.what = 292;
        handler.sendMessage(message);
    }

    /**
     * Full room reload: refreshFirstPage posts runproceServerFinished, and
     * run_procServerReadFinished_Refresh is posted after it to the same handler, so the list is
     * replaced before the dialog closes.
     */
    public void refreshDataAndView() {

        if (m_dlgProg == null) {
            m_dlgProg = new ProgressDialog(cActivity);
            m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
            m_dlgProg.setIndeterminate(false);
            m_dlgProg.setCancelable(true);
            m_dlgProg.setCanceledOnTouchOutside(false);
            m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    CommCoreSubUser.isCancelFlg = true;
                    m_dlgProg = null;
                }
            });
            m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {

                            dialog.cancel();
                        }
                    });
            m_dlgProg.show();
        }

        new Thread() {
            @Override
            public void run() {

                refreshFirstPage();
                m_notify_handler.post(run_procServerReadFinished_Refresh);
            }
        }.start();
    }

    /**
     * Prepares editing of an existing entry: it points ChatEditActivity.refreshHandler at handler,
     * keeps the entry in a static field, and downloads the file with action 0; both listener
     * callbacks are empty, so nothing here reacts to the result.
     */
    public void editExistMemo(CommFolderStatusHDP infoFinal) {

        ChatEditActivity.addPathString = null;
        ChatEditActivity.refreshHandler = handler;

        infoCommFolderStatusHDP = infoFinal;

        String parentFolderString = infoFinal.getFullPath();

        // The full path must contain a slash, since substring otherwise gets an end index of -1
        // and throws; e.g. "/a/b/c.txt" gives the parent "/a/b".
        int index = parentFolderString.lastIndexOf("/");
        parentFolderString = parentFolderString.substring(0, index);
        PictureFolderStatus item = new PictureFolderStatus();

        item.setFileValues(infoFinal, parentFolderString);

        FilesDownLoadThread fileDownLoad = new FilesDownLoadThread(cActivity, (AppBean) cActivity.getApplication());
        fileDownLoad.commFileDownLoad(item, 0);
        fileDownLoad.setThreadEndListener(new FilesDownLoadThread.OnThreadEndListener(){

            @Override
            public void onThreadEndListener(CommResultInfo resultInfo) {
            }

            @Override
            public void onThreadEndListener(int result, String filePath) {
            }

        });
    }


    /**
     * Reads the room's share folder on a worker thread, sorts it newest first into dataListJump,
     * then posts run_procServerReadFinished_Jump.
     */
    public void readYearList() {
        if (m_dlgProg == null) {
            m_dlgProg = new ProgressDialog(cActivity);
            m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
            m_dlgProg.setIndeterminate(false);
            m_dlgProg.setCancelable(true);
            m_dlgProg.setCanceledOnTouchOutside(false);
            m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    CommCoreSubUser.isCancelFlg = true;
                    m_dlgProg = null;
                }
            });
            m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {

                            dialog.cancel();
                        }
                    });
            m_dlgProg.show();
        }

        new Thread() {
            @Override
            public void run() {

                String folderId = Utility.getChatRequestPath("/SHAREFOLDER", ChatGroupListActivity.currentChatRoomFullPath, null, null);
                CommResultInfo resultInfo = netSubUser.getFolderXML(folderId, 2);
                dataListJump = resultInfo.getFileInfoList();

                Collections.sort(dataListJump, new Comparator<CommFolderStatusHDP>() {
                    @Override
                    public int compare(CommFolderStatusHDP o1, CommFolderStatusHDP o2) {
                        if ((o1.getDate() == null || o1.getDate().equals("")) && (o2.getDate() == null || o2.getDate().equals(""))) {
                            return 0;
                        }
                        if (o2.getDate() == null || o2.getDate().equals("")) {
                            return -1;
                        }
                        if (o1.getDate() == null || o1.getDate().equals("")) {
                            return 1;
                        }

                        return Long.valueOf(new Date(o2.getDate()).getTime()).compareTo(
                                Long.valueOf(new Date(o1.getDate()).getTime()));
                    }
                });
                m_notify_handler.post(run_procServerReadFinished_Jump);
            }
        }.start();
    }

    /**
     * Stops polling, shows the host's second list layout and gives a new ChatYearListActvity a
     * copy of dataListJump together with the current room.
     */
    final Runnable run_procServerReadFinished_Jump = new Runnable() {
        public void run() {
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            stopTimer();
            LinearLayout listLayout = (LinearLayout) cActivity.findViewById(R.id.listlayout2);
            listLayout.setVisibility(View.VISIBLE);

            ChatYearListActvity act = new ChatYearListActvity(cActivity);

            ArrayList<CommFolderStatusHDP> tmpArrayList = new ArrayList<CommFolderStatusHDP>(dataListJump);
            act.getDataList().clear();
            act.getDataList().addAll(tmpArrayList);
            ChatYearListActvity.currentBinder = currentRoom;

        }
    };

    // Polls the chat room for new entries every five seconds.
    public void refreshMemoListPage() {
        // The null check makes repeated calls do nothing while polling is alive; because timer and
        // task are static, one poller serves every instance.
        if (timer == null) {
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    String folderId = Utility.getChatRequestPath("/CHATROOM", ChatGroupListActivity.currentChatRoomFullPath);
                    // Runs on the Timer's own thread, so the result is handed to the handler
                    // thread through runproceServerFinished2 rather than touching dataList here.
                    CommResultInfo resultInfo = netSubUser.refreshFolder(folderId, 2, false);
                    refreshData = resultInfo.getFileInfoList();

                    // An empty poll skips sorting but still posts the runnable, which then adds
                    // nothing.
                    if (refreshData.size() > 0) {
                        Collections.sort(refreshData, new Comparator<CommFolderStatusHDP>() {
                        @Override
                        public int compare(CommFolderStatusHDP o1, CommFolderStatusHDP o2) {
                            if ((o1.getDate() == null || o1.getDate().equals("")) && (o2.getDate() == null || o2.getDate().equals(""))) {
                                return 0;
                            }
                            if (o2.getDate() == null || o2.getDate().equals("")) {
                                return -1;
                            }
                            if (o1.getDate() == null || o1.getDate().equals("")) {
                                return 1;
                            }

                            return Long.valueOf(new Date(o2.getDate()).getTime()).compareTo(
                                    Long.valueOf(new Date(o1.getDate()).getTime()));
                        }

                    });
                    }

                    m_notify_handler.post(runproceServerFinished2);
                }
            };
            // The first run has no delay, followed by runs at a fixed interval of 5000
            // milliseconds.
            timer.schedule(task, 0, 5000L);

        }
    }

    /**
     * Full read of the room with getFolderXML, unlike polling, which uses refreshFolder; it runs
     * on refreshDataAndView's worker thread.
     */
    public void refreshFirstPage() {
        String folderId = Utility.getChatRequestPath("/CHATROOM", ChatGroupListActivity.currentChatRoomFullPath);
        CommResultInfo resultInfo = netSubUser.getFolderXML(folderId, 2);
        refreshData = resultInfo.getFileInfoList();
        Collections.sort(refreshData, new Comparator<CommFolderStatusHDP>() {
            @Override
            public int compare(CommFolderStatusHDP o1, CommFolderStatusHDP o2) {
                if ((o1.getDate() == null || o1.getDate().equals("")) && (o2.getDate() == null || o2.getDate().equals(""))) {
                    return 0;
                }
                if (o2.getDate() == null || o2.getDate().equals("")) {
                    return -1;
                }
                if (o1.getDate() == null || o1.getDate().equals("")) {
                    return 1;
                }

                return Long.valueOf(new Date(o2.getDate()).getTime()).compareTo(
                        Long.valueOf(new Date(o1.getDate()).getTime()));
            }

        });

        m_notify_handler.post(runproceServerFinished);

    }

    /**
     * Replaces the whole list, e.g. refreshData holding n1 and n2 leaves dataList as exactly n1
     * and n2 in that order.
     */
    final Runnable runproceServerFinished = new Runnable() {
        public void run() {

            dataList.clear();

            for (int i = 0; i < refreshData.size(); i++) {
                CommFolderStatusHDP commFolderStatusHDP = refreshData.get(i);
                dataList.add(i, commFolderStatusHDP);
            }


            chatContentListAdapter.notifyDataSetChanged();

            lv.invalidate();
        }
    };
    /**
     * Does not clear dataList: each polled entry is inserted at the front in order, e.g. polled
     * p1, p2 over an existing a, b give p1, p2, a, b.
     */
    final Runnable runproceServerFinished2 = new Runnable() {
        public void run() {

            for (int i = 0; i < refreshData.size(); i++) {
                CommFolderStatusHDP commFolderStatusHDP = refreshData.get(i);
                dataList.add(i, commFolderStatusHDP);
            }
            chatContentListAdapter.notifyDataSetChanged();
            lv.invalidate();
        }
    };

    /**
     * Both fields are set to null because a cancelled Timer can't be scheduled again; this lets
     * refreshMemoListPage create a new one.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Synchronized so that testing and taking the slot happen as one step, and two reads can't
     * both see it free.
     */
    private synchronized boolean claimServerThread() {
        if (!isServerThreadEnd) {
            return false;
        }
        isServerThreadEnd = false;
        return true;
    }

    /**
     * Waits in one-second sleeps until it can claim the read slot, then reads currentFolderId
     * once, builds and pages the listing, and leaves the loop.
     */
    private class ServerFolderReadThread extends Thread {
        @Override
        public void run() {
            isListCanceled = false;

            while (true && !isListCanceled) {
                if (!claimServerThread()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                } else {
                    isServerThreadEnd = false;

                    List<CommFolderStatusHDP> netList;
                    CommResultInfo resultInfo;
                    // Clears any earlier cancel request so this read is not treated as cancelled.
                    CommCoreSubUser.isCancelFlg = false;


                    oldItems = new ArrayList<PictureFolderStatus>();
                    oldItems = items;
                    items = new ArrayList<PictureFolderStatus>();
                    if (currentFolderId.startsWith("/LOCALFOLDER")) {
                        netList = OfflineService.getFolderLocal(currentFolderId);
                    } else {
                        resultInfo = netSubUser.getFolderXML(currentFolderId, 2);
                        // A 404 is an error only right after a shortcut jump; otherwise the read
                        // goes on with whatever list the reply holds.
                        if (resultInfo.getResCode() == 404) {
                            if (isShortCutFolder) {
                                result = 404;
                                m_notify_handler.post(run_procServerReadError);
                                return;
                            }
                        } else if (resultInfo.getResCode() != 0) {
                            // Any other non-zero code ends the read through the error runnable,
                            // which also gives the read slot back.
                            result = resultInfo.getResCode();
                            m_notify_handler.post(run_procServerReadError);
                            return;
                        }
                        // Reached only after the error checks pass, so the 404 rule covers just
                        // the first read after a shortcut jump.
                        isShortCutFolder = false;

                        netList = resultInfo.getFileInfoList();
                    }

                    createFilelist(netList);

                    // A new pager is built only when fillList asked for one; otherwise the
                    // existing pager is reloaded with initList.
                    if (isNewPageDao) {
                        pageDao = new PageDaoImpl(items, 50);
                    } else {
                        pageDao.initList(items);
                    }

                    currentList = new ArrayList<PictureFolderStatus>();
                    currentList = pageDao.getCurrentList();

                    // Opening the attachment, closing the dialog and giving the slot back all
                    // happen in this runnable on the handler thread.
                    m_notify_handler.post(run_procServerReadFinished);


                    break;
                }
            }
        }
    }

}
