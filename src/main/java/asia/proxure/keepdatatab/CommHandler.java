/*
 * Holds process-wide static state that screens share: the current list display mode, the action
 * bar, and one Android Handler per purpose. One screen registers a handler and another fetches it
 * to post messages. Every field is null or 0 until a setter runs, so callers of a getter must
 * handle null.
 */
package asia.proxure.keepdatatab;

import android.os.Handler;

public class CommHandler {

	public static final int DISPLAYMODE_LIST	= 0;
	public static final int DISPLAYMODE_GRID	= 1;
	public static final int DISPLAYMODE_RELOAD	= 2;

	/**
	 * Message codes for the handlers. The values 0 and 1 each appear twice, and hardware keys use
	 * negative codes.
	 */
	public static final int WHAT_CACHE		= 0;
	public static final int WHAT_DEVICE_ID	= 0;
	public static final int WHAT_GETLOG		= 1;
	public static final int WHAT_AUTO_SIGNOUT = 1;
	public static final int WHAT_PASSWORD	= 2;
	public static final int WHAT_FILE_TYPE	= 3;
	public static final int WHAT_UPFOLDER	= 4;
	public static final int WHAT_BACKKEY	= -1;
	public static final int WHAT_MENUKEY	= -2;
	public static final int WHAT_SEARCHKEY	= -3;

	/**
	 * Holds one of the DISPLAYMODE_ constants; it starts at 0, which is DISPLAYMODE_LIST.
	 */
	private static int displayMode		= 0;				// 表示中の一覧モード(リスト/サムネイル)
	private static Handler displayHandler = null;					// ファイル一覧リロード時のハンドラ
	private static MyActionBar actionBar	= null;							// アクションバー
	private static Handler progressHandler	= null;					// プログレスバー表示時のハンドラ
	private static Handler hardKeyHandler	= null;					// ハードキー処理のハンドラ
	private static Handler infoHandler		= null;					// お知らせ表示処理のハンドラ
	private static Handler settingHandler	= null;					// 設定画面表示処理のハンドラ
	private static Handler changeFuncHandler = null;
	private static Handler calendarFuncHandler = null;
	private static Handler pbookFuncHandler	= null;					// アドレス帳

	// メンバ変数セット(一覧モード)
	public static void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public static int getDisplayMode() {
		return displayMode;
	}

	// メンバ変数セット(リスト再表示用ハンドラ)
	public static void setDisplayHandler(Handler handler) {
		displayHandler = handler;
	}

	public static Handler getDisplayHandler() {
		return displayHandler;
	}


	// アクションバーを取得
	public static MyActionBar getActionBar() {
		return actionBar;
	}

	// アクションバーをセット
	public static void setActionBar(MyActionBar bar) {
		actionBar = bar;
	}

	// メンバ変数セット(プログレスバー表示処理用ハンドラ)
	public static void setProgressHandler(Handler handler) {
		progressHandler = handler;
	}

	public static Handler getProgressHandler() {
		return progressHandler;
	}

	// メンバ変数セット(戻るボタン実行処理用ハンドラ)
	public static void setHardKeyHandler(Handler handler) {
		hardKeyHandler = handler;
	}

	public static Handler getHardKeyHandler() {
		return hardKeyHandler;
	}

	// メンバ変数セット(お知らせダイアログ表示処理用ハンドラ)
	public static void setInfoHandler(Handler handler) {
		infoHandler = handler;
	}

	public static Handler getInfoHandler() {
		return infoHandler;
	}

	public static Handler getSettingHandler() {
		return settingHandler;
	}

	public static void setSettingHandler(Handler settingViewHandler) {
		settingHandler = settingViewHandler;
	}

	public static void setChangeFuncHandler(Handler changeFuncHandler) {
		CommHandler.changeFuncHandler = changeFuncHandler;
	}

	public static Handler getChangeFuncHandler() {
		return changeFuncHandler;
	}

	public static void setCalendarFuncHandler(Handler calendarFuncHandler) {
		CommHandler.calendarFuncHandler = calendarFuncHandler;
	}

	public static Handler getCalendarFuncHandler() {
		return calendarFuncHandler;
	}

	public static Handler getPbookFuncHandler() {
		return pbookFuncHandler;
	}

	public static void setPbookFuncHandler(Handler pbookFuncHandler) {
		CommHandler.pbookFuncHandler = pbookFuncHandler;
	}
}
