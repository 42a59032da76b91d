package asia.proxure.keepdatatab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import asia.proxure.keepdatatab.util.CommPreferences;

/**
 * 起動画面。ランチャーからの起動と、LoginOtherAppLink（他アプリからのファイル）の起動を受け、
 * ログイン画面に進みます。
 */
public class SplashActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommPreferences sharePrefs = new CommPreferences(this);
		// A file from another app (VIEW or SEND) is staged in the upload folder and put in the copy
		// list before LoginView starts, which then keeps both; any other start gives the path "".
		String otherDataPath = LoginOtherAppLink.getPathByUri(getIntent(), getContentResolver(), sharePrefs.fromOtherAppLink());
		LoginOtherAppLink.getCopyFileByOtherApp(this, otherDataPath, (AppBean) getApplication());

		Intent intent = new Intent(this, LoginView.class);
		intent.putExtra("MODE", sharePrefs.loginMode());
		intent.putExtra("OTHER_APP_DATA", otherDataPath);
		startActivity(intent);
		finish();
	}
}
