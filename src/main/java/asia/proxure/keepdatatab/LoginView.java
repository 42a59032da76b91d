/*
 * Runs the sign-in screen and the sign-out teardown. onCreate reads the launch mode and any
 * other-app data path from the intent. It may first show a user-confirm dialog when the stored
 * version differs from the app's, then calls loginProc. loginProc clears data for forced or auto
 * sign-out modes, checks the SD card and creates the app folders on a worker thread; the worker
 * posts back through m_notify_handler to start the license check. License results lead to TabMain,
 * a device-id screen, the password-expiry dialog or an error dialog. The dialog fields are static
 * so the static doSignOut, callable from any screen, can dismiss whichever one is open.
 */
package asia.proxure.keepdatatab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.LisenceCertification;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.keepdatatab.util.PrivateUtility;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommLisence;

import java.io.File;
import java.util.List;

import jp.co.zalrotia.R;

/**
 * ログイン処理を行います。
 */
public class LoginView extends Activity {
	/**
	 * The login button opens SettingUserDialog. It is enabled here for every mode except
	 * MODE_INIT, where run_lisence_check enables it only after the folders have been created.
	 */
	private Button btnSet;
	/**
	 * These are reassigned each time starUpdatePassDialog inflates a new dialog view, and are read
	 * later by that dialog's confirm button and by AsyncChangePass.
	 */
	private EditText etOldPass, etNewPass , etConfigPass;
	private TextView tvGuideMessage;
	public static final int REQUEST_USER_CONFIRM_DLG = 0;
	public static final int REQUEST_USER_INFO_DLG = 1;

	/**
	 * Each field holds the currently shown dialog, or null. Every dismissal path sets it back to
	 * null, so doSignOut only touches dialogs that are still open.
	 */
	private static AlertDialog changePassDialog = null;
	private static CommShowDialog mSignoutConfDialogPop = null;
	private static Dialog mSignoutDisposeUploadConf = null;
	private static Dialog mPasswordChangeResultPop = null;
	
	//起動モード
	private int openMode = 0;
	
	private AppBean bean;
	/**
	 * Data path handed over by another app under OTHER_APP_DATA. It is normalised to "" when
	 * absent, and a non-empty value sends results to fromOtherAppLinkDialog instead of the normal
	 * flow.
	 */
	private String otherDataPath = ""; 

	/**
	 * Values carried in the "MODE" extra. When the activity starts without extras, openMode keeps
	 * its initial 0, which is MODE_INIT.
	 */
	public static final int MODE_INIT = 0;//起動モード：初期起動
	public static final int MODE_UPDATEPASS = 1;//起動モード：パスワード変更より
	public static final int MODE_FORCE_SIGNOUT = 2;//起動モード：パスワード変更による強制サインアウト実行
	public static final int MODE_AUTO_SIGNOUT = 3;//起動モード：自動サインアウト実行
	public static final int MODE_SETTING_SIGNOUT = 4;

	/**
	 * Shared progress dialog. It is created only when null, and it is dismissed and nulled by
	 * whichever posted runnable ends the background work.
	 */
	private ProgressDialog m_dlgProg = null;
	/**
	 * Created when the activity is constructed, so it is bound to the main thread. Runnables
	 * posted from FolderCreateThread and FolderDeleteThread therefore touch views on the UI
	 * thread.
	 */
	final Handler m_notify_handler = new Handler();
	private CommPreferences sharePrefs = null;
	 
