/*
 * Sends GET, POST, PUT and DELETE requests through Apache Commons HttpClient and turns the
 * responses into byte arrays, strings, files or thrown exceptions. Each public method builds a new
 * client with httpClientBuilder, adds the caller's headers and executes the request. It then
 * passes the response headers to getHeaderInfo, which saves storage capacity, fetches notices and
 * updates offline and option settings through shared preferences, CommCore and OfflineService. A
 * failed status becomes an Exception whose message is "status::detail", built by getErrorResult
 * or, for 416 on POST and PUT, from the database offset header. The methods share static state:
 * CommCoreSubUser.isCancelFlg, CommCoreSubUser.downLoadedsize and
 * ChatContentListActivity.accessTime.
 */
package asia.proxure.shareserver;

import android.content.Intent;
import android.os.Message;

import asia.proxure.keepdatatab.CommHandler;
import asia.proxure.keepdatatab.OfflineService;
import asia.proxure.keepdatatab.chat.ChatContentListActivity;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.keepdatatab.util.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * CGIへHTTPリクエストを送信し、レスポンスやヘッダー情報を処理するクラス<br>
 */
public class CommCoreSendRequest {

	/**
	 * ログ出力用TAG
	 */
	private static final String  LOG_TAG = "CommCoreSendRequest";

	/*
	 * timeout値
	 */
	/**
	 * ソケット接続用タイムアウト(forground用)
	 */
	private static final int FORE_CONNECTION_TIMEOUT = 60000;

	/**
	 * ソケット接続用タイムアウト(background用)
	 */
	private static final int BACK_CONNECTION_TIMEOUT = 180000;

	/**
	 * データ受信用タイムアウト(1分)
	 */
	private static final int SOCKET_TIMEOUT = 60000;

	/**
	 * 受信データの読み込みブロックサイズ
	 */
	private static final int READ_BLOCK_SIZE = 204800;

	/**
	 * Clientクラスを取得する
	 *
	 * @param connection_timeout 接続タイムアウト
	 * @return HttpClient
	 */
	private static HttpClient httpClientBuilder(int connection_timeout) {
		//SSL証明書チェック対象外の場合は独自のSocketFactoryを登録
		CommPreferences sharePrefs = new CommPreferences(CommCore.mContext);
		// When the SSL check is off for the storage server, MySSLSocketFactory is registered for
		// "https" with the storage port as the default port. Protocol.registerProtocol writes a
		// static registry, so the change applies to every later HttpClient in the process, not
		// only the one built here, and nothing here removes it.
		if(!Utility.isCheckSsl(sharePrefs.getStorageServerIp())){
			Protocol.registerProtocol("https",
					new Protocol("https", new MySSLSocketFactory(), sharePrefs.getStorageServerPort()));
		}

		// A new client is made on each call, so no pooled connection or client state carries over
		// between requests.
		HttpClient httpclient = new HttpClient();
		//タイムアウトを設定
		httpclient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(connection_timeout);
		// The connect timeout comes from the caller, but the read timeout is fixed at 60000 ms, so
		// a stalled transfer fails after one minute without data whatever the thread type.
		httpclient.getHttpConnectionManager().getParams()
				.setSoTimeout(SOCKET_TIMEOUT);

		httpclient.getParams().setContentCharset("UTF-8");

		//プロキシの設定　プロキシ利用時
		if (sharePrefs.useProxy()) {
			httpclient.getHostConfiguration().setProxy(
					sharePrefs.getProxyServerIp(),
					sharePrefs.getProxyServerPort());
			// Preemptive authentication sends the proxy credentials with the first request instead
			// of waiting for a proxy challenge.
			httpclient.getParams().setAuthenticationPreemptive(true);
			httpclient.getState().setProxyCredentials(
				new AuthScope(sharePrefs.getProxyServerIp(),
					sharePrefs.getProxyServerPort()),
				new UsernamePasswordCredentials(sharePrefs.getProxyServerID(),
						sharePrefs.getProxyServerPass()));
		}
		return httpclient;
	}


