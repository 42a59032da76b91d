package asia.proxure.shareserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of a server request: the result code (0 = OK) and what the answer carried. The file
 * list starts empty and can be added to.
 */
public class CommResultInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private int resCode = 0;
	private List<CommFolderStatusHDP> fileInfoList = new ArrayList<CommFolderStatusHDP>();
	/**
	 * Permission or lock information of one file.
	 */
	private CommFolderStatusHDP fileSubInfo = null;
	private ShortCutFileInfo shortCutFileInfo = null;
	private boolean readOnlyUser = false;

	public int getResCode() {
		return resCode;
	}

	public void setResCode(int resCode) {
		this.resCode = resCode;
	}

	public List<CommFolderStatusHDP> getFileInfoList() {
		return fileInfoList;
	}

	public void setFileInfoList(List<CommFolderStatusHDP> fileInfoList) {
		this.fileInfoList = fileInfoList;
	}

	public CommFolderStatusHDP getFileSubInfo() {
		return fileSubInfo;
	}

	public void setFileSubInfo(CommFolderStatusHDP fileSubInfo) {
		this.fileSubInfo = fileSubInfo;
	}

	public ShortCutFileInfo getShortCutFileInfo() {
		return shortCutFileInfo;
	}

	public void setShortCutFileInfo(ShortCutFileInfo shortCutFileInfo) {
		this.shortCutFileInfo = shortCutFileInfo;
	}

	public boolean isReadOnlyUser() {
		return readOnlyUser;
	}

	public void setReadOnlyUser(boolean readOnlyUser) {
		this.readOnlyUser = readOnlyUser;
	}
}
