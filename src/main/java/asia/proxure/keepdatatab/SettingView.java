/*
 * Builds a settings screen of checkboxes, buttons and choice dialogs whose values are read from
 * and written straight back to CommPreferences, PrefsFileType and DataBaseConfig. onCreate wires
 * the account-related buttons and calls diaplaySettingInfo for the toggles and the two reset
 * buttons. Each reset button opens a checklist from clearDefaultDialog, then a confirm dialog that
 * edits stored data and posts message 3 or 4 to mSettingHandler to re-evaluate whether that button
 * is enabled. The password dialog validates input and hands the old and new password to
 * AsyncChangePass, whose onPostExecute updates the database, shows a result or sends the user to
 * LoginView. mSettingHandler is registered with CommHandler in onCreate and unregistered in
 * onDestroy; messages 0 to 2, which this class does not send itself, refresh visibility when
 * posted through that registration.
 */
package asia.proxure.keepdatatab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.db.PrefsFileType;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.PrivateUtility;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommLisence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jp.co.zalrotia.R;

/**
 * 設定画面を表示するActivityクラス。
 *
 */
public class SettingView extends Activity {

    /**
     * Disabled at setup, and again by message 3, whenever PrefsFileType has no data, so the
     * file-type reset dialog is reachable only with at least one stored entry.
     */
    private Button btnClearApp;

    /**
     * Same pattern for the upload-folder reset, driven by DataBaseConfig.hasSpecified here and by
     * message 4.
     */
    private Button btnClearUpFolder;

    private Button btnUpPassword;

    /**
     * Kept as a field because handler message 1 toggles its visibility after setup.
     */
    private CheckBox isGetLog;


    /**
     * This field and the two below are reassigned each time starUpdatePassDialog inflates a new
     * layout, so they point at the most recently opened password dialog.
     */
    private EditText etNewPass;

    private EditText etOldPass;

    private EditText etConfigPassword;

    /**
     * Also used by AsyncChangePass.onPostExecute, which rewrites the policy guidance after a
     * failed change.
     */
    private TextView tvGuideMessage;

    /**
     * Counts 4042 results from AsyncChangePass since the last success or forced sign-in. It lives
     * as long as this activity, so it carries across reopenings of the password dialog, and other
     * error codes neither raise nor reset it.
     */
    private int failedCnt = 0;

    private CommPreferences sharePrefs = null;

    /**
     * Items shown by the latest reset checklist; the confirm handlers read the checked flags from
     * these same objects, so it must hold the list that was passed to the dialog being confirmed.
     */
    private List<DialogItemBean> defaultList = null;

    /**
     * Held so the Cancel button, a successful change and the lockout path can all close the same
     * dialog.
     */
    private AlertDialog changePassDialog = null;

    private Button btnCreateDeviceId;

