/*
 * Plain data holders that carry table rows between the screens and the database, each nested class
 * standing for one kind of row with its own getters and setters. Several classes pack more than
 * one value into a single colon-separated string and unpack it on read by splitting on ":",
 * falling back to a fixed default when the part count does not match. UploadFolderTb turns a
 * stored folder ID into a display path using the share and personal root names from ResouceValue,
 * and OfflineLogTb serializes itself to a compact JSON string. The UP_* constants are the values
 * kept in UploadFolderTb's upType. The nested classes share no state with each other.
 */
package asia.proxure.keepdatatab.db;

import android.content.Context;

import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage : UI と DB のデータ受け渡し用 Bean
 */
public class DTBean {

	/** アルバム アップロード */
	public static final int UP_AULBUM = 0;

	/** メモアップロード */
	public static final int UP_MEMO = 1;

	/** 音声アップロード */
	public static final int UP_AUDIO = 2;

	/** お気に入りアップロード */
	public static final int UP_FAVORITE = 3;

	/**
	 * キャッシュ情報TB
	 *
	 */
	public static class CacheInfoTb {
		/**
		 * Row key; it is never given an initial value here, so it stays 0 until setRowid is
		 * called.
		 */
		private int rowid;

		/** リソース名 */
		private String resouceName;

		/** リソース取得時間 */
		private String resouceGetTime;

		/** [変換時のファイル名]:[変換前のファイルサイズ] */
		private String srcNameAndSize;

		/** ローカルパス */
		private String localPath;

		/** タイムスタンプ */
		private String timeStamp;

		public void setRowid(int rowid) {
			this.rowid = rowid;
		}
		public int getRowid() {
			return rowid;
		}

		public void setResouceName(String spec_id) {
			this.resouceName = spec_id;
		}
		public String getResouceName() {
			return resouceName;
		}

		public void setResouceGetTime(String resouceGetTime) {
			this.resouceGetTime = resouceGetTime;
		}
		public String getResouceGetTime() {
			return resouceGetTime;
		}

		/** [変換時のファイル名]:[変換前のファイルサイズ] */
		public String getSrcNameAndSize() {
			return this.srcNameAndSize;
		}
		public void setSrcNameAndSize(String srcNameAndSize) {
			this.srcNameAndSize = srcNameAndSize;
		}
		/**
		 * Returns the part before the first colon, but only when the split gives at least two
		 * parts; for example "a.jpg:1024" gives "a.jpg", while "a.jpg" alone gives "".
		 * srcNameAndSize has no default, so it must be set before this call or split throws
		 * NullPointerException.
		 */
		public String getSrcFileName() {
			String[] fileInfo = this.srcNameAndSize.split(":");
			String srcFileName = "";
			if (fileInfo.length >= 2){
				srcFileName = fileInfo[0];
			}
			return srcFileName;
		}
		/**
		 * With two or more parts the second is parsed; otherwise the whole string is parsed, so a
		 * bare "2048" still gives 2048. Any parse failure yields 0, for example "a.jpg" or
		 * "a.jpg:12x".
		 */
		public long getFileSizeL() {
			String[] fileInfo = this.srcNameAndSize.split(":");
			String fileSize = srcNameAndSize;
			if (fileInfo.length >= 2){
				fileSize = fileInfo[1];
			}

			long retsize = 0;
			try {
				retsize = Long.parseLong(fileSize);
			}catch(Exception e) {}

			return retsize;
		}

		/** PDFの場合のページ 0:最初のページ 1:2ページ目 2:3ページ目 */
		public String getPdfPage() {
			// The page is read only when the split gives exactly three parts, so "doc.pdf:5000:2"
			// gives "2". String.split drops trailing empty parts, so "doc.pdf:5000:" has two parts
			// and gives "0".
			String[] fileInfo = this.srcNameAndSize.split(":");
			String pdfPage = "0";
			if (fileInfo.length == 3){
				pdfPage = fileInfo[2];
			}
			return pdfPage;
		}

		public void setLocalPath(String localPath) {
			this.localPath = localPath;
		}
		public String getLocalPath() {
			return localPath;
		}

		public void setTimeStamp(String timeStamp) {
			this.timeStamp = timeStamp;
		}
		public String getTimeStamp() {
			return timeStamp;
		}

	}

