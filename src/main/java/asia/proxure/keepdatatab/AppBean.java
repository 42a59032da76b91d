package asia.proxure.keepdatatab;

import android.app.Application;

import asia.proxure.keepdatatab.util.Log;
import asia.proxure.keepdatatab.util.Utility;

import java.io.File;

/**
 * Application-wide holder of storage paths, all built once in onCreate under the SD card root.
 */
public class AppBean extends Application {
	private String pathAppRoot;
	private String pathUpload;
	private String pathCacheFile;
	private String pathSend;
	private String pathTemp;
	private String pathOffline;
	private String folderMemo;
	private String folderPicture;
	private String folderAudio;
	private final String	LOG_TAG = "Applicationクラス";

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(LOG_TAG,"--- onCreate() in ---");
		// No separator is added before "BizCube", so the root depends on how getSDCardPath ends;
		// the subfolders add their own "/", e.g. root + "/Upload".
		this.pathAppRoot = Utility.getSDCardPath() + "BizCube";
		this.pathUpload = this.pathAppRoot + "/Upload";
		this.pathCacheFile = this.pathAppRoot + "/CacheFile";
		this.pathSend = this.pathAppRoot + "/send";
		this.pathTemp = this.pathAppRoot + "/temp";
		this.pathOffline = this.pathAppRoot + "/Offline";
		this.folderMemo = "Memo";
		this.folderPicture = "Photos";
		this.folderAudio = "Recorder";
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.v(LOG_TAG,"--- onTerminate() in ---");
	}

	public String getPathAppRoot() {
		return pathAppRoot;
	}

	/**
	 * Derived paths are not rebuilt here; they keep the root set in onCreate.
	 */
	public void setPathAppRoot(String pathAppRoot) {
		this.pathAppRoot = pathAppRoot;
	}

	public String getPathUpload() {
		// Only the upload folder is created on demand, and the path is returned even if mkdirs
		// fails.
		try {
			File ubFile = new File(this.pathUpload);
			if (!ubFile.exists()) {
				ubFile.mkdirs();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG,"フォルダ作成失敗："+ e.getMessage());
		}
		return pathUpload;
	}

	public String getPathCacheFile() {
		return pathCacheFile;
	}

	public String getPathSend() {
		return pathSend;
	}

	public String getPathTemp() {
		return pathTemp;
	}

	public void setPathOffline(String pathOffline) {
		this.pathOffline = pathOffline;
	}

	public String getPathOffline() {
		return pathOffline;
	}

	public String getPathOfflineFav() {
		// Built from the current pathOffline, so setPathOffline also moves this, e.g.
		// "<offline>/.Favorite.".
		return pathOffline + "/.Favorite.";
	}

	public String getFolderMemo() {
		return folderMemo;
	}

	public String getFolderPicture() {
		return folderPicture;
	}

	public String getFolderAudio() {
		return folderAudio;
	}

}
