/*
 * Builds the list of popup-menu entries for one file or folder, and holds each entry's state.
 * loadDialogList checks a PictureFolderStatus in a fixed order and appends beans made by the two
 * getDialogItem overloads. The integer index stored in each bean is what tells one action from
 * another, and its label comes from ResouceValue. The overload that takes the file item is used
 * where the label depends on the file (edit permission, lock state, file type); the other maps an
 * index to a fixed label. isEditable and isLockOpen gate entries here and are public.
 */
package asia.proxure.keepdatatab;

import android.content.Context;
import android.graphics.drawable.Drawable;

import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.ResouceValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Class Name: DialogItemBean
 * 機能概要: ポップアップメニューオプション項目格納テーブル
 *
 */
public class DialogItemBean {
	
	//项目索引
	private int index = 0;
	
	//选项图标
	private Drawable itemIcon = null;
	
	//选项名称
	private String itemName = "";

	//选项描述
	private String itemDetail = null;
	
	//是否选中
	private boolean isChecked = false;
	
	//是否有效
	private boolean isEnabled = true;
	
	/**
	 * 索引值を設定する
	 * @param index 索引値。
	 * @return なし。
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * 索引値を取得する
	 * @return 索引値。
	 */
	public int getIndex() {
		return this.index;
	}
	
	/**
	 * ポップアップメニューのアイコンを取得する
	 * @return 項目アイコン。
	 */
	public Drawable getItemIcon() {
		return itemIcon;
	}

	/**
	 * ポップアップメニューのアイコンを設定する
	 * @param itemIcon 項目アイコン。
	 * @return なし。
	 */
	public void setItemIcon(Drawable itemIcon) {
		this.itemIcon = itemIcon;
	}

	/**
	 * ポップアップメニューの項目名を設定する
	 * @param itemName 項目名称。
	 * @return なし。
	 */
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	
	/**
	 * ポップアップメニューの項目名を取得する
	 * @return 項目名称。
	 */
	public String getItemName() {
		return itemName;
	}

	/**
	 * ポップアップメニューの詳細説明を取得する
	 * @return 項目説明。
	 */
	public String getItemDetail() {
		return itemDetail;
	}
	
	/**
	 * ポップアップメニューの詳細説明を設定する
	 * @param itemDetail 項目説明。
	 * @return なし。
	 */
	public void setItemDetail(String itemDetail) {
		this.itemDetail = itemDetail;
	}

	/**
	 * ポップアップメニューの項目選択状態を取得する
	 * @return 選択状態。
	 */
	public boolean isChecked() {
		return isChecked;
	}
	
	/**
	 * ポップアップメニューの項目選択状態を設定する
	 * @param isChecked 選択状態。
	 * @return なし。
	 */
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	/**
	 * ポップアップメニューの項目有効設定を取得する
	 * @return 有効設定。
	 */
	public boolean isEnabled() {
		return isEnabled;
	}
	
