/*
 * Collects constants that callers compare against: path prefixes that mark where an item lives,
 * and codes for menus, actions, modes, requests, threads, sorting and errors. The values only have
 * meaning inside their own group, and several groups reuse the same numbers. For example,
 * MENU_CLOSE and MENU_CHAT_SORT_UPDATE_ASC are both 5. The list IDs near the end are non-final
 * statics, so code can reassign them at run time.
 */
package asia.proxure.keepdatatab.util;

/**
 * Webサービス・制御関係クラス
 */
public class ConstUtils {
	// UUID-CHAT識別用
	public static final String UUTD_PREFIX_CHAT = "chat";
	public static final String UUTD_PREFIX_MEMO = "mem";
	public static final String UUTD_PREFIX_DC01 = "dc02";
	// ファイル名称制御
	public final static String MEMO_SEACH_PREFIX = "/MEMOSEARCH";
	public static final String MEMO_FOLDER_PREFIX = "/FOLDER/Memo";
	public static final String BINDER_MEMO_FOLDER_PREFIX = "/FOLDER/.MEMO.";
	public static final String BINDER_MEMO_ROOT_FOLDER = "/MEMOCAT/.MEMO.";
	public static final String BINDERMEMO_FOLDER_PREFIX = "/MEMOFILE/.MEMO.";
	public static final String BINDERMEMO_FILE_PREFIX = "/MEMOFILE";
	public final static String CHAT_SEACH_PREFIX = "/CHATSEARCH";
	public static final String CHAT_FOLDER = "/CHAT";
	/**
	 * Slashes surround this prefix on both sides; FileTypeAnalyzer.isBinderMemo looks for it
	 * starting at index 10 of a full path.
	 */
	public static final String CHAT_ROOT_FOLDER = "/.CHAT./";
	public static final String CHATROOM_PREFIX = "/CHATROOM";
	public static final String SHAREFILE_PREFIX = "/SHAREFILE/";
	public final static String LOCALFOLDER_PREFIX = "/LOCALFOLDER";
	public final static String LOCAL_MYFOLDER_PREFIX = "/LOCALFOLDER/FOLDER";
	public static final String REC_FOLDER_PREFIX = "/FOLDER/Recorder";
	public static final String PHO_FOLDER_PREFIX = "/FOLDER/Photos";
	public static final String FAV_FOLDER_PREFIX = "/FOLDER/.Favorite.";
	public static final String SHAREFOLDER_PREFIX = "/SHAREFOLDER/";
	public static final String SHARESEACH_PREFIX = "/SHARESEARCH/";
	/**
	 * Some prefixes are leading parts of others: "/FOLDER" starts "/FOLDER/Memo" and
	 * "/FOLDER/.MEMO.", and "/LOCALFOLDER" starts "/LOCALFOLDER/FOLDER". A startsWith test against
	 * the shorter prefix therefore also matches the longer ones, so the more specific prefix has
	 * to be tested first.
	 */
	public static final String MYFOLDER_PREFIX = "/FOLDER";
	public static final String FILE_PREFIX = "/FILE";
	public static final String PDF_PREFIX ="/PDF";
	public static final String CHATFILE_PREFIX ="/CHATPLAIN";
	public final static String LOCAL_FAV_FOLDER_PREFIX = "/LOCALFOLDER/.Favorite.";
	public final static String SHAREPDF_PREFIX = "/SHAREPDF";
	public final static String LOCAL_SHAREFOLDER_PREFIX = "/LOCALFOLDER/SHAREFOLDER";
	public final static String SEACH_PREFIX = "/SEARCH";
	public final static String TIMESTAMP = "0";

	/**
	 * Permission and share-range values are one-digit strings rather than ints, so they are
	 * compared as strings.
	 */
	public final static String PERMISSION_READINLY = "0";
	public final static String PERMISSION_EDIT = "1";

	public final static String SHARE_RANGE_PERSONAL = "0";
	public final static String SHARE_RANGE_BUSYO = "1";
	public final static String SHARE_RANGE_KIGYOU = "2";

	/**
	 * The chat-sort IDs further down (5 to 7) share their values with MENU_CLOSE and MENU_COPY. A
	 * handler can only tell them apart by knowing which menu is on screen.
	 */
	public static final int MENU_CHECK_ON = 0;
	public static final int MENU_CHECK_OFF = 1;
	public static final int MENU_NOTIFI = 2;
	public static final int MENU_HELP = 3;
	public static final int MENU_UPLOAD_STOP = 4;
	public static final int MENU_CLOSE = 5;
	public static final int MENU_COPY = 7;
	public static final int MENU_WEB_LINK = 8;
	public static final int MENU_DELETE = 9;
	public static final int MENU_SORT = 10;
	public static final int MENU_ADD_FAVORITE = 11;
	public static final int MENU_SEARCH = 12;
	public static final int MENU_LOCK = 13;
    public static final int MENU_UNLOCK = 14;
	public static final int MENU_NEW_FILE = 15;
	public static final int MENU_SAVE = 16;
	public static final int MENU_EDIT = 17;
	public static final int MENU_PAGE_FIRST = 18;
	public static final int MENU_PAGE_PREV = 19;
	public static final int MENU_PAGE_NEXT = 20;
	public static final int MENU_PAGE_LAST = 21;
	public static final int MENU_QUALITY = 22;
	public static final int MENU_NEW_FOLDER = 23;
	public static final int MENU_DEL_FOLDER = 24;
	public static final int MENU_GPS_INFO = 25;

