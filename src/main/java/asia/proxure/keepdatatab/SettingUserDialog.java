/*
 * Activity shown as a dialog where the user enters a corporate ID, a user ID and a password, and
 * starts login. It loads the stored SettingTb and shows the IDs either in two fields or joined as
 * user@corp in one field, depending on AppCommon.dispCorpId(). The password field is filled
 * through Utility.decrypt. The Login button checks for an SD card, validates the IDs, saves them
 * with the password passed through Utility.encrypt via updateUserInfo, then runs lisenceCheck. The
 * end code of that check decides whether doLisenceSuccess opens TabMain, a result is returned, the
 * device ID dialog opens, or an error dialog is shown. The Setting button opens
 * SettingServerDialog.
 */
package asia.proxure.keepdatatab;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;

import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.LisenceCertification;
import asia.proxure.keepdatatab.util.PrivateUtility;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;

import jp.co.zalrotia.R;

public class SettingUserDialog extends Activity {
	private DTBean.SettingTb settingInfo;
	private EditText etCorp;
	private EditText etUserId;
	private EditText etPassword;
	/**
	 * Values loaded from the database in onCreate; prevPass holds the password after
	 * Utility.decrypt.
	 */
	private String prevCorp = "";
	private String prevUser = "";
	private String prevPass = "";
	// ログイン処理の管理
	private CommPreferences sharePrefs;
	// Handler__________________________________________
	final Handler m_notify_handler = new Handler();

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Window w = getWindow();
		//Dialogのボーダー設定
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.setting_user);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.titleicon);

		if (Build.VERSION.SDK_INT >= 11) {
			//Dialog外がクリックされた際に消すかの指定
			setFinishOnTouchOutside(false);
		}
		
		DataBaseConfig dbConfig = new DataBaseConfig(this);
		// データベースから今の設定を取得
		settingInfo = dbConfig.getSettingInfo();
		prevCorp = settingInfo.getCorpId();
		prevUser = settingInfo.getUserId();
		// When dispCorpId is true, the corp row is made visible and etCorp is bound; otherwise
		// etCorp stays null and the single field carries both IDs.
		if (AppCommon.dispCorpId()) {
			//企業IDの設定
			TableRow corpLayout = (TableRow) findViewById(R.id.corpLayout);
			corpLayout.setVisibility(View.VISIBLE);
			//企業IDの部品を作成
			etCorp = (EditText) findViewById(R.id.etCorp);
			etCorp.setText(prevCorp);
			//企業IDとユーザーIDの部品を作成
			etUserId = (EditText) findViewById(R.id.etUserIdAndCorp);
			etUserId.setText(prevUser);
		} else {
			etUserId = (EditText) findViewById(R.id.etUserIdAndCorp);
			// Joins the IDs only when at least one is set; user "u1" with an empty corp shows as
			// "u1@", which the Login split turns back into user "u1" and corp "".
			if ("".equals(prevUser) &&
				"".equals(prevCorp) ) {
				etUserId.setText("");
			} else {
				etUserId.setText(prevUser +"@"+ prevCorp);
			}
		}
		//ユーザーID入力の最大文字数
		InputFilter[] filterArray = new InputFilter[1];
		// Caps the user field at 255 characters, which in the joined layout includes the @ and the
		// corp ID.
		filterArray[0] = new InputFilter.LengthFilter(255);
		etUserId.setFilters(filterArray);
		//ユーザーパスワード
		etPassword = (EditText) findViewById(R.id.etPassword);
		// An empty stored password is shown as empty rather than passed through Utility.decrypt.
		if (!settingInfo.getPassword().equals("")) {
			prevPass = Utility.decrypt(settingInfo.getPassword());
		} else {
			prevPass = "";
		}
		etPassword.setText(prevPass);
		
		//共有設定
		sharePrefs = new CommPreferences(this);
		//アカウントを保持
		CheckBox cbSaveAccount = (CheckBox) findViewById(R.id.saveAccount);
		cbSaveAccount.setChecked(sharePrefs.isSaveAccount());
		// The checkbox state is written to preferences as soon as it is clicked, not when Login is
		// pressed.
		cbSaveAccount.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	       CheckBox checkBox = (CheckBox)v;
    	       // アカウントを保持を保存
    	       sharePrefs.saveSaveAccount(checkBox.isChecked());
    	    }
    	});
		
		//設定ボタンの処理
		Button btnSet = (Button) findViewById(R.id.btnSetting);
		btnSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// サーバー設定画面の表示
				Intent intent = new Intent(SettingUserDialog.this, SettingServerDialog.class);
				startActivity(intent);
			}
		});
		
		//キャンセルボタンの処理
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		//ログインボタンの処理
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without an SD card login is refused. The dialog's button handler stops
				// HandleService and, when AppCommon.OFFLINE is set, OfflineService; it then
				// finishes the login activity and ends the process with System.exit.
				if (!Utility.hasSDCard()) {
					CommShowDialog dialog = new CommShowDialog(SettingUserDialog.this);

					dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
						@Override
						public void OnClickListener(int button) {

							PrivateUtility pUtility = new PrivateUtility(getApplicationContext());
							if(pUtility.isServiceStarted("asia.proxure.keepdatatab.HandleService")) {
								Intent intent = new Intent(SettingUserDialog.this, HandleService.class);
								stopService(intent);
							}
							if(AppCommon.OFFLINE) {
								if(pUtility.isServiceStarted("asia.proxure.keepdatatab.OfflineService")) {
									Intent intent = new Intent(SettingUserDialog.this, OfflineService.class);
									stopService(intent);
								}
							}
	
							if(ActivityManager.LoginActivity != null) {
								ActivityManager.LoginActivity.finish();
							}
							System.exit(-1);
						}
					});
					dialog.noSDCardDialog();
				} else {
					//入力した文字非表示
					InputMethodManager kbManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard only when some view has focus, since the window
					// token comes from that view.
					View view = getCurrentFocus();
					if (view != null) {
						kbManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					if(AppCommon.OFFLINE) {
						// When AppCommon.OFFLINE is set, the offline session is logged out before
						// the new credentials are checked.
						OfflineService.dologoutOffline();
					}

					String emptyMsg = "";
					DTBean.SettingTb setting = new DTBean.SettingTb();
					//企業IDとユーザID
					if (!AppCommon.dispCorpId()) {
						String userIdAndCorp = etUserId.getText().toString();
						if ("".equals(userIdAndCorp)) {
							emptyMsg = getString(R.string.set_id);
						}
						// Splits on the last @, so "a@b@c" gives user "a@b" and corp "c"; with no
						// @, the whole text becomes the user ID and no corp is set.
						int pos = userIdAndCorp.lastIndexOf("@");
						if (pos == -1) {
							setting.setUserId(userIdAndCorp);
						} else {
							setting.setCorpId(userIdAndCorp.substring(pos + 1));
							setting.setUserId(userIdAndCorp.substring(0, pos));
						}
					} else {
						//企業ID
						if ("".equals(etCorp.getText().toString())) {
							// Both checks run, so when both fields are empty the user-ID message
							// replaces the corp one.
							emptyMsg = getString(R.string.set_corp);
						}						
						//ユーザID
						if ("".equals(etUserId.getText().toString())) {
							emptyMsg = getString(R.string.set_id);
						}
						setting.setCorpId(etCorp.getText().toString());
						setting.setUserId(etUserId.getText().toString());
					}
					//未入力だった場合メッセージの表示
					if (!"".equals(emptyMsg)) {
						new AlertDialog.Builder(SettingUserDialog.this)
							.setTitle(R.string.input_error_title)
							.setMessage(getString(R.string.err_message_empty, emptyMsg))
							.setPositiveButton(R.string.btn_com_ok, null)
							.show();
					} else {//入力が正常の場合
						//パスワード
						String newPass = etPassword.getText().toString();
						// The password is saved only after Utility.encrypt, matching the decrypt
						// call used when the field is filled.
						String encryptData = Utility.encrypt(newPass);
						setting.setPassword(encryptData);
						DataBaseConfig dbConfig = new DataBaseConfig(SettingUserDialog.this);
						//設定を保存
						dbConfig.updateUserInfo(setting, 1, false, false);
						//ライセンスチェックへ
						lisenceCheck();
					}
				}
			}
		});
	}
	
	/**
	 * Starts the licence check and reacts to its end code. Code 0 runs doLisenceSuccess and
	 * re-registers the notification token. Code 4037 returns RESULT_OK with SIGN_IN_RESULT 1 to
	 * the caller and closes. Code 401 opens CreateDeviceIdDialog in mode 0. Any other code shows
	 * licenceNGDialog with that code.
	 */
	private void lisenceCheck() {
		//ライセンス認証
		LisenceCertification lisence = new LisenceCertification(this, 1);
		lisence.checkLisence(false, true, false);
		lisence.setThreadEndListener(new LisenceCertification.OnThreadEndListener() {
			@Override
			public void onThreadEndListener(int endCode) {
				if (endCode == 0) {
					doLisenceSuccess();
					// Token work runs on a new thread: the old token is deleted first, and a new
					// one is registered only if a stored token exists and notifications are
					// enabled in preferences.
					new Thread() {
						@Override
						public void run() {
							//通知用トークンの再登録
							CommCoreSubUser netSubUser = new CommCoreSubUser(getApplicationContext());
							// トークンを削除する
							netSubUser.deleteToken(true);
							// 登録
							if (sharePrefs.getUserToken() != null && sharePrefs.isFuncNotification()) {
								netSubUser.registToken(sharePrefs.getUserToken());
							}
						}
					}.start();
				} else if (endCode == 4037) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("SIGN_IN_RESULT", 1);
					intent.putExtras(bundle);
					SettingUserDialog.this.setResult(RESULT_OK, intent);
					finish();
				} else if (endCode == 401) {
					//変更があった
					Intent intent = new Intent(SettingUserDialog.this, CreateDeviceIdDialog.class);
					intent.putExtra("MODE", 0);
					startActivity(intent);
				} else {
					CommShowDialog dialog = new CommShowDialog(SettingUserDialog.this);
					dialog.licenceNGDialog(endCode);
				}
			}
		});
	}
	
	/**
	 * Shows the notification, saves login mode 0, clears tracked activities and opens TabMain with
	 * FLAG_ACTIVITY_CLEAR_TOP, then finishes the login activity, if one is set, and this dialog.
	 */
	private void doLisenceSuccess() {
		//ログインに成功し、通知バーを表示する
		HandleBootReceiver.showNotification(this);
		// ログインモードを保存
		sharePrefs.saveLoginMode(0);
		ActivityManager.clearActivty();
		Intent intent = new Intent(getApplication(), TabMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

		if(ActivityManager.LoginActivity != null) {
			ActivityManager.LoginActivity.finish();
		}
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