	/**
	 * InputStreamをStringに変換する<br>
	 * <br>
	 * @param inStream 変換元InputStream
	 * @return Stringに変換した文字列
	 * @throws IOException
	 */
	private static String inputStreamToString(InputStream inStream) throws IOException{

		// パフォーマンスを向上させるために、バッファサイズを指定
        long size = inStream.available();
        // available() can be 0 for a network stream, so a non-positive estimate falls back to an
        // 8192-character buffer.
        if (size <= 0) {
        	size = 8192;
        }
		// InputStreamReaderは何もバッファを持たないので、BufferedReaderに食わせてます
		BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"), (int) size);

		// 読み込んだ文字列は StringBuffer なりに突っ込みます
		StringBuffer buf = new StringBuffer();

		// 1行分文字列読み込んで
		String str;
		// readLine drops each line terminator and one "\n" is appended per line, so "a\r\nb"
		// becomes "a\nb\n". CRLF turns into LF, a non-empty body always ends with a newline, and
		// an empty stream gives "".
		while ((str = reader.readLine()) != null) {
			// StringBufferに、読んだ文字列を付け加える
			buf.append(str);
			// 改行(含まれないので)を付け加える
			buf.append("\n");
		}

		//全行読み込んだ後のStringBufferをStringに変換
		return buf.toString();

	}

	/**
	 * Getリクエストを発行し、returnする<br>
	 *
	 * @param baseUrl CGIへのベースURL(https://{IP}:{PORT}/PPS/v1/{GUID}/USER/{ユーザ名}/?/)
	 * @param url 各SERVICE(SORAGES/FILES/USER/KEYやyyの/file/offset等)
	 * @param addHeader ヘッダー追加用
	 * @param commcoreThreadType スレッドタイプ
	 * @return レスポンスデータ
	 * @throws Exception
	 */
	public static byte[] Get(String baseUrl, String url, HashMap<String, String> addHeader, int commcoreThreadType)
			throws Exception {
		// Only the service path is path-encoded; baseUrl is used unchanged, and no chunk callback
		// is passed.
		StringBuilder sb = new StringBuilder(String.valueOf(baseUrl));
		sb.append(Utility.pathUrlEncode(url));
		return Get(sb.toString(), addHeader, commcoreThreadType, null);
	}

	/**
	 * Getリクエストを発行し、returnする<br>
	 *
	 * @param url CGIへのURL
	 * @param addHeader ヘッダー追加用
	 * @param commcoreThreadType スレッドタイプ
	 * @param chunkedCallback チャンク受信時のコールバック
	 * @return レスポンスデータ
	 * @throws Exception
	 */
	public static byte[] Get(String url, HashMap<String, String> addHeader, int commcoreThreadType, ChunkedResponseCallback chunkedCallback)
			throws Exception {

		int get_connect_timeout;
		// Thread type 4 gets the 180000 ms background connect timeout; any other value gets 60000
		// ms.
		if (commcoreThreadType == 4) {
			get_connect_timeout = BACK_CONNECTION_TIMEOUT;
		} else {
			get_connect_timeout = FORE_CONNECTION_TIMEOUT;
		}
		HttpClient httpclient = httpClientBuilder(get_connect_timeout);

		//Getメソッドを構築
		GetMethod httpMethod = new GetMethod(url);

		try {
			//ヘッダーを設定
			for (Map.Entry<String, String> e : addHeader.entrySet()) {
				httpMethod.addRequestHeader(e.getKey(), e.getValue());
			}

			Log.i(LOG_TAG, "GET " + url);
			//取得実行
			httpclient.executeMethod(httpMethod);

		} catch (Exception e) {

			// Releasing before rethrowing frees the connection even when building headers or
			// executing the request fails.
			httpMethod.releaseConnection();

			throw e;
		}
		//Headerチェック
		Header[] headers = httpMethod.getResponseHeaders();
		// Headers are applied before the status is checked, so settings carried by an error
		// response take effect too. POST and PUT only do this after a 200.
		getHeaderInfo(headers, commcoreThreadType);

		// Of these methods, only GET updates the chat access time.
		refreshAccessTime(headers, url);


		//ヘッダーを見て処理を分岐
		Log.i(LOG_TAG, httpMethod.getStatusLine().toString());
		int status = httpMethod.getStatusCode();
		OfflineService.setMyFolderTimeToCurrentTime(status);
		// GET accepts any 2xx status, while POST, PUT and DELETE accept only 200.
		if (status >= 200 && status < 300) {

			byte[] responseByte = null;
			// Starts from an empty array, so a body with no bytes still returns a non-null,
			// zero-length array.
			responseByte = new byte[0];

			InputStream responseBody;
			//ResponseをinputStreamで取得

			responseBody = httpMethod.getResponseBodyAsStream();
			int len = 0;
			// The body is read in 204800-byte blocks, and Utility.arrayadd appends the len bytes
			// of each read to the accumulated array.
			byte[] buffer = new byte[READ_BLOCK_SIZE];
			boolean isNothing = true;

			try {
			while ((len = responseBody.read(buffer)) != -1) {
				isNothing = false;
				// For thread type 2 the cancel flag stops the loop after a read. The block just
				// read is dropped, and the bytes gathered so far are returned as a normal success.
				if (CommCoreSubUser.isCancelFlg && (commcoreThreadType == 2)) {
					Log.e(LOG_TAG,
							"Is canceled");
					break;
				}
				//ダウンロードデータをバイトで配列に追加
				responseByte = Utility.arrayadd(responseByte, buffer, len);
				if (chunkedCallback != null) {
					// The callback receives the whole accumulated body after each block, not only
					// the new bytes, so it must keep track of how much it has already parsed.
					chunkedCallback.parseChunkedCSV(responseByte);
				}
			}
			} catch (Exception e) {
				//メソッドからの接続を解除
				httpMethod.releaseConnection();
				throw e;
			}
			// When the body is empty the loop body never runs, so the callback is called once here
			// with the empty array.
			if (isNothing && chunkedCallback != null) {
				chunkedCallback.parseChunkedCSV(responseByte);
			}
			//メソッドからの接続を解除
			httpMethod.releaseConnection();
			return responseByte;
		} else {
			String result;
			try {
				// The exception message is "status::detail". If reading the error body itself
				// throws, the message is "status:: " with a trailing space.
				result = getErrorResult(status, httpMethod.getResponseBodyAsStream());
			} catch(Exception e) {
				result = status + ":: ";
			}
			//メソッドからの接続を解除
			httpMethod.releaseConnection();
			throw new Exception(result);
		}
	}

