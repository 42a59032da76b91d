/*
 * Runs a screen that submits one stored file for network printing. onCreate reads the file key and
 * name from the launching intent and wires four controls: the validity-day spinner, the optional
 * password, the terms checkbox that alone enables the print button, and a cancel button. Pressing
 * print validates the password, checks the network, shows a progress dialog and starts
 * ServerNetPrintThread. That thread stores the server result in netResult and posts
 * run_procNetPrintThreadFinished to a handler, which closes the dialog, shows a toast for the
 * outcome and finishes the screen.
 */
package asia.proxure.keepdatatab;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommNetPrintStatus;

import jp.co.zalrotia.R;

public class NetPrintDialog extends BaseActivity {
	private String mClassName = "NetPrintDialog";

	private CommCoreSubUser netSubUser;
	private ProgressDialog m_dlgProg = null;

	private EditText m_password = null;
	private LinearLayout m_passArea;
	/**
	 * Key of the file sent to the server; it stays empty if the intent carries no extras.
	 */
	private String mFilesKey = "";
	// "1": password set, "0": no password
	private String hasPass = "1";
	/**
	 * Index of the selected day option as a decimal string, from "0" to "7", sent as is to
	 * netPrint.
	 */
	private String netprint_day = "0";
	/**
	 * Sent as the print password; it stays empty while the password option is off.
	 */
	private String mPassword = "";
	private Button btnDoPrint;
	private CommNetPrintStatus netResult = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window w = getWindow();
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.netprint);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.titleicon);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mFilesKey = extras.getString("FILES_KEY");
			EditText filename = (EditText) findViewById(R.id.filenameedit);
			filename.setFocusable(false);
			filename.setText(extras.getString("FILES_NAME"));
		}

		// クラス名の取得
		mClassName = getClass().getSimpleName();
		// The name is replaced by the runtime class name, so subclasses finish under their own
		// name through ActivityManager.
		m_password = (EditText) findViewById(R.id.password);

		// 利用可能日数の設定
		Spinner daySel = (Spinner) findViewById(R.id.dayselect);
		String[] netprintdays = { getString(R.string.netprint_day0),
				getString(R.string.netprint_day1),
				getString(R.string.netprint_day2),
				getString(R.string.netprint_day3),
				getString(R.string.netprint_day4),
				getString(R.string.netprint_day5),
				getString(R.string.netprint_day6),
				getString(R.string.netprint_day7) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, netprintdays);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		daySel.setAdapter(adapter);
		daySel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The spinner position itself is the value sent. For example, picking the third
				// entry sends "2".
				netprint_day = "" + arg2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// パスワードの設定
		CheckBox setPass = (CheckBox) findViewById(R.id.passwordsel);
		setPass.setChecked(false);
		m_passArea = (LinearLayout) findViewById(R.id.passarea);
		// The password area is collapsed to zero height, not hidden, and the checkbox below grows
		// it back to wrap its content. The state starts as no password, whatever the field
		// defaults were.
		m_passArea.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0));
		hasPass = "0";
		mPassword = "";
		setPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					m_passArea
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
					hasPass = "1";
				} else {
					m_passArea.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 0));
					hasPass = "0";
					// Turning the option off clears the stored password and any error text, so a
					// password typed earlier is not sent.
					mPassword = "";
					TextView inputErrmsg = (TextView) findViewById(R.id.inputErrmsg);
					inputErrmsg.setText("");
				}
			}
		});

		// 確認ボタン
		btnDoPrint = (Button) findViewById(R.id.btndonetprint);
		// Stays disabled until the terms checkbox is ticked, which the listener below enforces in
		// both directions.
		btnDoPrint.setEnabled(false);
		btnDoPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView inputErrmsg = (TextView) findViewById(R.id.inputErrmsg);
				inputErrmsg.setTextColor(Color.RED);
				if (hasPass == "1") {
					// The password is read only at press time and only while the option is on. If
					// it fails the check, the error is shown and nothing is sent.
					mPassword = m_password.getText().toString();
					if (!checkValiday(mPassword)) {
						inputErrmsg
								.setText(R.string.netprint_check_error);
						return;
					}
				}

				if (!CommShowDialog.isNetworkConnected(NetPrintDialog.this)) {
					CommShowDialog.netWorkDialog(NetPrintDialog.this);
				} else {
					// An existing progress dialog is reused rather than stacked. The worker thread
					// then runs while the dialog blocks further input.
					if (m_dlgProg == null) {
						m_dlgProg = CommShowDialog.showProgDialog(NetPrintDialog.this);
					}
					new ServerNetPrintThread().start();
				}
			}
		});

		// 使用許諾
		CheckBox checkTerms = (CheckBox) findViewById(R.id.checkBoxTerms);
		checkTerms.setChecked(false);
		checkTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					btnDoPrint.setEnabled(true);
				} else {
					btnDoPrint.setEnabled(false);
				}
			}
		});
		Button btnTerms = (Button) findViewById(R.id.btnTerms);
		btnTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommPreferences sharePrefs = new CommPreferences(NetPrintDialog.this);
				// The terms page is opened in an external viewer on the same server and port as
				// the login.
				String url = "https://" + sharePrefs.getLoginServerIp()
						+ ":" + sharePrefs.getLoginServerPort()
						+ "/Web/NetPrint/licence.html";
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		// 戻るボタン
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityManager.finishActivty(mClassName, NetPrintDialog.this);
			}
		});
	}

	/**
	 * Accepts exactly four ASCII digits: "0123" passes, while "12a4" and "12345" fail. A null
	 * input throws inside the try and is reported as false.
	 */
	private boolean checkValiday(String inputValue) {
		boolean rtn = false;
		try {
			if (inputValue.length() == 4
					&& inputValue.matches("^[0-9]*$")) {
				rtn = true;
			}
		} catch (Exception e) {
		}
		return rtn;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn;
		// Back finishes through ActivityManager rather than the default handling. Other keys go to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityManager.finishActivty(mClassName, NetPrintDialog.this);
			rtn = false;
		} else {
			rtn = super.onKeyDown(keyCode, event);
		}
		return rtn;
	}

	private class ServerNetPrintThread extends Thread {
		@Override
		public void run() {
			netSubUser = new CommCoreSubUser(NetPrintDialog.this);
			netResult = netSubUser.netPrint(netprint_day, mPassword, mFilesKey);
			m_notify_handler.post(run_procNetPrintThreadFinished);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * worker thread run on the UI thread.
	 */
	private final Handler m_notify_handler = new Handler();

	///////////////////////////////////////////////////////////////////////
	// スレッド処理の終了後、UIスレッドに処理を通知する
	final Runnable run_procNetPrintThreadFinished = new Runnable() {
		@Override
		public void run() {
			//長時間処理が終了したので終了報告のダイアログを閉じる(互換性の為、会う時だけdismiss)
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			// An error code of 0 means the call completed. In that case the detail must be a
			// decimal integer: any value of 0 or more counts as success, and -1 to -4 pick
			// specific messages.
			if(netResult.getErrorCode()==0){
				int errCode = Integer.valueOf(netResult.getDetail()).intValue();
				if (errCode >= 0) {
					Toast.makeText(NetPrintDialog.this,
							R.string.netprint_finish, Toast.LENGTH_LONG).show();
				} else {
					switch (errCode) {
					case - 4:
						Toast.makeText(
								NetPrintDialog.this,
								R.string.netprint_error4,
								Toast.LENGTH_LONG).show();
						break;
					case - 3:
						Toast.makeText(
								NetPrintDialog.this,
								R.string.netprint_error3,
								Toast.LENGTH_LONG).show();

						break;
					case - 2:
						Toast.makeText(
								NetPrintDialog.this,
								R.string.netprint_error2,
								Toast.LENGTH_LONG).show();
						break;
					case - 1:
						// For -1 the server's fault text is preferred when it is not empty, with
						// the stored message as a fallback.
						if (netResult.getFaultDetail().length() > 0) {
							Toast.makeText(NetPrintDialog.this,
									netResult.getFaultDetail(),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									NetPrintDialog.this,
									R.string.netprint_error1,
									Toast.LENGTH_LONG).show();
						}
						break;
					default:
						Toast.makeText(NetPrintDialog.this,
								R.string.netprint_failed,
								Toast.LENGTH_LONG).show();
						break;
					}
				}
			}else{
				// A non-zero error code is passed, with category 7, to the shared error toast.
				CommShowDialog dialog = new CommShowDialog(getApplicationContext());
				dialog.comErrorToast(netResult.getErrorCode(),7);
			}
			ActivityManager.finishActivty(mClassName, NetPrintDialog.this);
		}
	};
}
