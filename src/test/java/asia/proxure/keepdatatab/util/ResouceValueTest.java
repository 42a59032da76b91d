package asia.proxure.keepdatatab.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResouceValueTest {

	/** The resource pipeline: aapt's package, pinned to R.java's ids, read by the app's code. */
	@Test
	public void rootNameResolvesThroughTheAppsResources() {
		assertEquals("Personal", ResouceValue.rootPersonal(RuntimeEnvironment.getApplication()));
	}
}
