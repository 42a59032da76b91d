package asia.proxure.keepdatatab.host;

import android.app.SearchManager;
import android.content.ComponentName;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * Host side: the system's search UI, which Activity.startSearch opens on a device and which sends
 * what the user types to the searchable activity as ACTION_SEARCH with the app's data. Here it
 * keeps the app's data of the last request, for a test to send that Intent.
 */
@Implements(SearchManager.class)
public class ShadowSearchUi extends ShadowSearchManager {
	public static Bundle appSearchData;

	@Implementation
	protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
			Bundle appSearchData, boolean globalSearch) {
		ShadowSearchUi.appSearchData = appSearchData;
	}

	@Resetter
	public static void reset() {
		appSearchData = null;
	}
}
