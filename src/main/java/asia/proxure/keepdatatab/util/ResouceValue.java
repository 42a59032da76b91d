/*
 * Gives the app its user-facing text and drawables from Android resources, with no state of its
 * own. Methods that return an int hand back a raw resource id for the caller to resolve. Methods
 * that take a Context resolve the string here, going through the private getValue and filesErrMeg
 * helpers, which return "" when the Context is null. getFolderFullPath turns server-side folder
 * addresses into display paths built from the root-name strings. getFolderIcon, getFavFileIcon and
 * getFileIcon choose a drawable from the folder kind, the file type and an IconType variant.
 */
package asia.proxure.keepdatatab.util;

import android.content.Context;
import android.content.res.Resources;

import jp.co.zalrotia.R;

public class ResouceValue {

	/**
	 * Returns "" for a null Context rather than throwing, so a caller with no Context gets empty
	 * text.
	 */
	private static String getValue(Context context, int id) {
		if (context == null)
			return "";
		return context.getString(id);
	}

	/**
	 * Formats the string with param as its single format argument, with the same null-Context rule
	 * as the one-argument form.
	 */
	private static String getValue(Context context, int id, String param) {
		if (context == null)
			return "";
		return context.getString(id, param);
	}

	/**
	 * Builds a two-line message: the resolved text, a newline, then the file name. For example,
	 * text "Cannot delete" and name "a.txt" give "Cannot delete\na.txt". Returns "" for a null
	 * Context.
	 */
	private static String filesErrMeg(Context context, int stringId,
			String fileName) {
		if (context == null)
			return "";
		return context.getString(stringId) + "\n" + fileName;
	}

	/**
	 * Returns a layout id with no lookup. The other int-returning methods likewise return ids that
	 * callers resolve themselves.
	 */
	public static int loginView() {
		return R.layout.login;
	}

	public static String appName(Context context) {
		return getValue(context, R.string.app_name);
	}

	public static String rootPersonal(Context context) {
		return getValue(context, R.string.root_personal);
	}

	public static String rootShare(Context context) {
		return getValue(context, R.string.root_share);
	}

	public static String rootLocal(Context context) {
		return getValue(context, R.string.root_local);
	}

	public static String rootMyAlbum(Context context) {
		return getValue(context, R.string.entrance_name_album);
	}

	public static String rootAlbum(Context context) {
		return getValue(context, R.string.topapp_album);
	}

	public static String rootMyAudio(Context context) {
		return getValue(context, R.string.entrance_name_audio);
	}

	public static String rootAudio(Context context) {
		return getValue(context, R.string.topapp_audio);
	}

	public static String rootMyMemo(Context context) {
		return getValue(context, R.string.entrance_name_memo);
	}

	/**
	 * When isShareListbyCtc is true, the memo button label is used instead of the top-app memo
	 * label. getFolderFullPath passes true in its CTC branch.
	 */
	public static String rootMemo(Context context, boolean isShareListbyCtc) {
		return isShareListbyCtc ? getValue(context, R.string.btn_memo)
				: getValue(context, R.string.topapp_memo);
	}

	public static String rootFavorite(Context context) {
		return getValue(context, R.string.root_favorite);
	}

	public static String confidentialDistributionFolder(Context context) {
		return getValue(context, R.string.confidential_distro_folder);
	}

	public static String favoriteFileName(Context context, String fileName) {
		return getValue(context, R.string.favorite_name, fileName);
	}

	/**
	 * Maps a share type code to a label: "0" is personal, "1" is busyo, "2" is kigyou. Any other
	 * value gives "", including null, because the comparison is done on the constant.
	 */
	public static String shareRange(Context context, String type) {
		if ("0".equals(type))
			return getValue(context, R.string.share_range_personal);
		else if ("1".equals(type))
			return getValue(context, R.string.share_range_busyo);
		else if ("2".equals(type))
			return getValue(context, R.string.share_range_kigyou);
		return "";
	}

	public static String lineBegin(Context context) {
		return getValue(context, R.string.line_begin);
	}

