/*
 * Opens the memo screen directly in MEMO_LIST_ID mode and saves with the editor untouched. The
 * empty memo is refused with the bindermemo_memo_null toast, and the activity is not finishing.
 */
package asia.proxure.keepdatatab.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import asia.proxure.keepdatatab.AppHost;
import asia.proxure.keepdatatab.util.ConstUtils;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BinderMemoViewActivityTest {

	@Rule
	public AppHost host = new AppHost();

	/** An empty memo is not saved: a message, and the screen stays. */
	@Test
	public void emptyMemoIsNotSaved() {
		host.signIn();
		Intent intent = new Intent(host.app, BinderMemoViewActivity.class).putExtra("MODE_TYPE", ConstUtils.MEMO_LIST_ID);
		BinderMemoViewActivity memo = Robolectric.buildActivity(BinderMemoViewActivity.class, intent).setup().get();
		// Save comes from the options menu, as in the binder tests, while the text is still empty.
		AppHost.menu(memo, R.string.btn_com_save);
		assertEquals(memo.getString(R.string.bindermemo_memo_null), ShadowToast.getTextOfLatestToast());
		assertFalse(memo.isFinishing());
	}
}
