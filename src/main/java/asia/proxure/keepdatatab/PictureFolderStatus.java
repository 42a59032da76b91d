/*
 * Models one entry of a folder listing, either a file or some kind of folder, and is serializable.
 * It is filled from a server-side CommFolderStatusHDP by setFolderValues or setFileValues, or
 * built by getMyFolderItem for synthetic entries. Some setters derive state. setParentFolderId
 * sets the backup flag, and setFolderId falls back to a share path built from the name and full
 * path. Because of that fallback, setName and setFullPath should run before it. The getters
 * produce display forms: slash-free folder names, trimmed shortcut names, converted dates and a
 * percent-suffixed progress. The type, copy and offline flags combine to decide whether a checkbox
 * is shown.
 */
package asia.proxure.keepdatatab;

import android.content.Context;

import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommFolderStatusHDP;

import java.io.Serializable;
import java.math.BigDecimal;

public class PictureFolderStatus implements Serializable {

	// 各属性は getter を用いてアクセスする
	private static final long serialVersionUID = 1L;
	private int rowId = 0;
	private boolean local = false;
	private boolean checkStatus = false;
	
	/**
	 * Defaults to FILE, so a fresh instance counts as a file until setFolderType is called.
	 */
	private FolderType folderType = FolderType.FILE;
	private String name = "";
	private String fullPath = "";
	private long fileSize4Req = 0;
	private String parentFolderId = "";
	private boolean backUpFolder = false;
	private String folderId = "";
	private String timeStamp = "";
	private String creationDate = "";
	private String updateDate = "";
	private String ownerID = "";
	private String ownerName = "";
	private String updateName = "";
	private boolean editPermission = false;
	private boolean readOnlyUser = false;
	private String lockUserId = "";
	private String lockUserName = "";
	private boolean lockType = false;
	private String actionType = "";
	/**
	 * Stored as a bare number string; getActionProgress appends the percent sign.
	 */
	private String actionProgress = "0";
	private String actionFileType = "";
	/**
	 * String flag in which only "1" means confidential.
	 */
	private String isConfidential = "0";
	private boolean copyExsit = false;

	private CommFolderStatusHDP.OfflineStatusType offlineStatus = CommFolderStatusHDP.OfflineStatusType.NORMAL;
	private boolean isOffLineMode = false;
	
	// 各属性値取得・設定処理
	public int getRowId() {
		return rowId;
	}
	public void setRowId(int value) {
		rowId = value;
	}

	public void setLocal(boolean value) {
		local = value;
	}
	public boolean isLocal() {
		return local;
	}
	
	public void setCheckStatus(boolean value) {
		checkStatus = value;
	}
	public boolean isChecked() {
		return checkStatus;
	}
	/**
	 * True only for files that are not copy destinations. In offline mode the parent id must also
	 * start with the local favourites prefix. For example, an offline file under
	 * "/LOCALFOLDER/.Favorite.x" qualifies, but one under "/LOCALFOLDER/abc" does not.
	 */
	public boolean isCheckBoxEnabled() {
		// CheckBox表示判定
		return !isFolder()
				&& !isCopyDstFile()
				&& (!isOffLineMode() || getParentFolderId().startsWith("/LOCALFOLDER/.Favorite.") );
	}

	// 種別判定処理
	public void setFolderType(final FolderType value) {
		folderType = value;
	}
	public boolean isFolder() {
		// Every type except FILE, including the parent and upload entries, counts as a folder.
		return folderType != FolderType.FILE;
	}
	public boolean isLocalFolder() {
		return folderType == FolderType.LOCAL_FOLDER;
	}
	public boolean isUploadFolder() {
		return folderType == FolderType.UPLOAD_FOLDER;
	}
	public boolean isFavFolder() {
		return folderType == FolderType.FAV_FOLDER;
	}
	public boolean isParentFolder() {
		return folderType == FolderType.PARENT_FOLDER;
	}

	public void setName(final String value) {
		name = value;
	}
	public String getName() {
		String srcName = name;
		if( isFolder() )
		{
			// Folder names carry a trailing slash (setFolderValues appends one), and every "/" is
			// removed here. For example, "Docs/" becomes "Docs".
			srcName = name.replace("/", "");
		}
		return srcName;
	}
	public String getDispName() {
		String dispName = name;
		// For a shortcut, every ".fvrt" is removed and then the last extension is cut off. For
		// example, "report.pdf.fvrt" becomes "report.pdf" and then "report"; a name left with no
		// dot stays as is.
		if(FileTypeAnalyzer.isShortCut(dispName)) {
			dispName = dispName.replace(".fvrt", "");
			int pos = dispName.lastIndexOf(".");
			if(pos != -1) {
				dispName = dispName.substring(0, pos);
			}
		}
		return dispName;
	}
	public void setFullPath(final String value ) {
		fullPath = value;
	}
	public String getFullPath() {
		return fullPath;
	}
	public void setFileSize4Req(final long value) {
		fileSize4Req = value;
	}
	public String getFileSize() {
		// Formatted through Utility.sizeString; getFileSize4Req returns the raw number.
		return Utility.sizeString(new BigDecimal(fileSize4Req));
	}
	public long getFileSize4Req() {
		return fileSize4Req;
	}

