package asia.proxure.keepdatatab.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * テキストファイル読み書きクラス (UTF-8)
 */
public class ProcFile {

	/**
	 * Largest text file the memo screens open: a memo holds at most 100000 characters, which take
	 * at most 300000 bytes in UTF-8.
	 */
	private static final long MAX_TEXT_SIZE = 300000;

	/**
	 * Writes data to dir/fileName, replacing a file of that name.
	 * @return 0:OK、14:SDカード無し、-1:書き込みエラー
	 */
	public static int writeFile(String dir, String fileName, String data) {
		return writeFile(dir, fileName, data, true);
	}

	/**
	 * @param isOverWrite false では既存ファイルを残して 409 を返す
	 * @return 0:OK、409:既存、14:SDカード無し、-1:書き込みエラー
	 */
	public static int writeFile(String dir, String fileName, String data, boolean isOverWrite) {
		File folder = new File(dir);
		File file = new File(folder, fileName);
		if (!isOverWrite && file.exists()) {
			return 409;
		}
		FileOutputStream out = null;
		try {
			folder.mkdirs();
			out = new FileOutputStream(file);
			out.write(data.getBytes("UTF-8"));
			return 0;
		} catch (IOException e) {
			return Utility.hasSDCard() ? -1 : 14;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static String readTextFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] block = new byte[8192];
			int len;
			while ((len = in.read(block)) > 0) {
				buf.write(block, 0, len);
			}
			return buf.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * お気に入り（.fvrt）・トークン情報ファイルの読み込み
	 */
	public static String readFavFile(String path) throws IOException {
		return readTextFile(path);
	}

	/**
	 * メモとして開けないサイズか
	 */
	public static boolean isOverSize(String path) {
		return new File(path).length() > MAX_TEXT_SIZE;
	}
}
