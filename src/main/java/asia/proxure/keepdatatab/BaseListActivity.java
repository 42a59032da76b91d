/*
 * ListActivity counterpart of BaseActivity, with the same lifecycle logging, ActivityManager
 * registration, empty-user-id redirect to LoginView and service start on resume. Its code mirrors
 * BaseActivity step for step, so the two only stay consistent when they are edited together. The
 * redirect skips CreateDeviceIdDialog in the same way, and onPause clears
 * ActivityManager.currentActivity just as the activity version does.
 */
package asia.proxure.keepdatatab;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;

import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.keepdatatab.util.PrivateUtility;

/**
 * ListActivity基底クラス
 * 
 */
public class BaseListActivity extends ListActivity {

	private static final String LOG_TAG = ".class";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(this.getClass().getSimpleName() + LOG_TAG, "------------onCreate");
		// Registered under the simple class name, the key later used to finish or clear this
		// screen.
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

			Intent intent = new Intent(BaseListActivity.this, LoginView.class);
			CommPreferences sharePrefs = new CommPreferences(this);
			intent.putExtra("MODE", sharePrefs.loginMode());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);	// remove all activity
			startActivity(intent);

			ActivityManager.clearActivty(); // スタック全削除
		} else {
			Log.i(mClassName + LOG_TAG, "------------onResume");
			// Only set when the user id is present; onPause resets it to null.
			ActivityManager.currentActivity = this;

			// メインサービス起動
			PrivateUtility pUtility = new PrivateUtility(BaseListActivity.this);
			// Started only when not already running, so moving between list and plain screens does
			// not duplicate the start request.
			if (!pUtility.isServiceStarted(HandleService.class.getName())) {
				Intent intent = new Intent(BaseListActivity.this, HandleService.class);
				startService(intent);
			}

			// オフラインサービス起動
			if(AppCommon.OFFLINE && !pUtility.isServiceStarted(OfflineService.class.getName())) {
				Intent intent = new Intent(BaseListActivity.this, OfflineService.class);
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
		LoginOtherAppLink.setComponentEnabled(getApplicationContext(), true);	// 他アプリ連携を有効化
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(this.getClass().getSimpleName() + LOG_TAG, "------------onDestroy");
	}
}