 	/**
 	 * True while the current license check came from the automatic first-launch path. It switches
 	 * the expiry dialog's cancel button to a logout action, and it is passed back into
 	 * lisenceCheck after a successful password change.
 	 */
 	private boolean isInitAutoLogin = false;
    /**
     * 画面作成処理を行います。
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		startService(new Intent(this, MessageReceivingService.class));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		
		//グローバルデータの取得
		WindowManager wm = getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Stores the screen density globally before any dialog sizing that may depend on it.
		AppCommon.setTerminalDensity(dm.density);
		
		Log.setEnable(false);
		
		bean = (AppBean)getApplication();
		sharePrefs = new CommPreferences(getApplicationContext());
		// On a first install, the offline data directory is wiped before anything else reads it.
		if(sharePrefs.isInitInstall()){
			Utility.deleteDirOrFiles(bean.getPathOffline());
		}
	
		//インテントデータを取得
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 when "MODE" is missing, which gives MODE_INIT.
			openMode = extras.getInt("MODE");
			otherDataPath = extras.getString("OTHER_APP_DATA");
			otherDataPath = otherDataPath != null ? otherDataPath : "";
			// The copy list is cleared and the mode saved only for ordinary launches; a launch
			// carrying other-app data keeps its pending copy list and the previously saved mode.
			if("".equals(otherDataPath)){
				////ログイン画面に進む場合、ファイルのリストをクリアする
				if(FilesCopyThread.getCopyList() != null) FilesCopyThread.getCopyList().clear();
				
				//ログインモードをセーブする
				sharePrefs.saveLoginMode(openMode);
			}
		}
			
		btnSet = (Button) findViewById(R.id.btnLogin);
		btnSet.setVisibility(View.VISIBLE);
		if (openMode != MODE_INIT)
			btnSet.setEnabled(true);
		
		btnSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A manual login clears the automatic flag, so a later expiry dialog offers cancel
				// rather than logout.
				isInitAutoLogin = false;
				Intent intent = new Intent(LoginView.this,
						SettingUserDialog.class);

				startActivityForResult(intent, REQUEST_USER_INFO_DLG);

			}
		});

		if (AppCommon.dispPersonalInfoConf()) {
			PrivateUtility pUtility = new PrivateUtility(this);
			String myVersion = pUtility.getAppVersionCode();
			String dbVersion = sharePrefs.getAppVersionCode();			//登録したバージョン
			// A version mismatch (first launch or an update) shows UserConfirmDialog and returns
			// early. In that case loginProc runs later, from onActivityResult.
			if (! myVersion.equals(dbVersion)) {
				//旧バージョンから更新され、または初回起動の場合
				Intent intent = new Intent(this, UserConfirmDialog.class);
				startActivityForResult(intent, REQUEST_USER_CONFIRM_DLG);
				return;
			}
		}
		
		loginProc();

	}

	/**
	 * ログイン処理を開始する。
	 */
	private void loginProc() {
		//DBのクリア処理
		doDBActionBySignout();
		
		// MODE_UPDATEPASS only shows the failure message. It skips the SD card check and folder
		// creation, but still starts the services below.
		if (openMode == MODE_UPDATEPASS) {
			//パスワード変更
			new AlertDialog.Builder(this)
					.setTitle(R.string.update_failed_title)
					.setMessage(R.string.update_failed_PE002)
					.setPositiveButton(R.string.btn_com_ok, null).show();

		} else if (openMode == MODE_INIT || openMode == MODE_SETTING_SIGNOUT) {
			// With no SD card, the dialog's button stops HandleService (and OfflineService when
			// offline mode is on) if they are running, then exits the process. The return also
			// skips the service start and the status check.
			if (!Utility.hasSDCard()) {
				CommShowDialog dialog = new CommShowDialog(this);
				dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
					@Override
					public void OnClickListener(int buttonId) {
						PrivateUtility pUtility = new PrivateUtility(
								LoginView.this);
						if (pUtility
								.isServiceStarted("asia.proxure.keepdatatab.HandleService")) {
							Intent intent = new Intent(LoginView.this,
									HandleService.class);
							stopService(intent);
						}
						if(AppCommon.OFFLINE){
							if (pUtility
									.isServiceStarted("asia.proxure.keepdatatab.OfflineService")) {
								Intent intent = new Intent(LoginView.this,
										OfflineService.class);
								stopService(intent);
							}
						}
						System.exit(-1);
					}
				});
				dialog.noSDCardDialog();
				return;
			}
			
