/*
 * Holds app-wide switches and shared session values. PROVIDE_CODE selects a provider, and each
 * disp*, help* and style method tests it against a fixed set of enum values to turn a feature on
 * or off or to pick a layout code. Because PROVIDE_CODE is a non-final static, a new value changes
 * every later answer from these methods. terminalDensity, userId and userName are static fields
 * behind paired accessors, so each reader sees whatever value the last setter stored.
 */
package asia.proxure.keepdatatab.util;

/**
 *共通定数
 *
 */
public class AppCommon {
	public static final String ROOT_NAME = "BizCube";
	public static final String LOG_NAME = "BizCube";
	public static final String SELF_PACKAGE = "jp.co.zalrotia";
	public static final String HELP_URL = "http://www.vendor.example/help/";
	public static final String DEFAULT_LOGIN_IP = "lic.vendor.example";
	/**
	 * Both default ports are 443, the standard HTTPS port.
	 */
	public static final int DEFAULT_LOGIN_PORT = 443;
	public static final String DEFAULT_STORAGE_IP = "str.vendor.example";
	public static final int DEFAULT_STORAGE_PORT = 443;
	/**
	 * These three values are the only results helpStyle can return.
	 */
	public static final int HELP_DISP = 0;
	public static final int HELP_DISABLE = 1;
	public static final int HELP_NODISP = 2;
	public static final int SERVER_INFO_DISP = 0;
	public static final int SERVER_INFO_NODISP = 1;
	public static final int TOP_DISPLAY_1 = 0;
	public static final int TOP_DISPLAY_2 = 1;
	public static final boolean LOG_OUTPUT = false;
	public static enum PrivideId {
		NSCO,
		INET,
		INET2,
		CTC,
		SMART,
		OCE,
		JBAT,
		ELECOM,
		NSW,
		FUSION,
		KOTO,
		HITACHI,
		AXIS,
		NSSOL,
		ATWORKS,
		DTS,
		CREVASYS,
		JAPANLEARNING,
		ENET,
		FLEXWP,
		DENSAN
        };

	// 事業者ID
	public static PrivideId PROVIDE_CODE = PrivideId.CTC;
	// スマートフォン環境
	public static boolean SMART_TEST = false;
	public static boolean PIC_COMMENT = true;
	public static boolean OFFLINE = true;

	/**
	 * Returns true unless PROVIDE_CODE is one of the ten listed values, so with the default
	 * PROVIDE_CODE it returns false; the trailing "&& true" does not change the result.
	 */
	public static boolean checkSsl() {
		return PROVIDE_CODE != PrivideId.CTC &&
		       PROVIDE_CODE != PrivideId.JBAT &&
		       PROVIDE_CODE != PrivideId.ELECOM &&
		       PROVIDE_CODE != PrivideId.AXIS &&
		       PROVIDE_CODE != PrivideId.NSSOL&&
		       PROVIDE_CODE != PrivideId.ATWORKS &&
		       PROVIDE_CODE != PrivideId.INET2&&
		       PROVIDE_CODE != PrivideId.DTS&&
			   PROVIDE_CODE != PrivideId.CREVASYS&&
			   PROVIDE_CODE != PrivideId.ENET&&
			   true;
	}

	/**
	 * Returns the exact opposite of dispNetPrint, because both test the same two values, so for
	 * any provider exactly one of the two is true.
	 */
	public static boolean dispCorpId() {
		return PROVIDE_CODE != PrivideId.INET &&
			   PROVIDE_CODE != PrivideId.DENSAN&&
			   true;
	}

	/**
	 * Only the default provider gets TOP_DISPLAY_1; every other value yields TOP_DISPLAY_2.
	 */
	public static int topStyle() {
		if (PROVIDE_CODE == PrivideId.CTC) {
			return TOP_DISPLAY_1;
		}
		return TOP_DISPLAY_2;
	}

