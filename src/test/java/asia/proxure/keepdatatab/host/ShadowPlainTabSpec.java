package asia.proxure.keepdatatab.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host side: lets the platform's TabHost.TabSpec run in place of Robolectric's fake one. */
@Implements(TabHost.TabSpec.class)
public class ShadowPlainTabSpec {
}
