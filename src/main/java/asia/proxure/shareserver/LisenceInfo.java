/*
 * Plain holder of the licence server's answer or of one notice: each field has its own getter and
 * setter, with no checks. The sizes stay text, so callers parse them; both read "0" until an
 * answer sets them.
 */
package asia.proxure.shareserver;

/**
 * Result of the licence login, or a notice from the licence server. PalID, VarID, KigyoID and
 * UserKey make the Authorization header (CommPreferences.saveLisenceInfo).
 */
public class LisenceInfo {

	/**
	 * 0 = OK.
	 */
	private int errorCode = 0;
	private String palID = "";
	private String varID = "";
	private String kigyoID = "";
	private String userKey = "";
	private String userName = "";
	/**
	 * Decimal byte counts.
	 */
	private String usedSpaceSize = "0";
	/**
	 * Starts as "0" like usedSpaceSize, so a caller that divides used space by this value must
	 * check for zero before the answer arrives.
	 */
	private String spaceSize = "0";
	/**
	 * "" until a notice has been received; it is kept as text and never parsed here.
	 */
	private String informationSeq = "";
	private String informationDate = "";
	private String information = "";

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		// Any code is stored without a range check; only 0 stands for success.
		this.errorCode = errorCode;
	}

	public String getPalID() {
		return palID;
	}

	public void setPalID(String palID) {
		this.palID = palID;
	}

	public String getVarID() {
		return varID;
	}

	public void setVarID(String varID) {
		this.varID = varID;
	}

	public String getKigyoID() {
		return kigyoID;
	}

	public void setKigyoID(String kigyoID) {
		this.kigyoID = kigyoID;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUsedSpaceSize() {
		return usedSpaceSize;
	}

	public void setUsedSpaceSize(String usedSpaceSize) {
		this.usedSpaceSize = usedSpaceSize;
	}

	public String getSpaceSize() {
		return spaceSize;
	}

	public void setSpaceSize(String spaceSize) {
		this.spaceSize = spaceSize;
	}

	public String getInformationSeq() {
		return informationSeq;
	}

	public void setInformationSeq(String informationSeq) {
		this.informationSeq = informationSeq;
	}

	public String getInformationDate() {
		return informationDate;
	}

	public void setInformationDate(String informationDate) {
		this.informationDate = informationDate;
	}

	/**
	 * @return the notice text
	 */
	public String getInformation() {
		return information;
	}

	public void setInformation(String information) {
		this.information = information;
	}
}