	/**
	 * Rewrites a folder address by replacing its known prefix with resolved root names. The
	 * prefixes are checked in order, and the first match returns. folderAddress must be non-null
	 * once the Context is non-null. An address with no known prefix is returned unchanged.
	 * replaceFirst treats its first argument as a regex, so the dots in ".Favorite." match any
	 * character. Each call is guarded by startsWith on the literal prefix, so the match at
	 * position 0 is that prefix.
	 */
	public static String getFolderFullPath(Context context,
			String folderAddress, int id) {

		if (context == null)
			return "";

		String root = "";

		// Must come before the generic "/FOLDER" rule. Otherwise "/FOLDER/.Favorite./x" would
		// become the personal root followed by "/.Favorite./x". Here it becomes personal root +
		// "/" + favorite root + "/x".
		if (folderAddress.startsWith("/FOLDER/.Favorite.")) {
			root = rootPersonal(context) + "/" + rootFavorite(context);
			return folderAddress.replaceFirst("/FOLDER/.Favorite.", root);
		}

		// Outside the folder list, Photos, Recorder and Memo map straight to the "my" album, audio
		// and memo names, with no personal root in front. For example, "/FOLDER/Photos/a" becomes
		// my-album name + "/a".
		if (id != ConstUtils.FOLDER_LIST_ID) {
			// Recorderを端末上のAudioに合わせる。
			if (folderAddress.startsWith("/FOLDER/Photos"))
				return folderAddress.replaceFirst("/FOLDER/Photos",
						rootMyAlbum(context));
			else if (folderAddress.startsWith("/FOLDER/Recorder"))
				return folderAddress.replaceFirst("/FOLDER/Recorder",
						rootMyAudio(context));
			else if (folderAddress.startsWith("/FOLDER/Memo"))
				return folderAddress.replaceFirst("/FOLDER/Memo",
						rootMyMemo(context));
		}

		// Reached only for the folder list id, or for addresses those three prefixes did not
		// match. For the CTC provider id, the same three folders are shown under the personal
		// root.
		if (AppCommon.PROVIDE_CODE == AppCommon.PrivideId.CTC) {
			if (folderAddress.startsWith("/FOLDER/Photos")) {
				root = rootPersonal(context) + "/" + rootAlbum(context);
				return folderAddress.replaceFirst("/FOLDER/Photos", root);
			} else if (folderAddress.startsWith("/FOLDER/Recorder")) {
				root = rootPersonal(context) + "/" + rootAudio(context);
				return folderAddress.replaceFirst("/FOLDER/Recorder", root);
			} else if (folderAddress.startsWith("/FOLDER/Memo")) {
				root = rootPersonal(context) + "/"
						+ rootMemo(context, true);
				return folderAddress.replaceFirst("/FOLDER/Memo", root);
			}
		}

		// Catches every other "/FOLDER" address. In the folder list with a non-CTC provider,
		// "/FOLDER/Photos/a" also lands here and becomes personal root + "/Photos/a".
		if (folderAddress.startsWith("/FOLDER")) {
			root = rootPersonal(context);
			return folderAddress.replaceFirst("/FOLDER", root);
		}

		// The trailing slash is part of the replaced prefix, so root carries it back.
		// "/SHAREFOLDER/team" becomes share root + "/team".
		if (folderAddress.startsWith("/SHAREFOLDER/")) {
			root = rootShare(context) + "/";
			return folderAddress.replaceFirst("/SHAREFOLDER/", root);
		}

		// The more specific local sub-prefixes are checked first. Any other local address falls
		// through to a plain replacement with the local root. For example, "/LOCALFOLDER/FOLDER/a"
		// becomes local root + "/" + personal root + "/a".
		if (folderAddress.startsWith("/LOCALFOLDER")) {
			if (folderAddress.startsWith("/LOCALFOLDER/FOLDER")) {
				root = rootLocal(context) + "/" + rootPersonal(context);
				return folderAddress.replaceFirst("/LOCALFOLDER/FOLDER", root);
			} else if (folderAddress.startsWith("/LOCALFOLDER/SHAREFOLDER")) {
				root = rootLocal(context) + "/" + rootShare(context);
				return folderAddress.replaceFirst(
						"/LOCALFOLDER/SHAREFOLDER", root);
			} else if (folderAddress.startsWith("/LOCALFOLDER/.Favorite.")) {
				root = rootLocal(context) + "/" + rootFavorite(context);
				return folderAddress.replaceFirst(
						"/LOCALFOLDER/.Favorite.", root);
			}
			root = rootLocal(context);
			return folderAddress.replaceFirst("/LOCALFOLDER", root);
		}

		return folderAddress;
	}

	public static int procNet() {
		return R.string.proc_net;
	}