	/**
	 * Get Streamを直接ファイルへ書き込む<br>
	 *
	 * @param dlUrl 取得URL
	 * @param addHeader ヘッダー追加用
	 * @param commcoreThreadType スレッドタイプ
	 * @param localPath ファイル書き込み先パス
	 * @param append ファイル書き込み時の追記/上書き設定
	 * @return 0 = 正常, それ以外はファイル書き込み時のエラーコード
	 * @throws Exception
	 */
	public static int GetToFile(String dlUrl, HashMap<String, String> addHeader, int commcoreThreadType,
			String localPath, boolean append)
			throws Exception {

		int file_get_connect_timeout;
		// Here thread type 6, not 4, selects the background connect timeout.
		if (commcoreThreadType == 6) {
			file_get_connect_timeout = BACK_CONNECTION_TIMEOUT;
		} else {
			file_get_connect_timeout = FORE_CONNECTION_TIMEOUT;
		}
		HttpClient httpclient = httpClientBuilder(file_get_connect_timeout);

		//Getメソッドを構築
		GetMethod httpMethod = new GetMethod(dlUrl);

		try {

			// For URLs containing "pageno" the log buffer is reset and the request is recorded.
			// The response lines added below and the call to logToFile run for every URL.
			if (dlUrl.contains("pageno")) {
				Log.setSbLog(new StringBuffer());
				Log.addLogValue("●GetリクエストURL：" + dlUrl + "\n");
				Log.addLogValue("●Getリクエストヘッダ：" + "\n");
				Log.addLogValue(addHeader.toString() + "\n");
			}
			//ヘッダーを設定
			for (Map.Entry<String, String> e : addHeader.entrySet()) {
				httpMethod.addRequestHeader(e.getKey(), e.getValue());
			}

			Log.i(LOG_TAG, "Get File:" + dlUrl);
			//取得実行
			httpclient.executeMethod(httpMethod);

		} catch (Exception e) {

			httpMethod.releaseConnection();

			throw e;
		}

		Log.addLogValue("●Getレスポンスヘッダ：" + "\n");
		//Headerチェック
		Header[] headers = httpMethod.getResponseHeaders();
		// Unlike Get, this method does not update the chat access time.
		getHeaderInfo(headers, commcoreThreadType);

		//ヘッダーを見て処理を分岐
		Log.i(LOG_TAG, httpMethod.getStatusLine().toString());
		int status = httpMethod.getStatusCode();
		OfflineService.setMyFolderTimeToCurrentTime(status);
		Log.addLogValue("●Getステータス:"+ status + "\n");
		// logToFile runs before the body is read, so the written log holds the request, the
		// headers and the status only.
		Log.logToFile();
		if (status >= 200 && status < 300) {

			InputStream responseBody;
			//ResponseをinputStreamで取得

			responseBody = httpMethod.getResponseBodyAsStream();
			int len = 0;
			byte[] buffer = new byte[READ_BLOCK_SIZE];
			DownloadInfo downloadInfo = null;
			if(localPath != null) downloadInfo = new DownloadInfo(localPath, append);

			try {
			while ((len = responseBody.read(buffer)) != -1) {
				// Thread type 5 is the type checked for cancel here. Cancelling breaks out of the
				// loop, and the method still returns 0 with a partial file.
				if (CommCoreSubUser.isCancelFlg && (commcoreThreadType == 5)) {
					Log.e(LOG_TAG,
							"Is canceled");
					break;
				}

				byte[] responseByte = null;
				responseByte = new byte[0];
				//ダウンロードデータをバイトで配列に追加
				responseByte = Utility.arrayadd(responseByte, buffer, len);
				int ret = downloadInfo.writeFile(responseByte);
				// append never changes, so in overwrite mode the file is closed and reopened in
				// append mode after every block. The first write truncates the file and each later
				// write adds to it.
				if(!append) {
					//上書きで多重にAPI処理をかけた場合は、これまでのストリームをcloseし
					//追記モードに実行中はセットしておく。
					//これでちゃんと追記される
					downloadInfo.closeFile();
					downloadInfo = new DownloadInfo(localPath, true);
				}

				// ret is checked after the reopen, so on a write error the newly opened file is
				// closed and the nonzero code is returned instead of throwing.
				if (ret != 0) {
					downloadInfo.closeFile();
					//メソッドからの接続を解除
					httpMethod.releaseConnection();
					return ret;
				}
				//プログレスハンドラが登録されている場合
				if(CommHandler.getProgressHandler() != null &&
						(commcoreThreadType == 5)) {
					// downLoadedsize is a shared static counter that grows by len for each block.
					// The handler receives an empty Message and has to read the counter itself.
					CommCoreSubUser.downLoadedsize += len;
					Message message = new Message();
					CommHandler.getProgressHandler().sendMessage(message);
				}
			}
			} catch (Exception e) {
				// The null check lets a failure that happens before the file is opened still
				// release the connection.
				if(downloadInfo != null)downloadInfo.closeFile();
				//メソッドからの接続を解除
				httpMethod.releaseConnection();
				throw e;
			}
			if(downloadInfo != null)downloadInfo.closeFile();
			//メソッドからの接続を解除
			httpMethod.releaseConnection();
			return 0;
		} else {
			String result;
			try {
				result = getErrorResult(status, httpMethod.getResponseBodyAsStream());
			} catch(Exception e) {
				result = status + ":: ";
			}
			//メソッドからの接続を解除
			httpMethod.releaseConnection();
			throw new Exception(result);
		}
	}

