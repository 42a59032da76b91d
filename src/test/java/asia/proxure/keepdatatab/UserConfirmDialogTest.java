package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import asia.proxure.keepdatatab.util.CommPreferences;

import jp.co.zalrotia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserConfirmDialogTest {

	/** Agreeing records the version (the manifest's versionCode) that LoginView checks before asking again, and answers OK. */
	@Test
	public void agreeingStoresTheVersion() {
		UserConfirmDialog dialog = Robolectric.buildActivity(UserConfirmDialog.class).setup().get();
		dialog.findViewById(R.id.btnAccept).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals("1", new CommPreferences(dialog).getAppVersionCode());
	}
}
