/*
 * Shared base for server communication. It builds the HTTPS base URL from stored server settings
 * and adds the common authentication and client headers to a request header map. It copies
 * response header values into stored preferences and offline settings, and maps "code::reason"
 * error strings to app error codes, keeping the last one for lastError. It also MD5-hashes
 * streams. The Context is static, so every instance uses the one passed to the most recent
 * constructor, which getHeaderInfo also uses.
 */
package asia.proxure.shareserver;

import android.content.Context;

import asia.proxure.keepdatatab.OfflineService;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.PrivateUtility;
import asia.proxure.keepdatatab.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

public class CommCore {
	/**
	 * Static and shared by all instances and by the static header methods; each constructor call
	 * replaces it.
	 */
	protected static Context mContext = null;
	/**
	 * Written only by getErrorCode, so it keeps the last mapped error until the next response is
	 * mapped.
	 */
	protected int mLastError;
	protected String baseUrl = "";
	protected static final String LOG_TAG = "CommCoreSubUser.class";
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public CommCore(Context context) {
		// The context must be stored before refreshing, because building the URL reads preferences
		// through it.
		mContext = context;
		refreshSeverData();
	}

	/**
	 * 最後のエラーコード取得
	 * 
	 * @return
	 */
	public int lastError() {
		return mLastError;
	}

	/**
	 * 接続サーバー情報再取得
	 */
	public void refreshSeverData() {
		CommPreferences sharePrefs = new CommPreferences(mContext);
		baseUrl = String.format("https://%s:%s",
				sharePrefs.getStorageServerIp(),
				sharePrefs.getStorageServerPort());
		return;
	}

	/**
	 * InputStreamのMD5ハッシュ値を取得
	 * 
	 * @param in
	 * @return MD5ハッシュ値の16進数文字列
	 * @throws NoSuchAlgorithmException
	 */
	public static String crypt(InputStream in)
			throws NoSuchAlgorithmException, IOException {
		// An empty stream is rejected before hashing, so the method never returns the digest of
		// zero bytes; available() is only an estimate of readable bytes.
		if (in == null || in.available() == 0) {
			throw new IllegalArgumentException(
					"InputStream can't be null or zero length.");
		}
		MessageDigest digest = MessageDigest.getInstance("MD5");

		try {
			int len;
			byte[] buff = new byte[4096];
			// Reads until read returns -1, so the whole stream is hashed in 4096-byte blocks; the
			// stream is closed in finally whether or not reading fails.
			while ((len = in.read(buff, 0, buff.length)) >= 0) {
				digest.update(buff, 0, len);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		byte[] hash = digest.digest();
		return hashByte2MD5(hash);
	}

	/**
	 * MD5形式で16進数文字列変換
	 * 
	 * @param hash
	 *            バイト配列
	 * @return MD5形式の16進数文字列
	 */
	private static String hashByte2MD5(byte[] hash) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < hash.length; i++) {

			// Pads single-digit bytes so each byte always takes two characters, for example 0x0a
			// becomes "0a" and 0xff stays "ff", giving 32 characters for a 16-byte MD5.
			if ((0xff & hash[i]) < 0x10) {
				hexString.append("0" + Integer.toHexString((0xFF & hash[i])));
			} else {
				hexString.append(Integer.toHexString(0xFF & hash[i]));
			}
		}
		return hexString.toString();
	}

	/**
	 * # 認証に必要な共通HTTPヘッダの追加 #
	 * 
	 * Authorization, X-Device-Id, x-locale, User-Agent
	 * 
	 * @param param
	 *            認証を設定するパラメータ
	 */
	protected void addComHeader(HashMap<String, String> param) {
		// Requests that use this overload send API version "1.0".
		addComHeader(param, "1.0");
	}