	/**
	 * ポップアップメニューの項目有効設定を設定する
	 * @param isEnabled 有効設定。
	 * @return なし。
	 */
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * 自家データ情報からポップアップリストデータを読み込む
	 * @param context。
	 * @param fileItem 自家データ情報。
	 * @return リストデータ。
	 */
	public static List<DialogItemBean> loadDialogList(Context context, PictureFolderStatus fileItem) {
		
		// The returned order follows the order of the checks below; an item that passes no check
		// yields an empty list, not null.
		List<DialogItemBean> dialogList = new ArrayList<DialogItemBean>();
		//选择目录
		if (fileItem.isFolder()) {

			//添加到我的最爱
			if (canAddFavorite(fileItem)) {
				// Index 8 is also added for ordinary files further down; both take their label
				// from popMenuFavorite.
				dialogList.add(getDialogItem(context, 8));
			}

			//可指定
			if (canSpecified(fileItem)) {
				dialogList.add(getDialogItem(context, 13));
			}

		}
		//选择文件
		else {
			//サポート対象ファイル
			boolean isSupportFile = FileTypeAnalyzer.isSupportFile(fileItem.getName());
			//查看
			if (isSupportFile) {
				// Index 0 goes through the file-aware overload, so its label becomes edit, display
				// or play depending on file type and editability.
				dialogList.add(getDialogItem(context, 0, fileItem));
			}

			// 编辑
			if (isEditable(fileItem)) {
				//名前変更・削除（owner 限定）
				if (fileItem.isOwner()) {
					// isEditable already rejects offline mode, so this rename/delete pair and the
					// pair added for offline shortcuts further down can never both be added for
					// one item.
					dialogList.add(getDialogItem(context, 1));
					dialogList.add(getDialogItem(context, 2));
				}
				//Realfile(/SHAREFILE/***, offline データは除く)の場合のみ編集可能
				if (fileItem.getFolderId().startsWith("/SHAREFILE/")) {
					// 権限
					if (fileItem.isOwner()) {
						// The label depends on isEditPermission, through the file-aware overload.
						dialogList.add(getDialogItem(context, 4, fileItem));
					}
					//编辑(Lock)
					if (!fileItem.isLocking() || fileItem.isOwnerLocking()) {
						// This is the same lock test that isEditable applies, so inside this
						// branch it always holds and index 10 is always added; its label reflects
						// isLocking.
						dialogList.add(getDialogItem(context, 10, fileItem));
					}
					// 开锁：文本等可打开的文件
					if (isLockOpen(fileItem, true) && !FileTypeAnalyzer.isShortCutFolder(fileItem.getName())) {
						// Inside this branch isEditable and the /SHAREFILE/ prefix are already
						// true, so isLockOpen reduces to the item not being locked.
						dialogList.add(getDialogItem(context, 12, fileItem));
					}
				}
			}

			//コピー (オフライン時は無効)
			if (!fileItem.isOffLineMode()) {
				dialogList.add(getDialogItem(context, 3));
			}
			
			// The preferences read here switch the other-app, web-link and mail entries below.
			CommPreferences sharePrefs = new CommPreferences(context);

			if (FileTypeAnalyzer.isShortCut(fileItem.getName())) {
			//共有ファイル+shortcutのみの操作
				//編集
				if (fileItem.isOffLineMode()) {
					// Offline shortcuts get rename and delete without the owner or editability
					// checks used above.
					dialogList.add(getDialogItem(context, 1));
					dialogList.add(getDialogItem(context, 2));
				}

				//共有ファイルフォルダを除いて「フォルダ内で指定」メニューを追加
				if (!FileTypeAnalyzer.isShortCutFolder(fileItem.getName())) {
					dialogList.add(getDialogItem(context, 9));
				}

				//他AP連携
				if (sharePrefs.toLinkOtherApp() && !FileTypeAnalyzer.isShortCutFolder(fileItem.getName())) {
					// A shortcut to a folder therefore gets neither index 9 nor index 17.
					dialogList.add(getDialogItem(context, 17));
				}
			} else {
			//通常ファイルの操作
				if (!fileItem.isOffLineMode()) {
					//Webリンク
					if (sharePrefs.isWebDownload()) {
						// Web link, mail and print are all skipped offline; print also needs
						// AppCommon.dispNetPrint and a printable file name.
						dialogList.add(getDialogItem(context, 6));
					}
					//メール送信
					if (sharePrefs.sendMail()) {
						dialogList.add(getDialogItem(context, 5));
					}
					//フォトプリント
					if (AppCommon.dispNetPrint() && FileTypeAnalyzer.isPrintable(fileItem.getName())) {
						dialogList.add(getDialogItem(context, 7));
					}
				}
				//ショートカット作成
				dialogList.add(getDialogItem(context, 8));

				//他AP連携
				if (sharePrefs.toLinkOtherApp()) {
					dialogList.add(getDialogItem(context, 17));
				}
			}
		}

		return dialogList;
	}

	/**
	 * 按序号获取弹出菜单项目Bean
	 * @param context 上下文。
	 * @param index 序号。
	 * @param fileItem 自家データ情報。
	 * @return リストデータ。
	 */
	private static DialogItemBean getDialogItem(Context context, int index, PictureFolderStatus fileItem) {
		// Index 4 takes its label from the edit-permission state, index 10 from the lock state,
		// and every other index a file-type verb. Only index 12 passes hasParam true to the label
		// lookup, so indices 0 and 12 on the same file get the same verb with a different flag.
		DialogItemBean dialogItem = new DialogItemBean();
		dialogItem.setIndex(index);
		if (index == 4) {
			//権限
			dialogItem.setItemName(ResouceValue.popMenuPermission(context, fileItem.isEditPermission()));
		} else if (index == 10) {
			//Lock
			dialogItem.setItemName(ResouceValue.popMenuLock(context, fileItem.isLocking()));
		} else {
			//表示
			boolean hasParam = false;
			if (index == 12) {
				hasParam = true;
			}

			String menuName;
			// Text files get edit or display depending on isEditable; audio and video get play;
			// any other file gets display, even when it is editable.
			if (FileTypeAnalyzer.isText(fileItem.getName())) {
				//编辑(txt, pdf等)
				if (isEditable(fileItem)) {
					//編集
					menuName = ResouceValue.popMenuEdit(context, hasParam);
				} else {
					//表示
					menuName = ResouceValue.popMenuDisplay(context, hasParam);
				}
			} else if (FileTypeAnalyzer.isAudio(fileItem.getName()) || FileTypeAnalyzer.isVideo(fileItem.getName())) {
				//再生(録音ファイル等)
				menuName = ResouceValue.popMenuPlay(context, hasParam);
			} else {
				//表示
				menuName = ResouceValue.popMenuDisplay(context, hasParam);
			}

			dialogItem.setItemName(menuName);
		}
		return dialogItem;
	}

