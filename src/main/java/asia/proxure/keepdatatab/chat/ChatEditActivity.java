/*
 * Shows a screen that either composes a new chat message (text plus an optional attached file
 * reference) and uploads it, or shows an existing message read-only and lets the user open its
 * attachment. Static fields carry state between screens: extraFileName and addPathString hold the
 * attachment chosen in the folder browser, onResume draws them, and refreshHandler plus
 * ChatContentListActivity flags tell the list screen what happened. Saving and reading run on
 * worker threads that post run_procFinished or run_file_acc_err back through m_notify_handler, and
 * readingFile decides which branch run_procFinished takes. Opening an attachment lists its folder
 * on ServerFolderReadThread, then opens the matching entry through viewFile and displayFile.
 */
package asia.proxure.keepdatatab.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.ActivityManager;
import asia.proxure.keepdatatab.AlbumPageView;
import asia.proxure.keepdatatab.AppBean;
import asia.proxure.keepdatatab.BaseActivity;
import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.DialogItemBean;
import asia.proxure.keepdatatab.FileInfoListWrapper;
import asia.proxure.keepdatatab.FilesDownLoadThread;
import asia.proxure.keepdatatab.MyActionBar;
import asia.proxure.keepdatatab.OfflineService;
import asia.proxure.keepdatatab.PictureFolderStatus;
import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.memo.BinderMemoShareFolderView;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.ChatFile;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.PageDaoImpl;
import asia.proxure.keepdatatab.util.ProcFile;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;
import asia.proxure.shareserver.UploadFile;
import asia.proxure.shareserver.XmlAndCsvParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import jp.co.zalrotia.R;

public class ChatEditActivity extends BaseActivity {
    /**
     * Key passed to ActivityManager.finishActivty; onCreate replaces it with the runtime simple
     * class name.
     */
    private String mClassName = "ChatEditActivity";
    /**
     * Set only when a new message is saved (openMode 0). It forms the start of m_strFileName and
     * is appended again in FileWriteThread.
     */
    private String ChatID = null;
    private AppBean bean ;
    private MyActionBar actionBar ;
    private ProgressDialog m_dlgProg = null;
    private EditText m_edtTxt = null;
    /**
     * Static handler for the list screen, used when one has been set. It gets what=0 after a close
     * without saving and what=1 after a finished save.
     */
    public static Handler refreshHandler = null;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * worker threads run on the UI thread, where touching views is allowed.
     */
    final Handler m_notify_handler = new Handler();

    /**
     * Result code from ProcFile.writeFile. 0 means success, and 14 selects the no-SD-card toast in
     * run_file_acc_err.
     */
    private int errorReason = 0;
    /**
     * FileReadThread sets this to true and FileWriteThread to false, so run_procFinished knows
     * whether to display a message or close after a save.
     */
    private boolean readingFile = true;             // 読み込み中は true;

    /**
     * Holds the typed text when saving, but the raw message XML when reading, because
     * FileReadThread copies fileText here before it is parsed.
     */
    private String m_strText = "";                  // テキの文字列。
    private String m_strFileName = "";      // ファイル名
    /**
     * Set to a millisecond timestamp only when no FILE_NAME extra arrives; it names the local XML
     * file in the upload directory.
     */
    private String m_strLocalFileName ="";	// ローカルファイル名
    private String m_localPath2 = "";		// ローカルファイルのパス
    /**
     * Read from the PERMISSION extra only when openMode is not 0, while the upload that sends it
     * runs only when openMode is 0, so uploads send its default of false as "0".
     */
    private boolean permission = false;

    /**
     * 0 creates a new message, any other value opens an existing one read-only, 4 also disables
     * saving, and viewFolderList sets 3 when a favourite folder is entered.
     */
    private int openMode = 0;
    /**
     * Folder whose listing ServerFolderReadThread fetches. A "/LOCALFOLDER" prefix switches it to
     * the offline listing.
     */
    private String currentFolderId = "";
    /**
     * Name that run_procServerReadFinished looks for in the fetched listing before opening it.
     */
    private String attachmentFileName = "";

    /**
     * Tells ServerFolderReadThread whether to build a fresh PageDaoImpl or reinitialise the
     * existing one, which must already exist.
     */
    private boolean isNewPageDao = false;
    private boolean isListCanceled = false;
    /**
     * Acts as a one-at-a-time gate for folder listings: a listing thread waits while this is
     * false, and the read-finished and read-error runnables set it back to true.
     */
    private boolean isServerThreadEnd = true;

    /**
     * Rebuilt by createFilelist on the listing thread each time a listing runs.
     */
    private List<PictureFolderStatus> items = null;
    private boolean isReadOnlyUser = false;
    /**
     * Set when a shortcut resolves to a folder. While it is set, a 404 from that folder's listing
     * is reported as an error instead of being listed.
     */
    private boolean isShortCutFolder = false;

    /**
     * Error code handed from ServerFolderReadThread to run_procServerReadError.
     */
    private int result;
    private PageDaoImpl pageDao = null;
    /**
     * The page of items that pageDao currently exposes; viewFile and run_procServerReadFinished
     * search only this page.
     */
    private List<PictureFolderStatus> currentList = null;

