/*
 * Shows a text memo in an editable field. When the open mode is non-zero it loads an existing file
 * on a background thread; when the mode is 0 it starts empty. The mode, the file name and, for
 * existing files, the path, folder, timestamp and permission come from the launching intent's
 * extras. The action-bar menu builds its items in getMenuItem and dispatches choices to
 * menuItemSelected, which confirms through confCancelEdit, starts a new memo, saves or closes.
 * FileReadThread and FileWriteThread share m_strText, m_localPath, readingFile and errorReason
 * with the UI, and finish by posting run_procFinished or run_file_acc_err to m_notify_handler,
 * which dismiss the progress dialog.
 */
package asia.proxure.keepdatatab;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.keepdatatab.util.ProcFile;
import asia.proxure.keepdatatab.util.Utility;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

public class MemoView extends BaseActivity implements TextWatcher {
    private String mClassName = "MemoView";
    private MyActionBar actionBar;
    private AppBean bean;

    private ProgressDialog m_dlgProg;						// 処理待ちダイアログ
    final Handler m_notify_handler = new Handler();			// 通知用ハンドラ
    /**
     * Reset to 0 before each thread starts; only the write thread assigns it from
     * ProcFile.writeFile, and run_file_acc_err reads it to choose the toast text.
     */
    private int	errorReason = 0;

	/**
	 * Non-zero means the text is read from LOCAL_PATH. Value 2 adds the New menu item and 4 makes
	 * the field read-only; newFile resets it to 0.
	 */
	private int openMode = 0;			// オープンモード(0:新規)
    /**
     * Set by whichever thread ran last, so run_procFinished can tell a finished read (fill the
     * field) from a finished write (clear the edit flag).
     */
    private boolean readingFile = true;
    /**
     * Holds the text read from the file, or the field text captured when the save menu item is
     * built; FileWriteThread writes this value, not the field's current content.
     */
    private String m_strText = "";

    private EditText m_edtTxt;
    /**
     * onTextChanged sets this for every change, including programmatic setText, so
     * run_procFinished clears it again after loading a file.
     */
    private boolean isEditChange = false;           // 編集変化フラグ true:編集有り false:編集無し

    private String m_strFileName = "";                  // アップロード用のファイル名
    private String m_localPath = "";			// ローカルファイル名

	private String strFolderID = "";		// フォルダID
	private String timeStamp = "";			// タイムスタンプ
    private boolean permission = false;			// 権限
    private String parentFolderId = "";			// 親フォルダID
    private int fromListId = ConstUtils.FOLDER_LIST_ID; // 呼び出したリストの種類

