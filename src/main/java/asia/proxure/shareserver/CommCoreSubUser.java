/*
 * Wraps the document server's HTTP API for one client context: each method builds a fresh header
 * map through addComHeader, sends it with baseUrl and a resource path through the static
 * CommCoreSendRequest Get/Post/Put/Delete/GetToFile calls, and turns a thrown exception's message
 * into a numeric code with getErrorCode. Successful bodies are parsed by XmlAndCsvParser into
 * folder lists, schedules, phone books, logs or status objects. The prefix of the path picks the
 * API-version header: MEMO paths get "2.0", CHAT paths get "2.1", and everything else gets the
 * default. Folder listings write ACL and virtual-user mappings into CommPreferences, which
 * refreshFolder and copyFile later read back. Uploads resume from a server-reported offset and go
 * out chunk by chunk. Downloads are fetched in 1 MiB ranges and recorded in the cache table, and
 * the static isCancelFlg is cleared before a request and checked after it.
 */
package asia.proxure.shareserver;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import asia.proxure.keepdatatab.CommHandler;
import asia.proxure.keepdatatab.OfflineService;
import asia.proxure.keepdatatab.chat.ChatContentListActivity;
import asia.proxure.keepdatatab.chat.ChatMemberModel;
import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.db.UploadThread;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.keepdatatab.util.ProcFile;
import asia.proxure.keepdatatab.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * サーバーアクセスメソッドを集約するクラス<br>
 *
 */
public class CommCoreSubUser extends CommCore {
	/** 停止中再開時の最初の間隔 */
	private static final long RETRY_MIN_DELAYTIME = 1 * 60 * 1000;

	/** 停止中再開時の最大間隔 */
	private static final long RETRY_MAX_DELAYTIME = 32 * 60 * 1000;

	/**
	 * コンストラクタ<br>
	 *
	 * @param context
	 *            Activity のコンテキスト
	 */
	public CommCoreSubUser(Context context) {
		super(context);
	}

	/**
	 * フォルダ一覧を取得する(CSV出力) <br>
	 * <br>
	 *
	 * @param folderPath
	 *            フォルダPATH
	 * @param threadType
	 *            スレッドタイプ
	 * @return CommResultInfo
	 */
	public CommResultInfo getFolderCSV(String folderPath, int threadType) {
		// Passing isCSV true makes getFolder append ?output=csv and hand the raw bytes to the CSV
		// parser instead of the UTF-8 string to the XML parser.
		return getFolder(folderPath, threadType, true);
	}

	/**
	 * フォルダ一覧を取得する(XML出力) <br>
	 * <br>
	 *
	 * @param folderPath
	 *            フォルダPATH
	 * @param threadType
	 *            スレッドタイプ
	 * @return CommResultInfo
	 */
	public CommResultInfo getFolderXML(String folderPath, int threadType) {
		return getFolder(folderPath, threadType, false);
	}
	
	/**
	 * ファイル一覧を取得する<br>
	 * <br>
	 *
	 * @param resorcename
	 *            ファイル名
	 * @return CommResultInfo
	 */
	public CommResultInfo getObject(String resorcename) {
		String uriStr;
		// Any path that does not start with /FILE is treated as a shared file, and its first
		// /SHAREFILE/ segment becomes /SHAREOBJECT/, so the request asks for the object's metadata
		// instead of its folder.
		if(resorcename.startsWith("/FILE")) {
			uriStr = resorcename.replaceFirst("/FILE", "/OBJECT/");
		} else {
			uriStr = resorcename.replaceFirst("/SHAREFILE/", "/SHAREOBJECT/");
		}
		// Always uses threadType 1 and XML output, and getFolder adds the "resource" request-type
		// header because the rewritten path starts with /OBJECT/ or /SHAREOBJECT/.
		return getFolder(uriStr, 1, false);
	}

	/**
	 * PUSH用トークンを登録し、登録解除用の情報をファイルに保存
	 * <br>
	 *
	 * @param token
	 *            String 登録用PUSHトークン
	 * @return CommResultInfo
	 */
	public CommResultInfo registToken(String token) {
		CommResultInfo resultInfo = new CommResultInfo();
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();

		// The registration call goes out with API version 2.1, and the same header map is later
		// saved so that unregistration can replay it exactly.
		addComHeader(requestHeader,"2.1");
		String params="/TOKENREGIST/AndroidTab/" + token;
		try {
			// The POST runs first; if it throws, the JSON file is never written, so deleteToken
			// will find nothing to unregister for this token.
			CommCoreSendRequest.Post(baseUrl, params, null, requestHeader, 1);

			//コネッション情報をJSONデータ形式で取得、regist用tokenと共にファイルに格納、後ほど利用
			JSONObject jo = new JSONObject();
			// serverUrl and unRegPath are stored next to the headers so that deleteToken can
			// rebuild the whole DELETE request from the file alone, even after baseUrl has
			// changed.
			jo.put("serverUrl", baseUrl);
			jo.put("unRegPath", "/UNTOKENREGIST/AndroidTab/" + token);
			String tmpKey;
			String tmpValue;

			// Iterate over strings using Iterator:
			for (Iterator<String> iter = requestHeader.keySet().iterator(); iter.hasNext();) {
				tmpKey = iter.next();
				tmpValue = requestHeader.get(tmpKey);
				jo.put(tmpKey, tmpValue);
			}

			// The file name must match the one deleteToken reads from the app's internal files
			// directory.
			ProcFile.writeFile(mContext.getFilesDir().getPath(), "untokenregist.info", jo.toString());

		}catch (Exception e) {
		}
		// Exceptions from the POST, the JSON building or the file write are swallowed, so the
		// caller gets the same freshly built result object whether registration worked or not.
		return resultInfo;
	}

	/**
	 * 登録済みPUSH用トークンを削除
	 * <br>
	 *
	 * @return CommResultInfo
	 */
	public CommResultInfo deleteToken(boolean isDeleteFile) {
		CommResultInfo resultInfo = new CommResultInfo();
		
		try{
			// The internal files directory is searched first, then a BizCube folder on the SD card
			// path, and the first file found is the one replayed and optionally deleted.
			File file = new File(mContext.getFilesDir(), "untokenregist.info");
			if(!file.exists()){
				String unregUrlStr = Utility.getSDCardPath() + "BizCube" + "/untokenregist.info";
				file = new File(unregUrlStr);
			}
			if(!file.exists()){
				// With no saved file, -1 is returned without any network call.
				resultInfo.setResCode(-1);
				return resultInfo;
			}
	
			String strJson = ProcFile.readFavFile(file.getPath());
			JSONObject jo = new JSONObject(strJson);
	
			String serverUrl = jo.getString("serverUrl");
			String params = jo.getString("unRegPath");
			// The keys are copied into a list first, so that the header loop below can look each
			// one up again with getString.
			Iterator<String> iter = jo.keys();

			ArrayList<String> keyListstr=new ArrayList<String>();
			while (iter.hasNext()) {
				keyListstr.add(iter.next().toString());
			}

			HashMap<String,String> requestHeader = new HashMap<String,String>();
			
			for(String str:keyListstr){
				// serverUrl and unRegPath are request parameters, not headers; every other saved
				// key is sent back unchanged as a header.
				if (str.equals("serverUrl") ||str.equals("unRegPath")){continue;}
				requestHeader.put(str, jo.getString(str));
			}

			// The DELETE goes to the saved server URL, not to this instance's baseUrl.
			CommCoreSendRequest.Delete(serverUrl, params,"" ,requestHeader);

			// The file is removed only when the caller asks for it and the DELETE returned without
			// throwing, so a failed unregistration can be retried from the same file.
			if (isDeleteFile) {
				file.delete();
			}
	   }
	   catch(Exception e ){
		   // A null exception message cannot be mapped by getErrorCode, so it falls back to -1.
		   if (e.getMessage() != null) {
			   resultInfo.setResCode(getErrorCode(e.getMessage()));
		   }else{
			   resultInfo.setResCode(-1);
		   }
		   return resultInfo;
	   }

		// 0 is only reached after a DELETE that did not throw.
		resultInfo.setResCode(0);
		return resultInfo;
	}

