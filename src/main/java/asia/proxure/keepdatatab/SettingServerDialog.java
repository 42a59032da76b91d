/*
 * Activity shown as a dialog for editing the login server, service server and proxy connection
 * settings. onCreate loads the stored SettingTb from DataBaseConfig, and diaplaySettingInfo copies
 * it into the fields and wires the proxy checkbox. The Save handler reads every field back into a
 * new SettingTb, writes it with updateServer and closes; Cancel closes without writing. Ports are
 * held as int, and 0 stands for an empty field in both directions.
 */
package asia.proxure.keepdatatab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;

import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.AppCommon;

import jp.co.zalrotia.R;

public class SettingServerDialog extends Activity {
	/**
	 * Settings read once in onCreate and used only to fill the fields; the Save path builds a
	 * fresh object instead of changing this one.
	 */
	private DTBean.SettingTb settingInfo;
	private EditText etLoginServerIp;
	private EditText etLoginServerPort;
	private EditText etServerIp;
	private EditText etServerPort;
	private CheckBox useProxy;
	private EditText etProxyServerIp;
	private EditText etProxyServerPort;
	private EditText etProxyId;
	private EditText etProxyPassword;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Window w = getWindow();
		
		//Dialogのボーダー設定
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		// requestFeature must come before setContentView, and the left icon drawable is set only
		// after both the feature is requested and the content exists.
		setContentView(R.layout.setting_server);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.titleicon);
		// setFinishOnTouchOutside exists from API 11 on; on older versions the call is skipped.
		if (Build.VERSION.SDK_INT >= 11) {
			//Dialog外がクリックされた際に消すかの指定
			setFinishOnTouchOutside(false);
		}
		
		DataBaseConfig dbConfig = new DataBaseConfig(this);
		// Must be loaded before diaplaySettingInfo, which reads every value it shows from
		// settingInfo.
		settingInfo = dbConfig.getSettingInfo();
		//表示設定
		diaplaySettingInfo();
		
	    Button btnSave = (Button) findViewById(R.id.btnSave);
	    btnSave.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		//設定値の取得
	    		DTBean.SettingTb setting = new DTBean.SettingTb();
	    		String serverIp = etLoginServerIp.getText().toString();
	    		setting.setLoginServerIp(serverIp);
	    		String serverPort = etLoginServerPort.getText().toString();
	    		// Empty text becomes port 0, the same value diaplaySettingInfo turns back into an
	    		// empty field; a blank login port saves as 0 and reopens blank.
	    		if (!"".equals(serverPort)) {
	    			setting.setLoginServerPort(Integer.parseInt(serverPort));
	    		} else {
	    			setting.setLoginServerPort(0);
	    		}
	    		serverIp = etServerIp.getText().toString();
	    		setting.setServerIp(serverIp);
	    		serverPort = etServerPort.getText().toString();
	    		if (!"".equals(serverPort)) {
	    			setting.setServerPort(Integer.parseInt(serverPort));
	    		} else {
	    			setting.setServerPort(0);
	    		}
	    		boolean isChecked = useProxy.isChecked();
	    		// The checkbox is stored as an int flag: 1 when checked, 0 otherwise.
	    		setting.setUseProxy(isChecked ? 1 : 0);
	    		// Proxy values are written even though their table is hidden, so they keep
	    		// whatever was loaded into the fields.
	    		String proxyServerIp = etProxyServerIp.getText().toString();
	    		setting.setProxyServerIp(proxyServerIp);
	    		String proxyServerPort = etProxyServerPort.getText().toString();
	    		if (!"".equals(proxyServerPort)) {
	    			setting.setProxyServerPort(Integer.parseInt(proxyServerPort));
	    		} else {
	    			setting.setProxyServerPort(0);
	    		}
	    		setting.setProxyUId(etProxyId.getText().toString());
	    		setting.setProxyPsw(etProxyPassword.getText().toString());
	    		DataBaseConfig dbConfig = new DataBaseConfig(SettingServerDialog.this);
	    		dbConfig.updateServer(setting, true);
				finish();
	        }
	      });
	    
	    Button btnCancel = (Button) findViewById(R.id.btnCancel);
	    btnCancel.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
				finish();
	        }
	      });
	}
	
	/**
	 * Fills each field from settingInfo and sets visibility: the connection table is hidden when
	 * AppCommon.dispServerInfo() returns 1, and the proxy table is always hidden, though its
	 * fields are still filled so Save writes the loaded proxy values back.
	 */
	private void diaplaySettingInfo() {
		//サーバー情報表示制御
		if(AppCommon.dispServerInfo() == 1) {
			TableLayout llConnectInfo = (TableLayout) findViewById(R.id.llConnectInfo);
			llConnectInfo.setVisibility(View.GONE);
		}
    	//HOSTサーバーアドレス
		etLoginServerIp = (EditText) findViewById(R.id.editLoginServerIp);
		etLoginServerIp.setText(settingInfo.getLoginServerIp());
    	//HOSTサーバーポート
		etLoginServerPort = (EditText) findViewById(R.id.editLoginServerPort);
    	// A stored port of 0 is shown as an empty field rather than as "0".
    	if (settingInfo.getLoginServerPort() != 0) {
    		String strLoginServerPort = String.valueOf(settingInfo.getLoginServerPort());
    		etLoginServerPort.setText(strLoginServerPort);
    	} else {
    		etLoginServerPort.setText("");
    	}
    	//サービスサーバーアドレス
		etServerIp = (EditText) findViewById(R.id.editServerIp);
		etServerIp.setText(settingInfo.getServerIp());
    	//サービスサーバーポート
		etServerPort = (EditText) findViewById(R.id.editServerPort);
    	if (settingInfo.getServerPort() != 0) {
    		String strServerPort = String.valueOf(settingInfo.getServerPort());
    		etServerPort.setText(strServerPort);
    	} else {
    		etServerPort.setText("");
    	}
		//プロキシ情報は常に非表示
		TableLayout tlIpInfo = (TableLayout) findViewById(R.id.tlIpInfo);
		tlIpInfo.setVisibility(View.GONE);
    	//プロキシ
		useProxy = (CheckBox) findViewById(R.id.useProxy);
    	useProxy.setChecked(settingInfo.isUseProxy());
		// The listener refers to the proxy EditText fields, which are assigned further down; this
		// works because a click can only arrive after this method has returned.
		useProxy.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
				if (!useProxy.isChecked()) {
		    		etProxyServerIp.setEnabled(false);
		    		etProxyServerIp.setFocusableInTouchMode(false);
		    		etProxyServerPort.setEnabled(false);
		    		etProxyServerPort.setFocusableInTouchMode(false);
		    		etProxyId.setEnabled(false);
		    		etProxyId.setFocusableInTouchMode(false);
		    		etProxyPassword.setEnabled(false);
		    		etProxyPassword.setFocusableInTouchMode(false);
    			} else {
		    		etProxyServerIp.setEnabled(true);
		    		etProxyServerIp.setFocusableInTouchMode(true);
		    		etProxyServerPort.setEnabled(true);
		    		etProxyServerPort.setFocusableInTouchMode(true);
		    		etProxyId.setEnabled(true);
		    		etProxyId.setFocusableInTouchMode(true);
		    		etProxyPassword.setEnabled(true);
		    		etProxyPassword.setFocusableInTouchMode(true);
    			}
    		}
    	});
    	//プロキシサーバーアドレス
		etProxyServerIp = (EditText) findViewById(R.id.editProxyServerIp);
		etProxyServerIp.setText(settingInfo.getProxyServerIp());
    	//プロキシサーバーポート
		etProxyServerPort = (EditText) findViewById(R.id.editProxyServerPort);
    	if (settingInfo.getProxyServerPort() != 0) {
    		String strProxyPort = String.valueOf(settingInfo.getProxyServerPort());
    		etProxyServerPort.setText(strProxyPort);
    	} else {
    		etProxyServerPort.setText("");
    	}
    	//プロキシユーザーID
		etProxyId = (EditText) findViewById(R.id.editProxyId);
		etProxyId.setText(settingInfo.getProxyUId());
    	//プロキシパスワード
		etProxyPassword = (EditText) findViewById(R.id.editProxyPass);
		etProxyPassword.setText(settingInfo.getProxyPsw());
		// Applies the initial disabled state once all four proxy fields exist, matching what the
		// listener does for an unchecked box.
		if (!useProxy.isChecked()) {
    		etProxyServerIp.setEnabled(false);
    		etProxyServerIp.setFocusableInTouchMode(false);
    		etProxyServerPort.setEnabled(false);
    		etProxyServerPort.setFocusableInTouchMode(false);
    		etProxyId.setEnabled(false);
    		etProxyId.setFocusableInTouchMode(false);
    		etProxyPassword.setEnabled(false);
    		etProxyPassword.setFocusableInTouchMode(false);
		}
	}

	@Override
	public void onDestroy(){		
		super.onDestroy();

	}
}
