/*
 * Wraps two Android SharedPreferences stores, the app's default preferences and a private
 * "ACL_Setting" store, behind typed getters and setters for login mode, account and server
 * settings, license data, server-driven feature flags and per-path access data. Most setters open
 * an Editor, put one or more values and call commit, so each write is synchronous and persisted
 * before the method returns; getters supply a default when a key is absent. Many save methods take
 * a header string, map "1"/"0" or numeric text onto stored values, and then send a message to a
 * handler from CommHandler. A single static Timer, shared by all instances, drives automatic
 * sign-out by polling the stored sign-out time every second. The constructor needs a non-null
 * Context; otherwise both stores stay null and the preference-reading methods throw
 * NullPointerException.
 */
package asia.proxure.keepdatatab.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import asia.proxure.keepdatatab.CommHandler;
import asia.proxure.keepdatatab.LoginView;
import asia.proxure.keepdatatab.db.DTBean.SettingTb;
import asia.proxure.keepdatatab.db.DTBean.UploadFolderTb;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.db.NotifChangeThread;
import asia.proxure.shareserver.LisenceInfo;

import java.io.File;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

public class CommPreferences{

	/**
	 * Default shared preferences of the app; every key here except the ACL data lives in this
	 * store.
	 */
	private SharedPreferences sharePrefs = null;
	/**
	 * Private store keyed by virtual paths; clearACLInfo empties it without touching sharePrefs.
	 */
	private SharedPreferences aclPrefs = null;
	/**
	 * Kept for later work needing a Context: cache and PDF file deletion, the upload-folder
	 * database and the sign-out call made from the timer thread.
	 */
	private Context mContext = null;

	/**
	 * Static so that one sign-out timer exists per process however many instances are created;
	 * runSignoutTimer cancels any existing one before scheduling a new one.
	 */
	private static Timer signouttimer = null;

	public CommPreferences(Context context) {
		// With a null context nothing is assigned, and later calls on either store fail with
		// NullPointerException.
		if (context != null) {
			this.mContext = context;
			sharePrefs = PreferenceManager.getDefaultSharedPreferences(context);
			aclPrefs = context.getSharedPreferences("ACL_Setting", Context.MODE_PRIVATE);
		}
	}

	public boolean isInitInstall() {
		// Absence of LOGIN_MODE marks a first install; once saveLoginMode has run this returns
		// false, as nothing here removes the key.
		return !sharePrefs.contains("LOGIN_MODE");
	}
	
	public int loginMode(){
		// Defaults to 4, the same value saveLoginMode stores for any non-zero mode, so through
		// these methods only 0 and 4 are ever read.
		return sharePrefs.getInt("LOGIN_MODE", 4);
	}

	public void saveLoginMode(int openMode){
		Editor prefsEditor = sharePrefs.edit();
		// Every non-zero mode collapses to 4; passing 2, for example, stores 4.
		if(openMode != 0){
			prefsEditor.putInt("LOGIN_MODE", 4);
		}else{
			prefsEditor.putInt("LOGIN_MODE", 0);
		}
		prefsEditor.commit();
	}
	
	public boolean isConfirmGps() {
		boolean ret = false;
		// The stored flag (default true) is read only when AppCommon.PROVIDE_CODE matches this
		// provider constant; for any other provider the result is false whatever saveConfirmGps
		// stored.
		if (AppCommon.PROVIDE_CODE == AppCommon.PrivideId.ELECOM) {
			ret = sharePrefs.getBoolean("CONFIRM_GPS", true);
		}

		return ret;
	}

	public void saveConfirmGps(boolean isConfirmGps) {
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putBoolean("CONFIRM_GPS", isConfirmGps);
		prefsEditor.commit();
	}
	
	public void saveScreenDm(int screenWidth,int screenHeight){
		// Both dimensions go in one commit; getScreenWidth and getScreenHeight return 0 until this
		// first runs.
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putInt("screenWidth", screenWidth);
		prefsEditor.putInt("screenHeight", screenHeight);
		prefsEditor.commit();
	}
	
	public int getScreenHeight(){
		return sharePrefs.getInt("screenHeight", 0);
	}
	
	public int getScreenWidth(){
		return sharePrefs.getInt("screenWidth", 0);
	}
	
	public boolean isTestVer(){
		return sharePrefs.getBoolean("IS_TEST_VER",false);
	}

	public boolean containsTestVer(){
		// Tells "never saved" apart from a saved false, which isTestVer alone cannot do.
		return sharePrefs.contains("IS_TEST_VER");
	}

	public void saveTestVer(){
		Editor prefsEditor = sharePrefs.edit();
		// Records the build-time AppCommon.SMART_TEST value, not a caller-supplied one.
		prefsEditor.putBoolean("IS_TEST_VER",AppCommon.SMART_TEST);
		prefsEditor.commit();
	}
	
	public float getTerminalDensity(){
		// Reads 1.0 until setTerminalDensity has stored the real display density.
		return sharePrefs.getFloat("TerminalDensity", 1.0f);
	}
	/**
	 * 本体密度
	 * */
	public void setTerminalDensity(WindowManager wm){
		DisplayMetrics dm = new DisplayMetrics();
		// Fills the metrics from the default display; dm.density is the logical density factor,
		// for example 2.0 on an xhdpi screen.
		wm.getDefaultDisplay().getMetrics(dm);
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putFloat("TerminalDensity", dm.density);
		prefsEditor.commit();
	}
	
	public boolean isDeviceStorageLow() {
		return sharePrefs.getBoolean("DEVICE_STORAGE_LOW", false);
	}

	public void setDeviceStorageLow(boolean isStorageLow) {
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putBoolean("DEVICE_STORAGE_LOW", isStorageLow);
		prefsEditor.commit();
	}

