/*
 * Holds one file or folder entry as plain fields with getters and setters, and turns an entry into
 * a flat JSON string and back. exportJSONObject writes every field as text under a key equal to
 * the field name. praseObjectFromJSON reads those same keys back through the setters, so the two
 * methods must keep the same key set, and a single missing key makes the parse return null.
 * Booleans and numbers travel as strings and are read back with org.json's getBoolean and getInt,
 * which accept those string forms. The offline status goes out as its ordinal and comes back by
 * indexing OfflineStatusType.values().
 */
package asia.proxure.shareserver;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry (file or folder) of a server listing, a search result, a permission or lock answer,
 * or of the offline storage. String fields start as "" and the offline status as NORMAL.
 */
public class CommFolderStatusHDP implements Serializable {

	/**
	 * Fixed at 1, so Java serialization and the JSON form are two separate ways of storing an
	 * entry.
	 */
	private static final long serialVersionUID = 1L;
	private String name = "";
	/**
	 * Only the exact text "folder" makes isFolder true; any other value, including the initial "",
	 * counts as a file.
	 */
	private String fileType = "";
	/**
	 * Set only from decimal text through setFileSize, and exported again as decimal text.
	 */
	private long fileSize = 0;
	private String folderId = "";
	private String parentFolderId = "";
	private String resourceName = "";
	private String fullPath = "";
	private String date = "";
	private String creationDate = "";
	private String timeStamp = "";
	private String ownerID = "";
	private String ownerName = "";
	private String updateID = "";
	private String updateName = "";
	private String confidential = "";
	private boolean editPermission = false;
	private boolean readOnlyUser = false;
	private String lockUserId = "";
	private String lockUserName = "";
	private boolean lockType = false;
	private String actionType = "";
	private String actionProgress = "";
	private String actionFileType = "";
	/**
	 * Offline flag of a top folder: 0 cannot be set, 1 normal, 2 forced sync.
	 */
	private int offlineflg = 1;
	/**
	 * Hours. 0 means no offline time limit.
	 */
	private int expiretime = 0;
	/**
	 * Starts as NORMAL, so a new entry exports "offlineStatus" as "0".
	 */
	private OfflineStatusType offlineStatus = OfflineStatusType.NORMAL;
	/**
	 * Set by the client for entries served from the local offline storage.
	 */
	private boolean offlineMode = false;

	/**
	 * Stored by ordinal (OfflineFolderItem, exportJSONObject), so new constants belong at the end.
	 */
	public enum OfflineStatusType {
		/**
		 * Ordinals as written by exportJSONObject are NORMAL 0, MODIFY 1 and DELETED 2. For
		 * example, a MODIFY entry exports "1", and praseObjectFromJSON maps it back through
		 * values()[1].
		 */
		NORMAL, MODIFY, DELETED
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param fileType "folder" or "file"
	 */
	public void setFileType(String fileType) {
		// Any text is stored without a check; only "folder" changes what isFolder answers.
		this.fileType = fileType;
	}

	public boolean isFolder() {
		// Putting the constant first means a null fileType gives false instead of a
		// NullPointerException.
		return "folder".equals(fileType);
	}

	public long getFileSize() {
		return fileSize;
	}

