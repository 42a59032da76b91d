package asia.proxure.keepdatatab.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host side: Robolectric's own TabHost shadow fakes the tabs and starts no tab activity. This one
 * implements nothing, so the platform's TabHost runs and its LocalActivityManager starts each tab.
 */
@Implements(TabHost.class)
public class ShadowPlainTabHost extends ShadowViewGroup {
}