    /**
     * アクティビティ初期化イベント
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.requestFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.memo);

        Bundle extras = getIntent().getExtras();
        // Without extras the screen finishes at once and none of the fields below are assigned.
        if (extras == null) {
            ActivityManager.finishActivty(mClassName, this );
        } else {

            actionBar = new MyActionBar(window);
            actionBar.dispActionBar(R.string.btn_memo, true);
            actionBar.setOnMenuClickListener(new MyActionBar.MenuClickListener() {
                @Override
                public void OnClick(View view) {
                    displayOptionsMenu(view);
                }
            });

            //画面遷移に関する設定
            bean = (AppBean)this.getApplication( );
            // Replaces the default with the runtime class name, which every finishActivty call
            // passes along.
            mClassName = this.getClass().getSimpleName();

            openMode = extras.getInt("OPEN_MODE");
            m_strFileName = extras.getString("FILE_NAME");    // 表示ファイル名
            actionBar.setTitle(m_strFileName);
            fromListId = extras.getInt ( "FROM_LIST_ID" );
            // These extras are read only for an existing file; for a new memo they keep their
            // empty or false defaults.
            if(openMode != 0){
                m_localPath = extras.getString("LOCAL_PATH");	  // ファイルパス
                strFolderID = extras.getString("FOLDERID");		  // フォルダID
                timeStamp = extras.getString("TIMESTAMP");		  // タイムスタンプ
                permission = extras.getBoolean("PERMISSION");		  // 権限
                parentFolderId = extras.getString("PARENT_FOLDER"); // 親フォルダID
            }

            m_edtTxt = (EditText) findViewById(R.id.edtLite);

            //拡張モードの場合は編集不可
            if(openMode == 4){
                // The field can no longer take focus by touch or be long-pressed, so the shown
                // text cannot be edited by touch.
                m_edtTxt.setFocusableInTouchMode(false);
                m_edtTxt.setLongClickable(false);
            }

            // 文字数制限を設定する
            InputFilter[] filterArray = new InputFilter[1];
            // Caps the field at 100000 characters; run_procFinished checks the same bound on
            // loaded text, because setText would otherwise be shortened by this filter.
            filterArray[0] = new InputFilter.LengthFilter(100000);
            m_edtTxt.setFilters(filterArray);

            // Registered before the load starts, so the setText of the loaded text also reaches
            // onTextChanged.
            m_edtTxt.addTextChangedListener(this);

            //編集の場合はテキスト表示
            if(openMode != 0){
                // An oversize file is rejected before any thread starts: a toast is shown and the
                // screen closes.
                if(ProcFile.isOverSize(m_localPath)){
                    Toast.makeText(MemoView.this, R.string.fileOverSize, Toast.LENGTH_LONG).show();
                    ActivityManager.finishActivty( mClassName, this  );
                }else{
                    // Not cancelable (last argument false), so it stays until a posted runnable
                    // dismisses it.
                    m_dlgProg = ProgressDialog.show(MemoView.this, null, getString(R.string.proc_open), true, false);
                    errorReason = 0;
                    FileReadThread fileReadThread = new FileReadThread();
                    fileReadThread.start();
                }
            }

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.d("BizCube","Before : "+s.toString());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.d("BizCube",s.toString());
        isEditChange = true;
    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.d("BizCube","After : "+s.toString());
    }

    /** Description : オプションメニュー表示
     * @param view オプションボタンView
     */
    private void displayOptionsMenu(View view){
        // Rebuilt on every button press so the enabled states follow the current text and edit
        // flag.
        final List<DialogItemBean> menuItems = new ArrayList<DialogItemBean>();

        if (openMode==2) {
            menuItems.add(getMenuItem(15));	// 新規
        }

        menuItems.add(getMenuItem(16));		// 上書保存
        menuItems.add(getMenuItem(5));		// 閉じる

        //メニュー表示用クラス
        MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(this, view);
        // メニューを設定
        popup.setmMenuItems(menuItems);
        // View作成
        popup.showPopupView();
        //リスナー設定
        popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {
            public void onSelection(int index, long id) {
                //表示されているメニューの位置を取得し、対応する処理を行う
                DialogItemBean item = menuItems.get(index);
                // Uses the item's stored flag rather than the position, since position 0 is item
                // 15 in mode 2 and item 16 otherwise.
                menuItemSelected(item.getIndex());
            }
        });
    }
    /**
     * オプションメニュー設定
     */
    private DialogItemBean getMenuItem(int menuFlag) {
        CommPreferences	comPref	= new CommPreferences(getApplicationContext());
        DialogItemBean dialogItemBean = new DialogItemBean();
        dialogItemBean.setIndex(menuFlag);

        //順番に並んでいるとは限らない（呼び出し元で変更があるため）
        switch (menuFlag){
            case 15: // 新規
                if(AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    dialogItemBean.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_edit));
                }
                dialogItemBean.setItemName(getString(R.string.btn_com_new));
                if(CommShowDialog.isFuncDisable ( comPref.getFuncMemo() )){	// アプリに権限が無い場合
                    dialogItemBean.setEnabled(false);
                }
                break;
            case 16: // 上書保存
                if(AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    dialogItemBean.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_save));
                }
                dialogItemBean.setItemName(getString(R.string.btn_com_save));
                // Captures the field text here, so a later save writes the content as it was when
                // the menu was opened.
                m_strText = m_edtTxt.getText().toString();
                // && binds tighter than ||, so this reads (not from the folder list AND memo
                // function disabled) OR empty text OR no edit. Example: opened from the folder
                // list with the function disabled, but with edited non-empty text, the item stays
                // enabled.
                if(fromListId != ConstUtils.FOLDER_LIST_ID	// フォルダ画面からでない場合
                        && CommShowDialog.isFuncDisable ( comPref.getFuncMemo() )// アプリに権限が無い場合
                        || "".equals ( m_strText ) 		// テキストが空の場合
                        || !isEditChange){				// 編集変化がない場合
                    dialogItemBean.setEnabled(false);
                }
                break;
            case 5: // 閉じる
                if(AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    dialogItemBean.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_revert));
                }
                dialogItemBean.setItemName(getString(R.string.btn_com_close));
                break;

        }

        return dialogItemBean;
    }

    /**
     * 選択メニュー実行
     */
    private void menuItemSelected(int menuFlag) {
        // メニュー選択時の動作
        switch (menuFlag){
            case 15: // 新規
                if(isEditChange){	// 編集中の場合
                    confCancelEdit(15);
                }else{	// 編集変化がない場合
                    newFile();
                }
                break;
            case 16: // 上書保存
                // With an empty file name nothing happens: no dialog and no thread.
                if (!m_strFileName.equals ( "" )) {
                    m_dlgProg = ProgressDialog.show ( MemoView.this, null, getString ( R.string.proc_save ), true, false );
                    errorReason = 0;
                    FileWriteThread fileWriteThread = new FileWriteThread ();
                    fileWriteThread.start ();
                }
                break;
            case 5: // 閉じる
                if(isEditChange){	// 編集中の場合
                    confCancelEdit(5);
                }else{	// 編集変化がない場合
                    ActivityManager.finishActivty( mClassName, this  );
                }
                break;

        }
    }
    /**
     * 編集キャンセル確認ダイアログ
     */
    private void confCancelEdit(final int menuId){
        CommShowDialog showDialog = new CommShowDialog(this);
        showDialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {

            @Override
            public void OnClickListener(int mesId) {
                // Menu id 15 continues to newFile; any other id closes the screen.
                if(menuId == 15){
                    newFile();
                }else{
                    ActivityManager.finishActivty( mClassName, MemoView.this  );
                }
            }
        });
        showDialog.disposeDialog(CommShowDialog.VIEW_MEMO);
    }

    /**
     * 新規ファイル追加
     */
    private void newFile(){
        CommShowDialog showDialog = new CommShowDialog(this);
        // The name field is prefilled from Utility.makeFileName with a .txt suffix.
        final AlertDialog inputDialog = showDialog.fnInputDialog(Utility.makeFileName("",".txt"), CommShowDialog.AlertShowId.NEW_MEMO);
        showDialog.setOnDialogConfListener(new CommShowDialog.OnDialogConfListener(){

            @Override
            public void OnClickListener(String fileName, boolean isFName, TextView txtErrMsg) {
                m_edtTxt.setText ( "" );
                m_strFileName = fileName;
                actionBar.setTitle(m_strFileName);
                // Setting mode 0 makes the next save register a new upload and close the screen on
                // success, and removes the New item from later menus.
                openMode = 0;
                inputDialog.dismiss();
            }

            @Override
            public void OnClickListener(AlertDialog alertDlg, int btnId) {}

            @Override
            public void OnClickListener(int postion, boolean isCheck) {

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: //バックボタン押下
                // The back key follows the same path as Close and is always consumed.
                if(isEditChange){	// 編集中の場合
                    confCancelEdit(5);
                }else{	// 編集変化がない場合
                    ActivityManager.finishActivty( mClassName, this  );
                }
                result = true;
                break;
            default:
                result = super.onKeyDown( keyCode, event );
                break;

        }
        return result;
    }

    /**
     * 後始末
     */
    public void onDestroy() {
        m_strText = null;
        super.onDestroy();
    }

    /**
     * テキストファイル読み込みスレッド
     */
    private class FileReadThread extends Thread {
        /**
         * Function : スレッドの実処理
         *
         */
        public void run() {
            readingFile = true;
            try {
                // A read failure posts the error runnable with errorReason still 0, so the generic
                // access-error toast is shown.
                m_strText = ProcFile.readTextFile(m_localPath);
                m_notify_handler.post( run_procFinished );
            } catch (Exception e) {
                m_notify_handler.post( run_file_acc_err );
            }
        }
    }
    /**
     * ファイル書き込みスレッド
     */
    private class FileWriteThread extends Thread {

        public void run() {
            readingFile = false;
            try {
                // The local path is switched to the upload directory copy, so the upload record
                // points at the file just written.
                m_localPath = bean.getPathUpload()+"/"+m_strFileName;
                errorReason = ProcFile.writeFile(bean.getPathUpload(),m_strFileName,m_strText);
                // A non-zero result from writeFile is a failure; its code stays in errorReason for
                // run_file_acc_err.
                if(errorReason != 0){	// エラーの場合

                    m_notify_handler.post( run_file_acc_err );

                }else{													// エラーでない場合
                    DataBaseConfig sheetConfig = new DataBaseConfig(MemoView.this);
                    // A new memo is registered under getCloudPath(1) plus the name, with timestamp
                    // "0" and permission false; an existing file keeps its folder, parent,
                    // timestamp and permission.
                    if(openMode == 0){		// 新規ファイルの場合
                        String path = sheetConfig.getCloudPath( 1 ) + m_strFileName;
                        sheetConfig.addUploadData(m_localPath
                                , path
                                , "memo"
                                , "0"
                                , "2"
                                , false );
                    }else{
                        String path = DataBaseConfig.getCloudPath(  strFolderID, m_strFileName, parentFolderId );
                        sheetConfig.addUploadData(m_localPath		// 編集したファイルを登録
                                , path
                                , "memo"
                                , timeStamp
                                , "0"
                                , permission );
                    }
                    // The database is closed before the UI is notified.
                    sheetConfig.dbClose();
                    m_notify_handler.post( run_procFinished );		// 完了処理
                }

            } catch (Exception e) {
                m_notify_handler.post( run_file_acc_err );
            }
        }
    }

    /**
     * ファイル読み書き終了処理
     */
    final Runnable run_procFinished = new Runnable() {
        public void run() {
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }

            if(readingFile){	// 読み込み中の場合

                // Applies the same 100000-character bound as the input filter; a longer file
                // closes the screen instead of being shown.
                if (m_strText.length() > 100000) {
                    Toast toast = Toast.makeText( MemoView.this, R.string.fileOverSize, Toast.LENGTH_LONG);
                    toast.show();
                    ActivityManager.finishActivty( mClassName, MemoView.this  );
                }else{
                    m_edtTxt.setText(m_strText);
                    isEditChange = false;               // 編集変化なし
                }

            }else{	// 書き込み中の場合

                isEditChange = false;				// 編集変化なし
                // After a successful save a new memo closes the screen; an existing file stays
                // open with save disabled until the next edit.
                if(openMode == 0){		// 新規ファイルの場合
                    ActivityManager.finishActivty( mClassName, MemoView.this  );
                }
            }
        }
    };

    /**
     * ファイルアクセスエラー処理
     */
    final Runnable run_file_acc_err = new Runnable() {
        public void run() {
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            // Code 14 from writeFile selects the no-SD-card message; every other failure shows the
            // generic file-access error, and the screen stays open.
            if (errorReason == 14) {
                Toast.makeText(MemoView.this, R.string.no_sdcard_msg, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(MemoView.this, R.string.file_access_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

}