	/**
	 * POSTリクエストを発行し、returnする<br>
	 *
	 * @param baseUrl CGIへのベースURL(https://{IP}:{PORT}/PPS/v1/{GUID}/USER/{ユーザ名}/?/)
	 * @param postUrl 各SERVICE(SORAGES/FILES/USER/KEYやyyの/file/offset等)
	 * @param body POSTデータ
	 * @param addHeader ヘッダー追加用
	 * @param commcoreThreadType スレッドタイプ
	 * @return String サーバーからのレスポンス
	 * @throws Exception
	 */
	public static String Post(String baseUrl, String postUrl, byte[] body,
			HashMap<String, String> addHeader, int commcoreThreadType)
			throws Exception {

		//タイムアウトのセット
		int connectTime;
		// Same timeout rule as GET: type 4 gets 180000 ms and any other type gets 60000 ms.
		if (commcoreThreadType == 4) {
			connectTime = BACK_CONNECTION_TIMEOUT;
		} else {
			connectTime = FORE_CONNECTION_TIMEOUT;
		}
		postUrl = Utility.pathUrlEncode(postUrl);

		HttpClient httpclient = httpClientBuilder(connectTime);

		//Postメソッド構築
		PostMethod httpMethod = new PostMethod(baseUrl + postUrl);

		try {
			// POST always adds its URL and headers to the log buffer, without resetting the buffer
			// first.
			Log.addLogValue("●PostリクエストURL：" + baseUrl + postUrl + "\n");
			Log.addLogValue("●Postリクエストヘッダ：" + "\n");
			Log.addLogValue(addHeader.toString() + "\n");
			//ヘッダーを設定
			for (Map.Entry<String, String> e : addHeader.entrySet()) {
				httpMethod.addRequestHeader(e.getKey(), e.getValue());
			}

			if (body != null) {
				//bodyが存在する場合はリクエストボディに設定
				InputStream is = new ByteArrayInputStream(body);
				httpMethod.setRequestBody(is);
				// At most the first 200 bytes of the body are logged, as hex, so a 50-byte body is
				// logged in full and a 1000-byte body only in part.
				int sendLength = 200;
				if(body.length < 200) {
					sendLength = body.length;
				}
				byte[] logByte = new byte[sendLength];
				System.arraycopy(body, 0, logByte, 0, sendLength);
				String stringBody = Utility.bytesToHexString(logByte);
				Log.d(LOG_TAG, "Post RequestBody  : " + stringBody);

			}

			Log.i(LOG_TAG, "POST " + baseUrl + postUrl);

			//Post実行
			httpclient.executeMethod(httpMethod);

		} catch (Exception e) {

			httpMethod.releaseConnection();
			throw e;
		}
		Log.i(LOG_TAG, httpMethod.getStatusLine().toString());
		int status = httpMethod.getStatusCode();
		OfflineService.setMyFolderTimeToCurrentTime(status);
		//レスポンスコードをチェックします

		if (status != HttpStatus.SC_OK) {
			String result;
			//ヘッダーが416だったときは右側にオフセットを追加
			if(status == 416) {
				Header[] headers = httpMethod.getResponseHeaders();
				String offsetInDatabase = getErrorHeader(headers);
				result = status + "::" + offsetInDatabase;
			} else {
				try {
					result = getErrorResult(status, httpMethod.getResponseBodyAsStream());
				} catch(Exception e) {
					result = status + ":: ";
				}
			}
			//メソッドからの接続を解除
			httpMethod.releaseConnection();
			throw new Exception(result);
		}
		Log.addLogValue("●Postレスポンスヘッダ：" + "\n");

		//Headerチェック
		Header[] headers = httpMethod.getResponseHeaders();
		// Headers are applied only after a 200, so error responses skip getHeaderInfo in POST.
		getHeaderInfo(headers, commcoreThreadType);

		String responseBody;
		InputStream responseIs;
		try {
			//ResponseをStringで取得
			responseIs = httpMethod.getResponseBodyAsStream();
			// The body is decoded as UTF-8 text, with its lines rejoined by "\n".
			responseBody = inputStreamToString(responseIs);

		} catch (IOException e) {
			//メソッドからの接続を解除
			httpMethod.releaseConnection();
			throw e;
		}

		//メソッドからの接続を解除
		httpMethod.releaseConnection();


		return responseBody;
	}

