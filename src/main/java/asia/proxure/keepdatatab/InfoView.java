/*
 * Shows the stored connection and account settings as a read-only screen, and refreshes some of
 * them while the screen is open. onCreate builds a CommPreferences object, and diaplaySettingInfo
 * fills every field and check box from it. AppCommon flags decide which sections are hidden.
 * diaplaySettingInfo also hands mInfoHandler to CommHandler, so later messages re-read the
 * preferences into the cache, device-ID and auto-signout views. onDestroy clears that handler and
 * removes the activity from ActivityManager, undoing what creation registered.
 */
package asia.proxure.keepdatatab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.PrivateUtility;

import jp.co.zalrotia.R;

// 設定画面
@SuppressLint("HandlerLeak")
public class InfoView extends Activity {
	private EditText etCorp;		// 法人ID
	private EditText etUserId;		// ログインID
	private EditText etProxyId;		// プロキシサーバログインID
	private EditText etProxyPassword;// プロキシサーバパスワード

	private EditText etServerIp;	// サーバIP
	private EditText etServerPort;	// サーバPort
	private EditText etProxyServerIp;	// プロキシサーバIP
	private EditText etProxyServerPort;	// プロキシサーバPort
	private EditText etDeviceId;		// デバイス特定ID
	private EditText etLoginServerIp;	// ログイン用サーバIP
	private EditText etLoginServerPort;	// ログイン用サーバPort

	private EditText etStorageCapcity;
	private CheckBox useProxy;		// プロキシ接続フラグ
	/**
	 * Created in onCreate before any field is filled; both diaplaySettingInfo and mInfoHandler
	 * read from it, so neither may run before it exists.
	 */
	private CommPreferences sharePrefs = null;
	private CheckBox isCache;		// キャッシュ保存フラグ

	private CheckBox cbAutoSignout;	// 自動サインアウト
	/**
	 * Kept as a field, not a local, because mInfoHandler shows or hides this row again after the
	 * screen is built.
	 */
	private TableRow trDeviceId;		// デバイス特定ID行

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// レイアウト指定
		setContentView(R.layout.infoview);

		// プリファレンスの制御
		sharePrefs = new CommPreferences(this);

		// Registered under the simple class name; onDestroy removes the same key.
		ActivityManager.addActivty(this.getClass().getSimpleName(), this);
		// Must follow the CommPreferences construction above, since every value shown comes from
		// sharePrefs.
		diaplaySettingInfo();
		
