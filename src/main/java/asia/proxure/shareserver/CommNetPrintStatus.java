package asia.proxure.shareserver;

/**
 * Answer of a net print request.
 */
public class CommNetPrintStatus {

	/**
	 * 0 when the server answered.
	 */
	private int errorCode = 0;
	/**
	 * The print result as integer text: 0 or more is success, -1 to -4 are errors.
	 */
	private String detail = "";
	/**
	 * The server's text for error -1.
	 */
	private String faultDetail = "";

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getFaultDetail() {
		return faultDetail;
	}

	public void setFaultDetail(String faultDetail) {
		this.faultDetail = faultDetail;
	}
}
