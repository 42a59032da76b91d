/*
 * Wraps the app's single SQLite file, KeepDataTab.db, with six tables. Each table has its own
 * group of read and write methods that map cursor rows to and from DTBean objects. The setting
 * table always holds exactly one row, inserted in DBHelper.onCreate, so its updates use no where
 * clause. The upload folder table has one row per upload type, and the file name table has one row
 * holding a counter. The upload, cache and offline log tables grow by insert and are read back in
 * rowid order. Callers create an instance, use it, and call dbClose; any method used after dbClose
 * has no database to work on.
 */
package asia.proxure.keepdatatab.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * アプリのDB（設定、アップロード一覧、アップロード先フォルダ、キャッシュ、ファイル名連番、オフラインログ）
 *
 * One database is shared by every instance. Each instance holds one reference on it and
 * dbClose gives that reference back; the database itself stays open while the helper holds its
 * own.
 */
public class DataBaseConfig {

	/**
	 * The name of the database file the helper opens and creates.
	 */
	private static final String DATABASE_NAME = "KeepDataTab.db";
	/**
	 * onUpgrade is empty, so changing this number runs no migration.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TB_SETTING = "setting";
	private static final String TB_UPLOAD = "upload";
	private static final String TB_UPLOAD_FOLDER = "upload_folder";
	private static final String TB_CACHE = "cache_info";
	private static final String TB_FILE_NAME = "file_name";
	private static final String TB_OFFLINE_LOG = "offline_log";

	/** 本日フォルダ（アップロード種別順: アルバム、メモ、音声、お気に入り） */
	private static final String[] TODAY_FOLDERS = {
		ConstUtils.PHO_FOLDER_PREFIX + "/", ConstUtils.MEMO_FOLDER_PREFIX + "/",
		ConstUtils.REC_FOLDER_PREFIX + "/", ConstUtils.FAV_FOLDER_PREFIX
	};

	/**
	 * Shared by every instance; getHelper replaces it when the application context differs.
	 */
	private static DBHelper helper = null;

	private Context mContext;
	/**
	 * Set to null by dbClose; the methods below use it without a null check, so they need the
	 * instance to still be open.
	 */
	private SQLiteDatabase db;

	public DataBaseConfig(Context context) {
		mContext = context;
		// getWritableDatabase returns the helper's cached connection, so every instance shares one
		// SQLiteDatabase object.
		db = getHelper(context).getWritableDatabase();
		// This extra reference is what lets this instance's close in dbClose release only its own
		// hold.
		db.acquireReference();
	}

	/**
	 * One helper for the application; another Application instance gets its own.
	 */
	private static synchronized DBHelper getHelper(Context context) {
		Context appContext = context.getApplicationContext();
		// The contexts are compared by identity, not with equals.
		if (helper == null || helper.appContext != appContext) {
			helper = new DBHelper(appContext);
		}
		return helper;
	}

	public void dbClose() {
		if (db != null) {
			// On a SQLiteDatabase, close releases one reference, which balances the
			// acquireReference in the constructor.
			db.close();
			db = null;
		}
	}

	/******************************** 設定 ********************************/

	/**
	 * 設定情報（1行）。行が無ければ初期値
	 */
	public DTBean.SettingTb getSettingInfo() {
		DTBean.SettingTb setting = new DTBean.SettingTb();
		// The limit "1" takes whichever row comes first; onCreate inserts exactly one.
		Cursor c = db.query(TB_SETTING, null, null, null, null, null, null, "1");
		try {
			if (c.moveToFirst()) {
				setting.setRowid(c.getInt(c.getColumnIndex("rowid")));
				setting.setCorpId(c.getString(c.getColumnIndex("corpCode")));
				setting.setUserId(c.getString(c.getColumnIndex("userId")));
				setting.setPassword(c.getString(c.getColumnIndex("password")));
				setting.setLoginServerIp(c.getString(c.getColumnIndex("loginServerIp")));
				setting.setLoginServerPort(c.getInt(c.getColumnIndex("loginServerPort")));
				setting.setServerIp(c.getString(c.getColumnIndex("serverIp")));
				setting.setServerPort(c.getInt(c.getColumnIndex("serverPort")));
				setting.setIppServerIp(c.getString(c.getColumnIndex("ippServerIp")));
				setting.setIppServerPort(c.getInt(c.getColumnIndex("ippServerPort")));
				setting.setIppUserID(c.getString(c.getColumnIndex("ippUserID")));
				setting.setIppUserPass(c.getString(c.getColumnIndex("ippUserPass")));
				setting.setUseProxy(c.getInt(c.getColumnIndex("useProxy")));
				setting.setProxyServerIp(c.getString(c.getColumnIndex("proxyServerIp")));
				setting.setProxyServerPort(c.getInt(c.getColumnIndex("proxyServerPort")));
				setting.setProxyUId(c.getString(c.getColumnIndex("proxyUId")));
				setting.setProxyPsw(c.getString(c.getColumnIndex("proxyPsw")));
				setting.setDeviceId(c.getString(c.getColumnIndex("deviceId")));
			}
		} finally {
			c.close();
		}
		return setting;
	}