    private String fromFolderId = "";
    /**
     * Never reassigned in this class, so the checks against it always see FOLDER_LIST_ID.
     */
    private int fromListId = ConstUtils.FOLDER_LIST_ID;
    /**
     * Stack of the folder ids left behind when entering subfolders; a parent entry pops back to
     * the most recent one.
     */
    private Stack<String> folderLayer = new Stack<String>() ;
    private boolean mIsParentFolder = false;
    /**
     * Name given to the synthetic parent entry that createFilelist puts first.
     */
    private String PARENT_FOLDER = "";

    private CommCoreSubUser netSubUser;
    /**
     * Read-only flag remembered per folder id, restored when viewFolderList pops back to that
     * folder.
     */
    private HashMap<String, Boolean> hmReadOnly = new HashMap<String, Boolean>();
    /**
     * Folder part of the attachment path, worked out in run_procFinished and used as the listing
     * folder when the attachment is opened.
     */
    private String attachFolderPath = null;

    /**
     * Attachment name captured when save is chosen, because the static extraFileName is cleared
     * before the write thread runs.
     */
    private String filename;

    private RelativeLayout rl_attachFile;
    private ImageView iv_addAttachFile;
    private Button btn_delAttachFile;
    private ImageView iv_attachFileIcon;
    private TextView tv_attachFileName;
    private ImageView iv_openAttachFile;
    // attach file name
    public static String extraFileName = null;

    /**
     * Attachment path. When non-null at save time, it is written into the message XML and appended
     * to the file name.
     */
    public static String addPathString = null;