	public static final int MENU_CHAT_SORT_UPDATE_ASC = 5;
	public static final int MENU_CHAT_SORT_NAME_ASC = 6;
	public static final int MENU_CHAT_SORT_NAME_DES = 7;

	/**
	 * The APPTYPE values mix lower case ("file") and upper case ("PHONEBOOK"), and string equality
	 * is case sensitive, so callers must use the exact constant.
	 */
	public final static String APPTYPE_FILE = "file";
	public final static String APPTYPE_FOLDER = "folder";
	public final static String APPTYPE_PHONEBOOK = "PHONEBOOK";
	public final static String APPTYPE_PBGROUP = "PHONEBOOKGROUP";
	public final static String APPTYPE_MEMOFILE = "MEMOFILE";
	public final static String APPTYPE_SCHEDULE = "SCHEDULE";
	public final static String APPTYPE_CALLOUT = "CALLOUT";
	public final static String APPTYPE_CALLIN = "CALLIN";
	public final static String APPTYPE_OFFLINELOG = "OFFLINE_LOG";
	public final static String APPTYPE_SHAREFOLDER = "sharefolder";

	/**
	 * Lists the characters not allowed in file names, separated by spaces; the backslash and the
	 * double quote are escaped in the Java source.
	 */
	public static final String FILE_NAME_LIMIT_CODE = " \\ / : * ? \" < > |";

	public static final String SEARCH_TYPE_FILENAME = "filename";
	public static final String SEARCH_TYPE_USERNAME = "authname";

	/**
	 * Together with ACTION_FAVORITE (8), declared further down, the action codes cover 0 to 17
	 * with no gaps.
	 */
	public static final int ACTION_DISPLAY = 0;
	public static final int ACTION_RENAME = 1;
	public static final int ACTION_DELETE = 2;
	public static final int ACTION_COPY = 3;
	public static final int ACTION_PERMISION = 4;
	public static final int ACTION_MAIL = 5;
	public static final int ACTION_WEBLINK = 6;
	public static final int ACTION_NETPRINT = 7;
	public static final int ACTION_OPEN_POSITION = 9;
	public static final int ACTION_LOCK = 10;
	public static final int ACTION_UNLOCK = 11;
	public static final int ACTION_LOCK_DISP = 12;
	public static final int ACTION_UPLOAD_FOLDER = 13;
	public static final int ACTION_CALL = 14;
	public static final int ACTION_MAP = 15;
	public static final int ACTION_COMPANY_URL = 16;

	public static final int ACTION_OPEN_TO_OTHERAPP = 17;

	public final static String TYPE_PICTRUE = "picture";
	public final static String TYPE_AUDIO = "audio";
	public final static String TYPE_MEMO = "memo";
	public static final String TYPE_OTHER = "other_app";

	public static final String SERVICE_NAME_UPLOAD = "asia.proxure.keepdatatab.HandleService";
	public static final String SERVICE_NAME_OFFLINE = "asia.proxure.keepdatatab.OfflineService";

	public static final int ACTION_FAVORITE = 8;
    /**
     * The PDF save codes reuse 0 and 1, the same values as ACTION_DISPLAY and ACTION_RENAME, so
     * they belong to a separate choice.
     */
    public static final int ACTION_PDF_SAVE_LOCAL = 0;
    public static final int ACTION_PDF_SAVE_UPLOAD = 1;

	/**
	 * Several mode values coincide: MODE_NEW and MODE_FROM_TOP are both 0, MODE_EDIT_PART and
	 * MODE_FROM_UPFOLDER are both 3, and MODE_FROM_CHATFILE and MODE_VIEW are both 4.
	 */
	public static final int MODE_NEW = 0;
	public static final int MODE_NEW_PART = 1;
	public static final int MODE_EDIT = 2;
	public static final int MODE_EDIT_PART = 3;
	public static final int MODE_FROM_TOP = 0;
	public static final int MODE_FROM_UPFOLDER = 3;
	public static final int MODE_FROM_CHATFILE = 4;
	public static final int MODE_VIEW = 4;

