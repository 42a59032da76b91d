/*
 * Lets the user view, regenerate and save the device ID kept in CommPreferences. Saving also
 * copies the ID to the clipboard and shows a confirmation. When the screen was opened from
 * settings, that confirmation's only button clears the stored response data, restarts the login
 * screen and clears the activity stack. Opened from login, the button just closes the dialog.
 */
package asia.proxure.keepdatatab;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.Utility;

import jp.co.zalrotia.R;

public class CreateDeviceIdDialog extends BaseActivity{

	private String mClassName = "CreateDeviceIdDialog";
	/**
	 * Read from the "MODE" extra; it decides which confirmation the Save button shows.
	 */
	private int openMode = FROM_LOGIN;			// 自画面を呼び出す元画面状態
	private CommPreferences sharePrefs = null;

	// 自画面を呼び出す元画面状態
	public static final int FROM_LOGIN		= 0;
	public static final int FROM_SETTING	= 1;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		Window w = getWindow();
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.create_device_id);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.titleicon);

        // setFinishOnTouchOutside exists from API 11, so older versions skip it.
        if (Build.VERSION.SDK_INT >= 11) {
        	setFinishOnTouchOutside(false);		// 画面外タッチ不可
        }

        // 起動時パラメータを取得
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// 呼び出しモードを取得
			openMode = extras.getInt("MODE");
		}
		// クラス名を取得
		mClassName = getClass().getSimpleName();
		sharePrefs = new CommPreferences(getApplicationContext());

		// 保存済みの端末IDを表示
		final EditText etDeviceId = (EditText)findViewById(R.id.etDeviceId);
		etDeviceId.setText(sharePrefs.getDeviceId());

		// 作成ボタンを押した時の処理
		Button btnCreate = (Button)findViewById(R.id.btnCreateDeviceId);
		btnCreate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The new value only fills the field; nothing is stored until Save is pressed.
				String deviceMd5 = Utility.createUUID("dc02");
				etDeviceId.setText(deviceMd5);
			}
		});

		// 保存ボタンを押した時の処理
		Button btnSave = (Button)findViewById(R.id.btnSaveDeviceId);
		btnSave.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			public void onClick(View view) {
				// Whatever is in the field is saved, including edited or empty text.
				sharePrefs.setDeviceId(etDeviceId.getText().toString());

				ClipboardManager cm = (ClipboardManager)CreateDeviceIdDialog.this.getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies the value read back from preferences, so the clipboard matches what was
				// stored.
				cm.setText(sharePrefs.getDeviceId());

				if(openMode == FROM_SETTING) {

					(new AlertDialog.Builder(CreateDeviceIdDialog.this))
					.setMessage(R.string.save_device_id)
					.setPositiveButton(R.string.btn_logout,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialoginterface, int i) {
									doLogout();
								}
							})
					.setCancelable(false)
					.show();

				} else {
					(new AlertDialog.Builder(CreateDeviceIdDialog.this))
					.setMessage(R.string.save_device_id)
					.setPositiveButton(R.string.btn_com_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialoginterface, int i) {
								}
							})
					.setCancelable(false)
					.show();
				}
			}
		});

		// 戻るボタンを押した時の処理
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ActivityManager.finishActivty(mClassName, CreateDeviceIdDialog.this);
			}
		});
	}

	// ログアウト処理
	private void doLogout() {

		CommPreferences sharePrefs = new CommPreferences(getApplicationContext());
		// A fresh preferences object is used here; the stored response data is cleared before
		// login restarts.
		sharePrefs.clearResponseInfos();

		Intent intent = new Intent(this, LoginView.class);
		intent.putExtra("MODE", 2);
		startActivity(intent);
		// Login is started first, then the remaining activities are cleared through
		// ActivityManager.
		ActivityManager.clearActivty();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// 戻るボタンが押されたとき
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK)				// バックキーの場合
		{
			ActivityManager.finishActivty(mClassName, this);
			return false;

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


}
