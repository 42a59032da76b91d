/*
 * Runs share-server file operations on background threads and reports their outcome on the UI
 * thread: renaming, creating folders, creating favorite shortcut files, locking, unlocking or
 * otherwise changing file info, and choosing upload folders. Each public entry point records the
 * operation code in mActionId along with its inputs in instance fields, shows a progress dialog,
 * and starts a Thread subclass. That thread calls CommCoreSubUser, stores the status code in
 * result, and posts one of three Runnables through m_notify_handler. The Runnables dismiss the
 * dialog, show toasts or alerts, and may notify the OnThreadEndListener. Every operation shares
 * and overwrites these fields, so an instance must not run two operations at once.
 */
package asia.proxure.keepdatatab;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Xml;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;
import asia.proxure.shareserver.UploadFile;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.zalrotia.R;

import org.xmlpull.v1.XmlSerializer;

public class FileRenameThread {
    /**
     * Key in errFileMap under which the display names of favorites rejected with 409 (already
     * existing) are gathered; it is the only key ever stored.
     */
    private static final String KEY_EXSIT = "Exsit";
    private Context mContext = null;
    private ProgressDialog m_dlgProg = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * Runnables posted from worker threads run dialog and toast code on that thread.
     */
    private final Handler m_notify_handler = new Handler();
    private CommCoreSubUser netSubUser;
    /**
     * Status code of the most recent server or offline call; 0 means success. Worker threads write
     * it and the posted Runnables read it.
     */
    private int result = 0;

    /**
     * Operation code: 1 is rename, 8 is favorites, 10 is lock, 11 is unlock. Other codes, such as
     * 4, arrive through commChangeFileInfo and are passed unchanged to changeFileInfo.
     */
    private int mActionId = 0;
    private List<PictureFolderStatus> mFilesList = null;
    private PictureFolderStatus mSelectItem = null;
    /**
     * Display names of files that a multi-file lock or unlock could not process, each prefixed
     * with lineBegin. ChangeFileInfoThread recreates it at the start of every run.
     */
    private StringBuffer strLockFaildName = null;
    /**
     * Upload mode passed to sharedDivideUpload and OfflineService. It is "1" normally and "0" only
     * while the overwrite retry chosen in alertconfDialog runs; both send Runnables reset it to
     * "1".
     */
    private String upType = "1";
    private HashMap<String, StringBuffer> errFileMap = null;
    /**
     * Favorites that got 409 in the current pass; the overwrite button resubmits exactly these.
     */
    private List<PictureFolderStatus> mExsitList = null;
    private String folderId = "";
    /**
     * Destination path shared by the rename and create-folder threads; it must be set before the
     * thread starts.
     */
    private String dstFilePath = "";
    private boolean isFolder = false;
    private OnThreadEndListener mThreadEndListener = null;

    public FileRenameThread(Context context) {
        mContext = context;
    }

    public void setThreadEndListener(
            OnThreadEndListener threadEndListener) {
        mThreadEndListener = threadEndListener;
    }

    // ファイル情報の変更（ロック・ロック解除など）
    public void commChangeFileInfo(final List<PictureFolderStatus> filesList, final int contentId) {
        // The list and action code are stored before the thread starts because
        // ChangeFileInfoThread reads them only from these fields. An existing progress dialog is
        // reused rather than stacked.
        mFilesList = filesList;
        mActionId = contentId;

        if (m_dlgProg == null) {
            m_dlgProg = CommShowDialog.showProgDialog(mContext);
        }
        new ChangeFileInfoThread().start();
    }

    public interface OnThreadEndListener {
        public void onThreadEndListener(int resultCode);
    }

