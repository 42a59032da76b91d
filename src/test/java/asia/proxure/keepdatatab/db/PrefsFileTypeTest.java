package asia.proxure.keepdatatab.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsFileTypeTest {

	/** The default app of a suffix: its package is launched, its name shown, and it can be cleared. */
	@Test
	public void defaultAppPerSuffix() {
		PrefsFileType prefs = new PrefsFileType(RuntimeEnvironment.getApplication());
		prefs.setAppInfo(".pdf", "com.example.viewer", "Viewer: Pro");
		assertEquals("com.example.viewer", prefs.getPakageName(".pdf"));
		assertEquals("Viewer: Pro", prefs.getAppName(".pdf"));
		assertEquals("", prefs.getPakageName(".txt"));
		prefs.remove(".pdf");
		assertFalse(prefs.hasData());
	}
}