	/**
	 * PUTリクエストを発行し、returnする<br>
	 *
	 * @param baseUrl CGIへのベースURL(https://{IP}:{PORT}/PPS/v1/{GUID}/USER/{ユーザ名}/?/)
	 * @param putUrl 各SERVICE(SORAGES/FILES/USER/KEYやyyの/file/offset等)
	 * @param body PUTデータ
	 * @param addHeader ヘッダー追加用
	 * @param commcoreThreadType スレッドタイプ
	 * @return String サーバーからのレスポンス
	 * @throws Exception
	 */
	public static String Put(String baseUrl, String putUrl, byte[] body,
			HashMap<String, String> addHeader, int commcoreThreadType)
			throws Exception {

		//タイムアウトのセット
		int connectTime;
		if (commcoreThreadType == 4) {
			connectTime = BACK_CONNECTION_TIMEOUT;
		} else {
			connectTime = FORE_CONNECTION_TIMEOUT;
		}
		putUrl = Utility.pathUrlEncode(putUrl);

		HttpClient httpclient = httpClientBuilder(connectTime);

		//Putメソッド構築
		PutMethod httpMethod = new PutMethod(baseUrl + putUrl);
		try {
			//ヘッダーを設定
			for (Map.Entry<String, String> e : addHeader.entrySet()) {
				httpMethod.addRequestHeader(e.getKey(), e.getValue());
			}

			if (body != null) {
				//bodyが存在する場合はリクエストボディに設定
				InputStream is = new ByteArrayInputStream(body);
				httpMethod.setRequestBody(is);
				int sendLength = 200;
				if(body.length < 200) {
					sendLength = body.length;
				}
				byte[] logByte = new byte[sendLength];
				System.arraycopy(body, 0, logByte, 0, sendLength);
				// Unlike POST, PUT logs the first 200 bytes decoded with the platform default
				// charset instead of as hex.
				String stringBody = new String(logByte);
				Log.d(LOG_TAG, "Put RequestBody  : " + stringBody);

			}

			Log.i(LOG_TAG, "PUT " + baseUrl + putUrl);

			//Put実行
			httpclient.executeMethod(httpMethod);

		} catch (Exception e) {
			httpMethod.releaseConnection();
			throw e;
		}

		//レスポンスコードをチェックします
		Log.i(LOG_TAG, httpMethod.getStatusLine().toString());
		int status = httpMethod.getStatusCode();
		OfflineService.setMyFolderTimeToCurrentTime(status);
		if (status != HttpStatus.SC_OK) {
			String result;
			//ヘッダーが416だったときは右側にオフセットを追加
			if(status == 416) {
				Header[] headers = httpMethod.getResponseHeaders();
				String offsetInDatabase = getErrorHeader(headers);
				result = status + "::" + offsetInDatabase;
			} else {
				try {
					result = getErrorResult(status, httpMethod.getResponseBodyAsStream());
				} catch(Exception e) {
					result = status + ":: ";
				}
			}
			//メソッドからの接続を解除
			httpMethod.releaseConnection();
			throw new Exception(result);
		}

		//Headerチェック
		Header[] headers = httpMethod.getResponseHeaders();
		// As in POST, header processing runs only after a 200 status.
		getHeaderInfo(headers, commcoreThreadType);

		String responseBody;
		InputStream responseIs;
		try {
			//ResponseをStringで取得
			responseIs = httpMethod.getResponseBodyAsStream();
			responseBody = inputStreamToString(responseIs);

		} catch (IOException e) {
			//メソッドからの接続を解除
			httpMethod.releaseConnection();
			throw e;
		}

		//メソッドからの接続を解除
		httpMethod.releaseConnection();

		return responseBody;
	}

