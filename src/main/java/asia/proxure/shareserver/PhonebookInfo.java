/*
 * A serializable phonebook card that holds the text fields the server sends and that the user
 * edits. Fields come from XmlAndCsvParser.xmlPbDataParser through the setters. isowner compares
 * the creator's id with the signed-in user through AppCommon. exportXML passes the editable fields
 * to XmlAndCsvParser.writeBody to build the request body. The card itself keeps the
 * server-assigned fields (key, creator and error code), but the body leaves them out.
 */
package asia.proxure.shareserver;

import asia.proxure.keepdatatab.util.AppCommon;

import java.io.Serializable;

/**
 * A phonebook card. Every text starts as "", the share range as "0" (personal).
 */
public class PhonebookInfo implements Serializable {

	/**
	 * Keep this value when fields are added or removed, because a different value makes cards
	 * serialized before the change fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * "" or "0" for a card not registered on the server.
	 */
	private String keyID = "";
	/**
	 * Has a setter but no getter, so it is read only by isowner. exportXML never sends it back to
	 * the server.
	 */
	private String userId = "";
	private String userName = "";
	private String nameSei = "";
	private String nameMei = "";
	private String nameKana = "";
	private String company = "";
	private String organize = "";
	private String position = "";
	private String phoneNumber1 = "";
	private String phoneNumber2 = "";
	private String phoneNumber3 = "";
	private String mailAddress1 = "";
	private String mailAddress2 = "";
	private String mailAddress3 = "";
	private String zipNumber = "";
	private String address = "";
	private String url = "";
	private String memo = "";
	/**
	 * Base64 picture.
	 */
	private String image = "";
	/**
	 * keyID of the card's group.
	 */
	private String groupIndex = "";
	/**
	 * "0" personal, "1" department (share target 1), "2" company
	 */
	private String shareRange = "0";
	private String shareTarget1 = "";
	/**
	 * Held as a boolean even though the server sends text. setEditPermission turns "1" into true,
	 * and exportXML turns the boolean back into "1" or "0".
	 */
	private boolean editPermission = false;
	/**
	 * Not part of the exported body, so a value set here never reaches the server.
	 */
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
	 * @return true when the current user made the card
	 */
	public boolean isowner() {
		// userId is the argument of equals, so a null userId set through setUserId gives false
		// instead of throwing. The default "" matches only a current id that is also "".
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

	/**
	 * @return family and given name, "" when neither is set
	 */
	public String getFullName() {
		// Joining with a space and then trimming drops the separator when one part is empty. For
		// example, nameSei "Yamada" with nameMei "" gives "Yamada " and then "Yamada", and two
		// empty parts give " " and then "". Leading or trailing spaces in the names themselves are
		// trimmed too.
		return (nameSei + " " + nameMei).trim();
	}

	public String getNameSei() {
		return nameSei;
	}

	public void setNameSei(String nameSei) {
		this.nameSei = nameSei;
	}

	public String getNameMei() {
		return nameMei;
	}

	public void setNameMei(String nameMei) {
		this.nameMei = nameMei;
	}

	public String getNameKana() {
		return nameKana;
	}

	public void setNameKana(String nameKana) {
		this.nameKana = nameKana;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	/**
	 * @return the department
	 */
	public String getOrganize() {
		return organize;
	}

	public void setOrganize(String organize) {
		this.organize = organize;
	}

	/**
	 * @return the job title
	 */
	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getPhoneNumber1() {
		return phoneNumber1;
	}

	public void setPhoneNumber1(String phoneNumber1) {
		this.phoneNumber1 = phoneNumber1;
	}

	public String getPhoneNumber2() {
		return phoneNumber2;
	}

	public void setPhoneNumber2(String phoneNumber2) {
		this.phoneNumber2 = phoneNumber2;
	}

	public String getPhoneNumber3() {
		return phoneNumber3;
	}

	public void setPhoneNumber3(String phoneNumber3) {
		this.phoneNumber3 = phoneNumber3;
	}

	public String getMailAddress1() {
		return mailAddress1;
	}

	public void setMailAddress1(String mailAddress1) {
		this.mailAddress1 = mailAddress1;
	}

	public String getMailAddress2() {
		return mailAddress2;
	}

	public void setMailAddress2(String mailAddress2) {
		this.mailAddress2 = mailAddress2;
	}

	public String getMailAddress3() {
		return mailAddress3;
	}

	public void setMailAddress3(String mailAddress3) {
		this.mailAddress3 = mailAddress3;
	}

	public String getZipNumber() {
		return zipNumber;
	}

	public void setZipNumber(String zipNumber) {
		this.zipNumber = zipNumber;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getGroupIndex() {
		return groupIndex;
	}

	public void setGroupIndex(String groupIndex) {
		this.groupIndex = groupIndex;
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
		// Only the exact text "1" gives true, so null, "0", "true" or " 1" all give false. Calling
		// equals on the literal keeps a null argument from throwing.
		this.editPermission = "1".equals(editPermission);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * The POST/PUT body of /PHONEBOOK: every field the user edits, with the element names of
	 * XmlAndCsvParser.xmlPbDataParser.
	 */
	public String exportXML() {
		// The pairs are written as elements in array order, so renaming a first entry changes what
		// the parser on the other side reads. Passing null for both companion arguments means no
		// companion elements are written for a card. If the serializer fails, the result is "".
		return XmlAndCsvParser.writeBody("Phonebook", new String[][] {
				{ "nameSei", nameSei }, { "nameMei", nameMei }, { "nameKana", nameKana },
				{ "company", company }, { "organize", organize }, { "position", position },
				{ "phoneNumber1", phoneNumber1 }, { "phoneNumber2", phoneNumber2 }, { "phoneNumber3", phoneNumber3 },
				{ "mailAddress1", mailAddress1 }, { "mailAddress2", mailAddress2 }, { "mailAddress3", mailAddress3 },
				{ "zipNumber", zipNumber }, { "address", address }, { "url", url }, { "memo", memo },
				{ "image", image }, { "groupIndex", groupIndex }, { "shareRange", shareRange },
				{ "shareTarget1", shareTarget1 }, { "editPermission", editPermission ? "1" : "0" } }, null, null);
	}
}