    /**
     * アプリインスタンス初期化時の処理を行うメソッド。
     *
     * @param savedInstanceState 状態
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting);

        // Must exist before diaplaySettingInfo, which reads every initial value from it.
        sharePrefs = new CommPreferences(getApplicationContext());

        //設定情報表示
        diaplaySettingInfo();

        // Registered under the simple class name; onDestroy removes the same key.
        ActivityManager.addActivty(getClass().getSimpleName(), this);

        btnUpPassword = (Button) findViewById(R.id.btnUpPassword);
        // Visibility is decided here at start and again by handler message 2 using the same rule.
        if (!sharePrefs.changePass()) {
            btnUpPassword.setVisibility(View.GONE);
        }

        btnUpPassword.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked before the dialog opens and again inside the dialog's
                // update button before the request is sent.
                if (!CommShowDialog.isNetworkConnected(SettingView.this)) {
                    //ネットワークエラーダイアログ表示
                    CommShowDialog.netWorkDialog(SettingView.this);
                } else {
                    //パスワード変更ダイアログ表示
                    starUpdatePassDialog();
                }
            }
        });

        btnCreateDeviceId = (Button) findViewById(R.id.btnCreateDeviceId);
        // Same rule as message 0 in mSettingHandler.
        if (sharePrefs.autoDeviceId()) {
            btnCreateDeviceId.setVisibility(View.GONE);
        } else {
            btnCreateDeviceId.setVisibility(View.VISIBLE);
        }

        // Registered before any click can happen, so posted messages reach this screen's controls;
        // onDestroy sets it back to null.
        CommHandler.setSettingHandler(mSettingHandler);
        btnCreateDeviceId.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (!CommShowDialog.isNetworkConnected(SettingView.this)) {
                    //ネットワークエラーダイアログ表示
                    CommShowDialog.netWorkDialog(SettingView.this);
                } else {
                    Intent intent = new Intent(SettingView.this, CreateDeviceIdDialog.class);
                    // The MODE extra tells CreateDeviceIdDialog that it was opened from this
                    // screen.
                    intent.putExtra("MODE", CreateDeviceIdDialog.FROM_SETTING);
                    startActivity(intent);
                }
            }
        });


        //バインダーメモの並び順設定ボタン
        Button btnBinderSort = (Button) findViewById(R.id.btnBinderSort);
        if (sharePrefs.isFuncDisable(sharePrefs.getFuncBinder())) {
            btnBinderSort.setVisibility(View.GONE);
        } else {
            btnBinderSort.setVisibility(View.VISIBLE);
        }
        btnBinderSort.setOnClickListener(new Button.OnClickListener() {


            //ソート順
            @Override
            public void onClick(View v) {
                // Each item keeps the stored sort id as its index and the label as its name; the
                // dialog shows positions 0 to 2 but saves the id.
                final List<DialogItemBean> sotrMenus = new ArrayList<DialogItemBean>();
                sotrMenus.add(getSubItem(100, R.string.bindermemo_binder_sort_name1));
                sotrMenus.add(getSubItem(101, R.string.bindermemo_binder_sort_name2));
                sotrMenus.add(getSubItem(105, R.string.sort_by_update_date2));
                String[] menuItems = new String[sotrMenus.size()];
                for (int i = 0; i < sotrMenus.size(); i++) {
                    menuItems[i] = sotrMenus.get(i).getItemName();
                }

                int checkedId = 0;

                // Maps the stored id to a list position: 100 becomes 0, 101 becomes 1, 105 becomes
                // 2; any other stored value leaves position 0 preselected.
                int sort = sharePrefs.getBinderSortId();
                if (sort == 100) {
                    checkedId = 0;
                } else if (sort == 101) {
                    checkedId = 1;
                } else if (sort == 105) {
                    checkedId = 2;
                }

                AlertDialog.Builder dlgBld = new AlertDialog.Builder(SettingView.this);
                dlgBld.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
                dlgBld.setTitle(R.string.sort);
                dlgBld.setSingleChoiceItems(menuItems, checkedId, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the item's id rather than which, so tapping the second row stores
                        // 101. The choice takes effect at once and closes the dialog without an OK
                        // button.
                        sharePrefs.saveBinderSortId(sotrMenus.get(which).getIndex());
                        dialog.dismiss();
                    }
                });
                dlgBld.create().show();
            }
        });

        //ログアウトボタン
        Button btnLogout = (Button) findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new Button.OnClickListener() {


            @Override
            public void onClick(View v) {

                //アップロード待ちデータがある場合、確認後に削除してからログアウトする。
                DataBaseConfig dbConfig = new DataBaseConfig(SettingView.this);
                // Any pending upload row triggers the confirmation first; an empty list logs out
                // directly.
                List<DTBean.UploadTb> uploadDatas = dbConfig.getUploadList();
                if (uploadDatas.size() > 0) {
                    new AlertDialog.Builder(SettingView.this)
                            .setMessage(R.string.user_change)
                                    // はいが押された時の処理
                            .setPositiveButton(R.string.btn_com_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialoginterface, int i) {
                                    DataBaseConfig dbConfig = new DataBaseConfig(SettingView.this);
                                    // Pending data is removed only after the user agrees, and
                                    // doLogout follows; choosing No leaves both the data and the
                                    // session untouched.
                                    dbConfig.deleteUploadData(-1);

                                    doLogout();
                                }
                            })
                            .setNegativeButton(R.string.btn_com_no, null)
                            .show();
                } else {
                    doLogout();
                }
            }
        });

    }

    /**
     * 表示設定をするメソッド
     */
    private void diaplaySettingInfo() {
        isGetLog = (CheckBox) findViewById(R.id.checkLog);
        // The listener is attached after setChecked, so loading the initial value does not write
        // it back to preferences.
        isGetLog.setChecked(sharePrefs.isDownLoadLog());

        // Hidden with the same test that handler message 1 uses.
        if (CommShowDialog.isFuncDisable(sharePrefs.getFuncCalendar())) {
            isGetLog.setVisibility(View.GONE);
        } else {
            isGetLog.setVisibility(View.VISIBLE);
        }

        isGetLog.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                // Each toggle is saved immediately; there is no separate save step on this screen.
                sharePrefs.saveDownLoadLog(isChecked);
            }
        });

        //自動ロック
        CheckBox isAutoLock = (CheckBox) findViewById(R.id.ckAutoLock);
        isAutoLock.setChecked(sharePrefs.isAutoLock());
        isAutoLock.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                sharePrefs.saveAutoLock(isChecked);
            }
        });

        btnClearApp = (Button) findViewById(R.id.btnClearApp);
        PrefsFileType sPrefs = new PrefsFileType(getApplicationContext());
        // Initial enabled state only; message 3 re-evaluates it after entries are removed and can
        // enable it again as well.
        if (!sPrefs.hasData()) {
            btnClearApp.setEnabled(false);
        }

        btnClearApp.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false selects the file-type list in clearDefaultDialog; the upload-folder button
                // below passes true.
                clearDefaultDialog(false);   //ダイアログを表示
            }
        });


        btnClearUpFolder = (Button) findViewById(R.id.btnClearUpFolder);
        DataBaseConfig dbConfig = new DataBaseConfig(this);
        if (!dbConfig.hasSpecified()) {
            btnClearUpFolder.setEnabled(false);
        }

        btnClearUpFolder.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDefaultDialog(true);   //ダイアログを表示
            }
        });

        Button btnPdfNoteFont = (Button) findViewById(R.id.btnPdfNoteFont);
        // Shown only when all three preference checks are true.
        if (sharePrefs.isPdfViewer() && sharePrefs.isPdfEdit() && sharePrefs.checkRestApi2_5()) {
            btnPdfNoteFont.setVisibility(View.VISIBLE);
        } else {
            btnPdfNoteFont.setVisibility(View.GONE);
        }

        btnPdfNoteFont.setOnClickListener(new Button.OnClickListener() {


            @Override
            public void onClick(View v) {
                final String[] strFontType = {getString(R.string.pdfnote_font_gothic), getString(R.string.pdfnote_font_mincho)};

                // The stored value doubles as the preselected position, so it depends on the order
                // of strFontType: 0 gothic, 1 mincho.
                final int checkedId = sharePrefs.getPdfNoteFont();
                AlertDialog.Builder dlgBld = new AlertDialog.Builder(SettingView.this);
                dlgBld.setTitle(R.string.pdfnote_font);
                dlgBld.setSingleChoiceItems(strFontType, checkedId, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped position is saved directly; tapping mincho stores 1.
                        sharePrefs.savePdfNoteFont(which);
                        dialog.dismiss();
                    }
                });
                dlgBld.create().show();

            }
        });
    }


    /**
     * パスワード変更ダイアログを表示するメソッド
     */
    private void starUpdatePassDialog() {
        // A new view is inflated on every call, so earlier input is not kept between openings.
        final View updatePassView = LayoutInflater.from(this).inflate(R.layout.set_update_password, null);

        TextView txPasswordErrMsg = (TextView) updatePassView.findViewById(R.id.txPasswordErrorMessage);
        txPasswordErrMsg.setVisibility(View.GONE);

        //入力要素
        etOldPass = (EditText) updatePassView.findViewById(R.id.etOldPass);
        etNewPass = (EditText) updatePassView.findViewById(R.id.etNewPass);
        etConfigPassword = (EditText) updatePassView.findViewById(R.id.etConfigPassword);
        tvGuideMessage = (TextView) updatePassView.findViewById(R.id.tvGuideMessage);

        //パスワードポリシーが有効な場合
        if (sharePrefs.checkRestApi2_2()) {
            String guideMessage = ResouceValue.getGuideMessage(this, sharePrefs.getPasswordPolicy());
            tvGuideMessage.setText(guideMessage);
        } else {
            tvGuideMessage.setVisibility(View.GONE);
        }

        //ダイアログを開く
        changePassDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.titleicon)
                .setTitle(getString(R.string.btn_update_pass))
                .setView(updatePassView).show();

        //更新ボタンのクリックイベント
        Button btnConfig = (Button) updatePassView.findViewById(R.id.btnConfig);
        // The dialog has no builder buttons; the layout's own buttons handle confirm and cancel,
        // so the dialog stays open while validation errors are shown as toasts.
        btnConfig.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View botton) {
                String oldPass = etOldPass.getText().toString();
                String newPass = etNewPass.getText().toString();
                String configPass = etConfigPassword.getText().toString();

                String emptyMessage = "";
                // All three fields must be non-empty; the later checks run in the order
                // whitespace, match, network, and only the first one that fails is reported.
                if (!"".equals(oldPass) && !"".equals(newPass) && !"".equals(configPass)) {

                    // Rejects leading or trailing whitespace: " abc1" trims to "abc1", differs
                    // from the input and shows the space message, while inner spaces pass.
                    if (!newPass.trim().equals(newPass)) {
                        //新パスワード入力欄のスペースチェック
                        Toast.makeText(SettingView.this, R.string.new_pass_space, Toast.LENGTH_SHORT).show();

                    } else if (!newPass.equals(configPass)) {
                        //新パスワードと確認用パスワードの一致チェック
                        Toast.makeText(SettingView.this, R.string.msg_not_password, Toast.LENGTH_SHORT).show();
                    } else {
                        //ネットワーク接続チェック
                        boolean isNet = CommShowDialog.isNetworkConnected(SettingView.this);
                        if (!isNet) {
                            //ネットワークエラーダイアログ表示
                            CommShowDialog.netWorkDialog(SettingView.this);
                        } else {
                            //キーボードを隠す
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            // Hides the keyboard before the progress dialog from AsyncChangePass
                            // appears.
                            imm.hideSoftInputFromWindow(updatePassView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            //パスワード更新
                            AsyncChangePass cpAsync = new AsyncChangePass(SettingView.this);
                            // Parameters are positional: doInBackground reads params[0] as the old
                            // password and params[1] as the new one.
                            cpAsync.execute(oldPass, newPass);
                        }
                    }

                } else {
                    // Names the first empty field in the order old, new, confirm; if old and
                    // confirm are both empty, only the old-password label appears.
                    if ("".equals(oldPass)) {
                        emptyMessage = getString(R.string.old_password);
                    } else if ("".equals(newPass)) {
                        emptyMessage = getString(R.string.new_password);
                    } else if ("".equals(configPass)) {
                        emptyMessage = getString(R.string.config_password);
                    }
                    Toast.makeText(SettingView.this, getString(R.string.err_message_empty, emptyMessage), Toast.LENGTH_SHORT).show();
                }
            }

        });

        //キャンセルボタンのクリックイベントを作成
        Button btnCancel = (Button) updatePassView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //ダイアログを消す
                changePassDialog.dismiss();
            }
        });
    }


    /**
     * ログアウト処理を行うメソッド
     */
    private void doLogout() {
        //トークンを削除
        new Thread() {

            // Token deletion runs on its own thread and is not waited for; the rest of the logout
            // continues at once on the UI thread.
            public void run() {
                CommCoreSubUser coreSub = new CommCoreSubUser(getApplicationContext());
                coreSub.deleteToken(false);
            }
        }.start();

        DataBaseConfig dbConfig = new DataBaseConfig(SettingView.this);
        // Mode 1 with a null bean, passing the current save-account and save-password flags
        // through unchanged.
        dbConfig.updateUserInfo(null, 1, sharePrefs.isSaveAccount(), sharePrefs.isSavePass());
        sharePrefs.clearResponseInfos();
        sharePrefs.saveSigninStatus(false);

        PrivateUtility pUtility = new PrivateUtility(SettingView.this);
        pUtility.deletePdfWrite();

        AppBean bean = (AppBean) getApplication();
        Utility.clearRootFolder(0, false, bean);

        //サービス停止
        Intent serviceIntent = new Intent(SettingView.this, HandleService.class);
        stopService(serviceIntent);

        // The logout flag is set before the offline service is stopped.
        OfflineService.setLogout(true);
        serviceIntent = new Intent(this, OfflineService.class);
        stopService(serviceIntent);

        //サインイン画面へ遷移
        Intent intent = new Intent(SettingView.this, LoginView.class);
        intent.putExtra("MODE", LoginView.MODE_SETTING_SIGNOUT);
        startActivity(intent);

        // Runs after LoginView has been started, so the sign-in screen is already on its way when
        // the registered activities are cleared.
        ActivityManager.clearActivty();
    }


    /**
     * デフォルトアプリリストを表示するメソッド
     *
     */
    private void clearDefaultDialog(final boolean isUpFolder) {

        CommShowDialog dialog = new CommShowDialog(this);
        if (isUpFolder) {
            // Stored in defaultList so the confirm step reads the checked flags from the same
            // items.
            defaultList = loadUpFolderList();
        } else {
            defaultList = loadFileTypeList();
        }

        String viewMsg = isUpFolder ? getString(R.string.select_functions_to_reset) : getString(R.string.select_filetype);

        dialog.clearDefaultDialog(true, defaultList, viewMsg);
        // The two-argument callback receives the checklist dialog and the checked count and routes
        // to the matching confirm method; the other two callbacks do nothing here.
        dialog.setOnDialogConfListener(new CommShowDialog.OnDialogConfListener() {

            @Override
            public void OnClickListener(int pos, boolean isChecked) {
            }

            @Override
            public void OnClickListener(AlertDialog alertDlg, int checkCnt) {
                if (isUpFolder) {
                    confUpFolderClear(alertDlg, checkCnt);
                } else {
                    confFileTypeClear(alertDlg, checkCnt);
                }
            }

            @Override
            public void OnClickListener(String fileName, boolean isFName, TextView txtErrMsg) {

            }


        });

    }

    /**
     * デフォルトで設定されたファイルリストを読み込むメソッド
     *
     */
    private List<DialogItemBean> loadFileTypeList() {
        List<DialogItemBean> ftList = new ArrayList<DialogItemBean>();
        PrefsFileType sPrefs = new PrefsFileType(getApplicationContext());
        Map<String, ?> pakageMap = sPrefs.getAllData();
        // Keys are copied into an array before the list is built.
        String[] fileTypes = new String[pakageMap.size()];
        int k = 0;
        for (String key : pakageMap.keySet()) {
            fileTypes[k] = key;
            k++;
        }

        for (int i = 0; i < fileTypes.length; i++) {
            if (sPrefs.contains(fileTypes[i])) {
                DialogItemBean appItem = new DialogItemBean();
                // replaceFirst takes a regular expression, so "." matches any first character; a
                // key ".pdf" becomes "pdf". confFileTypeClear adds the dot back to rebuild the
                // key.
                appItem.setItemName(fileTypes[i].replaceFirst(".", ""));
                appItem.setItemDetail(sPrefs.getAppName(fileTypes[i]));
                ftList.add(appItem);
            }
        }
        // Sorted case-insensitively by the shortened name: "PDF" and "doc" come out as doc, PDF.
        Collections.sort(ftList, new Comparator<DialogItemBean>() {
            @Override
            public int compare(
                    DialogItemBean item1,
                    DialogItemBean item2) {
                return item1.getItemName().compareToIgnoreCase(item2.getItemName());
            }
        });


        return ftList;

    }

    /**
     * クリアさせてもよい確認ダイアログする
     *
     */
    private void confFileTypeClear(final AlertDialog alertDlg, int checkCnt) {

        AlertDialog.Builder dBuilder = new AlertDialog.Builder(this);
        dBuilder.setTitle(ResouceValue.confrimTitle());

        // With nothing checked, the OK button has no listener, so only this notice closes and the
        // checklist stays open.
        if (checkCnt == 0) {    //チェック項目が0の場合、確認ダイアログを出さない
            dBuilder.setMessage(R.string.conf_no_select);

            dBuilder.setPositiveButton(ResouceValue.btnComOK(), null);
        } else {
            dBuilder.setMessage(R.string.conf_clear_app);
            dBuilder.setPositiveButton(ResouceValue.btnComOK(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    PrefsFileType sPrefs = new PrefsFileType(getApplicationContext());
                    for (int i = 0; i < defaultList.size(); i++) {
                        DialogItemBean item = defaultList.get(i);
                        if (item.isChecked()) {
                            // Prefixing "." rebuilds the original key, turning "pdf" back into
                            // ".pdf".
                            sPrefs.remove("." + item.getItemName());
                        }
                    }

                    // Message 3 makes the handler recheck PrefsFileType and disable the reset
                    // button if hasData is false.
                    mSettingHandler.sendEmptyMessage(3);

                    //ダイアログを閉じる
                    alertDlg.dismiss();

                }
            });

            dBuilder.setNegativeButton(ResouceValue.btnComCancel(), null);
        }

        dBuilder.create().show();

    }

    /**
     * 指定されたアップロード先フォルダのリストを読み込むメソッド
     *
     */
    private List<DialogItemBean> loadUpFolderList() {

        List<DialogItemBean> ufList = new ArrayList<DialogItemBean>();

        DataBaseConfig dbConfig = new DataBaseConfig(this);
        List<DTBean.UploadFolderTb> upFolderList = dbConfig.getAllUploadFolder();

        // Labels are indexed by upload type, so getUpType must be 0 to 3: 0 album, 1 memo, 2
        // audio, 3 favorite.
        String[] strItems = {
                ResouceValue.rootAlbum(getApplicationContext())
                , ResouceValue.rootMemo(getApplicationContext(), false)
                , ResouceValue.rootAudio(getApplicationContext())
                , ResouceValue.rootFavorite(getApplicationContext())
        };

        for (int i = 0; i < upFolderList.size(); i++) {
            DTBean.UploadFolderTb upFolderItem = upFolderList.get(i);
            // Rows already set to the today folder are skipped; only the remaining rows are
            // offered for reset.
            if (!upFolderItem.isTodayFolder()) {
                DialogItemBean ufItem = new DialogItemBean();
                // The index holds the upload type so the confirm step knows which row to reset.
                ufItem.setIndex(upFolderItem.getUpType());
                ufItem.setItemName(strItems[upFolderItem.getUpType()]);
                ufItem.setItemDetail(upFolderItem.dispUpLoadPath(getApplicationContext()));

                ufList.add(ufItem);
            }
        }

        return ufList;
    }

    /**
     * クリアさせてもよい確認ダイアログする
     *
     */
    private void confUpFolderClear(final AlertDialog alertDlg, int checkCnt) {

        AlertDialog.Builder dBuilder = new AlertDialog.Builder(this);
        dBuilder.setTitle(ResouceValue.confrimTitle());

        if (checkCnt == 0) {    //チェック項目が0の場合、確認ダイアログを出さない
            dBuilder.setMessage(R.string.conf_select_any_functions);

            dBuilder.setPositiveButton(ResouceValue.btnComOK(), null);
        } else {
            dBuilder.setMessage(R.string.conf_reset_upfolder);
            dBuilder.setPositiveButton(ResouceValue.btnComOK(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //選択されたアップロード先フォルダを初期値に戻す
                    for (int i = 0; i < defaultList.size(); i++) {
                        DialogItemBean item = defaultList.get(i);
                        if (item.isChecked()) {
                            // Resetting writes the same upload type with today-folder flag 1 and
                            // an empty specified folder id through updateUploadFolder; a checked
                            // row with index 1 resets the memo entry.
                            DTBean.UploadFolderTb upFolder = new DTBean.UploadFolderTb();
                            upFolder.setUpType(item.getIndex());
                            upFolder.setTodayFolder(1);
                            upFolder.setSpecifiedFolderId("");

                            DataBaseConfig dbConfig = new DataBaseConfig(SettingView.this);
                            dbConfig.updateUploadFolder(upFolder);
                        }
                    }

                    // Message 4 makes the handler recheck hasSpecified and disable the button when
                    // it returns false.
                    mSettingHandler.sendEmptyMessage(4);

                    //ダイアログを閉じる
                    alertDlg.dismiss();

                }
            });

            dBuilder.setNegativeButton(ResouceValue.btnComCancel(), null);
        }

        dBuilder.create().show();

    }

    /**
     * ハンドラクラス
     *
     */
    private Handler mSettingHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Any exception is printed and swallowed, so a failed refresh does not propagate out
            // of message handling.
            try {
                // Messages 0 to 2 repeat the visibility rules from onCreate and
                // diaplaySettingInfo; 3 and 4 repeat the enabled rules for the two reset buttons.
                // Other codes are ignored.
                if (msg.what == 0) {
                    //デバイスID作成ボタンの表示切替
                    if (sharePrefs.autoDeviceId()) {
                        btnCreateDeviceId.setVisibility(View.GONE);
                    } else {
                        btnCreateDeviceId.setVisibility(View.VISIBLE);
                    }

                } else if (msg.what == 1) {
                    //ログ取得チェックの表示切替
                    if (CommShowDialog.isFuncDisable(sharePrefs.getFuncCalendar())) {
                        isGetLog.setVisibility(View.GONE);
                    } else {
                        isGetLog.setVisibility(View.VISIBLE);
                    }
                } else if (msg.what == 2) {
                    //パスワード変更ボタンの表示切替
                    if (!sharePrefs.changePass()) {
                        btnUpPassword.setVisibility(View.GONE);
                    } else {
                        btnUpPassword.setVisibility(View.VISIBLE);
                    }
                } else if (msg.what == 3) {
                    //デフォルトアプリクリアボタンの有効切替
                    PrefsFileType sPrefs = new PrefsFileType(getApplicationContext());
                    if (!sPrefs.hasData()) {
                        btnClearApp.setEnabled(false);
                    } else {
                        btnClearApp.setEnabled(true);
                    }

                } else if (msg.what == 4) {
                    //アップロード先クリアボタンの有効切替
                    DataBaseConfig dbConfig = new DataBaseConfig(getApplicationContext());
                    if (!dbConfig.hasSpecified()) {
                        btnClearUpFolder.setEnabled(false);
                    } else {
                        btnClearUpFolder.setEnabled(true);
                    }

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    };

    /**
     * バックグラウンドでパスワード変更するスレッドクラス
     *
     */
    private class AsyncChangePass extends AsyncTask<String, Integer, Integer> {


        //プログレスダイアログ
        private ProgressDialog m_dlgProg = null;

        /**
         * The activity passed in from the update button; used for dialogs, strings and database
         * access.
         */
        private Context mContext;
        /**
         * Set in doInBackground and read in onPostExecute, so the success path stores the same
         * password that was sent.
         */
        private String newPass = "";

        public AsyncChangePass(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            if (m_dlgProg == null) {
                //プログレスダイアログ表示
                m_dlgProg = CommShowDialog.showProgDialog(mContext);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            //パスワード更新
            DataBaseConfig dbConfig = new DataBaseConfig(mContext);
            CommLisence lisence = new CommLisence(mContext);
            newPass = params[1];
            DTBean.SettingTb settingInfo = dbConfig.getSettingInfo();
            // A non-zero result from updatePassword is returned unchanged; zero continues to a
            // fresh login with the new password.
            int result = lisence.updatePassword(settingInfo, params[0], newPass, sharePrefs);

            if (result != 0) {
                return result;
            }
            // The encrypted new password is placed on the loaded setting so Login authenticates
            // with it; its error code becomes the task result, so 0 means both steps succeeded.
            String encryptData = Utility.encrypt(newPass);
            settingInfo.setPassword(encryptData);
            return lisence.Login(settingInfo, sharePrefs, true).getErrorCode();


        }

        @Override
        protected void onPostExecute(Integer result) {
            // The progress dialog is closed before any result dialog or navigation.
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            DTBean.SettingTb setting = new DTBean.SettingTb();

            // On 0, only the encrypted password is set on an empty SettingTb and saved with
            // updateUserInfo mode 2. A 401 goes straight back to sign-in through
            // LoginView.doSignOut with mode 2 and shows no dialog.
            if (result == 0) {
                //パスワードの暗号化
                String encryptData = Utility.encrypt(newPass);
                setting.setPassword(encryptData);
                //DB更新
                DataBaseConfig dbConfig = new DataBaseConfig(mContext);
                dbConfig.updateUserInfo(setting, 2, false, false);

                // Success resets the 4042 count.
                failedCnt = 0;

                showPostDialog(R.string.btn_update_pass, mContext.getString(R.string.update_successed), result);
            } else if (result == 401) {
                //ログイン画面へ戻す
                LoginView.doSignOut(mContext, 2);
            } else {
                // Every remaining failure refreshes the guidance text in the still-open password
                // dialog.
                if (sharePrefs.checkRestApi2_2()) {
                    String guideMessage = ResouceValue.getGuideMessage(SettingView.this, sharePrefs.getPasswordPolicy());
                    tvGuideMessage.setText(guideMessage);
                } else {
                    tvGuideMessage.setVisibility(View.GONE);
                }


                // Dispatch: 400 with policy support shows the policy message plus guidance; 4038
                // shows the previous-password message; 98 a network error. Anything else,
                // including 400 without policy support, falls to the generic branch.
                if (sharePrefs.checkRestApi2_2() && (result == 400)) {
                    String s = (mContext.getString(R.string.password_not_follow_policy));
                    showPostDialog(R.string.update_failed_title, s + "\n\n" + ResouceValue.getGuideMessage(mContext, sharePrefs.getPasswordPolicy()), result);

                } else if (result == 4038) {
                    showPostDialog(R.string.update_failed_title, mContext.getString(R.string.cannot_rpt_prev_pass), result);

                } else if (result == 98) {
                    showPostDialog(R.string.network_errtitle, mContext.getString(R.string.network_error_ex_css), result);
                } else {

                    // Only 4042 is counted; other codes leave failedCnt as it is.
                    if (result == 4042) {
                        failedCnt++;
                    }


                    // Worked case: results 4042, 4038, 4042, 4042 give counts 1, 1, 2, 3, so the
                    // third 4042 clears the stored password, resets the count and response infos,
                    // and opens LoginView in MODE_UPDATEPASS.
                    if (result == 4042 && failedCnt >= 3) {
                        setting.setPassword("");
                        //DB更新
                        DataBaseConfig dbConfig = new DataBaseConfig(mContext);
                        dbConfig.updateUserInfo(setting, 2, false, false);

                        failedCnt = 0;

                        sharePrefs.clearResponseInfos();

                        //サインイン画面へ遷移
                        Intent intent = new Intent(SettingView.this, LoginView.class);
                        intent.putExtra("MODE", LoginView.MODE_UPDATEPASS);
                        startActivity(intent);

                        // The password dialog is closed and the registered activities cleared only
                        // after LoginView has been started.
                        changePassDialog.dismiss();
                        ActivityManager.clearActivty();
                    } else {
                        String errMsg = getString(R.string.update_failed);
                        if (result == 4042) {
                            errMsg = getString(R.string.update_failed_PE002);
                        }

                        // -1 is passed so the OK button leaves the password dialog open for
                        // another try.
                        showPostDialog(R.string.update_failed_title, errMsg, -1);
                    }
                }
            }
        }

        /**
         * OK closes the password dialog only when result is 0; every failure path passes a
         * non-zero value.
         */
        private void showPostDialog(int titleId, String strMessage, final int result) {
            AlertDialog.Builder dlgBld = new AlertDialog.Builder(SettingView.this);
            dlgBld.setTitle(titleId);
            dlgBld.setMessage(strMessage);

            dlgBld.setPositiveButton(ResouceValue.btnComOK(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (result == 0) {
                        //ダイアログを消す
                        changePassDialog.dismiss();
                    }
                }
            });
            // Not cancelable, so the user must press OK; back cannot dismiss it.
            dlgBld.setCancelable(false);
            dlgBld.create().show();
        }
    }

    /**
     * 上位画面へ戻るキーが押された時の処理を行うメソッド。
     *
     * @param keyCode ハードキーのkeyCode値
     * @param event   KeyEventオブジェクト
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a hard-key handler set, back sends -1 to it; otherwise the registered activities
        // are cleared. Search sends -3, but only when a handler exists.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (CommHandler.getHardKeyHandler() != null) {
                //初期設定で「戻る」キーが押されたときの処理を行うHandlerを呼び出す。
                CommHandler.getHardKeyHandler().sendEmptyMessage(-1);
            } else {
                ActivityManager.clearActivty();
            }
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (CommHandler.getHardKeyHandler() != null) {
                CommHandler.getHardKeyHandler().sendEmptyMessage(-3);
            }

        }

        // Every key, including back, still reaches the default handling afterwards.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * アプリインスタンス終了時の処理を行うメソッド。
     */
    @Override
    public void onDestroy() {
        // Clears the shared reference so no further messages reach this screen's handler after
        // destruction.
        CommHandler.setSettingHandler(null);
        // Uses the same simple-name key as the registration in onCreate.
        ActivityManager.removeActivty(getClass().getSimpleName());
        super.onDestroy();
    }

    /**
     * Builds a menu item holding a numeric id and the localized label for resId; used for the
     * binder sort choices.
     */
    private DialogItemBean getSubItem(int subIndex, int resId) {
        DialogItemBean subItem = new DialogItemBean();
        subItem.setIndex(subIndex);
        subItem.setItemName(getString(resId));

        return subItem;
    }

}
