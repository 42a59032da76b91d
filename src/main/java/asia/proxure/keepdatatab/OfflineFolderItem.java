/*
 * Keeps the metadata of one offline-sync folder, its sync progress and the list of entries already
 * downloaded, and converts it to and from CommFolderStatusHDP, a JSON string and OfflineDBConfig
 * rows. The second constructor copies server fields from a CommFolderStatusHDP, and
 * toCommFolderStatusHDP maps them back. exportJSONObject and praseObjectFromJSON define the stored
 * row format. The database methods keep one main row per folderId and a separate set of done rows
 * under the same folderId. Each of these methods opens its own OfflineDBConfig and closes it after
 * its try block, so callers never hold a connection.
 */
package asia.proxure.keepdatatab;

import android.content.Context;

import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OfflineFolderItemクラス
 *
 * 機能概要：1.オフライン処理のフォルダ情報を保存、
 *          2.DBデータと変更、
 *          3.DBのデータを読み出す
 */
public class OfflineFolderItem implements Serializable {

	private static final long serialVersionUID = 457634658465L;
	private String name = "";
	private String folderId = "";
	private String parentFolderId = "";
	private String resourceName = "";
	private String ownerName = "";
	private String ownerID = "";
	private String creationDate = "";
	private String updateName = "";
	private String updateID = "";
	private String date = "";
	private String timeStamp = "";
	private String fullPath = "";
	/**
	 * Defaults to 1; OfflineListAdapter reads 0 as a folder that cannot be set offline, 1 as a
	 * normal folder and 2 as a forced-sync folder.
	 */
	private int offlineflg = 1;
	/**
	 * Expiry in hours for shared folders; 0 means no limit in
	 * OfflineListAdapter.getOffLineRemainingTime.
	 */
	private int expiretime = 0;
	private Boolean offline = false;
	private CommCoreSubUser.folderType folderType = CommCoreSubUser.folderType.FOLDER;
	private CommFolderStatusHDP.OfflineStatusType offlineStatus = CommFolderStatusHDP.OfflineStatusType.NORMAL;
	/**
	 * Total number of files to fetch; while status is SYNC the adapter shows
	 * currDownloadCount/downloadCount, for example "(3/10)".
	 */
	private long downloadCount = 0;
	private long currDownloadCount = 0;
	private OfflineFolderItem.statusType status = OfflineFolderItem.statusType.INIT;
	/**
	 * Only the two-argument constructor creates both lists; the no-arg constructor and
	 * praseObjectFromJSON leave them null, and getALLItemsFromDB sets only doneList.
	 */
	public List<CommFolderStatusHDP> todoList;
	public List<CommFolderStatusHDP> doneList;

	/**
	 * Stored in JSON by ordinal, so reordering or inserting constants changes how previously saved
	 * rows are read back.
	 */
	public static enum statusType {
		INIT, WAIT, CHECKING, SYNC, NEEDCHECK, SYNCFAILD, DOWNLOADFINISH
	}

	public OfflineFolderItem() {}