	/**
	 * ファイル一覧を最終アクセス日時を指定して取得する <br>
	 * <br>
	 *
	 * @param folder
	 *            フォルダPATH
	 * @param threadType
	 *            スレッドタイプ
	 * @param isCSV
	 *            CSV出力の場合true
	 * @return CommResultInfo
	 */
	public CommResultInfo refreshFolder(String folder, int threadType, boolean isCSV) {
		CommResultInfo resultInfo = new CommResultInfo();
		byte[] ret;
		String response;
		List<CommFolderStatusHDP> folderList;

		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();

		 addComHeader(requestHeader);
		 // The last access time kept in a static field of ChatContentListActivity is sent so that
		 // the server can answer relative to that moment.
		 requestHeader.put("x-pps-last-access-time", ChatContentListActivity.accessTime);
		 // The resource request type depends on the path as the caller passed it, before any ACL
		 // rewriting.
		 if(folder.startsWith("/OBJECT/") || folder.startsWith("/SHAREOBJECT/")) {
			 requestHeader.put("x-pps-request-type", "resource");
		}

		String uriStr = folder;

		//接続先アクセス種別を判定し、PATH変換を行う
		 CommPreferences sharedPreferences = new CommPreferences(mContext);
		 // A path registered as confidential is swapped for /SHAREFOLDER/ plus the stored folder
		 // ID, and sent with API version 2.1. For example, a path that earlier listings mapped to
		 // ID "abc" becomes "/SHAREFOLDER/abc".
		 if(sharedPreferences.getFolderIdWithACLPath(uriStr)!=null) {
			 uriStr = "/SHAREFOLDER/"+sharedPreferences.getFolderIdWithACLPath(uriStr);
			 requestHeader.put("x-pps-api-version", "2.1");
		 }
		 else if(uriStr.startsWith("/CHATROOM/")) {
			 requestHeader.put("x-pps-api-version", "2.1");
		 }

		// CSV出力
		if (isCSV) {
			// The CSV query is added after the ACL rewrite, so it survives the path replacement.
			uriStr += "?output=csv";
		}
		// The flag is static and shared, so another thread can set it while Get blocks; it is
		// cleared here and read only after the response arrives.
		isCancelFlg = false;
		try {
			ret = CommCoreSendRequest.Get(baseUrl, uriStr, requestHeader, threadType);
			response = new String(ret,"UTF-8");
			if(isCancelFlg) {
				// A cancellation that lands during the request throws the response away and
				// reports 8 instead of parsing it.
				resultInfo.setResCode(8);
				return resultInfo;
			}
		}
		catch(Exception e ){
			resultInfo.setResCode(getErrorCode(e.getMessage()));
			return resultInfo;
		}

		XmlAndCsvParser xmlParser = new XmlAndCsvParser();
		// CSVデータ or XML データをパース
		if (isCSV) {
			//フォルダ一覧情報変換
			folderList = xmlParser.csvFileDataParser(ret);
		}
		else {
			//フォルダ一覧情報変換
			folderList = xmlParser.xmlFileDataParser(response);
		}

		// User ID for ACL path
		for(CommFolderStatusHDP fInfo:folderList){
			// The ACL and virtual-user checks use the original folder argument, not the rewritten
			// uriStr. Child folders under such a path get their resource name rebuilt as folder +
			// "/" + name, so that later calls address them through the same logical path.
			if(fInfo.isFolder()&&
			(sharedPreferences.getFolderIdWithACLPath(folder)!=null
				||sharedPreferences.getUserIDWithVirtualPath(folder)!=null)) {
				fInfo.setResourceName(folder+"/"+fInfo.getName());
			}
			// Folders marked confidential "1" are recorded in the ACL map, so that a later
			// refreshFolder on their full path is rewritten to /SHAREFOLDER/<id>.
			if(fInfo.isFolder() && fInfo.getConfidential() != null && fInfo.getConfidential().equals("1"))  {
				sharedPreferences.setFolderIdWithACLPath(fInfo.getFolderId(),fInfo.getFullPath());
			}
			// Folder IDs ending in _confidential_distribution are recorded in the ACL map the same
			// way as confidential folders.
			if(fInfo.isFolder() && fInfo.getFolderId().endsWith("_confidential_distribution")) {
				sharedPreferences.setFolderIdWithACLPath(fInfo.getFolderId(),fInfo.getFullPath());
			}
			// A folder without an ID is a virtual user root; its owner ID and name are stored
			// against its full path for copyFile and the ACL check above.
			if(fInfo.isFolder() && ((fInfo.getFolderId()==null) || (fInfo.getFolderId().length()==0))) {
				sharedPreferences.setUserIDWithVirtualPath(fInfo.getOwnerID(),fInfo.getOwnerName(),fInfo.getFullPath());
			}
		}
		resultInfo.setFileInfoList(folderList);
		return resultInfo;
	}

	public enum folderType {
		FOLDER,
		SHAREFOLDER,
		LOCALFOLDER
	}

	/**
	 * フォルダ一覧を取得する<br>
	 * <br>
	 *
	 * @param resultUrl
	 *            フォルダPATH
	 * @param threadType
	 *            スレッドタイプ
	 * @param isCSV
	 *            CSV出力の場合true
	 * @return CommResultInfo
	 */
	public CommResultInfo getFolder(String resultUrl, int threadType, boolean isCSV) {
		CommResultInfo resultInfo = new CommResultInfo();
		byte[] ret = null;
		String response = null;
		List<CommFolderStatusHDP> folderList;

		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		// Resetting mLastError clears any error left by a previous call on this instance before
		// this request.
		mLastError = 0;

		String uriStr = resultUrl;
		// CSV出力
		if (isCSV) {
			// The query is added to uriStr only; all the prefix and suffix tests below still run
			// on the bare resultUrl.
			uriStr += "?output=csv";
		}

		 // The header version is chosen in this order: a memo category path gets 2.0, any /CHAT
		 // path gets 2.1, threadType 9 gets 2.1, and everything else gets the default header.
		 if(resultUrl.startsWith("/MEMOCAT/.MEMO.")) {
			addComHeader(requestHeader,"2.0");
		}else if(resultUrl.startsWith("/CHAT")) {
			addComHeader(requestHeader,"2.1");
		}
		else {
			if(threadType == 9) {
				addComHeader(requestHeader,"2.1");
			}
			else {
				addComHeader(requestHeader);
				if(resultUrl.startsWith("/SHAREFOLDER/")) {
					if(resultUrl.endsWith("sharefolder") ||
							resultUrl.endsWith("sharefolder_confidential_distribution")) {
						// Only the share roots whose path ends in sharefolder or
						// sharefolder_confidential_distribution are requested by key.
						requestHeader.put("x-pps-by-key", "1");
					}
				}
			}
		}

		 if(resultUrl.startsWith("/OBJECT/") || resultUrl.startsWith("/SHAREOBJECT/")) {
			 requestHeader.put("x-pps-request-type", "resource");
		}

		// The cancel flag is cleared before the request, and a cancel raised during the request
		// returns 8 below without parsing.
		isCancelFlg = false;
		try {
			ret = CommCoreSendRequest.Get(baseUrl, uriStr, requestHeader, threadType);
			response = new String(ret,"UTF-8");
			if(isCancelFlg) {
				resultInfo.setResCode(8);
				return resultInfo;
			}
		}
		catch(Exception e ){
			resultInfo.setResCode(getErrorCode(e.getMessage()));
			return resultInfo;
		}

		XmlAndCsvParser xmlorCsvParser = new XmlAndCsvParser();
		// CSVデータ or XML データをパース
		if (isCSV) {
			// The CSV parser takes the raw bytes, while the XML parser takes the UTF-8 decoded
			// string.
			folderList = xmlorCsvParser.csvFileDataParser(ret);
		}
		else {
			folderList = xmlorCsvParser.xmlFileDataParser(response);
		}

		// virtual user root path
		CommPreferences sharedPreferences = new CommPreferences(mContext);
		// Unlike refreshFolder, this listing records only virtual user roots (folders without an
		// ID) and writes nothing to the ACL map.
		for(CommFolderStatusHDP fInfo:folderList){
			if(fInfo.isFolder() && ((fInfo.getFolderId()==null) || (fInfo.getFolderId().length()==0))) {
				sharedPreferences.setUserIDWithVirtualPath(fInfo.getOwnerID(),fInfo.getOwnerName(),fInfo.getFullPath());
			}
		}

		resultInfo.setFileInfoList(folderList);
		return resultInfo;
	}

	/**
	 * ファイルを検索する(フォルダを指定して検索) <br>
	 * <br>
	 *
	 * @param folder
	 *            フォルダ
	 * @param searchKey
	 *            検索キー
	 * @param threadType
	 * @return CommResultInfo
	 */
	public CommResultInfo searchFolder(String folder, String searchKey, int threadType,
			Handler handler) {
		CommResultInfo resultInfo = new CommResultInfo();
		isCancelFlg = false;

		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		 mLastError = 0;
		 if(folder.startsWith("/MEMOSEARCH")) {
			addComHeader(requestHeader,"2.0");
		 }else if(folder.startsWith("/CHATSEARCH/")) {
			addComHeader(requestHeader,"2.1");
		 }
		 else {
			 addComHeader(requestHeader);
		 }
		 // The CSS version header is added after, and on top of, whichever API-version header was
		 // chosen above.
		 requestHeader.put("x-pps-css-version", "4.0.0");

		 String uriStr;
		 // Folder paths are mapped to their search endpoint, so "/FOLDER/x" becomes "/SEARCH/x"
		 // and "/SHAREFOLDER/x" becomes "/SHARESEARCH/x"; any other path, such as a memo or chat
		 // search, is used as given.
		 if(folder.startsWith("/FOLDER")) {
			 uriStr = folder.replaceFirst("/FOLDER", "/SEARCH");
		 }
		 else if(folder.startsWith("/SHAREFOLDER/")) {
			 uriStr = folder.replaceFirst("/SHAREFOLDER/", "/SHARESEARCH/");
		 }
		 else {
			 uriStr = folder;
		 }

		 try {
			uriStr += searchKey;
			// The search key is appended before encoding, so the key's characters are URL-encoded
			// together with the path.
			uriStr = Utility.pathUrlEncode(uriStr);

			// Results are streamed to the handler by the chunked CSV parser as they arrive, so the
			// returned result carries only a code and no file list.
			ChunkedCSVParser cp = new ChunkedCSVParser(handler);
			CommCoreSendRequest.Get(baseUrl + uriStr, requestHeader,
					threadType, cp);

			// A cancel raised while the stream was running reports 8; otherwise the result keeps
			// whatever code a new CommResultInfo starts with.
			if(isCancelFlg) {
				resultInfo.setResCode(8);
			}
		}
		catch(Exception e ){
			resultInfo.setResCode(getErrorCode(e.getMessage()));
		}
		return resultInfo;
	}