	/**
	 * DELETEリクエストを発行し、returnする<br>
	 *
	 * @param baseUrl CGIへのベースURL(https://{IP}:{PORT}/PPS/v1/{GUID}/USER/{ユーザ名}/?/)
	 * @param deleteUrl 各SERVICE(SORAGES/FILES/USER/KEYやyyの/file/offset等)
	 * @param parameter DELETEで指定する引数(未使用)
	 * @param addHeader ヘッダー追加用
	 * @return Stringレスポンス
	 * @throws Exception
	 */
	public static String Delete(String baseUrl, String deleteUrl, String parameter,
			HashMap<String, String> addHeader)
			throws Exception {

		deleteUrl = Utility.pathUrlEncode(deleteUrl);
		// DELETE always uses the 60000 ms foreground connect timeout and takes no thread type.
		HttpClient httpclient = httpClientBuilder(FORE_CONNECTION_TIMEOUT);

		//Deleteメソッドを構築
		DeleteMethod httpMethod = new DeleteMethod(baseUrl + deleteUrl);

		try {
			//ヘッダーセット
			for (Map.Entry<String, String> e : addHeader.entrySet()) {
				httpMethod.addRequestHeader(e.getKey(), e.getValue());
			}

			Log.i(LOG_TAG, "DELETE " + baseUrl + deleteUrl);
			//DELETE実行
			httpclient.executeMethod(httpMethod);

		} catch (Exception e) {
			httpMethod.releaseConnection();
			throw e;
		}

		//Headerチェック
		Header[] headers = httpMethod.getResponseHeaders();
		// Thread type 1 is passed whatever the caller is. Since it is not 8, every unrecognised
		// header goes straight to CommCore.getHeaderInfo, and this happens before the status
		// check.
		getHeaderInfo(headers, 1);
		//レスポンスコードをチェックします
		Log.i(LOG_TAG, httpMethod.getStatusLine().toString());
		int status = httpMethod.getStatusCode();
		OfflineService.setMyFolderTimeToCurrentTime(status);

		//200以外はエラーコードをもっているはず
		if (status != HttpStatus.SC_OK) {
			String result;
			try {
				result = getErrorResult(status, httpMethod.getResponseBodyAsStream());
			} catch(Exception e) {
				result = status + ":: ";
			}
			//メソッドからの接続を解除
			httpMethod.releaseConnection();
			throw new Exception(result);
		}

		String responseBody;
		try {
			//レスポンスをStringで取得
			InputStream responseIs = httpMethod.getResponseBodyAsStream();
			responseBody = inputStreamToString(responseIs);

		} catch (IOException e) {

			//メソッドからの接続を解除
			httpMethod.releaseConnection();
			throw e;
		}

		//メソッドからの接続を解除
		httpMethod.releaseConnection();
		return responseBody;
	}