	public void setParentFolderId(final String value) {
		parentFolderId = value;
		// The backup flag is derived only here, by prefix, so nested paths under the backup folder
		// also count.
		backUpFolder = parentFolderId.startsWith("/FOLDER/BackupFolder");
	}
	public String getParentFolderId() {
		return parentFolderId;
	}
	
	public boolean isBackUpFolder() {
		return backUpFolder;
	}

	public void setFolderId(final String value) {
		// An empty id with a non-empty name becomes "/SHAREFOLDER" + fullPath. For example,
		// fullPath "/x/a.txt" gives "/SHAREFOLDER/x/a.txt". A folder named "/" strips to "", so
		// its id stays empty.
		if( "".equals(value) && !"".equals(getName()) )
		{
			folderId = "/SHAREFOLDER" + getFullPath();
		}
		else
		{
			folderId = value;
		}
	}
	
	public String getFolderId() {
		return folderId;
	}
	public String getConfidentialFolderId() {
		// Confidential entries and distribution ids use the path built from fullPath; all others
		// return the stored id.
		return ( isConfidential() || getFolderId().endsWith("_confidential_distribution") )
						? "/SHAREFOLDER" + getFullPath() : folderId;
	}
	public void setTimeStamp(final String value) {
		timeStamp = value;
	}
	public String getTimeStamp() {
		return timeStamp;
	}
	public void setCreationDate(final String value) {
		creationDate = value;
	}
	public String getCreationDate() {
		// Converted for display; getGMTDate returns the stored update string unconverted.
		return Utility.convDate(creationDate, "");
	}
	public void setUpdateDate(final String value) {
		updateDate = value;
	}
	public String getUpdateDate() {
		return Utility.convDate(updateDate, "");
	}
	public String getGMTDate() {
		return updateDate;
	}
	public String getOwnerID() {
		return ownerID;
	}
	public void setOwnerID(final String id) {
		ownerID = id;
	}
	public boolean isOwner() {
		// Compares the current user id from AppCommon with the stored owner id.
		return AppCommon.getUserId().equals(ownerID);
	}
	public void setOwnerName(final String value) {
		ownerName = value;
	}
	public String getOwnerName() {
		return ownerName;
	}
	public String getUpdateName() {
		return updateName;
	}
	public void setUpdateName(final String value) {
		updateName = value;
	}
	public boolean isEditPermission() {
		return editPermission;
	}
	public void setEditPermission(final boolean value) {
		editPermission = value;
	}
	public boolean isReadOnlyUser() {
		return readOnlyUser;
	}
	public void setReadOnlyUser(final boolean value) {
		readOnlyUser = value;
	}
	public String getLockUserId() {
		return lockUserId;
	}

	public void setLockUserId(final String id) {
		lockUserId = id;
	}
	
	public boolean isLocking() {
		// Any non-empty lock user id counts as locked; isOwnerLocking additionally requires it to
		// match the current user.
		return !"".equals(lockUserId);
	}
	public boolean isOwnerLocking() {
		return !"".equals(lockUserId) && AppCommon.getUserId().equals(lockUserId);
	}
	
	public String getLockUserName() {
		return lockUserName;
	}
	public void setLockUserName(final String value) {
		lockUserName = value;
	}
	public void setLockType(final boolean value) {
		lockType = value;
	}
	public boolean isLockType() {
		return lockType;
	}

	public String getActionProgress() {
		return actionProgress + "%";
	}
	public void setActionProgress(final String value) {
		actionProgress = value;
	}
	
	public void setActionType(final String value) {
		actionType = value;
	}

	public void setActionFileType(final String value) {
		actionFileType = value;
	}

	public boolean isCopySrcFile() {
		// Both copy checks need actionType "COPY". actionFileType "0" marks the source and "1" the
		// destination; any other value is neither.
		return "COPY".equals(actionType) && "0".equals(actionFileType);
	}

	public boolean isCopyDstFile() {
		return "COPY".equals(actionType) && "1".equals(actionFileType);
	}
	public boolean isCopyExsit() {
		return copyExsit;
	}
	
	public void setCopyExsit(boolean copyExsit) {
		this.copyExsit = copyExsit;
	}
	
	public CommFolderStatusHDP.OfflineStatusType getOfflineStatus() {
		return offlineStatus;
	}
	
	public void setOfflineStatus(CommFolderStatusHDP.OfflineStatusType offlineStatus) {
		this.offlineStatus = offlineStatus;
	}
	
	public boolean isOffLineMode() {
		return isOffLineMode;
	}
	
	public void setOffLineMode(boolean isOffLineMode) {
		this.isOffLineMode = isOffLineMode;
	}
	
	/**
	 * 機密フォルダか否かを判断する
	 * @return trueの場合は機密フォルダ
	 */
	public boolean isConfidential() {
		return "1".equals(isConfidential);
	}