	public boolean checkUserChanged(SettingTb setting) {
		// True when the stored corp or user ID differs from the row; server address and port
		// differences count only when AppCommon.dispServerInfo() returns 1. Example: same IDs,
		// different login port, dispServerInfo() 0 gives false. A null ID in the row also counts
		// as changed, since equals(null) is false.
		return !getCorpId().equals(setting.getCorpId())
				|| !getUserId().equals(setting.getUserId())
				|| 
				((AppCommon.dispServerInfo() == 1) &&
						(!getLoginServerIp().equals(setting.getLoginServerIp())
						|| getLoginServerPort() != setting.getLoginServerPort()
						|| !getStorageServerIp().equals(setting.getServerIp())
						|| getStorageServerPort() != setting.getServerPort()));
	}

	public void saveAccountInfo(String corpId,String userId,String password) {
		// All three values go in one commit.
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putString("CorpId", corpId);
		prefsEditor.putString("UserId", userId);
		prefsEditor.putString("Password", password);
		prefsEditor.commit();
	}

	public void saveSaveAccount(boolean isSaveAccount) {
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putBoolean("SAVE_ACCOUNT", isSaveAccount);
		prefsEditor.commit();
	}

	public String getCorpId() {
		// Empty string until saveAccountInfo runs; checkUserChanged compares it like any other
		// value.
		return sharePrefs.getString("CorpId", "");
	}

	public String getUserId() {
		return sharePrefs.getString("UserId", "");
	}

	public String getPassword() {
		return sharePrefs.getString("Password", "");
	}

	public void setPassword(String password) {
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putString("Password", password);
		prefsEditor.commit();
	}

	public boolean isSaveAccount() {
		return sharePrefs.getBoolean("SAVE_ACCOUNT", false);
	}

	public void saveServerInfo(SettingTb setting) {
		// Login, storage and proxy values are copied from the row in one commit; proxy fields are
		// written nowhere else in this class.
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putString("LoginServerIp", setting.getLoginServerIp());
		prefsEditor
				.putInt("LoginServerPort", setting.getLoginServerPort());
		prefsEditor.putString("StorageServerIp", setting.getServerIp());
		prefsEditor.putInt("StorageServerPort", setting.getServerPort());
		prefsEditor.putBoolean("UseProxy", setting.isUseProxy());
		prefsEditor.putString("ProxyServerIp", setting.getProxyServerIp());
		prefsEditor.putInt("ProxyServerPort", setting.getProxyServerPort());
		prefsEditor.putString("ProxyServerID", setting.getProxyUId());
		prefsEditor.putString("ProxyServerPass", setting.getProxyPsw());
		prefsEditor.commit();
	}

	public void saveIppServerInfo(SettingTb setting) {
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putString("IppServerIp", setting.getIppServerIp());
		prefsEditor.putInt("IppServerPort", setting.getIppServerPort());
		prefsEditor.putString("IppUserID", setting.getIppUserID());
		prefsEditor.putString("IppUserPass", setting.getIppUserPass());
		prefsEditor.commit();
	}

	public String getLoginServerIp() {
		// Falls back to a built-in default host, and port 443 below, until saveServerInfo has run.
		return sharePrefs.getString("LoginServerIp", "lic.service.example");
	}

	public int getLoginServerPort() {
		return sharePrefs.getInt("LoginServerPort", 443);
	}

	public String getStorageServerIp() {
		return sharePrefs.getString("StorageServerIp", "str.service.example");
	}

	public int getStorageServerPort() {
		return sharePrefs.getInt("StorageServerPort", 443);
	}

	public String getIppServerIp() {
		// IPP values read as empty strings and port 0 until saveIppServerInfo runs.
		return sharePrefs.getString("IppServerIp", "");
	}

	public int getIppServerPort() {
		return sharePrefs.getInt("IppServerPort", 0);
	}

	public String getIppUserID() {
		return sharePrefs.getString("IppUserID", "");
	}

	public String getIppUserPass() {
		return sharePrefs.getString("IppUserPass", "");
	}

	// ＜以下Proxy関連＞
	public boolean useProxy() {
		// Defaults to false; the other proxy getters default to empty string or 0.
		return sharePrefs.getBoolean("UseProxy", false);
	}

	public String getProxyServerIp() {
		return sharePrefs.getString("ProxyServerIp", "");
	}

	public int getProxyServerPort() {
		return sharePrefs.getInt("ProxyServerPort", 0);
	}

	public String getProxyServerID() {
		return sharePrefs.getString("ProxyServerID", "");
	}

	public String getProxyServerPass() {
		return sharePrefs.getString("ProxyServerPass", "");
	}

	// ＜ここまでProxy関連＞

	public void saveLisenceInfo(LisenceInfo lisenceInfo) {
		// Used and total capacity are stored as strings, which getUsedSpaceSize and getSpaceSize
		// later parse with Long.parseLong.
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putString("PalID", lisenceInfo.getPalID());
		prefsEditor.putString("VarID", lisenceInfo.getVarID());
		prefsEditor.putString("KigyoID", lisenceInfo.getKigyoID());
		prefsEditor.putString("UserKey", lisenceInfo.getUserKey());
		prefsEditor.putString("UserName", lisenceInfo.getUserName());
		prefsEditor.putString("UsedSpaceSize", lisenceInfo.getUsedSpaceSize());
		prefsEditor.putString("SpaceSize", lisenceInfo.getSpaceSize());
		prefsEditor.putString("InformationSeq",
				lisenceInfo.getInformationSeq());
		prefsEditor.putString("InformationDate",
				lisenceInfo.getInformationDate());
		prefsEditor.putString("Information", lisenceInfo.getInformation());

		// A device ID is generated only when none is stored and AUTO_DEVICE_ID is already
		// committed as true; a value still pending in this editor is not seen.
		if ("".equals(getDeviceId()) && autoDeviceId()) {
			prefsEditor.putString("DeviceId", Utility.createUUID("dc02"));
		}
		prefsEditor.commit();
	}

