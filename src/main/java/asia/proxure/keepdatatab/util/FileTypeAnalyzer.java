/*
 * Classifies files by the end of their path. Every is* test goes through the checkExtention
 * overloads, which lower-case the path with Locale.ROOT and test endsWith against one or more
 * extensions. isSupportFile combines these type tests to decide whether a file is handled. A
 * shortcut is marked by ".fvrt" appended to the real name, so isSupportFile strips that suffix
 * before testing the underlying type. The two MIME methods look up the text after the last dot in
 * Android's MimeTypeMap and differ only in what they return when no type is known.
 */
package asia.proxure.keepdatatab.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * ファイル種類判定クラス
 */
public class FileTypeAnalyzer {
	/**
	 * ".folder.fvrt" also ends with ".fvrt", so any path that passes isShortCutFolder passes
	 * isShortCut too; test the folder form first.
	 */
	public static final String FILE_TYPE_FOLDER_FVRT = ".folder.fvrt";
	public static final String FILE_TYPE_UNKNOWN_FVRT = ".unknown.fvrt";
	public static final String FILE_TYPE_FVRT = ".fvrt";
	/**
	 * アプリで開ける判定
	 * */
	public static boolean isPrintable(String aFilePath)
	{
		// The extensions are lower case because the path is lowered before matching, so
		// "Report.PDF" passes.
		String[] extention = new String[] {".doc", ".docx", ".rtf",".xls",".xlsx",".ppt",".pptx",".xdw",".jpg",".jpe",".jpeg",".tif",".png",".xps",".pdf" };
		return checkExtention(aFilePath, extention);
	}
	/**
	 * ショートカット判定
	 * */
	public static boolean isShortCut(String aFilePath)
	{
		return checkExtention(aFilePath, FILE_TYPE_FVRT);
	}
	/**
	 * フォルダショートカット判定
	 * */
	public static boolean isShortCutFolder(String aFilePath)
	{
		return checkExtention(aFilePath, FILE_TYPE_FOLDER_FVRT);
	}
	/**
	 * バインダメモ判定
	 * */
	public static boolean isBinderMemo(String FullPath)
	{
		// Unlike the extension tests, this one is case sensitive. It is true when the path begins
		// with "/.MEMO./" or when CHAT_ROOT_FOLDER starts exactly at index 10.
		return FullPath.indexOf("/.MEMO./") == 0 || FullPath.indexOf(ConstUtils.CHAT_ROOT_FOLDER) == 10;
	}
	/**
	 * サポートファイルのみ許可
	 */
	public static boolean isSupportFile(String aFilePath) {
		boolean supportFlg = true;

		// Folder shortcuts are accepted without any type test.
		if (isShortCutFolder(aFilePath)) {
			supportFlg = true;
		} else {
			String filePath = aFilePath;
			if (isShortCut(filePath)) {
				// Removing the marker exposes the real extension; for example, "photo.jpg.fvrt"
				// becomes "photo.jpg", which isPicture accepts.
				filePath = filePath.replace(FileTypeAnalyzer.FILE_TYPE_FVRT, "");
			}
			supportFlg = isPicture(filePath) || isVideo(filePath)
					|| isAudio(filePath) || isText(filePath)
					|| isHtml(filePath) || isEHtml(filePath)|| isSupportPlus(filePath);
		}
		return supportFlg;

	}
	/**
	 * 追加サポートファイル判定
	 */
	public static boolean isSupportPlus(String aFilePath){
		return isWord (aFilePath) || isExcel (aFilePath)|| isPowerPoint (aFilePath)
			|| isCsv(aFilePath) || isPdf(aFilePath) || isDocuWorks (aFilePath);
	}
	/**
	 * サムネイル生成できるファイル種類判定
	 */
	public static boolean isMakeThumbnail (String aFilePath){
		// Only picture extensions qualify for thumbnails; video files do not.
		return isPicture(aFilePath);
	}
	/**
	 * 画像ファイル判定
	 * */
	public static boolean isPicture(String aFilePath)
	{
		String[] extention = new String[] {".jpg", ".jpeg", ".jpe", ".bmp", ".png", ".gif"};
		return checkExtention(aFilePath, extention);
	}
	/**
	 * JPGファイル判定
	 * */
	public static boolean isJpgPicture(String aFilePath)
	{
		String[] extention = new String[] {".jpg", ".jpeg", ".jpe"};
		return checkExtention(aFilePath, extention);
	}
	/**
	 * 動画ファイル判定
	 * */
	public static boolean isVideo(String aFilePath)
	{
		String[] extention = new String[] {".3gp", ".mp4", ".m4v"};
		return checkExtention(aFilePath, extention);
	}
	/**
	 * 音声ファイル判定
	 * */
	public static boolean isAudio(String aFilePath)
	{
		boolean ret = false;
		String shortFile = "";
		// shortFile is the name after the last slash, or the whole path when there is no slash.
		int flgPos = aFilePath.lastIndexOf("/");
		if (flgPos == -1) {
			shortFile = aFilePath;
		} else {
			shortFile = aFilePath.substring(flgPos + 1);
		}
		// ".3gp" and ".mp4" count as audio only when the file name starts with "REC" (case
		// sensitive). For example, "REC001.mp4" is audio and "clip.mp4" is not, while ".mp3",
		// ".m4a" and ".wav" count as audio in every case. isVideo also accepts "REC001.mp4", so a
		// recording passes both tests.
		if (checkExtention(aFilePath, ".3gp") && !shortFile.startsWith("REC")) {
			ret = false;
		} else if (checkExtention(aFilePath, ".mp4") && !shortFile.startsWith("REC")) {
			ret = false;
		} else {
			String[] extention = new String[] {".3gp", ".mp3", ".mp4",".m4a",".wav"};
			ret = checkExtention(aFilePath, extention);
		}
		return ret;
	}
	/**
	 * テキストファイル判定
	 * */
	public static boolean isText(String aFilePath)
	{
		return checkExtention(aFilePath, ".txt");
	}
	/**
	 * HTMLファイル判定
	 * */
	public static boolean isHtml(String aFilePath)
	{
		String[] extention = new String[] {".html", ".htm" };
		return checkExtention(aFilePath, extention);
	}
	/**
	 * BizStoradeメモ判定
	 * */
	public static boolean isEHtml(String aFilePath)
	{
		return checkExtention(aFilePath, ".ehtml");
	}
	/**
	 * PDFファイル判定
	 * */
	public static boolean isPdf(String aFilePath)
	{
		return checkExtention(aFilePath, ".pdf");
	}

