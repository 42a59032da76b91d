/*
 * Plain holder of one activity-log or call-history entry: each field has its own getter and
 * setter, and nothing checks or links fields to each other. All texts start as "", size and
 * errorCode as 0, and logType as null, so a new entry reads as empty without null checks on the
 * strings.
 */
package asia.proxure.shareserver;

/**
 * One entry of the activity log (/LOG) or of the call history (/LOG/CALLIN, /LOG/CALLOUT).
 * Texts start as "".
 */
public class CommLogStatus {

	/**
	 * Seven kinds only; for any other kind logType stays null. A switch on a null enum throws
	 * NullPointerException, so callers must check for null first.
	 */
	public enum Type {
		SCHEDULE, PHONEBOOK, PBGROUP, CALLOUT, CALLIN, FOLDER, FILE
	}

	/**
	 * null for a type this client does not know.
	 */
	private Type logType = null;
	private String act = "";
	private String actTime = "";
	private String name = "";
	private String dispMiddName = "";
	private String resourceName = "";
	private String fullPath = "";
	/**
	 * A long with no parsing here; the caller converts whatever the answer carried.
	 */
	private long size = 0;
	private String timeStamp = "";
	private String ownerID = "";
	private String authorName = "";
	private String position = "";
	private String phoneNumber1 = "";
	private String telDate = "";
	private String telName = "";
	private String telNumber = "";
	/**
	 * Starts at 0 and changes only through setErrorCode, independently of the entry's data fields.
	 */
	private int errorCode = 0;

	public Type getLogType() {
		return logType;
	}

	/**
	 * Accepts null, which is how an entry of an unknown kind is marked.
	 */
	public void setLogType(Type logType) {
		this.logType = logType;
	}

	/**
	 * @return the action, e.g. "upload", "del", "add"
	 */
	public String getAct() {
		return act;
	}

	public void setAct(String act) {
		this.act = act;
	}

	public String getActTime() {
		return actTime;
	}

	public void setActTime(String actTime) {
		this.actTime = actTime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the title shown for the entry
	 */
	public String getDispMiddName() {
		return dispMiddName;
	}

	public void setDispMiddName(String dispMiddName) {
		this.dispMiddName = dispMiddName;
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

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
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

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	/**
	 * @return the place of a schedule entry
	 */
	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	/**
	 * @return the phone number of a phonebook entry
	 */
	public String getPhoneNumber1() {
		return phoneNumber1;
	}

	public void setPhoneNumber1(String phoneNumber1) {
		this.phoneNumber1 = phoneNumber1;
	}

	public String getTelDate() {
		return telDate;
	}

	public void setTelDate(String telDate) {
		this.telDate = telDate;
	}

	public String getTelName() {
		return telName;
	}

	public void setTelName(String telName) {
		this.telName = telName;
	}

	public String getTelNumber() {
		return telNumber;
	}

	public void setTelNumber(String telNumber) {
		this.telNumber = telNumber;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
