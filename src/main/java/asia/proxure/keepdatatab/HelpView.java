package asia.proxure.keepdatatab;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.ResouceValue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class HelpView extends BaseActivity {
	private ProgressDialog m_dlgProg;
	/**
	 * Created on the UI thread, so run_procFinished, posted from FileUnzipThread, runs there.
	 */
	final Handler m_notify_handler = new Handler();
	
	private WebView helpView = null;

	
	private String loadUrl = "";
	private String titleName = "";
	
	public HelpView() {
		m_dlgProg = null;
	}
	
	@Override
	public void onCreate(Bundle iBundle) {
		super.onCreate(iBundle);

		// Window custom title
		Window window = getWindow();
	    // The custom title feature has to be requested before setContentView.
	    window.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		helpView = new WebView(getApplicationContext());
		setContentView(helpView);

		//Intent data setting
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			// getString returns null for a missing extra; a null titleName leads to the
			// direct-load branch below.
			titleName = extras.getString("TITLE_NAME");
			loadUrl = extras.getString("LOAD_URL");
		}
		
		// header set up
		MyActionBar header = new MyActionBar(window);
		header.dispActionBar(ResouceValue.topHelp(), true);
		
		if (!(titleName == null || "".equals(titleName))) {
			header.setTitle(titleName);
		}
		
		header.setOnMenuClickListener(new MyActionBar.MenuClickListener() {
			
			@Override
			public void OnClick(View v) {
				displayOptionsMenu(v);
			}
		});

		helpView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		helpView.requestFocus();

		helpView.getSettings().setJavaScriptEnabled(true);
		helpView.getSettings().setSupportZoom(true);
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  

		// High density uses FAR, low uses CLOSE, and medium or any other density uses MEDIUM.
		switch(dm.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			helpView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			helpView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			break;
		case DisplayMetrics.DENSITY_LOW:
			helpView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			break;
		default:
			helpView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			break;
		}
		helpView.getSettings().setBuiltInZoomControls(true);
		helpView.getSettings().setUseWideViewPort(true);
		// Pages open at 50 percent, and links followed later switch to 65 in
		// shouldOverrideUrlLoading.
		helpView.setInitialScale(50);

		helpView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView arg0, String arg1, Bitmap arg2) {
				// Skips showing a dialog if the unzip dialog is still open, so only one dialog
				// exists at a time.
				if (m_dlgProg == null)
					m_dlgProg = ProgressDialog.show(HelpView.this, null, getString(ResouceValue.procLoad()), true, false);
			}

			@Override
			public void onPageFinished(WebView arg0, String arg1) {
				if (m_dlgProg != null) {
					m_dlgProg.dismiss();
					m_dlgProg = null;
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.setInitialScale(65);
				// The default result lets the WebView load the link itself.
				return super.shouldOverrideUrlLoading(view, url);
			}

		});
		
		// Takes the unzip path only when titleName is non-null and isEHtml accepts it.
		if (!(titleName == null || !FileTypeAnalyzer.isEHtml(titleName))) {
			if (m_dlgProg == null) {
				m_dlgProg = ProgressDialog.show(this, null, getString(ResouceValue.procLoad()), true, false);
			}
			// Here loadUrl is the archive path, and the thread replaces it with the extracted page
			// path.
			new FileUnzipThread().start();
		}
		else {
			helpView.loadUrl(loadUrl);
		}

	}
	
	
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		boolean bFlag = false;
		if (keyCoder == KeyEvent.KEYCODE_BACK) {
			if (helpView.canGoBack() && !helpView.getUrl().startsWith("file://")) 
				helpView.goBack();
			else 
				ActivityManager.finishActivty(this.getClass().getSimpleName(), this);
			bFlag = true;
		}
		return bFlag;
	}
	
	@Override
	public void onDestroy() {
		if (m_dlgProg != null) {
			m_dlgProg.dismiss();
			m_dlgProg = null;
		}
		super.onDestroy();
	}
	
	private void displayOptionsMenu(View v) {
		List<DialogItemBean> menuItems = new ArrayList<DialogItemBean>();
		DialogItemBean menuItem = new DialogItemBean();
		// Index 5 marks the close item, which onSelection checks below.
		menuItem.setIndex(5);
		// The ENET provider gets the close item without an icon.
		if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
			menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_revert));
		}
		menuItem.setItemName(getString(ResouceValue.btnComClose()));
		menuItems.add(menuItem);
		
		MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(this, v);
		popup.setmMenuItems(menuItems);
		popup.showPopupView();
		popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {
			
			@Override
			public void onSelection(int positon, long id) {
				if (menuItems.get(positon).getIndex() == 5) {
					ActivityManager.finishActivty(getClass().getSimpleName(), HelpView.this);
				}
			}
		});
	}
	
	private String unZip(File file) throws Exception {
		final int BUFFER = 10240;
		Enumeration<ZipEntry> enumration = null;
		ZipEntry entry = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		ZipFile zipFile = null;
		String htmlPath = "";
		// Base name of the archive, e.g. "guide.zip" gives "guide"; a title with no dot makes
		// lastIndexOf return -1 and substring throw, which FileUnzipThread turns into closing the
		// screen.
		String pathTemp = titleName.substring(0, titleName.lastIndexOf("."));

		try {
			
			AppBean appBean = (AppBean)getApplication();
			File destDir = new File(appBean.getPathTemp());
			String destPath = destDir.getCanonicalPath();
					
			// Entry names are decoded with the MS932 charset.
			zipFile = new ZipFile(file, "MS932");
			enumration = zipFile.getEntries();
			

			while(enumration.hasMoreElements()) {
				
				entry = enumration.nextElement();
				File newFile = new File(destDir, entry.getName());
				// Entries whose canonical path falls outside the temp folder, such as names
				// containing "../", are skipped and never written.
				if (!isInsideDir(destPath, newFile)) {
					continue;
				}

				if(entry.isDirectory()) {

					newFile.mkdirs();
					continue;
				}

				// For base "guide", "guide/guide.html" or "guide/guide.htm" always replaces the
				// result, so the later of the two wins, while "guide/index.html" or
				// "guide/index.htm" is used only if nothing was found yet.
				String val = pathTemp + "/" + pathTemp  + ".html";
				if (val.equals(entry.getName())) {
					htmlPath = newFile.getPath();
				}
				
				val = pathTemp + "/" + pathTemp  + ".htm";
				if (val.equals(entry.getName())) {
					htmlPath = newFile.getPath();
				}
				
				val = pathTemp + "/index.html";
				if (val.equals(entry.getName()) && "".equals(htmlPath)) {
					htmlPath = newFile.getPath();
				}
				
				val = pathTemp + "/index.htm";
				if (val.equals(entry.getName()) && "".equals(htmlPath)) {
					htmlPath = newFile.getPath();
				}
								
				// Reset so that finally closes only the streams opened for this entry.
				bis = null;
				bos = null;
				try {

					bis = new BufferedInputStream(zipFile.getInputStream(entry));
					
					// An entry's parent folder may not exist yet when no directory entry for it
					// came first.
					if (!newFile.getParentFile().exists()) {
						newFile.getParentFile().mkdirs();
					}
					bos = new BufferedOutputStream(new FileOutputStream(newFile));

					byte[] buf = new byte[BUFFER];
					
					int len;
					
					while ((len = bis.read(buf)) != -1) {
				        bos.write(buf, 0, len);
					}
					bos.flush();
					
				} catch (FileNotFoundException e) {
					// Rethrows after finally closes the streams, ending the whole extraction.
					throw e;
				} catch (IOException e) {
					throw e;
				} finally {
					if (bis != null) {
						try { bis.close();
						} catch (IOException e) { }
					}
					if (bos != null) {
						try { bos.close();
						} catch (IOException e) { }
					}
				}
			}
		}
		finally {
			if (zipFile != null) {
				try { zipFile.close();
				} catch (IOException ex) {}
			}
		}
		
		
		// Stays "" when no entry matched, and run_procFinished then closes the screen.
		return htmlPath;
	}

	private static boolean isInsideDir(String basePath, File file) throws IOException {
		String path = file.getCanonicalPath();
		// Adding the separator keeps "/data/tmp2/x" from matching base "/data/tmp".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}


	
	private class FileUnzipThread extends Thread {
		@Override
		public void run() {
			try {
				File file = new File(loadUrl);
				loadUrl = unZip(file);
				m_notify_handler.post(run_procFinished);
			}
			catch (Exception e) {
				// null tells run_procFinished that extraction failed.
				loadUrl = null;
				m_notify_handler.post(run_procFinished);
			}
		}
	}
	
	final Runnable run_procFinished = new Runnable() {
		@Override
		public void run() {
			if (loadUrl == null) {
				ActivityManager.finishActivty(this.getClass().getSimpleName(), HelpView.this);
			}
			else if (!"".equals(loadUrl)) {
				loadUrl = "file://" + loadUrl;
				helpView.loadUrl(loadUrl);
			}
			else {
				ActivityManager.finishActivty(this.getClass().getSimpleName(), HelpView.this);
			}
		}
	};
}