	/**
	 * ワードファイル判定
	 * */
	public static boolean isWord(String aFilePath)
	{
		String[] extention = new String[] {".doc", ".docx" };
		return checkExtention(aFilePath, extention);
	}
	/**
	 * Excelファイル判定
	 */
	public static boolean isExcel(String aFilePath)
	{
		String[] extention = new String[] {".xls", ".xlsx"};
		return checkExtention(aFilePath, extention);
	}
	/**
	 * ＰｏｗｅｒｐｏｉｎｔＳＬＩＤＥ判定
	 */
	public static boolean isPowerPoint(String aFilePath)
	{
		String[] extention = new String[] {".ppt", ".pptx" };
		return checkExtention(aFilePath, extention);
	}
	/**
	 * CSVファイル判定
	 */
	public static boolean isCsv(String aFilePath)
	{
		return checkExtention(aFilePath, ".csv");
	}
	/**
	 * DocuWorksファイル判定
	 */
	public static boolean isDocuWorks(String aFilePath)
	{
		// Both extensions count as DocuWorks here; isXbd and isXdw tell them apart.
		String[] extention = new String[] {".xbd", ".xdw" };
		return checkExtention(aFilePath, extention);
	}
	/**
	 * xbdファイル判定
	 */
	public static boolean isXbd(String aFilePath)
	{
		return checkExtention(aFilePath, ".xbd");
	}
	/**
	 * Xdwファイル判定
	 */
	public static boolean isXdw(String aFilePath)
	{
		return checkExtention(aFilePath, ".xdw");
	}
	/**
	 * 種類判定
	 * */
	private static boolean checkExtention(String aFilePath, String[] aExtention)
	{
		// Returns at the first matching extension; an empty array gives false.
		for (int i = 0; i < aExtention.length; i++)
		{
			if (checkExtention(aFilePath, aExtention[i]))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean checkExtention(String aFilePath, String aExtention)
	{
		boolean isImage = false;
		// Lowering with Locale.ROOT gives the same result on every device locale; under a Turkish
		// locale, for example, "I" would otherwise lower to a dotless i and ".PDF" would not
		// match.
		if (aFilePath.toLowerCase(Locale.ROOT).endsWith(aExtention))
		{
			isImage = true;
		}
		return isImage;
	}

	public static String getMimeTypeByView(String filePath){
		// Without a dot, lastIndexOf returns -1, so substring(0) treats the whole name as the
		// extension. For "a.tar.gz", only "gz" is looked up.
		String ext =filePath.substring(filePath.lastIndexOf(".")+1);
		String mimeType;
		mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
		// Returns an empty string when the type is unknown, whereas getMimeType falls back to
		// "application/octet-stream".
		if (mimeType==null) {
			 mimeType = "";
		}
		return mimeType;

	}


	/**
	 *　MimeType取得
	 */
	public static String getMimeType(String downloadFileName){
		String ext = downloadFileName.substring(downloadFileName.lastIndexOf(".")+1);
		String mimeType;
		mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
		if (mimeType==null) {
			// Falls back to the generic binary type so that callers always get a usable MIME
			// string.
			mimeType = "application/octet-stream";
		}
		return mimeType;
	}


}