	public void setConfidential(String value) {
		isConfidential = value;
	}
	
	/**
	 * 機密配布フォルダか否かを判断する
	 * @return trueの場合は機密配布フォルダ
	 */
	public boolean isConfidentialDistribution() {
		// True if either the entry's own id or its parent's id carries the distribution suffix.
		return getFolderId().endsWith("_confidential_distribution") || getParentFolderId().endsWith("_confidential_distribution");
	}
	
	public PictureFolderStatus getMyFolderItem(final String name, final String folderId) {
		return getMyFolderItem(name, folderId, FolderType.FOLDER);
	}
	/**
	 * Builds a new item and leaves this instance untouched. setFolderId runs before setFullPath,
	 * so an empty folderId with a non-empty name yields just "/SHAREFOLDER". Reordering these
	 * calls changes that fallback.
	 */
	public PictureFolderStatus getMyFolderItem(final String name, final String folderId, final FolderType fType) {
		
		final PictureFolderStatus item = new PictureFolderStatus();
		
		item.setName(name);
		item.setFolderType(fType);
		item.setFolderId(folderId);
		item.setFullPath("/" + name);
		
		// Only the exact id "/LOCALFOLDER" marks the item as offline mode.
		if( "/LOCALFOLDER".equals(folderId) )
		{
			item.setOffLineMode(true);
		}
		
		return item;
	}
	
	public void setFolderValues( Context context, CommFolderStatusHDP folderInfo )
	{
		setFolderType( FolderType.FOLDER );
		// The slash is appended so getName can strip it; the checks below may overwrite the name
		// with resource-based names.
		setName( folderInfo.getName() + "/" );

		// 特定フォルダの表示名を変更する
		String resName = folderInfo.getResourceName();
		if( "/FOLDER/.Favorite.".equals(resName) )
		{
			setName(ResouceValue.rootFavorite(context) + "/");
		}
		// ＜CTC専用処理＞
		if( AppCommon.PROVIDE_CODE == AppCommon.PrivideId.CTC )
		{
			if( "/FOLDER/Photos".equals(resName) )
			{
				setName( ResouceValue.rootAlbum(context) + "/" );
			}
			else if( "/FOLDER/Recorder".equals(resName) )
			{
				setName( ResouceValue.rootAudio(context) + "/" );
			}
			else if( "/FOLDER/Memo".equals(resName) )
			{
				setName( ResouceValue.rootMemo(context, true) + "/" );
			}
		}
		// Checked last, so a distribution folder's name overrides any name set above.
		if( folderInfo.getFolderId().endsWith("_confidential_distribution") )
		{
			setName( ResouceValue.confidentialDistributionFolder(context) + "/");
		}
		setFullPath( folderInfo.getFullPath() );
		
		setConfidential(folderInfo.getConfidential());
		// setConfidential must come first. Confidential folders get "/SHAREFOLDER/" plus the
		// server folder id; all others take the resource name.
		if (isConfidential()) {
			setFolderId("/SHAREFOLDER/"+folderInfo.getFolderId());
		} else {
			setFolderId(resName);
		}
		
		setOwnerID(folderInfo.getOwnerID());
		setOwnerName(folderInfo.getOwnerName());
		setOfflineStatus(folderInfo.getOfflineStatus());
		setOffLineMode(folderInfo.isOfflineMode());
	}

	public void setFileValues( final CommFolderStatusHDP fileInfo, final String parentFolderId ) {

		// The file variant also sets the parent id and so the backup flag, and it always clears
		// the read-only flag.
		setFolderType( FolderType.FILE );

		setName( fileInfo.getName() );
		setFileSize4Req( fileInfo.getFileSize() );
		setUpdateDate( fileInfo.getDate() );
		setCreationDate( fileInfo.getCreationDate() );
		setParentFolderId( parentFolderId );

		setFolderId( fileInfo.getResourceName() );
		setEditPermission( fileInfo.isEditPermission() );
		setReadOnlyUser( false );
		setOwnerID( fileInfo.getOwnerID() );
		setOwnerName( fileInfo.getOwnerName() );
		setUpdateName( fileInfo.getUpdateName() );
		
		setTimeStamp(fileInfo.getTimeStamp());
		setFullPath(fileInfo.getFullPath());

		setLockUserId( fileInfo.getLockUserId() );
		setLockUserName( fileInfo.getLockUserName() );

		setActionType( fileInfo.getActionType() );
		setActionProgress( fileInfo.getActionProgress() );
		setActionFileType( fileInfo.getActionFileType() );

		setOfflineStatus(fileInfo.getOfflineStatus());
		setOffLineMode(fileInfo.isOfflineMode());
	}

	/**
	 * FILE is the only value that isFolder treats as a non-folder.
	 */
	public enum FolderType {
		FILE,
		FOLDER,
		UPLOAD_FOLDER,
		LOCAL_FOLDER,
		FAV_FOLDER,PARENT_FOLDER
	}

}
