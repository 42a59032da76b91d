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
		String action = getIntent().getAction();
		String otherDataPath = "";
		// A file from another app is staged in the upload folder and put in the copy list before
		// LoginView starts, which then keeps both.
		if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) {
			otherDataPath = LoginOtherAppLink.getPathByUri(getIntent(), getContentResolver(), sharePrefs.fromOtherAppLink());
			LoginOtherAppLink.getCopyFileByOtherApp(this, otherDataPath, (AppBean) getApplication());
		}

		Intent intent = new Intent(this, LoginView.class);
		intent.putExtra("MODE", sharePrefs.loginMode());
		intent.putExtra("OTHER_APP_DATA", otherDataPath);
		startActivity(intent);
		finish();
	}
}
