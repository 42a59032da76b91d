package asia.proxure.shareserver;

import asia.proxure.keepdatatab.util.AppCommon;

/**
 * A phonebook group. Texts start as "", the share range as "0" (personal).
 */
public class PhonebookGroupInfo {

	private String keyID = "";
	private String userId = "";
	private String userName = "";
	private String groupName = "";
	/**
	 * The group's comment.
	 */
	private String groupDetail = "";
	/**
	 * "0" personal, "1" department (share target 1), "2" company
	 */
	private String shareRange = "0";
	private String shareTarget1 = "";
	private boolean editPermission = false;
	/**
	 * A group that may be neither deleted nor renamed.
	 */
	private boolean noDelete = false;
	private int errorCode = 0;

	public String getKeyID() {
		return keyID;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return true when the current user made the group
	 */
	public boolean isowner() {
		return AppCommon.getUserId().equals(userId);
	}

	/**
	 * @return the creator's name
	 */
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupDetail() {
		return groupDetail;
	}

	public void setGroupDetail(String groupDetail) {
		this.groupDetail = groupDetail;
	}

	public String getShareRange() {
		return shareRange;
	}

	public void setShareRange(String shareRange) {
		this.shareRange = shareRange;
	}

	public String getShareTarget1() {
		return shareTarget1;
	}

	public void setShareTarget1(String shareTarget1) {
		this.shareTarget1 = shareTarget1;
	}

	public boolean isEditPermission() {
		return editPermission;
	}

	/**
	 * @param editPermission "1" or "0"
	 */
	public void setEditPermission(String editPermission) {
		this.editPermission = "1".equals(editPermission);
	}

	public boolean isNoDelete() {
		return noDelete;
	}

	public void setNoDelete(boolean noDelete) {
		this.noDelete = noDelete;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * The POST/PUT body of /PHONEBOOKGROUP: every field the user edits, with the element names of
	 * XmlAndCsvParser.xmlPbgDataParser.
	 */
	public String exportXML() {
		return XmlAndCsvParser.writeBody("PhonebookGroup", new String[][] {
				{ "groupName", groupName }, { "groupDetail", groupDetail }, { "shareRange", shareRange },
				{ "shareTarget1", shareTarget1 }, { "editPermission", editPermission ? "1" : "0" } }, null, null);
	}
}
