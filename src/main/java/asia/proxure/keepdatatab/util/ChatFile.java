/*
 * Mutable holder for one chat item: its text, file name, attachment marker and error code.
 * filename and attach start as "F" and ErrorCode as 0, while chatdetail stays null until it is
 * set.
 */
package asia.proxure.keepdatatab.util;

public class ChatFile {
	private String chatdetail;
	private String filename = "F";
	private String attach = "F";
	private int ErrorCode = 0;

	public String getChatdetail() {
		return chatdetail;
	}

	public void setChatdetail(String chatdetail) {
		this.chatdetail = chatdetail;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getAttach() {
		return attach;
	}

	public void setAttach(String attach) {
		this.attach = attach;
	}

    public int getErrorCode() {
        return ErrorCode;
    }

    public void setErrorCode(int errorCode) {
        ErrorCode = errorCode;
    }
}