    /**
     * Error handler for folder creation only: 409 means the folder exists, 507 means over
     * capacity, and every other code goes to the shared error toast. Unlike the send handlers, it
     * neither resets upType nor calls the listener.
     */
    final Runnable run_create_procErrFinished = new Runnable() {
        public void run() {
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            switch (result) {
                case 409:
                    Toast.makeText(mContext, ResouceValue.folderExisted(),
                            Toast.LENGTH_LONG).show();
                    break;
                case 507:
                    Toast.makeText(mContext, ResouceValue.addFolderOversize(),
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    CommShowDialog dialog = new CommShowDialog(mContext);
                    dialog.comErrorToast(result, mActionId);
                    break;
            }
        }
    };

    /**
     * ロック・ロック解除できるファイルか
     */
    private boolean canLockFile() {
        // For lock (10) the item must be editable and not already locked. For unlock (11) it must
        // be editable and locked by its owner. Any other action yields false. The method reads
        // mSelectItem, so the caller must set it first.
        boolean isLocking = false;
        if (mActionId == 10) {
            if (DialogItemBean.isEditable(mSelectItem)
                    && !mSelectItem.isLocking()) {
                isLocking = true;
            }
        } else if (mActionId == 11) {
            if (DialogItemBean.isEditable(mSelectItem)
                    && mSelectItem.isOwnerLocking()) {
                isLocking = true;
            }
        }
        return isLocking;
    }

    /**
     * Success handler, also reached after a batch finishes with some files skipped or failed. The
     * listener receives result before any message appears; for a batch this is the last file's
     * code.
     */
    final Runnable run_send_procFinished = new Runnable() {
        public void run() {
            upType = "1";
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            if (mThreadEndListener != null) {
                mThreadEndListener.onThreadEndListener(result);
            }
            // For lock or unlock, any collected failure names produce an alert listing them;
            // otherwise a success toast appears.
            if (mActionId == 10
                    || mActionId == 11) {
                if (strLockFaildName.length() > 0) {
                    StringBuffer message = new StringBuffer();
                    message.append(ResouceValue.filesLockError(mContext,
                            mActionId));
                    message.append("\n" + strLockFaildName);
                    alertconfDialog(message.toString(), false);
                } else {
                    Toast.makeText(mContext,
                            ResouceValue.fileLockSuccess(mActionId),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // For other actions only the favorites pass fills errFileMap. An empty map means
                // every upload succeeded, and a non-empty one holds only KEY_EXSIT, which becomes
                // an alert offering overwrite.
                if (errFileMap == null || errFileMap.size() == 0) {
                    // all ok
                } else {
                    StringBuffer sbMsg = errFileMap.get(KEY_EXSIT);
                    String strMessage = ResouceValue.confOverWriteMsg(mContext, sbMsg.toString());
                    alertconfDialog(strMessage, true);
                }
            }
        }
    };

    /**
     * Error handler for rename, favorites and file-info changes. It maps specific status codes to
     * messages and sends all others to comErrorToast with the action code.
     */
    final Runnable run_send_procErrFinished = new Runnable() {
        public void run() {
            upType = "1";
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            switch (result) {
                case 404:
                    Toast.makeText(mContext,
                            ResouceValue.fileNotFound(mContext, false),
                            Toast.LENGTH_LONG).show();
                    break;
                case 409:
                    // The meaning of 409 depends on the action: a name clash for rename, a lock
                    // held by someone else for lock, and a server error for unlock.
                    if (mActionId == 1) {
                        Toast.makeText(mContext, ResouceValue.fileExisted(),
                                Toast.LENGTH_LONG).show();
                    } else if (mActionId == 10) {
                        // Lock type and holder name were copied into mSelectItem from the 409
                        // response in ChangeFileInfoThread, which happens only when a single file
                        // was processed. The redo hint is added only when the lock type is false.
                        String resMsg = ResouceValue.filesLock409(mContext,
                                mSelectItem.isLockType(),
                                mSelectItem.getLockUserName());
                        if (!mSelectItem.isLockType()) {
                            resMsg += ResouceValue.redo(mContext);
                        }
                        Toast.makeText(mContext, resMsg, Toast.LENGTH_LONG)
                                .show();

                        // Only this lock-conflict path notifies the listener on error; the other
                        // error cases leave it uncalled.
                        if (mThreadEndListener != null) {
                            mThreadEndListener
                                    .onThreadEndListener(result);
                        }
                    } else if (mActionId == 11) {
                        Toast.makeText(mContext,
                                ResouceValue.serverError(mActionId),
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case 507:
                    Toast.makeText(
                            mContext,
                            ResouceValue.uploadOversize(mContext),
                            Toast.LENGTH_LONG).show();
                    break;
                case 4093:
                    Toast.makeText(mContext, ResouceValue.copyingConflict(mContext, false), Toast.LENGTH_LONG).show();
                    break;
                case 4092:
                    Toast.makeText(mContext, ResouceValue.copyingConflict(mContext, false, mActionId), Toast.LENGTH_LONG).show();
                    break;
                default:
                    CommShowDialog dialog = new CommShowDialog(mContext);
                    dialog.comErrorToast(result, mActionId);
                    break;
            }
        }
    };

    /**
     * Opens a name-input dialog prefilled with "NewFolder". Confirming starts CreateFolderThread
     * for the new path and closes the input dialog.
     */
    public void commCreateFolder(final String folderPath) {

        final CommShowDialog dialog = new CommShowDialog(mContext);
        final AlertDialog inputDialog = dialog.fnInputDialog(
                "NewFolder",
                CommShowDialog.AlertShowId.NEW_FOLDER);

        dialog.setOnDialogConfListener(new CommShowDialog.OnDialogConfListener() {

            public void OnClickListener(String fileName, boolean isFName, TextView txtErrMsg) {
                if (m_dlgProg == null) {
                    m_dlgProg = CommShowDialog
                            .showProgDialog(mContext);
                }

                // For example, folderPath "/SHAREFOLDER/team" and name "docs" give
                // "/SHAREFOLDER/team/docs", which CreateFolderThread then sends as type
                // "sharefolder".
                dstFilePath = folderPath + "/" + fileName;

                new CreateFolderThread().start();

                inputDialog.dismiss();
            }

            public void OnClickListener(int pos, boolean isChecked) {
            }

            public void OnClickListener(AlertDialog alertDlg, int chkCnt) {
            }
        });
    }

    /**
     * Unlike the other operations, this one creates netSubUser on the calling thread before the
     * worker starts. alertconfDialog also calls it again to retry conflicting items in overwrite
     * mode.
     */
    public void commCreateFavorites(final List<PictureFolderStatus> mAddFileList) {

        mFilesList = mAddFileList;
        mActionId = 8;

        if (m_dlgProg == null) {
            m_dlgProg = CommShowDialog.showProgDialog(mContext);
        }
        netSubUser = new CommCoreSubUser(mContext);
        new CreateFavoritesThread().start();
    }

    /**
     * Builds the shortcut file suffix. Folders get ".folder.fvrt". Files keep the text from their
     * last dot, so "report.pdf" gives ".pdf.fvrt" and "a.tar.gz" gives ".gz.fvrt". A name without
     * a dot gives ".unknown.fvrt".
     */
    private String getShortCutSuffix(String favName, boolean isFolder) {
        String strSuffixName = ".unknown" + ".fvrt";
        if (isFolder) {
            strSuffixName = ".folder" + ".fvrt";
        } else {
            int pos = favName.lastIndexOf(".");
            if (pos != -1) {
                strSuffixName = favName.substring(pos) + ".fvrt";
            }
        }

        return strSuffixName;
    }

    /**
     * Serializes the favorite as UTF-8 XML: a FavoriteInfo root holding linkType, owner, and
     * linkFullPath as CDATA, plus resourceUrl for files. If serialization throws, the method
     * returns an empty string and that empty payload is still uploaded.
     */
    private String creatFvrtXml(PictureFolderStatus addItem) {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            // <FavoriteInfo>
            serializer.startTag("", "FavoriteInfo");
            // <linkType>
            serializer.startTag("", "linkType");
            // Offline items use 2 for a folder and 3 for a file; online items use 0 for a folder
            // and 1 for a file.
            if (addItem.isOffLineMode()) {
                // 0:フォルダ 1:ファイル(ソリューション) 2:ローカルフォルダ
                serializer.text(addItem.isFolder() ? "2" : "3");
            } else {
                serializer.text(addItem.isFolder() ? "0" : "1");
            }
            // </linkType>
            serializer.endTag("", "linkType");

            // <owner>
            serializer.startTag("", "owner");
            // The owner is the current user id from preferences, not the item's owner.
            CommPreferences prefs = new CommPreferences(mContext);
            serializer.text(prefs.getUserId());
            // </owner>
            serializer.endTag("", "owner");

            // <linkFullPath>
            serializer.startTag("", "linkFullPath");
            if (addItem.isFolder()) {
                if (addItem.isOffLineMode()) {
                    // Offline folder ids get "/LOCALFOLDER" prepended so they are told apart from
                    // server paths.
                    serializer.cdsect("/LOCALFOLDER" + addItem.getFolderId());
                } else {
                    serializer.cdsect(addItem.getFolderId());
                }
            } else {
                // A file links to its parent folder path, and its own id is written separately in
                // resourceUrl below.
                serializer.cdsect(addItem.getParentFolderId());
            }
            // </linkFullPath>
            serializer.endTag("", "linkFullPath");

            if (!addItem.isFolder()) {
                // <resourceUrl>
                serializer.startTag("", "resourceUrl");
                serializer.text(addItem.getFolderId());
                // </resourceUrl>
                serializer.endTag("", "resourceUrl");
            }

            // </FavoriteInfo>
            serializer.endTag("", "FavoriteInfo");
            serializer.endDocument();

            return writer.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Chooses "sharefolder" when the path is under "/SHAREFOLDER/" and "folder" otherwise. Any
     * nonzero code goes to the folder-specific error handler, and success goes to the shared
     * finished handler.
     */
    private class CreateFolderThread extends Thread {

        @Override
        public void run() {
            netSubUser = new CommCoreSubUser(mContext);

            String strType = "folder";
            if (dstFilePath.startsWith("/SHAREFOLDER/")) {
                strType = "sharefolder";
            }

            result = netSubUser.makeFolder(
                    dstFilePath, strType);

            if (result != 0) {
                m_notify_handler
                        .post(run_create_procErrFinished);
            } else {
                m_notify_handler.post(run_send_procFinished);
            }
        }
    }

    /**
     * Uploads one shortcut per item in order. A 409 is recorded and the loop continues. Any other
     * nonzero code posts the error handler and ends the run, leaving the earlier uploads in place.
     * Only a loop that completes posts the finished handler.
     */
    private class CreateFavoritesThread extends Thread {

        @Override
        public void run() {
            // Both collections are recreated on each run, so an overwrite retry starts with no
            // leftover conflicts.
            errFileMap = new HashMap<String, StringBuffer>();
            mExsitList = new ArrayList<PictureFolderStatus>();

            DataBaseConfig dbConfig = new DataBaseConfig(mContext);
            // The cloud path is read once, before the loop, and the database is closed right away;
            // only the 410 recovery below changes it.
            String cloudPath = dbConfig.getCloudPath(3);

            dbConfig.dbClose();
            result = 0;
            for (int i = 0; i < mFilesList.size(); i++) {
                PictureFolderStatus addItem = mFilesList.get(i);

                String strShortCutSufix = getShortCutSuffix(addItem.getName(), addItem.isFolder());

                // favFName is the stored file name. sbFileName is the display line: lineBegin
                // followed by favFName with every occurrence of the suffix removed. For example,
                // the item "memo.txt" gets the suffix ".txt.fvrt" appended to
                // favoriteFileName("memo.txt").
                String favFName = ResouceValue.favoriteFileName(mContext, addItem.getName()) + strShortCutSufix;

                StringBuffer sbFileName = new StringBuffer();
                sbFileName.append(ResouceValue.lineBegin(mContext));
                sbFileName.append(favFName.replace(strShortCutSufix, ""));

                String uploadData = creatFvrtXml(addItem);
                if (addItem.isOffLineMode()) {
                    // Offline items are written locally; the last argument carries whether
                    // overwrite mode is on.
                    result = OfflineService.addOffLineFav(mContext,
                            favFName, uploadData, upType == "0");
                } else {
                    UploadFile uploadfile = new UploadFile(uploadData.getBytes());
                    result = netSubUser.sharedDivideUpload(cloudPath + favFName,
                            "0", upType, "0", uploadfile, true);

                    // On 410 the upload folder setting is reset to today-folder mode with no
                    // specified folder. The path is then recomputed from "/FOLDER/.Favorite." and
                    // the upload is retried once; the retry's code is handled like any other
                    // result.
                    if (result == 410) {
                        // 保存先消えた・・・
                        DTBean.UploadFolderTb upFolder = new DTBean.UploadFolderTb();
                        upFolder.setUpType(3);
                        upFolder.setTodayFolder(1);
                        upFolder.setSpecifiedFolderId("");
                        DataBaseConfig dbConfig1 = new DataBaseConfig(mContext);
                        dbConfig1.updateUploadFolder(upFolder);
                        dbConfig1.dbClose();

                        cloudPath = DataBaseConfig
                                .getUploadPath("/FOLDER/" + ".Favorite.");

                        result = netSubUser.sharedDivideUpload(
                                cloudPath + favFName, "0",
                                upType, "0",
                                uploadfile, true);
                    }
                }

                // The conflicting item is kept for the overwrite retry, and its display line is
                // appended under KEY_EXSIT.
                if (result == 409) {
                    mExsitList.add(addItem);
                    if (!errFileMap.containsKey(KEY_EXSIT)) {
                        errFileMap.put(KEY_EXSIT, sbFileName);
                    } else {
                        errFileMap.get(KEY_EXSIT).append(sbFileName);
                    }
                } else if (result != 0) {
                    m_notify_handler.post(run_send_procErrFinished);
                    return;
                }
            }
            m_notify_handler.post(run_send_procFinished);
        }
    }

    /**
     * Processes each file in mFilesList in turn. For lock it first fetches edit permission and
     * owner info, then filters with canLockFile, then calls changeFileInfo. A single-file run
     * stops at its first problem and posts the error handler. A multi-file run aborts only on 401
     * or 406. Files already in the requested state are skipped silently, and other failures are
     * listed for the finished handler.
     */
    private class ChangeFileInfoThread extends Thread {

        @Override
        public void run() {
            netSubUser = new CommCoreSubUser(mContext);

            result = 0;
            strLockFaildName = new StringBuffer();
            for (int i = 0; i < mFilesList.size(); i++) {
                // mSelectItem is a field, so after the loop the Runnables see the last file
                // processed, or the one that stopped the run.
                mSelectItem = mFilesList.get(i);
                CommResultInfo resultInfo;

                if (mActionId == 10) {
                    // ロック時、編集権限とオーナー情報を取得する
                    resultInfo = netSubUser
                            .getFilePermission(mSelectItem.getFolderId());
                    result = resultInfo.getResCode();
                    // The item's permission and owner are updated only when the query succeeds. A
                    // failed query keeps the old values, and result holds the failure code.
                    if (result == 0) {
                        CommFolderStatusHDP subInfo = resultInfo
                                .getFileSubInfo();
                        mSelectItem.setEditPermission(subInfo
                                .isEditPermission());
                        mSelectItem.setOwnerID(subInfo.getOwnerID());
                        mSelectItem.setOwnerName(subInfo.getOwnerName());
                    }
                }

                boolean isLocking = false;
                // The flag sent to changeFileInfo carries edit permission for action 4 and the
                // current lock state for lock or unlock.
                if (mActionId == 4) {
                    isLocking = mSelectItem.isEditPermission();

                } else if (mActionId == 10
                        || mActionId == 11) {
                    isLocking = mSelectItem.isLocking();

                    // canLockFile rejects the item here. In a single-file run, result is then
                    // either 0 or the permission-query code, and the error handler treats it
                    // through its switch.
                    if (!canLockFile()) {
                        if (mFilesList.size() == 1) {
                            // ロック・ロック解除のファイルがない場合
                            m_notify_handler.post(run_send_procErrFinished);
                            return;
                        } else {
                            // Because && binds tighter than ||, this reads as (lock and already
                            // owner-locked) or (unlock and not locked). Such files already have
                            // the requested state, so they are skipped without being reported.
                            if (mActionId == 10
                                    && mSelectItem.isOwnerLocking()
                                    || mActionId == 11
                                    && !mSelectItem.isLocking()) {
                                // 自身のロックファイルロック操作
                                // または自身のロック解除ファイルロック解除操作
                                continue;
                            }
                            strLockFaildName.append(ResouceValue.lineBegin(mContext));
                            strLockFaildName.append(mSelectItem.getDispName());
                            continue;
                        }
                    }
                }

                resultInfo = netSubUser.changeFileInfo(mSelectItem.getFolderId(),
                        mActionId, isLocking);
                result = resultInfo.getResCode();

                // In a single-file run, a lock 409 copies the lock holder details from the
                // response so the error toast can name who holds the lock.
                if (result != 0) {
                    if (mFilesList.size() == 1) {
                        if (result == 409 && mActionId == 10) {
                            CommFolderStatusHDP subInfo = resultInfo
                                    .getFileSubInfo();
                            mSelectItem.setLockType(subInfo.isLockType());
                            mSelectItem.setLockUserId(subInfo.getLockUserId());
                            mSelectItem.setLockUserName(subInfo
                                    .getLockUserName());
                        }
                        m_notify_handler.post(run_send_procErrFinished);
                        return;
                    } else {
                        // 401 and 406 abort the rest of the batch; the files already changed stay
                        // changed.
                        if (result == 401 || result == 406) {
                            m_notify_handler.post(run_send_procErrFinished);
                            return;
                        } else if (mActionId == 10
                                && mSelectItem.isOwnerLocking() || mActionId == 11
                                && !mSelectItem.isLocking()) {
                            continue; // 自身のロックファイルロック操作
                            // または自身のロック解除
                            // ファイルロック解除操作
                        }

                        strLockFaildName.append(ResouceValue.lineBegin(mContext));
                        strLockFaildName.append(mSelectItem.getDispName());
                    }
                }
            }
            m_notify_handler.post(run_send_procFinished);
        }
    }

    /**
     * Records the target and action, then opens a rename dialog prefilled with the current names.
     * Offline favorites are renamed locally and the finished handler is posted at once, with no
     * progress dialog. Online items get a destination path and a worker thread.
     */
    public void commFileRename(final List<PictureFolderStatus> listItems, final PictureFolderStatus selectItem, final String curFolderId) {
        mActionId = 1;
        folderId = selectItem.getFolderId();
        isFolder = selectItem.isFolder();

        final CommShowDialog dialog = new CommShowDialog(mContext);
        final AlertDialog inputDialog = dialog.fnInputDialog(
                selectItem.getDispName(), selectItem.getName(), CommShowDialog.AlertShowId.FILE_RENAME);

        dialog.setOnDialogConfListener(new CommShowDialog.OnDialogConfListener() {

            public void OnClickListener(String newFileName, boolean isFName, TextView txtErrMsg) {
                if (isFName) {
                    // The duplicate check runs only when isFName is true and compares exact,
                    // case-sensitive names against listItems. On a match the error text is shown
                    // and the dialog stays open.
                    for (int i = 0; i < listItems.size(); i++) {
                        if (newFileName
                                .equals(listItems.get(i).getName())) {
                            txtErrMsg.setText(ResouceValue.fileExisted());
                            isFName = false;
                            break;
                        }
                    }
                }

                if (isFName) {
                    inputDialog.dismiss();

                    if (selectItem.isOffLineMode()) {
                        OfflineService.reNameOffLineFav(mContext,
                                selectItem.getName(), newFileName);
                        m_notify_handler.post(run_send_procFinished);
                    } else {
                        if (m_dlgProg == null) {
                            m_dlgProg = CommShowDialog
                                    .showProgDialog(mContext);
                        }
                        dstFilePath = getDstFilePath(curFolderId,
                                newFileName, isFolder);
                        new fileRenameThread().start();
                    }
                }
            }

            public void OnClickListener(int pos, boolean isChecked) {
            }

            public void OnClickListener(AlertDialog alertDlg, int chkCnt) {
            }
        });
    }

    /**
     * Sends "file" or "folder" with the target id and the destination path built by
     * getDstFilePath. Any nonzero code goes to the shared error handler.
     */
    private class fileRenameThread extends Thread {

        @Override
        public void run() {
            netSubUser = new CommCoreSubUser(mContext);

            String strType = "file";
            if (isFolder) {
                strType = "folder";
            }

            result = netSubUser.renameFile(folderId, strType, dstFilePath, 1);

            if (result != 0) {
                m_notify_handler
                        .post(run_send_procErrFinished);
            } else {
                m_notify_handler.post(run_send_procFinished);
            }
        }
    }

    /**
     * The title follows the action: lock, unlock, or favorite for every other action. The
     * overwrite button appears only for a favorites conflict; every other case shows a single OK
     * that closes the alert.
     */
    private void alertconfDialog(String message, final boolean isExisted) {
        AlertDialog.Builder retDlg = new AlertDialog.Builder(mContext);

        if (mActionId == 10) {
            retDlg.setTitle(ResouceValue.popMenuLock(mContext, false));

        } else if (mActionId == 11) {
            retDlg.setTitle(ResouceValue.popMenuLock(mContext, true));

        } else {
            retDlg.setTitle(ResouceValue.popMenuFavorite(mContext));
        }

        retDlg.setMessage(message);
        if (mActionId == 8 && isExisted) {
            retDlg.setPositiveButton(ResouceValue.btnOverWrite(),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Overwrite mode stays on until either send handler resets upType
                            // after the retry ends.
                            upType = "0";

                            // restart
                            mFilesList.clear();
                            // The earlier favorites list is emptied, and only the conflicting
                            // items are resubmitted through commCreateFavorites.
                            commCreateFavorites(mExsitList);
                        }
                    });
            retDlg.setNegativeButton(ResouceValue.btnComCancel(), null);
        } else {
            retDlg.setNegativeButton(ResouceValue.btnComOK(), null);
        }
        retDlg.create().show();
    }

    /**
     * Folder paths are kept as they are. For files, the first "/FOLDER" becomes "/FILE", or
     * failing that the first "/SHAREFOLDER/" becomes "/SHAREFILE/" (the else pairs with the inner
     * if). For example, "/FOLDER/docs" and "a.txt" give "/FILE/docs/a.txt". The final replace
     * collapses doubled slashes, so "/FOLDER/" plus "x" gives "/FOLDER/x".
     */
    private String getDstFilePath(String curFolderId, String strFileName,
                                  boolean isFolder) {

        String fullPath = curFolderId;
        if (isFolder == false)
            if (curFolderId.startsWith("/FOLDER")) {
                fullPath = curFolderId.replaceFirst("/FOLDER",
                        "/FILE");
            } else {
                fullPath = curFolderId.replaceFirst("/SHAREFOLDER/",
                        "/SHAREFILE/");
            }

        return String.format("%s/%s", fullPath, strFileName).replace("//", "/");
    }

    /**
     * Builds one checkable entry per stored upload-folder row, using curItem's folder id as the
     * detail. It then shows a multi-choice dialog whose confirm button calls confUpFolderClear.
     */
    public void setUploadFolder(final PictureFolderStatus curItem) {
        final List<DialogItemBean> ufList = new ArrayList<DialogItemBean>();

        CommPreferences sharePrefs = new CommPreferences(mContext);
        DataBaseConfig dbConfig = new DataBaseConfig(mContext);
        List<DTBean.UploadFolderTb> upFolderList = dbConfig.getAllUploadFolder();
        dbConfig.dbClose();
        // Indexed by upType: 0 album, 1 memo, 2 audio, 3 favorite. A row with any other upType
        // would fall outside this array.
        String[] strItems = {ResouceValue.rootAlbum(mContext),
                ResouceValue.rootMemo(mContext, false),
                ResouceValue.rootAudio(mContext),
                ResouceValue.rootFavorite(mContext)};
        for (int i = 0; i < upFolderList.size(); i++) {
            DTBean.UploadFolderTb upFolderItem = upFolderList.get(i);
            int upType = upFolderItem.getUpType();
            // Album (0), memo (1) and audio (2) rows are left out when their feature is disabled
            // in preferences; favorite (3) is never filtered.
            if (upType == 0
                    && CommShowDialog
                    .isFuncDisable(sharePrefs.getFuncAlbum())
                    || upType == 2
                    && CommShowDialog
                    .isFuncDisable(sharePrefs.getFuncRecord())
                    || upType == 1
                    && CommShowDialog.isFuncDisable(sharePrefs
                    .getFuncMemo())) {
                // 機能無効！
            } else {
                DialogItemBean ufItem = new DialogItemBean();
                ufItem.setIndex(upType);
                ufItem.setItemName(strItems[upType]);
                ufItem.setItemDetail(curItem.getFolderId());
                ufList.add(ufItem);
            }
        }

        final CommShowDialog dialog = new CommShowDialog(mContext);
        dialog.clearDefaultDialog(false, ufList, ResouceValue.dlgTitleUpFolder(mContext, curItem.getDispName()));

        dialog.setOnDialogConfListener(new CommShowDialog.OnDialogConfListener() {

            public void OnClickListener(AlertDialog alertDlg, int chkCnt) {
                confUpFolderClear(alertDlg, chkCnt, ufList);
            }

            public void OnClickListener(int pos, boolean isChecked) {
            }

            public void OnClickListener(String fileName, boolean isFName, TextView txtErrMsg) {
            }
        });
    }

    /**
     * With at least one box checked, every checked type is saved at once as a fixed folder, with
     * today-folder set to 0 and the chosen folder id. The confirmation that follows cannot undo
     * these writes. With nothing checked, a prompt appears and the selection dialog stays open.
     */
    private void confUpFolderClear(final AlertDialog alertDlg, int checkCnt, List<DialogItemBean> ufList) {

        AlertDialog.Builder dBuilder = new AlertDialog.Builder(mContext);
        dBuilder.setTitle(ResouceValue.confrimTitle());
        if (checkCnt != 0) {
            for (int i = 0; i < ufList.size(); i++) {
                DialogItemBean item = ufList.get(i);
                if (item.isChecked()) {

                    DTBean.UploadFolderTb upFolder = new DTBean.UploadFolderTb();
                    upFolder.setUpType(item.getIndex());
                    upFolder.setTodayFolder(0);
                    upFolder.setSpecifiedFolderId(item.getItemDetail());

                    DataBaseConfig dbConfig = new DataBaseConfig(mContext);
                    dbConfig.updateUploadFolder(upFolder);
                    dbConfig.dbClose();
                }
            }
            dBuilder.setMessage(R.string.conf_set_upfolder);
            dBuilder.setPositiveButton(ResouceValue.btnComOK(),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // OK closes the selection dialog and, when a settings handler is
                            // registered, sends it message 4.
                            alertDlg.dismiss();

                            if (CommHandler.getSettingHandler() != null) {
                                CommHandler.getSettingHandler().sendEmptyMessage(4);
                            }
                        }
                    });
        } else {
            dBuilder.setMessage(R.string.conf_select_any_functions);
            dBuilder.setPositiveButton(ResouceValue.btnComOK(), null);
        }
        dBuilder.create().show();
    }
}