	/**
	 * UI、DB のデータ受け渡し用 Bean
	 *
	 */
	public static class FileNameTb {
		private int rowid;

		/** 名前変更の回数 */
		private int name;

		public void setRowid(int rowid) {
			this.rowid = rowid;
		}
		public int getRowid() {
			return rowid;
		}

		public void setName(int name) {
			this.name = name;
		}
		public int getName() {
			return name;
		}

	}

	/**
	 * 設定専用TB
	 *
	 */
	public static class SettingTb {
		private int rowid;
		/** 企業コード */
		private String corpCode;
		/** ユーザーID */
		private String userId;
		/** パスワード */
		private String password;
		/** ログインサーバーアドレス */
		private String loginServerIp;
		/** ログインサーバーポート */
		private int loginServerPort;
		/** データ同期サーバーアドレス */
		private String serverIp;
		/** データ同期サーバーポート */
		private int serverPort;

		/** IPPサーバーアドレス */
		private String ippServerIp;
		/** IPPサーバーポート */
		private int ippServerPort;
		/** IPPサーバーのユーザーID */
		private String ippUserID;
		/** IPPサーバーのパスワード */
		private String ippUserPass;



		/** プロキシを使用するか 0：無し、 1：あり */
		private int useProxy;
		/** プロキシサーバーアドレス */
		private String proxyServerIp;
		/** プロキシサーバーポート */
		private int proxyServerPort;
		/** プロキシのユーザーID */
		private String proxyUId;
		/** プロキシのパスワード */
		private String proxyPsw;

		/** 端末ID */
		private String deviceId;

		/**
		 * Every string starts empty, every port starts at 0 and the proxy is off, so a fresh
		 * instance returns "" or 0 from its getters rather than null.
		 */
		public SettingTb(){
			corpCode = "";
			userId = "";
			password = "";
			loginServerIp = "";
			loginServerPort = 0;
			serverIp = "";
			serverPort = 0;
			ippServerIp = "";
			ippServerPort = 0;
			ippUserID = "";
			ippUserPass = "";
			useProxy = 0;
			proxyServerIp = "";
			proxyServerPort = 0;
			proxyUId = "";
			proxyPsw = "";
			deviceId = "";
		}

		public int getRowid() {
			return rowid;
		}
		public void setRowid(int rowid) {
			this.rowid = rowid;
		}
		public String getCorpId() {
			return corpCode;
		}
		public void setCorpId(String corpCode) {
			// The corp code and the user ID pass through Utility.trimSpace before they are stored,
			// while the other setters store their argument unchanged.
			this.corpCode = Utility.trimSpace(corpCode);
		}
		public String getUserId() {
			return userId;
		}
		public void setUserId(String userId) {
			this.userId = Utility.trimSpace(userId);
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
		public String getLoginServerIp() {
			return loginServerIp;
		}
		public void setLoginServerIp(String loginServerIp) {
			this.loginServerIp = loginServerIp;
		}
		public int getLoginServerPort() {
			return loginServerPort;
		}
		public void setLoginServerPort(int loginServerPort) {
			this.loginServerPort = loginServerPort;
		}
		public String getServerIp() {
			return serverIp;
		}
		public void setServerIp(String serverIp) {
			this.serverIp = serverIp;
		}
		public int getServerPort() {
			return serverPort;
		}
		public void setServerPort(int serverPort) {
			this.serverPort = serverPort;
		}
		/**
		 * Only the stored value 1 counts as using a proxy; 0 and any other number read as no
		 * proxy.
		 */
		public boolean isUseProxy() {
			return this.useProxy == 1;
		}
		public int getUseProxy() {
			return useProxy;
		}
		public void setUseProxy(int useProxy) {
			this.useProxy = useProxy;
		}
		public String getProxyServerIp() {
			return proxyServerIp;
		}
		public void setProxyServerIp(String proxyServerIp) {
			this.proxyServerIp = proxyServerIp;
		}
		public int getProxyServerPort() {
			return proxyServerPort;
		}
		public void setProxyServerPort(int proxyServerPort) {
			this.proxyServerPort = proxyServerPort;
		}
		public String getProxyUId() {
			return proxyUId;
		}
		public void setProxyUId(String proxyUserId) {
			this.proxyUId = proxyUserId;
		}
		public String getProxyPsw() {
			return proxyPsw;
		}
		public void setProxyPsw(String proxyPsw) {
			this.proxyPsw = proxyPsw;
		}

		public String getDeviceId() {
			return deviceId;
		}
		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}



