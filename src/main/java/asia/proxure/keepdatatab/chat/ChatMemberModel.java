package asia.proxure.keepdatatab.chat;

/**
 * A member of a chat room's access list: a user, or a group or department.
 */
public class ChatMemberModel {

	private String userName = "";
	/**
	 * true for a user.
	 */
	private boolean userFlg = false;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isUserFlg() {
		return userFlg;
	}

	public void setUserFlg(boolean userFlg) {
		this.userFlg = userFlg;
	}
}