	/**
	 * # 認証に必要な共通HTTPヘッダの追加（バージョン設定可能） #
	 * 
	 * Authorization, X-Device-Id, x-locale, User-Agent
	 * 
	 * @param param
	 * @param restApiVer
	 */
	protected void addComHeader(HashMap<String, String> param,
			final String restApiVer) {
		CommPreferences sharePrefs = new CommPreferences(mContext);
		param.put("Authorization", sharePrefs.getAuthorization());

		String deviceId = sharePrefs.getDeviceId();
		// On first use, when no device id is stored and automatic registration is allowed, a new
		// id is generated and saved before it is read back into the header; otherwise an empty
		// stored id is sent as is.
		if ("".equals(deviceId) && sharePrefs.autoDeviceId()) {
			sharePrefs.setDeviceId(Utility.createUUID("dc02"));
		}
		param.put("X-Device-Id", sharePrefs.getDeviceId());

		// ロケールを取得
		param.put("x-locale", Locale.getDefault().toString().replace("_", "-"));

		// ユーザーエージェントを取得
		param.put("User-Agent", new PrivateUtility(mContext).getUserAgent());

		// REST API バージョン設定
		param.put("x-pps-api-version", restApiVer);
	}

	/**
	 * HTTPレスポンスヘッダーを取得
	 * 
	 * @param sharePrefs
	 *            Preferences
	 * @param headerValue
	 *            ヘッダの値
	 * @param headerName
	 *            ヘッダの名前
	 * @param threadType
	 *            スレッド種別
	 * @return Boolean : 機能設定変更フラグ
	 */
	public static boolean getHeaderInfo(CommPreferences sharePrefs,
			String headerValue, String headerName, int threadType) {
		// Only the feature-switch headers for calendar, phone book, album, binder, memo, record,
		// share and chat set this, and only when the received value differs from the stored one.
		// Other known headers are saved without affecting the result, and unknown names are
		// ignored.
		boolean isSettingsOffline = false;

		if ("x-pps-usecache".equals(headerName)) {
			sharePrefs.saveCache(headerValue);
		} else if ("x-pps-autodevice-regist".equals(headerName)) {
			sharePrefs.saveAutoDeviceId(headerValue);
		} else if ("x-pps-auto-logout".equals(headerName)) {
			sharePrefs.saveSignout(headerValue);
		} else if ("x-pps-use-session-expiretime".equals(headerName)) {
			sharePrefs.runSignoutTimer(headerValue);
		} else if ("x-pps-use-save-password".equals(headerName)) {
			sharePrefs.savePassword(headerValue);
		} else if ("x-pps-use-change-password".equals(headerName)) {
			sharePrefs.saveChangePass(headerValue);
		} else if ("x-pps-enable-mail".equals(headerName)) {
			sharePrefs.saveSendMail(headerValue);
		} else if ("x-pps-file-web-publish-max-file-size".equals(headerName)) {
			sharePrefs.saveWebDlMaxSize(headerValue);
		} else if ("x-pps-file-web-publish-max-day".equals(headerName)) {
			sharePrefs.saveWebDlMaxDay(headerValue);
		} else if ("x-pps-file-web-publish-init-day".equals(headerName)) {
			sharePrefs.saveWebDlInitDay(headerValue);
		} else if ("x-pps-file-web-publish-max-count".equals(headerName)) {
			sharePrefs.saveWebDlMaxCount(headerValue);
		} else if ("x-pps-file-web-publish-init-count".equals(headerName)) {
			sharePrefs.saveWebDlInitCount(headerValue);
		} else if ("x-pps-enable-pdf-viewer".equals(headerName)) {
			sharePrefs.savePdfViewer(headerValue, threadType);
		} else if ("x-pps-pdf-page-count".equals(headerName)) {
			sharePrefs.savePdfPageCount(headerValue);
		} else if ("x-pps-disableOfflineLog".equals(headerName)) {
			sharePrefs.saveOfflineLog(headerValue);
		} else if ("x-pps-disableSendFileToOtherApp".equals(headerName)) {
			sharePrefs.saveLinkOtherApp(headerValue);
		} else if ("x-pps-disableKingSoftOfficeSmartBiz".equals(headerName)) {
			sharePrefs.saveLinkKingSoft(headerValue);
		} else if ("x-pps-disableAcceptFileFromOtherApp".equals(headerName)) {
			sharePrefs.saveOtherAppLink(headerValue);
		} else if ("x-pps-disableWebDownload".equals(headerName)) {
			sharePrefs.saveWebDownload(headerValue);
		} else if ("x-pps-disableCalendar".equals(headerName)) {
			if(!headerValue.equals(sharePrefs.getFuncCalendar())){
				sharePrefs.setFuncCalendar(headerValue);
				isSettingsOffline = true;
			}
		} else if ("x-pps-disablePhoneBookAndGroup".equals(headerName)) {
			if(!headerValue.equals(sharePrefs.getFuncPBookAndGroup())){
				sharePrefs.setFuncPBookAndGroup(headerValue);
				isSettingsOffline = true;
			}
		} else if ("x-pps-disableAlbum".equals(headerName)) {
			if(!headerValue.equals(sharePrefs.getFuncAlbum())){
				sharePrefs.setFuncAlbum(headerValue);
				isSettingsOffline = true;
			}
		} else if ("x-pps-disableBinder".equals(headerName)) {
			if(!headerValue.equals(sharePrefs.getFuncBinder())){
				sharePrefs.setFuncBinder(headerValue);
				isSettingsOffline = true;
			}
		} else if ("x-pps-disableMemo".equals(headerName)) {
			if(!headerValue.equals(sharePrefs.getFuncMemo())){
				sharePrefs.setFuncMemo(headerValue);
				isSettingsOffline = true;
			}
		} else if ("x-pps-disableRecord".equals(headerName)) {
			if(!headerValue.equals(sharePrefs.getFuncRecord())){
				sharePrefs.setFuncRecord(headerValue);
				isSettingsOffline = true;
			}
		} else if ("x-pps-disableCallLog".equals(headerName)) {
			sharePrefs.setFuncCallLog(headerValue);
		} else if ("x-pps-disablePDFNote".equals(headerName)) {
			sharePrefs.savePdfEdit(headerValue, threadType);
		} else if ("x-pps-trial".equals(headerName)) {
			sharePrefs.setFuncTrial(headerValue);
		} else if ("x-pps-notification".equals(headerName)) {
			// Uses the static context, so a CommCore must have been constructed beforehand.
			sharePrefs.doChageNotification(mContext, headerValue);
		} else if("x-pps-disableShare".equals(headerName)){
			if(!headerValue.equals(sharePrefs.getFuncShare())){
				sharePrefs.setFuncShare(headerValue);
				isSettingsOffline = true;
			}
		} else if("x-pps-disableChat".equals(headerName)){
			if(!headerValue.equals(sharePrefs.getFuncChat())){
				sharePrefs.setFuncChat(headerValue);
				isSettingsOffline = true;
			}
		} else if ("x-pps-accept-api-version".equals(headerName)) {
			// The API version and password policy values are decoded before storing, unlike the
			// other headers, which are stored as received.
			sharePrefs.setAPIVersion(Utility.decodeALLString(headerValue));
		} else if ("x-pps-password-policy".equals(headerName)) {
			sharePrefs.setPasswordPolicy(Utility.decodeALLString(headerValue));
		}
		return isSettingsOffline;
	}