	/**
	 * 按序号获取弹出菜单项目Bean
	 * @param context 上下文。
	 * @param index 序号。
	 * @return リストデータ。
	 */
	private static DialogItemBean getDialogItem(Context context, int index) {
		// Indices not listed in the switch, such as 0, 4, 10 or 12, keep the default empty name,
		// so those must go through the file-aware overload.
		DialogItemBean dialogItem = new DialogItemBean();
		dialogItem.setIndex(index);
		switch(index) {
		case 1:
			dialogItem.setItemName(ResouceValue.popMenuRename(context));
			break;
		case 2:
			dialogItem.setItemName(ResouceValue.popMenuDelete(context));
			break;
		case 3:
			dialogItem.setItemName(ResouceValue.popMenuCopy(context));
			break;
		case 5:
			dialogItem.setItemName(ResouceValue.popMenuMail(context, false));
			break;
		case 6:
			dialogItem.setItemName(ResouceValue.popMenuWeblink(context));
			break;
		case 7:
			// netprint
			dialogItem.setItemName(ResouceValue.popMenuNetprint(context));
			break;
		case 8:
			dialogItem.setItemName(ResouceValue.popMenuFavorite(context));
			break;
		case 9:
			dialogItem.setItemName(ResouceValue.popMenuPosition(context));
			break;
		case 13:
			dialogItem.setItemName(ResouceValue.popMenuUpFolder(context));
			break;
		case 17:
			// 他AP連携
			dialogItem.setItemName(ResouceValue.popMenuOpenIn(context));
			break;
		default:
			break;
		}
		return dialogItem;
	}
	
	/**
	 * リストデータの編集可否判断
	 * @param fileItem 自家データ情報。
	 * @return 判断結果。
	 */
	public static boolean isEditable(PictureFolderStatus fileItem) {
		boolean editAble = false;
		// Online, not a read-only user, not in a backup folder, not a copy source or destination,
		// and either unlocked or locked by its owner are all required; on top of that the user
		// must own the item or hold edit permission.
		if (!fileItem.isOffLineMode() && !fileItem.isReadOnlyUser()
				&& !fileItem.isBackUpFolder()
				&& !fileItem.isCopySrcFile()
				&& !fileItem.isCopyDstFile()
				&& ( !fileItem.isLocking() || fileItem.isOwnerLocking())) {
			if (fileItem.isOwner()) {
				editAble = true;
			} else if (fileItem.isEditPermission()) {
				editAble = true;
			}
		}
		return editAble;
	}

	//自动开锁
	public static boolean isLockOpen(PictureFolderStatus fileItem,
									 boolean isAutoLock) {
		// With isAutoLock false this is always false. Otherwise it needs an editable, currently
		// unlocked item under /SHAREFILE/. isEditable lets owner-locked items through, so the
		// !isLocking test is what excludes them here.
		return isAutoLock && DialogItemBean.isEditable(fileItem)
				&& !fileItem.isLocking()
				&& fileItem.getFolderId().startsWith("/SHAREFILE/");
	}

	/**
	 * 获取能否添加到最爱
	 * @return 判断结果。
	 */
	private static boolean canAddFavorite(PictureFolderStatus folderItem) {
		// Only the path /FOLDER itself is excluded, by exact match, so its subfolders pass;
		// favorite folders and confidential-distribution items are also excluded.
		return !"/FOLDER".equals(folderItem.getFolderId())
				&& !folderItem.isFavFolder()
				&& !folderItem.isConfidentialDistribution();
	}


	/**
	 * 获取能否指定
	 * @return 判断结果。
	 */
	private static boolean canSpecified(PictureFolderStatus folderItem) {
		// Prefix checks exclude anything under the favorites and backup folder paths, along with
		// offline, read-only and confidential-distribution items.
		return !folderItem.getFolderId().startsWith("/FOLDER/.Favorite.")
				&& !folderItem.isOffLineMode()
				&& !folderItem.getFolderId().startsWith("/FOLDER/BackupFolder")
				&& !folderItem.isReadOnlyUser()
				&& !folderItem.isConfidentialDistribution();
	}
}
