/*
 * Copies the items in the shared static copyList into a target folder, either by queuing one local
 * file for upload or by asking the server to copy each item on a worker thread. Worker threads
 * record per-file failures in errFileMap, keyed by error kind, and then post a runnable to the
 * handler so that dialogs run on the thread that built this object. Name clashes (code 409) go
 * into copyExsitList. Under /SHAREFOLDER/ a server listing first checks owner, edit rights and
 * locks for them; after the user picks Overwrite they are sent again with upType "0". The end
 * listener gets 0 after server copying and -1 after an upload is queued.
 */
package asia.proxure.keepdatatab;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilesCopyThread {	
	/**
	 * Keys of errFileMap; each maps to a buffer of lines, one per affected file, built as
	 * lineBegin plus the display name.
	 */
	private static final String 		KEY_SHORTCUT	=	"ShortCut";
	private static final String 		KEY_DELETED		=	"Deleted";
	private static final String 		KEY_CHANGED		=	"Changed";
	private static final String 		KEY_COPYING		=	"Copying";
	private static final String 		KEY_EXSIT		=	"Exsit";
	private static final String			KEY_NOPERMISSION = "NoPermission";
	
	/**
	 * Static, so the list set by setCopyList is shared by every instance; createCopyList can
	 * replace it with copyExsitList.
	 */
	private static List<PictureFolderStatus> copyList = new ArrayList<PictureFolderStatus>();
	public static int functionId = ConstUtils.FOLDER_LIST_ID;
	private Context			mContext	=	null;
	private CommCoreSubUser netSubUser = null;
	private HashMap<String, StringBuffer> errFileMap = null;
	private List<PictureFolderStatus> copyExsitList = null;
	
	private String mCopyTargetFolder = "";
	private boolean mEditPermission = false;
	private PictureFolderStatus copyExsitItem = null;
	/**
	 * Sent to copyFile: "1" on a first pass and "0" after the user chooses Overwrite;
	 * run_send_procFinished resets it to "1".
	 */
	private String upType = "1";
	private ProgressDialog	m_dlgProg = null;
	/**
	 * Handler() binds to the Looper of the constructing thread, so this object must be built on
	 * the UI thread for the posted runnables to show dialogs.
	 */
	private final Handler	m_notify_handler = new Handler();
	/**
	 * Written by the worker threads and read by the posted runnables after the post, so each
	 * runnable sees the code of its own pass.
	 */
	private int 			result = 0;
	
	private OnThreadEndListener mThreadEndListener = null;
	/**
	 * Called with 0 when server copying finishes with no KEY_CHANGED entry, or when the
	 * no-permission dialog has no clash left to confirm; called with -1 after a local file is
	 * queued for upload.
	 */
	public interface OnThreadEndListener {
		void onThreadEndListener(int errorCode);
	}
	
	public FilesCopyThread(Context context) {
		mContext = context;
	}	
	
	public static void setCopyList(List<PictureFolderStatus> copyList) {
		FilesCopyThread.copyList = copyList;
	}

	public static List<PictureFolderStatus> getCopyList() {
		return copyList;
	}
	
	public void setThreadEndListener(OnThreadEndListener listener) {
		mThreadEndListener = listener;
	}
	
	public void commFilesCopy(String targetFolder, boolean editPermission, List<PictureFolderStatus> curFolderItems) {
		mCopyTargetFolder = targetFolder;
		mEditPermission = editPermission;
		netSubUser = new CommCoreSubUser(mContext);
		
		// A single local item is uploaded, not copied on the server; any other list, including a
		// mix, goes to ServerFileCopyThread.
		if (copyList.size() == 1 && copyList.get(0).isLocal()) {
			exportFileUpLoad(curFolderItems);
		} else {
			if (m_dlgProg == null) {
				m_dlgProg = CommShowDialog.showProgDialog(mContext);
			}
			// Cleared so that a code from an earlier pass cannot leak into this pass's result
			// dialogs.
			result = 0;	
			new ServerFileCopyThread().start();
		}
	}
	
	final Runnable run_send_procFinished = new Runnable() {
		public void run() {			
			upType = "1";
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			// A KEY_CHANGED entry keeps copyList and withholds the listener call; on any other
			// outcome the list is emptied and the caller gets 0.
			if (!errFileMap.containsKey(KEY_CHANGED)) {
				copyList.clear();
			
				if (mThreadEndListener != null) {
					mThreadEndListener.onThreadEndListener(0);
				}
			}
			// result is nonzero only when an unmapped code stopped the loop early, and it is
			// reported alongside any per-file errors. 507 gets its own oversize dialog.
			if (errFileMap.size() == 0 || result != 0) {
				if (result == 507) {
					CommShowDialog.showAlertDialog(mContext,
							CommShowDialog.AlertShowId.OVERSIZE_COPY);
				} else {
					CommShowDialog dialog = new CommShowDialog(mContext);
					dialog.comErrorToast(result);
				}
			}
			if (errFileMap.size() != 0) {
				StringBuffer sbMessage = getErrorMessage();
				// getErrorMessage covers every key except KEY_EXSIT, so an empty message means
				// clashes are the only errors and the flow goes straight to overwrite handling.
				if ("".equals(sbMessage.toString())) {			    		
		    		createCopyList();
		    	} else {
		    		alertconfDialog(sbMessage.toString(), false);
				}
			}
		}
    };
    
    /**
     * Result of ServerFileListThread: for 0 the no-permission dialog comes first and chains to the
     * overwrite prompt; with neither key present nothing more is shown and the listener is not
     * called.
     */
    final Runnable run_get_procFinished = new Runnable() {
		public void run() {			
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			
			switch (result) {
			case 0:
				if (errFileMap.containsKey(KEY_NOPERMISSION)) {
					noPermissionDialog();
				} else if (errFileMap.containsKey(KEY_EXSIT)) {
					String message = ResouceValue.confOverWriteMsg(mContext, errFileMap.get(KEY_EXSIT).toString());
					alertconfDialog(message, true);
				}
				break;
			case 401:
				LoginView.doSignOut(mContext, 2);
				break;
			default:
				Toast.makeText(mContext,	ResouceValue.serverError(), Toast.LENGTH_LONG).show();
				break;
			}
		}
    };
    
    private class ServerFileListThread extends Thread {
    	public void run() {
    		result = 0;   		

    		CommResultInfo resultInfo = netSubUser.getFolderXML(mCopyTargetFolder, 1);
		    // 404 is treated like success, so the clash items are checked against whatever list
		    // the server returned.
		    if (resultInfo.getResCode() == 0 || resultInfo.getResCode() == 404) {
		    	errFileMap = new HashMap<String, StringBuffer>();
		    	copyList.clear();
		    	List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();
		    	// Clash items whose name has no match in the server listing are not added back to
		    	// copyList, so they are left out of the overwrite pass.
		    	for (int i = 0; i < copyExsitList.size(); i++) {
		    		PictureFolderStatus exsitItem = copyExsitList.get(i);
		    		StringBuffer fileName = new StringBuffer();
					fileName.append(ResouceValue.lineBegin(mContext));
					fileName.append(exsitItem.getDispName());
		    		
		    		for (CommFolderStatusHDP netItem : netList) {
		    			if (exsitItem.getName().equals(netItem.getName())) {
		    				// An item the user may not change goes only under KEY_NOPERMISSION and
		    				// is left out of the overwrite pass.
		    				boolean noPermission = checkPermission(netItem.getOwnerID(), netItem.isEditPermission(), netItem.getLockUserId());
		    				
		    				if (noPermission) {
		    					if (!errFileMap.containsKey(KEY_NOPERMISSION)) {
									errFileMap.put(KEY_NOPERMISSION, fileName);
								} else {
									errFileMap.get(KEY_NOPERMISSION).append(fileName);
								}
			    				break;
							}
		    				
		    				// The server's owner data is copied onto the item and copyExsit is
		    				// set, so ServerFileCopyThread keeps the existing owner and date, not
		    				// the current user's.
		    				exsitItem.setOwnerID(netItem.getOwnerID());
		    				exsitItem.setOwnerName(netItem.getOwnerName());
		    				exsitItem.setCreationDate(netItem.getCreationDate());
		    				exsitItem.setEditPermission(netItem.isEditPermission());
		    				exsitItem.setCopyExsit(true);
		    				
		    				copyList.add(exsitItem);
		    				
		    				if (!errFileMap.containsKey(KEY_EXSIT)) {
								errFileMap.put(KEY_EXSIT, fileName);
							} else {
								errFileMap.get(KEY_EXSIT).append(fileName);
							}
		    				break;
		    			}
		    		}
		    	}
		    	m_notify_handler.post(run_get_procFinished);
		    } else {
		    	result = resultInfo.getResCode();
		    	m_notify_handler.post(run_get_procFinished);
		    }
    	}
    }
    
    /**
     * Callers reach this only while KEY_EXSIT is present, which the else branch needs for its
     * message.
     */
    private void createCopyList() {
    	
    	// Share folders need an ownership and lock check first; elsewhere the clash list becomes
    	// copyList directly and the user is asked to confirm.
    	if (mCopyTargetFolder.startsWith("/SHAREFOLDER/") 
    		&& errFileMap.containsKey(KEY_EXSIT)) {
    		if (m_dlgProg == null) {
    			m_dlgProg = CommShowDialog.showProgDialog(mContext);
    		}
    		new ServerFileListThread().start();
    	} else {
    		setCopyList(copyExsitList);
    		String message = ResouceValue.confOverWriteMsg(mContext, errFileMap.get(KEY_EXSIT).toString());
    		alertconfDialog(message, true);
    	}
    }
    
    /**
     * After OK, moves on to the overwrite prompt for the remaining clashes, or ends the flow with
     * 0 if there are none.
     */
    private void noPermissionDialog() {
		AlertDialog.Builder noPermDlg = new AlertDialog.Builder(mContext);
		noPermDlg.setTitle(ResouceValue.popMenuCopy(mContext));
		noPermDlg.setMessage(ResouceValue.noPermissionMsg(mContext, errFileMap.get(KEY_NOPERMISSION).toString()));
		noPermDlg.setPositiveButton(ResouceValue.btnComOK(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (errFileMap.containsKey(KEY_EXSIT)) {
					String message = ResouceValue.confOverWriteMsg(mContext, errFileMap.get(KEY_EXSIT).toString());
					alertconfDialog(message, true);
				} else {
					if (mThreadEndListener != null) {
						mThreadEndListener.onThreadEndListener(0);
					}
				}
			}
		});
		noPermDlg.create().show();
	}
    
    /**
     * With isExsited false the message is an error report whose OK continues to clash handling;
     * with true it is the overwrite prompt, where Cancel ends without calling the listener.
     */
    private void alertconfDialog(String message, boolean isExsited) {
		AlertDialog.Builder retDlg = new AlertDialog.Builder(mContext);
		retDlg.setTitle(ResouceValue.popMenuCopy(mContext));
		retDlg.setMessage(message);
		
		if (!isExsited) {
			retDlg.setPositiveButton(ResouceValue.btnComOK(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (errFileMap.containsKey(KEY_EXSIT)) {
						createCopyList();
					}
				}
			});
		} else {
			retDlg.setPositiveButton(ResouceValue.btnOverWrite(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Overwrite mode is set before the worker starts so that every copyFile call
					// in that pass sends "0".
					upType = "0";
					if (m_dlgProg == null) {
						m_dlgProg = CommShowDialog.showProgDialog(mContext);
					}
					new ServerFileCopyThread().start();
				}
			});
			
			retDlg.setNegativeButton(ResouceValue.btnComCancel(), null);
		}
		
		retDlg.show();
	}
    
    /**
     * Maps a copy failure to an errFileMap key; 409 also records the item for a later overwrite.
     * Any other code returns null, which stops the copy loop.
     */
    private String getErrorKey(int result, PictureFolderStatus copyItem) {
    	String errorKey = null;
    	
    	if (result == 404) {
    		errorKey = KEY_DELETED;
    	} else if (result == 409) {
    		copyExsitList.add(copyItem);
    		errorKey = KEY_EXSIT;
    	} else if (result == 410) {
    		errorKey = KEY_CHANGED;
    	} else if (result == 4092 || result == 4093) {
    		errorKey = KEY_COPYING;
    	}
    	
    	return errorKey;
    }
    
    /**
     * Joins the sections with a blank line between them, in the fixed order shortcut, deleted,
     * changed, copying.
     */
    private StringBuffer getErrorMessage() {
    	StringBuffer message = new StringBuffer();
    	
    	if (errFileMap.containsKey(KEY_SHORTCUT)) {
    		message.append(ResouceValue.copyfilesNoshortcut(mContext, errFileMap.get(KEY_SHORTCUT).toString()));
    	}
    	if (errFileMap.containsKey(KEY_DELETED)) {
    		if (!"".equals(message.toString())) {
    			message.append("\n\n");
			}
    		message.append(ResouceValue.copyfilesDeleted(mContext, errFileMap.get(KEY_DELETED).toString()));
    	}
    	if (errFileMap.containsKey(KEY_CHANGED)) {
    		if (!"".equals(message.toString())) {
    			message.append("\n\n");
			}
    		message.append(ResouceValue.copyfilesChanged(mContext, errFileMap.get(KEY_CHANGED).toString()));
    	}
    	
    	if (errFileMap.containsKey(KEY_COPYING)) {
    		if (!"".equals(message.toString())) {
    			message.append("\n\n");
			}
			message.append(ResouceValue.copyingConflict(mContext, true));
			message.append("\n" + errFileMap.get(KEY_COPYING).toString());
    	}
    	
    	return message;
    }
    
    private class ServerFileCopyThread extends Thread {
    	public void run() {
    		// Fresh maps per pass, so an overwrite pass reports only its own failures and clashes.
    		errFileMap = new HashMap<String, StringBuffer>();
    		copyExsitList = new ArrayList<PictureFolderStatus>();
    		
			boolean permission = mEditPermission;
			
			for (int i = 0; i < copyList.size(); i++) {
				PictureFolderStatus copyItem = copyList.get(i);
				StringBuffer fileName = new StringBuffer();
				fileName.append(ResouceValue.lineBegin(mContext));
				fileName.append(copyItem.getDispName());
				
				// Favorite folders take only shortcuts; any other file is listed under
				// KEY_SHORTCUT and skipped without a server call.
				if (mCopyTargetFolder.startsWith("/FOLDER/.Favorite.")
						&& !FileTypeAnalyzer.isShortCut(copyItem.getName())	) {
					if (!errFileMap.containsKey(KEY_SHORTCUT)) {
						errFileMap.put(KEY_SHORTCUT, fileName);
					} else {
						errFileMap.get(KEY_SHORTCUT).append(fileName);
					}

					continue;
				}
								
				String ownerID, ownerName, creationDate;
				// Items confirmed by the listing keep the server's owner and date; a non-owner
				// keeps that item's edit flag, while an owner or a new copy takes mEditPermission.
				if (copyItem.isCopyExsit()) {
					ownerID = copyItem.getOwnerID();
					ownerName = copyItem.getOwnerName();
					creationDate = copyItem.getGMTDate();
					if (!copyItem.isOwner()) {
						permission = copyItem.isEditPermission();
					} else {
						permission = mEditPermission;
					}
				} else {
					ownerID = AppCommon.getUserId();
					ownerName = AppCommon.getUserName();
					creationDate = Utility.getCurrentGMTDate();
					permission = mEditPermission;
				}

				result = netSubUser.copyFile(copyItem.getFolderId(), mCopyTargetFolder, ownerID, ownerName, creationDate, permission, upType);
				if (result != 0){
					String errorKey = getErrorKey(result, copyItem);
					// An unmapped code ends the pass at once and leaves result nonzero, so
					// run_send_procFinished reports it, for example 507 as oversize.
					if (errorKey == null) {
						m_notify_handler.post(run_send_procFinished);
						return;
					}
					
					if (!errFileMap.containsKey(errorKey)) {
						errFileMap.put(errorKey, fileName);
					} else {
						errFileMap.get(errorKey).append(fileName);
					}
				}
			}
			
			// Reached only when every failure was mapped, so the final report relies on errFileMap
			// alone.
			result = 0;
			m_notify_handler.post(run_send_procFinished);
    	}
    }
    
    /**
     * Returns true when the user may not change the file: it belongs to someone else and has no
     * edit flag, or a non-empty lock id names another user. Example: owner "u2", current user
     * "u1", edit flag false gives true.
     */
    private boolean checkPermission(String ownerID, boolean editPermission, String lockUserId) {
		if ((!(ownerID.equals(AppCommon.getUserId())) && !editPermission)
				|| (!"".equals(lockUserId) && !AppCommon.getUserId().equals(lockUserId))) {
			return true;
		} else {
			return false;
		}
	}
    
    /**
     * Looks for a same-name item in the current folder to decide between a new upload and an
     * overwrite prompt.
     */
    private void exportFileUpLoad(List<PictureFolderStatus> curFolderItems) {
    	for (int i = 0; i < curFolderItems.size(); i++) {
    		PictureFolderStatus item = curFolderItems.get(i);
    		
    		if (item.getName().equals(copyList.get(0).getName())) {
    			copyExsitItem = item;
				break;
			}
    	}
    	
    	if (copyExsitItem == null) {
    		addUpLoadFile(null, "0", mEditPermission);
    	} else {
    		AlertDialog.Builder retDlg = new AlertDialog.Builder(mContext);
    		retDlg.setTitle(ResouceValue.popMenuCopy(mContext));
    		
    		boolean noPermission = checkPermission(copyExsitItem.getOwnerID(), copyExsitItem.isEditPermission(), copyExsitItem.getLockUserId());    		
    		String filesName = ResouceValue.lineBegin(mContext) + copyExsitItem.getName();
    		
    		if (noPermission) {
    			retDlg.setMessage(ResouceValue.noPermissionMsg(mContext, filesName));
    			retDlg.setPositiveButton(ResouceValue.btnComOK(), null);	    			
    		} else {
    			retDlg.setMessage(ResouceValue.confOverWriteMsg(mContext, filesName));

    			retDlg.setPositiveButton(ResouceValue.btnOverWrite(), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					// The owner overwrites with timestamp "0" and its own permission choice;
    					// anyone else sends the item's timestamp and keeps its edit flag.
    					if (copyExsitItem.isOwner()) {
    						addUpLoadFile(copyExsitItem.getFolderId(), "0", mEditPermission);	
    					} else {
    						addUpLoadFile(copyExsitItem.getFolderId(), copyExsitItem.getTimeStamp(), copyExsitItem.isEditPermission());
    					}
    				}
    			});

    			retDlg.setNegativeButton(ResouceValue.btnComCancel(), null);
    		}
    		retDlg.show();
    	}
    }
    
    /**
     * The cloud path is the target's upload path plus the file name; for an overwrite it is
     * prefixed "PUT:" + folder id + ":", so id "12" gives "PUT:12:" followed by that path.
     */
    private void addUpLoadFile(String strFolderID, String timeStamp, boolean isEditPermission) {
    	String cloudPath = DataBaseConfig.getUploadPath(mCopyTargetFolder) + copyList.get(0).getName();
		
		if (strFolderID != null) {
			cloudPath = "PUT:" + strFolderID + ":" + cloudPath;
		}

		DataBaseConfig dbConfig = new DataBaseConfig(mContext);
		dbConfig.addUploadData(copyList.get(0).getFullPath(), cloudPath, "other_app", timeStamp, "0", isEditPermission);
		dbConfig.dbClose();
		
		// copyList is cleared only when a listener is set; otherwise the queued item stays in the
		// shared list.
		if (mThreadEndListener != null) {
			copyList.clear();
			mThreadEndListener.onThreadEndListener(-1);
		}
    }
}
