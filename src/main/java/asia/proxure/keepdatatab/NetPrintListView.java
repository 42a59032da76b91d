/*
 * Shows the user's network print list from the login server in a WebView. loadWebHtml checks the
 * network, builds the list address with the stored authorization as a UserKey query parameter,
 * enables JavaScript and loads the page under a progress dialog. Links that stay on the same https
 * host and port are reloaded with UserKey appended. The progress dialog closes when a page
 * finishes loading.
 */
package asia.proxure.keepdatatab;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import asia.proxure.keepdatatab.util.CommPreferences;

import jp.co.zalrotia.R;

public class NetPrintListView extends BaseActivity {

	private WebView webview;
	private ProgressDialog m_dlgProg = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window w = getWindow();
		// The custom title must be requested before setContentView for MyActionBar.dispActionBar
		// to install its layout.
		w.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.netprintlistview);
		MyActionBar myAction = new MyActionBar(w);
		// isAccFlag is false, so the menu item keeps its layout visibility.
		myAction.dispActionBar(R.string.set_netprint, false);
		webview = (WebView) findViewById(R.id.webview_setnetprint);
		loadWebHtml();
	}

	private void loadWebHtml() {
		if (!CommShowDialog.isNetworkConnected(this)) {
			CommShowDialog.netWorkDialog(this);
		} else {
			try {
				CommPreferences sharePrefs = new CommPreferences(this);
				final String auth = sharePrefs.getAuthorization();
				final String serverHost = sharePrefs.getLoginServerIp();
				final String serverPort = String.valueOf(sharePrefs
						.getLoginServerPort());
				String url = "https://" + sharePrefs.getLoginServerIp()
						+ ":" + sharePrefs.getLoginServerPort()
						+ "/Web/NetPrint/InfoListSmart.jsp?UserKey=" + auth;
				webview.getSettings().setJavaScriptEnabled(true);
				webview.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// Same-server links are loaded here with the key appended, adding "&" when
						// the link already has a query and "?" otherwise. Returning false lets the
						// WebView load any other link itself.
						if (isServerUrl(url, serverHost, serverPort)) {
							view.loadUrl(url + (url.indexOf('?') >= 0 ? "&" : "?")
									+ "UserKey=" + auth);
							return true;
						}
						return false;
					}
					@Override
					public void onPageFinished(WebView view, String url) {
						if (m_dlgProg != null) {
							m_dlgProg.dismiss();
							m_dlgProg = null;
						}
					}
				});
				webview.setWebChromeClient(new WebChromeClient() {
					@Override
					public boolean onJsAlert(WebView view, String url,
							String message, JsResult result) {
						return super.onJsAlert(view, url, message, result);
					}
				});
				// Passing true also discards cached files on disk, so the list is fetched again
				// from the server.
				webview.clearCache(true);
				webview.loadUrl(url);
				if (m_dlgProg == null) {
					// The dialog is not cancelable and is only dismissed by onPageFinished.
					m_dlgProg = ProgressDialog.show(this, null,
							getString(R.string.proc_net), true, false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private static boolean isServerUrl(String url, String host, String port) {
		Uri uri = Uri.parse(url);
		if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
				|| !uri.getHost().equalsIgnoreCase(host)) {
			return false;
		}
		int p = uri.getPort() == -1 ? 443 : uri.getPort();
		return String.valueOf(p).equals(port);
	}
}