	public static int procLoad() {
		return R.string.proc_load;
	}

	public static int topHelp() {
		return R.string.top_help;
	}

	public static int btnComClose() {
		return R.string.btn_com_close;
	}

	public static int btnComOK() {
		return R.string.btn_com_ok;
	}

	public static int btnComYes() {
		return R.string.btn_com_yes;
	}

	public static int btnComNo() {
		return R.string.btn_com_no;
	}

	public static int btnComCancel() {
		return R.string.btn_com_cancel;
	}

	public static int btnComSave() {
		return R.string.btn_com_save;
	}

	public static int btnComConf() {
		return R.string.btn_com_conf;
	}

	public static int btnComOpen() {
		return R.string.btn_com_open;
	}

	public static int btnOverWrite() {
		return R.string.btn_overwrite;
	}

	public static int btnComTorikesi() {
		return R.string.btn_com_torikesi;
	}

	public static int confrimTitle() {
		return R.string.confrim_title;
	}

	public static int unSupportFile() {
		return R.string.no_support_file;
	}

	public static int sdOversize() {
		return R.string.sd_oversize;
	}

	public static int sdUnmounted() {
		return R.string.sd_not_mounted;
	}

	public static int invalidShortcut() {
		return R.string.invalid_shortcut;
	}

	public static int otheruserShortcut() {
		return R.string.otheruser_shortcut;
	}

	public static String addressNotFound(Context context, String serverAddr) {
		return getValue(context, R.string.not_found_address, serverAddr);
	}

	public static String pbUrlError(Context context) {
		return getValue(context, R.string.pb_url_error);
	}

	public static int folderNotFound() {
		return R.string.folder_not_found;
	}

	/**
	 * isFiles chooses both the prefix wording and the message template. The prefix is then
	 * inserted into the template as its argument.
	 */
	public static String fileNotFound(Context context, boolean isFiles) {
		String actions = isFiles ? getValue(context,
				R.string.files_action_prefix) : getValue(context,
				R.string.file_action_prefix);
		return isFiles ? getValue(context, R.string.files_not_found, actions)
				: getValue(context, R.string.file_not_found, actions);
	}

	public static int folderExisted() {
		return R.string.message_same_folder_exist;
	}

	public static int fileExisted() {
		return R.string.file_existed;
	}

	public static int pdfFileExisted() {
		return R.string.pdf_same_fileName;
	}

	public static int fileChanged(boolean isPicture) {
		return isPicture ? R.string.pic_file_changed : R.string.file_changed;
	}

	/**
	 * clickId picks the action word: 1 renamed, 2 deleted, 3 overwritten, 4 permitted, 10 locked,
	 * 11 unlocked. Any other id leaves the action as "". The singular or plural template is filled
	 * with the prefix first and the action second. Unlike most methods here, it resolves strings
	 * directly after its own null-Context check.
	 */
	public static String copyingConflict(Context context, boolean isFiles,
			int clickId) {
		if (context == null)
			return "";
		String actionStr = "";
		if (clickId == 1) {
			actionStr = context.getString(R.string.action_renamed);
		} else if (clickId == 2) {
			actionStr = context.getString(R.string.action_deleted);
		} else if (clickId == 4) {
			actionStr = context.getString(R.string.action_permitted);
		} else if (clickId == 10) {
			actionStr = context.getString(R.string.action_locked);
		} else if (clickId == 11) {
			actionStr = context.getString(R.string.action_unlocked);
		} else if (clickId == 3) {
			actionStr = context.getString(R.string.action_overwritten);
		}
		String prefixStr = isFiles ? context
				.getString(R.string.files_action_prefix) : context
				.getString(R.string.file_action_prefix);
		return isFiles ? context.getString(R.string.copyings_conflict,
				prefixStr, actionStr) : context.getString(
				R.string.copying_conflict, prefixStr, actionStr);
	}

	/**
	 * The prefix depends on isFiles, but the wait template is used in both cases.
	 */
	public static String copyingConflict(Context context, boolean isFiles) {
		String prefixStr = isFiles ? getValue(context,
				R.string.files_action_prefix) : getValue(context,
				R.string.file_action_prefix);
		return getValue(context, R.string.copying_conflict_wait, prefixStr);
	}

	public static int getPermision() {
		return R.string.get_permision_ng;
	}

