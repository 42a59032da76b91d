/*
 * Downloads a selected file, PDF page image, thumbnail or shortcut from the share server or the
 * offline store into a local path, then opens it, shares it or hands it back to the caller. The
 * commFileDownLoad and commShortCutDownLoad entry points record the item and action id. Before
 * downloading they may fetch permission and lock state, or ask the user to confirm a read-only
 * open. Worker threads write the shared fields result, resultInfo and filePath, then post
 * runnables through m_notify_handler; these dismiss the progress dialog, notify the
 * OnThreadEndListener and open the file or report the error. The threads read the listener, image
 * flag and page number, so their setters must run before an entry point.
 */
package asia.proxure.keepdatatab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.chat.ChatContentListActivity;
import asia.proxure.keepdatatab.chat.ChatContentMonthActivity;
import asia.proxure.keepdatatab.chat.ChatEditActivity;
import asia.proxure.keepdatatab.db.PrefsFileType;
import asia.proxure.keepdatatab.memo.BinderListActivity;
import asia.proxure.keepdatatab.memo.BinderMemoViewActivity;
import asia.proxure.keepdatatab.pdf.PdfPageEditorView;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilesDownLoadThread {

	/**
	 * Cast to Activity in downloadThumnail and startActivity, so those paths need an Activity
	 * here.
	 */
	private Context mContext = null;

	private CommCoreSubUser netSubUser = null;

	private AppBean m_bean = null;

	/**
	 * Action id from the caller: 5 shares the file, 17 views it by MIME type, 0 and 12 are display
	 * actions, and 12 also takes the permission path and request code 5.
	 */
	private int mActionId = 0;

	/**
	 * Set by each entry point and read by every worker thread and finish runnable.
	 */
	private PictureFolderStatus mSelectItem = null;

	/**
	 * Set only by the three-argument commFileDownLoad and never reset, so a later two-argument
	 * call reuses the last value.
	 */
	private boolean mIsThumnail = false;

	/**
	 * Local target path. It is deleted by the error runnable and the open failures, and opened or
	 * returned on success.
	 */
	private String filePath = "";
	private String fileName = "";
	/**
	 * Server resource id for the request; downloadFile may prefix it with /PDF or /SHAREPDF for a
	 * page image.
	 */
	private String folderId = "";

	/**
	 * Used for the storage check, the server request and the progress percentage;
	 * DownloadServerReadThread sets it to 0 for page requests.
	 */
	private long fileSize = 0;

	/**
	 * Each stage creates this only when null, and each finish runnable dismisses and nulls it, so
	 * the next stage shows its own dialog.
	 */
	private ProgressDialog m_dlgProg = null;

	/**
	 * Created without a looper argument, so it binds to the constructing thread's looper; this
	 * object must be built on the UI thread for posted runnables to update views.
	 */
	private final Handler m_notify_handler = new Handler();

	/**
	 * Written by a worker thread and read by the runnable it posts; 0 means success.
	 */
	private int result = 0;
	private CommResultInfo resultInfo = null;

	/**
	 * Captured in downloadThumnail; the smaller side becomes the square thumbnail size.
	 */
	private int terminalHeight = 0;
	private int terminalWidth = 0;

	private int fromListId = ConstUtils.FOLDER_LIST_ID;

	/**
	 * When true, success returns the path to the listener instead of opening the file, and some
	 * error toasts are suppressed for page images.
	 */
	private boolean imageFile = false;

	/**
	 * A value above 0 downloads that PDF page as a JPEG instead of the whole file.
	 */
	private int pdfpageno = 0;

	private OnThreadEndListener mThreadEndListener = null;

	/**
	 * The path overload is called only on image success; the result-info overload covers errors,
	 * shortcuts and a cancelled read-only prompt.
	 */
	public interface OnThreadEndListener {
		public void onThreadEndListener(int result, String memoPath);

		public void onThreadEndListener(CommResultInfo resultInfo);
	}

	public FilesDownLoadThread(Context context, AppBean appBean) {
		mContext = context;
		m_bean = appBean;
		netSubUser = new CommCoreSubUser(context);
	}

	public void setFromListId(int id) {
		fromListId = id;
	}

	public void setImageFile(boolean isImageFile) {
		imageFile = isImageFile;
	}

	public void setPdfPageNo(int pageno) {
		pdfpageno = pageno;
	}

	public void setThreadEndListener(OnThreadEndListener listener) {
		mThreadEndListener = listener;
	}

	public void commFileDownLoad(PictureFolderStatus selectItem, int actionId, boolean isThumnail) {
		mIsThumnail = isThumnail;
		commFileDownLoad(selectItem, actionId);
	}

	/**
	 * The path is the temp dir plus the item name, checked with isInsideFolder before any request.
	 * For example, a name like "../x" resolves outside the temp dir, so only a toast is shown.
	 */
	private void downloadThumnail() {
		WindowManager wm = ((Activity) mContext).getWindowManager();
		Display d = wm.getDefaultDisplay();
		terminalHeight = d.getHeight();
		terminalWidth = d.getWidth();

		folderId = mSelectItem.getFolderId();
		filePath = m_bean.getPathTemp() + "/" + mSelectItem.getName();

		if (!isInsideFolder(m_bean.getPathTemp(), filePath)) {
			Toast.makeText(mContext, ResouceValue.unSupportFile(), Toast.LENGTH_LONG).show();
			return;
		}

		// The cancel flag is static and shared, so it is cleared here; otherwise a cancel left
		// over from an earlier download could stop this one.
		CommCoreSubUser.isCancelFlg = false;
		if (m_dlgProg == null) {
			CommShowDialog dialog = new CommShowDialog(mContext);
			m_dlgProg = dialog.showProgDialog(0, mSelectItem.isOffLineMode());
		}
		new DownloadThumnailThread().start();
	}

	/**
	 * Items named "*.unknown.fvrt" are ignored unless the action id is 9. The result reaches the
	 * listener through run_procDownloadSCFinished, and nothing is opened.
	 */
	public void commShortCutDownLoad(PictureFolderStatus selectItem, int actionId) {
		mActionId = actionId;
		mSelectItem = selectItem;

		if (mActionId != 9
				&& selectItem.getName().endsWith(".unknown.fvrt")) {
			return;
		}

		CommCoreSubUser.isCancelFlg = false;
		if (m_dlgProg == null) {
			m_dlgProg = CommShowDialog.showProgDialog(mContext);
		}
		new DownloadShortCutThread().start();
	}

	/**
	 * The permission thread's finish runnable then calls downloadThumnail or downloadFile.
	 */
	private void getFilePermission() {
		if (m_dlgProg == null) {
			m_dlgProg = CommShowDialog.showProgDialog(mContext);
		}
		new GetFilePermissionThread().start();
	}

	/**
	 * Branches are checked in this order. A local item opens in place with no download; action 12
	 * with a lock-open item fetches permission first; a read-only case asks for confirmation;
	 * anything else downloads directly.
	 */
	public void commFileDownLoad(PictureFolderStatus selectItem, int actionId) {
		mActionId = actionId;
		mSelectItem = selectItem;

		if (selectItem.isLocal()) {
			fileName = selectItem.getName();
			filePath = selectItem.getFullPath();
			openFile();
		}
		else if (mActionId == 12
				&& DialogItemBean.isLockOpen(mSelectItem, true)) {
			getFilePermission();
		}
		else if (isReadOnlyOpen()) {
			String errReasonMsg = "";
			if (mSelectItem.isCopySrcFile()) {
				errReasonMsg = ResouceValue.copyingFile(mContext);
			}
			else {
				errReasonMsg = ResouceValue.filesLock409(mContext, true,
						mSelectItem.getLockUserName());
			}

			CommShowDialog dialog = new CommShowDialog(mContext);
			dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
				@Override
				public void OnClickListener(int DialogId) {
					// Id 2 cancels: image callers get code 8 so they stop waiting. Any other id
					// proceeds with a read-only download.
					if (DialogId == 2) {
						if (imageFile && mThreadEndListener != null) {
							resultInfo = new CommResultInfo();
							resultInfo.setResCode(8);
							mThreadEndListener.onThreadEndListener(resultInfo);
						}
					}
					else {
						if (mIsThumnail) {
							downloadThumnail();
						}
						else {
							downloadFile();
						}
					}
				}
			});
			dialog.readOnlyConfirm(errReasonMsg);
		}
		else {
			if (mIsThumnail) {
				downloadThumnail();
			}
			else {
				downloadFile();
			}
		}
	}



	/**
	 * Only actions 0 and 12 count as display actions and are filtered by file type. A display of
	 * an unsupported file does nothing at all, with no message.
	 */
	private void downloadFile() {
		boolean isDispAction = false;
		if (mActionId == 0
				|| mActionId == 12) {
			isDispAction = true;
		}

		// Non-display actions always download; display actions need a supported file, a binder
		// memo or a chat item.
		if (!isDispAction
				|| FileTypeAnalyzer.isSupportFile(mSelectItem.getName())
				|| FileTypeAnalyzer.isBinderMemo(mSelectItem.getFullPath())
				|| mSelectItem.getFolderId().startsWith("/CHATPLAIN")) {
			CommPreferences sharePrefs = new CommPreferences(mContext);
			String newName = "";
			String suffix = "";

			// The built-in PDF page editor is used only for a display action with no page number,
			// the viewer preference on, a PDF name, online mode and a non-chat id; all other cases
			// download here.
			if (!isDispAction
					|| pdfpageno != 0
					|| !sharePrefs.isPdfViewer()
					|| !FileTypeAnalyzer.isPdf(mSelectItem.getName())
					|| mSelectItem.isOffLineMode()
					|| mSelectItem.getFolderId().startsWith("/CHATPLAIN")) {
				suffix = getSuffix(mSelectItem.getName(), mSelectItem.getFolderId());
				fileName = mSelectItem.getName();
				folderId = mSelectItem.getFolderId();
				fileSize = mSelectItem.getFileSize4Req();
				String baseDir = "";
				
				// Shared files go into a folder named by the current hour under the send path, for
				// example ".../2024010215/name" as shaped by yyyyMMddHH.
				if (mActionId == 5) {
					baseDir = m_bean.getPathSend() + "/"
							+ Utility.getDateStr("yyyyMMddHH");
					filePath = baseDir + "/" + fileName;
				}
				else if (sharePrefs.useCache() && !mSelectItem.isOffLineMode()) {
					newName = folderId;
					if (folderId.startsWith("/FILE")) {
						newName = folderId.replaceFirst("/FILE", "");
					}
					else if (folderId.startsWith("/SHAREFILE/")) {
						newName = folderId.replaceFirst("/SHAREFILE/", "/");
					}
					else if (folderId.startsWith("/MEMOFILE")) {
						newName = folderId.replaceFirst("/MEMOFILE", "");
					}
					else if (folderId.startsWith("/CHATPLAIN")) {
						newName = folderId.replaceFirst("/CHATPLAIN", "/");
					}
					baseDir = m_bean.getPathCacheFile();
					filePath = m_bean.getPathCacheFile() + newName + suffix;
				}
				else {
					baseDir = m_bean.getPathTemp();
					// Memo and chat downloads are named by the current millisecond time rather
					// than the item name.
					if (folderId.startsWith("/MEMOFILE")
							|| folderId.startsWith("/CHATPLAIN")) {
						filePath = m_bean.getPathTemp()
								+ "/" + String.valueOf(System.currentTimeMillis());
					}
					else {
						filePath = m_bean.getPathTemp() + "/" + fileName;
					}
				}

				// Page requests rename the target by replacing the last suffix. For example,
				// "r.pdf" with page 3 becomes "r-3.jpg" in both fileName and filePath.
				if (pdfpageno > 0 && !mSelectItem.isOffLineMode()) {
					if (folderId.startsWith("/SHAREFILE/")) {
						folderId = "/SHAREPDF" + folderId;
					}
					else {
						folderId = "/PDF" + folderId;
					}
					fileName = replaceLast(fileName, suffix,
							"-" + String.valueOf(pdfpageno) + ".jpg");
					filePath = replaceLast(filePath, suffix,
							"-" + String.valueOf(pdfpageno) + ".jpg");
				}

				// Every computed path must resolve under its base dir; otherwise nothing is
				// downloaded and the dialog is never created.
				if (!isInsideFolder(baseDir, filePath)) {
					Toast.makeText(mContext, ResouceValue.unSupportFile(), Toast.LENGTH_LONG).show();
					return;
				}

				CommCoreSubUser.isCancelFlg = false;
				// Page downloads show a plain dialog; whole files register mDownProHandler and
				// show a percentage dialog.
				if (m_dlgProg == null) {
					if (pdfpageno > 0) {
						m_dlgProg = CommShowDialog.showProgDialog(mContext);
					}
					else {
						CommHandler.setProgressHandler(mDownProHandler);
						CommShowDialog dialog = new CommShowDialog(mContext);
						m_dlgProg = dialog.showProgDialog(1, mSelectItem.isOffLineMode());
					}
				}
				new DownloadServerReadThread().start();
			}
			else {
				// The editor receives the whole item and loads it itself, so nothing is downloaded
				// here.
				Intent intent = new Intent(mContext, PdfPageEditorView.class);
				intent.putExtra("ACTION_ID", mActionId);
				intent.putExtra("PDF_FILEINFO", mSelectItem);
				startActivity(intent, false);
			}
		}
	}

	/**
	 * Percent = downloaded bytes / fileSize × 100, for example 250000 of 1000000 gives 25. It is
	 * skipped when fileSize is 0, which is always the case for page requests.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mDownProHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (m_dlgProg != null && fileSize != 0) {

				m_dlgProg
						.setProgress((int) ((CommCoreSubUser.downLoadedsize / (float) fileSize) * 100.0F));
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Offline items come from the offline favorites store, others from the server; any nonzero
	 * code goes to the error runnable.
	 */
	private class DownloadShortCutThread extends Thread {
		public void run() {
			result = 0;

			if (mSelectItem.isOffLineMode()) {
				resultInfo = OfflineService.downOffLineFav(mContext, mSelectItem.getFolderId());
			}
			else {
				resultInfo = netSubUser.sharedDownShortCut(mSelectItem.getFolderId(),
						mSelectItem.getFileSize4Req(), mSelectItem.getOwnerID());
			}

			result = resultInfo.getResCode();

			if (result != 0) {
				m_notify_handler.post(run_procDownloadErrFinished);
			}
			else {
				m_notify_handler.post(run_procDownloadSCFinished);
			}
		}
	}

	/**
	 * Storage space is checked against the item size first. Ids starting with /LOCALFOLDER are
	 * copied from the offline store; others request a resize×resize thumbnail.
	 */
	private class DownloadThumnailThread extends Thread {
		public void run() {

			result = Utility.sdCarsStatus(mSelectItem.getFileSize4Req());

			if (result != 0) {
				m_notify_handler.post(run_procDownloadErrFinished);
				return;
			}

			int resize = Math.min(terminalWidth, terminalHeight);
			result = 0;

			if (folderId.startsWith("/LOCALFOLDER")) {
				result = OfflineService.downOffLineFile(mContext, folderId, filePath,
						mSelectItem.getParentFolderId());
			}
			else {
				result = netSubUser.downThumbnail(folderId, filePath, resize, resize);
			}

			if (result != 0) {
				m_notify_handler.post(run_procDownloadErrFinished);
			}
			else {
				m_notify_handler.post(run_procDownloadFinished);
			}
		}
	}

	private class DownloadServerReadThread extends Thread {
		public void run() {

			result = Utility.sdCarsStatus(fileSize);

			if (result != 0) {
				m_notify_handler.post(run_procDownloadErrFinished);
				return;
			}

			String resourcename = folderId;
			// The page number travels as a query on the id, and the size passed on is 0, which
			// also disables the percentage update.
			if (pdfpageno > 0) {
				resourcename += "?pageno=" + String.valueOf(pdfpageno);
				fileSize = 0;
			}

			result = 0;

			if (resourcename.startsWith("/LOCALFOLDER")) {
				result = OfflineService.downOffLineFile(mContext, resourcename,
						filePath, mSelectItem.getParentFolderId());
			}
			else {
				result = netSubUser.sharedDivideDown(resourcename, filePath, fileName,
						fileSize, mSelectItem.getTimeStamp(), 5);
			}

			if (result != 0) {
				m_notify_handler.post(run_procDownloadErrFinished);
			}
			else {
				m_notify_handler.post(run_procDownloadFinished);
			}
		}
	}

	/**
	 * Resets the static downloaded-byte counter along with the dialog so the next progress starts
	 * from zero.
	 */
	final Runnable run_procDownloadSCFinished = new Runnable() {
		public void run() {

			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
				CommCoreSubUser.downLoadedsize = 0;
			}

			if (mThreadEndListener != null) {
				mThreadEndListener.onThreadEndListener(resultInfo);
			}
		}
	};

	/**
	 * Image callers get the path and open it themselves; all others go through openFile.
	 */
	final Runnable run_procDownloadFinished = new Runnable() {
		public void run() {

			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
				CommCoreSubUser.downLoadedsize = 0;
			}

			if (imageFile) {
				if (mThreadEndListener != null) {
					mThreadEndListener.onThreadEndListener(0, filePath);
				}
			}
			else {
				openFile();
			}
		}
	};

	/**
	 * Creates resultInfo when no stage set it, so the listener always gets an object carrying the
	 * current code.
	 */
	final Runnable run_procDownloadErrFinished = new Runnable() {
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
				CommCoreSubUser.downLoadedsize = 0;
			}

			if (resultInfo == null) {
				resultInfo = new CommResultInfo();
			}
			resultInfo.setResCode(result);

			// Offline code 17 keeps the local file and shows no message; only image callers are
			// told.
			if (mSelectItem.isOffLineMode() && result == 17) {
				if (imageFile) {
					if (mThreadEndListener != null) {
						mThreadEndListener.onThreadEndListener(resultInfo);
					}
				}
				return;
			}

			Utility.deleteFile(filePath);
			if (mThreadEndListener != null) {
				mThreadEndListener.onThreadEndListener(resultInfo);
			}

			// Code 8 ends here with no message, after the partial file is deleted and the listener
			// is told.
			if (result == 8) {
				return;
			}

			switch (result) {
				case 13:
					Toast.makeText(mContext, ResouceValue.sdOversize(),
							Toast.LENGTH_LONG).show();
					break;

				case 14:
					Toast.makeText(mContext, ResouceValue.sdUnmounted(), Toast.LENGTH_LONG)
							.show();
					break;

				case 15:
					Toast.makeText(mContext, ResouceValue.invalidShortcut(),
							Toast.LENGTH_LONG).show();
					break;

				case 16:
					Toast.makeText(mContext, ResouceValue.otheruserShortcut(),
							Toast.LENGTH_LONG).show();
					break;

				// For codes 404, 409 and the default case, page-image downloads stay silent
				// because the caller handles the listener result.
				case 404:
					if (!(imageFile && pdfpageno > 0)) {
						Toast.makeText(mContext,
								ResouceValue.fileNotFound(mContext, false), Toast.LENGTH_LONG).show();
					}
					break;

				case 409:
					if (!(imageFile && pdfpageno > 0)) {
						Toast.makeText(mContext, ResouceValue.fileChanged(imageFile),
								Toast.LENGTH_LONG).show();
					}
					break;

				case 4093:
					Toast.makeText(mContext,
							ResouceValue.copyingConflict(mContext, false),
							Toast.LENGTH_LONG).show();
					break;

				case 18:
					Toast.makeText(mContext, ResouceValue.folderNotFound(),
							Toast.LENGTH_LONG).show();
					break;

				default:
					if (!(imageFile && pdfpageno > 0)) {
						CommShowDialog dialog = new CommShowDialog(mContext);
						dialog.comErrorToast(result);
					}
			}
		}
	};

	/**
	 * Code 401 signs the user out; 404 and 4093 have their own toasts; every other code shows the
	 * permission message.
	 */
	final Runnable run_procGetFilePermissionErrFinished = new Runnable() {
		@Override
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			if (result == 401) {
				LoginView.doSignOut(mContext, 2);
			}
			else if (result == 404) {
				Toast.makeText(mContext, ResouceValue.fileNotFound(mContext, false),
						Toast.LENGTH_LONG).show();
			}
			else if (result == 4093) {
				Toast.makeText(mContext, ResouceValue.copyingConflict(mContext, false), Toast.LENGTH_LONG)
						.show();
			}
			else {
				Toast.makeText(mContext, ResouceValue.getPermision(), Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	/**
	 * Runs after a successful permission fetch or a confirmed lock dialog; the next stage shows a
	 * new dialog because this one is nulled first.
	 */
	final Runnable run_procGetFilePermissionFinished = new Runnable() {
		@Override
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			if (mIsThumnail) {
				downloadThumnail();
			}
			else {
				downloadFile();
			}
		}
	};

	/**
	 * 4093 shows a toast; 409 and 4092 offer a read-only open; anything else shows a server error.
	 * For 4092 the item is marked as a COPY action before asking.
	 */
	final Runnable run_procFileLockErrFinished = new Runnable() {
		@Override
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			if (result == 4093) {
				Toast.makeText(mContext, ResouceValue.copyingConflict(mContext, false), Toast.LENGTH_LONG).show();
			}
			else if (result == 409
					|| result == 4092) {
				String errReasonMsg = "";
				if (result == 409) {
					// For 409, the lock holder and lock type come from the info returned by
					// changeFileInfo.
					CommFolderStatusHDP lockInfo = resultInfo.getFileSubInfo();
					errReasonMsg = ResouceValue.filesLock409(mContext,
							lockInfo.isLockType(), lockInfo.getLockUserName());
				}
				else {
					errReasonMsg = ResouceValue.copyingConflict(mContext,
							false, 10);
					mSelectItem.setActionType("COPY");
					mSelectItem.setActionFileType("0");
				}

				CommShowDialog dialog = new CommShowDialog(mContext);
				dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
					@Override
					public void OnClickListener(int DialogId) {
						if (DialogId == 2) {
							if (imageFile && mThreadEndListener != null) {
								resultInfo = new CommResultInfo();
								resultInfo.setResCode(8);
								mThreadEndListener.onThreadEndListener(resultInfo);
							}
						}
						else {
							m_notify_handler.post(run_procGetFilePermissionFinished);
						}
					}
				});
				dialog.readOnlyConfirm(errReasonMsg);
			}
			else {
				Toast.makeText(mContext,
						ResouceValue.serverError(10), Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	/**
	 * Copies edit permission and owner into the item. Users who may edit and are not read-only
	 * then call changeFileInfo with 10 and the item's locking state.
	 */
	private class GetFilePermissionThread extends Thread {
		@Override
		public void run() {
			result = 0;

			resultInfo = netSubUser.getFilePermission(mSelectItem.getFolderId());

			result = resultInfo.getResCode();

			if (result == 0) {
				CommFolderStatusHDP subInfo = resultInfo.getFileSubInfo();
				mSelectItem.setEditPermission(subInfo.isEditPermission());
				mSelectItem.setOwnerID(subInfo.getOwnerID());
				mSelectItem.setOwnerName(subInfo.getOwnerName());
				
				boolean toLock = false;
				if ((mSelectItem.isOwner() || mSelectItem.isEditPermission())
						&& !mSelectItem.isReadOnlyUser()) {
					resultInfo = netSubUser.changeFileInfo(mSelectItem.getFolderId(),
							10, mSelectItem.isLocking());
					if (resultInfo.getResCode() != 0) {
						result = resultInfo.getResCode();
						// On 409 the lock details are stored in the item; if the item then reports
						// isOwnerLocking, the failure is ignored and the download continues.
						if (result == 409) {
							CommFolderStatusHDP lockInfo = resultInfo.getFileSubInfo();
							mSelectItem.setLockType(lockInfo.isLockType());
							mSelectItem.setLockUserId(lockInfo.getLockUserId());
							mSelectItem.setLockUserName(lockInfo.getLockUserName());

							if (mSelectItem.isOwnerLocking()) {
								toLock = true;
							}
						}

						if (!toLock) {
							m_notify_handler.post(run_procFileLockErrFinished);
							return;
						}
					}
				}

				m_notify_handler.post(run_procGetFilePermissionFinished);
			}
			else {
				m_notify_handler.post(run_procGetFilePermissionErrFinished);
			}
		}
	}

	private void openFile() {
		String encodePath = Utility.pathUrlEncode(filePath);
		Uri uri = Uri.parse("file://" + encodePath);

		if (mActionId == 5) {
			LoginOtherAppLink.setComponentEnabled(mContext, false);

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Send File");
			String strType = FileTypeAnalyzer.getMimeType(filePath);
			shareIntent.setType(strType);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

			mContext.startActivity(Intent.createChooser(shareIntent,
					ResouceValue.selectAppTitle(mContext, true)));
		}
		else if (mActionId == 17) {
			String strType = FileTypeAnalyzer.getMimeTypeByView(filePath);
			if (strType != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, strType);
				startTargetActivity(intent);
			}
			else {
				Utility.deleteFile(filePath);
				Toast.makeText(mContext, ResouceValue.unSupportFile(), Toast.LENGTH_LONG)
						.show();
			}
		}
		else {
			displaySupportFile(uri);
		}
	}

	/**
	 * Checked in order: audio by name, video by path, chat, binder memo, text, HTML, then other
	 * supported types through external apps. Any exception deletes the file and shows the
	 * unsupported message.
	 */
	private void displaySupportFile(Uri uri) {
		try {
			if (FileTypeAnalyzer.isAudio(fileName)) {
				Intent intent = new Intent(mContext, AudioPlayer.class);
				intent.putExtra("TITLE", fileName);
				intent.putExtra("PATH", filePath);
				startActivity(intent, false);
			}
			else if (FileTypeAnalyzer.isVideo(filePath)) {
				Intent intent = new Intent(mContext, VideoPlayerActivity.class);
				intent.putExtra("FILE_PATH", filePath);
				intent.putExtra("FILE_NAME", fileName);
				startActivity(intent, false);
			}

			else {
				// The whole chat file is read as UTF-8 text and passed as an extra. The screen
				// chosen depends on the static clickFlag fields; if neither matches, nothing
				// opens.
				if (mSelectItem.getFolderId().startsWith("/CHATPLAIN")) {
					String dataXML = "";
					FileInputStream inputStream = new FileInputStream(filePath);
					InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
					int ch;
					while ((ch = isr.read()) != -1) {
						dataXML += (char) ch;
					}
					isr.close();

					if (ChatContentMonthActivity.clickFlag == 1 || ChatContentListActivity.clickFlag == 1) {
						Intent intent = new Intent(mContext, ChatEditActivity.class);
						intent.putExtra("ownerName", mSelectItem.getOwnerName());
						intent.putExtra("fileText", dataXML);
						intent.putExtra("OPEN_MODE", 4);
						intent.putExtra("FILE_NAME", fileName);
						intent.putExtra("PERMISSION", mSelectItem.isEditPermission());
						startActivity(intent, false);
					}
					else if (ChatContentListActivity.clickFlag == 0) {
						Intent intent = new Intent(mContext, ShareFolderView.class);
						intent.putExtra("OPEN_MODE", 3);
						startActivity(intent, false);
					}
				}
				else {
					// indexOf of 0 means the full path begins with "/.MEMO./".
					if (mSelectItem.getFullPath().indexOf("/.MEMO./") == 0) {
						Intent intent = new Intent(mContext, BinderMemoViewActivity.class);
						// Editable items open with mode 2, others with mode 4, the same rule as
						// the text branch.
						if (DialogItemBean.isEditable(mSelectItem)) {
							intent.putExtra("OPEN_MODE", 2);
						}
						else {
							intent.putExtra("OPEN_MODE", 4);
						}
						intent.putExtra("FROM_LIST_ID", fromListId);
						intent.putExtra("FILE_NAME", fileName);
						intent.putExtra("LOCAL_PATH", filePath);
						intent.putExtra("FOLDERID", folderId);
						intent.putExtra("TIMESTAMP", mSelectItem.getTimeStamp());
						intent.putExtra("PERMISSION", mSelectItem.isEditPermission());
						intent.putExtra("PARENT_FOLDER", mSelectItem.getParentFolderId());
						// Only when launched from the binder list, the viewer gets that list's
						// handler through a static field.
						if (mContext.getClass().getName() != null
								&& mContext.getClass().getName().equals(
										"asia.proxure.keepdatatab.memo.BinderListActivity")) {
							BinderMemoViewActivity.refreshHandler = ((BinderListActivity) mContext).handler;
						}
						startActivity(intent, false);
					}
					else if (FileTypeAnalyzer.isText(filePath)) {
						Intent intent = new Intent(mContext, MemoView.class);
						if (DialogItemBean.isEditable(mSelectItem)) {
							intent.putExtra("OPEN_MODE", 2);
						}
						else {
							intent.putExtra("OPEN_MODE", 4);
						}
						intent.putExtra("FROM_LIST_ID", fromListId);
						intent.putExtra("FILE_NAME", fileName);
						intent.putExtra("LOCAL_PATH", filePath);
						intent.putExtra("FOLDERID", folderId);
						intent.putExtra("TIMESTAMP", mSelectItem.getTimeStamp());
						intent.putExtra("PERMISSION", mSelectItem.isEditPermission());
						intent.putExtra("PARENT_FOLDER", mSelectItem.getParentFolderId());
						startActivity(intent, false);
					}
					else if (FileTypeAnalyzer.isHtml(fileName) || FileTypeAnalyzer.isEHtml(fileName)) {
						Intent intent = new Intent(mContext, HelpView.class);
						intent.putExtra("TITLE_NAME", fileName);

						if (FileTypeAnalyzer.isEHtml(fileName)) {
							intent.putExtra("LOAD_URL", filePath);
						}
						else {
							intent.putExtra("LOAD_URL", "file://" + filePath);
						}
						startActivity(intent, false);
					}
					else if (FileTypeAnalyzer.isSupportPlus(fileName)) {
						String strType = FileTypeAnalyzer.getMimeTypeByView(filePath);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, strType);
						startTargetActivity(intent);
					}
				}
			}
		}
		catch (Exception ex) {
			Utility.deleteFile(filePath);
			Toast.makeText(mContext, ResouceValue.unSupportFile(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Replaces only the last occurrence and returns text unchanged when suffix is absent. For
	 * example ("a.pdf.pdf", ".pdf", "-2.jpg") gives "a.pdf-2.jpg". An empty suffix matches at the
	 * end, so "memo" becomes "memo-2.jpg".
	 */
	private static String replaceLast(String text, String suffix, String replacement) {
		int point = text.lastIndexOf(suffix);
		if (point == -1) {
			return text;
		}
		return text.substring(0, point) + replacement + text.substring(point + suffix.length());
	}

	/**
	 * When linking other apps is off, one preference pins a fixed package, two provider codes
	 * allow only DocuWorks files, and every other case refuses the file. Then no matching app
	 * deletes the file, one app opens directly, and several show a picker.
	 */
	private void startTargetActivity(Intent intent) {
		CommPreferences sharePrefs = new CommPreferences(mContext);
		if (!sharePrefs.toLinkOtherApp()) {
			if (sharePrefs.toLinkKingSoft()) {
				intent.setPackage("jp.kingsoft.officesmartbiz");
			}
			else if (AppCommon.PROVIDE_CODE == AppCommon.PrivideId.INET 
					|| AppCommon.PROVIDE_CODE == AppCommon.PrivideId.DENSAN) {
				if (!FileTypeAnalyzer.isDocuWorks(filePath)) {
					Utility.deleteFile(filePath);
					Toast.makeText(mContext, ResouceValue.unSupportFile(), Toast.LENGTH_LONG).show();
					
					return;
				}
			}
			else {
				Utility.deleteFile(filePath);
				Toast.makeText(mContext, ResouceValue.unSupportFile(), Toast.LENGTH_LONG).show();
				
				return;
			}
		}

		LoginOtherAppLink.setComponentEnabled(mContext, false);

		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> targetList = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		if (targetList == null || targetList.size() == 0) {
			Utility.deleteFile(filePath);
			Toast.makeText(mContext, ResouceValue.unSupportFile(), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (targetList.size() == 1) {
			startActivity(intent, true);
		}
		else {
			createAppList(pm, targetList, intent);
		}
	}

	/**
	 * Starts from the parent activity when this one is embedded. The request code is 5 for action
	 * 12 and 4 otherwise; chooser launches also set ActivityManager.isEnterNewApp.
	 */
	private void startActivity(Intent intent, boolean isOtherAppChoose) {
		Activity parentActivity = ((Activity) mContext).getParent();
		if (parentActivity == null) {
			parentActivity = (Activity) mContext;
		}

		int code = (mActionId == 12)
				? 5
				: 4;

		if (isOtherAppChoose) {
			ActivityManager.isEnterNewApp = true;
			intent = Intent.createChooser(intent,
					ResouceValue.selectAppTitle(mContext, false));
		}
		parentActivity.startActivityForResult(intent, code);
	}

	/**
	 * If a resolved app matches the package saved for this suffix, it launches at once and no list
	 * is shown. Otherwise the list is sorted by label ignoring case.
	 */
	private void createAppList(PackageManager pm, List<ResolveInfo> targetList, Intent intent) {
		final PrefsFileType ftPrefs = new PrefsFileType(mContext);
		final String fSuffix = getSuffix(filePath, folderId);

		final List<DialogItemBean> appList = new ArrayList<DialogItemBean>();
		for (int i = 0; i < targetList.size(); i++) {
			ResolveInfo resolveInfo = targetList.get(i);
			DialogItemBean appItem = new DialogItemBean();

			appItem.setItemIcon(resolveInfo.loadIcon(pm));
			appItem.setItemName((String) resolveInfo.loadLabel(pm));
			appItem.setItemDetail(resolveInfo.activityInfo.packageName);
			appList.add(appItem);

			if (appItem.getItemDetail().equals(ftPrefs.getPakageName(fSuffix))) {
				intent.setPackage(ftPrefs.getPakageName(fSuffix));
				startActivity(intent, true);
				return;
			}
		}

		Collections.sort(appList, new Comparator<DialogItemBean>() {
			@Override
			public int compare(DialogItemBean p1, DialogItemBean p2) {
				return p1.getItemName().compareToIgnoreCase(p2.getItemName());
			}
		});

		// A saved choice that is not among the resolved apps is cleared only after the user
		// confirms, and only then is the picker shown.
		if (ftPrefs.contains(fSuffix)) {
			new AlertDialog.Builder(mContext)
					.setTitle(ResouceValue.confrimTitle())
					.setMessage(ResouceValue.confUninstallClear())
					.setPositiveButton(ResouceValue.btnComOK(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ftPrefs.remove(fSuffix);
									showAppDialog(appList, fSuffix, intent);
								}
							}).show();
		}
		else {
			showAppDialog(appList, fSuffix, intent);
		}
	}

	/**
	 * Picking an entry sets its package and launches it. With the box checked, the choice is saved
	 * for the suffix and message 3 is sent to the settings handler if one is registered.
	 */
	private void showAppDialog(List<DialogItemBean> appList, String fSuffix, Intent intent) {
		CommShowDialog dialog = new CommShowDialog(mContext);
		final AlertDialog aDialog = dialog.selectAppDialog(appList);

		dialog.setOnDialogConfListener(new CommShowDialog.OnDialogConfListener() {
			@Override
			public void OnClickListener(String inputText, boolean isChecked, TextView txtErrMemSub) {}

			@Override
			public void OnClickListener(AlertDialog alertDlg, int chkCount) {}

			@Override
			public void OnClickListener(int itemSub, boolean isChecked) {
				intent.setPackage(appList.get(itemSub).getItemDetail());
				startActivity(intent, true);

				if (isChecked) {
					PrefsFileType ftPrefs = new PrefsFileType(mContext);
					ftPrefs.setAppInfo(fSuffix, appList.get(itemSub).getItemDetail(),
							appList.get(itemSub).getItemName());

					if (CommHandler.getSettingHandler() != null) {
						CommHandler.getSettingHandler().sendEmptyMessage(3);
					}
				}

				aDialog.dismiss();
			}
		});

	}

	/**
	 * Both paths are made canonical and the target must start with base plus a separator. Base
	 * "/d/tmp" rejects "/d/tmp2/x" because "/d/tmp/" is not its prefix; an IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the last dot and what follows, for example "a.b.txt" gives ".txt" and "README" gives
	 * "". A null name or a /MEMOFILE id returns "".
	 */
	private static String getSuffix(String fileName, String folderId) {
		String suffix = "";

		if (fileName == null) {
			return suffix;
		}

		if (folderId != null && folderId.startsWith("/MEMOFILE")) {
			return suffix;
		}

		int point = fileName.lastIndexOf(".");
		if (point != -1) {
			suffix = fileName.substring(point);
		}

		return suffix;
	}

	/**
	 * True only online, outside page-image and full-image opens, for a user who is not read-only
	 * and is owner or editor, when the item is a copy source or locked by someone else. Users
	 * without edit rights never get the prompt.
	 */
	private boolean isReadOnlyOpen() {
		boolean readOnlyOpen = false;

		if (!mSelectItem.isOffLineMode()) {
			if (!imageFile || pdfpageno <= 0) {
				if (imageFile && !mIsThumnail) {
					return false;
				}

				if (!mSelectItem.isReadOnlyUser()
						&& (mSelectItem.isOwner() || mSelectItem.isEditPermission())) {
					if (mSelectItem.isCopySrcFile()) {
						readOnlyOpen = true;
					}
					else if (mSelectItem.isLocking()
							&& !mSelectItem.isOwnerLocking()) {
						readOnlyOpen = true;
					}
				}
			}
		}

		return readOnlyOpen;
	}
}