	/**
	 * 帰ってきたヘッダからオフラインへの引継ぎを行う
	 * 
	 * @param headerValue
	 *            ヘッダの値
	 * @param headerName
	 *            ヘッダの名前
	 * @return <ul>
	 *         <li>対応できるヘッダだった場合 = true</li>
	 *         <li>対応出来ないヘッダだった場合 = false</li> </ul>
	 */
	public static boolean getOfflineInfo(String headerValue, String headerName) {

		// True means the header name was one of the four offline settings, even if its value was
		// empty or unparsable and nothing was changed.
		boolean ret = true;

		if ("x-pps-disableOffline".equals(headerName)) {

			// Only "1" turns the setting on; any other non-empty value turns it off, and an empty
			// or null value leaves it unchanged.
			if (headerValue != null && !headerValue.equals("")) {
				OfflineService.getOfflineConfig().setDisableOffline(
						"1".equals(headerValue));
			}

		} else if ("x-pps-usecache-expire".equals(headerName)) {

			// A non-numeric value leaves the expiry setting unchanged and only prints the stack
			// trace.
			try {
				int va = Integer.parseInt(headerValue);
				OfflineService.getOfflineConfig().setDisableUsecacheExpire(va);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if ("x-pps-use-offline-myfolder".equals(headerName)) {

			if (headerValue != null && !headerValue.equals("")) {
				OfflineService.getOfflineConfig().setDisableOfflineMyFolder(
						"1".equals(headerValue));
			}

		} else if ("x-pps-use-offline-sharefolder".equals(headerName)) {

			if (headerValue != null && !headerValue.equals("")) {
				OfflineService.getOfflineConfig().setDisableOfflineShareFolder(
						"1".equals(headerValue));
			}

		} else {

			ret = false;

		}

		return ret;
	}

	/**
	 * 開始時からAM/PMを取得する
	 * 
	 * @param beginHour
	 * @return
	 */
	protected String getAmPm(final String beginHour) {
		// Unparsable or empty input falls back to 0, so it yields "AM"; "11" gives "AM" and "12"
		// gives "PM".
		int intHour = 0;
		try {
			intHour = Integer.parseInt(beginHour);
		} catch (Exception e) {
		}
		if (intHour < 12) {
			return "AM";
		} else {
			return "PM";
		}
	}

	/**
	 * レスポンスのエラーコードを取得する。
	 * 
	 * @param response
	 *            サーバレスポンス
	 * @return エラーコード
	 */
	protected int getErrorCode(final String response) {
		int errCode;
		// The response is expected as "status::reason". For example
		// "409::FileStatusError_isCopySource" splits into two parts and maps to 4092. A response
		// of only "::" splits into an empty array and maps to -1.
		String[] result = response.split("::");
		
		if(result.length < 1) {
			mLastError = -1;
			errCode = - 1;
		} else if(equalsErrCode(result[0], 400)) {
			if (result.length < 2) {
				// 不正パラメータ
				mLastError = 400;
				errCode = 400;
			} else if ("InvalidArgument".equals(result[1])) {
				// 不正パラメータ
				mLastError = 400;
				errCode = 400;
			} else {
				mLastError = 98;
				errCode = 98;
			}
		} else if (equalsErrCode(result[0], 401)) {
			if(result.length < 2) {
				// 認証エラー
				mLastError = 401;
				errCode = 401;
			} else if ("Device not authorized".equals(result[1])) {
				// 認証エラー
				mLastError = 401;
				errCode = 401;
			} else {
				mLastError = 98;
				errCode = 98;
			}
		} else if(equalsErrCode(result[0], 403)) {
			// A 403 status is reported as the authentication error 401 when the reason is missing
			// or is "SuspendAccount"; any other reason gives 98.
			if(result.length < 2) {
				// 認証エラー
				mLastError = 401;
				errCode = 401;
			} else if ("SuspendAccount".equals(result[1])) {
				// 認証エラー
				mLastError = 401;
				errCode = 401;
			} else {
				mLastError = 98;
				errCode = 98;
			}
		} else if (equalsErrCode(result[0], 404)) {
			// 対象なし
			mLastError = 404;
			errCode = 404;
		} else if (equalsErrCode(result[0], 409)) {
			// For 409, a missing or unknown reason still gives 409; only the two copy reasons give
			// the separate codes 4092 and 4093.
			if(result.length < 2) {
				// すでに存在する
				mLastError = 409;
				errCode = 409;
			} else if ("AlreadyExists".equals(result[1])) {
				// すでに存在する
				mLastError = 409;
				errCode = 409;
			} else if ("FileStatusError_isCopySource".equals(result[1])) {
				// コピー元と同じ名前が存在します（複製元）
				mLastError = 4092;
				errCode = 4092;
			} else if ("FileStatusError_isCopyDest".equals(result[1])) {
				// コピー元と同じ名前が存在します（複製先）
				mLastError = 4093;
				errCode = 4093;
			} else {
				mLastError = 409;
				errCode = 409;
			}
		} else if (equalsErrCode(result[0], 410)) {
			// ファイルロックされている
			mLastError = 410;
			errCode = 410;
		} else if (equalsErrCode(result[0], 413)|| equalsErrCode(result[0], 507)) {
			// Payload Too Large またはストレージオーバーエラー
			mLastError = 507;
			errCode = 507;
		} else if (equalsErrCode(result[0], 406)) {
			// ファイル名不正
			mLastError = 406;
			errCode = 406;
		} else {
			// その他のエラー
			mLastError = -1;
			errCode = -1;
		}
		
		return errCode;
	}
	
	private boolean equalsErrCode(String srcCode, int targetCode) {
		// Compares the text exactly, so " 404" or "404 " does not match 404.
		return String.valueOf(targetCode).equals(srcCode);
	}
}