	public static String delNoPermission(Context context, String fileName) {
		return filesErrMeg(context, R.string.delete_no_permission, fileName);
	}

	public static String delOtherLocked(Context context, String fileName) {
		return filesErrMeg(context, R.string.delete_other_locked, fileName);
	}

	public static int addFolderOversize() {
		return R.string.storage_capacity_lack;
	}

	/**
	 * The resolved upload action word is inserted into the storage-oversize template.
	 */
	public static String uploadOversize(Context context) {
		String actionStr = getValue(context, R.string.action_upload);
		return getValue(context, R.string.storage_oversize, actionStr);
	}

	/**
	 * When pdfDirect is true, the "select app to send" title is returned instead of the plain
	 * "select app" title.
	 */
	public static String selectAppTitle(Context context, boolean pdfDirect) {
		return pdfDirect ? getValue(context, R.string.select_send_app)
				: getValue(context, R.string.select_app);
	}

	public static int confUninstallClear() {
		return R.string.conf_uninstall_clear;
	}

	/**
	 * Resolves the file type word and inserts it into the delete title template. The Context is
	 * used directly here, not through getValue.
	 */
	public static String fileDelTitle(Context context) {
		String type = context.getString(R.string.type_file);
		return context.getString(R.string.delete_title, type);
	}

	public static String confOverWriteMsg(Context context, String title) {
		return filesErrMeg(context, R.string.copyfiles_existed, title);
	}

	public static String noPermissionMsg(Context context, String title) {
		return filesErrMeg(context, R.string.copyfiles_nopermission, title);
	}

	public static String copyfilesDeleted(Context context, String title) {
		return filesErrMeg(context, R.string.copyfiles_deleted, title);
	}

	public static String copyfilesChanged(Context context, String title) {
		return filesErrMeg(context, R.string.copyfiles_changed, title);
	}

	public static String busyoChangedAtFav(Context context, String title) {
		return filesErrMeg(context, R.string.shortcut_changed, title);
	}

	public static String copyfilesNoshortcut(Context context, String title) {
		return filesErrMeg(context, R.string.copyfiles_noshortcut, title);
	}

	public static int pdfLocalSaveMsg() {
		return R.string.pdf_local_save_msg;
	}

	public static int pdfOpenConfrimSaveMsg() {
		return R.string.pdf_open_confrim_msg;
	}

	public static int pdfLocalSaveSuccess() {
		return R.string.pdf_local_save_success;
	}

	public static int pdfpdfLocalSaveFaild() {
		return R.string.pdf_local_save_failed;
	}

	public static int pdfSaveSuccess() {
		return R.string.pdf_save_success;
	}

	/**
	 * Passes -1, which matches no special case, so the generic server error id is returned.
	 */
	public static int serverError() {
		return serverError(-1);
	}

	/**
	 * Uses the same action codes as copyingConflict: 10 lock and 11 unlock. 6 maps to web link and
	 * 7 to net print. Any other code gives the generic server error.
	 */
	public static int serverError(int clickId) {
		if (clickId == 10)
			return R.string.file_lock_ng;
		else if (clickId == 11)
			return R.string.file_unlock_ng;
		else if (clickId == 6)
			return R.string.weblink_failed;
		else if (clickId == 7)
			return R.string.netprint_failed;
		return R.string.server_error;
	}

	/**
	 * Code 11 selects the unlock failure message. Every other code, not only 10, selects the lock
	 * failure message.
	 */
	public static String filesLockError(Context context, int clickId) {
		int id = R.string.files_lock_ng;
		if (clickId == 11)
			id = R.string.files_unlock_ng;
		return getValue(context, id);
	}

	/**
	 * isLock chooses between "locked by another user" and "changed by another user". lockedUser is
	 * the format argument in both cases.
	 */
	public static String filesLock409(Context context, boolean isLock,
			String lockedUser) {
		int id = R.string.otheruser_locked;
		if (!isLock)
			id = R.string.otheruser_changed;
		return getValue(context, id, lockedUser);
	}

	public static String redo(Context context) {
		return getValue(context, R.string.redo);
	}

	public static String copyingFile(Context context) {
		return getValue(context, R.string.copying_file);
	}

	public static String readonlyOpen(Context context) {
		return getValue(context, R.string.readonly_open);
	}

	/**
	 * Only 11 reports unlock success. Every other code reports lock success.
	 */
	public static int fileLockSuccess(int clickId) {
		return (clickId == 11) ? R.string.file_unlock_ok
				: R.string.file_lock_ok;
	}

