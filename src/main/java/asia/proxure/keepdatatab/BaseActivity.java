/*
 * Base activity that logs each lifecycle step and registers every instance with ActivityManager
 * under its simple class name. On resume it checks whether the in-memory user id is empty, on any
 * screen other than CreateDeviceIdDialog. If it is empty, LoginView is started with the saved
 * login mode and the tracked stack is cleared. If not, the activity becomes
 * ActivityManager.currentActivity and HandleService is started, plus OfflineService when
 * AppCommon.OFFLINE is set, each only if not already running.
 */
package asia.proxure.keepdatatab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.keepdatatab.util.PrivateUtility;

/**
 * Activity基底クラス
 * 
 */
public class BaseActivity extends Activity {

	/**
	 * Appended to the simple class name to form each log tag, e.g. "AudioRecorder.class".
	 */
	private static final String LOG_TAG = ".class";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(this.getClass().getSimpleName() + LOG_TAG, "------------onCreate");
		// Subclasses look themselves up by the same simple class name when they call
		// ActivityManager.finishActivty.
		ActivityManager.addActivty(this.getClass().getSimpleName(), this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(this.getClass().getSimpleName() + LOG_TAG, "------------onStart");
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		String mClassName = this.getClass().getSimpleName();
		
		// ユーザIDが消去された場合(デバイスID作成画面以外)
		if ("".equals(AppCommon.getUserId()) && !"CreateDeviceIdDialog".equals(mClassName)) {
			Log.e(mClassName + LOG_TAG, "メモリデータはOSでクリアされた");

			Intent intent = new Intent(BaseActivity.this, LoginView.class);
			CommPreferences sharePrefs = new CommPreferences(this);
			intent.putExtra("MODE", sharePrefs.loginMode());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);	// remove all activity
			startActivity(intent);

			ActivityManager.clearActivty(); // スタック全削除
		} else {
			Log.i(mClassName + LOG_TAG, "------------onResume");
			// Set only on the normal path and cleared in onPause, so it is null while no base
			// activity is in the foreground.
			ActivityManager.currentActivity = this;

			// メインサービス起動
			PrivateUtility pUtility = new PrivateUtility(BaseActivity.this);
			// Checked by service class name so that resuming each screen does not send another
			// start request.
			if (!pUtility.isServiceStarted(HandleService.class.getName())) {
				Intent intent = new Intent(BaseActivity.this, HandleService.class);
				startService(intent);
			}

			// オフラインサービス起動
			if (AppCommon.OFFLINE && !pUtility.isServiceStarted(OfflineService.class.getName())) {
				Intent intent = new Intent(BaseActivity.this, OfflineService.class);
				startService(intent);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(this.getClass().getSimpleName() + LOG_TAG, "------------onPause");
		ActivityManager.currentActivity = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(this.getClass().getSimpleName() + LOG_TAG, "------------onStop");
		// Runs on every stop of any subclass, so the link component is enabled again whenever a
		// screen leaves the foreground.
		LoginOtherAppLink.setComponentEnabled(getApplicationContext(), true);	// 他アプリ連携を有効化
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(this.getClass().getSimpleName() + LOG_TAG, "------------onDestroy");
	}
}