	/**
	 * フォルダを新規作成する <br>
	 * <br>
	 *
	 * @param folderPath
	 *            作成するフォルダの絶対PATH
	 * @param useType
	 *            アプリ種別
	 * @return 処理結果><br>
	 *         0:正常、-1:フォルダPATH未指定、その他:異常
	 */
	public int makeFolder(String folderPath, String useType) {
		int retCode = 0;
		// A null or empty path returns -1 without contacting the server.
		if (folderPath == null || "".equals(folderPath)) {
			retCode = -1;
		} else {
			// コネクション情報の拾込
			HashMap<String, String> requestHeader = new HashMap<String, String>();
			mLastError = 0;
			addComHeader(requestHeader);
			try {
				requestHeader.put("x-pps-app-type", useType);
				requestHeader.put("x-pps-uptype", "1");
				// A POST with no body to the folder path, with upload type "1", creates the
				// folder; any thrown error becomes the return code.
				CommCoreSendRequest.Post(baseUrl, folderPath, null, requestHeader,
						1);
			} catch (Exception e) {
				retCode = getErrorCode(e.getMessage());
			}
		}

		return retCode;
	}

	/**
	 * フォルダ、ファイルを削除する <br>
	 * <br>
	 *
	 * @param resorceID
	 *            削除対象のResourceID(FileID or FolderID)
	 * @param forceDelete
	 *            削除モード 強制削除:true 通常削除:false
	 * @return 処理結果> 0:処理結果その他:異常
	 */
	public int delete(String resorceID, boolean forceDelete) {
		// A null useType means the default version header and no app-type header.
		return delete(resorceID, forceDelete, null);
	}

	/**
	 * フォルダ、ファイルを削除する <br>
	 * <br>
	 *
	 * @param resorceID
	 *            削除対象のResourceID(FileID or FolderID)
	 * @param forceDelete
	 *            削除モード 強制削除:true 通常削除:false
	 * @param useType
	 *            アプリ種別
	 * @return 処理結果> 0:処理結果その他:異常
	 */
	public int delete(String resorceID, boolean forceDelete, String useType) {
		int retCode = 0;
		// コネクション情報の拾込
		HashMap<String, String> requestHeader = new HashMap<String, String>();
		mLastError = 0;
		// Memo files need API version 2.0; every other type, including null, gets the default
		// header.
		if("MEMOFILE".equals(useType)) {
			addComHeader(requestHeader,"2.0");
		}else {
			addComHeader(requestHeader);
		}

		if (forceDelete) {
			// The force-delete header is sent only when requested; without it the server applies
			// its normal deletion rules.
			requestHeader.put("x-pps-force-delete", "1");
		}
		if(useType!=null) {
			requestHeader.put("x-pps-app-type", useType);
		}

		try {
			CommCoreSendRequest.Delete(baseUrl, resorceID, "", requestHeader);
		}
		catch(Exception e ){
			retCode = getErrorCode(e.getMessage());
		}
		return retCode;
	}

	/**
	 * ファイルの分割アップロードを行う<br>
	 * チャンクアップアップロードを利用<br>
	 * @param strUrl アップロード先PATH
	 * @param timeStamp タイムスタンプ
	 * @param upType アップロード実行種別
	 * @param editPermission 編集権限
	 * @param uploadFile アップロードファイル
	 * @param isNewFile 新規作成の場合にtrue、既存ファイル修正時はfalse
	 * @return int アップロード結果　0：正常、他：異常
	 */
	public int sharedDivideUpload(String strUrl, String timeStamp, String upType,
			String editPermission, UploadFile uploadFile, boolean isNewFile) {
		int result = 0;
		// The offset request carries only the MD5, so the server can report how much of this exact
		// content it already holds.
		String urlSt = strUrl + "?md5=" + uploadFile.getMD5();
		long offset = getOffset(urlSt);
		if (offset != -1) {
			// Upload resumes at the offset the server reports, and the progress handler is told
			// the already-sent fraction at once, e.g. offset 512 of 2048 bytes gives 0.25.
			uploadFile.setWritePos(offset);
			if (UploadThread.getProgressHandler() != null) {
				UploadThread.uploadedPercentage = (float) uploadFile
						.getWritePosL() / uploadFile.getFileSizeL();
				Message msg = new Message();
				msg.what = -1;
				UploadThread.getProgressHandler().sendMessage(msg);
			}
		} else {
			// An offset of -1 ends the upload before any data is sent, returning the error
			// recorded in mLastError if set, else -1.
			return (mLastError != 0) ? mLastError : -1;
		}

		// Each next() loads the following chunk, and each chunk is sent with the MD5 and its size
		// in the query.
		while (uploadFile.next()) {
			// The global stop flag is checked before every chunk, so a stop request takes effect
			// at the next chunk boundary and returns -1.
			if (UploadThread.IS_UPLOAD_STOP) {
				Log.i("CommCoreSubUser.class", "自動アップロード停止中");
				return -1;
			}
			// The backoff counter starts over for every chunk, so a new chunk's first 416 retry
			// waits only 5 seconds again.
			retryCnt = 0;
			urlSt = strUrl + "?md5=" + uploadFile.getMD5() + "&size="
					+ uploadFile.getFileSize();
			result = doUploadFile(uploadFile, timeStamp, upType,
					editPermission, urlSt, isNewFile);
			// The first failing chunk ends the loop, and its code is returned.
			if (result != 0) {
				break;
			}
		}

		return result;
	}

	/**
	 * 共有ファイルのオフセットを取得する<br>
	 * @param strUrl 取得先PATH
	 * @return long オフセット値
	 */
	private long getOffset(String strUrl) {
		long index = 0;
		HashMap<String, String> requestHeader = new HashMap<String, String>();
		mLastError = 0;
        // The path prefix picks the API version header in the same way that doUploadFile and
        // sharedDivideDown pick it.
        if(strUrl.startsWith("/MEMOFILE")) {
        	addComHeader(requestHeader,"2.0");
        } else if (strUrl.startsWith("/CHATPLAIN")) {
        	addComHeader(requestHeader,"2.1");
        } else {
			addComHeader(requestHeader);
        }
		requestHeader.put("x-pps-app-type",
				"file");
		byte[] ret = null;
		try {
			// threadType 4 is the same value that doUploadFile uses for the chunk transfers.
			ret = CommCoreSendRequest.Get(baseUrl, strUrl, requestHeader,
					4);
			if (ret == null)
				return -1;
		} catch (Exception e) {
			index = getErrorCode(e.getMessage());
			// Any failure, including a null body, becomes -1, and the caller then reports
			// mLastError or -1.
			return -1;
		}
		String response = new String(ret);

		XmlAndCsvParser xmlParser = new XmlAndCsvParser();
		// The offset comes from the XML response; a parser result of -1 is passed through
		// unchanged as a failure.
		index = xmlParser.xmlOffsetParser(response);
		if (index == -1) {
			index = -1;
		} else {
			Log.i("CommCoreSubUser.class", "offset=" + index);
		}
		return index;
	}

	/**
	 * Counts consecutive 416 retries for the current chunk and sets the backoff delay in
	 * doUploadFile; sharedDivideUpload resets it before each chunk.
	 */
	private int retryCnt = 0;