	public static int fileNameBlankInt() {
		return R.string.fileNameBlankMsg;
	}

	/**
	 * Appends the characters not allowed in file names. Once the Java escapes are resolved, the
	 * text appended is " \ / : * ? " < > |".
	 */
	public static String fileNameCheckMsg(Context context) {
		String description = getValue(context, R.string.fileNameCheckMsg);
		description = description + " \\ / : * ? \" < > |";
		return description;
	}

	public static int fileNameEndInt() {
		return R.string.fileNameEndMsg;
	}

	public static int fileNameKeyInt() {
		return R.string.fileNameKeyMsg;
	}

	public static int fileNamePrefix(boolean isAudio) {
		return isAudio ? R.string.fileNameAudioMsg : R.string.fileNameVideoMsg;
	}

	/**
	 * Builds the password guide: the policy header plus one bulleted line per active rule. limit
	 * must be a non-null, comma-separated list with at least six fields, or indexing throws. split
	 * drops trailing empty fields, so "8,1,0,0,0," yields only five and fails at index 5. Field 0
	 * is a count shown unless it is "0". Fields 1 to 5 are flags that count only when exactly "1".
	 * For example, "8,1,0,1,0,1" adds a characters line with 8, then number, capital letter and
	 * differ-from-previous.
	 */
	public static String getGuideMessage(Context context, String limit) {
		String message = getValue(context, R.string.password_policy);
		String[] policys = limit.split(",");
		String bullte = "\n" + getValue(context, R.string.bullet_point);
		if (!"0".equals(policys[0]))
			message += bullte
					+ getValue(context, R.string.password_policy_characters,
							policys[0]);
		if ("1".equals(policys[1]))
			message += bullte + getValue(context, R.string.password_policy_number);
		if ("1".equals(policys[2]))
			message += bullte + getValue(context, R.string.password_policy_letter);
		if ("1".equals(policys[3]))
			message += bullte
					+ getValue(context, R.string.password_policy_capital_letter);
		if ("1".equals(policys[4]))
			message += bullte + getValue(context, R.string.password_policy_symbol);
		if ("1".equals(policys[5]))
			message += bullte
					+ getValue(context, R.string.password_policy_differ_prev_pass);
		return message;
	}

	/**
	 * With a lock, the lock wording fills the template. Without one, "" is passed, so the same
	 * template is used either way. popMenuEdit and popMenuPlay follow the same pattern.
	 */
	public static String popMenuDisplay(Context context, boolean hasLock) {
		String conditionDes = "";
		if (hasLock)
			conditionDes = getValue(context, R.string.lock_param);
		return getValue(context, R.string.popMenu_display, conditionDes);
	}

	public static String popMenuEdit(Context context, boolean hasLock) {
		String conditionDes = "";
		if (hasLock)
			conditionDes = getValue(context, R.string.lock_param);
		return getValue(context, R.string.popMenu_edit, conditionDes);
	}

	public static String popMenuPlay(Context context, boolean hasLock) {
		String conditionDes = "";
		if (hasLock)
			conditionDes = getValue(context, R.string.lock_param);
		return getValue(context, R.string.popMenu_play, conditionDes);
	}

	public static String popMenuOpenIn(Context context) {
		return getValue(context, R.string.popMenu_open_in);
	}

	public static String popMenuRename(Context context) {
		return getValue(context, R.string.popMenu_rename);
	}

	public static String popMenuDelete(Context context) {
		return getValue(context, R.string.action_del);
	}

	public static String popMenuCopy(Context context) {
		return getValue(context, R.string.popMenu_copy);
	}

	/**
	 * isEdit chooses between the has-permission and no-permission labels.
	 */
	public static String popMenuPermission(Context context, boolean isEdit) {
		return isEdit ? getValue(context, R.string.popMenu_haspermission)
				: getValue(context, R.string.popMenu_nopermission);
	}

	/**
	 * When isLock is true, the unlock label is returned. Otherwise the lock label is returned.
	 */
	public static String popMenuLock(Context context, boolean isLock) {
		String lockStr = isLock ? getValue(context, R.string.popMenu_unlock)
				: getValue(context, R.string.popMenu_lock);
		return lockStr;
	}

	public static String popMenuWeblink(Context context) {
		return getValue(context, R.string.popMenu_weblink);
	}