		public String getIppServerIp() {
			return ippServerIp;
		}

		public void setIppServerIp(String ippServerIp) {
			this.ippServerIp = ippServerIp;
		}


		public int getIppServerPort() {
			return ippServerPort;
		}

		public void setIppServerPort(int ippServerPort) {
			this.ippServerPort = ippServerPort;
		}

		public String getIppUserID() {
			return ippUserID;
		}

		public void setIppUserID(String ippUserID) {
			this.ippUserID = ippUserID;
		}

		public String getIppUserPass() {
			return ippUserPass;
		}

		public void setIppUserPass(String ippUserPass) {
			this.ippUserPass = ippUserPass;
		}
		
		



	}

	/**
	 * Upload destination for one upload type, with upType holding one of the UP_* constants.
	 */
	public static class UploadFolderTb {

		/** UP_AULBUM:アルバム UP_MEMO:メモ UP_AUDIO:音声 UP_FAVORITE:お気に入り  */
		private int upType;

		/** アップロード先を本日フォルダに設定する場合は 1 */
		private int todayFolder;

		/** アップロード先を本日フォルダに設定しない場合、 フォルダ パスを入れる */
		private String specifiedPath;

		/** アップロード先を本日フォルダに設定しない場合、 フォルダID　を入れる */
		private String specifiedFolderId;

		/** 予備　*/
		private String temp;

		/**
		 * The default is upType 0 (UP_AULBUM) sending uploads to today's folder, with no specified
		 * path or folder ID.
		 */
		public UploadFolderTb() {
			this.upType = 0;
			this.todayFolder = 1;
			this.specifiedPath = "";
			this.specifiedFolderId = "";
			this.temp = "";
		}

		public int getUpType() {
			return this.upType;
		}
		public void setUpType(int upType) {
			this.upType = upType;
		}

		public void setTodayFolder(int todayFolder) {
			this.todayFolder = todayFolder;
		}
		public int getTodayFolder() {
			return this.todayFolder;
		}
		public boolean isTodayFolder() {
			return this.todayFolder == 1;
		}

		/**
		 * Gives "" only when the today-folder flag is 1 and the folder ID is empty; a non-empty ID
		 * is shown even when the flag is 1. A "/SHAREFOLDER/" prefix is replaced by the share root
		 * plus "/", so "/SHAREFOLDER/a/b" becomes rootShare + "/a/b". Otherwise the first
		 * "/FOLDER" found is replaced by the personal root, so "/FOLDER/x" becomes rootPersonal +
		 * "/x", and an ID without it is returned unchanged. replaceFirst reads its replacement as
		 * a regex replacement, so a root name that holds "$" or "\" is not copied literally.
		 */
		public String dispUpLoadPath(Context context){
			String ret = "";
			if (this.isTodayFolder() && "".equals(this.getSpecifiedFolderId()))
				ret = "";
			else{
				if (this.getSpecifiedFolderId().startsWith("/SHAREFOLDER/")){
					ret = this.getSpecifiedFolderId().replaceFirst("/SHAREFOLDER/", ResouceValue.rootShare(context) + "/");
				}else{
					ret = this.getSpecifiedFolderId().replaceFirst("/FOLDER", ResouceValue.rootPersonal(context));
				}
			}

			return ret;
		}

		public String getSpecifiedPath() {
			return specifiedPath;
		}
		public void setSpecifiedPath(String specifiedPath) {
			this.specifiedPath = specifiedPath;
		}

		public String getSpecifiedFolderId() {
			return specifiedFolderId;
		}
		public void setSpecifiedFolderId(String specifiedFolderId) {
			this.specifiedFolderId = specifiedFolderId;
		}

		public String getTemp() {
			return temp;
		}
		public void setTemp(String temp) {
			this.temp = temp;
		}
		
		
	}

	/**
	 * アップロードファイル一覧
	 */
	public static class UploadTb {
		/**
		 * Fields start at "" or "0" instead of null, and the packed type and permission default to
		 * "2:0", so the two split getters below work on a fresh instance.
		 */
		private int rowid;

		/** ローカルパス フルパス */
		private String localpath = "";