	/**
	 * ユーザー情報の更新
	 *
	 * @param setting mode 1: corp code, user id and (encrypted) password to store; null clears
	 *        them, keeping the account when saveAccount and the password when savePass.
	 *        mode 2: only the password is stored.
	 */
	public void updateUserInfo(DTBean.SettingTb setting, int mode, boolean saveAccount, boolean savePass) {
		ContentValues values = new ContentValues();
		// mode 2 is tested before the null check, so it needs a non-null setting.
		if (mode == 2) {
			values.put("password", setting.getPassword());
		} else if (setting != null) {
			values.put("corpCode", setting.getCorpId());
			values.put("userId", setting.getUserId());
			values.put("password", setting.getPassword());
		} else {
			if (!saveAccount) {
				values.put("corpCode", "");
				values.put("userId", "");
			}
			if (!savePass) {
				values.put("password", "");
			}
		}
		// With setting null and both flags true, values stays empty and nothing is written.
		if (values.size() > 0) {
			// A null where clause updates every row, which is the single setting row.
			db.update(TB_SETTING, values, null, null);
		}
	}

	/**
	 * 接続先サーバー情報の更新
	 * @param withProxy プロキシ設定も更新する
	 */
	public void updateServer(DTBean.SettingTb setting, boolean withProxy) {
		ContentValues values = new ContentValues();
		// Login and storage addresses are always written together; the proxy fields change only
		// when withProxy is true.
		values.put("loginServerIp", setting.getLoginServerIp());
		values.put("loginServerPort", setting.getLoginServerPort());
		values.put("serverIp", setting.getServerIp());
		values.put("serverPort", setting.getServerPort());
		if (withProxy) {
			values.put("useProxy", setting.getUseProxy());
			values.put("proxyServerIp", setting.getProxyServerIp());
			values.put("proxyServerPort", setting.getProxyServerPort());
			values.put("proxyUId", setting.getProxyUId());
			values.put("proxyPsw", setting.getProxyPsw());
		}
		db.update(TB_SETTING, values, null, null);
	}

	/******************************** アップロード一覧 ********************************/

