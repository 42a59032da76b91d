/*
 * Checks, under Robolectric, that the ResouceValue helpers build their texts from the app's string
 * resources. One test reads a fixed label; the other checks that each format string shows the
 * argument passed in or a named fragment string.
 */
package asia.proxure.keepdatatab.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import jp.co.zalrotia.R;

@RunWith(RobolectricTestRunner.class)
public class ResouceValueTest {

	/** The resource pipeline: aapt's package, pinned to R.java's ids, read by the app's code. */
	@Test
	public void rootNameResolvesThroughTheAppsResources() {
		// Fails if the resource id the app's code reads no longer leads to this text.
		assertEquals("Personal", ResouceValue.rootPersonal(RuntimeEnvironment.getApplication()));
	}

	/** Each format string takes the arguments its method passes and shows them. */
	@Test
	public void formattedTextsShowTheirArguments() {
		Context c = RuntimeEnvironment.getApplication();
		assertShows(ResouceValue.favoriteFileName(c, "report.pdf"), "report.pdf");
		assertShows(ResouceValue.addressNotFound(c, "1 Main Street"), "1 Main Street");
		// Both values of the flag are checked, so every text the method can produce must show the
		// user's name.
		assertShows(ResouceValue.filesLock409(c, true, "Sato"), "Sato");
		assertShows(ResouceValue.filesLock409(c, false, "Sato"), "Sato");
		assertShows(ResouceValue.dlgTitleUpFolder(c, "Docs"), "Docs");
		assertShows(ResouceValue.getGuideMessage(c, "12,0,0,0,0,0"), "12");
		// These compare against fragment strings read from the same resources, so a changed
		// fragment text does not break the check.
		assertShows(ResouceValue.fileNotFound(c, true), c.getString(R.string.files_action_prefix));
		assertShows(ResouceValue.copyingConflict(c, false), c.getString(R.string.file_action_prefix));
		assertShows(ResouceValue.copyingConflict(c, true, 2), c.getString(R.string.action_deleted));
		assertShows(ResouceValue.uploadOversize(c), c.getString(R.string.action_upload));
		assertShows(ResouceValue.fileDelTitle(c), c.getString(R.string.type_file));
		String lock = c.getString(R.string.lock_param);
		assertShows(ResouceValue.popMenuDisplay(c, true), lock);
		assertShows(ResouceValue.popMenuEdit(c, true), lock);
		assertShows(ResouceValue.popMenuPlay(c, true), lock);
	}

	/**
	 * The whole built text is the failure message, so a failing check shows what was produced.
	 */
	private static void assertShows(String text, String part) {
		assertTrue(text, text.contains(part));
	}
}
