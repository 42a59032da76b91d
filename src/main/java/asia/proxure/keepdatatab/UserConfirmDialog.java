package asia.proxure.keepdatatab;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.PrivateUtility;

import jp.co.zalrotia.R;

/**
 * 利用規約と個人情報の取扱いの同意画面。LoginView から結果付きで起動されます。
 * 同意すると今のバージョンを記録して RESULT_OK を返し、戻るキーで閉じると RESULT_CANCELED(0) のままです。
 */
public class UserConfirmDialog extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userconfirm);
		// A touch beside the dialog must not count as declining, which ends the app.
		setFinishOnTouchOutside(false);

		TextView tvMessage = (TextView) findViewById(R.id.tv_confirm_message);
		tvMessage.setText(getString(R.string.review_terms_of_usage) + "\n\n"
				+ getString(R.string.review_personal_confidential_info) + "\n\n"
				+ getString(R.string.disagree_personal_confidential_info));

		Button btnAccept = (Button) findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored version code keeps this screen away until the next update.
				new CommPreferences(UserConfirmDialog.this).setAppVersionCode(
						new PrivateUtility(UserConfirmDialog.this).getAppVersionCode());
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