	/**
	 * Only server-side fields are copied; offline, downloadCount, currDownloadCount and status
	 * keep their defaults (false, 0, 0, INIT).
	 */
	public OfflineFolderItem(CommFolderStatusHDP in, CommCoreSubUser.folderType fType) {
		this.name = in.getName();
		this.date = in.getDate();
		this.folderId = in.getFolderId();
		this.parentFolderId = in.getParentFolderId();
		this.resourceName = in.getResourceName();
		this.ownerName = in.getOwnerName();
		this.creationDate = in.getCreationDate();
		this.ownerID = in.getOwnerID();
		this.updateName = in.getUpdateName();
		this.updateID = in.getUpdateID();
		this.timeStamp = in.getTimeStamp();
		this.fullPath = in.getFullPath();
		this.offlineStatus = in.getOfflineStatus();
		this.folderType = fType;
		this.todoList = new ArrayList<CommFolderStatusHDP>();
		this.doneList = new ArrayList<CommFolderStatusHDP>();
		this.offlineflg = in.getOfflineflg();
		this.expiretime = in.getExpiretime();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setParentFolderId(String parentFolderId) {
		this.parentFolderId = parentFolderId;
	}

	public String getParentFolderId() {
		return parentFolderId;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerID(String ownerID) {
		this.ownerID = ownerID;
	}

	public String getOwnerID() {
		return ownerID;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setUpdateName(String updateName) {
		this.updateName = updateName;
	}

	public String getUpdateName() {
		return updateName;
	}

	public void setUpdateID(String updateID) {
		this.updateID = updateID;
	}

	public String getUpdateID() {
		return updateID;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getFullPath() {
		return fullPath;
	}

	public int getOfflineflg() {
		return offlineflg;
	}

	public void setOfflineflg(int offlineflg) {
		this.offlineflg = offlineflg;
	}

	public int getExpiretime() {
		return expiretime;
	}

	public void setExpiretime(int expiretime) {
		this.expiretime = expiretime;
	}

	public void setOffline(Boolean offline) {
		this.offline = offline;
	}

	public Boolean isOffline() {
		return offline;
	}

	public CommCoreSubUser.folderType getFolderType() {
		return folderType;
	}

	public void setFolderType(CommCoreSubUser.folderType folderType) {
		this.folderType = folderType;
	}

	public void setOfflineStatus(CommFolderStatusHDP.OfflineStatusType offlineStatus) {
		this.offlineStatus = offlineStatus;
	}

	public CommFolderStatusHDP.OfflineStatusType getOfflineStatus() {
		return this.offlineStatus;
	}

	public void setDownloadCount(long downloadCount) {
		this.downloadCount = downloadCount;
	}

	public long getDownloadCount() {
		return downloadCount;
	}

	public void setCurrDownloadCount(long currDownloadCount) {
		this.currDownloadCount = currDownloadCount;
	}

	public long getCurrDownloadCount() {
		return currDownloadCount;
	}

	public void setStatus(OfflineFolderItem.statusType status) {
		this.status = status;
	}

	public OfflineFolderItem.statusType getStatus() {
		return status;
	}

	/**
	 * Builds a folder-typed entry with size "0" and offline mode switched on; offline, status and
	 * the download counters are not carried over.
	 */
	public CommFolderStatusHDP toCommFolderStatusHDP() {
		CommFolderStatusHDP out = new CommFolderStatusHDP();
		out.setFileType("folder");
		out.setName(getName());
		out.setDate(getDate());
		out.setFileSize("0");
		out.setFolderId(getFolderId());
		out.setParentFolderId(getParentFolderId());
		out.setResourceName(getResourceName());
		out.setOwnerName(getOwnerName());
		out.setCreationDate(getCreationDate());
		out.setOwnerID(getOwnerID());
		out.setUpdateName(getUpdateName());
		out.setUpdateID(getUpdateID());
		out.setTimeStamp(getTimeStamp());
		out.setFullPath(getFullPath());
		out.setOfflineStatus(getOfflineStatus());
		out.setOfflineflg(getOfflineflg());
		out.setExpiretime(getExpiretime());
		out.setOfflineMode(true);

		return out;
	}

	/**
	 * Every value is written as a string, and the enum fields as their ordinal numbers; if a
	 * JSONException is thrown, the empty string is returned instead of partial JSON.
	 */
	public String exportJSONObject() {
		JSONObject jsonObj = new JSONObject();

		String outStr = "";
		try {
			jsonObj.put("name", getName());
			jsonObj.put("folderId", getFolderId());
			jsonObj.put("parentFolderId", getParentFolderId());
			jsonObj.put("resourceName", getResourceName());
			jsonObj.put("ownerName", getOwnerName());
			jsonObj.put("ownerID", getOwnerID());
			jsonObj.put("creationDate", getCreationDate());
			jsonObj.put("updateName", getUpdateName());
			jsonObj.put("updateID", getUpdateID());
			jsonObj.put("date", getDate());
			jsonObj.put("timeStamp", getTimeStamp());
			jsonObj.put("fullPath", getFullPath());
			// praseObjectFromJSON reads these back with getInt and getBoolean, which org.json
			// coerces from strings such as "12" or "true".
			jsonObj.put("offlineflg", String.valueOf(this.offlineflg));
			jsonObj.put("expiretime", String.valueOf(this.expiretime));
			jsonObj.put("offline", String.valueOf(this.offline));
			jsonObj.put("folderType", String.valueOf(this.folderType.ordinal()));
			jsonObj.put("offlineStatus", String.valueOf(this.offlineStatus.ordinal()));
			jsonObj.put("downloadCount", String.valueOf(this.downloadCount));
			jsonObj.put("currDownloadCount", String.valueOf(this.currDownloadCount));
			jsonObj.put("status", String.valueOf(this.status.ordinal()));

			outStr = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return outStr;
	}

	/**
	 * Any missing key, malformed text or out-of-range ordinal is caught and yields null rather
	 * than a partly filled item.
	 */
	public static OfflineFolderItem praseObjectFromJSON(String json) {
		OfflineFolderItem item = null;
		try {
			item = new OfflineFolderItem();
			JSONObject jsonObj = new JSONObject(json);
			item.setName(jsonObj.getString("name"));
			item.setFolderId(jsonObj.getString("folderId"));
			item.setParentFolderId(jsonObj.getString("parentFolderId"));
			item.setResourceName(jsonObj.getString("resourceName"));
			item.setOwnerName(jsonObj.getString("ownerName"));
			item.setOwnerID(jsonObj.getString("ownerID"));
			item.setCreationDate(jsonObj.getString("creationDate"));
			item.setUpdateName(jsonObj.getString("updateName"));
			item.setUpdateID(jsonObj.getString("updateID"));
			item.setDate(jsonObj.getString("date"));
			item.setTimeStamp(jsonObj.getString("timeStamp"));
			item.setFullPath(jsonObj.getString("fullPath"));
			item.setOfflineflg(jsonObj.getInt("offlineflg"));
			item.setExpiretime(jsonObj.getInt("expiretime"));
			item.setOffline(jsonObj.getBoolean("offline"));
			// The stored ordinal indexes values() directly; an index past the last constant
			// throws, is caught, and the whole result becomes null.
			item.setFolderType(CommCoreSubUser.folderType.values()[jsonObj.getInt("folderType")]);
			item.setOfflineStatus(CommFolderStatusHDP.OfflineStatusType.values()[jsonObj.getInt("offlineStatus")]);
			item.setDownloadCount(jsonObj.getInt("downloadCount"));
			item.setCurrDownloadCount(jsonObj.getInt("currDownloadCount"));
			item.setStatus(OfflineFolderItem.statusType.values()[jsonObj.getInt("status")]);
		}
		catch (Exception e) {
			item = null;
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Deleting before inserting means a row left over for the same folderId is replaced rather
	 * than duplicated. The done rows are then cleared and rewritten from doneList. doneList must
	 * be non-null here; otherwise the loop throws after the done rows were already deleted.
	 */
	public void saveALLObjectToDBInsert(Context _context) {
		OfflineDBConfig dbConfig = new OfflineDBConfig(_context);

		try {
			dbConfig.deleteItem(this.folderId);

			dbConfig.insertItem(this.folderId, exportJSONObject());

			dbConfig.deleteDone(this.folderId);
			for (int i = 0; i < this.doneList.size(); i++) {
				CommFolderStatusHDP hdp = this.doneList.get(i);

				dbConfig.replaceDone(this.folderId, hdp.exportJSONObject());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		dbConfig.dbClose();
	}

	/**
	 * Same as saveALLObjectToDBInsert except that the main row is written through updateItem
	 * without deleting it first.
	 */
	public void saveALLObjectToDBUpdate(Context _context) {
		OfflineDBConfig dbConfig = new OfflineDBConfig(_context);

		try {
			dbConfig.updateItem(this.folderId, exportJSONObject());

			dbConfig.deleteDone(this.folderId);
			for (int i = 0; i < this.doneList.size(); i++) {
				CommFolderStatusHDP hdp = this.doneList.get(i);

				dbConfig.replaceDone(this.folderId, hdp.exportJSONObject());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		dbConfig.dbClose();
	}

	/**
	 * Removes both the main row and every done row for this folderId.
	 */
	public void deleteALLObjectToDB(Context _context) {
		OfflineDBConfig dbConfig = new OfflineDBConfig(_context);
		try {
			dbConfig.deleteItem(this.folderId);

			dbConfig.deleteDone(this.folderId);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		dbConfig.dbClose();
	}

	/**
	 * Writes only the main row, for example after a status or counter change; the done rows are
	 * left as they are.
	 */
	public void saveObjectToDB(Context _context) {
		OfflineDBConfig dbConfig = new OfflineDBConfig(_context);

		try {
			dbConfig.updateItem(this.folderId, exportJSONObject());
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		dbConfig.dbClose();
	}

	/**
	 * Adds or replaces one done entry without clearing the others, so progress can be saved file
	 * by file during a download.
	 */
	public void saveOneDoneToDB(Context _context, CommFolderStatusHDP hdp) {
		OfflineDBConfig dbConfig = new OfflineDBConfig(_context);

		try {
			dbConfig.replaceDone(this.folderId, hdp.exportJSONObject());
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		dbConfig.dbClose();
	}

	/**
	 * Reads each main row, parses it, and attaches the done rows stored under its folderId.
	 * Returns an empty list when nothing is stored or the first read fails.
	 */
	public static List<OfflineFolderItem> getALLItemsFromDB(Context _context) {
		List<OfflineFolderItem> result = new ArrayList<OfflineFolderItem>();

		OfflineDBConfig dbConfig = new OfflineDBConfig(_context);
		try {
			ArrayList<String> list = dbConfig.getALLListMainFolderTable();

			for (int i = 0; i < list.size(); i++) {
				String json = list.get(i);

				OfflineFolderItem item = praseObjectFromJSON(json);

				// If praseObjectFromJSON returned null, this line throws; the catch then ends the
				// whole loop, so the result holds only the rows read before that one.
				item.doneList = new ArrayList<CommFolderStatusHDP>();
				ArrayList<String> doneList = dbConfig.getALLDoneListFrom(item.getFolderId());
				for (int j = 0; j < doneList.size(); j++) {
					String jsonDone = doneList.get(j);

					CommFolderStatusHDP hdp = CommFolderStatusHDP.praseObjectFromJSON(jsonDone);
					item.doneList.add(hdp);
				}

				result.add(item);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Runs after the catch, so the connection is closed whether or not loading succeeded.
		dbConfig.dbClose();

		return result;
	}
}
