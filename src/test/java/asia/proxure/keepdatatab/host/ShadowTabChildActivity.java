package asia.proxure.keepdatatab.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host side: Robolectric's activity shadow answers getParent from a field of its own, which a
 * LocalActivityManager start never sets. A tab's activity gets the parent that the platform's
 * attach gave it, as on a device.
 */
@Implements(Activity.class)
public class ShadowTabChildActivity extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