    /**
     * Existing message XML received in the "fileText" extra; read only when openMode is not 0.
     */
    private String fileText = null;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        w.requestFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.chat_detail_view);

        Bundle extras = getIntent().getExtras();

        // Without extras the activity is closed at once and no views or fields are set up, which
        // leaves bean null for onDestroy.
        if (extras == null) {
            ActivityManager.finishActivty(mClassName, this);
        }
        else {

            actionBar = new MyActionBar(w);
            actionBar.dispActionBar(R.string.chat_creat_new_chat,true);
            actionBar.setOnMenuClickListener(new MyActionBar.MenuClickListener() {

                @Override
                public void OnClick(View v) {
                    displayOptionsMenu(v);
                }
            });

            // getInt returns 0 when the key is absent, so a missing OPEN_MODE means compose a new
            // message.
            openMode = extras.getInt("OPEN_MODE");


            m_strFileName = extras.getString("FILE_NAME");
            if (m_strFileName == null || m_strFileName.equals("")) {
                Date now= new Date();
                // The timestamp gives each new draft a local file name made of decimal digits.
                m_strLocalFileName =String.valueOf(now.getTime());
            }
            if (openMode != 0) {

                fileText = extras.getString("fileText");

                permission = extras.getBoolean("PERMISSION");
            }

            m_edtTxt = (EditText)findViewById(R.id.et_chatMsg);

            rl_attachFile = (RelativeLayout)findViewById(R.id.rl_attachFile);
            iv_addAttachFile = (ImageView)findViewById(R.id.iv_addAttachFile);
            btn_delAttachFile = (Button)findViewById(R.id.btn_delAttachFile);
            iv_attachFileIcon = (ImageView)findViewById(R.id.iv_attachFileIcon);
            tv_attachFileName = (TextView)findViewById(R.id.tv_attachFileName);
            iv_openAttachFile = (ImageView)findViewById(R.id.iv_openAttachFile);

            bean = (AppBean) getApplication();
            mClassName = getClass().getSimpleName();
            netSubUser = new CommCoreSubUser(ChatEditActivity.this);
            // 第一次新規作成テーブルのAttachFile不表示
            extraFileName = null;
            addPathString = null;
            // Must run after the views are looked up and after openMode and fileText are read,
            // because it wires listeners and may start the read thread.
            MyEvent();
        }
    }

    private void displayOptionsMenu(View v) {
        // Menu entries carry index 16 (save) and 5 (close); the popup hands back a list position,
        // which is mapped to the index through menuItems.
        final List<DialogItemBean> menuItems = new ArrayList<DialogItemBean>();

        menuItems.add(getMenuItem(16));
        menuItems.add(getMenuItem(5));

        MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(this, v);
        popup.setmMenuItems(menuItems);
        popup.showPopupView();
        popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {

            @Override
            public void onSelection(int positon, long id) {
                DialogItemBean dItem = menuItems.get(positon);
                menuItemSelected(dItem.getIndex());

            }
        });
    }

    /**
     * Builds a menu entry for the given index. Building the save entry also snapshots the edit
     * text into m_strText and disables the entry when the text is empty or openMode is 4.
     */
    private DialogItemBean getMenuItem(int menuIndex){
        DialogItemBean menuItem = new DialogItemBean();
        menuItem.setIndex(menuIndex);
        switch (menuIndex) {
            case 16:
                menuItem.setItemIcon(getResources().getDrawable(
                        android.R.drawable.ic_menu_save));
                menuItem.setItemName(getString(R.string.chat_memo_create_save));
                m_strText = m_edtTxt.getText().toString();
                if("".equals(m_strText) || openMode == 4){
                    menuItem.setEnabled(false);
                }
                break;
            case 5:
                menuItem.setItemIcon(getResources().getDrawable(
                        android.R.drawable.ic_menu_revert));
                menuItem.setItemName(getString(R.string.btn_com_close));
                break;
        }
        return menuItem;
    }

    private void menuItemSelected(int menuId){
        switch (menuId) {

            case 16:
                // file_name に MODE_NEW の場合に「ファイル名」を付随しておく。
                filename = extraFileName;


                extraFileName  = null;
                if (openMode == 0) {   // 新しく作る場合のみ
                    // For a new message the server file name is the UUID plus the encoded text,
                    // limited to its first 256 characters. A 300-character message therefore
                    // contributes only characters 0 to 255.
                    ChatID = Utility.createUUID("chat");
                    String content = m_edtTxt.getText().toString();         // 本文の文
                    if (content.length() > 256) {
                        content = content.substring(0, 256);
                    }
                    m_strFileName = ChatID + Utility.encodeALLString(content);
                }
                // In the other modes m_strFileName comes from FILE_NAME; when that is empty,
                // choosing save does nothing.
                if (!m_strFileName.equals("")) {
                    // The dialog cannot be cancelled; run_procFinished or run_file_acc_err
                    // dismisses it when the write thread ends.
                    m_dlgProg = ProgressDialog.show(ChatEditActivity.this, null, getString(R.string.proc_save), true, false);
                    errorReason = 0;
                    // Re-reads the text at save time, so edits made after the menu opened are
                    // included.
                    m_strText = m_edtTxt.getText().toString();
                    FileWriteThread th = new FileWriteThread();
                    th.start();
                }

                break;

            case 5:

        // 新規作成で編集中の場合
        if(openMode == 0
                && (!tv_attachFileName.getText().toString().equals("") ||
                    !m_edtTxt.getText().toString().equals(""))){
            // A new message with text or an attachment asks for confirmation before closing;
            // otherwise the screen closes at once and tells the list with what=0.
            extraFileName = null;
            confCancelEdit(5);
        } else {
            extraFileName = null;
            Message msg = new Message();
            msg.what = 0;
            if (refreshHandler != null) {
                refreshHandler.sendMessage(msg);
            }
            // Tells the list screen that this close was a cancel.
            ChatContentListActivity.isCancelRefresh = true;

            finish();
        }

                break;
        }
    };

    private void confCancelEdit(int menuId) {
        // Any click reported by the CommShowDialog listener closes the screen; buttonId is not
        // checked. It sends what=0 and sets the cancel flag first.
        CommShowDialog dialog = new CommShowDialog(ChatEditActivity.this);
        dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {

            @Override
            public void OnClickListener(int buttonId) {
                Message msg = new Message();
                msg.what = 0;
                ChatContentListActivity.isCancelRefresh = true;
                refreshHandler.sendMessage(msg);
                finish();

            }
        });
        dialog.disposeDialog(CommShowDialog.VIEW_CHAT);
    }

    // ********************************************
    // イベント登録
    // ********************************************
    private void MyEvent() {

        // Opens the attachment of a displayed message: the name is kept for matching, the folder
        // comes from attachFolderPath, and fillList starts a listing whose finish handler opens
        // the entry with that name.
        iv_openAttachFile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String fileName = tv_attachFileName.getText().toString();
                attachmentFileName = fileName;
                // Keeps extraFileName set, so onResume still shows the attachment row after
                // returning from the viewer.
                extraFileName = fileName;
                currentFolderId = attachFolderPath;
                fillList(true,true);
            }
        });

        iv_addAttachFile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Launches the folder browser in mode 4. When this screen resumes, onResume shows
                // whatever extraFileName holds at that point.
                Intent intent = new Intent(ChatEditActivity.this, BinderMemoShareFolderView.class);
                intent.putExtra("OPEN_MODE", 4);
                intent.putExtra("fromActivity", "ChatEditActivity");
                startActivity(intent);
            }

        });

        btn_delAttachFile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // remove the attached file
                iv_addAttachFile.setVisibility(View.VISIBLE);
                tv_attachFileName.setVisibility(View.GONE);
                iv_attachFileIcon.setVisibility(View.GONE);
                btn_delAttachFile.setVisibility(View.GONE);
                tv_attachFileName.setText("");
                extraFileName = null;
                addPathString = null;

            }
        });

        if (openMode != 0) {
            // Existing messages are shown without editing: touch focus and long-press are turned
            // off.
            m_edtTxt.setFocusableInTouchMode(false);
            m_edtTxt.setLongClickable(false);
            // 307200 is 300 × 1024 characters; longer message XML closes the screen instead of
            // being shown.
            if(fileText.length() > 307200)
            {
                Toast.makeText(this, R.string.fileOverSize, Toast.LENGTH_LONG).show();
                ActivityManager.finishActivty(mClassName, this);
            }
            else
            {
                // The read thread finishes in run_procFinished, which parses and shows the XML on
                // the UI thread.
                m_dlgProg = ProgressDialog.show(ChatEditActivity.this, null, getString(R.string.proc_open), true, false);
                errorReason = 0;
                FileReadThread th = new FileReadThread();
                th.start();
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Reflects the shared attachment state each time the screen comes back. In read-only modes
        // the delete button stays hidden.
        if (extraFileName != null) {
            tv_attachFileName.setVisibility(View.VISIBLE);
            iv_attachFileIcon.setBackgroundResource(selectResourceIcon(extraFileName));
            iv_attachFileIcon.setVisibility(View.VISIBLE);
            btn_delAttachFile.setVisibility(View.VISIBLE);
            iv_addAttachFile.setVisibility(View.GONE);
            tv_attachFileName.setText(extraFileName);
            tv_attachFileName.setGravity(Gravity.CENTER);

            if (openMode != 0) {
                btn_delAttachFile.setVisibility(View.GONE);
            }
        } else {
            tv_attachFileName.setVisibility(View.GONE);
            iv_attachFileIcon.setVisibility(View.GONE);
            btn_delAttachFile.setVisibility(View.GONE);
            iv_openAttachFile.setVisibility(View.GONE);
            iv_addAttachFile.setVisibility(View.VISIBLE);
            tv_attachFileName.setText("");
        }
    }

    /**
     * Returns a drawable id based on the file extension, taken as everything after the first '.'.
     * For "report.v2.pdf" that is "v2.pdf", which matches nothing and gets icon_other. A name
     * without a dot gives indexOf -1, so the whole name is compared. Matching is case-sensitive
     * against the listed lower and upper forms only, so "Pdf" also falls to icon_other.
     */
    public int selectResourceIcon(String extraFileName)
    {
        int strResourceIcon;

        String str = extraFileName.substring(extraFileName.indexOf(".")+1, extraFileName.length());

        if(str.equals("doc") || str.equals("DOC") || str.equals("docx") || str.equals("DOCX"))          // DOC Type
        {
            strResourceIcon = R.drawable.icon_doc;
        }
        else if(str.equals("PDF") || str.equals("pdf"))                                                 // PDF Type
        {
            strResourceIcon = R.drawable.icon_pdf;
        }
        else if(str.equals("PPT") || str.equals("ppt"))                                                 // PPT Type
        {
            strResourceIcon = R.drawable.icon_ppt;
        }
        else if(str.equals("TXT") || str.equals("txt"))                                                 // TXT Type
        {
            strResourceIcon = R.drawable.icon_txt;
        }
        else if(str.equals("audio") || str.equals("audio"))                                             // Audio Type
        {
            strResourceIcon = R.drawable.icon_audio;
        }
        else if(str.equals("csv") || str.equals("csv"))                                                 // CSV Type
        {
            strResourceIcon = R.drawable.icon_csv;
        }
        else if(str.equals("htm") || str.equals("HTM")||
                str.equals("html")|| str.equals("HTML"))                                                // HTML Type
        {
            strResourceIcon = R.drawable.icon_html;
        }
        else if(str.equals("app") || str.equals("APP"))                                                 // APP File Type
        {
            strResourceIcon = R.drawable.icon_ehtml;
        }
        else if(str.equals("xbd") || str.equals("XBD"))                                                 // XBD Type
        {
            strResourceIcon = R.drawable.icon_xbd;
        }
        else if(str.equals("xdw") || str.equals("XDW"))                                                 // XDW Type
        {
            strResourceIcon = R.drawable.icon_xdw;
        }
        else if(str.equals("xls") || str.equals("XLS"))                                                 // XLS Type
        {
            strResourceIcon = R.drawable.icon_xls;
        }
        else if(str.equals("avi") || str.equals("AVI")||
                str.equals("mp4") || str.equals("MP4") ||
                str.equals("WMV") || str.equals("wmv") ||
                str.equals("flv") || str.equals("FLV"))                                                 // video Type
        {
            strResourceIcon = R.drawable.icon_video;
        }
        else if(str.equals("jpg") || str.equals("JPG") ||
                str.equals("png") || str.equals("PNG"))
        {
            strResourceIcon = R.drawable.icon_image;
        }
        else
        {
            strResourceIcon = R.drawable.icon_other;
        }

        return strResourceIcon;
    }

    /**
     * Starts a background listing of currentFolderId. It returns early when no user id is set, and
     * reuses a progress dialog that is already showing instead of opening another.
     */
    private void fillList(boolean isNewPageDao,boolean isInFromFolder) {

        this.isNewPageDao = isNewPageDao;
        if ("".equals(AppCommon.getUserId())) {
            return;
        }
        if (m_dlgProg == null) {
            m_dlgProg = new ProgressDialog(this);
            m_dlgProg.setMessage(getString(R.string.proc_net));
            m_dlgProg.setIndeterminate(false);
            m_dlgProg.setCancelable(true);
            m_dlgProg.setCanceledOnTouchOutside(false);
            // Cancelling sets the shared CommCoreSubUser cancel flag and drops the dialog
            // reference, so later dismiss calls skip it.
            m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    CommCoreSubUser.isCancelFlg = true;
                    m_dlgProg = null;
                }
            });

            m_dlgProg.setButton(getString(ResouceValue.btnComCancel()) , new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    dialog.cancel();
                }
            });
            m_dlgProg.show();
        }
        // The thread waits for any earlier listing to end, then builds items and currentList and
        // posts run_procServerReadFinished or run_procServerReadError.
        ServerFolderReadThread readThread = new ServerFolderReadThread();
        readThread.start();
    }

    private void createFilelist(List<CommFolderStatusHDP> netList) {

        // The parent entry always comes first, ahead of the server entries.
        PictureFolderStatus item = new PictureFolderStatus();
        item.setName(PARENT_FOLDER);
        item.setFolderType(PictureFolderStatus.FolderType.PARENT_FOLDER);
        items.add(item);
        for  (CommFolderStatusHDP netItem : netList) {

            PictureFolderStatus item1  = new PictureFolderStatus();
            if (netItem.isFolder()) {
                item1.setFolderValues(getApplicationContext(), netItem);
                // Only at the share root does each folder carry its own read-only flag from the
                // server; elsewhere the current folder's flag is inherited.
                if ("/SHAREFOLDER/".equals(currentFolderId)) {
                    item1.setReadOnlyUser(netItem.isReadOnlyUser());
                } else {
                    item1.setReadOnlyUser(isReadOnlyUser);
                }
                items.add(item1);
            } else {
                // Entries named .SyncCtrl inside the backup folder tree are left out of the list.
                if (currentFolderId.startsWith("/FOLDER/BackupFolder") 
                        && ".SyncCtrl".equals(netItem.getName()) ) {
                    continue;
                }

                item1.setFileValues(netItem, currentFolderId);
                item1.setReadOnlyUser(isReadOnlyUser);

                items.add(item1);
            }
        }

        if ("/LOCALFOLDER".equals(currentFolderId)){

        }
    }

    private void viewFile(PictureFolderStatus selectItem, int actionId) {

        // Entries marked as copy destinations are not opened.
        if (selectItem.isCopyDstFile()) {return;}
        // Without a network only local-folder entries can be opened; anything else shows the
        // network dialog.
        if (!CommShowDialog.isNetworkConnected(ChatEditActivity.this)
                && !currentFolderId.startsWith("/LOCALFOLDER")){
            CommShowDialog.netWorkDialog(ChatEditActivity.this);
        } else {
            String fileName = selectItem.getName();

            if (FileTypeAnalyzer.isShortCut(selectItem.getName())) {
                // Shortcut names lose ".fvrt" so the picture check looks at the real file name.
                fileName = fileName.replace(".fvrt", "");
            }

            if (FileTypeAnalyzer.isPicture(fileName)) {
                FileInfoListWrapper albumWrapper = new FileInfoListWrapper();
                // The album viewer gets the current page and the position of this file in it.
                // Action 12 uses request code 5 and every other action uses 4.
                int position = albumWrapper.setAlbumDataList(currentList, fileName);
                Intent intent;
                if (AppCommon.PROVIDE_CODE == AppCommon.PrivideId.ELECOM) {
                    intent = new Intent(this, AlbumPageView.class);
                } else {
                    intent = new Intent(this, AlbumPageView.class);
                }
                intent.putExtra("POSITION", position);
                intent.putExtra("FROM_LIST_ID", ConstUtils.FOLDER_LIST_ID);
                intent.putExtra("ACTION_ID", actionId);
                intent.putExtra("ALBUM_DATALIST", albumWrapper);

                int requestCode = 4;
                if (actionId == 12) {
                    requestCode = 5;
                }
                startActivityForResult(intent,requestCode);
            } else {
                displayFile(selectItem, actionId);
            }
        }
    }

    // ファイルをローカルに落とした後、ふさわしいActivityを起動する。
    public void displayFile(final PictureFolderStatus selectItem,final int actionId) {
        // Downloads the entry and handles the result in the listener below; shortcuts (".fvrt") go
        // through the shortcut download.
        if (!CommShowDialog.isNetworkConnected(ChatEditActivity.this)
                && !currentFolderId.startsWith("/LOCALFOLDER")){
            CommShowDialog.netWorkDialog(ChatEditActivity.this);
        } else {
            final FilesDownLoadThread fileDownLoad = new FilesDownLoadThread(ChatEditActivity.this,bean);
            if (selectItem.getName().endsWith(".fvrt")) {
                fileDownLoad.commShortCutDownLoad(selectItem,actionId);
            } else {
                fileDownLoad.commFileDownLoad(selectItem,actionId);
            }
            fileDownLoad.setThreadEndListener(new FilesDownLoadThread.OnThreadEndListener() {

                @Override
                public void onThreadEndListener(CommResultInfo resultInfo) {
                    // Code 8 with action 12, or codes 18, 404 or 409, refresh the current listing
                    // and keep the existing pageDao.
                    if (resultInfo.getResCode() == 8 && actionId == 12) {
                        fillList(false, false);
                    } else if (resultInfo.getResCode() == 18
                            || resultInfo.getResCode() == 404
                            || resultInfo.getResCode() == 409) {
                        fillList(false, false);
                    } else if (resultInfo.getResCode() == 0) {
                        PictureFolderStatus item = new PictureFolderStatus();
                        // A shortcut that resolves to a folder, or action 9, navigates into that
                        // folder; a file is downloaded again as the resolved item.
                        if (resultInfo.getShortCutFileInfo().isFolder() || actionId == 9) {
                            item.setFolderType(PictureFolderStatus.FolderType.FOLDER);

                            String folderPath = resultInfo.getShortCutFileInfo().getFullPath();
                            // The folder name is the part after the last '/', so "/FOLDER/a/b"
                            // becomes "b".
                            int pos = folderPath.lastIndexOf("/");
                            item.setName(folderPath.substring(pos + 1));
                            item.setFolderId(resultInfo.getShortCutFileInfo().getFullPath());
                            item.setFullPath(folderPath);
                            item.setReadOnlyUser(resultInfo.isReadOnlyUser());
                            isShortCutFolder = true;
                            // Only the folder being left is remembered, so popping back restores
                            // its read-only flag.
                            hmReadOnly.clear();
                            hmReadOnly.put(currentFolderId, isReadOnlyUser);
                            viewFolderList(item);
                        } else {
                            item.setFileValues(resultInfo.getFileInfoList().get(0), resultInfo.getShortCutFileInfo().getFullPath());
                            item.setReadOnlyUser(resultInfo.isReadOnlyUser());
                            fileDownLoad.commFileDownLoad(item,actionId);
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
     * Moves the listing into a folder or back to its parent and then relists with a fresh pageDao.
     * Without a network this is allowed only for local folders.
     */
    protected void viewFolderList(final PictureFolderStatus selectItem) {
        if (!CommShowDialog.isNetworkConnected(this)
                && !currentFolderId.startsWith("/LOCALFOLDER")
                && !"/LOCALFOLDER".equals(selectItem.getFolderId())){
            CommShowDialog.netWorkDialog(this);
        } else {
            mIsParentFolder = selectItem.isParentFolder();
            // A parent entry with a non-empty stack pops back. Because fromListId is always
            // FOLDER_LIST_ID here, the first branch runs and openMode returns to 0.
            if (mIsParentFolder && !folderLayer.isEmpty()){
                if (fromListId == ConstUtils.FOLDER_LIST_ID) {
                    openMode = 0;
                } else {
                    if ((openMode == 3)
                            && fromFolderId.equals(currentFolderId)) {
                        ActivityManager.finishActivty(mClassName,this);
                        return;
                    }
                }
                currentFolderId = folderLayer.pop();
                if ("/SHAREFOLDER/".equals(currentFolderId)) {
                    isReadOnlyUser = false;
                }
                if (hmReadOnly.containsKey(currentFolderId)) {
                    isReadOnlyUser = hmReadOnly.get(currentFolderId);
                }
            } else if (selectItem.isFolder()){
                // A favourite folder switches to openMode 3 and is replaced by the folder stored
                // in upload-folder setting 3, or by "/FOLDER/.Favorite." when that setting is the
                // today folder.
                if(selectItem.isFavFolder()){
                    openMode = 3;
                    DataBaseConfig dbConfig = new DataBaseConfig(this);
                    DTBean.UploadFolderTb upFolder = dbConfig.getUploadFolder(3);
                    if (upFolder.isTodayFolder()) {
                        fromFolderId = "/FOLDER/.Favorite.";
                    } else {
                        fromFolderId = upFolder.getSpecifiedFolderId();
                    }
                    selectItem.setFolderId(fromFolderId);
                }
                // The current folder is pushed before moving, so the parent entry can return to
                // it.
                folderLayer.push(currentFolderId);
                currentFolderId = selectItem.getFolderId();
                // Offline-mode folders get the "/LOCALFOLDER" prefix, which makes the listing
                // thread read them through OfflineService.
                if (selectItem.isOffLineMode() && !currentFolderId.startsWith("/LOCALFOLDER")) {
                    currentFolderId = "/LOCALFOLDER" + currentFolderId;
                }
                if (currentFolderId.startsWith("/SHAREFOLDER/")) {
                    isReadOnlyUser = selectItem.isReadOnlyUser();
                }
            }

            // Folders under "/FOLDER" are always treated as writable, which overrides any
            // inherited flag.
            if (currentFolderId.startsWith("/FOLDER")) {
                isReadOnlyUser = false;
            }

            fillList(true,true);
        }
    }

    @Override
    public void onDestroy() {
        m_strText = null;

        // delete temp folder
        if (bean != null) {
            // Deletes the temp directory; bean is null when onCreate closed early for missing
            // extras.
            Utility.deleteDirOrFiles(bean.getPathTemp());
        }

        super.onDestroy();
    }

    private class FileReadThread extends Thread {
        public void run() {
            // No file access happens here: the XML from the intent is handed to run_procFinished,
            // and readingFile set to true selects its display branch.
            readingFile = true;
            try {
                m_strText = fileText;
                m_notify_handler.post(run_procFinished);
            } catch (final Exception e) {
                m_notify_handler.post(run_file_acc_err);
            }
        }
    }
    private class FileWriteThread extends Thread {
        public void run(){
            readingFile =false;

            try{
                // The XML is written into the upload directory under the local name and uploaded
                // from that path.
                m_localPath2 = bean.getPathUpload() + "/" + m_strLocalFileName;

                String xmlContent;
                if (addPathString != null) {
                    // The name gets ChatID appended a second time. Without an attachment, text
                    // "hi" gives ChatID + encoded("hi") + ChatID. With one, the encoded attachment
                    // path follows the second ChatID.
                    m_strFileName += ChatID + Utility.encodeALLString(addPathString);
                    xmlContent = XmlAndCsvParser.createChatXml(m_strText, filename, addPathString);
                } else {
                    m_strFileName += ChatID;
                    // "F" in both the file name and path slots marks a message without an
                    // attachment; run_procFinished checks for that marker.
                    xmlContent = XmlAndCsvParser.createChatXml(m_strText, "F", "F");
                }

                errorReason = ProcFile.writeFile(bean.getPathUpload(),m_strLocalFileName, xmlContent);

                // Any non-zero code from writeFile stops the save before uploading and shows the
                // error toast.
                if (errorReason != 0) {
                    m_notify_handler.post(run_file_acc_err);
                }
                else
                {
                    // Only new messages are uploaded, to the current chat room path under
                    // "/CHATPLAIN". The permission flag becomes "1" or "0"; the other arguments
                    // are passed unchanged.
                    if (openMode == 0) {
                            String cloudPath = Utility.getChatRequestPath(
                                    "/CHATPLAIN", ChatGroupListActivity.currentChatRoomFullPath)
                                    + "/" +m_strFileName;
                            UploadFile uploadfile = new UploadFile(m_localPath2);
                            String permissionString;
                            if (permission) {
                                permissionString = "1";
                            } else {
                                permissionString = "0";
                            }
                            netSubUser.sharedDivideUpload(cloudPath,"0","2",permissionString, uploadfile,true);
                    }
                    m_notify_handler.post(run_procFinished);
                }
            }catch (Exception e) {
                // Any exception, whether from the write, the XML building or the upload, ends in
                // the error toast; the progress dialog is dismissed and the screen stays open.
                m_notify_handler.post(run_file_acc_err);
            }
        }
    }

    /**
     * スレッド処理完了時
     */
    final Runnable run_procFinished = new Runnable() {
        public void run() {
            if  (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            if(readingFile){
                // Parsed message text longer than 100000 characters closes the screen instead of
                // being displayed.
                if(m_strText.length() > 100000){
                    Toast.makeText(ChatEditActivity.this, R.string.fileOverSize, Toast.LENGTH_LONG).show();
                    ActivityManager.finishActivty(mClassName, ChatEditActivity.this);
                } else {
                    // The title shows the owner name from the list screen's selected item, so that
                    // item must be set before this screen is opened for reading.
                    actionBar.setTitle(ChatContentListActivity.infoCommFolderStatusHDP.getOwnerName());
                    ChatFile chatfile = XmlAndCsvParser.xmlChatFileParse(m_strText);
                    // A missing filename or the "F" marker means no attachment, so the whole
                    // attachment row is hidden.
                    if(chatfile.getFilename() == null || chatfile.getFilename().equals("F")){
                        rl_attachFile.setVisibility(View.GONE);
                        iv_addAttachFile.setVisibility(View.GONE);
                        m_edtTxt.setText(chatfile.getChatdetail());
                    } else {
                        tv_attachFileName.setVisibility(View.VISIBLE);
                        iv_attachFileIcon.setImageResource(selectResourceIcon(chatfile.getFilename()));
                        iv_attachFileIcon.setVisibility(View.VISIBLE);
                        iv_addAttachFile.setVisibility(View.GONE);
                        tv_attachFileName.setText(chatfile.getFilename());
                        iv_openAttachFile.setVisibility(View.VISIBLE);
                        btn_delAttachFile.setVisibility(View.GONE);

                        attachFolderPath = chatfile.getAttach();
                        // Keeps the attachment path from its first '/' up to, but not including,
                        // its last '/'. For example "x/SHAREFILE/docs/a.pdf" gives
                        // "/SHAREFILE/docs", and the prefix rewrite below turns it into
                        // "/SHAREFOLDER/docs", because substring(10) drops the 10 characters of
                        // "/SHAREFILE".
                        attachFolderPath = attachFolderPath.substring(attachFolderPath.indexOf("/"), attachFolderPath.lastIndexOf("/"));
                        // 共有フォルだったSHAREFILE - > SHAREFOLDER
                        if (attachFolderPath.startsWith("/SHAREFILE/")) {
                            attachFolderPath = "/SHAREFOLDER" + attachFolderPath.substring(10);
                        } else if (attachFolderPath.equals("/SHAREFILE")) {
                            attachFolderPath = "/SHAREFOLDER/";
                        }
                        m_edtTxt.setText(chatfile.getChatdetail());
                    }
                }
            } else {
                // After a save the list is told with what=1 and flagged to refresh before this
                // screen closes.
                Message msg = new Message();
                msg.what = 1;
                if (refreshHandler != null) {
                    refreshHandler.sendMessage(msg);
                }
                ChatContentListActivity.isNeedRefresh = true;

                finish();
            }
        }
    };
    final Runnable run_file_acc_err = new Runnable() {
        public void run() {
            if  (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            // errorReason is reset to 0 before each thread starts, so exceptions and read failures
            // show the generic access error; only write code 14 shows the no-SD-card message.
            if (errorReason == 14) {
                Toast.makeText(ChatEditActivity.this, R.string.no_sdcard_msg, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ChatEditActivity.this, R.string.file_access_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    final Runnable run_procServerReadFinished = new Runnable() {
        public void run() {
            // Every entry on the current page whose name equals attachmentFileName is opened with
            // action 0; entries on other pages are not searched.
            for (int i = 0; i < currentList.size(); i++) {
                PictureFolderStatus currentItem = currentList.get(i);
                if (currentItem.getName().equals(attachmentFileName)) {
                  viewFile(currentItem,0);
                }
            }

            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            // Reopens the gate so the next listing thread can start.
            isServerThreadEnd = true;
        }
    };

    final Runnable run_procServerReadError = new Runnable() {
        public void run() {
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }

            isServerThreadEnd = true;

            // Code 8 only closes the dialog and shows nothing.
            if (result == 8) {
                return;
            }

            if (result == 404) {
                Toast.makeText(ChatEditActivity.this, R.string.folder_not_found, Toast.LENGTH_LONG).show();
            } else if ( result == 410) {
                // A 410 while inside the favourite folder offers to reset the stored upload folder
                // back to the today folder. The upload type comes from fromListId, which is 3
                // here, and openMode then returns to 0.
                if ((openMode == 3)
                        && fromFolderId.equals(currentFolderId)) {
                     AlertDialog.Builder dBuilder = new AlertDialog.Builder(ChatEditActivity.this);
                            dBuilder.setTitle(R.string.confrim_title);
                            dBuilder.setMessage(R.string.conf_reset_upfolder_not_be_found);
                            dBuilder.setPositiveButton(R.string.btn_com_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    DTBean.UploadFolderTb upFolder = new DTBean.UploadFolderTb(); 
                                    if (fromListId == ConstUtils.AUDIO_LIST_ID) {
                                        upFolder.setUpType(2);
                                    } else if (fromListId == ConstUtils.MEMO_LIST_ID){
                                        upFolder.setUpType(1);
                                    } else if (fromListId == ConstUtils.ALBUM_LIST_ID){
                                        upFolder.setUpType(0);
                                    } else {
                                        upFolder.setUpType(3);                            
                                    }
                                    upFolder.setTodayFolder(1);
                                    upFolder.setSpecifiedFolderId("");
                                    DataBaseConfig dbConfig = new DataBaseConfig(ChatEditActivity.this);
                                    dbConfig.updateUploadFolder(upFolder);

                                    if (fromListId != ConstUtils.FOLDER_LIST_ID) {
                                        ActivityManager.finishActivty(mClassName,ChatEditActivity.this);
                                    } else {
                                        openMode = 0;
                                    }
                                }
                            });
                            dBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    if (fromListId != ConstUtils.FOLDER_LIST_ID) {
                                        ActivityManager.finishActivty(mClassName,ChatEditActivity.this);
                                    } else {
                                        openMode = 0;
                                    }
                                }
                            });
                            dBuilder.create().show();
                } else {
                    Toast.makeText(ChatEditActivity.this, R.string.conf_sharefolder_gone, Toast.LENGTH_LONG).show();
                }
       
            } else {
                // Every other code is turned into a toast by CommShowDialog.
                CommShowDialog dialog = new CommShowDialog(getApplicationContext());
                dialog.comErrorToast(result);
            }
        }
    };

    private class ServerFolderReadThread extends Thread {
        /**
         * Each run lists one folder: it polls every 500 ms until isServerThreadEnd allows a start,
         * claims the gate, fetches, builds the page and leaves the loop.
         */
        public void run() {
            isListCanceled = false;
            while(!isListCanceled) {
                if (!isServerThreadEnd) {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                isServerThreadEnd = false;
                // The shared cancel flag is cleared before fetching, so a cancel from an earlier
                // dialog does not stop this request.
                CommCoreSubUser.isCancelFlg = false;

                items = new ArrayList<PictureFolderStatus>();
                List<CommFolderStatusHDP> netList;
                // Local folders list from OfflineService; otherwise the server listing of
                // currentFolderId is read.
                if (currentFolderId.startsWith("/LOCALFOLDER")) {
                    netList = OfflineService.getFolderLocal(currentFolderId);
                 } else {
                    CommResultInfo resultInfo = netSubUser.getFolderXML(currentFolderId, 2);
                    // A 404 is an error only while a shortcut folder is being opened; otherwise
                    // the listing continues with whatever entries the result holds.
                    if (resultInfo.getResCode() == 404) {
                        if (isShortCutFolder) {
                                result = 404;
                                m_notify_handler.post(run_procServerReadError);
                            return;
                        }      
                    } else if (resultInfo.getResCode() != 0) {
                        result = resultInfo.getResCode();
                        m_notify_handler.post(run_procServerReadError);
                        return;
                    }
                    // After any listing that gets this far, the shortcut state is cleared.
                    isShortCutFolder = false;
                    netList = resultInfo.getFileInfoList();
                }
                createFilelist(netList);

                if (isNewPageDao) {
                    // Pages hold 50 items. Reinitialising relies on a pageDao built by an earlier
                    // listing.
                    pageDao = new PageDaoImpl(items, 50);
                } else {
                    pageDao.initList(items);
                }

                currentList = new ArrayList<PictureFolderStatus>();
                // currentList is replaced by the page that pageDao currently exposes, and the
                // finish runnable reads it on the UI thread.
                currentList = (List<PictureFolderStatus>) pageDao.getCurrentList();
                m_notify_handler.post(run_procServerReadFinished);
                break;
            }
        }
    }
}
