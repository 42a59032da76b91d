package asia.proxure.keepdatatab.util;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import asia.proxure.keepdatatab.AppBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 共通処理クラス
 *
 * Formats the server relies on:
 * - dates sent and parsed as server dates are RFC 1123 in GMT, "EEE, dd MMM yyyy HH:mm:ss GMT"
 *   (getGMTDate, getCurrentGMTDate, convDate, convChatDate);
 * - dated folders are "yyyy/MM/dd" (getDatePath()) and "yyyy/MM" (getDatePath(false));
 * - chat paths are prefix + room + "/.CHAT." [+ "/" + yyyy [+ "/" + MM]]; without year and
 *   month given, the current month's folder (getChatRequestPath);
 * - pathUrlEncode percent-encodes the UTF-8 bytes of everything but A-Z a-z 0-9 - _ . ~ and
 *   / ? = &amp;, so the server percent-decodes path and query values once;
 * - encodeALLString / decodeALLString are URL encoding in UTF-8 (java.net.URLEncoder, with "*"
 *   also encoded so the result can stand in a file name).
 */
public class Utility {

	private static final String GMT_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
	private static final String DISP_DATE_FORMAT = "yyyy/MM/dd HH:mm";

	/** 保存パスワードの暗号鍵（ライセンスキーではない） */
	private static final byte[] PASS_KEY = "kdtPassStoreKey1".getBytes();

	/** 最後に受け付けたクリックの時刻 */
	private static long lastClickTime = 0;

	public static String FormatInt2(int value) {
		return String.format(Locale.US, "%02d", value);
	}

	public static String FormatInt4(int value) {
		return String.format(Locale.US, "%04d", value);
	}

	/**
	 * 現在時刻を指定フォーマットで取得
	 */
	public static String getDateStr(String format) {
		return getDateStr(format, System.currentTimeMillis());
	}

