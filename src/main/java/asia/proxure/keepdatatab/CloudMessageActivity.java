/*
 * Shows the stored notice text from CommPreferences in a custom-title window, with the notice time
 * in the title when one is stored. Opening it also cancels the matching status-bar notification.
 * The close button and the back key both finish the screen through ActivityManager.
 */
package asia.proxure.keepdatatab;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.Utility;

import jp.co.zalrotia.R;

public class CloudMessageActivity extends BaseActivity{

	private String mClassName = "CloudMessageActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// カスタムタイトルを使用する
		Window w = getWindow();
		w.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.cloud_message);

		MyActionBar actionBar = new MyActionBar(w);
		actionBar.dispActionBar(R.string.top_cloudmssage, false);

		// クラス名を取得
		mClassName = getClass().getSimpleName();
		CommPreferences sharePrefs = new CommPreferences(this);
		// An empty converted date leaves the default action-bar title in place.
		String infoDate = Utility.convDate(sharePrefs.getInformationDate(), "yyyy-MM-dd HH:mm");
		if (!"".equals(infoDate)) {
			actionBar.setTitle(getString(R.string.notification_title, infoDate));
		}

		// 閉じるボタンを押した時の処理
		Button btnClose = (Button)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ActivityManager.finishActivty(mClassName, CloudMessageActivity.this);
			}
		});

		TextView tvMsg = (TextView)findViewById(R.id.tv_cloud_message);
		// With no stored notice, a fixed "none" string resource is shown instead.
		if ("".equals(sharePrefs.getInformation())) {
			tvMsg.setText(R.string.login_notify_none);
		} else {
			tvMsg.setText(sharePrefs.getInformation());
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification once the message is on screen.
		notificationManager.cancel(HandleBootReceiver.ID_MSG_NOTIFY);
	}

	// 戻るボタンが押されたとき
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// バックキーの場合
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			ActivityManager.finishActivty(mClassName, this);
			// The screen is finished through ActivityManager, and false is returned instead of
			// passing the key to the default handling.
			return false;

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
