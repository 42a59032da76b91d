package asia.proxure.shareserver;

/**
 * A member of a department: a schedule's substitute owner or one of its accompanying persons.
 */
public class CompanionInfo {

	private String user_id = "";
	private String user_name = "";
	private int errorCode = 0;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	/**
	 * @return true when no user is set
	 */
	public boolean isEmpty() {
		return "".equals(user_id);
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
