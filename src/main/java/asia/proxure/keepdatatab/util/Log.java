package asia.proxure.keepdatatab.util;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ログ出力クラス
 *
 * Hands i/d/e/v on to android.util.Log while the switch set by setEnable is on. et is written
 * whatever the switch says. The request log (setSbLog/addLogValue/logToFile) is kept and written
 * to "<SD card>/BizCube/BizCube.log" only when AppCommon.LOG_OUTPUT is true.
 */
public class Log {

	/** i/d/e/v を出力するか */
	private static boolean isEnable = true;

	/** 通信ログ */
	private static StringBuffer sbLog = new StringBuffer();

	public static void setEnable(boolean enable) {
		isEnable = enable;
	}

	public static void i(String tag, String msg) {
		print(android.util.Log.INFO, tag, msg);
	}

	public static void d(String tag, String msg) {
		print(android.util.Log.DEBUG, tag, msg);
	}

	public static void e(String tag, String msg) {
		print(android.util.Log.ERROR, tag, msg);
	}

	public static void v(String tag, String msg) {
		print(android.util.Log.VERBOSE, tag, msg);
	}

	private static void print(int priority, String tag, String msg) {
		if (isEnable) {
			android.util.Log.println(priority, tag, msg);
		}
	}

	/**
	 * Error level, written even while the switch is off.
	 */
	public static void et(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	/**
	 * Starts a new request log. addLogValue also works without it, on the buffer left from the
	 * last request.
	 */
	public static void setSbLog(StringBuffer sb) {
		sbLog = sb;
	}

	public static void addLogValue(String value) {
		if (AppCommon.LOG_OUTPUT) {
			sbLog.append(value);
		}
	}

	/**
	 * Appends the request log to the log file and empties it.
	 */
	public static void logToFile() {
		if (!AppCommon.LOG_OUTPUT || !Utility.hasSDCard()) {
			return;
		}
		String path = Utility.getSDCardPath() + AppCommon.ROOT_NAME + "/" + AppCommon.LOG_NAME + ".log";
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path, true);
			out.write(sbLog.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			android.util.Log.e(AppCommon.LOG_NAME, "logToFile: " + e.getMessage());
		} finally {
			sbLog.setLength(0);
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