	public static String getDateStr(String format, long timeMillis) {
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(timeMillis));
	}

	/**
	 * Formats a date given as year, month (1-12) and day strings, e.g. ("2024", "03", "1",
	 * "yyyy/MM") gives "2024/03".
	 */
	public static String getDateStr(String year, String month, String day, String format) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));
		return getDateStr(format, cal.getTimeInMillis());
	}

	/**
	 * 本日の日付フォルダ "yyyy/MM/dd"
	 */
	public static String getDatePath() {
		return getDatePath(true);
	}

	/**
	 * 本日の日付フォルダ。withDay が false なら月まで "yyyy/MM"
	 */
	public static String getDatePath(boolean withDay) {
		return new SimpleDateFormat(withDay ? "yyyy/MM/dd" : "yyyy/MM", Locale.US).format(new Date());
	}

	public static String getGMTDate(long timeMillis) {
		SimpleDateFormat sdf = new SimpleDateFormat(GMT_FORMAT, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date(timeMillis));
	}

	public static String getCurrentGMTDate() {
		return getGMTDate(System.currentTimeMillis());
	}

	/**
	 * Server date to local display text; format "" means "yyyy/MM/dd HH:mm". A date that is not
	 * in the server form is returned as it is.
	 */
	public static String convDate(String date, String format) {
		Date parsed = parseGMTDate(date);
		if (parsed == null) {
			return date;
		}
		return getDateStr("".equals(format) ? DISP_DATE_FORMAT : format, parsed.getTime());
	}

	/**
	 * チャット・メモ一覧の日付表示。本日分は時刻のみ
	 */
	public static String convChatDate(String date) {
		Date parsed = parseGMTDate(date);
		if (parsed == null) {
			return date;
		}
		if (getDateStr("yyyyMMdd").equals(getDateStr("yyyyMMdd", parsed.getTime()))) {
			return getDateStr("HH:mm", parsed.getTime());
		}
		return getDateStr(DISP_DATE_FORMAT, parsed.getTime());
	}

	private static Date parseGMTDate(String date) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(GMT_FORMAT, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return sdf.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 月(1～12)の英語名
	 */
	public static String convMonthToEn(int month) {
		return new DateFormatSymbols(Locale.US).getMonths()[month - 1];
	}

	/**
	 * 再生時間表示 "mm:ss"、1時間以上は "H:mm:ss"
	 */
	public static String formatMillisecond(int millis) {
		int sec = millis / 1000;
		if (sec >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
		}
		return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
	}

	public static String getSystemCurrentDate(Context context) {
		return android.text.format.DateFormat.getDateFormat(context).format(new Date());
	}

	public static String getSystemCurrentTime(Context context) {
		return android.text.format.DateFormat.getTimeFormat(context).format(new Date());
	}

	/**
	 * バイト数の表示文字列 "512 B", "1.5 KB", "2.0 GB"
	 */
	public static String sizeString(BigDecimal size) {
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		BigDecimal kilo = new BigDecimal(1024);
		int unit = 0;
		while (size.compareTo(kilo) >= 0 && unit < units.length - 1) {
			size = size.divide(kilo);
			unit++;
		}
		return size.setScale(unit == 0 ? 0 : 1, RoundingMode.HALF_UP).toPlainString() + " " + units[unit];
	}

	/**
	 * Exact inverse of decodeALLString: URL encoding of the UTF-8 bytes.
	 */
	public static String encodeALLString(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("*", "%2A");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * URL decoding in UTF-8. Text that is not URL encoded (a lone "%") is returned as it is.
	 */
	public static String decodeALLString(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/**
	 * Percent-encodes a request path with its query, keeping / ? = &amp; and the unreserved
	 * characters, e.g. "/FILE/a b/資料.txt" gives "/FILE/a%20b/%E8%B3%87%E6%96%99.txt".
	 */
	public static String pathUrlEncode(String path) {
		StringBuilder sb = new StringBuilder();
		byte[] bytes;
		try {
			bytes = path.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return path;
		}
		for (byte b : bytes) {
			int c = b & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "-_.~/?=&".indexOf(c) >= 0) {
				sb.append((char) c);
			} else {
				sb.append(String.format("%%%02X", c));
			}
		}
		return sb.toString();
	}

	/**
	 * 全角英数記号・全角スペースを半角に変換
	 */
	public static String toHankaku(String s) {
		StringBuilder sb = new StringBuilder(s);
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (c >= '\uFF01' && c <= '\uFF5E') {
				sb.setCharAt(i, (char) (c - 0xFEE0));
			} else if (c == '\u3000') {
				sb.setCharAt(i, ' ');
			}
		}
		return sb.toString();
	}

	/**
	 * 前後の半角・全角スペースを除去
	 */
	public static String trimSpace(String s) {
		int start = 0;
		int end = s.length();
		while (start < end && (s.charAt(start) == ' ' || s.charAt(start) == '\u3000')) {
			start++;
		}
		while (end > start && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\u3000')) {
			end--;
		}
		return s.substring(start, end);
	}

	/**
	 * 保存用パスワード暗号化（AES、Base64）
	 */
	public static String encrypt(String plain) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PASS_KEY, "AES"));
			return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			return "";
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * encrypt の逆変換。復号できない値は ""
	 */
	public static String decrypt(String encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PASS_KEY, "AES"));
			return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
		} catch (GeneralSecurityException e) {
			return "";
		} catch (IllegalArgumentException e) {
			return "";
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * prefix + 32 hex digits, e.g. "mem" + 32 = 35 characters.
	 */
	public static String createUUID(String prefix) {
		return prefix + UUID.randomUUID().toString().replace("-", "");
	}

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * dst の後ろに src の先頭 len バイトを付けた配列を返す
	 */
	public static byte[] arrayadd(byte[] dst, byte[] src, int len) {
		int dstLen = (dst == null) ? 0 : dst.length;
		byte[] ret = new byte[dstLen + len];
		if (dstLen > 0) {
			System.arraycopy(dst, 0, ret, 0, dstLen);
		}
		System.arraycopy(src, 0, ret, dstLen, len);
		return ret;
	}

	/**
	 * 新規ファイル名 prefix + "yyyyMMdd_HHmmss" + ext
	 */
	public static String makeFileName(String prefix, String ext) {
		return prefix + getDateStr("yyyyMMdd_HHmmss") + ext;
	}

	/**
	 * 拡張子（"." 付き）。無ければ ""
	 */
	public static String getFileExpName(String fileName) {
		int pos = fileName.lastIndexOf(".");
		if (pos < 0 || fileName.indexOf("/", pos) >= 0) {
			return "";
		}
		return fileName.substring(pos);
	}

	/**
	 * Path of the room's chat folder this month, e.g. ("/CHATROOM", "/team/room") gives
	 * "/CHATROOM/team/room/.CHAT./2024/03".
	 */
	public static String getChatRequestPath(String prefix, String roomPath) {
		return getChatRequestPath(prefix, roomPath, null, null) + "/" + getDatePath(false);
	}

	/**
	 * prefix + roomPath + "/.CHAT." with "/" + year and "/" + month added when not null.
	 */
	public static String getChatRequestPath(String prefix, String roomPath, String year, String month) {
		StringBuilder sb = new StringBuilder(prefix).append(roomPath).append("/.CHAT.");
		if (year != null) {
			sb.append("/").append(year);
			if (month != null) {
				sb.append("/").append(month);
			}
		}
		return sb.toString();
	}

	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * SDカードのルート（"/" 付き）
	 */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}

	/**
	 * @return 0:OK、13:容量不足、14:SDカード無し
	 */
	public static int sdCarsStatus(long requiredSize) {
		if (!hasSDCard()) {
			return 14;
		}
		if (Environment.getExternalStorageDirectory().getUsableSpace() < requiredSize) {
			return 13;
		}
		return 0;
	}

	/**
	 * @return 0:OK、13:空き容量が percent ％未満、14:SDカード無し
	 */
	public static int sdOversizeByPercent(int percent) {
		if (!hasSDCard()) {
			return 14;
		}
		File root = Environment.getExternalStorageDirectory();
		if (root.getUsableSpace() * 100 < root.getTotalSpace() * percent) {
			return 13;
		}
		return 0;
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	/**
	 * Deletes a file, or everything inside a folder; the folder itself stays.
	 */
	public static void deleteDirOrFiles(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children == null) {
			file.delete();
			return;
		}
		for (File child : children) {
			deleteDirOrFiles(child.getPath());
			child.delete();
		}
	}

	/**
	 * Deletes the hour folders ("yyyyMMddHH", see FilesDownLoadThread) under sendRoot that are older
	 * than keepHours hours.
	 */
	public static void deleteSendFolders(String sendRoot, int keepHours) {
		File[] folders = new File(sendRoot).listFiles();
		if (folders == null) {
			return;
		}
		String oldest = getDateStr("yyyyMMddHH", System.currentTimeMillis() - keepHours * 3600000L);
		for (File folder : folders) {
			if (folder.getName().compareTo(oldest) < 0) {
				deleteDirOrFiles(folder.getPath());
				folder.delete();
			}
		}
	}

	public static void copyTransfer(String srcPath, String dstPath) throws IOException {
		InputStream in = new FileInputStream(srcPath);
		try {
			OutputStream out = new FileOutputStream(dstPath);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static void rename(String dir, String oldName, String newName) {
		new File(dir, oldName).renameTo(new File(dir, newName));
	}

	/**
	 * Empties the app's work folders: send and temp always, upload only when no upload is
	 * pending, the cache only when the cache is not in use. Offline data is left alone.
	 */
	public static void clearRootFolder(int pendingUploadCount, boolean useCache, AppBean bean) {
		deleteDirOrFiles(bean.getPathSend());
		deleteDirOrFiles(bean.getPathTemp());
		if (pendingUploadCount == 0) {
			deleteDirOrFiles(bean.getPathUpload());
		}
		if (!useCache) {
			deleteDirOrFiles(bean.getPathCacheFile());
		}
	}

	/**
	 * Whether path is a file the offline sync downloaded ("<offline>/FOLDER/..." or
	 * "<offline>/SHAREFOLDER/...").
	 */
	public static boolean isOfflineDownloadFile(String path) {
		String offline = getSDCardPath() + AppCommon.ROOT_NAME + "/Offline/";
		return path.startsWith(offline + "FOLDER/") || path.startsWith(offline + "SHAREFOLDER/");
	}

	/**
	 * 連打対策: 前回受け付けから intervalMillis 以上経っていれば true
	 */
	public static boolean isClickEvent(long intervalMillis) {
		long now = System.currentTimeMillis();
		if (now - lastClickTime < intervalMillis) {
			return false;
		}
		lastClickTime = now;
		return true;
	}

	/**
	 * Whether the server certificate of host is checked; the provider decides (AppCommon.checkSsl).
	 */
	public static boolean isCheckSsl(String host) {
		return AppCommon.checkSsl();
	}
}
