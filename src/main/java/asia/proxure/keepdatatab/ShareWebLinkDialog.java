/*
 * An activity with two screens. The input screen prefills the days and download count from
 * preferences and shows the server limits. Its button checks the fields and the network, shows a
 * progress dialog and starts ShareUrlThread. The thread calls shareUrl off the UI thread, stores
 * netResult and posts run_procShareUrlFinished back through m_notify_handler. On error code 0 the
 * same activity swaps to the result layout; any other code shows an error toast and closes the
 * screen. validDay, downLimit and hasPass are written on the UI thread before the thread starts,
 * and netResult is read only after the post.
 */
package asia.proxure.keepdatatab;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommWebShareStatus;

import jp.co.zalrotia.R;

/**
 * Makes a web download link for the files of the FILES_KEY extra (comma-joined keys): days valid,
 * downloads allowed and an optional password, within the limits the server set. Then shows the link
 * and copies it or sends it by mail.
 */
public class ShareWebLinkDialog extends BaseActivity {
	/**
	 * The name passed to ActivityManager.finishActivty when the request fails.
	 */
	private String mClassName = "ShareWebLinkDialog";

	/**
	 * Sent unchanged as the last argument of shareUrl.
	 */
	private String mFilesKey = "";
	/**
	 * Kept as the raw typed text; it passes isInRange before it is sent, and it is sent as a
	 * string.
	 */
	private String validDay;
	private String downLimit;
	// "1": the link asks for a password, "0": it doesn't
	private String hasPass;
	/**
	 * Non-null only while a request runs; the result runnable dismisses it and clears it.
	 */
	private ProgressDialog m_dlgProg = null;
	/**
	 * Written by ShareUrlThread and read on the UI thread only after run_procShareUrlFinished has
	 * been posted.
	 */
	private CommWebShareStatus netResult = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webshare);
		setTitle(R.string.weblink_title);
		mFilesKey = getIntent().getStringExtra("FILES_KEY");

		final CommPreferences sharePrefs = new CommPreferences(this);
		final EditText etTime = (EditText) findViewById(R.id.etTime);
		// The preference value is only the starting text; the user may change it within 1 to
		// webDlMaxDay.
		etTime.setText(String.valueOf(sharePrefs.webDlInitDay()));
		TextView txtDayDetail = (TextView) findViewById(R.id.txtDayDetail);
		txtDayDetail.setText(getString(R.string.weblink_time_detail, sharePrefs.webDlMaxDay()));
		final EditText etLimit = (EditText) findViewById(R.id.etLimit);
		etLimit.setText(String.valueOf(sharePrefs.webDlInitCount()));
		TextView txtCountDetail = (TextView) findViewById(R.id.txtCountDetail);
		txtCountDetail.setText(getString(R.string.weblink_limit_detail, sharePrefs.webDlMaxCount()));
		final CheckBox cbLinkPass = (CheckBox) findViewById(R.id.cbLinkPass);

		Button btnDoShareLink = (Button) findViewById(R.id.btnDoShareLink);
		btnDoShareLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validDay = etTime.getText().toString();
				downLimit = etLimit.getText().toString();
				// The value is read at click time, so each press sends the current state of the
				// box.
				hasPass = cbLinkPass.isChecked() ? "1" : "0";
				// The checks run in order (days, then count, then network), and only the first
				// failure is reported.
				if (!isInRange(validDay, sharePrefs.webDlMaxDay())) {
					Toast.makeText(ShareWebLinkDialog.this,
							getString(R.string.input_time_check, sharePrefs.webDlMaxDay()), Toast.LENGTH_LONG).show();
				} else if (!isInRange(downLimit, sharePrefs.webDlMaxCount())) {
					Toast.makeText(ShareWebLinkDialog.this,
							getString(R.string.input_limit_check, sharePrefs.webDlMaxCount()), Toast.LENGTH_LONG).show();
				} else if (!CommShowDialog.isNetworkConnected(ShareWebLinkDialog.this)) {
					CommShowDialog.netWorkDialog(ShareWebLinkDialog.this);
				} else {
					// The progress dialog opens before the thread starts, so it is always there to
					// dismiss when the result is posted.
					m_dlgProg = CommShowDialog.showProgDialog(ShareWebLinkDialog.this);
					new ShareUrlThread().start();
				}
			}
		});
	}

	/**
	 * A whole number from 1 to max: "1" and "90" pass for 90, "0", "91" and "" fail.
	 */
	private static boolean isInRange(String inputValue, int max) {
		try {
			// Integer.parseInt rejects spaces and decimals, so " 5" and "5.0" fail. A leading "+"
			// is accepted, so "+5" passes for a max of 5.
			int value = Integer.parseInt(inputValue);
			return value >= 1 && value <= max;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private class ShareUrlThread extends Thread {
		@Override
		public void run() {
			// Runs off the UI thread; the result is handed back through m_notify_handler.
			CommCoreSubUser netSubUser = new CommCoreSubUser(ShareWebLinkDialog.this);
			// This is a blocking network call; the fourth argument is always the empty string.
			netResult = netSubUser.shareUrl(validDay, downLimit, hasPass, "", mFilesKey);
			// The handler belongs to the main looper, so the result is handled on the UI thread.
			m_notify_handler.post(run_procShareUrlFinished);
		}
	}

	/**
	 * Built during activity construction on the UI thread, so it is bound to the main looper.
	 */
	private final Handler m_notify_handler = new Handler();

	// スレッド処理の終了後、UIスレッドに処理を通知する
	final Runnable run_procShareUrlFinished = new Runnable() {
		@Override
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			// 0 means the link was made; any other code is shown through comErrorToast with 6 as
			// its second argument, and the screen then closes.
			if (netResult.getErrorCode() == 0) {
				showResult();
			} else {
				new CommShowDialog(ShareWebLinkDialog.this).comErrorToast(netResult.getErrorCode(), 6);
				ActivityManager.finishActivty(mClassName, ShareWebLinkDialog.this);
			}
		}
	};

	/**
	 * Shows the link made, with its password when one was asked for, its last day and downloads.
	 */
	private void showResult() {
		// This replaces the input layout in the same activity, so the input views and their
		// listeners are gone from here on.
		setContentView(R.layout.webshare_result);
		setTitle(R.string.weblink_result);
		final String url = netResult.getUrl();
		final String password = netResult.getPassword();

		TextView txtWebUrl = (TextView) findViewById(R.id.txtWebUrl);
		// An empty password means the link has none; otherwise the password is shown on a second
		// line under the URL.
		txtWebUrl.setText("".equals(password) ? url : url + "\n" + getString(R.string.web_downPass) + password);
		final TextView txtDownTime = (TextView) findViewById(R.id.txtDownTime);
		txtDownTime.setText(getString(R.string.web_downLimit) + netResult.getExpireDate());
		final TextView txtDownLimit = (TextView) findViewById(R.id.txtDownLimit);
		txtDownLimit.setText(getString(R.string.downLimit_format, netResult.getDownLimit()));

		Button btnClipboard = (Button) findViewById(R.id.btnClipboard);
		btnClipboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// Only the URL is copied; the password stays on screen and in the mail body.
				cm.setText(url);
			}
		});

		Button btnSendmail = (Button) findViewById(R.id.btnSendmail);
		btnSendmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The body is built as the URL line, then a password line only when there is one,
				// then the expiry and download-limit texts exactly as displayed.
				String body = getString(R.string.weblink_mail_header_url) + url + "\n";
				if (!"".equals(password)) {
					body += getString(R.string.weblink_mail_header_password) + password + "\n";
				}
				body += txtDownTime.getText() + "\n" + txtDownLimit.getText();
				// ACTION_SENDTO with a bare "mailto:" URI offers only apps that handle mailto
				// links.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject1)
						+ AppCommon.getUserName() + getString(R.string.mail_subject2));
				intent.putExtra(Intent.EXTRA_TEXT, body);
				// The mail app counts as this app's foreground for AppStatusCheck.
				ActivityManager.isEnterNewApp = true;
				startActivity(Intent.createChooser(intent, getString(R.string.select_send_app_for_sharelink)));
			}
		});
	}
}