	/**
	 * @param fileSize byte count as decimal text
	 */
	public void setFileSize(String fileSize) {
		// Long.parseLong throws NumberFormatException for text that is not a decimal long, so
		// "2048" gives 2048 and "" throws. Inside praseObjectFromJSON that exception turns the
		// whole result into null.
		this.fileSize = Long.parseLong(fileSize);
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public String getParentFolderId() {
		return parentFolderId;
	}

	public void setParentFolderId(String parentFolderId) {
		this.parentFolderId = parentFolderId;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getOwnerID() {
		return ownerID;
	}

	public void setOwnerID(String ownerID) {
		this.ownerID = ownerID;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getUpdateID() {
		return updateID;
	}

	public void setUpdateID(String updateID) {
		this.updateID = updateID;
	}

	public String getUpdateName() {
		return updateName;
	}

	public void setUpdateName(String updateName) {
		this.updateName = updateName;
	}

	/**
	 * @return "1" for a confidential folder
	 */
	public String getConfidential() {
		return confidential;
	}

	public void setConfidential(String confidential) {
		this.confidential = confidential;
	}

	public boolean isEditPermission() {
		return editPermission;
	}

	public void setEditPermission(boolean editPermission) {
		this.editPermission = editPermission;
	}

	public boolean isReadOnlyUser() {
		return readOnlyUser;
	}

	public void setReadOnlyUser(boolean readOnlyUser) {
		this.readOnlyUser = readOnlyUser;
	}

	public String getLockUserId() {
		return lockUserId;
	}

	public void setLockUserId(String lockUserId) {
		this.lockUserId = lockUserId;
	}

	public String getLockUserName() {
		return lockUserName;
	}

	public void setLockUserName(String lockUserName) {
		this.lockUserName = lockUserName;
	}

	/**
	 * @return true: locked by another user, false: being updated by another user
	 */
	public boolean isLockType() {
		return lockType;
	}

	public void setLockType(boolean lockType) {
		this.lockType = lockType;
	}

	/**
	 * @return "COPY" while a server-side copy runs
	 */
	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	/**
	 * @return copy progress in percent
	 */
	public String getActionProgress() {
		return actionProgress;
	}

	public void setActionProgress(String actionProgress) {
		this.actionProgress = actionProgress;
	}

	/**
	 * @return "0" copy source, "1" copy destination
	 */
	public String getActionFileType() {
		return actionFileType;
	}

	public void setActionFileType(String actionFileType) {
		this.actionFileType = actionFileType;
	}

	public int getOfflineflg() {
		return offlineflg;
	}

	public void setOfflineflg(int offlineflg) {
		this.offlineflg = offlineflg;
	}

	public int getExpiretime() {
		return expiretime;
	}

	public void setExpiretime(int expiretime) {
		this.expiretime = expiretime;
	}

	public OfflineStatusType getOfflineStatus() {
		return offlineStatus;
	}

	public void setOfflineStatus(OfflineStatusType offlineStatus) {
		this.offlineStatus = offlineStatus;
	}

	public boolean isOfflineMode() {
		return offlineMode;
	}

	public void setOfflineMode(boolean offlineMode) {
		this.offlineMode = offlineMode;
	}

	/**
	 * Every field is written as a string, the offline status as its ordinal, like
	 * OfflineFolderItem.exportJSONObject. Returns an empty string if org.json throws.
	 */
	public String exportJSONObject() {
		JSONObject jsonObj = new JSONObject();

		// Stays "" when any put throws, so callers get either the full JSON text or an empty
		// string, never a partial object.
		String outStr = "";
		try {
			jsonObj.put("name", getName());
			// There is no getter for fileType, so the field is read directly.
			jsonObj.put("fileType", this.fileType);
			// The long is sent as text, e.g. 2048 becomes "2048", and the parse side hands it back
			// to setFileSize.
			jsonObj.put("fileSize", String.valueOf(this.fileSize));
			jsonObj.put("folderId", getFolderId());
			jsonObj.put("parentFolderId", getParentFolderId());
			jsonObj.put("resourceName", getResourceName());
			jsonObj.put("fullPath", getFullPath());
			jsonObj.put("date", getDate());
			jsonObj.put("creationDate", getCreationDate());
			jsonObj.put("timeStamp", getTimeStamp());
			jsonObj.put("ownerID", getOwnerID());
			jsonObj.put("ownerName", getOwnerName());
			jsonObj.put("updateID", getUpdateID());
			jsonObj.put("updateName", getUpdateName());
			jsonObj.put("confidential", getConfidential());
			// Written as "true" or "false" text; getBoolean on the parse side accepts these
			// strings.
			jsonObj.put("editPermission", String.valueOf(this.editPermission));
			jsonObj.put("readOnlyUser", String.valueOf(this.readOnlyUser));
			jsonObj.put("lockUserId", getLockUserId());
			jsonObj.put("lockUserName", getLockUserName());
			jsonObj.put("lockType", String.valueOf(this.lockType));
			jsonObj.put("actionType", getActionType());
			jsonObj.put("actionProgress", getActionProgress());
			jsonObj.put("actionFileType", getActionFileType());
			// Written as integer text, e.g. "2" for a forced-sync folder; getInt parses it back.
			jsonObj.put("offlineflg", String.valueOf(this.offlineflg));
			jsonObj.put("expiretime", String.valueOf(this.expiretime));
			// Written as the enum's ordinal, so DELETED becomes "2". Reordering the constants
			// would change what stored entries mean.
			jsonObj.put("offlineStatus", String.valueOf(this.offlineStatus.ordinal()));
			jsonObj.put("offlineMode", String.valueOf(this.offlineMode));

			// Reached only after every put has succeeded.
			outStr = jsonObj.toString();
		} catch (JSONException e) {
			// The exception is only printed, and the method falls through to return "".
			e.printStackTrace();
		}

		return outStr;
	}

	/**
	 * Returns null if the text is not a complete export of exportJSONObject.
	 */
	public static CommFolderStatusHDP praseObjectFromJSON(String json) {
		// Stays null when anything in the try fails, because the catch sets it back.
		CommFolderStatusHDP item = null;
		try {
			// The new entry starts with the field defaults, which the setters below overwrite one
			// by one.
			item = new CommFolderStatusHDP();
			// Text that is not a JSON object makes this throw JSONException, which the catch turns
			// into a null result.
			JSONObject jsonObj = new JSONObject(json);
			// getString throws when the key is absent, so an object lacking any of the exported
			// keys fails as a whole.
			item.setName(jsonObj.getString("name"));
			item.setFileType(jsonObj.getString("fileType"));
			// Goes through setFileSize, so non-numeric text throws NumberFormatException, which
			// the general catch below handles.
			item.setFileSize(jsonObj.getString("fileSize"));
			item.setFolderId(jsonObj.getString("folderId"));
			item.setParentFolderId(jsonObj.getString("parentFolderId"));
			item.setResourceName(jsonObj.getString("resourceName"));
			item.setFullPath(jsonObj.getString("fullPath"));
			item.setDate(jsonObj.getString("date"));
			item.setCreationDate(jsonObj.getString("creationDate"));
			item.setTimeStamp(jsonObj.getString("timeStamp"));
			item.setOwnerID(jsonObj.getString("ownerID"));
			item.setOwnerName(jsonObj.getString("ownerName"));
			item.setUpdateID(jsonObj.getString("updateID"));
			item.setUpdateName(jsonObj.getString("updateName"));
			item.setConfidential(jsonObj.getString("confidential"));
			// Accepts both a JSON boolean and the "true"/"false" text that exportJSONObject
			// writes.
			item.setEditPermission(jsonObj.getBoolean("editPermission"));
			item.setReadOnlyUser(jsonObj.getBoolean("readOnlyUser"));
			item.setLockUserId(jsonObj.getString("lockUserId"));
			item.setLockUserName(jsonObj.getString("lockUserName"));
			item.setLockType(jsonObj.getBoolean("lockType"));
			item.setActionType(jsonObj.getString("actionType"));
			item.setActionProgress(jsonObj.getString("actionProgress"));
			item.setActionFileType(jsonObj.getString("actionFileType"));
			// Parses integer text such as "1"; text that is not an integer throws and makes the
			// result null.
			item.setOfflineflg(jsonObj.getInt("offlineflg"));
			item.setExpiretime(jsonObj.getInt("expiretime"));
			// An ordinal outside 0 to 2, e.g. 3, throws ArrayIndexOutOfBoundsException, which the
			// catch turns into null.
			item.setOfflineStatus(OfflineStatusType.values()[jsonObj.getInt("offlineStatus")]);
			item.setOfflineMode(jsonObj.getBoolean("offlineMode"));
		}
		catch (Exception e) {
			// Drops the partly filled entry, so callers never get a mix of parsed values and
			// defaults.
			item = null;
			e.printStackTrace();
		}
		return item;
	}
}