	public String getAuthorization() {
		// Joins four stored license fields with colons; if saveLisenceInfo never ran the result is
		// ":::".
		String authorization = String.format("%s:%s:%s:%s", sharePrefs
				.getString("PalID", ""), sharePrefs.getString("VarID", ""),
				sharePrefs.getString("KigyoID", ""), sharePrefs.getString(
						"UserKey", ""));
		return authorization;
	}

	public String getKigyoKey() {
		return sharePrefs.getString("KigyoID", "");
	}

	public String getUserKey() {
		return sharePrefs.getString("UserKey", "");
	}

	public void setDeviceId(String deviceId) {
		// Overwrites any ID generated by saveLisenceInfo, which then keeps it since the stored ID
		// is no longer empty.
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putString("DeviceId", deviceId);
		prefsEditor.commit();
	}

	public String getDeviceId() {
		return sharePrefs.getString("DeviceId", "");
	}

	public String getUserName() {
		return sharePrefs.getString("UserName", "");
	}

	public void saveCapacityInfo(String headerValue) {
		// Expects "used/total"; "1024/2048" stores "1024" and "2048". Any other part count leaves
		// both values unchanged, e.g. "1024", "1/2/3", or "1024/" (split drops the trailing empty
		// part). A null header throws.
		String[] strStor = headerValue.split("/");
		if (strStor.length == 2) {
			Editor prefsEditor = sharePrefs.edit();
			prefsEditor.putString("UsedSpaceSize", strStor[0]);
			prefsEditor.putString("SpaceSize", strStor[1]);
			prefsEditor.commit();
		}
	}

	public long getUsedSpaceSize() {
		// Throws NumberFormatException if non-numeric text was stored, as saveCapacityInfo does
		// not check the parts; getCapacityInfo catches this.
		return Long.parseLong(sharePrefs.getString("UsedSpaceSize", "0"));
	}

	public long getSpaceSize() {
		return Long.parseLong(sharePrefs.getString("SpaceSize", "0"));
	}

	/**
	 * ライセンス容量を半角スペースとスラッシュで区切って取得。
	 *
	 * @return String
	 */
	public String getCapacityInfo() {
		// Stays "" if either size fails to parse or format, since the exception is swallowed;
		// otherwise each size passes through Utility.sizeString.
		String s = "";
		try {
			s = String.format("%s / %s", Utility.sizeString(new BigDecimal(
					getUsedSpaceSize())), Utility.sizeString(new BigDecimal(
							getSpaceSize())));
		} catch (Exception e) {
		}
		return s;
	}

	public void saveInfomation(LisenceInfo lisenceInfo) {
		// Writes only when the reply's error code is 0; otherwise the stored information is kept.
		if (lisenceInfo.getErrorCode() == 0) {
			Editor prefsEditor = sharePrefs.edit();
			prefsEditor.putString("InformationSeq", lisenceInfo
					.getInformationSeq());
			prefsEditor.putString("InformationDate", lisenceInfo
					.getInformationDate());
			prefsEditor.putString("Information", lisenceInfo.getInformation());
			prefsEditor.commit();
		}
	}

	public boolean isChangedInfoSeq(String headerValue) {
		// "-1", "0" and "" never count as a change; other values count when they differ from the
		// stored sequence, default "0". Stored "5": header "6" gives true, "5" gives false. A null
		// header throws at the final equals.
		return !"-1".equals(headerValue) && !"0".equals(headerValue)
				&& !"".equals(headerValue)
				&& !headerValue.equals(sharePrefs.getString("InformationSeq",
						"0"));
	}

	public String getInformationDate() {
		return sharePrefs.getString("InformationDate", "");
	}

	public String getInformation() {
		return sharePrefs.getString("Information", "");
	}

	public String getLastImportPath() {
		// Tries the saved folder, then DCIM under the SD card path, then the SD card path itself;
		// existence is checked for the first two only. With no saved key the first candidate is
		// already the DCIM path.
		String defaultPath = Utility.getSDCardPath() + "DCIM";
		String retPath = sharePrefs.getString("LastImportPath", defaultPath);
		
		File folder = new File(retPath);
		if(!folder.exists()){
			File defaultfolder = new File(defaultPath);
			if(!defaultfolder.exists()){
				retPath = Utility.getSDCardPath();
			}else{
				retPath = defaultPath;
			}
		}

		return retPath;
	}

	public void saveLastImportPath(String strValue) {
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putString("LastImportPath", strValue);
		prefsEditor.commit();
	}

	public int getSortId() {
		// Default 100; binder and chat sorts default to 105 instead.
		return sharePrefs.getInt("SortId", 100);
	}

	public void saveSortId(int intValue) {
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putInt("SortId", intValue);
		prefsEditor.commit();
	}

	public int getImageQuality() {
		// Default 95, the same value clearUserSettings restores.
		return sharePrefs.getInt("ImageQuality", 95);
	}

	public void saveImageQuality(int intValue) {
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putInt("ImageQuality", intValue);
		prefsEditor.commit();
	}

	public boolean isDownLoadLog() {
		return sharePrefs.getBoolean("GET_DOWNLOAD_LOG", false);
	}

	public void saveDownLoadLog(boolean isGet) {
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putBoolean("GET_DOWNLOAD_LOG", isGet);
		prefsEditor.commit();
	}

	public boolean isAutoLock() {
		return sharePrefs.getBoolean("AUTO_LOCK", false);
	}

	public void saveAutoLock(boolean isAutoLock) {
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putBoolean("AUTO_LOCK", isAutoLock);
		prefsEditor.commit();
	}

	public int getPdfNoteFont() {
		return sharePrefs.getInt("PdfNoteFont", 0);
	}

	public void savePdfNoteFont(int intValue) {
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putInt("PdfNoteFont", intValue);
		prefsEditor.commit();
	}

	public boolean useCache() {
		return sharePrefs.getBoolean("USE_CACHE", false);
	}