	/**
	 * These local network error codes, 99 and 98, lie below the range of HTTP status codes, so
	 * they cannot collide with the ERROR_CODE values below.
	 */
	public final static int NETWORK_ERROR = 99;
	public final static int NETWORK_ERROR_EX_CSS = 98;
	public final static String BACKUP_FOLDER = "/FOLDER/BackupFolder";
	public final static String BACKUP_FOLDER_SYNCCTRL = ".SyncCtrl";
	public final static String PDF_FILE_NAME_PREFIX = "pdfdraw_";
	public final static String PARA_PDF_EDIT_PAGENO = "pageno";
	/**
	 * Some codes extend an HTTP status with one more digit for a sub-case. For example, 409
	 * becomes 4092 for the source and 4093 for the destination, 403 becomes 4037 and 4038, and
	 * ERROR_CODE_PE002 (4042) does the same for 404.
	 */
	public static final int ERROR_CODE_409 = 409;
	public static final int ERROR_CODE_409_SRC = 4092;
	public static final int ERROR_CODE_409_DST = 4093;
	public static final int ERROR_CODE_403 = 403;
	public static final int ERROR_CODE_403_PE007 = 4037;
	public static final int ERROR_CODE_403_PE008 = 4038;
	public static final int ERROR_CODE_404 = 404;
	public static final int ERROR_CODE_406 = 406;
	public static final int ERROR_CODE_410 = 410;
	public static final int ERROR_CODE_507 = 507;
	public static final int ERROR_CODE_413 = 413;
    public static final int ERROR_CODE_416 = 416;
	public static final int ERROR_CODE_400 = 400;
	public static final int ERROR_CODE_401 = 401;
	public static final int ERROR_CODE_304 = 304;

	public static final int REQUEST_CAMERA = 1;
	public static final int REQUEST_CAMERA_PREVIEW = 2;
	public static final int REQUEST_VEDIO = 3;
	public static final int REQUEST_OPEN_FILE = 4;
	public static final int REQUEST_LOCK_OPEN_FILE = 5;

	/**
	 * RESULT_OK here is 0, unlike Android's Activity.RESULT_OK, which is -1. That platform value
	 * is the same as this RESULT_ERROR, so the two sets must not be mixed.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR = -1;
	public static final int RESULT_SIGNIN_PASS_LIMIT = 1;
	public static final int RESULT_CANCEL = 8;

	/**
	 * Upload status codes are strings: "0" for uploaded, "1" for error, and "2" for UPTYPE.
	 */
	public static final String UPTYPE = "2";
	public static final String UPTYPE_UP = "0";
	public static final String UPTYPE_ERROR = "1";

	public final static int THREAD_NORMAL = 1;
	public final static int THREAD_FOLDERLIST = 2;
	public final static int THREAD_THUMBNAIL = 3;
	public final static int THREAD_UPLOAD = 4;
	public final static int THREAD_DOWNLOAD_F = 5;
	public final static int THREAD_DOWNLOAD_B = 6;
	public final static int THREAD_OFFLINE = 7;
	public final static int THREAD_OFFLINE_ROOT = 8;
	public final static int THREAD_CHAT = 9;

	public final static int MAIL_DELAY_TIME = 1;

	public final static int ERROR_CODE_PE002 = 4042;

	/**
	 * Each ascending sort code is even, and its descending partner is that value plus one, for
	 * example SORT_BY_SIZE_ASC 102 and SORT_BY_SIZE_DESC 103.
	 */
	public static final int SEARCH_BY_NAME = 120;
	public static final int SEARCH_BY_USER = 121;
	public static final int SORT_BY_NAME_ASC = 100;
	public static final int SORT_BY_NAME_DESC = 101;
	public static final int SORT_BY_SIZE_ASC = 102;
	public static final int SORT_BY_SIZE_DESC = 103;
	public static final int SORT_BY_DATE_ASC = 104;
	public static final int SORT_BY_DATE_DESC = 105;
	public static final int SORT_BY_USER_ASC = 106;
	public static final int SORT_BY_USER_DESC = 107;

	/**
	 * The login failure codes 9 to 12 run straight on into the error codes 13 to 19, so the two
	 * groups form one range without overlap.
	 */
	public static final int LOGIN_NG_INPUTEMPTY = 9;
	public static final int LOGIN_NG_MULTIBYTE = 10;
	public static final int LOGIN_NG_AUTH = 11;
	public static final int LOGIN_NG_STORAG = 12;

	public static final int ERROR_SD_OVERSIZE = 13;
	public static final int ERROR_SD_MOUNTED = 14;
	public static final int ERROR_INVALID_SHORTCUT = 15;
	public static final int ERROR_OTHERUSER_SHORTCUT = 16;
	public static final int ERROR_ONLINE_SHORTCUT = 17;
	public static final int ERROR_NO_FOLDER = 18;
	public static final int ERROR_PASSWORD_EXPIRE = 19;

	//リサイズ用解像度
	public static final int screenWidth_Hd = 1280;
	public static final int screenHeight_Hd = 752;

	//一覧画面用
	//リスト識別ID
	public static int ALBUM_LIST_ID = 1;
	/**
	 * Unlike the constants around them, these list IDs are not final, so any code can reassign
	 * them.
	 */
	public static int MEMO_LIST_ID = 2;
	public static int AUDIO_LIST_ID = 3;
	public static int FOLDER_LIST_ID = 4;
	public static int LOCAL_LIST_ID = 5;
	public static int CHAT_LIST_ID = 6;
	public final static int WEB_LINK_MAX_COUNT = 100;

	public static final String FROM_APP_KINGSOFT_PACKAGE = "jp.kingsoft.officesmartbiz";
}
