/*
 * Context-bound helpers: finding a running service by class name, emptying the cache folder,
 * deleting saved PDF drawing files from app-private storage, reading version data for a user
 * agent, and checking a file name with the error shown in a TextView.
 */
package asia.proxure.keepdatatab.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.widget.TextView;

import asia.proxure.keepdatatab.AppBean;

/**
 * Context を必要とする共通処理クラス
 */
public class PrivateUtility {

	private Context mContext;

	public PrivateUtility(Context context) {
		mContext = context;
	}

	/**
	 * サービスが起動中か
	 * @param serviceClassName サービスのクラス名（パッケージ付き）
	 */
	public boolean isServiceStarted(String serviceClassName) {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service the system reports; the match is on the
		// full class name, package included.
		for (RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClassName.equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * キャッシュフォルダの中身を削除
	 */
	public void deleteCacheFiles() {
		AppBean bean = (AppBean) mContext.getApplicationContext();
		Utility.deleteDirOrFiles(bean.getPathCacheFile());
	}

	/**
	 * 端末内に保存した PDF 描き情報（pdfdraw_*.info, see PdfEditorControl）を削除
	 */
	public void deletePdfWrite() {
		for (String fileName : mContext.fileList()) {
			// Only the app's private files (fileList) whose names start with the prefix are
			// deleted.
			if (fileName.startsWith(ConstUtils.PDF_FILE_NAME_PREFIX)) {
				mContext.deleteFile(fileName);
			}
		}
	}

	public String getAppVersion() {
		PackageInfo info = getPackageInfo();
		// Both version getters give "" when the package lookup fails.
		return info == null ? "" : info.versionName;
	}

	public String getAppVersionCode() {
		PackageInfo info = getPackageInfo();
		return info == null ? "" : String.valueOf(info.versionCode);
	}

	private PackageInfo getPackageInfo() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * "<package>/<version> (Android <release>; <model>)"
	 */
	public String getUserAgent() {
		return String.format("%s/%s (Android %s; %s)", mContext.getPackageName(), getAppVersion(),
				Build.VERSION.RELEASE, Build.MODEL);
	}

	/**
	 * ファイル名チェック。NG の場合は txtErrMsg にメッセージを表示
	 *
	 * The name before the extension must not be blank, no character of
	 * ConstUtils.FILE_NAME_LIMIT_CODE may appear, and the name must not end in ".".
	 */
	public boolean checkFileName(String fileName, TextView txtErrMsg) {
		int extPos = fileName.lastIndexOf(".");
		// Only the part before the last "." is checked for blanks: "report.txt" gives "report",
		// ".txt" gives "" and fails, a name without "." is checked whole.
		String baseName = (extPos < 0) ? fileName : fileName.substring(0, extPos);
		if ("".equals(Utility.trimSpace(baseName))) {
			txtErrMsg.setText(ResouceValue.fileNameBlankInt());
			return false;
		}
		// The characters are separated by single spaces; each is searched in the whole name,
		// extension included.
		for (String limit : ConstUtils.FILE_NAME_LIMIT_CODE.trim().split(" ")) {
			if (fileName.contains(limit)) {
				txtErrMsg.setText(ResouceValue.fileNameCheckMsg(mContext));
				return false;
			}
		}
		// "memo." passes the blank check with base "memo" but is refused here.
		if (fileName.endsWith(".")) {
			txtErrMsg.setText(ResouceValue.fileNameEndInt());
			return false;
		}
		return true;
	}
}
