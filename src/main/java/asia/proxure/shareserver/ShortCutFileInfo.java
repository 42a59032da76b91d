package asia.proxure.shareserver;

import java.io.Serializable;

/**
 * Content of a short-cut (.fvrt) file, as FileRenameThread.creatFvrtXml writes it. The full
 * path stays "" when the file is no valid short-cut.
 */
public class ShortCutFileInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 0:フォルダ 1:ファイル 2:ローカルフォルダ 3:ローカルファイル
	 */
	private String linkType = "";
	private String owner = "";
	private String fullPath = "";
	private String resourcename = "";

	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}

	public boolean isFolder() {
		return "0".equals(linkType) || "2".equals(linkType);
	}

	/**
	 * A short-cut is followed only by the user who made it, and only from a short-cut file that
	 * user owns.
	 *
	 * @param userId current user
	 * @param fileOwnerId owner of the short-cut file
	 */
	public boolean isOwner(String userId, String fileOwnerId) {
		return owner.equals(userId) && owner.equals(fileOwnerId);
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * @return the linked folder; for a file, the folder that holds it
	 */
	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	/**
	 * @return the linked file's resource name ("" for a folder)
	 */
	public String getResourcename() {
		return resourcename;
	}

	public void setResourcename(String resourcename) {
		this.resourcename = resourcename;
	}
}
