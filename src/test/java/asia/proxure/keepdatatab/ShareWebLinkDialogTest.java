/*
 * Checks ShareWebLinkDialog's days field alone, built straight from an Intent naming one file,
 * without TabMain or any server request.
 */
package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import jp.co.zalrotia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareWebLinkDialogTest {

	/** Days start at the server's initial value; more days than its maximum are refused before any request. */
	@Test
	public void daysPastTheMaximumAreRefused() {
		ShareWebLinkDialog dialog = Robolectric.buildActivity(ShareWebLinkDialog.class,
				new Intent().putExtra("FILES_KEY", "/FILE/k1")).create().get();
		EditText etTime = (EditText) dialog.findViewById(R.id.etTime);
		// 1 is the days value the field starts from.
		assertEquals("1", etTime.getText().toString());

		etTime.setText("91");
		dialog.findViewById(R.id.btnDoShareLink).performClick();
		// 91 is one past the 90-day maximum, so the toast names the allowed range.
		assertEquals("Enter the days the link is valid, from 1 to 90.", ShadowToast.getTextOfLatestToast());
		// No dialog opens, so no link request was started.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
