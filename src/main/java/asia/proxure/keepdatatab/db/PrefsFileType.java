package asia.proxure.keepdatatab.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * ファイル種別ごとの既定アプリ
 *
 * One entry per suffix with its leading dot (".pdf"); the value is "<package name>:<app name>".
 * A package name holds no ':', so the app name is everything after the first one.
 */
public class PrefsFileType {

	private static final String PREFS_NAME = "FileTypeApp";

	private SharedPreferences prefs;

	public PrefsFileType(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean hasData() {
		return prefs.getAll().size() > 0;
	}

	public Map<String, ?> getAllData() {
		return prefs.getAll();
	}

	public boolean contains(String suffix) {
		return prefs.contains(suffix);
	}

	public String getAppName(String suffix) {
		String value = prefs.getString(suffix, "");
		return value.substring(value.indexOf(":") + 1);
	}

	/**
	 * @return パッケージ名。未登録なら ""
	 */
	public String getPakageName(String suffix) {
		String value = prefs.getString(suffix, "");
		int pos = value.indexOf(":");
		return pos < 0 ? value : value.substring(0, pos);
	}

	public void setAppInfo(String suffix, String packageName, String appName) {
		prefs.edit().putString(suffix, packageName + ":" + appName).commit();
	}

	public void remove(String suffix) {
		prefs.edit().remove(suffix).commit();
	}
}
