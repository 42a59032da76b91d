package asia.proxure.keepdatatab;

import android.app.Activity;

import asia.proxure.keepdatatab.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Process-wide static registry of running activities, keyed by names chosen by callers.
 */
public class ActivityManager {
	private static Map<String,Activity>	runActivty	= null;
	public static Activity	LoginActivity		= null;
	public static Activity	currentActivity		= null;
	public final static String ACT_DEVICE_DLG	= "CreateDeviceIdDialog";

	/**
	 *アクティビティーを追加
	 */
	public static void addActivty(String key,Activity activty) {
		// The map is created on first add, so remove and clear do nothing until then.
		if (runActivty == null) {
			runActivty = new HashMap<String, Activity>();
		}
		// Adding under an existing key replaces the earlier activity without finishing it.
		runActivty.put(key, activty);
	}

	/**
	 *アクティビティーを削除（終了処理はしない）
	 */
	public static void removeActivty(String key) {
		if (runActivty != null) {
			runActivty.remove(key);
		}
	}

	/**
	 *アクティビティーを終了して削除
	 */
	public static void finishActivty(String key,Activity activity) {
		// A null activity skips finish, but its key is still removed.
		if (activity != null) activity.finish();
		if (runActivty != null) {
			runActivty.remove(key);
		}
		Log.e("finishActivty",key);
		Log.e("runActivty",String.valueOf(runActivty));
	}

	/**
	 *すべてのアクティビティーを終了
	 */
	public static void clearActivty() {
		if (runActivty != null) {
			Log.e("runActivty",runActivty.toString());
			Iterator<Map.Entry<String, Activity>> it = runActivty.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, Activity> entry = it.next();
				Activity running = entry.getValue();
				running.finish();
			}
			// Entries are dropped only after every registered activity has been asked to finish.
			runActivty.clear();
			Log.e("runActivty",runActivty.toString());
		}
	}
	
	private static String packageNameOther		= null;
	public static boolean isEnterNewApp			= false;

	public static String getPackageNameOther() {
		return packageNameOther;
	}

	public static void setPackageNameOther(String packageName) {
		ActivityManager.packageNameOther = packageName;
	}


}