	/**
	 * ファイルの分割データのアップロードを行う
	 * @param uploadFile UploadFile アップロードファイル
	 * @param timeStamp タイムスタンプ
	 * @param upType アップロード種別
	 * @param editPermission 編集権限
	 * @param url 接続先URL
	 * @param isNewFile 新規作成の場合はtrue、既存ファイル修正時はfalse
	 * @return int アップロード結果　0：正常、他：異常
	 */
	private int doUploadFile(UploadFile uploadFile, String timeStamp,
			String upType, String editPermission, String url,
			boolean isNewFile) {
		int result = 0;
		try {
			// コネクション情報の拾込
			HashMap<String, String> requestHeader = new HashMap<String, String>();
			mLastError = 0;
            if(url.startsWith("/MEMOFILE")) {
            	addComHeader(requestHeader,"2.0");
            } else if (url.startsWith("/CHATPLAIN")) {
            	addComHeader(requestHeader,"2.1");
            } else {
				addComHeader(requestHeader);
            }
			requestHeader.put("x-pps-app-type", "file");

			// 新規アップロードの場合のみ
			if (isNewFile) {
				requestHeader.put("x-pps-ownername", Utility.pathUrlEncode(AppCommon.getUserName()));
				requestHeader.put("x-pps-owner", AppCommon.getUserId());
				// A timeStamp of "0" means the file's own date is used; any other value is sent as
				// given.
				if ("0".equals(timeStamp)) {
					requestHeader.put("x-pps-creationdate", uploadFile.getFileDate());
				} else {
					requestHeader.put("x-pps-creationdate", timeStamp);
				}
			}
			requestHeader.put("x-pps-authorname", Utility.pathUrlEncode(AppCommon.getUserName()));
			if ("0".equals(timeStamp)) {
				requestHeader.put("x-pps-modifydate", uploadFile.getFileDate());
			} else {
				requestHeader.put("x-pps-modifydate", timeStamp);
			}
			requestHeader.put("x-pps-author", AppCommon.getUserId());
			requestHeader.put("x-pps-uptype", upType);
			requestHeader.put("x-pps-editpermission", editPermission);
			// The write range covers this chunk, clamped to the last byte of the file. For
			// example, size 2500, writePos 2048 and chunk 1024 give to = 3071, clamped to 2499, so
			// "2048-2499". Empty files send no range.
			if (uploadFile.getFileSizeL() > 0) {
				long from = uploadFile.getWritePosL();
				long to = from + uploadFile.getDataSizeInt() - 1;
				if(to > (uploadFile.getFileSizeL() - 1)) {
					to = uploadFile.getFileSizeL()-1;
				}
				requestHeader
				.put("x-pps-file-write-range",
						String.valueOf(from) +
								"-" + String.valueOf(to));
			}

			// New files are POSTed and existing files are PUT, both with threadType 4.
			if (isNewFile) {
				CommCoreSendRequest.Post(baseUrl, url, uploadFile.getData(),
						requestHeader, 4);
			} else {
				CommCoreSendRequest.Put(baseUrl, url, uploadFile.getData(),
						requestHeader, 4);
			}
			// Progress is reported as writePos divided by file size, as a float.
			if (UploadThread.getProgressHandler() != null) {
				UploadThread.uploadedPercentage = (float) uploadFile
						.getWritePosL() / uploadFile.getFileSizeL();
				Message msg = new Message();
				msg.what = -1;
				UploadThread.getProgressHandler().sendMessage(msg);
				Log.i("CommCoreSubUser.class",
						"ProgressHandler:" + UploadThread.uploadedPercentage);
			}

		} catch (Exception e) {
			// Every error other than 416 maps straight to a code, and the chunk is not retried.
			if (!e.getMessage().startsWith("416::")) {
				result = getErrorCode(e.getMessage());
			} else {
				// For 416 the server's current write position follows the last "::" in the
				// message, e.g. "416::…::4096" moves writePos to 4096 before the retry.
				String strStart = e.getMessage().substring(
						e.getMessage().lastIndexOf("::") + 2);
				uploadFile.setWritePos(Integer.parseInt(strStart));

				if (UploadThread.getProgressHandler() != null) {
					UploadThread.uploadedPercentage = (float) uploadFile
							.getWritePosL() / uploadFile.getFileSizeL();
					Message msg = new Message();
					msg.what = -1;
					UploadThread.getProgressHandler().sendMessage(msg);
				}

				// Backoff per retry: 1st waits 5 s, 2nd 2 min, 3rd 4 min, 4th 8 min, 5th 16 min (1
				// min × 2^(n−1)), and from the 6th on 32 min.
				try {
					long sleepTime = 5000L;
					// 初回は5秒待つ
					retryCnt++;
					if (retryCnt > 1 && retryCnt <= 5) {
						sleepTime = RETRY_MIN_DELAYTIME * (int) Math.pow(2, retryCnt - 1);
					} else if (retryCnt > 5) {
						sleepTime = RETRY_MAX_DELAYTIME;
					}

					Thread.sleep(sleepTime);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// The retry is a recursive call that rebuilds the headers from the corrected write
				// position. It repeats until the server answers with something other than 416.
				result = doUploadFile(uploadFile, timeStamp, upType,
						editPermission, url, isNewFile);
			}
		}

		return result;
	}

	/**
	 * ファイルの権限情報を取得する<br>
	 * <br>
	 *
	 * @param fileId
	 *            ファイルID
	 * @return CommResultInfo
	 */
	public CommResultInfo getFilePermission(String fileId) {
		CommResultInfo resultInfo = new CommResultInfo();
		byte[] ret;
		String response;
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);

		 String uriStr;
		try {
			// replace changes every /SHAREFILE/ in the key to /SHAREPERMISSION/, not just the
			// first one.
			uriStr = fileId.replace("/SHAREFILE/", "/SHAREPERMISSION/");
			ret = CommCoreSendRequest.Get(baseUrl, uriStr, requestHeader, 1);
			response = new String(ret,"UTF-8");
		}
		catch(Exception e ){
			resultInfo.setResCode(getErrorCode(e.getMessage()));
			return resultInfo;
		}

		XmlAndCsvParser xmlParser = new XmlAndCsvParser();
		// XML データをパース
		resultInfo.setFileSubInfo(xmlParser.xmlSubDataParser(response));
		return resultInfo;
	}

	/**
	 * ファイルの使用状況の変更を行う<br>
	 * <br>
	 *
	 * @param fileKey
	 *            ファイルキー<br>
	 *            <br>
	 * @param workType
	 *            作業種別 4:編集権限の変更、その他:ロック状態の変更<br>
	 * @param isDown
	 *            true:0を設定（解除）、false:1を設定<br>
	 * @return CommResultInfo
	 */
	public CommResultInfo changeFileInfo(String fileKey, int workType, boolean isDown) {
		CommResultInfo resultInfo = new CommResultInfo();
		// コネクション情報の拾込

		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		 mLastError = 0;
		 addComHeader(requestHeader);
		requestHeader.put("x-pps-app-type", "file");
		// workType 4 toggles edit permission (isDown sends "0"); any other workType sets or clears
		// the lock in the current user's name.
		if (workType == 4) {
			if (isDown) {
				requestHeader.put("x-pps-editpermission", "0");
			} else {
				requestHeader.put("x-pps-editpermission", "1");
			}
		} else {
			requestHeader.put("x-pps-lock-userid", AppCommon.getUserId());
			requestHeader.put("x-pps-lock-username", Utility.pathUrlEncode(AppCommon.getUserName()));
			requestHeader.put("x-pps-lock-flg", isDown ? "0" : "1");
		}
		try {
			String dest = fileKey;
			if (workType != 4) {
				// Lock requests go to a LOCK-prefixed path, e.g. "/SHAREFILE/x" becomes
				// "/LOCKSHAREFILE/x"; permission changes use the key as given.
				dest = dest.replaceFirst("/", "/LOCK");
			}
			CommCoreSendRequest.Put(baseUrl, dest, null, requestHeader,
					1);
		}
		catch(Exception e ){
			int errorCode = getErrorCode(e.getMessage());
			resultInfo.setResCode(errorCode);
			// A 409 on a lock request carries XML after "::", which is parsed into the result's
			// sub-info. If there is no "::" part, the code becomes -1.
			if (workType != 4 && errorCode == 409) {
				String[] msg = e.getMessage().split("::");
				if (msg.length < 2) {
					resultInfo.setResCode(-1);
				} else {
					XmlAndCsvParser xmlParser = new XmlAndCsvParser();
					resultInfo.setFileSubInfo(xmlParser.xmlSubDataParser(msg[1]));
				}
			}
		}
		return resultInfo;
	}

	/**
	 * フォルダ、ファイルの移動メソッド <br>
	 * <br>
	 *
	 * @param oldName
	 *            移動前のフォルダ、ファイルPATH
	 * @param type
	 *            ファイル フォルダの区別<br>
	 *            <br>
	 *            "folder":移動対象がフォルダ <br>
	 *            "file":移動対象がファイル
	 * @param newFolderId
	 *            移動先フォルダのフォルダId
	 * @param threadType
	 *
	 * @return 処理結果><br>
	 *         0:正常、その他:異常
	 */
	public int renameFile(String oldName, String type, String newFolderId, int threadType) {
		int retCode = 0;
		// コネクション情報の拾込
		HashMap<String, String> requestHeader = new HashMap<String, String>();
		mLastError = 0;
		if(oldName.startsWith("/MEMOFILE")) {
			addComHeader(requestHeader,"2.0");
		}
		else {
			addComHeader(requestHeader);
		}
		String rootPath = "";
		// The root is taken from the source path; if none of the four prefixes match it stays
		// empty, and since every string starts with "" the destination is then left unchanged.
		if (oldName.startsWith("/FOLDER")) {
			rootPath = "/FOLDER";
		} else if (oldName.startsWith("/SHAREFOLDER")) {
			rootPath = "/SHAREFOLDER";
		} else if (oldName.startsWith("/FILE")) {
			rootPath = "/FILE";
		} else if (oldName.startsWith("/SHAREFILE")) {
			rootPath = "/SHAREFILE";
		}

		// A type other than "folder" or "file" sends no source header at all.
		if ("folder".equals(type)) {
			requestHeader.put("x-pps-folder-rename-src", Utility.pathUrlEncode(oldName));
		} else if ("file".equals(type)) {
			requestHeader.put("x-pps-move-src", Utility.pathUrlEncode(oldName));
		}

		requestHeader.put("x-pps-authorname", Utility.pathUrlEncode(AppCommon.getUserName()));
		// The modify date is always the current GMT time, not a value the caller supplies.
		requestHeader.put("x-pps-modifydate", Utility.getCurrentGMTDate());
		requestHeader.put("x-pps-author", AppCommon.getUserId());
		requestHeader.put("x-pps-uptype", "1");

		try {
			// A destination lacking the source's root gets it prefixed, e.g. source "/FOLDER/a"
			// and destination "/b" give "/FOLDER/b".
			if (!newFolderId.startsWith(rootPath)) {
				newFolderId = rootPath + newFolderId;
			}
			CommCoreSendRequest.Put(baseUrl, newFolderId, null, requestHeader, threadType);
		}
		catch(Exception e ){
			retCode = getErrorCode(e.getMessage());
		}

		return retCode;
	}
	