	public void saveCache(String headerValue) {
		String strIsCache = "";
		// Renders the current flag as "1" or "0" so it can be compared with the header text.
		if (useCache()) {
			strIsCache = "1";
		} else {
			strIsCache = "0";
		}

		// Only a difference writes, sends info-handler message 0 and deletes cached files.
		// Anything but "1" is treated as off, yet compared as text: "" with cache off differs from
		// "0", so it still writes false, notifies and deletes. A null header throws.
		if (!headerValue.equals(strIsCache)) {
			Editor prefsEditor = sharePrefs.edit();
			if ("1".equals(headerValue)) {
				prefsEditor.putBoolean("USE_CACHE", true);
			} else {
				prefsEditor.putBoolean("USE_CACHE", false);
			}
			prefsEditor.commit();
			if (CommHandler.getInfoHandler() != null) {
				CommHandler.getInfoHandler().sendEmptyMessage(0);
			}
			PrivateUtility pUtility = new PrivateUtility(mContext);
			pUtility.deleteCacheFiles();
			pUtility = null;
		}
	}

	public boolean autoDeviceId() {
		return sharePrefs.getBoolean("AUTO_DEVICE_ID", false);
	}

	public void saveAutoDeviceId(String headerValue) {
		Editor prefsEditor = sharePrefs.edit();

		// Only "1" stores true; any other text, including empty, stores false. Both handlers are
		// then sent message 0 whether or not the value changed.
		if ("1".equals(headerValue)) {
			prefsEditor.putBoolean("AUTO_DEVICE_ID", true);
		} else {
			prefsEditor.putBoolean("AUTO_DEVICE_ID", false);
		}
		prefsEditor.commit();

		if (CommHandler.getSettingHandler() != null) {
			CommHandler.getSettingHandler().sendEmptyMessage(0);
		}
		if (CommHandler.getInfoHandler() != null) {
			CommHandler.getInfoHandler().sendEmptyMessage(0);
		}
	}

	public boolean autoSignout() {
		return sharePrefs.getBoolean("AUTO_SIGNOUT", false);
	}

	/**
	 * 自動サインアウトの機能ON/OFF
	 *
	 * @param headerValue
	 */
	public void saveSignout(String headerValue) {
		Editor prefsEditor = sharePrefs.edit();
		// Only "1" enables; after the commit the info handler gets message 1, unlike the message 0
		// sent by saveCache.
		if ("1".equals(headerValue)) {
			prefsEditor.putBoolean("AUTO_SIGNOUT", true);
		} else {
			prefsEditor.putBoolean("AUTO_SIGNOUT", false);
		}
		prefsEditor.commit();
		if (CommHandler.getInfoHandler() != null) {
			CommHandler.getInfoHandler().sendEmptyMessage(1);
		}
	}
	/**
	 * 自動サインアウトを実行する時間の取得
	 */
	public long getSignoutTime() {
		// 0 means no sign-out time is set; the timer task never signs out while it reads 0.
		return sharePrefs.getLong("AUTO_SIGNOUT_TIME", 0);
	}

	public void saveSignoutTime(long signoutTime) {
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putLong("AUTO_SIGNOUT_TIME", signoutTime);
		prefsEditor.commit();
	}