	/**
	 * The HELP_DISP group is tested first and the HELP_NODISP group second; the two groups share
	 * no value, so their order does not matter, and any provider in neither group falls through to
	 * HELP_DISABLE.
	 */
	public static int helpStyle() {
		if (PROVIDE_CODE == PrivideId.ELECOM ||
			PROVIDE_CODE == PrivideId.CTC ||
			PROVIDE_CODE == PrivideId.OCE ||
			PROVIDE_CODE == PrivideId.JBAT||
			PROVIDE_CODE == PrivideId.FLEXWP||
			PROVIDE_CODE == PrivideId.ENET||
			false) {
			return HELP_DISP;
		}
		if (PROVIDE_CODE == PrivideId.NSW||
			PROVIDE_CODE == PrivideId.FUSION ||
		    PROVIDE_CODE == PrivideId.ATWORKS||
		    PROVIDE_CODE == PrivideId.DTS||
		    PROVIDE_CODE == PrivideId.CREVASYS||
		    PROVIDE_CODE == PrivideId.JAPANLEARNING||
		    false) {
			return HELP_NODISP;
		}
		return HELP_DISABLE;
	}

	/**
	 * The set here is helpStyle's HELP_DISP group without OCE, so for OCE help is shown but this
	 * method returns false.
	 */
	public static boolean helpStartByIntent() {
		if (PROVIDE_CODE == PrivideId.ELECOM ||
			PROVIDE_CODE == PrivideId.CTC ||
			PROVIDE_CODE == PrivideId.JBAT||
			PROVIDE_CODE == PrivideId.FLEXWP||
			PROVIDE_CODE == PrivideId.ENET||
			false) {
			return true;
		}
		return false;
	}

	/**
	 * The listed providers get SERVER_INFO_NODISP (1), and all others get SERVER_INFO_DISP (0).
	 */
	public static int dispServerInfo() {
		if (PROVIDE_CODE == PrivideId.CTC ||
		    PROVIDE_CODE == PrivideId.OCE ||
		    PROVIDE_CODE == PrivideId.NSSOL||
			PROVIDE_CODE == PrivideId.ENET||
		    false) {
			return SERVER_INFO_NODISP;
		}
		return SERVER_INFO_DISP;
	}

	public static boolean dispOffFunction() {
		if (PROVIDE_CODE == PrivideId.JBAT||
		    PROVIDE_CODE == PrivideId.OCE ||
		    PROVIDE_CODE == PrivideId.NSW||
		    PROVIDE_CODE == PrivideId.KOTO||
		    false) {
			return true;
		}
		return false;
	}

	public static boolean dispNetPrint() {
		return PROVIDE_CODE == PrivideId.INET ||
			   PROVIDE_CODE == PrivideId.DENSAN||
		       false;
	}

	/**
	 * Returns false for the two providers that dispNetPrint accepts, and also for INET2.
	 */
	public static boolean dispPbMaps () {
		return PROVIDE_CODE != PrivideId.INET &&
			   PROVIDE_CODE != PrivideId.DENSAN&&
		       PROVIDE_CODE != PrivideId.INET2&&
		       true;
	}

	/**
	 * dispIncommingLog below uses the same test, so the two methods always agree.
	 */
	public static boolean dispPbGroup () {
		return PROVIDE_CODE != PrivideId.CTC;
	}

	public static boolean dispIncommingLog () {
		return PROVIDE_CODE != PrivideId.CTC;
	}
	public static boolean dispPersonalInfoConf () {
		return PROVIDE_CODE == PrivideId.FUSION||
			   PROVIDE_CODE == PrivideId.CTC;
	}
	/**
	 * Returns false whatever PROVIDE_CODE holds.
	 */
	public static boolean dispIpPhone () {
		//連絡先のIP電話アイコンを表示するかどうか
		return  false;
	}
	public static boolean dispWeekCalendar () {
		//「表示」 ⇒ 「週表示」
		return  false;
	}
	/**
	 * Stays 0 until setTerminalDensity is called, so any read before that returns 0.
	 */
	private static float terminalDensity = 0;
	/**
	 * 端末関係
	 */
	public static float getTerminalDensity() {
		return terminalDensity;
	}
	public static void setTerminalDensity(float terminalDensity) {
		AppCommon.terminalDensity = terminalDensity;
	}
	// 自分のユーザーID
	private static String userId = "";

	/**
	 * The value is stored without checks, so getUserId returns exactly what was passed, including
	 * null.
	 */
	public static void setUserId(String uid) {
		userId = uid;
	}

	public static String getUserId() {
		return userId;
	}
	// クレデンシャル登録時のユーザー名
	private static String userName = "";

	/**
	 * Returns an empty string until setUserName has been called.
	 */
	public static String getUserName() {
		return userName;
	}

	public static void setUserName(String userName) {
		AppCommon.userName = userName;
	}
}