	/**
	 * When isPbUrl is true, the mail label is returned. Otherwise the send-mail label is returned.
	 */
	public static String popMenuMail(Context context, boolean isPbUrl) {
		return isPbUrl ? getValue(context, R.string.popMenu_mail)
				: getValue(context, R.string.popMenu_sendmail);
	}

	public static String popMenuNetprint(Context context) {
		return getValue(context, R.string.popMenu_netprint);
	}

	public static String popMenuFavorite(Context context) {
		return getValue(context, R.string.popMenu_favorite);
	}

	public static String popMenuPosition(Context context) {
		return getValue(context, R.string.popMenu_file_position);
	}

	public static String popMenuUpFolder(Context context) {
		return getValue(context, R.string.popMenu_upfolder);
	}

	public static String dlgTitleUpFolder(Context context, String nameStr) {
		return getValue(context, R.string.popMenu_select_dest, nameStr);
	}

	public static String popMenuCall(Context context) {
		return getValue(context, R.string.popMenu_call);
	}

	public static String popMenuMapDisp(Context context) {
		return getValue(context, R.string.popMenu_map_disp);
	}

	public static String popMenuHpDisp(Context context) {
		return getValue(context, R.string.popMenu_hp_disp);
	}

	public static String popMenuPdfLocalSave(Context context) {
		return getValue(context, R.string.popMenu_pdf_local_save);
	}

	public static String popMenuPdfSave(Context context) {
		return getValue(context, R.string.popMenu_pdf_save);
	}

	public static int iconNotifyicon() {
		return R.drawable.notifyicon;
	}

	public static String notifyTicker(Context context) {
		return getValue(context, R.string.notify_ticker);
	}

	/**
	 * Precedence is read-only, then share, then favorite, then local, then the plain folder icon.
	 * The favorite check is an exact match, so a subfolder under "/FOLDER/.Favorite." gets the
	 * plain icon. folderId is not read when isForcedUnmodify is true, so a null id only matters
	 * when it is false.
	 */
	public static int getFolderIcon(String folderId, boolean isForcedUnmodify) {
		int result = R.drawable.icon_folder;
		if (isForcedUnmodify)
			result = R.drawable.icon_folder_readonly;
		else if (folderId.startsWith("/SHAREFOLDER/"))
			result = R.drawable.icon_folder_share;
		else if ("/FOLDER/.Favorite.".equals(folderId))
			result = R.drawable.icon_folder_favorite;
		else if (folderId.startsWith("/LOCALFOLDER"))
			result = R.drawable.icon_folder_local;

		return result;
	}

	/**
	 * Removes every ".fvrt" occurrence, then chooses the favorite icon by the remaining name. A
	 * name ending in "folder" gets a favorite folder icon instead: the local one when isLocal is
	 * true. For example, "plan.pdf.fvrt" becomes "plan.pdf", which gets the PDF favorite icon.
	 * "xfolder.fvrt" gets a folder icon.
	 */
	public static int getFavFileIcon(Resources resource, String fileName,
			boolean isLocal) {

		String orgName = fileName.replace(".fvrt", "");
		int defaultId = getFileIcon(orgName, IconType.FAVORITE);
		int result = defaultId;
		if (orgName.endsWith("folder")) {
			if (isLocal)
				result = R.drawable.icon_folder_local_favorite;
			else
				result = R.drawable.icon_folder_favorite;
		}

		return result;
	}