		// The whole print section is hidden when the flag is off, so its two buttons below cannot
		// be reached.
		if (!AppCommon.dispNetPrint()) {
			((LinearLayout)findViewById(R.id.llNetPrint)).setVisibility(View.GONE);
		}
		//ネットプリントページへのリンク
		Button btnPrintMessage = (Button) findViewById(R.id.btnNetPrintMessage);
		btnPrintMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An ACTION_VIEW intent with an http URI lets whichever app handles web links show
				// the page; startActivity throws ActivityNotFoundException if no app can handle
				// it.
				String url = "http://www.printing.ne.jp/cgi-bin/webs/msg.cgi";
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		Button btnPrint = (Button) findViewById(R.id.btnSetNetPrint);
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//ネットプリント登録一覧画面に遷移
				Intent intent = new Intent(InfoView.this,NetPrintListView.class);
				startActivity(intent);
			}
		});
	}

	private void diaplaySettingInfo() {
		// The action bar can be absent, so it is only titled when CommHandler returns one.
		if (CommHandler.getActionBar() != null)
			CommHandler.getActionBar().setFolderPath(this.getString(R.string.top_info), "info", false);
		// A value of exactly 1 hides the whole login connection table; any other value leaves it
		// shown.
		if (AppCommon.dispServerInfo() == 1) {
			// ログイン接続情報 ---
			TableLayout llConnectInfo = (TableLayout)findViewById(R.id.llConnectInfo);
			llConnectInfo.setVisibility(View.GONE);
		}

		if (!AppCommon.dispCorpId()) {
			// 法人ID
			TableRow llCorp = (TableRow)findViewById(R.id.llCorp);
			llCorp.setVisibility(View.GONE);
 		}
		// Each text field is disabled and made unfocusable, so values display but cannot be
		// edited.
		etCorp = (EditText)findViewById(R.id.EditTextCorp);
		etCorp.setEnabled(false);
		etCorp.setFocusableInTouchMode(false);
		etCorp.setText(sharePrefs.getCorpId());
		etUserId = (EditText)findViewById(R.id.EditTextID);
		etUserId.setEnabled(false);
		etUserId.setFocusableInTouchMode(false);
		etUserId.setText(sharePrefs.getUserId());

		etStorageCapcity = (EditText)findViewById(R.id.etStorageCapcity);
		etStorageCapcity.setEnabled(false);
		etStorageCapcity.setFocusableInTouchMode(false);
		etStorageCapcity.setText(sharePrefs.getCapacityInfo());

		// デバイス自動判定情報 ---
		trDeviceId = (TableRow)findViewById(R.id.trDeviceId);
		// The device-ID row is shown only while automatic device identification is on; the field
		// below is filled either way.
		trDeviceId.setVisibility(sharePrefs.autoDeviceId() ? View.VISIBLE :View.GONE);
		etDeviceId = (EditText)findViewById(R.id.etDeviceId);
		etDeviceId.setEnabled(false);
		etDeviceId.setFocusableInTouchMode(false);
		etDeviceId.setText(sharePrefs.getDeviceId());

		// ログインサーバ情報 ---
		etLoginServerIp = (EditText)findViewById(R.id.editLoginServerIp);
		etLoginServerIp.setEnabled(false);
		etLoginServerIp.setFocusableInTouchMode(false);
		etLoginServerIp.setText(sharePrefs.getLoginServerIp());
		etLoginServerPort = (EditText)findViewById(R.id.editLoginServerPort);
		etLoginServerPort.setEnabled(false);
		etLoginServerPort.setFocusableInTouchMode(false);
		// A stored port of 0 is shown as an empty field rather than "0"; for example, 8080 shows
		// as "8080". The storage, IP-phone and proxy ports below follow the same rule.
		if (sharePrefs.getLoginServerPort() != 0)
			etLoginServerPort.setText(String.valueOf(sharePrefs.getLoginServerPort()));
		else
			etLoginServerPort.setText("");

		// ストレージサーバ情報 ---
		etServerIp = (EditText)findViewById(R.id.editServerIp);
		etServerIp.setEnabled(false);
		etServerIp.setFocusableInTouchMode(false);
		etServerIp.setText(sharePrefs.getStorageServerIp());
		etServerPort = (EditText)findViewById(R.id.editServerPort);
		etServerPort.setEnabled(false);
		etServerPort.setFocusableInTouchMode(false);
		if (sharePrefs.getStorageServerPort() != 0)
			etServerPort.setText(String.valueOf(sharePrefs.getStorageServerPort()));
		else
			etServerPort.setText("");

		// IPPの設定
		if (!AppCommon.dispIpPhone()) {
			TableLayout tlIpInfo = (TableLayout)findViewById(R.id.tlIpInfo);
			tlIpInfo.setVisibility(View.GONE);
		}
		// These fields are filled even when the table above is hidden.
		EditText etIppServerIp = (EditText)findViewById(R.id.editIppServerIp);
		etIppServerIp.setEnabled(false);
		etIppServerIp.setFocusableInTouchMode(false);
		etIppServerIp.setText(sharePrefs.getIppServerIp());
		EditText etIppServerPort = (EditText)findViewById(R.id.editIppServerPort);
		etIppServerPort.setEnabled(false);
		etIppServerPort.setFocusableInTouchMode(false);
		if (sharePrefs.getIppServerPort() != 0)
			etIppServerPort.setText(String.valueOf(sharePrefs.getIppServerPort()));
		else
			etIppServerPort.setText("");
		EditText etIppUserID = (EditText)findViewById(R.id.editIppUserID);
		etIppUserID.setEnabled(false);
		etIppUserID.setFocusableInTouchMode(false);
		etIppUserID.setText(sharePrefs.getIppUserID());
		EditText etIppUserPass = (EditText)findViewById(R.id.editIppUserPass);
		etIppUserPass.setEnabled(false);
		etIppUserPass.setFocusableInTouchMode(false);
		etIppUserPass.setText(sharePrefs.getIppUserPass());

		// プロキシサーバーの設定
		useProxy = (CheckBox)findViewById(R.id.useProxy);
		// This box is disabled, while the cache and auto-signout boxes below are only made
		// non-clickable, so they keep an enabled look but cannot be toggled by touch.
		useProxy.setEnabled(false);
		useProxy.setChecked(sharePrefs.useProxy());
		etProxyServerIp = (EditText)findViewById(R.id.editProxyServerIp);
		etProxyServerIp.setEnabled(false);
		etProxyServerIp.setFocusableInTouchMode(false);
		etProxyServerIp.setText(sharePrefs.getProxyServerIp());

		etProxyServerPort = (EditText)findViewById(R.id.editProxyServerPort);
		etProxyServerPort.setEnabled(false);
		etProxyServerPort.setFocusableInTouchMode(false);
		if (sharePrefs.getProxyServerPort() != 0)
			etProxyServerPort.setText(String.valueOf(sharePrefs.getProxyServerPort()));
		else
			etProxyServerPort.setText("");

		etProxyId = (EditText)findViewById(R.id.editProxyId);
		etProxyId.setEnabled(false);
		etProxyId.setFocusableInTouchMode(false);
		etProxyId.setText(sharePrefs.getProxyServerID());

		etProxyPassword = (EditText)findViewById(R.id.editProxyPass);
		etProxyPassword.setEnabled(false);
		etProxyPassword.setFocusableInTouchMode(false);
		etProxyPassword.setText(sharePrefs.getProxyServerPass());

		isCache = (CheckBox) findViewById(R.id.checkCache);
		isCache.setClickable(false);
		isCache.setChecked(sharePrefs.useCache());
		
		cbAutoSignout = (CheckBox) findViewById(R.id.checkAutoSignout);
		cbAutoSignout.setClickable(false);
		cbAutoSignout.setChecked(sharePrefs.autoSignout());
		
		// Registered only after all views the handler touches are assigned, so a message arriving
		// afterwards finds them set.
		CommHandler.setInfoHandler(mInfoHandler);


		// アプリケーションのバージョン取得
		TextView version = (TextView)findViewById(R.id.appVersion);

		PrivateUtility pUtility = new PrivateUtility(this);
		version.setText(this.getString(R.string.set_ver) + " " + pUtility.getAppVersion());
		((TextView)findViewById(R.id.copyright)).setText(R.string.copyright);



	}

	/**
	 * Created with the activity on the main thread, so it handles messages on the UI thread and
	 * may update views directly. It re-reads the values from sharePrefs instead of taking them
	 * from the message. Any other message code is ignored, and exceptions are printed rather than
	 * passed on.
	 */
	private Handler mInfoHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				// 0 comes for a cache change and for a device-id change alike
				if (msg.what == 0) {
					isCache.setChecked(sharePrefs.useCache());
					trDeviceId.setVisibility(sharePrefs.autoDeviceId() ? View.VISIBLE :View.GONE);
					etDeviceId.setText(sharePrefs.getDeviceId());
				} else if (msg.what == 1) {
					cbAutoSignout.setChecked(sharePrefs.autoSignout());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	public void onDestroy() {
		// Clearing the handler first stops CommHandler from sending refresh messages to the views
		// of a destroyed screen.
		CommHandler.setInfoHandler(null);
		ActivityManager.removeActivty(this.getClass().getSimpleName());
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;	// KEYCODE_BACK

		// The back key is reported as not handled (false) after ActivityManager.clearActivty; all
		// other keys fall through to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityManager.clearActivty();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
