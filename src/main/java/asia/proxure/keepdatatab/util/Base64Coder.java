package asia.proxure.keepdatatab.util;

import android.util.Base64;

/**
 * Base64 変換クラス (RFC 2045 alphabet, no line breaks)
 */
public class Base64Coder {

	public static char[] encode(byte[] in) {
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}

	/**
	 * @throws IllegalArgumentException 不正な Base64 文字列
	 */
	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.NO_WRAP);
	}
}