	/**
	 * ファイルの分割ダウンロードを行う<br>
	 * <br>
	 *
	 * @param getUrl リソース名
	 * @param localPath 保存先PATH
	 * @param litsFilename ファイル名
	 * @param fileSize ファイルサイズ
	 * @param timeStamp タイムスタンプ
	 * @param threadType 通信方法種類
	 * @return int 結果　0：正常、他：異常
	 */
	public int sharedDivideDown(String getUrl, String localPath, String litsFilename,
			long fileSize, String timeStamp, int threadType) {
		int result = 0;
		DataBaseConfig dbConfig = new DataBaseConfig(mContext);
		// Cache info from an earlier download of this URL and path decides below whether the
		// request is conditional, and whether a new cache row is inserted at the end.
		DTBean.CacheInfoTb cacheInfo = dbConfig.getCacheInfo(getUrl, localPath);

		mLastError = 0;

		// Block count is fileSize / 1 MiB, plus one for a remainder or an empty file: 2,621,440
		// bytes give 2 + 1 = 3 blocks, exactly 1,048,576 give 1, and 0 bytes give 1.
		int size = (int) (fileSize / DOWNLOAD_BLOCK_SIZE);
		if (fileSize == 0 || fileSize % DOWNLOAD_BLOCK_SIZE > 0) {
			size++;
		}

		for (int i = 0; i < size; i++) {
			// コネクション情報の拾込
			 HashMap<String,String> requestHeader = new HashMap<String,String>();
			// Headers are rebuilt for each block, so each request gets its own Range value.
			if(getUrl.startsWith("/MEMOFILE")) {
				addComHeader(requestHeader,"2.0");
			} else if (getUrl.startsWith("/CHATPLAIN")) {
				addComHeader(requestHeader,"2.1");
			} else {
				addComHeader(requestHeader);
			}
			// PDF paths are fetched whole with no Range. Other paths get block i's bytes, e.g. i =
			// 1 gives "bytes=1048576-2097151".
			if(!getUrl.startsWith("/PDF") && !getUrl.startsWith("/SHAREPDF")) {
				long start = (long) i * DOWNLOAD_BLOCK_SIZE;
				long end = start + DOWNLOAD_BLOCK_SIZE - 1;
				requestHeader.put("Range", "bytes=" + start + "-" + end);
			}

			requestHeader.put("x-pps-timestamp", timeStamp);

			try {
				// The request is made conditional only when cache info exists and the cached file
				// is present.
				if(cacheInfo != null && dbConfig.hasCacheFile(getUrl,cacheInfo.getPdfPage())) {
					// キャッシュ存在ON
					long MDate = 0;
					// An empty stored timestamp becomes 0, which is the value passed to getGMTDate
					// for If-Modified-Since.
					if(cacheInfo.getTimeStamp() != null && !"".equals(cacheInfo.getTimeStamp())) {
						MDate = Long.parseLong(cacheInfo.getTimeStamp());
					}
					requestHeader.put("If-Modified-Since",Utility.getGMTDate(MDate));

					CommPreferences sharedPreferences = new CommPreferences(mContext);
					sharedPreferences.savePdfPageCount(cacheInfo.getPdfPage());
				}

				// The last flag is false only for the first block.
				result = CommCoreSendRequest.GetToFile(baseUrl + Utility.pathUrlEncode(getUrl),
						requestHeader, threadType, localPath, i != 0);

				if(result == 0) {
					// Success is overridden with 8 if the cancel flag is set, or if the user has
					// logged out while threadType is 6.
					if(isCancelFlg || (OfflineService.isLogout() && threadType == 6)) {
						result = 8;
					}
					else {
						result = 0;
						// continue is the only way on to the next block; every other outcome falls
						// through to the return below.
						continue;
					}
				}
			}
			catch(Exception e ){
				// A 304 means the cached copy is current. With threadType 5 the progress handler
				// is told the full size has arrived, and the call returns 0.
				if(e.getMessage().startsWith("304::")) {
					if (CommHandler.getProgressHandler() != null
							&& threadType == 5) {
						downLoadedsize = fileSize;
						Message msg = new Message();
						CommHandler.getProgressHandler().sendMessage(msg);
					}
					result = 0;
				}
				else {
					result = getErrorCode(e.getMessage());
				}
			}
			// A failure, a cancellation or a 304 ends the download here without writing the cache
			// table.
			return result;
		}

		// The cache record is written only after every block has succeeded; the last argument is
		// true when no cache info existed before.
		dbConfig = new DataBaseConfig(mContext);
		dbConfig.addCacheInfo(getUrl, localPath, litsFilename, fileSize,
				timeStamp, (cacheInfo == null));
		return 0;
	}

	/**
	 * Static byte count read through the progress handler; this class sets it to the full size
	 * only on a 304 with threadType 5.
	 */
	public static long downLoadedsize = 0L;
	/**
	 * Static, so setting it cancels whichever request on any instance checks it next. Methods
	 * clear it before sending and test it after the response.
	 */
	public static boolean isCancelFlg = false;
	/**
	 * 1 MiB; this is both the download range size and the largest shortcut body sharedDownShortCut
	 * will fetch.
	 */
	private static final int DOWNLOAD_BLOCK_SIZE = 1024 * 1024;

	/**
	 * ショートカットを解析して実体を取得<br>
	 * <br>
	 *
	 * @param getUrl
	 *            取得対象のShortCut名称
	 * @param fileSize
	 *            取得対象のShortCutサイズ
	 * @param userId
	 *            取得対象のShortCutオーナー
	 * @return CommResultInfo
	 */
	public CommResultInfo sharedDownShortCut(String getUrl, long fileSize,
			String userId) {
		CommResultInfo resultInfo = new CommResultInfo();

		// ショートカットサイズチェック
		if (fileSize > DOWNLOAD_BLOCK_SIZE) {
			// 受信=1.0MB上限
			resultInfo.setResCode(15);
			// Shortcuts larger than one block are refused with 15 before any request.
			return resultInfo;
		}

		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);

		byte[] ret;
		String response;

		ShortCutFileInfo shortCutFile;
		// The range end equals fileSize itself, one byte past the last index, so the whole
		// shortcut body is covered.
		requestHeader.put("Range", "bytes=0-" + fileSize);
		try {
			ret = CommCoreSendRequest.Get(baseUrl, getUrl, requestHeader, 1);
			response = new String(ret,"UTF-8");
		}
		catch(Exception e ){
			resultInfo.setResCode(getErrorCode(e.getMessage()));
			return resultInfo;
		}

		XmlAndCsvParser xmlParser = new XmlAndCsvParser();
		// XML データをパース
		shortCutFile = xmlParser.xmlShortcutParser(response);

		// A shortcut whose parsed full path is empty is rejected with 15.
		if ("".equals(shortCutFile.getFullPath())) {
			// ショートカット想定外
			resultInfo.setResCode(15);
			return resultInfo;
		}

		// ショートカットオーナーチェック
		if (!shortCutFile.isOwner(AppCommon.getUserId(), userId)
				&& shortCutFile.getFullPath().startsWith("/FOLDER")) {
			// 引用権限無しエラー
			resultInfo.setResCode(16);
			// The ownership check applies only to targets under /FOLDER; shared targets pass and
			// get their read-only flag below.
			return resultInfo;
		}

		// For shared targets the share root is listed, and the first entry whose resource name
		// prefixes the target's path supplies the read-only flag. A failed listing returns its
		// code.
		if (shortCutFile.getFullPath().startsWith("/SHAREFOLDER/")) {
			CommResultInfo busyoResultInfo = getFolderXML("/SHAREFOLDER/", 1);
			if(busyoResultInfo.getResCode() != 0) {
				resultInfo.setResCode(busyoResultInfo.getResCode());
				return resultInfo;
			}
			for(int i=0;i<busyoResultInfo.getFileInfoList().size();i++) {
				CommFolderStatusHDP busyoInfo = busyoResultInfo.getFileInfoList().get(i);
				if(shortCutFile.getFullPath().startsWith(busyoInfo.getResourceName())) {
					resultInfo.setReadOnlyUser(busyoInfo.isReadOnlyUser());
					break;
				}
			}
		}

		// Folder shortcuts return with no file list; file shortcuts also fetch the target's object
		// info and add its first entry, or fail with -1 when it has none.
		if (!shortCutFile.isFolder()) {
			// ショートカットはフォルダではない、ファイル情報を取得
			CommResultInfo fileResultInfo = getObject(shortCutFile.getResourcename());
			if(fileResultInfo.getResCode() != 0) {
				resultInfo.setResCode(fileResultInfo.getResCode());
				return resultInfo;
			}
			if (fileResultInfo.getFileInfoList().size() == 0) {
				// ファイル情報エラー
				resultInfo.setResCode(-1);
				return resultInfo;
			} else {
				resultInfo.getFileInfoList().add(
						fileResultInfo.getFileInfoList().get(0));
			}
		}

		// The parsed shortcut is attached only when every check has passed.
		resultInfo.setShortCutFileInfo(shortCutFile);