	/**
	 * 未送信のアップロード一覧（登録順）
	 */
	public List<DTBean.UploadTb> getUploadList() {
		List<DTBean.UploadTb> list = new ArrayList<DTBean.UploadTb>();
		// rowid is autoincrement, so ascending rowid is insertion order and ids of deleted rows
		// are never reused.
		Cursor c = db.query(TB_UPLOAD, null, null, null, null, null, "rowid");
		try {
			while (c.moveToNext()) {
				DTBean.UploadTb data = new DTBean.UploadTb();
				data.setRowid(c.getInt(c.getColumnIndex("rowid")));
				data.setLocalpath(c.getString(c.getColumnIndex("localpath")));
				data.setCloudpath(c.getString(c.getColumnIndex("cloudpath")));
				data.setApplytype(c.getString(c.getColumnIndex("applytype")));
				data.setTimeStamp(c.getString(c.getColumnIndex("timeStamp")));
				data.setUpTypeAndPermission(c.getString(c.getColumnIndex("upTypeAndPermission")));
				list.add(data);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * @param cloudPath 送信先パス、上書きは "PUT:<resource>:<path>"
	 * @param upType "2" 新規、"0" 上書き
	 */
	public void addUploadData(String localPath, String cloudPath, String applyType, String timeStamp,
			String upType, boolean editPermission) {
		DTBean.UploadTb data = new DTBean.UploadTb();
		data.setLocalpath(localPath);
		data.setCloudpath(cloudPath);
		data.setApplytype(applyType);
		data.setTimeStamp(timeStamp);
		// For example, an overwrite with edit rights gives "0:1", and a new file without them
		// gives "2:0".
		data.setUpTypeAndPermission(upType + ":" + (editPermission ? "1" : "0"));
		db.insert(TB_UPLOAD, null, uploadValues(data));
		// 送信待ちのアップロードスレッドを起こす
		UploadThread.releaseUploadPermission();
	}

	public void updateUploadData(DTBean.UploadTb data) {
		// This rewrites all five columns from data, not only the ones that changed.
		db.update(TB_UPLOAD, uploadValues(data), "rowid = ?", new String[] {String.valueOf(data.getRowid())});
	}

	private static ContentValues uploadValues(DTBean.UploadTb data) {
		ContentValues values = new ContentValues();
		values.put("localpath", data.getLocalpath());
		values.put("cloudpath", data.getCloudpath());
		values.put("applytype", data.getApplytype());
		values.put("timeStamp", data.getTimeStamp());
		values.put("upTypeAndPermission", data.getUpTypeAndPermission());
		return values;
	}

	/**
	 * @param rowid -1 で全件削除
	 */
	public void deleteUploadData(int rowid) {
		if (rowid == -1) {
			// A null where clause deletes every upload row.
			db.delete(TB_UPLOAD, null, null);
		} else {
			db.delete(TB_UPLOAD, "rowid = ?", new String[] {String.valueOf(rowid)});
		}
	}

	/******************************** アップロード先フォルダ ********************************/

	/**
	 * 全種別を本日フォルダに戻す
	 */
	public void initUploadFolder() {
		// The loop bounds assume the types from UP_AULBUM to UP_FAVORITE are consecutive integers
		// that also index TODAY_FOLDERS.
		for (int upType = DTBean.UP_AULBUM; upType <= DTBean.UP_FAVORITE; upType++) {
			DTBean.UploadFolderTb folder = new DTBean.UploadFolderTb();
			folder.setUpType(upType);
			// This relies on the defaults of a new UploadFolderTb for todayFolder and the
			// specified path.
			updateUploadFolder(folder);
		}
	}

	/**
	 * 種別のアップロード先。未設定なら本日フォルダ
	 */
	public DTBean.UploadFolderTb getUploadFolder(int upType) {
		DTBean.UploadFolderTb folder = new DTBean.UploadFolderTb();
		folder.setUpType(upType);
		// upType is the primary key, so this matches at most one row.
		Cursor c = db.query(TB_UPLOAD_FOLDER, null, "upType = ?", new String[] {String.valueOf(upType)},
				null, null, null);
		try {
			if (c.moveToFirst()) {
				folder.setTodayFolder(c.getInt(c.getColumnIndex("todayFolder")));
				folder.setSpecifiedPath(c.getString(c.getColumnIndex("specifiedPath")));
				folder.setSpecifiedFolderId(c.getString(c.getColumnIndex("specifiedFolderId")));
				folder.setTemp(c.getString(c.getColumnIndex("temp")));
			}
		} finally {
			c.close();
		}
		return folder;
	}

	/**
	 * 全種別（0～3）のアップロード先
	 */
	public List<DTBean.UploadFolderTb> getAllUploadFolder() {
		List<DTBean.UploadFolderTb> list = new ArrayList<DTBean.UploadFolderTb>();
		for (int upType = DTBean.UP_AULBUM; upType <= DTBean.UP_FAVORITE; upType++) {
			list.add(getUploadFolder(upType));
		}
		return list;
	}

	/**
	 * 種別（upType）ごとに登録・更新
	 */
	public void updateUploadFolder(DTBean.UploadFolderTb folder) {
		ContentValues values = new ContentValues();
		values.put("upType", folder.getUpType());
		values.put("todayFolder", folder.getTodayFolder());
		values.put("specifiedPath", folder.getSpecifiedPath());
		values.put("specifiedFolderId", folder.getSpecifiedFolderId());
		values.put("temp", folder.getTemp());
		// replace on the upType primary key deletes any existing row for the type and inserts this
		// one, so each type keeps exactly one row.
		db.replace(TB_UPLOAD_FOLDER, null, values);
	}

	/**
	 * 本日フォルダ以外が指定された種別があるか
	 */
	public boolean hasSpecified() {
		// This stops at the first type with a specified folder.
		for (DTBean.UploadFolderTb folder : getAllUploadFolder()) {
			if (!folder.isTodayFolder()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Upload path prefix of the type, ending in "/": today's folder, e.g.
	 * "/FILE/Photos/2024/03/05/" for 0 and "/FILE/.Favorite./" for 3, or the specified folder.
	 */
	public String getCloudPath(int upType) {
		DTBean.UploadFolderTb folder = getUploadFolder(upType);
		if (!folder.isTodayFolder()) {
			// A specified folder gets no date subfolder; its id is only mapped to an upload path.
			return getUploadPath(folder.getSpecifiedFolderId());
		}
		if (upType == DTBean.UP_FAVORITE) {
			// Favorites have no date path. TODAY_FOLDERS holds it without a trailing "/", and
			// getUploadPath appends one.
			return getUploadPath(TODAY_FOLDERS[upType]);
		}
		return getUploadPath(TODAY_FOLDERS[upType] + Utility.getDatePath());
	}

	/**
	 * Upload entry that overwrites an existing file: "PUT:<folderId>:<upload path of the parent
	 * folder><fileName>" (read back by UploadThread).
	 */
	public static String getCloudPath(String folderId, String fileName, String parentFolderId) {
		// For example, folder id X, file "a.txt" and parent "/FOLDER/docs" give
		// "PUT:X:/FILE/docs/a.txt".
		return "PUT:" + folderId + ":" + getUploadPath(parentFolderId) + fileName;
	}

	/**
	 * Folder id to upload path prefix: "/FOLDER/a" gives "/FILE/a/", "/SHAREFOLDER/b" gives
	 * "/SHAREFILE/b/".
	 */
	public static String getUploadPath(String folderId) {
		String path;
		if (folderId.startsWith(ConstUtils.MYFOLDER_PREFIX)) {
			// replaceFirst reads the prefix as a regular expression and replaces only the first
			// match.
			path = folderId.replaceFirst(ConstUtils.MYFOLDER_PREFIX, ConstUtils.FILE_PREFIX);
		} else {
			// Any id not starting with the my-folder prefix is taken as a shared folder.
			path = folderId.replaceFirst(ConstUtils.SHAREFOLDER_PREFIX, ConstUtils.SHAREFILE_PREFIX);
		}
		// Collapsing "//" covers ids that already end in "/": "/FOLDER/a/" becomes "/FILE/a//",
		// then "/FILE/a/".
		return (path + "/").replace("//", "/");
	}

	/******************************** ファイル名連番 ********************************/

	/**
	 * 次のカメラ画像ファイル名 "DSC00001.jpg"（folderPath に無い番号まで進める）
	 */
	public String getJpgFileName(String folderPath) {
		int count = 0;
		Cursor c = db.query(TB_FILE_NAME, new String[] {"name"}, null, null, null, null, null, "1");
		try {
			if (c.moveToFirst()) {
				// The stored counter is the last number handed out; it starts from 0 when the
				// table is empty.
				count = c.getInt(0);
			}
		} finally {
			c.close();
		}
		String fileName;
		// For example, with 41 stored and DSC00042.jpg already in the folder, the loop returns
		// DSC00043.jpg and stores 43.
		do {
			count++;
			fileName = String.format("DSC%05d.jpg", count);
		} while (new File(folderPath, fileName).exists());

		ContentValues values = new ContentValues();
		// Fixing rowid at 1 makes the replace overwrite the same single counter row each time.
		values.put("rowid", 1);
		values.put("name", count);
		db.replace(TB_FILE_NAME, null, values);
		return fileName;
	}

	/******************************** キャッシュ ********************************/

	/**
	 * @return resourceName を localPath に保存したキャッシュ情報。無ければ null
	 */
	public DTBean.CacheInfoTb getCacheInfo(String resourceName, String localPath) {
		List<DTBean.CacheInfoTb> list = queryCacheInfo("resouceName = ? AND localPath = ?",
				new String[] {resourceName, localPath});
		// queryCacheInfo sorts newest first, so the most recent matching row is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Whether a cache row of resourceName with this PDF page value exists and its file is still
	 * there.
	 */
	public boolean hasCacheFile(String resourceName, String pdfPage) {
		for (DTBean.CacheInfoTb info : queryCacheInfo("resouceName = ?", new String[] {resourceName})) {
			// The page values must match exactly, and a row whose file was deleted does not count.
			if (info.getPdfPage().equals(pdfPage) && new File(info.getLocalPath()).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records a downloaded file. srcNameAndSize is "<srcFileName>:<fileSize>", with
	 * ":<page count>" added for PDF page images, since a 304 reply carries no
	 * x-pps-pdf-page-count.
	 *
	 * @param isNew true: 行を追加、false: resourceName と localPath の行を更新
	 */
	public void addCacheInfo(String resourceName, String localPath, String srcFileName, long fileSize,
			String timeStamp, boolean isNew) {
		String srcNameAndSize = srcFileName + ":" + fileSize;
		if (resourceName.startsWith(ConstUtils.PDF_PREFIX) || resourceName.startsWith(ConstUtils.SHAREPDF_PREFIX)) {
			// The page count is read from preferences at call time, so it must be stored there
			// before this call.
			srcNameAndSize += ":" + new CommPreferences(mContext).getPdfPageCount();
		}
		ContentValues values = new ContentValues();
		values.put("resouceName", resourceName);
		// The time the resource was fetched, as epoch milliseconds in a string.
		values.put("resouceGetTime", String.valueOf(System.currentTimeMillis()));
		values.put("srcNameAndSize", srcNameAndSize);
		values.put("localPath", localPath);
		values.put("timeStamp", timeStamp);
		if (isNew) {
			db.insert(TB_CACHE, null, values);
		} else {
			// When no row matches both keys, the update writes nothing and no row is added.
			db.update(TB_CACHE, values, "resouceName = ? AND localPath = ?", new String[] {resourceName, localPath});
		}
	}

	/**
	 * キャッシュファイルの元のファイル名。不明なら ""
	 */
	public String getCacheFileName(String localPath) {
		List<DTBean.CacheInfoTb> list = queryCacheInfo("localPath = ?", new String[] {localPath});
		// When several rows share the path, the newest one supplies the name.
		return list.isEmpty() ? "" : list.get(0).getSrcFileName();
	}

	private List<DTBean.CacheInfoTb> queryCacheInfo(String where, String[] args) {
		List<DTBean.CacheInfoTb> list = new ArrayList<DTBean.CacheInfoTb>();
		// rowid DESC puts the newest rows first for every caller.
		Cursor c = db.query(TB_CACHE, null, where, args, null, null, "rowid DESC");
		try {
			while (c.moveToNext()) {
				DTBean.CacheInfoTb info = new DTBean.CacheInfoTb();
				info.setRowid(c.getInt(c.getColumnIndex("rowid")));
				info.setResouceName(c.getString(c.getColumnIndex("resouceName")));
				info.setResouceGetTime(c.getString(c.getColumnIndex("resouceGetTime")));
				info.setSrcNameAndSize(c.getString(c.getColumnIndex("srcNameAndSize")));
				info.setLocalPath(c.getString(c.getColumnIndex("localPath")));
				info.setTimeStamp(c.getString(c.getColumnIndex("timeStamp")));
				list.add(info);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/******************************** オフラインログ ********************************/

	/**
	 * Records an access made while offline, for the signed-in user, at the current GMT time.
	 * @param isFolder 種別 "FOLDER"、false は "FILE"
	 */
	public void addOfflineLog(boolean isFolder, String act, String fileName, String fullPath) {
		ContentValues values = new ContentValues();
		values.put("actTime", Utility.getCurrentGMTDate());
		values.put("type", isFolder ? "FOLDER" : "FILE");
		values.put("act", act);
		values.put("fileName", fileName);
		values.put("fullPath", fullPath);
		CommPreferences sharePrefs = new CommPreferences(mContext);
		// The keys are taken from preferences when the action happens, so each row keeps the user
		// who was signed in then.
		values.put("kigyouKey", sharePrefs.getKigyoKey());
		values.put("userKey", sharePrefs.getUserKey());
		db.insert(TB_OFFLINE_LOG, null, values);
	}

	/**
	 * 未送信のオフラインログ（記録順）
	 */
	public List<DTBean.OfflineLogTb> getOfflineLogList() {
		List<DTBean.OfflineLogTb> list = new ArrayList<DTBean.OfflineLogTb>();
		// Oldest first, so the logs are read back in the order the actions happened.
		Cursor c = db.query(TB_OFFLINE_LOG, null, null, null, null, null, "rowid");
		try {
			while (c.moveToNext()) {
				DTBean.OfflineLogTb log = new DTBean.OfflineLogTb();
				log.setRowid(c.getInt(c.getColumnIndex("rowid")));
				log.setActTime(c.getString(c.getColumnIndex("actTime")));
				log.setType(c.getString(c.getColumnIndex("type")));
				log.setAct(c.getString(c.getColumnIndex("act")));
				log.setFileName(c.getString(c.getColumnIndex("fileName")));
				log.setFullPath(c.getString(c.getColumnIndex("fullPath")));
				log.setKigyouKey(c.getString(c.getColumnIndex("kigyouKey")));
				log.setUserKey(c.getString(c.getColumnIndex("userKey")));
				list.add(log);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public void deleteOfflineLog(int rowid) {
		// Rows are removed one at a time by rowid.
		db.delete(TB_OFFLINE_LOG, "rowid = ?", new String[] {String.valueOf(rowid)});
	}

	/**
	 * テーブル作成
	 */
	private static class DBHelper extends SQLiteOpenHelper {

		/**
		 * Kept so that getHelper can tell whether this helper belongs to the current application
		 * context.
		 */
		private final Context appContext;

		DBHelper(Context appContext) {
			// A null cursor factory selects the default cursors.
			super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
			this.appContext = appContext;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every setting column is not null with a default, so the single default row is
			// complete and reads never return null for it.
			db.execSQL("create table " + TB_SETTING + " (rowid integer primary key autoincrement,"
					+ " corpCode text not null default '', userId text not null default '',"
					+ " password text not null default '',"
					+ " loginServerIp text not null default '', loginServerPort integer not null default 0,"
					+ " serverIp text not null default '', serverPort integer not null default 0,"
					+ " ippServerIp text not null default '', ippServerPort integer not null default 0,"
					+ " ippUserID text not null default '', ippUserPass text not null default '',"
					+ " useProxy integer not null default 0, proxyServerIp text not null default '',"
					+ " proxyServerPort integer not null default 0, proxyUId text not null default '',"
					+ " proxyPsw text not null default '', deviceId text not null default '')");
			db.execSQL("create table " + TB_UPLOAD + " (rowid integer primary key autoincrement,"
					+ " localpath text, cloudpath text, applytype text, timeStamp text,"
					+ " upTypeAndPermission text)");
			db.execSQL("create table " + TB_UPLOAD_FOLDER + " (upType integer primary key,"
					+ " todayFolder integer, specifiedPath text, specifiedFolderId text, temp text)");
			db.execSQL("create table " + TB_CACHE + " (rowid integer primary key autoincrement,"
					+ " resouceName text, resouceGetTime text, srcNameAndSize text, localPath text,"
					+ " timeStamp text)");
			// rowid without autoincrement, so a replace with rowid 1 keeps the counter to one row.
			db.execSQL("create table " + TB_FILE_NAME + " (rowid integer primary key, name integer)");
			db.execSQL("create table " + TB_OFFLINE_LOG + " (rowid integer primary key autoincrement,"
					+ " actTime text, type text, act text, fileName text, fullPath text,"
					+ " kigyouKey text, userKey text)");

			// 設定は1行。接続先は既定のサーバー
			ContentValues values = new ContentValues();
			values.put("loginServerIp", AppCommon.DEFAULT_LOGIN_IP);
			values.put("loginServerPort", AppCommon.DEFAULT_LOGIN_PORT);
			values.put("serverIp", AppCommon.DEFAULT_STORAGE_IP);
			values.put("serverPort", AppCommon.DEFAULT_STORAGE_PORT);
			// This inserts the single setting row that the updates, which have no where clause,
			// rely on; the fields not given here take their column defaults.
			db.insert(TB_SETTING, null, values);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
