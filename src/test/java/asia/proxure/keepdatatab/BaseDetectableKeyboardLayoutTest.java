/*
 * A single Robolectric test gives a BaseDetectableKeyboardLayout a series of bounds and collects
 * its listener callbacks in order.
 */
package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseDetectableKeyboardLayoutTest {

	/**
	 * A height change beyond 100dp at the same width is the keyboard; a small one or a rotation
	 * is not.
	 */
	@Test
	public void keyboardFromHeightChange() {
		final List<String> events = new ArrayList<String>();
		BaseDetectableKeyboardLayout layout = new BaseDetectableKeyboardLayout(
				RuntimeEnvironment.getApplication(), null);
		layout.setKeyboardListener(new BaseDetectableKeyboardLayout.KeyboardListener() {
			@Override
			public void onKeyboardShown() {
				events.add("shown");
			}

			@Override
			public void onKeyboardHidden() {
				events.add("hidden");
			}
		});
		// Traced in pixels: the 1000 height is the base, and 950 drops only 50, so no event fires.
		// The drop to 600 fires shown, and the return to 1000 fires hidden. The width change to
		// 1000 is a rotation, so it fires nothing.
		layout.layout(0, 0, 800, 1000);
		layout.layout(0, 0, 800, 950);
		layout.layout(0, 0, 800, 600);
		layout.layout(0, 0, 800, 1000);
		layout.layout(0, 0, 1000, 600);
		assertEquals(Arrays.asList("shown", "hidden"), events);
	}
}