		return resultInfo;
	}

	/**
	 * サムネイルファイル用ダウンロード<br>
	 * <br>
	 *
	 * @param resourcename
	 *            ダウンロードPATH
	 * @param distPath
	 *            保存PATH
	 * @param width
	 *            サムネイルの幅
	 * @param height
	 *            サムネイルの高さ
	 *
	 * @return 結果　0：正常
	 */
	public int downThumbnail(String resourcename, String distPath, int width, int height) {
		int result = 0;
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);

		 long start = 0;
		 // The whole thumbnail is asked for in one range, bytes 0 through 30000000.
		 long end = 30000000L;
		 requestHeader.put("Range", "bytes=" + start + "-" + end);

		 // The size query is appended before encoding, so "?thumbnail=WxH" is URL-encoded together
		 // with the resource path.
		 String param = resourcename + "?thumbnail="+width+"x"+height;

		try {
			// The thumbnail is written to distPath with threadType 3 and the last flag false; a
			// cancel raised during the call turns success into 8.
			result = CommCoreSendRequest.GetToFile(baseUrl + Utility.pathUrlEncode(param),
					requestHeader, 3, distPath, false);
			if(result == 0) {
				if(isCancelFlg) {
					result = 8;
				}
				else {
					result = 0;
				}
			}
		}
		catch(Exception e ){
			result = getErrorCode(e.getMessage());
		}

		return result;
	}

	/**
	 * ファイルコピーを行う<br>
	 * <br>
	 * @param srcFolderId コピー元PATH
	 * @param dstFolderPath コピー先PATH
	 * @return int 0：正常、その他：異常
	 */
	public int copyFile(String srcFolderId, String dstFolderPath, String srcUserId, String srcUserName, String srcCreatDate, boolean isEditPermission, String useType) {
		int retCode = 0;
		// コネクション情報の拾込
		HashMap<String, String> requestHeader = new HashMap<String, String>();
		mLastError = 0;
		addComHeader(requestHeader);
		// The copy is a PUT on the destination, with the source named in a header.
		requestHeader.put("x-pps-copy-src", Utility.pathUrlEncode(srcFolderId));

		//オリジナルファイル保持ユーザーを取得
		//コピー先の仮ユーザールートであればオーナーをコピー先オーナーとする
		CommPreferences commPreferences = new CommPreferences(mContext);
		// When the destination is a virtual user root, the owner headers take that root's stored
		// user instead of the source file's owner.
		if(commPreferences.getUserIDWithVirtualPath(dstFolderPath)!=null) {
			requestHeader.put("x-pps-ownername", Utility.pathUrlEncode(commPreferences.getUserNameWithVirtualPath(dstFolderPath)));
			requestHeader.put("x-pps-owner", commPreferences.getUserIDWithVirtualPath(dstFolderPath));
		}else {
			requestHeader.put("x-pps-ownername", Utility.pathUrlEncode(srcUserName));
			requestHeader.put("x-pps-owner", srcUserId);
		}

		//コピー先が仮ユーザールートの場合はユーザーIDのルートを除く
		if(commPreferences.getUserIDWithVirtualPath(dstFolderPath)!=null) {
			// The path is then cut back two levels, e.g. "/A/B/C" becomes "/A", so the request
			// targets the real folder above the virtual root.
			File dest = new File(dstFolderPath);
			dstFolderPath = dest.getParentFile().getParent();
		}

		requestHeader.put("x-pps-creationdate", srcCreatDate);
		requestHeader.put("x-pps-authorname", Utility.pathUrlEncode(AppCommon.getUserName()));
		String copyDate = Utility.getCurrentGMTDate();
		requestHeader.put("x-pps-modifydate", copyDate);
		requestHeader.put("x-pps-author", AppCommon.getUserId());
		requestHeader.put("x-pps-uptype", useType);
		// Edit permission is sent as "1" or "0".
		if (isEditPermission) {
			requestHeader.put("x-pps-editpermission", "1");
		} else {
			requestHeader.put("x-pps-editpermission", "0");
		}
		try {
			CommCoreSendRequest.Put(baseUrl, dstFolderPath, null, requestHeader, 1);
		}
		catch(Exception e ){
			retCode = getErrorCode(e.getMessage());
		}
		return retCode;
	}

	/**
	 * サムネイルファイル用ダウンロード<br>
	 * <br>
	 *
	 * @param resourcename
	 *            ダウンロードPATH
	 * @param storeFullName
	 *            保存PATH
	 * @param width
	 *            サムネイルの幅
	 * @param height
	 *            サムネイルの高さ
	 *
	 * @return byte[]
	 */
	public byte[] GetThumbnail(String resourcename, String storeFullName, int width, int height) {
		long start = 0;
		long end = 30000000L;
		HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		addComHeader(requestHeader);
		requestHeader.put("Range", "bytes=" + start + "-" + end);
		String param = "?thumbnail="+width+"x"+height;
		byte[] ret = null;
		try {
			// Failures are only printed, so the caller gets null instead of an error code;
			// storeFullName is not used.
			ret = CommCoreSendRequest.Get(baseUrl, resourcename + param, requestHeader, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * スケージュール情報取得<br>
	 * <br>
	 *
	 * @param iyear
	 *            取得年（-1：全範囲）
	 * @param imonth
	 *            取得月（-1：全範囲）
	 * @param iday
	 *            取得日（-1：全範囲）
	 * @return スケージュールリスト
	 */
	public List<ScheduleInfo> getSchedule(int iyear, int imonth, int iday) {
		List<ScheduleInfo> retSchList = new ArrayList<ScheduleInfo>();
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);

		byte[] ret;
		String response;
		// Each part whose value is not -1 adds a formatted segment: year with FormatInt4, month
		// and day with FormatInt2.
		String params = "/SCHEDULE";

		// 年
		if (iyear != -1) {
			params += "/" + Utility.FormatInt4(iyear);
		}
		// 月
		if (imonth != -1) {
			params += "/" + Utility.FormatInt2(imonth);
		}
		// 日
		if (iday != -1) {
			params += "/" + Utility.FormatInt2(iday);
		}
		try {
			ret = CommCoreSendRequest.Get(baseUrl, params, requestHeader, 1);
			response = new String(ret);
		}
		catch(Exception e ){
			// On error the list holds one ScheduleInfo carrying only the error code, so callers
			// must check the first entry instead of an empty list.
			ScheduleInfo sdata = new ScheduleInfo();
			sdata.setErrorCode(getErrorCode(e.getMessage()));
			retSchList.add(sdata);
			return retSchList;
		}

		XmlAndCsvParser xmlParser = new XmlAndCsvParser();
		// XML データをパース
		if(iday == -1) {
			retSchList = xmlParser.xmlSchAmPmDataParser(response);
		}else {
			retSchList = xmlParser.xmlSchDataParser(response);
		}
		return retSchList;
	}

	/**
	 * スケージュール月単位の情報取得<br>
	 * <br>
	 *
	 * @param iyear
	 *            取得年（-1：全範囲）
	 * @param imonth
	 *            取得月（-1：全範囲）
	 * @return スケージュールリスト
	 */
	public List<ScheduleInfo> getScheduleMonth(int iyear, int imonth) {
		// Passing day -1 selects the month-level AM/PM parsing in getSchedule.
		return getSchedule(iyear, imonth, -1);
	}

	/**
	 * スケージュールを作成する<br>
	 * <br>
	 *
	 * @param sch
	 *            スケージュールデータ
	 * @return >> 0：正常、その他：異常
	 */
	public int addSchedule(ScheduleInfo sch) {
		int retCode = 0;
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);
		requestHeader.put("x-pps-app-type", "schedule");
		// Unlike getSchedule and deleteSchedule, the date parts are used as the getters return
		// them without FormatInt padding, and the begin hour goes through getAmPm.
		String params = "/SCHEDULE";
		// 年
		params += "/" + sch.getStartYear();
		// 月
		params += "/" + sch.getStartMonth();
		// 日
		params += "/" + sch.getStartDay();
		// 0:12 から 11:23
		params += "/" + getAmPm(sch.getBeginHour());

		try {
			String strData = sch.exportXML();
			// The schedule's XML is sent as the POST body, encoded with the platform default
			// charset.
			CommCoreSendRequest.Post(baseUrl, params, strData.getBytes(), requestHeader, 1);
		}
		catch(Exception e ){
			retCode = getErrorCode(e.getMessage());
		}
		return retCode;
	}

	/**
	 * スケージュールを更新する
	 * <br>
	 *
	 * @param orgScheduleDate
	 *            変更前スケージュール開始日
	 * @param sch
	 *            変更後スケージュールデータ
	 *
	 * @return >> 0>正常、その他：異常
	 */
	public int updateSchedule(Calendar orgScheduleDate, ScheduleInfo sch) {
		int result = 0;
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);
		requestHeader.put("x-pps-app-type", "schedule");

		try {
			// The path locates the existing entry by its original start: Calendar.MONTH is
			// zero-based and needs +1, the hour goes through getAmPm, and the key ID comes last.
			// The new data goes in the body.
			String params = "/SCHEDULE";
			// 年
			params += "/" + Utility.FormatInt4(orgScheduleDate.get(Calendar.YEAR));
			// 月
			params += "/" + Utility.FormatInt2(orgScheduleDate.get(Calendar.MONTH)+1);
			// 日
			params += "/" + Utility.FormatInt2(orgScheduleDate.get(Calendar.DAY_OF_MONTH));
			// 0:12 から 11:23
			params += "/" + getAmPm(String.valueOf(orgScheduleDate.get(Calendar.HOUR_OF_DAY)));

			params += "/" + sch.getKeyID();

			String sendData = sch.exportXML();
			CommCoreSendRequest.Put(baseUrl, params, sendData.getBytes(), requestHeader, 1);
		}
		catch(Exception e ){
			result = getErrorCode(e.getMessage());
		}
		return result;
	}

	/**
	 * 組織のメンバー情報取得<br>
	 * <br>
	 *
	 * @param kigyoKey
	 *            企業キー
	 * @param busyoKey
	 *            部署キー
	 * @return メンバーリスト
	 */
	public List<CompanionInfo> getCompanion(String kigyoKey, String busyoKey) {
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		 addComHeader(requestHeader);
		// The organization listing needs this organize-type header on top of the common headers.
		requestHeader.put("organize-type", "BUSYO-HAYIFU");

		List<CompanionInfo> companionList = new ArrayList<CompanionInfo>();
		byte[] ret;
		String response;
		String params = "/KeepData/PacServlet/Manager/Organize/" + kigyoKey + "/" + busyoKey;

		try {
			ret = CommCoreSendRequest.Get(baseUrl, params, requestHeader, 1);
			response = new String(ret);
		}
		catch(Exception e ){
			// On error the list holds one entry carrying only the error code, as in getSchedule.
			CompanionInfo sdata = new CompanionInfo();
			sdata.setErrorCode(getErrorCode(e.getMessage()));
			companionList.add(sdata);
			return companionList;
		}

		XmlAndCsvParser xmlParser = new XmlAndCsvParser();
		// XML データをパース
		companionList = xmlParser.xmlCompanionDataParser(response);
		return companionList;
	}

	/**
	 * スケージュールを削除する
	 * <br>
	 *
	 * @param sch
	 *            削除対象スケージュールデータ
	 *
	 * @return 0:正常、その他:異常
	 */
	public int deleteSchedule(ScheduleInfo sch) {
		int result = 0;
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);
		requestHeader.put("x-pps-app-type", "schedule");

		try {
			// The start fields are parsed with Integer.valueOf; a non-numeric value throws, and
			// the catch below turns that into getErrorCode's result.
			String params = "/SCHEDULE";
			// 年
			params += "/" + Utility.FormatInt4(Integer.valueOf(sch.getStartYear()));
			// 月
			params += "/" + Utility.FormatInt2(Integer.valueOf(sch.getStartMonth()));
			// 日
			params += "/" + Utility.FormatInt2(Integer.valueOf(sch.getStartDay()));
			// 0:12 から 11:23
			params += "/" + getAmPm(sch.getBeginHour());
			params += "/" + sch.getKeyID();
			CommCoreSendRequest.Delete(baseUrl, params, "", requestHeader);
		}
		catch(Exception e ){
			result = getErrorCode(e.getMessage());
		}
		return result;
	}

	/**
	 * 電話帳情報取得<br>
	 * <br>
	 *
	 * @param emplyid
	 *            登録者id
	 * @return 電話帳リスト
	 */
	public List<PhonebookInfo> getPhonebook(String emplyid) {
		List<PhonebookInfo> phonebookList = new ArrayList<PhonebookInfo>();
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);

		byte[] ret;
		String response;
		// An empty ID lists the unscoped /PHONEBOOK path; any other ID is appended as one more
		// path segment.
		String params = "/PHONEBOOK";
		// 登録者id
		if (!emplyid.equals("")) {
			params += "/" + emplyid;
		}

		try {
			ret = CommCoreSendRequest.Get(baseUrl, params, requestHeader, 1);
			response = new String(ret);
		}
		catch(Exception e ){
			// On error the list holds one PhonebookInfo with only the error code set.
			PhonebookInfo sdata = new PhonebookInfo();
			sdata.setErrorCode(getErrorCode(e.getMessage()));
			phonebookList.add(sdata);
			return phonebookList;
		}

		XmlAndCsvParser xmlParser = new XmlAndCsvParser();
		// XML データをパース
		phonebookList = xmlParser.xmlPbDataParser(response);
		return phonebookList;
	}

	/**
	 * 電話帳情報作成<br>
	 * <br>
	 *
	 * @param pb	登録情報
	 * @param kousin	更新モード
	 *
	 * @return >> 0>正常、その他：異常
	 */
	public int addPhoneBook(PhonebookInfo pb, boolean kousin) {
		int result = 0;
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);

		try {
			String strData = pb.exportXML();
			String params = "/PHONEBOOK";
			// Update mode PUTs to /PHONEBOOK/<key>; otherwise the XML is POSTed to /PHONEBOOK to
			// create a new entry.
			if (kousin) {
				params += "/" + pb.getKeyID();
				CommCoreSendRequest.Put(baseUrl, params, strData.getBytes(), requestHeader, 1);
			} else {
				CommCoreSendRequest.Post(baseUrl, params, strData.getBytes(), requestHeader, 1);
			}
		}
		catch(Exception e ){
			result = getErrorCode(e.getMessage());
		}
		return result;
	}

	/**
	 * 電話帳情報削除<br>
	 * <br>
	 *
	 * @param delid     削除キー
	 * @param type      削除モード
	 *
	 * @return >> 0>正常、その他：異常
	 */
	public int deletePhoneBook(String delid, String type) {
		int result = 0;
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);

		try {
			// type is used as the top path segment, so this DELETE can target any resource type
			// the caller names, not only phone book entries.
			String params = "/" + type + "/" + delid;
			CommCoreSendRequest.Delete(baseUrl, params, "", requestHeader);
		}
		catch(Exception e ){
			result = getErrorCode(e.getMessage());
		}
		return result;
	}

	/**
	 * 電話帳グループ情報取得<br>
	 * <br>
	 *
	 * @return 電話帳グループリスト
	 */
	public List<PhonebookGroupInfo> getPhonebookGroup() {
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);

		// On error the list holds one group entry carrying only the error code.
		List<PhonebookGroupInfo> phonebookGroupList = new ArrayList<PhonebookGroupInfo>();
		byte[] ret;
		String response;
		String params = "/PHONEBOOKGROUP";

		try {
			ret = CommCoreSendRequest.Get(baseUrl, params, requestHeader, 1);
			response = new String(ret);
		}
		catch(Exception e ){
			PhonebookGroupInfo sdata = new PhonebookGroupInfo();
			sdata.setErrorCode(getErrorCode(e.getMessage()));
			phonebookGroupList.add(sdata);
			return phonebookGroupList;
		}

		XmlAndCsvParser xmlParser = new XmlAndCsvParser();
		// XML データをパース
		phonebookGroupList = xmlParser.xmlPbgDataParser(response);
		return phonebookGroupList;
	}

	/**
	 * 電話帳グループ情報登録<br>
	 * <br>
	 *
	 * @param pbgpeople	グループ情報
	 *
	 * @return >> 0>正常、その他：異常
	 */
	public int addPhoneBookGroup(PhonebookGroupInfo pbgpeople, boolean kousin) {
		int result = 0;
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);

		try {
			String strData = pbgpeople.exportXML();
			String params = "/PHONEBOOKGROUP";
			// As with addPhoneBook, update mode PUTs to the group's key path, and create mode
			// POSTs to the collection.
			if (kousin) {
				params += "/" + pbgpeople.getKeyID();
				CommCoreSendRequest.Put(baseUrl, params, strData.getBytes(), requestHeader, 1);
			} else {
				CommCoreSendRequest.Post(baseUrl, params, strData.getBytes(), requestHeader, 1);
			}
		}
		catch(Exception e ){
			result = getErrorCode(e.getMessage());
		}
		return result;
	}

	/**
	 * 履歴情報登録<br>
	 * <br>
	 *
	 * @param phoneNumber
	 *            登録ログ
	 * @param type
	 *            アプリ種別
	 * @param threadType
	 *            スレッドタイプ
	 * @return 0:正常、その他:異常
	 */
	public int regHistory(String phoneNumber, String type, int threadType) {
		int result = 0;
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);

		// The type names the path and the history text is the POST body, encoded with the default
		// charset.
		String params = "/" + type;
		try {
			CommCoreSendRequest.Post(baseUrl, params, phoneNumber.getBytes(), requestHeader, threadType);
		}
		catch(Exception e ){
			result = getErrorCode(e.getMessage());
		}
		return result;

	}

	/**
	 * 履歴ログ取得<br>
	 * <br>
	 *
	 * @param type
	 *            アプリ種別
	 * @return ログリスト
	 */
	public List<CommLogStatus> getCallHistoryLog(String type) {
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);

		List<CommLogStatus> logList = new ArrayList<CommLogStatus>();
		byte[] ret;
		String response;
		// On error the list holds one CommLogStatus with only the error code set.
		String params = "/LOG/" + type;

		try {
			ret = CommCoreSendRequest.Get(baseUrl, params, requestHeader, 1);
			response = new String(ret);
		}
		catch(Exception e ){
			CommLogStatus sdata = new CommLogStatus();
			sdata.setErrorCode(getErrorCode(e.getMessage()));
			logList.add(sdata);
			return logList;
		}

		XmlAndCsvParser xmlParser = new XmlAndCsvParser();
		// XML データをパース
		logList = xmlParser.xmlLogDataParser(response);
		return logList;
	}

	/**
	 * アクセスログ取得<br>
	 * <br>
	 *
	 * @param pYear
	 *            取得年（-1：全範囲）
	 * @param pMonth
	 *            取得月（-1：全範囲）
	 * @param pDay
	 *            取得日（-1：全範囲）
	 * @return ログリスト
	 */
	public List<CommLogStatus> getLog(int pYear, int pMonth, int pDay) {
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);

		List<CommLogStatus> logList = new ArrayList<CommLogStatus>();
		byte[] ret;
		String response;
		String params = "/LOG";
		// 年
		if (pYear != -1) {
			params += "/" + Utility.FormatInt4(pYear);
		}
		// 月
		if (pMonth != -1) {
			params += "/" + Utility.FormatInt2(pMonth);
		}
		// 日
		if (pDay != -1) {
			params += "/" + Utility.FormatInt2(pDay);
		}

		// Log types excluded from the listing: "get" is added in front when download logging is
		// off, and "call" at the end when the call-log setting is "1". With both, the list is
		// "get|local|binder|chat|call".
		String except = "local|binder|chat";
		CommPreferences sharedPreferences = new CommPreferences(mContext);
		if (!sharedPreferences.isDownLoadLog()) {
			except = "get|" + except;
		}
		if ("1".equals(sharedPreferences.getFuncCallLog())) {
			except = except + "|call";
		}
		// Results are capped at 50 entries.
		params = params + "?max=50&except=" + except;

		try {
			ret = CommCoreSendRequest.Get(baseUrl, params, requestHeader, 1);
			response = new String(ret);
		}
		catch(Exception e ){
			CommLogStatus sdata = new CommLogStatus();
			sdata.setErrorCode(getErrorCode(e.getMessage()));
			logList.add(sdata);
			return logList;
		}

		XmlAndCsvParser xmlParser = new XmlAndCsvParser();
		// XML データをパース
		logList = xmlParser.xmlLogDataParser(response);
		return logList;
	}

	/**
	 * WebURL作成<br>
	 * <br>
	 *
	 * @param validay
	 *            有効日数
	 * @param downLimit
	 *            最大ダウンロード回数
	 * @param hasPass
	 *            パスワード要求
	 * @param foldersKey
	 *            対象フォルダーキー
	 * @param filesKey
	 *            対象ファイルキー
	 * @return CommWebShareStatus
	 */
	public CommWebShareStatus shareUrl(String validay, String downLimit,
			String hasPass, String foldersKey, String filesKey) {
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);
		// All share settings go to the server as header strings exactly as given; nothing is
		// checked here.
		requestHeader.put("x-pps-makeurl-valid-day", validay);
		requestHeader.put("x-pps-makeurl-download-limit", downLimit);
		requestHeader.put("x-pps-makeurl-needpass", hasPass);
		requestHeader.put("x-pps-makeurl-folder", foldersKey);
		requestHeader.put("x-pps-makeurl-file", filesKey);

		String params = "/MAKEURL";
		CommWebShareStatus response = new CommWebShareStatus();
		String retStr;
		try {
			// The POST's returned string is the XML that describes the created share URL.
			retStr = CommCoreSendRequest.Post(baseUrl, params, null, requestHeader,1);
		}
		catch(Exception e ){
			response.setErrorCode(getErrorCode(e.getMessage()));
			return response;
		}

		XmlAndCsvParser xmlParser = new XmlAndCsvParser();
		response = xmlParser.xmlWebURLDataParser(retStr);
		return response;
	}

	/**
	 * PDF書き込み情報アップロード<br>
	 * @param upLoadPath 接続先URL
	 * @param fileKey ファイルキー
	 * @param upType アップロード実行種別
	 * @param editPermission 編集権限
	 * @param drawInfo PDF書き込み情報
	 * @return int アップロード結果　0：正常、その他：異常
	 */
	public int doUploadPdfDrawInfo(String upLoadPath, String fileKey,
			String upType, boolean editPermission, String drawInfo) {
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);

		 requestHeader.put("x-pps-owner", AppCommon.getUserId());
		 requestHeader.put("x-pps-ownername", Utility.pathUrlEncode(AppCommon.getUserName()));
		// 作成の方
		 requestHeader.put("x-pps-author", AppCommon.getUserId());
		 requestHeader.put("x-pps-authorname", Utility.pathUrlEncode(AppCommon.getUserName()));
		 requestHeader.put("x-pps-uptype", upType);
		 requestHeader.put("x-pps-editpermission", editPermission ? "1" : "0");
		 byte[] postInfo = drawInfo.getBytes();

		 // The range spans the body's byte length in the default charset, e.g. 120 bytes give
		 // "bytes=0-119".
		 requestHeader.put("Range", "bytes=" + 0 + "-" + (postInfo.length - 1));

		 int result = 0;
		try {

			// The source file key goes in the query string.
			String params = upLoadPath + "?srcid=" + fileKey;
			// 結果を保持する
			Log.setSbLog(new StringBuffer());
			// A fresh log buffer is started first, and it is written to file whether the POST
			// succeeds or fails.
			Log.addLogValue("●PDF描き情報登録：\n"+drawInfo+"\n");
			// PDF描き情報を登録
			CommCoreSendRequest.Post(baseUrl, params, postInfo, requestHeader,1);

			Log.logToFile();
		}
		catch(Exception e ){
			Log.addLogValue("●PDF描き情報登録のレスポンス値(NG):\n" + e.getMessage());
			Log.logToFile();
			result = getErrorCode(e.getMessage());
		}
		return result;
	}

	/**
	 * NetPrint作成<br>
	 * <br>
	 *
	 * @param validay
	 *            有効日数
	 * @param password
	 *            パスワード
	 * @param filesKey
	 *            対象ファイルキー
	 * @return CommNetPrintStatus
	 */
	public CommNetPrintStatus netPrint(String validay, String password, String filesKey) {
		// コネクション情報の拾込
		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		mLastError = 0;
		 addComHeader(requestHeader);
		// Keep days, password and file key go to the server only as headers, and the body of the
		// POST is empty.
		requestHeader.put("x-pps-netprint-keepday", validay);
		requestHeader.put("x-pps-netprint-password", password);
		requestHeader.put("x-pps-netprint-file", filesKey);

		String params = "/NETPRINT";
		CommNetPrintStatus response = new CommNetPrintStatus();
		String retStr;
		try {
			retStr = CommCoreSendRequest.Post(baseUrl, params, null, requestHeader,1);
		}
		catch(Exception e ){
			response.setErrorCode(getErrorCode(e.getMessage()));
			return response;
		}

		XmlAndCsvParser xmlParser = new XmlAndCsvParser();
		// The POST's returned string is parsed into the print status that is returned.
		response = xmlParser.xmlNetPrintParser(retStr);
		return response;
	}

	/**
	 * Binder名称の変更<br>
	 * @param binderName Binder名称
	 * @param oldName 変更前Binder名称
	 * @return int 変更結果 0：正常、その他：異常
	 */
	public int renameBinder(String binderName, String oldName) {
		int retCode = 0;
		// コネクション情報の拾込
		HashMap<String, String> requestHeader = new HashMap<String, String>();
		mLastError = 0;
		addComHeader(requestHeader,"2.0");

		// Binders live under the memo category path and use API version 2.0; the rename is a PUT
		// on the new name, with the old path in a header.
		String uriStr = "/MEMOCAT/.MEMO./" + binderName;

		requestHeader.put("x-pps-uptype", "1");
		requestHeader.put("x-pps-folder-rename-src", Utility.pathUrlEncode("/MEMOCAT/.MEMO./" + oldName));
		requestHeader.put("x-pps-author", AppCommon.getUserId());
		requestHeader.put("x-pps-authorname", Utility.pathUrlEncode(AppCommon.getUserName()));
		requestHeader.put("x-pps-modifydate", Utility.getCurrentGMTDate());

		try {
			// The log buffer is reset before the request and written to file on both outcomes.
			Log.setSbLog(new StringBuffer());
			CommCoreSendRequest.Put(baseUrl, uriStr, null, requestHeader,1);
			Log.logToFile();
		}
		catch(Exception e){
			Log.logToFile();
			retCode = getErrorCode(e.getMessage());
		}
		return retCode;
	}

	/**
	 * Binderの作成<br>
	 * @param binderName バインダ名称
	 * @return int 変更結果 0：正常、その他：異常
	 */
	public int createBinder(String binderName) {
		int retCode = 0;
		// コネクション情報の拾込
		HashMap<String, String> requestHeader = new HashMap<String, String>();
		mLastError = 0;
		addComHeader(requestHeader,"2.0");

		// Creation is a body-less POST with threadType 4 on the new binder's path.
		String uriStr = "/MEMOCAT/.MEMO./" + binderName;

		try {
			Log.setSbLog(new StringBuffer());
			CommCoreSendRequest.Post(baseUrl, uriStr, null, requestHeader,4);
			Log.logToFile();
		}
		catch(Exception e){
			Log.logToFile();
			retCode = getErrorCode(e.getMessage());
		}

		return retCode;
	}

	/**
	 * チャットルーム情報の取得<br>
	 * <br>
	 *
	 * @param resultUrl
	 *            対象ルームリソース名
	 * @return List<ChatMemberModel>
	 */
	public List<ChatMemberModel> getChatMemberList(String resultUrl, int threadType) {
		CommResultInfo resultInfo = new CommResultInfo();

		 HashMap<String,String> requestHeader = new HashMap<String,String>();
		 mLastError = 0;
		// Room members are requested through the ACL-prefixed form of the room path, with API
		// version 2.1.
		String uriStr = "/ACL"+resultUrl;
		addComHeader(requestHeader,"2.1");

		isCancelFlg = false;
		byte[] ret;
		String response;
		List<ChatMemberModel> chatMemberList = null;

		try {
			ret = CommCoreSendRequest.Get(baseUrl, uriStr, requestHeader, threadType);
			response = new String(ret,"UTF-8");
			// Both cancellation and errors return null, because the codes set on resultInfo are
			// never returned; callers must check for null.
			if(isCancelFlg) {
				resultInfo.setResCode(8);
				return chatMemberList;
			}
		}
		catch(Exception e ){
			resultInfo.setResCode(getErrorCode(e.getMessage()));
			return chatMemberList;
		}

		XmlAndCsvParser xmlParser = new XmlAndCsvParser();
		chatMemberList = xmlParser.xmlChatMemberDataParser(response);
		return chatMemberList;
	}
}
