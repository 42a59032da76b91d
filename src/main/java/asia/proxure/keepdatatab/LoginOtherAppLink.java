/*
 * Brings a file shared by another app into the upload folder and queues it for copying.
 * setComponentEnabled turns this launch entry point on or off. getPathByUri turns an incoming VIEW
 * or SEND intent into a file-system path. getCopyFileByOtherApp copies that file and hands a
 * one-item list to FilesCopyThread. Files inside the app's own data directory are refused unless
 * they are in the cache folder.
 */
package asia.proxure.keepdatatab;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// 外部アプリからファイルを取り込む処理を定義する。

public class LoginOtherAppLink extends SplashActivity {
	// 機能： 外部アプリからの起動用コンポーネントを有効化／無効化する。
	public static void setComponentEnabled(Context mContext, boolean fromOtherAppLink) {
		// DONT_KILL_APP keeps the running process alive while the component's enabled state
		// changes; once disabled, the system no longer starts it from its intent filters.
		PackageManager pm = mContext.getPackageManager();
		if(fromOtherAppLink)
		{
			// 有効化
			pm.setComponentEnabledSetting(new ComponentName(mContext, LoginOtherAppLink.class),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		}
		else
		{
			// 無効化
			pm.setComponentEnabledSetting(new ComponentName(mContext, LoginOtherAppLink.class),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		}
	} 

	/**
	 * Actions other than VIEW and SEND leave uri null, so the result is an empty string. Any
	 * exception is printed, and the method returns whatever path was set before it.
	 */
	public static String getPathByUri(Intent mIntent, ContentResolver contentResolver, boolean linkOtherApp) {
		String action = mIntent.getAction();
		Uri uri = null;
		if(Intent.ACTION_VIEW.equals(action)) {
			uri = mIntent.getData();
		}
		else if(Intent.ACTION_SEND.equals(action)) {
			uri = (Uri) mIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		String path = "";
		if (uri == null){
			path = "";
			return path;
		}
		String strUri = uri.toString();
		try {
			// Only the text of the URI is checked: "file..." uses the URI path, "content..." reads
			// the "_data" column of the first row, and any other scheme, or a query with no rows,
			// yields "".
			if(strUri.startsWith("file")) {
				path = uri.getPath();
			} else if(strUri.startsWith("content")) {
				Cursor cursor = contentResolver.query(uri, null, null, null, null);
				try {
					if (cursor.moveToFirst()) {
						path = cursor.getString(cursor.getColumnIndex("_data"));
					}
				} finally {
					cursor.close();
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return path;
	}

	/**
	 *  other appからファイルコピーの処理を行う
	 * 
	 * @param otherDataPath 　 共有ファイルパス
	 * @param bean 
	 */
	public static void getCopyFileByOtherApp(Context context, String otherDataPath, AppBean bean) {
		// An empty path, as getPathByUri returns on failure, means there is nothing to copy.
		if(("").equals(otherDataPath))
			return;

		try {
			// Canonical paths resolve ".." parts and symbolic links, so the directory checks
			// compare real locations.
			String canonicalPath = new File(otherDataPath).getCanonicalPath();
			boolean isCacheData = isInside(canonicalPath, new File(bean.getPathCacheFile()).getCanonicalPath());
			if (!isCacheData && isInside(canonicalPath,
					new File(context.getApplicationInfo().dataDir).getCanonicalPath())) {
				return;
			}
			// The name is taken after the last "/": for "/sdcard/a/b.pdf" it is "b.pdf".
			String fileName = otherDataPath.substring(otherDataPath.lastIndexOf("/") + 1);
			if (isCacheData) {
				//１．CACHEデータの場合　
				//　キャッシュDBから元のファイル名を取得
				DataBaseConfig dbConfig = new DataBaseConfig(context);
				// Cached files are stored under another name, so the original one is looked up; if
				// the lookup gives "", the name from the path is kept.
				fileName = dbConfig.getCacheFileName(otherDataPath);
				if (("").equals(fileName)){
					fileName = otherDataPath.substring(otherDataPath.lastIndexOf("/") + 1);
				}
			} //共有フォルダ内のファイルは、そのファイル名で配置
			String dstFolderPath = bean.getPathUpload();
			Utility.copyTransfer(otherDataPath, dstFolderPath + "/" +
					fileName);

			List<PictureFolderStatus> copyList = new ArrayList<PictureFolderStatus>();
			PictureFolderStatus copyData = new PictureFolderStatus();
			copyData.setFullPath(dstFolderPath + "/" + fileName);
			copyData.setName(fileName);
			copyData.setLocal(true);
			copyList.add(copyData);
			// An IOException raised before this point ends the method, so no copy list is
			// registered.
			FilesCopyThread.setCopyList(copyList);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static boolean isInside(String path, String dir) {
		// The separator is appended so that a directory "/x/app" matches "/x/app/f" but not
		// "/x/appdata/f"; the directory itself also counts as inside.
		String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
		return path.equals(dir) || path.startsWith(prefix);
	}		
}