		/** クラウドパス 格納先フルパス */
		private String cloudpath = "";

		/** アップロード種別 0：アルバム、1メモ、2：音声、3：お気に入り */
		private String applytype = "";

		/** タイムスタンプ */
		private String timeStamp = "0";

		/** [アップロードの種類]:[permission] */
		private String upTypeAndPermission = "2:0";

		public void setRowid(int rowid) {
			this.rowid = rowid;
		}
		public int getRowid() {
			return rowid;
		}

		public void setLocalpath(String localpath) {
			this.localpath = localpath;
		}
		public String getLocalpath() {
			return localpath;
		}

		public String getCloudpath() {
			return cloudpath;
		}
		public void setCloudpath(String cloudpath) {
			this.cloudpath = cloudpath;
		}

		public void setApplytype(String applytype) {
			this.applytype = applytype;
		}
		public String getApplytype() {
			return applytype;
		}

		public void setTimeStamp(String timeStamp) {
			this.timeStamp = timeStamp;
		}
		public String getTimeStamp() {
			return timeStamp;
		}

		public void setUpTypeAndPermission(String upTypeAndPermission) {
			this.upTypeAndPermission = upTypeAndPermission;
		}
		public String getUpTypeAndPermission() {
			return upTypeAndPermission;
		}

		/**
		 * Reads the part before the colon only when the split gives exactly two parts; "0:1" gives
		 * "0", while "3" or "1:2:3" fall back to "2".
		 */
		public String getUpType() {

			String[] fileInfo = this.upTypeAndPermission.split(":");
			String upType = "2";
			if (fileInfo.length == 2){
				upType = fileInfo[0];
			}
			return upType;
		}

		/**
		 * Reads the part after the colon under the same two-part rule; "0:1" gives "1". Because
		 * split drops trailing empty parts, "1:" has only one part and gives "0".
		 */
		public String getPermission() {

			String[] fileInfo = this.upTypeAndPermission.split(":");
			String permission = "0";
			if (fileInfo.length == 2){
				permission = fileInfo[1];
			}
			return permission;
		}

	}

	/**
	 * One logged user action, kept as strings that start empty and are sent out through
	 * expOfflineLog.
	 */
	public static class OfflineLogTb {
		private int rowid;

		/** 実行時刻 */
		private String actTime = "";

		/** 種別 */
		private String type ="";

		/** アクション */
		private String act ="";

		/** ファイル名 */
		private String fileName ="";

		/** フルパス */
		private String fullPath ="";

		/** 企業番号 */
		private String kigyouKey ="";

		/** ユーザーID */
		private String userKey ="";



		public int getRowid() {
			return rowid;
		}
		public void setRowid(int rowid) {
			this.rowid = rowid;
		}

		public String getActTime() {
			return actTime;
		}
		public void setActTime(String actTime) {
			this.actTime = actTime;
		}

		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}

		public String getAct() {
			return act;
		}
		public void setAct(String act) {
			this.act = act;
		}


		public String getFileName() {
			return fileName;
		}
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getFullPath() {
			return fullPath;
		}
		public void setFullPath(String fullPath) {
			this.fullPath = fullPath;
		}

		public String getKigyouKey() {
			return kigyouKey;
		}
		public void setKigyouKey(String kigyouKey) {
			this.kigyouKey = kigyouKey;
		}

		public String getUserKey() {
			return userKey;
		}
		public void setUserKey(String userKey) {
			this.userKey = userKey;
		}

		/**
		 * Writes the corp key, user key, type, action, full path and action time under the short
		 * keys KK, UK, Type, Act, FP and LAT; fileName is not written. If JSONObject throws, the
		 * stack trace is printed and "" is returned, so callers should treat an empty result as a
		 * failed export. JSONObject does not promise the key order in its output.
		 */
		public String expOfflineLog(){

			String ret = "";

			try {
				JSONObject jsonObj = new JSONObject();

				jsonObj.put("KK", this.getKigyouKey());
				jsonObj.put("UK", this.getUserKey());

				jsonObj.put("Type", this.getType());
				jsonObj.put("Act", this.getAct());

				jsonObj.put("FP", this.getFullPath());

				jsonObj.put("LAT", this.getActTime());

				ret = jsonObj.toString();

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ret;
		}


	}

}
