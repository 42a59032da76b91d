package asia.proxure.keepdatatab.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host side: Robolectric's WebView runs no JavaScript, so a page never calls the objects added for
 * it. This one keeps the last WebView that loaded a page, so that a test can play the page's part
 * through them.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
	private static WebView lastLoaded;

	@RealObject
	private WebView realView;

	public static WebView getLastLoaded() {
		return lastLoaded;
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		lastLoaded = realView;
	}

	@Resetter
	public static void reset() {
		ShadowWebView.reset();
		lastLoaded = null;
	}
}