	/**
	 * Tests file types in a fixed order: picture, audio, video, text, Word, Excel, CSV,
	 * PowerPoint, PDF, xbd, xdw, ehtml, html, then falls back to "other". If a name passes more
	 * than one test, the earlier type wins. Within a type, FAVORITE, DELETED and UPDATED pick
	 * their variants, and any other value picks the plain icon.
	 */
	public static int getFileIcon(String fileName, IconType type) {

		return (FileTypeAnalyzer.isPicture(fileName)) ? type == IconType.FAVORITE ? R.drawable.icon_image_favorite
				: type == IconType.DELETED ? R.drawable.icon_image_del
						: type == IconType.UPDATED ? R.drawable.icon_image_mod
								: R.drawable.icon_image
				: (FileTypeAnalyzer.isAudio(fileName)) ? type == IconType.FAVORITE ? R.drawable.icon_audio_favorite
						: type == IconType.DELETED ? R.drawable.icon_audio_del
								: type == IconType.UPDATED ? R.drawable.icon_audio_mod
										: R.drawable.icon_audio
						: (FileTypeAnalyzer.isVideo(fileName)) ? type == IconType.FAVORITE ? R.drawable.icon_video_favorite
								: type == IconType.DELETED ? R.drawable.icon_video_del
										: type == IconType.UPDATED ? R.drawable.icon_video_mod
												: R.drawable.icon_video
								: (FileTypeAnalyzer.isText(fileName)) ? type == IconType.FAVORITE ? R.drawable.icon_txt_favorite
										: type == IconType.DELETED ? R.drawable.icon_txt_del
												: type == IconType.UPDATED ? R.drawable.icon_txt_mod
														: R.drawable.icon_txt
										: (FileTypeAnalyzer.isWord(fileName)) ? type == IconType.FAVORITE ? R.drawable.icon_doc_favorite
												: type == IconType.DELETED ? R.drawable.icon_doc_del
														: type == IconType.UPDATED ? R.drawable.icon_doc_mod
																: R.drawable.icon_doc
												: (FileTypeAnalyzer.isExcel(fileName)) ? type == IconType.FAVORITE ? R.drawable.icon_xls_favorite
														: type == IconType.DELETED ? R.drawable.icon_xls_del
																: type == IconType.UPDATED ? R.drawable.icon_xls_mod
																		: R.drawable.icon_xls
														: (FileTypeAnalyzer
																.isCsv(fileName)) ? type == IconType.FAVORITE ? R.drawable.icon_csv_favorite
																: type == IconType.DELETED ? R.drawable.icon_csv_del
																		: type == IconType.UPDATED ? R.drawable.icon_csv_mod
																				: R.drawable.icon_csv
																: (FileTypeAnalyzer
																		.isPowerPoint(fileName)) ? type == IconType.FAVORITE ? R.drawable.icon_ppt_favorite
																		: type == IconType.DELETED ? R.drawable.icon_ppt_del
																				: type == IconType.UPDATED ? R.drawable.icon_ppt_mod
																						: R.drawable.icon_ppt
																		: (FileTypeAnalyzer
																				.isPdf(fileName)) ? type == IconType.FAVORITE ? R.drawable.icon_pdf_favorite
																				: type == IconType.DELETED ? R.drawable.icon_pdf_del
																						: type == IconType.UPDATED ? R.drawable.icon_pdf_mod
																								: R.drawable.icon_pdf
																				: (FileTypeAnalyzer
																						.isXbd(fileName)) ? type == IconType.FAVORITE ? R.drawable.icon_xbd_favorite
																						: type == IconType.DELETED ? R.drawable.icon_xbd_del
																								: type == IconType.UPDATED ? R.drawable.icon_xbd_mod
																										: R.drawable.icon_xbd
																						: (FileTypeAnalyzer
																								.isXdw(fileName)) ? type == IconType.FAVORITE ? R.drawable.icon_xdw_favorite
																								: type == IconType.DELETED ? R.drawable.icon_xdw_del
																										: type == IconType.UPDATED ? R.drawable.icon_xdw_mod
																												: R.drawable.icon_xdw
																								: (FileTypeAnalyzer
																										.isEHtml(fileName)) ? type == IconType.FAVORITE ? R.drawable.icon_ehtml_favorite
																										: type == IconType.DELETED ? R.drawable.icon_ehtml_del
																												: type == IconType.UPDATED ? R.drawable.icon_ehtml_mod
																														: R.drawable.icon_ehtml
																										: (FileTypeAnalyzer
																												.isHtml(fileName)) ? type == IconType.FAVORITE ? R.drawable.icon_html_favorite
																												: type == IconType.DELETED ? R.drawable.icon_html_del
																														: type == IconType.UPDATED ? R.drawable.icon_html_mod
																																: R.drawable.icon_html
																												: type == IconType.FAVORITE ? R.drawable.icon_other_favorite
																														: type == IconType.DELETED ? R.drawable.icon_other_del
																																: type == IconType.UPDATED ? R.drawable.icon_other_mod
																																		: R.drawable.icon_other;
	}

	/**
	 * Selects which icon variant getFileIcon returns. NOMAL matches none of the three variant
	 * checks and so gives the plain icon.
	 */
	public static enum IconType {
		NOMAL, FAVORITE, DELETED, UPDATED;
	}

}
