package asia.proxure.shareserver;

/**
 * Answer of a web share (download link) request.
 */
public class CommWebShareStatus {

	/**
	 * 0 when the server answered.
	 */
	private int errorCode = 0;
	private String url = "";
	/**
	 * "" when no password was asked for.
	 */
	private String password = "";
	/**
	 * Last day of the link, in the date form of the listings.
	 */
	private String expireDate = "";
	private String downLimit = "";

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	/**
	 * @return how often the link may be used
	 */
	public String getDownLimit() {
		return downLimit;
	}

	public void setDownLimit(String downLimit) {
		this.downLimit = downLimit;
	}
}