	/**
	 * ヘッダーの状況をチェックして必要な情報を取得する
	 *
	 * @param headers ヘッダー情報
	 * @param CommcoreThreadType タイプ情報
	 */
	private static void getHeaderInfo(Header[] headers, int CommcoreThreadType) {

		// isChangedFunc records whether any header changed a setting, so the change handler is
		// messaged once after the loop instead of once per header.
		boolean isChangedFunc = false;
		// The three offline flags are captured once before the loop. Every later comparison is
		// therefore against the state before this whole response, not before the previous header.
		boolean isDisableOffline = OfflineService.getOfflineConfig().isDisableOffline();
		boolean isDisableOfflineMyFolder = OfflineService.getOfflineConfig().isDisableOfflineMyFolder();
		boolean isDisableOfflineShareFolder = OfflineService.getOfflineConfig().isDisableOfflineShareFolder();
		//共有設定ファイルでストレージ情報更新
		CommPreferences sharePrefs = new CommPreferences(CommCore.mContext);

		for (int i = 0; i < headers.length; i++) {
			Log.d(LOG_TAG, headers[i] + "");
			Log.addLogValue(headers[i] + "");
			String headerValue = headers[i].getValue();
			String headerName = headers[i].getName();
			if ("x-pps-storage".equals(headerName)) {
				//x-pps-storageでストレージ情報を更新
				sharePrefs.saveCapacityInfo(headerValue);

			} else if ("x-pps-informationseq".equals(headerName)) {
            	//通知情報を取得
				if (sharePrefs.isChangedInfoSeq(headerValue)) {
					// Errors while fetching notices are printed and swallowed, so one failed fetch
					// does not stop processing of the remaining headers.
					try {
						CommLisence lisence = new CommLisence(CommCore.mContext);
						int ret = lisence.getInfomation(headerValue, sharePrefs);
						if (ret == 0){
							//通知のブロードキャストを発行
							Intent intent = new Intent("android.intent.action.CLOUD_NOTIFICATION");
							// The broadcast is sent only when getInfomation returns 0.
							CommCore.mContext.sendBroadcast(intent);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			} else {
				//ヘッダ値がオフライン含むなら、特殊処理
				if(CommcoreThreadType == 8) {
					// Only for thread type 8 is a header first offered to CommCore.getOfflineInfo.
					// A true result means that method handled it, and the continue below skips
					// CommCore.getHeaderInfo for that header.
					boolean ret = CommCore.getOfflineInfo(headerValue, headerName);
					//ret = trueなら処理終了
					if(ret) {
						//どこか一つでも変更があればisChangedFuncはtrue
						if(isDisableOffline != OfflineService.getOfflineConfig().isDisableOffline()){
							isChangedFunc = true;
						}
						if(!OfflineService.getOfflineConfig().isDisableOffline()) {
							//0でも1でも異なればisChangedFuncはtrue
							int disable1 = (isDisableOfflineMyFolder ? 1 : 0) | (isDisableOfflineShareFolder ? 1 : 0);
							int disable2 = (OfflineService.getOfflineConfig().isDisableOfflineMyFolder() ? 1 : 0) |
									(OfflineService.getOfflineConfig().isDisableOfflineShareFolder() ? 1 : 0);
							if(disable1!= disable2){
								isChangedFunc = true;
							}
						}
						continue;
					}
				}
				//何かオプションの変更があった場合はステータスラベル更新ハンドラに通知
				boolean ret = CommCore.getHeaderInfo(sharePrefs, headerValue, headerName,CommcoreThreadType);
				if(ret) isChangedFunc = true;
			}
		}
		//何か一つでもオフライン情報に変更があったらステータスラベル更新ハンドラ
		if(isChangedFunc && CommHandler.getChangeFuncHandler() != null) {
			// The message carries no detail, so the receiver has to re-read the settings itself.
			CommHandler.getChangeFuncHandler().sendEmptyMessage(0);
		}
	}

	/**
	 * ヘッダーからチャットのアクセス時刻を取得する
	 *
	 * @param headers ヘッダー情報
	 * @param url リクエストURL
	 */
	private static void refreshAccessTime(Header[] headers, String url) {

		// The access time is stored only when the URL contains "/CHATROOM/", and if the header
		// repeats the last value wins. Otherwise the static accessTime keeps its previous value.
		for (int i = 0; i < headers.length; i++) {
			String headerValue = headers[i].getValue();
			String headerName = headers[i].getName();
			if ("x-pps-access-time".equals(headerName)) {
				//チャットのアクセスタイム取得時
				if(url.indexOf("/CHATROOM/") != -1 ) {
					ChatContentListActivity.accessTime = headerValue;
				}
			}
		}
	}

	/**
	 * エラー時のヘッダーからDB上のオフセットを返す<br>
	 * @param headers ヘッダー情報
	 * @return x-pps-offset-in-database:(DB上の未更新サイズ)
	 */
	private static String getErrorHeader(Header[] headers) {
		// Returns "0" when the header is missing and the last value when it repeats. The
		// client-argument offset is only logged, never returned.
		String offsetInDatabase = "0";
		for (int i = 0; i < headers.length; i++) {
			//DB上のオフセット
			if (headers[i].getName().equals("x-pps-offset-in-database")) {
				offsetInDatabase = headers[i].getValue();
				Log.e(LOG_TAG, "x-pps-offset-in-database:"
						+ offsetInDatabase);
			}
			//クライアント引数のオフセット(ログ出力のみ)
			if (headers[i].getName().equals("x-pps-offset-in-client-argument")) {
				String offsetInclient = headers[i].getValue();
				Log.e(LOG_TAG, "x-pps-offset-in-client: " + offsetInclient);
			}
		}
		return offsetInDatabase;
	}

	/**
	 * エラーコードに対応したメッセージを返す<br>
	 * @param statusCode ステータスコード
	 * @param inStream レスポンスボディ
	 * @return "ステータスコード::メッセージ"形式の文字列
	 */
	private static String getErrorResult(int statusCode, InputStream inStream) {
		String result;
		//エラーの場合、40x or 50x のリクエストが返ってきている
		try {
			// If reading the body fails, the result is "status::" with no detail and no trailing
			// space, unlike the callers' own fallback.
			result = inputStreamToString(inStream);
			// The log label says Post whatever method actually failed.
			Log.e(LOG_TAG, "Post Response : " + result);
		} catch (IOException e1) {
			return statusCode + "::";
		}

		//空文字・_locked・_updating以外はエラーメッセージを返す
		String resultError = new XmlAndCsvParser().xmlErrorParser(result, false);

		// When the parser yields an empty string or one of the two file-status codes checked in
		// isRetMsg, the raw body is used instead. For example, a 500 response whose body parses to
		// "" gives "500::" followed by the body text and its trailing newline.
		if(isRetMsg(resultError)) {
			//エラーが取れなかった場合はレスポンス本文をそのまま返す
			resultError = result;
		}
		return statusCode + "::" + resultError;
	}

	/**
	 * True for the three parser results that getErrorResult replaces with the raw response body.
	 */
	private static boolean isRetMsg(String resultError){
		return "".equals(resultError) ||"FileStatusError_locked".equals(resultError) ||
				"FileStatusError_updating".equals(resultError);
	}

	/**
	 * チャンク受信時にCSVを解析するためのコールバック
	 */
	public interface ChunkedResponseCallback {
		/**
		 * Called from Get with the whole body received so far after each block, and once with an
		 * empty array when the body is empty; bytes already seen are passed again on every later
		 * call.
		 */
		void parseChunkedCSV(byte[] responseByte);
	}

}