			// Only MODE_INIT and MODE_SETTING_SIGNOUT create folders. Their license check or link
			// dialog follows asynchronously from the worker thread.
			makeSdCardDirectory();	
		}
		if(AppCommon.OFFLINE){
			OfflineService.setBean((AppBean)getApplication());
			Intent intent = new Intent(this, OfflineService.class);
			startService(intent);
		}
		AppStatusCheck.startAppStatusCheck(getApplicationContext());
		// Registers this screen so doSignOut can fall back to it when no current activity is
		// recorded.
		ActivityManager.LoginActivity = LoginView.this;								//ログイン画面をActivityManagerにセット
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_USER_CONFIRM_DLG) {
			// A result code of 0 (RESULT_CANCELED) means the user declined the confirmation, so
			// the screen finishes and the process is killed. Any other code resumes the loginProc
			// skipped in onCreate.
			if (resultCode == 0) {
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			}
			loginProc();
		}
		if (requestCode == REQUEST_USER_INFO_DLG) {
			if (resultCode == RESULT_OK && intent != null) {
				// A SIGN_IN_RESULT of 1 opens the password-expiry dialog; any other value leaves
				// the screen as it is.
				int resultValue =intent.getExtras().getInt("SIGN_IN_RESULT");
				if(resultValue == 1){//passwordExpire
					starUpdatePassDialog();
				}
			}
		}
	}
	
	/**
	 * SDカード上にディレクトリを作成します。
	 */
	private void makeSdCardDirectory() {
		// The progress dialog is shown on the UI thread before the worker starts; it is dismissed
		// by whichever runnable the worker posts.
		if ( m_dlgProg == null ){
			m_dlgProg = CommShowDialog.showProgDialog(this);
		}
		
		FolderCreateThread  cThread = new FolderCreateThread(); 
		cThread.start();
	}

	private class FolderCreateThread extends Thread {
		
		public void run(){
			try{
				// The app root is created first. Then, when no files are queued for copying,
				// clearRootFolder gets the number of pending uploads and the cache setting. The
				// subfolders are checked and created after that clear runs.
				File folder = new File(LoginView.this.bean.getPathAppRoot());
				
				if (!folder.exists()) {
					folder.mkdirs();
				}
				
				if(FilesCopyThread.getCopyList().size() == 0){
					DataBaseConfig dbConfig = new DataBaseConfig(LoginView.this);
					List<DTBean.UploadTb> lst_upload = dbConfig.getUploadList();
					
					Utility.clearRootFolder(lst_upload.size(), sharePrefs.useCache(), bean);
				}			
				
				File uploadFolder = new File(LoginView.this.bean.getPathUpload());
				
				if (!uploadFolder.exists()) {
					uploadFolder.mkdirs();
				}
				
				File offlineFolder = new File(LoginView.this.bean.getPathOffline());
				// The offline folder is created only when offline mode is on.
				if (!offlineFolder.exists() && AppCommon.OFFLINE) {
					offlineFolder.mkdirs();
				}
				
				File sendFolder = new File(LoginView.this.bean.getPathSend());
				
				if (!sendFolder.exists()) {
					sendFolder.mkdirs();
				}
				
				File tempFolder = new File(LoginView.this.bean.getPathTemp());
				
				if (!tempFolder.exists()) {
					tempFolder.mkdirs();
				}
				
				File cacheFolder = new File(LoginView.this.bean.getPathCacheFile());
				
				if (!cacheFolder.exists()) {
					cacheFolder.mkdirs();
				}
				// Success posts run_lisence_check. Any exception posts run_file_acc_err instead.
				// Both runnables dismiss the progress dialog.
				m_notify_handler.post(run_lisence_check);		
			}catch(Exception e){
				e.printStackTrace();
				m_notify_handler.post(run_file_acc_err);
			}
		}	
	}
	
	final Runnable run_lisence_check = new Runnable() 
	{
		public void run()
		{
			if ( m_dlgProg != null ){
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}	
			// MODE_INIT enables the button and starts an automatic check with both flags true.
			// MODE_SETTING_SIGNOUT shows the no-login link dialog instead of checking. Other modes
			// only dismiss the progress dialog.
			if(openMode == MODE_INIT){
				btnSet.setEnabled(true);
					lisenceCheck(true, true);
			}else if(openMode == MODE_SETTING_SIGNOUT){
				CommShowDialog dialog = new CommShowDialog(LoginView.this);
				dialog.fromOtherAppLinkDialog(R.string.no_login_msg, otherDataPath);
			}
		}
	};
	
	final Runnable run_file_acc_err = new Runnable() 
	{
		public void run() 
		{
			if ( m_dlgProg != null ){
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			Toast.makeText(LoginView.this, R.string.file_access_error, Toast.LENGTH_SHORT).show();
		}
	};
	
	final Runnable run_file_del_end = new Runnable() 
	{
		public void run() 
		{
			if ( m_dlgProg != null ){
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}		
			
			// Posted by FolderDeleteThread. The notice appears only after an automatic sign-out; a
			// forced sign-out ends silently.
			if(openMode == MODE_AUTO_SIGNOUT){
				new AlertDialog.Builder(LoginView.this)
				.setMessage(R.string.auto_logout_msg)
				.setPositiveButton(R.string.btn_com_ok, null)
				.setCancelable(false)
				.show();
			}
	
		}
	};
	
	
	/**
	 * ライセンス認証を行います。
	 * @param isInitAuto  初期起動時の自動認証か
	 * @param isInitAutoOffLine オフライン時の自動認証か
	 */
	private void lisenceCheck(boolean isInitAuto, boolean isInitAutoOffLine){
		// The flag is stored before the check starts, so the expiry dialog opened from the result
		// can read it. In the listener, a result of 0 means success and any other value is a
		// failure code.
		this.isInitAutoLogin = isInitAuto;
		LisenceCertification lisence = new LisenceCertification(this, 1);
		lisence.checkLisence(false, true, isInitAutoOffLine);
		lisence.setThreadEndListener(new LisenceCertification.OnThreadEndListener() {
			@Override
			public void onThreadEndListener(int result) {
				if (result == 0) {
					doLisenceSuccess(isInitAuto);
					
					// Starts the message service again once the license is confirmed.
					startService(new Intent(LoginView.this, MessageReceivingService.class));
				} else {
					doLisenceFailed(result, isInitAuto);
				}
			}
		});
	}
	
	private void doLisenceSuccess(boolean isInitAuto) {
		// An automatic first launch with other-app data, when the prefs do not mark a link from
		// another app, shows the limited-function dialog and stays here. Otherwise it shows the
		// notification, resets the saved mode to MODE_INIT, clears tracked activities and opens
		// TabMain with CLEAR_TOP before finishing.
		if(!sharePrefs.fromOtherAppLink() && openMode == MODE_INIT && isInitAuto && !"".equals(otherDataPath)){
			
			CommShowDialog dialog = new CommShowDialog(LoginView.this);
			dialog.fromOtherAppLinkDialog(R.string.fuction_limiter, otherDataPath);
		}else{
			//通知を表示する
			HandleBootReceiver.showNotification(this);
			
			//ログイン(サインイン)失敗時のモードをリセットする
			sharePrefs.saveLoginMode(MODE_INIT);
	    	
			ActivityManager.clearActivty();
			Intent intent = new Intent(getApplication(), TabMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	private void doLisenceFailed(int result, boolean isInitAuto) {
		// Here the link dialog is shown when fromOtherAppLink is true, the opposite of the success
		// path. Otherwise upload is stopped and the result picks the reaction. For example, 401
		// from an automatic check is neither 4037 nor manual, so nothing is shown.
		if(sharePrefs.fromOtherAppLink() && (openMode == MODE_INIT) && isInitAuto && !"".equals(otherDataPath)){
			
			CommShowDialog dialog = new CommShowDialog(LoginView.this);
			dialog.fromOtherAppLinkDialog(R.string.no_login_msg, otherDataPath);
		}else{
			//アップロード処理の停止
			HandleService.stopUploadThread(true);
			// 401 opens CreateDeviceIdDialog only for a manual check. 4037 opens the expiry dialog
			// in either case. Any other code is shown only for a manual check.
			if(result == 401 && !isInitAuto){
				Intent intent = new Intent(this, CreateDeviceIdDialog.class);
				intent.putExtra("MODE", 0);
				startActivity(intent);
			
			}else if(result == 4037){
				starUpdatePassDialog();
			
			}else if(!isInitAuto){
				CommShowDialog dialog = new CommShowDialog(LoginView.this);
				dialog.licenceNGDialog(result);
			}
		}
	}
	
	private void starUpdatePassDialog() {
		//アラートダイアログ表示
		LayoutInflater factory = LayoutInflater.from(this);
		final View upPassView = factory.inflate(R.layout.set_update_password, null);
		
		//パスワードの期限切れで表示する
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setIcon(R.drawable.titleicon);
		dlgBuilder.setTitle(R.string.btn_update_pass);
		dlgBuilder.setView(upPassView);
		// Kept in the static field so the cancel, success and doSignOut paths can all dismiss it.
		changePassDialog = dlgBuilder.create();
		changePassDialog.show();
		
		CommShowDialog.setAlertDialogSize(changePassDialog, 480);
		
		Button btnCancel = (Button) upPassView.findViewById(R.id.btnCancel);
		// The automatic path labels the button as logout; the manual path labels it as cancel,
		// which just closes the dialog.
		int cancelID = R.string.btn_com_cancel;
		if(isInitAutoLogin){
			cancelID = R.string.btn_logout;
		}
		btnCancel.setText(cancelID);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isInitAutoLogin){
					/* サインアウト実行時のユーザ確認ダイアログを表示する */
					mSignoutConfDialogPop = new CommShowDialog(LoginView.this);
					mSignoutConfDialogPop.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
						
						@Override
						public void OnClickListener(int buttonId) {
							// Button 1 confirms the sign-out. With pending uploads, a second
							// yes/no dialog appears, and "yes" deletes every upload row (-1)
							// before logging out. "No" leaves the password dialog open.
							if (buttonId == 1) {
								DataBaseConfig dbConfig = new DataBaseConfig(LoginView.this);
								List<DTBean.UploadTb> uploadDatas = dbConfig.getUploadList();
								
								if(uploadDatas.size() > 0){
									AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(LoginView.this);
									dlgBuilder.setMessage(R.string.user_change).setPositiveButton(R.string.btn_com_yes, 
											new DialogInterface.OnClickListener() {	
										@Override
										public void onClick(DialogInterface dialog, int which) {
											DataBaseConfig dbConfig = new DataBaseConfig(LoginView.this);	
											dbConfig.deleteUploadData(-1);
											
											doLogout();
											
						            		changePassDialog.dismiss();
						            		changePassDialog = null;
										}
									}).setNegativeButton(R.string.btn_com_no, null);
									mSignoutDisposeUploadConf = dlgBuilder.create();
									mSignoutDisposeUploadConf.show(); 
								}else{
									doLogout();
									
				            		changePassDialog.dismiss();
				            		changePassDialog = null;
								}
							}
							// Cleared after any button, so doSignOut does not try to dismiss a
							// closed confirmation.
							mSignoutConfDialogPop = null;
						}
					});	
					mSignoutConfDialogPop.signoutConfirm();
				}else{
					changePassDialog.dismiss();
            		changePassDialog = null;
				}
			}
		});
		TextView txErrMsg = (TextView) upPassView
				.findViewById(R.id.txPasswordErrorMessage);
		txErrMsg.setText(R.string.password_has_expired);

		etOldPass = (EditText) upPassView.findViewById(R.id.etOldPass);
		DataBaseConfig dbConfig = new DataBaseConfig(this);
		DTBean.SettingTb settingInfo = dbConfig.getSettingInfo();
		String prevPass;
		// The stored password is kept encrypted. It is decrypted to prefill the old-password
		// field, which is then hidden, so the user types only the new password and its
		// confirmation.
		if(!settingInfo.getPassword().equals("")){
			prevPass = Utility.decrypt(settingInfo.getPassword());
		}else{
			prevPass = "";
		}
		etOldPass.setText(prevPass);
	
		TextView txOldPass = (TextView) upPassView.findViewById(R.id.txOldPass);
		txOldPass.setVisibility(View.GONE);
		etOldPass.setVisibility(View.GONE);
		
		
		etNewPass = (EditText) upPassView.findViewById(R.id.etNewPass);// edit control of new password
		etConfigPass = (EditText) upPassView.findViewById(R.id.etConfigPassword);// edit control of confirmation password
		tvGuideMessage = (TextView) upPassView.findViewById(R.id.tvGuideMessage);
		
		
		// The policy guide text is shown only when checkRestApi2_2 is true.
		if(sharePrefs.checkRestApi2_2() ){
			String guideMessage = ResouceValue.getGuideMessage(this, sharePrefs.getPasswordPolicy());
			tvGuideMessage.setText(guideMessage);
		}else{
			tvGuideMessage.setVisibility(View.GONE);
		}
		
		
		Button btnConfig = (Button) upPassView.findViewById(R.id.btnConfig);
		btnConfig.setOnClickListener(new View.OnClickListener() {
			public void onClick(View botton) {
				String oldPass;
				String newPass;
				String configPass;
				
				oldPass = etOldPass.getText().toString();
				newPass = etNewPass.getText().toString();
				configPass = etConfigPass.getText().toString();
				
				String itemName = "";
				// The first empty field, in the order old, new, confirm, is named in the toast.
				// Because the old field is hidden, an empty stored password produces the
				// old-password message.
				if( ("".equals(oldPass)) || ("".equals(newPass)) || ("".equals(configPass))){
					if("".equals(oldPass)){
						itemName = getString(R.string.old_password);
					}else if("".equals(newPass)){
						itemName = getString(R.string.new_password);
					}else if("".equals(configPass)){
						itemName = getString(R.string.config_password);
					}
					Toast.makeText(LoginView.this, getString(R.string.err_message_empty , itemName), 0).show();
				}else{
					
					// Rejects leading or trailing whitespace. For example, " abc" trims to "abc",
					// the two differ, and the new_pass_space toast appears.
					if(newPass.trim().equals(newPass)){
					
						if(newPass.equals(configPass)){
							// Without a network, only the network dialog is shown and no task
							// starts.
							if (!CommShowDialog.isNetworkConnected(LoginView.this)) {
								CommShowDialog.netWorkDialog(LoginView.this);
								return;
							}
							//ソフトキーボードの非表示化
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(upPassView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							
							//非同期の開始
							AsyncChangePass cpAsync = new AsyncChangePass(LoginView.this);
							// The order matters: doInBackground reads params[0] as the old
							// password and params[1] as the new one.
							cpAsync.execute(oldPass, newPass);
						}else{
							Toast.makeText(LoginView.this, R.string.msg_not_password, 0).show();
						}
					}else{
						Toast.makeText(LoginView.this, R.string.new_pass_space, 0).show();
					}
				}
			}
		});
	}

	private class AsyncChangePass extends AsyncTask<String, Integer, Integer> {

		/**
		 * This progress dialog belongs to the task and hides the activity's field of the same
		 * name, so the two never interfere.
		 */
		private ProgressDialog m_dlgProg = null;
		private String newPass = "";

		private Context mContext;
		public AsyncChangePass(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			if ( m_dlgProg == null ){
				m_dlgProg = CommShowDialog.showProgDialog(mContext);
			}
		}

		@Override
		protected Integer doInBackground(String... params) {			
			DataBaseConfig dbConfig = new DataBaseConfig(mContext);

			CommLisence lisence = new CommLisence(mContext);
			// Kept in a field so onPostExecute can encrypt and store the same value the server
			// accepted.
			newPass = params[1];
			int result = lisence.updatePassword(dbConfig.getSettingInfo(), params[0], newPass, sharePrefs);

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if ( m_dlgProg != null ){
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			
			DTBean.SettingTb setting = new DTBean.SettingTb();
			// On 0, the encrypted new password is saved through updateUserInfo with mode 2. The
			// result dialog's button is labelled login; pressing it reruns the license check.
			if (result == 0) {
				String encryptData = Utility.encrypt(newPass);
				
				//パスワードセーブ
				setting.setPassword(encryptData);
				DataBaseConfig dbConfig = new DataBaseConfig(mContext);
				dbConfig.updateUserInfo(setting, 2, false, false);
				
				showPostDialog(R.string.btn_update_pass, mContext.getString(R.string.update_successed), result, R.string.btn_login);

			} else if(result == 401){//アカウント情報から強制サインアウトする
				// 401 runs the full static sign-out in forced mode instead of showing a dialog.
				doSignOut(mContext, MODE_FORCE_SIGNOUT);
				
			} else {	
				
				if(sharePrefs.checkRestApi2_2()){
					String guideMessage = ResouceValue.getGuideMessage(LoginView.this, sharePrefs.getPasswordPolicy());
					tvGuideMessage.setText(guideMessage);
					}else{
						tvGuideMessage.setVisibility(View.GONE);
						
					}
				//エラーメッセージ編集
				if(sharePrefs.checkRestApi2_2() && result == 400){//パスワードポリシーに違反する場合ガイドメッセージを表示する。	
					showPostDialog( R.string.update_failed_title, mContext.getString(R.string.password_not_follow_policy)+"\n\n"+ResouceValue.getGuideMessage(mContext, sharePrefs.getPasswordPolicy()), result);
				}else if(result == 98){
					showPostDialog( R.string.network_errtitle, mContext.getString(R.string.network_error_ex_css), result);
				}else{
					String errMsg = getString(R.string.update_failed);
					if (result == 4042) {
						errMsg = getString(R.string.update_failed_PE002);
					} else if(result == 4038){
						errMsg = getString(R.string.cannot_rpt_prev_pass);
					}
					showPostDialog( R.string.update_failed_title, errMsg, -1);
				}
			}
		}
		
		/**
		 * A customButtonId of -1 keeps the default OK label.
		 */
		private void showPostDialog(int titleId, String strMessage, final int result){
			showPostDialog ( titleId,  strMessage,  result, -1);
		}

		private void showPostDialog(int titleId, String strMessage, final int result, int customButtonId){
				AlertDialog.Builder dlgBld = new AlertDialog.Builder(LoginView.this);
				dlgBld.setTitle(titleId);
				dlgBld.setMessage(strMessage);
				int btnId = ResouceValue.btnComOK();
				if (customButtonId >= 0)
					btnId = customButtonId;
				
				dlgBld.setPositiveButton(btnId, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only a successful change closes the password dialog and repeats the
						// license check with the saved automatic flag. Failures leave the password
						// dialog open for another try.
						if (result == 0) {
		            		changePassDialog.dismiss();
		            		changePassDialog = null;
							lisenceCheck(isInitAutoLogin, isInitAutoLogin);
						}
					}
				});
				// Not cancelable, so the result can only be closed through its button.
				dlgBld.setCancelable(false);
				
				// Stored statically so doSignOut can dismiss it.
				mPasswordChangeResultPop = dlgBld.create();
				mPasswordChangeResultPop.show();
		}
	}

	 /**
	 * フォルダ以下を全て削除します。
     */
    private class FolderDeleteThread  extends Thread {
    	@Override
    	public void run() {
    		// 一時ファイル削除
			Utility.clearRootFolder(0, false, bean);
            // Runs after clearRootFolder with zero pending uploads and no cache, so
            // run_file_del_end always follows the wipe.
            m_notify_handler.post(run_file_del_end);
    	}
    }
 
    private void doLogout(){
		DataBaseConfig dbConfig = new DataBaseConfig(this);	
		// updateUserInfo mode 1 clears the user info, passing the save-account and save-password
		// flags.
		dbConfig.updateUserInfo(null, 1, sharePrefs.isSaveAccount(), sharePrefs.isSavePass());
		sharePrefs.clearResponseInfos();
		// サインイン状態を false に設定する
		sharePrefs.saveSigninStatus(false);
		PrivateUtility pUtility = new PrivateUtility(this);
		pUtility.deletePdfWrite();
		
		AppBean bean = (AppBean)getApplication();
		/* 一時ファイル削除 */
		Utility.clearRootFolder(0, false, bean);
		
		/* サインアウトとともにアップロードサービスを停止する */
		Intent serviceIntent = new Intent(LoginView.this, HandleService.class);
		stopService(serviceIntent);
		
		/* サインアウトとともにリストサービスを停止する */
		OfflineService.setLogout(true);
		Intent offlineServiceIntent = new Intent(LoginView.this, OfflineService.class);
		stopService(offlineServiceIntent);
		//ユーザーが変更または、パスワードが変更した場合、強制サインアウトと同じ処理を実行する準備を行う
		Intent intent = new Intent(LoginView.this, LoginView.class);
		// Relaunches this screen in MODE_SETTING_SIGNOUT, so the new instance creates folders and
		// shows the no-login link dialog instead of checking the license.
		intent.putExtra("MODE", MODE_SETTING_SIGNOUT);
		startActivity(intent);
		
    	ActivityManager.clearActivty();
		finish();
    }
    
    private void doDBActionBySignout(){
    	// Only forced and automatic sign-outs reach here. They delete every upload row, clear user
    	// info, and start the folder wipe behind a progress dialog; run_file_del_end reports the
    	// result.
    	if(openMode == MODE_FORCE_SIGNOUT || openMode == MODE_AUTO_SIGNOUT){
			DataBaseConfig dbConfig = new DataBaseConfig(this);	
			dbConfig.deleteUploadData(-1);
			// This local preferences object hides the field of the same name.
			CommPreferences sharePrefs = new CommPreferences(this);
			dbConfig = new DataBaseConfig(this);
			
			dbConfig.updateUserInfo(null, 1, sharePrefs.isSaveAccount(), sharePrefs.isSavePass());
			
			if ( m_dlgProg == null ){
				m_dlgProg = CommShowDialog.showProgDialog(this);
			}
			
			FolderDeleteThread  cThread = new FolderDeleteThread(); 
			cThread.start();
    	}
    }
    @Override
   	public void onDestroy(){
    	// Cleared only while this instance is still registered, so a newer login screen that has
    	// already registered itself is not unset.
    	if (ActivityManager.LoginActivity == this) {
    		ActivityManager.LoginActivity = null;
    	}
		super.onDestroy();
    }
    
    
    
    /**
     * 強制サインアウト、又は自動サインアウトを実行する
     * 
     * @param mContext
     * @param signOutMode
     */
    public static void doSignOut(Context mContext, int signOutMode) {
		// Callable from any screen through a context. It ends the session, tears down dialogs and
		// data, then opens the login screen in a sign-out mode.
		CommPreferences sharePrefs = new CommPreferences(mContext);
		
    	try{
			sharePrefs.clearResponseInfos();
			// サインイン状態を false に設定する
			sharePrefs.saveSigninStatus(false);
	    	
			/* サインアウトとともにアップロードサービスを停止する */
			Intent serviceIntent = new Intent(mContext, HandleService.class);
			mContext.stopService(serviceIntent);
			
			/* サインアウトとともにリストサービスを停止する */
			OfflineService.setLogout(true);
			Intent offlineServiceIntent = new Intent(mContext, OfflineService.class);
			mContext.stopService(offlineServiceIntent);
			
			//-------------------------------------------------------------------------
			// 各種ダイアログを破棄する
			//-------------------------------------------------------------------------
			// パスワード変更結果ダイアログ
			if (mPasswordChangeResultPop != null) {
				try {
					mPasswordChangeResultPop.dismiss();
				} catch (Exception ex) {
					//例外を抑制する
				}
				mPasswordChangeResultPop = null;
			}

			
			// 未アップロードデータの削除確認ダイアログ
			if (mSignoutDisposeUploadConf != null) {
				try {
					mSignoutDisposeUploadConf.dismiss();
				} catch (Exception ex) {
					//例外を抑制する
				}
				mSignoutDisposeUploadConf = null;
			}
			
			// サインアウト確認ダイアログ
			if (mSignoutConfDialogPop != null) {
				mSignoutConfDialogPop.dismissSignoutConfirm();
				mSignoutConfDialogPop = null;
			}
			
			//パスワード変更ダイアログ
			if(changePassDialog != null){
				changePassDialog.dismiss();
				changePassDialog = null;
			}
			//-------------------------------------------------------------------------
			
			//-------------------------------------------------------------------------
			// 各種ファイルを削除する
			//-------------------------------------------------------------------------
			// アップロードリスト削除
			new DataBaseConfig(mContext).deleteUploadData(-1);	
			
			// 一時ファイル削除
			AppBean bean = (AppBean)mContext.getApplicationContext();
			Utility.clearRootFolder(0, false, bean);
			
			//-------------------------------------------------------------------------
			
			//アカウント/パスワード情報 消去
			DataBaseConfig dbConfig = new DataBaseConfig(mContext);
			dbConfig.updateUserInfo(null, 1, sharePrefs.isSaveAccount(), sharePrefs.isSavePass());	
			
			//変更・更新へ行く前のモードを記憶する
			sharePrefs.saveLoginMode(MODE_SETTING_SIGNOUT);
	    	
			//ログイン画面に遷移する
			Activity myActivity;
			// The new login screen starts from the current activity when one is recorded, else
			// from the registered login screen.
			if(ActivityManager.currentActivity != null){//通常時はカレント画面のオブジェクトを格納する
				myActivity = ActivityManager.currentActivity;
			}else{//カレント画面がない場合はログイン画面を格納する
				myActivity = ActivityManager.LoginActivity;
			}
			Intent intent = new Intent(myActivity, LoginView.class);
			// Any mode other than MODE_AUTO_SIGNOUT is sent as MODE_FORCE_SIGNOUT. For example,
			// passing MODE_SETTING_SIGNOUT relaunches in forced mode.
			if(signOutMode == MODE_AUTO_SIGNOUT)
				intent.putExtra("MODE", MODE_AUTO_SIGNOUT);
			else{
				intent.putExtra("MODE", MODE_FORCE_SIGNOUT);
			}	
			myActivity.startActivity(intent);
			ActivityManager.clearActivty();//ActivityManager内に保持しているActivityを削除する
			// The launching activity finishes itself only when currentActivity is null after
			// clearActivty.
			if(ActivityManager.currentActivity == null){
				myActivity.finish();
			}
			
    	}catch(Exception ex){
    		ex.printStackTrace();
			//変更・更新へ行く前のモードを記憶する
			sharePrefs.saveLoginMode(MODE_SETTING_SIGNOUT);
    	}finally{
    		// PDF write data is removed whether or not the teardown above threw.
    		PrivateUtility pUtility = new PrivateUtility(mContext);
			pUtility.deletePdfWrite();
    	}
	}
}