	/**
	 * 自動サインアウトのタイマーを開始
	 *
	 */
	public void runSignoutTimer(String expiretime) {
		// Any running timer is stopped first, so a repeated call replaces it rather than adding
		// another; when autoSignout is off the method ends here with no timer.
		cancelSignoutTimer();
		if (autoSignout()) {
			try {
				// expiretime is in seconds: "1800" sets the deadline 1,800,000 ms after now.
				// Non-numeric text throws NumberFormatException, caught below, leaving no timer
				// and the stored time unchanged.
				long signoutAtTime = System.currentTimeMillis() + (Long.parseLong(expiretime) * 1000);
				// Persisted because the task re-reads the deadline on each tick; setting it to 0
				// (as clearResponseInfos does) stops a running task from signing out.
				saveSignoutTime(signoutAtTime); // サインアウト時間保存
				Log.i("signoutAtTime:", String.valueOf(signoutAtTime));
				signouttimer = new Timer();
				// The task runs on the Timer's own background thread, starting at once and
				// repeating every second.
				signouttimer.schedule(new TimerTask() {
					public void run() {
						long systemMillis = System.currentTimeMillis();
						Log.i("signoutAtTime/systemMillis:", String.format("%s/%s", getSignoutTime(), systemMillis));
						// The timer is cancelled before doSignOut so the task cannot fire again
						// while sign-out runs; 3 is passed on as is.
						if (getSignoutTime() != 0 && systemMillis >= getSignoutTime()) {
							cancelSignoutTimer();
							LoginView.doSignOut(mContext, 3);
						}
					}
				}, 0, 1000); // 0msあとに、１秒周期で繰り返し実行
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void cancelSignoutTimer() {
		// Does nothing when no timer exists; Timer.cancel lets a task already executing finish its
		// current run.
		Log.i("signouttimer:", String.valueOf(signouttimer));
		if (signouttimer != null) {
			signouttimer.cancel();
			signouttimer = null;
		}
	}

	public boolean signinStatus() {
		return sharePrefs.getBoolean("SIGNIN_STATUS", false);
	}

	public void saveSigninStatus(boolean isSignIn) {
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putBoolean("SIGNIN_STATUS", isSignIn);
		prefsEditor.commit();
	}

	public boolean isSavePass() {
		return sharePrefs.getBoolean("SAVE_PASS", false);
	}

	public void savePassword(String headerValue) {
		Editor prefsEditor = sharePrefs.edit();

		// Sets only the SAVE_PASS flag; the password itself is written by saveAccountInfo or
		// setPassword.
		if ("1".equals(headerValue)) {
			prefsEditor.putBoolean("SAVE_PASS", true);
		} else {
			prefsEditor.putBoolean("SAVE_PASS", false);
		}
		prefsEditor.commit();
	}
	/**
	 * ダウンロード圧縮テンポラリ容量
	 *
	 */
	public long webDlMaxSize() {
		// Default 512 MB in bytes; the int product 536,870,912 fits in int before widening to
		// long.
		return sharePrefs.getLong("WEB_DOWNLOAD_MAX_SIZE", (512 * 1024 * 1024));
	}

	public void saveWebDlMaxSize(String headerValue) {
		Editor prefsEditor = sharePrefs.edit();

		long maxSize = 0;
		try {
			// Header is in megabytes: "256" stores 268,435,456 bytes. Unparsable text, including
			// null, falls back to 512 MB.
			maxSize = Long.parseLong(headerValue) * 1024L * 1024L;
		} catch (Exception e) {
			maxSize = 512L * 1024L * 1024L;
		}
		prefsEditor.putLong("WEB_DOWNLOAD_MAX_SIZE", maxSize);

		prefsEditor.commit();
	}
	/**
	 * ダウンロード圧縮テンポラリ保存日数
	 *
	 */
	public int webDlMaxDay() {
		return sharePrefs.getInt("WEB_DOWNLOAD_MAX_DAY", 90);
	}

	public void saveWebDlMaxDay(String headerValue) {
		Editor prefsEditor = sharePrefs.edit();

		int maxDay = 0;
		try {
			// Unparsable text, including null, falls back to 90 days, the same as the getter's
			// default.
			maxDay = Integer.parseInt(headerValue);
		} catch (Exception e) {
			maxDay = 90;
		}
		prefsEditor.putInt("WEB_DOWNLOAD_MAX_DAY", maxDay);

		prefsEditor.commit();
	}
	/**
	 * ダウンロード圧縮テンポラリ保存件数
	 *
	 */
	public int webDlMaxCount() {
		return sharePrefs.getInt("WEB_DOWNLOAD_MAX_COUNT", 100);
	}

	public void saveWebDlMaxCount(String headerValue) {
		Editor prefsEditor = sharePrefs.edit();

		int maxCount = 0;
		try {
			// Unparsable text falls back to 100, matching the getter's default.
			maxCount = Integer.parseInt(headerValue);
		} catch (Exception e) {
			maxCount = 100;
		}
		prefsEditor.putInt("WEB_DOWNLOAD_MAX_COUNT", maxCount);

		prefsEditor.commit();
	}
	/**
	 * ダウンロード圧縮ページ読み込み日数
	 *
	 */
	public int webDlInitDay() {
		return sharePrefs.getInt("WEB_DOWNLOAD_INIT_DAY", 1);
	}

	public void saveWebDlInitDay(String headerValue) {
		Editor prefsEditor = sharePrefs.edit();

		int maxDay = 0;
		try {
			// Unparsable text falls back to 1, matching webDlInitDay's default.
			maxDay = Integer.parseInt(headerValue);
		} catch (Exception e) {
			maxDay = 1;
		}
		prefsEditor.putInt("WEB_DOWNLOAD_INIT_DAY", maxDay);

		prefsEditor.commit();
	}
	/**
	 * ダウンロード圧縮ページ読み込み件数
	 *
	 */
	public int webDlInitCount() {
		return sharePrefs.getInt("WEB_DOWNLOAD_INIT_COUNT", 1);
	}

	public void saveWebDlInitCount(String headerValue) {
		Editor prefsEditor = sharePrefs.edit();

		int maxCount = 0;
		try {
			// Unparsable text falls back to 1, matching webDlInitCount's default.
			maxCount = Integer.parseInt(headerValue);
		} catch (Exception e) {
			maxCount = 1;
		}
		prefsEditor.putInt("WEB_DOWNLOAD_INIT_COUNT", maxCount);

		prefsEditor.commit();
	}
	/**
	 *パスワード変更許可
	 */
	public boolean changePass() {
		return sharePrefs.getBoolean("CHANGE_PASS", true);
	}

	public void saveChangePass(String headerValue) {
		Editor prefsEditor = sharePrefs.edit();

		// Only "1" allows password change; the setting handler then gets message 2.
		if ("1".equals(headerValue)) {
			prefsEditor.putBoolean("CHANGE_PASS", true);
		} else {
			prefsEditor.putBoolean("CHANGE_PASS", false);
		}
		prefsEditor.commit();

		if (CommHandler.getSettingHandler() != null) {
			CommHandler.getSettingHandler().sendEmptyMessage(2);
		}
	}

	/**
	 * メールで送る許可
	 */
	public boolean sendMail() {
		return sharePrefs.getBoolean("SEND_MAIL", false);
	}

	public void saveSendMail(String headerValue) {
		Editor prefsEditor = sharePrefs.edit();

		// Only "1" enables sending; anything else, including empty, disables it.
		if ("1".equals(headerValue)) {
			prefsEditor.putBoolean("SEND_MAIL", true);
		} else {
			prefsEditor.putBoolean("SEND_MAIL", false);
		}
		prefsEditor.commit();
	}

	/**
	 * 独自PDFビューアを使用
	 */
	public boolean isPdfViewer() {
		return sharePrefs.getBoolean("IS_PDF_VIEWER", false);
	}

	public void savePdfViewer(String setValue, int threadType) {
		Editor prefsEditor = sharePrefs.edit();

		// Turning the viewer off also resets PdfNoteFont to 0 and, unless threadType is 6, deletes
		// written PDF data through PrivateUtility before the commit.
		if ("1".equals(setValue)) {
			prefsEditor.putBoolean("IS_PDF_VIEWER", true);
		} else {
			prefsEditor.putBoolean("IS_PDF_VIEWER", false);
			prefsEditor.putInt("PdfNoteFont", 0);
			
			if (threadType != 6) {
				PrivateUtility pUtility = new PrivateUtility(mContext);
				pUtility.deletePdfWrite();
			}
		
		}
		prefsEditor.commit();
	}

	/**
	 * PDFのページ数
	 */
	public int getPdfPageCount() {
		return sharePrefs.getInt("PDF_PAGE_COUNT", 0);
	}

	public void savePdfPageCount(String headerValue) {
		// The page count is stored only while the PDF viewer flag is on; unparsable text stores 0.
		if (isPdfViewer()) {
			Editor prefsEditor = sharePrefs.edit();

			int page = 0;
			try {
				page = Integer.parseInt(headerValue);
			} catch (Exception e) {
				page = 0;
			}
			prefsEditor.putInt("PDF_PAGE_COUNT", page);
			prefsEditor.commit();
		}
	}

	/**
	 * オフラインログ送信判定
	 */
	public boolean isOfflineLog() {
		return sharePrefs.getBoolean("IS_OFFLINE_LOG", true);
	}

	public void saveOfflineLog(String setValue) {
		Editor prefsEditor = sharePrefs.edit();
		// Polarity here: "0" stores true, any other value stores false.
		if ("0".equals(setValue)) {
			prefsEditor.putBoolean("IS_OFFLINE_LOG", true);
		} else {
			prefsEditor.putBoolean("IS_OFFLINE_LOG", false);
		}
		prefsEditor.commit();
	}
	/**
	 * リンクをタップした際の動作
	 *
	 */
	public boolean toLinkOtherApp() {
		return sharePrefs.getBoolean("TO_LINK_OTHERAPP", true);
	}

	public void saveLinkOtherApp(String headerValue) {
		Editor prefsEditor = sharePrefs.edit();

		// "1" stores false; any other value, including empty, stores true, which is also the
		// default.
		if ("1".equals(headerValue)) {
			prefsEditor.putBoolean("TO_LINK_OTHERAPP", false);
		} else {
			prefsEditor.putBoolean("TO_LINK_OTHERAPP", true);
		}
		prefsEditor.commit();
	}

	public boolean toLinkKingSoft() {
		return sharePrefs.getBoolean("TO_LINK_KINGSOFT", false);
	}

	public void saveLinkKingSoft(String headerValue) {
		Editor prefsEditor = sharePrefs.edit();

		// "1" stores false and anything else true, while the default before the first save is
		// false.
		if ("1".equals(headerValue)) {
			prefsEditor.putBoolean("TO_LINK_KINGSOFT", false);
		} else {
			prefsEditor.putBoolean("TO_LINK_KINGSOFT", true);
		}
		prefsEditor.commit();
	}
	/**
	 * メール、Web共有、写真以外のファイルからのリンク
	 *
	 */
	public boolean fromOtherAppLink() {
		return sharePrefs.getBoolean("FROM_OTHERAPP_LINK", true);
	}

	public void saveOtherAppLink(String headerValue) {
		Editor prefsEditor = sharePrefs.edit();
		// "1" stores false; anything else restores the default of true.
		if ("1".equals(headerValue)) {
			prefsEditor.putBoolean("FROM_OTHERAPP_LINK", false);
		} else {
			prefsEditor.putBoolean("FROM_OTHERAPP_LINK", true);
		}
		prefsEditor.commit();
	}

	public void saveKingSoftLink(String headerValue) {
		Editor prefsEditor = sharePrefs.edit();
		// Same mapping as saveOtherAppLink, but the getter below defaults to false.
		if ("1".equals(headerValue)) {
			prefsEditor.putBoolean("FROM_KINGSOFT_LINK", false);
		} else {
			prefsEditor.putBoolean("FROM_KINGSOFT_LINK", true);
		}
		prefsEditor.commit();
	}

	public boolean fromKingSoftLink() {
		return sharePrefs.getBoolean("FROM_KINGSOFT_LINK", false);
	}

	/**
	 * Web共有の利用状況
	 *
	 */
	public boolean isWebDownload() {
		return sharePrefs.getBoolean("WEB_DOWNLOAD", false);
	}

	public void saveWebDownload(String headerValue) {
		Editor prefsEditor = sharePrefs.edit();
		// "0" enables web download; any other value disables it.
		if ("0".equals(headerValue)) {
			prefsEditor.putBoolean("WEB_DOWNLOAD", true);
		} else {
			prefsEditor.putBoolean("WEB_DOWNLOAD", false);
		}
		prefsEditor.commit();
	}

	/**
	 * 予定機能利用可否
	 *
	 * @return
	 */
	public String getFuncCalendar() {
		// Feature values are stored as strings via getValue and setValue; isFuncDisable is true
		// only for "1", and these getters default to "0" except FuncBinder and FuncChat, which
		// default to "1".
		return getValue("FuncCalendar", "0");
	}

	public void setFuncCalendar(String value) {
		// The value is committed before the calendar handler gets message 0 and the setting
		// handler message 1.
		setValue("FuncCalendar", value);
		if (CommHandler.getCalendarFuncHandler() != null) {
			CommHandler.getCalendarFuncHandler().sendEmptyMessage(0);
		}
		if (CommHandler.getSettingHandler() != null) {
			CommHandler.getSettingHandler().sendEmptyMessage(1);
		}
	}
	/**
	 * 電話帳・グループ機能利用可否
	 *
	 * @return
	 */
	public String getFuncPBookAndGroup() {
		return getValue("FuncPBookAndGroup", "0");
	}

	public void setFuncPBookAndGroup(String value) {
		setValue("FuncPBookAndGroup", value);
		if (CommHandler.getPbookFuncHandler() != null) {
			CommHandler.getPbookFuncHandler().sendEmptyMessage(0);
		}
	}
	/**
	 * アルバム機能利用可否
	 *
	 * @return
	 */
	public String getFuncAlbum() {
		return getValue("FuncAlbum", "0");
	}

	public void setFuncAlbum(String value) {
		setValue("FuncAlbum", value);
		// "1" resets upload-folder type 0 to the today folder with no specific folder; other
		// values are only stored.
		if ("1".equals(value)) {
			clearUpFolder(0, false);
		}
	}
	/**
	 *
	 * メモ機能利用可否
	 */
	public String getFuncMemo() {
		return getValue("FuncMemo", "0");
	}

	public void setFuncMemo(String value) {
		setValue("FuncMemo", value);
		if ("1".equals(value)) {
			// "1" resets upload-folder type 1 the same way.
			clearUpFolder(1, false);
		}
	}
	/**
	 * バインダー機能利用可否
	 */
	public String getFuncBinder() {
		return getValue("FuncBinder","1");
	}

	public void setFuncBinder(String value) {
		setValue("FuncBinder", value);
	}
	/**
	 * 録音機能利用可否
	 */
	public String getFuncRecord() {
		return getValue("FuncRecord", "0");
	}

	public void setFuncRecord(String value) {
		setValue("FuncRecord", value);
		if ("1".equals(value)) {
			// "1" resets upload-folder type 2 the same way.
			clearUpFolder(2, false);
		}
	}
	
	/**
	 * チャット機能利用可否
	 */
	public String getFuncChat() {
		return getValue("FuncChat", "1");
	}

	public void setFuncChat(String value) {
		setValue("FuncChat", value);
	}
	
	

	/**
	 * 送信ファイル共有利用可否
	 */
	public String getFuncShare() {
		return getValue("FuncShare", "0");
	}

	public void setFuncShare(String value) {
		setValue("FuncShare", value);
		if ("1".equals(value)) {
			// "1" reinitializes every upload folder at once instead of one type.
			clearUpFolder(3, true);
		}
	}
	/**
	 * 通話履歴利用可否
	 */
	public String getFuncCallLog() {
		return getValue("FuncCallLog", "0");
	}

	public void setFuncCallLog(String value) {
		setValue("FuncCallLog", value);
	}
	/** 
	 * PDF編集許可
	 *  */
	public boolean isPdfEdit() {
		return sharePrefs.getBoolean("PDF_EDIT", false);
	}

	public void savePdfEdit(String headerValue, int threadType) {
		Editor prefsEditor = sharePrefs.edit();
		
		// "1" stores false, resets PdfNoteFont and, unless threadType is 6, deletes written PDF
		// data; any other value stores true.
		if ("1".equals(headerValue)){
			prefsEditor.putBoolean("PDF_EDIT", false);
			prefsEditor.putInt("PdfNoteFont", 0);
			
			if (threadType != 6) {
				PrivateUtility pUtility = new PrivateUtility(mContext);
				pUtility.deletePdfWrite();
			}
		} else {
			prefsEditor.putBoolean("PDF_EDIT", true);
		}
		prefsEditor.commit();
	}	
	/**
	 * トライアルクライアント判定
	 *
	 * @return
	 */
	public String getFuncTrial() {
		return getValue("FuncTrial","0");
	}

	public void setFuncTrial(String value) {
		setValue("FuncTrial", value);
	}

	/**
	 * プッシュ通知利用可能
	*	判定
	 *
	 * @return
	 */
	public String getFuncNotification() {
		return getValue("FuncNotification","0");
	}

	public boolean isFuncNotification() {
		// True only for "1"; default "0" gives false.
		return "1".equals(getFuncNotification());
	}

	public void setFuncNotification(String value) {
		setValue("FuncNotification", value);
	}

	/**
	 * 利用状況変更
	 *
	 * @return
	 */
	public void doChageNotification(Context context, String value) {
		// Starts a NotifChangeThread only when a token is stored and the value differs from the
		// stored flag; the new value is not saved here. A null value throws.
		if (getUserToken() != null && !value.equals(getFuncNotification())) {
			new NotifChangeThread(context).startThread(value);
		}
	}

	public String getUserToken() {
		return getValue("token", null);
	}
	
	/**
	 * パスワードポリシー判定
	 *
	 * @return
	 */
	public void setPasswordPolicy(String value) {
		setValue("x-pps-password-policy", value);
	}

	public String getPasswordPolicy() {
			// Default is six "0" fields separated by commas.
			return getValue("x-pps-password-policy","0,0,0,0,0,0");
	}

	/**
	 * REST API判定
	 *
	 * @return
	 */
	
	public boolean checkRestApi2_0() {
		// Substring tests: "2.5" matches checkRestApi2_5 only, and the default "1.0" matches none
		// of these checks.
		return getValue("APIVersion", "1.0").contains("2.0");
	}
	
	public boolean checkRestApi2_1() {
		return getValue("APIVersion", "1.0").contains("2.1");
	}
	
	public boolean checkRestApi2_2() {
		return getValue("APIVersion", "1.0").contains("2.2");
	}
	
	public boolean checkRestApi2_5() {
		return getValue("APIVersion", "1.0").contains("2.5");
	}

	public void setAPIVersion(String value) {
		setValue("APIVersion", value);
	}
	
	public int getBinderSortId() {
		return sharePrefs.getInt("BinderSortId", 105);
	}

	public void saveBinderSortId(int intValue) {
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putInt("BinderSortId", intValue);
		prefsEditor.commit();
	}
	
	public String getAPIVersion() {
		return getValue("APIVersion", "1.0");
	}
	/**
	 * アクセス権から仮想パスに合ったフォルダIDを取得
	 *  */
	public String getFolderIdWithACLPath(String path) {
		String s = null;
		// Only "/SHAREFOLDER" paths are looked up, prefix stripped: "/SHAREFOLDER/a/b" reads key
		// "/a/b". Other paths give null.
		if(path.startsWith("/SHAREFOLDER")) {
			String fullpath = path.substring("/SHAREFOLDER".length());
			s = aclPrefs.getString(fullpath, null);
		}
		
		return s;
	}
	/**
	 * アクセス権から仮想パスに合ったフォルダIDを保存
	 *  */
	public void setFolderIdWithACLPath(String folderID, String path) {
		Editor prefsEditor = aclPrefs.edit();
		// Stores under the path exactly as given, so it matches getFolderIdWithACLPath only when
		// the prefix was already stripped.
		prefsEditor.putString(path, folderID);
		prefsEditor.commit();
	}
	/**
	 * アクセス権から仮想パスに合ったユーザーIDを取得
	 *  */
	public String getUserIDWithVirtualPath(String path) {
		String s = null;
		if (path.startsWith("/SHAREFOLDER")) {
			// Folder paths use the path after the prefix; "/SHAREFILE" paths use the parent
			// folder, so "/SHAREFILE/a/b.txt" reads "USERID:/a".
			String keyPath = "USERID:" + path.substring("/SHAREFOLDER".length());
			s = aclPrefs.getString(keyPath, null);
		} else if (path.startsWith("/SHAREFILE")) {
			File file = new File(path.substring("/SHAREFILE".length()));
			String keyPath = "USERID:" + file.getParent();
			s = aclPrefs.getString(keyPath, null);
		}
		return s;
	}
	/**
	 * アクセス権から仮想パスに合ったユーザー名を取得
	 *  */
	public String getUserNameWithVirtualPath(String path) {
		String s = null;
		// Same key scheme as getUserIDWithVirtualPath with the "USERNAME:" prefix.
		if (path.startsWith("/SHAREFOLDER")) {
			String keyPath = "USERNAME:" + path.substring("/SHAREFOLDER".length());
			s = aclPrefs.getString(keyPath, null);
		} else if (path.startsWith("/SHAREFILE")) {
			File file = new File(path.substring("/SHAREFILE".length()));
			String keyPath = "USERNAME:" + file.getParent();
			s = aclPrefs.getString(keyPath, null);
		}
		return s;
	}
	/**
	 * ユーザーIDを仮想パスに合わせて保存
	 *  */
	public void setUserIDWithVirtualPath(String userId,String userName, String path) {
		Editor prefsEditor = aclPrefs.edit();
		// Both entries share the path suffix the getters build, and go in one commit.
		prefsEditor.putString("USERID:" + path, userId);
		prefsEditor.putString("USERNAME:" + path, userName);
		prefsEditor.commit();
	}
	/**
	 * ACL情報の消去
	 *  */
	public void clearACLInfo() {
		Editor prefsEditor = aclPrefs.edit();
		// Removes every key in the ACL store; sharePrefs is untouched.
		prefsEditor.clear();
		prefsEditor.commit();
	}
	
	/**
	 * アプリバージョンコードの取得
	 * @return String
	 */
	public String getAppVersionCode() {
		String s = "";
		try {
			// The key includes the trailing colon; reads "" until setAppVersionCode runs.
			s = sharePrefs.getString("VERSIONCODE:", "");
		} catch (Exception e) {
		}
		return s;
	}
	
	/**
	 * アプリバージョンコードの保存
	 */
	public void setAppVersionCode(String versionCode) {
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putString("VERSIONCODE:", versionCode);
		prefsEditor.commit();
	}
	
	
	public boolean isFuncDisable(String value) {
		return "1".equals(value);
	}
	/**
	 * ユーザー固有の基本設定の初期化
	 *
	 */
	public void clearUserSettings() {
		// Resets these five to the same values their getters default to: GPS confirm true, DCIM
		// path, sort 100, quality 95, font 0.
		saveConfirmGps(true);
		saveLastImportPath(Utility.getSDCardPath() + "DCIM");
		saveSortId(100);
		saveImageQuality(95);
		savePdfNoteFont(0);
	}
	
	
	/**
	 * レスポンスヘッダをクリアする
	 */
	public void clearResponseInfos() {
		// This editor opens before the sign-out calls, which commit through their own editors; its
		// removals are committed last.
		final Editor prefsEditor = sharePrefs.edit();
		
		cancelSignoutTimer(); // サインアウト時間タイマークリア
		// Also sends info-handler message 1 through saveSignout.
		saveSignout("0"); // サインアウト非機能
		saveSignoutTime(0); // サインアウト時間初期化
		prefsEditor.remove("IS_OFFLINE_LOG");
		prefsEditor.remove("FuncTrial");
		// With APIVersion removed every checkRestApi method returns false until setAPIVersion runs
		// again.
		prefsEditor.remove("APIVersion");
		prefsEditor.commit();
	}
	
	private String getValue(String key, String defaultValue) {
		// A null default passes through, which is how getUserToken returns null when no token is
		// stored.
		return sharePrefs.getString(key, defaultValue);
	}
	
	private void setValue(String key, String value) {
		SharedPreferences.Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putString(key, value);
		prefsEditor.commit();
	}
	/**
	 * アップロード先フォルダの設定を初期化する。
	 *
	 * @param upType
	 * @param isAll
	 */
	private void clearUpFolder(int upType, boolean isAll) {
		// Either reinitializes all upload folders or resets one type to the today folder (flag 1)
		// with an empty folder ID; the setting handler then gets message 4.
		DataBaseConfig dbConfig = new DataBaseConfig(mContext);
		if (isAll) {
			dbConfig.initUploadFolder();
		} else {
			UploadFolderTb upFolder = new UploadFolderTb();
			upFolder.setUpType(upType);
			upFolder.setTodayFolder(1);
			upFolder.setSpecifiedFolderId("");

			dbConfig.updateUploadFolder(upFolder);
		}

		if (CommHandler.getSettingHandler() != null) {
			CommHandler.getSettingHandler().sendEmptyMessage(4);
		}
	}
	
	/**
	 * チャットソート設定保持
	 *  */
	public int getChatSortId() {
		// Default 105, the same as the binder sort.
		return sharePrefs.getInt("ChatSortId", 105);
	}

	public void saveChatSortId(int intValue) {
		Editor prefsEditor = sharePrefs.edit();
		prefsEditor.putInt("ChatSortId", intValue);
		prefsEditor.commit();
	}
}
