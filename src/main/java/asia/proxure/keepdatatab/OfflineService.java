package asia.proxure.keepdatatab;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ListComparator;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.keepdatatab.util.ProcFile;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;
import asia.proxure.shareserver.ShortCutFileInfo;
import asia.proxure.shareserver.XmlAndCsvParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class OfflineService extends Service {

	/**
	 * Personal-folder items. They are filled once in onCreateOther and later merged by
	 * readOffLineDataWhenLogin, so they stay null until the service has been created.
	 */
	public static List<OfflineFolderItem> offlineItems;

	public static List<OfflineFolderItem> offlineShareItems;

	/**
	 * Application object set in onCreateOther; every local path helper reads it, so those helpers
	 * need the service to have been created first.
	 */
	private static AppBean bean = null;
	/**
	 * The head of the queue is the item being processed and is removed only after that item is
	 * finished; cancelHandler compares an item against get(0) to tell whether it is in progress.
	 */
	private static List<OfflineFolderItem> downloadQueue = null;
	private static List<OfflineFolderItem> syncQueue = null;
	private static DownloadThread downloadThread = null;
	private static SyncThread syncThread = null;
	/**
	 * Set when any checked item differs from the server. When the sync queue empties with this
	 * set, OfflineSync.syncHandler receives message 1.
	 */
	private static boolean syncFlag = false;
	private static OfflineSync offlineSync = null;
	private static CommCoreSubUser netSubUser;

	public static AppBean getBean() {
		return bean;
	}

	public static void setBean(AppBean bean) {
		OfflineService.bean = bean;
	}

	public static List<OfflineFolderItem> getDownloadQueue() {
		return downloadQueue;
	}

	public static List<OfflineFolderItem> getSyncQueue() {
		return syncQueue;
	}

	public static OfflineService offlineService = null;

	public static boolean isBackRunning = false;

	/**
	 * True while the download thread works on an item; it is reset to false at the top of every
	 * pass of the download loop.
	 */
	public static boolean isOfflineDownloading = false;

	/**
	 * UI handler. Message 0 asks for a redraw; other what values carry a code: 404 for a vanished
	 * folder, 99 for lost network or a server error, or the code from a failed download or storage
	 * check.
	 */
	public static Handler refreshHandler = null;

	public static boolean cancelFlag = false;

	private static boolean isShowSyncDialog = false;

	public static boolean isShowSyncDialog() {
		return isShowSyncDialog;
	}

	public static void setShowSyncDialog(boolean isShowSyncDialog) {
		OfflineService.isShowSyncDialog = isShowSyncDialog;
	}

	/**
	 * Starts true, so nothing is written to the database until setLogout(false) is called;
	 * dologoutOffline sets it back to true.
	 */
	private static boolean isLogout = true;

	public static boolean isLogout() {
		return isLogout;
	}

	public static void setLogout(boolean isLogout) {
		OfflineService.isLogout = isLogout;
	}

	/**
	 * File keys in downOffLineFav are compared on at most their first 24 characters; for example,
	 * a 30-character key is cut to characters 0 to 23 before equals is called.
	 */
	private static final int FILEKEY_ENDPOS = 24;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Only the first instance initialises the static state; onDestroy resets offlineService to
		// null so that a later creation runs onCreateOther again.
		if (offlineService == null) {
			Log.i("offline service start", "サービス起動");
			onCreateOther();
			offlineService = this;
		}

	}

	/**
	 * Runs dologoutOffline on its own thread, so dropping the tables and deleting the offline
	 * directory does not block onDestroy.
	 */
	private class DoLogoutThread extends Thread {
		@Override
		public void run() {
			dologoutOffline();
		}
	}

	/**
	 * Runs on the main looper with the item to cancel in msg.obj. The item's files and done list
	 * are wiped and its status reset to INIT when it is not the head of the download queue, or
	 * when its status is INIT, DOWNLOADFINISH or WAIT. The identity test against get(0) leaves an
	 * item that is at the head in another status untouched.
	 */
	static Handler cancelHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			cancelFlag = true;
			OfflineFolderItem item = (OfflineFolderItem) msg.obj;
			if (item != null) {
				boolean isDownloading = false;
				if (getDownloadQueue() != null && getDownloadQueue().size() > 0 && getDownloadQueue().get(0) == item) {
					isDownloading = true;
				}
				if (item.getStatus() == OfflineFolderItem.statusType.INIT
						|| item.getStatus() == OfflineFolderItem.statusType.DOWNLOADFINISH
						|| item.getStatus() == OfflineFolderItem.statusType.WAIT || isDownloading == false) {
					// The done list is cleared before the files go. Only plain files are deleted,
					// and File.delete fails on a directory that still has children, so the item
					// folder stays if it holds a subdirectory.
					item.doneList.clear();
					File file = new File(itemRealPath(item));
					if (file.isDirectory() && file.exists()) {
						File files[] = file.listFiles();
						for (File fileChild : files) {
							if (fileChild.isFile()) {
								if (fileChild.exists()) {
									fileChild.delete();
								}
							}
						}
						file.delete();
					}
					item.setStatus(OfflineFolderItem.statusType.INIT);
				}
			}
		}
	};

	/**
	 * Checks each queued item against the server without downloading anything, recording the
	 * differences as offline status marks on the item and its done entries.
	 */
	public static class SyncThread implements Runnable {
		private volatile Thread runner;
		private boolean IS_SYNC_STOP = false;
		private Context m_context;

		public SyncThread(Context context) {
			m_context = context;
		}

		/**
		 * Starts a worker only while runner is null; stopThread only sets the stop flag, and the
		 * loop ends at its next check.
		 */
		public synchronized void startThread() {
			if (runner == null) {
				IS_SYNC_STOP = false;
				runner = new Thread(this);
				runner.setPriority(Thread.MIN_PRIORITY); // スレッドの優先度を最低に指定する
				runner.start();
			}
		}

		public synchronized void stopThread() {
			if (runner != null) {
				IS_SYNC_STOP = true;
				runner = null;
			}
		}

		public void run() {
			// The head item is read with get(0) and is removed only after it has been fully
			// checked, so the queue can be inspected while the work runs.
			while (!IS_SYNC_STOP) {
				if (CommShowDialog.isNetworkConnected(m_context) == false) {
					threadWait(1000);
					continue;
				}
				if (syncQueue.size() == 0) {
					syncFlag = false;
					threadWait(1000);
					continue;
				}
				OfflineFolderItem item = syncQueue.get(0);
				if (refreshHandler != null) {
					refreshHandler.sendEmptyMessage(0);
				}
				List<CommFolderStatusHDP> otherTodoList = new ArrayList<>();
				int result;
				// The lock on the item is shared with compareItem and the download thread, so a
				// tree listing and a comparison for the same item do not interleave.
				synchronized (item) {
					result = makeTodoList(item.getResourceName(), item.getFolderType(), otherTodoList);
					// A 404 falls through with whatever was listed, which is an empty list when
					// the root itself is gone. The item is then marked DELETED below unless it is
					// already MODIFY. A 401 empties the queue and signs out, and any other
					// non-zero result just drops the item.
					if (result == 404) {
					}
					else if (result == 401) {
						syncQueue.remove(item);
						syncQueue.clear();
						LoginView.doSignOut(m_context, 2);
						continue;
					}
					else if (result != 0) {
						syncQueue.remove(item);
						continue;
					}
				}
				item.todoList = otherTodoList;
				if (refreshHandler != null) {
					refreshHandler.sendEmptyMessage(0);
				}

				boolean rlt = compareItem(item);
				if (rlt == true) {
					syncFlag = true;
				}
				if (result == 404) {
					syncFlag = true;
					if (item.getOfflineStatus() != CommFolderStatusHDP.OfflineStatusType.MODIFY) {
						item.setOfflineStatus(CommFolderStatusHDP.OfflineStatusType.DELETED);
					}
				}
				// An item that is no longer offline clears syncFlag for the whole batch, including
				// flags set by items checked earlier.
				if (item.isOffline() == false) {
					syncFlag = false;
				}
				if (isLogout() == false) {
					item.saveALLObjectToDBUpdate(m_context.getApplicationContext());
				}

				// The size check guards against the queue having been cleared meanwhile, for
				// example by dologoutOffline or a 401.
				if (syncQueue.size() > 0) {
					syncQueue.remove(0);
				}
				if (syncFlag == true && syncQueue.size() == 0) {
					OfflineSync.syncHandler.sendEmptyMessage(1);
				}
			}
		}

		/**
		 * Depth-first listing through getFolderXML(path, 7). Each entry gets parentFolderId = path
		 * and offline mode, and ".CHAT." is skipped. Entries are added in pre-order: for a root
		 * holding folder A with file f, the list is [A, f, …]. It returns 0 on success, -1 with no
		 * client or network, or else the first non-zero server code, keeping the entries added
		 * before the failure.
		 */
		private int makeTodoList(String path, CommCoreSubUser.folderType type, List<CommFolderStatusHDP> list) {
			int re = -1;
			if (netSubUser == null || CommShowDialog.isNetworkConnected(m_context) == false) {
				return re;
			}
			CommResultInfo resultInfo = netSubUser.getFolderXML(path, 7);

			if (resultInfo.getResCode() == 0) {
				List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();
				Iterator<CommFolderStatusHDP> itr = netList.iterator();

				while (itr.hasNext()) {
					CommFolderStatusHDP nextObj = itr.next();
					String tpath = "/" + nextObj.getName() + "/";
					if ("/.CHAT./".equals(tpath)) {
						continue;
					}
					nextObj.setParentFolderId(path);
					nextObj.setOfflineMode(true);
					list.add(nextObj);
					if (nextObj.isFolder()) {
						re = makeTodoList(nextObj.getResourceName(), type, list);
						if (re != 0) {
							return re; // 処理を中止
						}
					}
				}
				return 0;
			}
			return resultInfo.getResCode();
		}

		private void threadWait(long waitTime) {
			try {
				Thread.sleep(waitTime);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Iterates a snapshot so that the download thread can remove entries meanwhile. Duplicates are
	 * detected by identity only. It needs the queue that onCreateOther creates.
	 */
	public static void pushDownloadItemToQueue(OfflineFolderItem item) {
		List<OfflineFolderItem> tmpQueue = new ArrayList<>(downloadQueue);
		for (OfflineFolderItem offlineFolderItem : tmpQueue) {
			if (offlineFolderItem == item) {
				return;
			}
		}
		item.setStatus(OfflineFolderItem.statusType.WAIT);
		downloadQueue.add(item);
	}

	/**
	 * Works through the download queue one item at a time: it lists the server tree, prunes local
	 * files that no longer match, then downloads each new or changed file into the item's local
	 * folder.
	 */
	public static class DownloadThread implements Runnable {
		private volatile Thread runner;
		private boolean IS_DOWNLOAD_STOP = false;
		private Context m_context;

		public DownloadThread(Context context) {
			m_context = context;
		}

		public synchronized void startThread() {
			if (runner == null) {
				IS_DOWNLOAD_STOP = false;
				runner = new Thread(this);
				runner.setPriority(Thread.MIN_PRIORITY); // スレッドの優先度を最低に指定する
				runner.start();
			}
		}

		public synchronized void stopThread() {
			if (runner != null) {
				IS_DOWNLOAD_STOP = true;
				runner = null;
			}
		}

		public void run() {
			while (true) {

				isOfflineDownloading = false;
				if (IS_DOWNLOAD_STOP) {
					return;
				}

				if (downloadQueue.size() == 0) {
					threadWait(1000);
					continue;
				}
				if (CommShowDialog.isNetworkConnected(m_context) == false) {
					threadWait(1000);
					continue;
				}

				OfflineFolderItem item = downloadQueue.get(0);

				if (!item.isOffline()) {
					downloadQueue.remove(0);
					continue;
				}

				isOfflineDownloading = true;
				// CHECKING covers the listing phase; it becomes SYNC once the download list is
				// known.
				item.setStatus(OfflineFolderItem.statusType.CHECKING);
				if (refreshHandler != null) {
					refreshHandler.sendEmptyMessage(0);
				}
				List<CommFolderStatusHDP> otherTodoList = new ArrayList<>();
				int result;
				synchronized (item) {
					result = makeTodoList(item.getResourceName(), item, otherTodoList);
					// 404 and 410 mean the folder is gone, reported as message 404. The network
					// test comes before the generic branch, so a -1 caused by a lost connection is
					// reported as 99. A -1 from logout or an item turned off takes the generic
					// branch.
					if (result == 404 || result == 410) {
						item.setStatus(OfflineFolderItem.statusType.INIT);
						if (refreshHandler != null) {
							refreshHandler.sendEmptyMessage(0);
							refreshHandler.sendEmptyMessage(404);
						}
						downloadQueue.remove(item);
						continue;
					}
					else if (result == 401) {
						item.setStatus(OfflineFolderItem.statusType.INIT);
						if (refreshHandler != null) {
							refreshHandler.sendEmptyMessage(0);
						}
						downloadQueue.remove(item);
						downloadQueue.clear();
						LoginView.doSignOut(m_context, 2);
						continue;
					}
					else if (CommShowDialog.isNetworkConnected(m_context) == false) {
						item.setStatus(OfflineFolderItem.statusType.INIT);
						if (refreshHandler != null) {
							refreshHandler.sendEmptyMessage(0);
							refreshHandler.sendEmptyMessage(99);
						}
						downloadQueue.remove(item);
						continue;
					}
					else if (result != 0) {
						item.setStatus(OfflineFolderItem.statusType.INIT);
						if (refreshHandler != null) {
							refreshHandler.sendEmptyMessage(0);
						}
						downloadQueue.remove(item);
						continue;
					}
				}

				item.todoList = otherTodoList;
				if (!isLogout()) {
					item.saveALLObjectToDBUpdate(m_context.getApplicationContext());
				}
				// 削除する
				for (int i = 0; i < item.doneList.size(); i++) {
					CommFolderStatusHDP doneObj = item.doneList.get(i);
					boolean isHave = false;
					for (CommFolderStatusHDP todoObj : item.todoList) {
						if (todoObj.getFullPath().equals(doneObj.getFullPath())) {
							if (todoObj.getTimeStamp().equals(doneObj.getTimeStamp())) {
								isHave = true;
							}
							else {
								isHave = false;
							}
							break;
						}
					}
					if (isHave == false) {
						File file = new File(itemToRealPath(item, doneObj.getFolderId()));
						if (file.isFile()) {
							if (file.exists()) {
								file.delete();
							}
						}
						item.doneList.remove(i);
						i--;
					}
				}

				// 追加する
				List<CommFolderStatusHDP> downloadList = new ArrayList<>();
				for (CommFolderStatusHDP todoObj : item.todoList) {
					boolean isHave = false;
					for (int i = 0; i < item.doneList.size(); i++) {
						CommFolderStatusHDP doneObj = item.doneList.get(i);
						if (todoObj.getFullPath().equals(doneObj.getFullPath())) {
							if (todoObj.getTimeStamp().equals(doneObj.getTimeStamp())) {
								isHave = true;
							}
							else {
								isHave = false;
								item.doneList.remove(i);
								i--;
							}
							break;
						}
					}
					if (isHave == false) {
						if (todoObj.isFolder()) {
							item.doneList.add(todoObj);
							Log.i("add donelist", "add donelist  " + todoObj.getResourceName());
						}
						if (!todoObj.isFolder()) {
							downloadList.add(todoObj);
						}
					}
				}


				// Run before downloading so the UI shows the MODIFY and DELETED marks, and the
				// counters below drive the progress display.
				compareItem(item);
				item.setStatus(OfflineFolderItem.statusType.SYNC);
				item.setDownloadCount(downloadList.size());
				item.setCurrDownloadCount(0);
				if (refreshHandler != null) {
					refreshHandler.sendEmptyMessage(0);
				}
				if (!isLogout()) {
					item.saveALLObjectToDBUpdate(m_context.getApplicationContext());
				}
				boolean isbreak=false;
				// Before each file the loop stops if the item was turned off, wiping it back to
				// INIT, or if Utility.sdOversizeByPercent(20) returns non-zero, which is forwarded
				// to the UI as the message code.
				for (CommFolderStatusHDP todoObj : downloadList) {
					if (!item.isOffline()) {
						item.doneList.clear();
						File file = new File(itemRealPath(item));
						if (file.isDirectory() && file.exists()) {
							final File[] files = file.listFiles();
							for (File fileChild : files) {
								if (fileChild.isFile()) {
									if (fileChild.exists()) {
										fileChild.delete();
									}
								}
							}
							file.delete();
						}
						item.setStatus(OfflineFolderItem.statusType.INIT);
						isbreak = true;
						break;
					}
					int ret = Utility.sdOversizeByPercent(20);
					if (ret != 0) {
						if (refreshHandler != null) {
							refreshHandler.sendEmptyMessage(ret);
						}
						isbreak = true;
						break;
					}
					String localpathString = itemToRealPath(item, todoObj.getFolderId());
					// Each file is stored under its folderId in the item folder. On stop the
					// thread returns at once, without saving or dequeuing the item.
					result = netSubUser.sharedDivideDown(todoObj.getResourceName(), localpathString, todoObj.getName(), todoObj.getFileSize(), todoObj.getTimeStamp(), 6);
					if (IS_DOWNLOAD_STOP) {
						if (refreshHandler != null) {
							refreshHandler.sendEmptyMessage(0);
						}
						return;
					}
					else if (result == 401) {
						downloadQueue.clear();
						LoginView.doSignOut(m_context, 2);
						isbreak = true;
						break;
					}
					else if (result != 0) {
						if (refreshHandler != null) {
							Message message = new Message();
							// A -1 from the download is reported as 99. A 404 also sets arg1 to 1
							// so the UI can tell a missing file from other errors.
							if (result == -1) { // サーバーエラー
								message.what = 99;
							}
							else {
								message.what = result;
							}
							if (result == 404) {
								message.arg1 = 1;
							}
							refreshHandler.sendMessage(message);
							isOfflineDownloading = false;
						}
						isbreak = true;
						break;
					}

					// Only downloaded files get the "/LOCALFOLDER" prefix on their resource name;
					// folder entries added in the addition pass keep the server name.
					item.setCurrDownloadCount(item.getCurrDownloadCount() + 1);
					todoObj.setResourceName("/LOCALFOLDER" + todoObj.getResourceName());
					item.doneList.add(todoObj);
					if (refreshHandler != null) {
						refreshHandler.sendEmptyMessage(0);
					}
					// Saved per file, so the progress already made is kept in the database if the
					// run stops partway.
					if (!isLogout()) {
						item.saveObjectToDB(m_context.getApplicationContext());
						item.saveOneDoneToDB(m_context.getApplicationContext(), todoObj);
					}

					// A logout during the download deletes the file that was just fetched and
					// stops the loop.
					if (isLogout()) {
						File file = new File(localpathString);
						if (file.exists()) {
							file.delete();
						}
						isbreak = true;
						break;
					}
					if (!item.isOffline()) {
						item.doneList.clear();
						File file = new File(itemRealPath(item));
						if (file.isDirectory() && file.exists()) {
							final File[] files = file.listFiles();
							for (File fileChild : files) {
								if (fileChild.isFile()) {
									if (fileChild.exists()) {
										fileChild.delete();
									}
								}
							}
							file.delete();
						}
						item.setStatus(OfflineFolderItem.statusType.INIT);
						isbreak = true;
						break;
					}
				}

				// DOWNLOADFINISH is set only when the loop ran to its end and the item was not
				// reset to INIT. The dequeue assumes the head is still this item.
				compareItem(item);
				if (item.getStatus() != OfflineFolderItem.statusType.INIT && isbreak == false) {
					item.setStatus(OfflineFolderItem.statusType.DOWNLOADFINISH);
				}
				if (!isLogout()) {
					item.saveALLObjectToDBUpdate(m_context.getApplicationContext());
				}
				if (downloadQueue != null && downloadQueue.size() > 0) {
					downloadQueue.remove(0);
				}
				if (refreshHandler != null) {
					refreshHandler.sendEmptyMessage(0);
				}
			}
		}

		/**
		 * Same walk as the sync version, but it also returns -1 at every level once the user logs
		 * out or the item is turned off, so a long listing stops early.
		 */
		private int makeTodoList(String path, OfflineFolderItem item, List<CommFolderStatusHDP> list) {
			int re = -1;
			if (netSubUser == null || CommShowDialog.isNetworkConnected(m_context) == false || isLogout() || item.isOffline() == false) {
				return re;
			}
			CommResultInfo resultInfo = netSubUser.getFolderXML(path, 7);
			if (resultInfo.getResCode() == 0) {
				List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();
				Iterator<CommFolderStatusHDP> itr = netList.iterator();

				while (itr.hasNext()) {
					CommFolderStatusHDP nextObj = itr.next();
					String tpath = "/" + nextObj.getName() + "/";
					if ("/.CHAT./".equals(tpath)) {
						continue;
					}
					nextObj.setParentFolderId(path);
					nextObj.setOfflineMode(true);
					list.add(nextObj);
					if (nextObj.isFolder()) {
						re = makeTodoList(nextObj.getResourceName(), item, list);
						if (re != 0) {
							return re; // 処理を中止
						}
					}
				}
				return 0;
			}
			re = resultInfo.getResCode();
			return re;
		}

		private void threadWait(long waitTime) {
			try {
				Thread.sleep(waitTime);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates the shared server client on first use; until then both makeTodoList methods return
	 * -1.
	 */
	public void refreshSeverData() {
		if (netSubUser == null) {
			netSubUser = new CommCoreSubUser(this);
		}
		else {
			netSubUser.refreshSeverData();

		}
	}

	/**
	 * The order matters: bean first because every path helper reads it, then the config, then the
	 * items. An empty database is filled from the .item files and reread. Existing static lists
	 * are kept. The queues are created before the threads start because the workers read them
	 * without null checks.
	 */
	private void onCreateOther() {
		bean = (AppBean) getApplication();
		getOfflineConfig();
		OfflineListAdapter.cancelHandler = cancelHandler;
		if (offlineItems == null || offlineShareItems == null) {
			List<OfflineFolderItem> allItems = OfflineFolderItem.getALLItemsFromDB(getApplicationContext());
			if (allItems == null || allItems.size() == 0) {
				List<OfflineFolderItem> tmpItemsMyFolder = getOfflineItems(CommCoreSubUser.folderType.FOLDER);
				List<OfflineFolderItem> tmpItemsShareFolder = getOfflineItems(CommCoreSubUser.folderType.SHAREFOLDER);
				for (int i = 0; i < tmpItemsMyFolder.size(); i++) {
					OfflineFolderItem item = tmpItemsMyFolder.get(i);
					item.saveALLObjectToDBInsert(this);
				}
				for (int i = 0; i < tmpItemsShareFolder.size(); i++) {
					OfflineFolderItem item = tmpItemsShareFolder.get(i);
					item.saveALLObjectToDBInsert(this);
				}
				allItems = OfflineFolderItem.getALLItemsFromDB(getApplicationContext());
			}
			List<OfflineFolderItem> myfolderItems = new ArrayList<>();
			List<OfflineFolderItem> sharefolderItems = new ArrayList<>();
			for (int i = 0; i < allItems.size(); i++) {
				OfflineFolderItem item = allItems.get(i);
				if (item.getFolderType() == CommCoreSubUser.folderType.FOLDER) {
					myfolderItems.add(item);
				}
				else if (item.getFolderType() == CommCoreSubUser.folderType.SHAREFOLDER) {
					sharefolderItems.add(item);
				}
			}
			if (offlineItems == null) {
				offlineItems = myfolderItems;
			}
			if (offlineShareItems == null) {
				offlineShareItems = sharefolderItems;
			}
		}

		downloadQueue = Collections.synchronizedList(new ArrayList<OfflineFolderItem>());
		downloadThread = new DownloadThread(this);
		downloadThread.startThread();

		syncQueue = Collections.synchronizedList(new ArrayList<OfflineFolderItem>());
		syncThread = new SyncThread(this);
		syncThread.startThread();

		offlineSync = new OfflineSync(this);
		offlineSync.observerForeground();
		if (refreshHandler != null) {
			refreshHandler.sendEmptyMessage(0);
		}

	}

	/**
	 * Stopping only sets the flags; a worker notices them on its next check. When logged out, the
	 * stored data is wiped on a separate thread.
	 */
	@Override
	public void onDestroy() {
		try {
			if (downloadThread != null) {
				downloadThread.stopThread();
			}
			if (syncThread != null) {
				syncThread.stopThread();
			}
			offlineService = null;

			if (isLogout) {
				new DoLogoutThread().start();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs offlineSync, so the service must exist. The merge can sleep and makes network calls,
	 * so the caller blocks until it finishes.
	 */
	public static void refreshOfflineItemList(boolean isInitAutoOffLine) {
		offlineSync.observerForeground();
		readOffLineDataWhenLogin(isInitAutoOffLine);
	}

	/**
	 * Waits until the lists are loaded. Unless isInitAutoOffLine, it fetches the top-level
	 * folders. An empty result falls back to the current list, so a failed fetch deletes nothing.
	 * Example: old [A,B], server [B,C]: A's files and rows are deleted, B stays as the old object
	 * with its lists, and C is appended. Fresh objects receive the old lists and flag and are
	 * inserted into the database.
	 */
	private static void readOffLineDataWhenLogin(boolean isInitAutoOffLine) {
		while (offlineShareItems == null) {
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		List<OfflineFolderItem> items = new ArrayList<>();
		List<OfflineFolderItem> shareItems = new ArrayList<>();

		if (!isInitAutoOffLine) {
			getFolderContents(CommCoreSubUser.folderType.FOLDER, items);
			getFolderContents(CommCoreSubUser.folderType.SHAREFOLDER, shareItems);
		}

		if (items.size() == 0) {
			items = offlineItems;
		}
		if (shareItems.size() == 0) {
			shareItems = offlineShareItems;
		}
		List<OfflineFolderItem> deltmp = new ArrayList<>();
		for (OfflineFolderItem oldItem : offlineItems) {
			boolean isHave = false;
			for (OfflineFolderItem item : items) {
				if (item.getName().equals(oldItem.getName())) {
					isHave = true;
					break;
				}
			}
			if (isHave == false) {
				clearFile(oldItem);
				oldItem.deleteALLObjectToDB(offlineService.getApplicationContext());
				deltmp.add(oldItem);
			}
		}
		for (OfflineFolderItem item : deltmp) {
			offlineItems.remove(item);
		}

		for (OfflineFolderItem item : items) {
			boolean isHave = false;
			for (OfflineFolderItem oldItem : offlineItems) {
				if (item.getName().equals(oldItem.getName())) {
					item.todoList = oldItem.todoList;
					item.doneList = oldItem.doneList;
					item.setOffline(oldItem.isOffline());
					isHave = true;
					break;
				}
			}

			// A top-level folder that is not marked offline keeps no local files, so its directory
			// is emptied on every merge.
			if (item.isOffline() == false) {
				clearFile(item);
			}
			if (!isLogout() && !isInitAutoOffLine) {
				item.saveALLObjectToDBInsert(offlineService.getApplicationContext());
			}
			if (isHave == false) {
				offlineItems.add(item);
			}
		}

		deltmp.clear();
		for (OfflineFolderItem oldItem : offlineShareItems) {
			boolean isHave = false;
			for (OfflineFolderItem item : shareItems) {
				if (item.getName().equals(oldItem.getName())) {
					isHave = true;
					break;
				}
			}
			if (isHave == false) {
				clearFile(oldItem);
				oldItem.deleteALLObjectToDB(offlineService.getApplicationContext());
				deltmp.add(oldItem);
			}
		}
		for (OfflineFolderItem item : deltmp) {
			offlineShareItems.remove(item);
		}

		for (OfflineFolderItem item : shareItems) {
			boolean isHave = false;
			for (OfflineFolderItem oldItem : offlineShareItems) {
				if (item.getName().equals(oldItem.getName())) {
					item.todoList = oldItem.todoList;
					item.doneList = oldItem.doneList;
					item.setOffline(oldItem.isOffline());
					isHave = true;
					break;
				}
			}

			if (item.isOffline() == false) {
				clearFile(item);
			}
			if (!isLogout() && !isInitAutoOffLine) {
				item.saveALLObjectToDBInsert(offlineService.getApplicationContext());
			}
			if (isHave == false) {
				offlineShareItems.add(item);
			}
		}

		if (offlineItems != null && offlineItems.size() > 0) {
			Collections.sort(offlineItems, new ListComparator.OfflineList(bean.getApplicationContext()));
		}

		if (offlineShareItems != null && offlineShareItems.size() > 0) {
			Collections.sort(offlineShareItems, new ListComparator.OfflineList(bean.getApplicationContext()));
		}

		OfflineSync.addSyncDataToQueue();
	}

	/**
	 * Lists one level with getFolderXML mode 8 and keeps folders only, skipping the Favorite and
	 * MEMO entries. On a non-zero code res is left unchanged. It requires netSubUser.
	 */
	public static void getFolderContents(CommCoreSubUser.folderType type, List<OfflineFolderItem> res) {
		CommResultInfo resultInfo;
		if (type == CommCoreSubUser.folderType.FOLDER) {
			resultInfo = netSubUser.getFolderXML("/FOLDER", 8);
		}
		else {
			resultInfo = netSubUser.getFolderXML("/SHAREFOLDER/", 8);
		}
		if (resultInfo.getResCode() == 0) {
			List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();
			Iterator<CommFolderStatusHDP> itr = netList.iterator();

			while (itr.hasNext()) {
				CommFolderStatusHDP nextObj = itr.next();
				if ("/FOLDER/.Favorite.".equals(nextObj.getResourceName()) || "/FOLDER/.MEMO.".equals(nextObj.getResourceName())) {
					continue;
				}
				if (nextObj.isFolder()) {
					res.add(new OfflineFolderItem(nextObj, type));
				}
			}
		}
	}

	private static boolean compareItem(OfflineFolderItem item) {
		synchronized (item) {
			List<CommFolderStatusHDP> otherDoneList = new ArrayList<>(item.doneList);
			List<CommFolderStatusHDP> otherTodoList = new ArrayList<>(item.todoList);
			boolean isHaveUpdate = false;

			List<CommFolderStatusHDP> modifyList = new ArrayList<>();
			List<CommFolderStatusHDP> deleteList = new ArrayList<>();
			CommFolderStatusHDP.OfflineStatusType initStatus = CommFolderStatusHDP.OfflineStatusType.NORMAL;
			// DELETED MODIFY NORMAL
			for (CommFolderStatusHDP doneObj : otherDoneList) {
				boolean isHave = false;
				for (CommFolderStatusHDP todoObj : otherTodoList) {
					if (todoObj.getFullPath().equals(doneObj.getFullPath()) == true) {
						isHave = true;
						if (todoObj.getTimeStamp().equals(doneObj.getTimeStamp()) == false) {
							isHaveUpdate = true;
							modifyList.add(doneObj);
							setParentOfflineStatus(doneObj, otherDoneList, CommFolderStatusHDP.OfflineStatusType.MODIFY, modifyList);
						}
						break;
					}
				}
				if (isHave == false) {
					isHaveUpdate = true;
					deleteList.add(doneObj);
					setParentOfflineStatus(doneObj, otherDoneList, CommFolderStatusHDP.OfflineStatusType.DELETED, deleteList);
					initStatus = CommFolderStatusHDP.OfflineStatusType.DELETED;
				}
			}

			for (CommFolderStatusHDP todoObj : otherTodoList) {
				boolean isHave = false;
				for (CommFolderStatusHDP doneObj : otherDoneList) {
					if (todoObj.getFullPath().equals(doneObj.getFullPath()) == true) {
						isHave = true;
						break;
					}
				}
				if (isHave == false) {
					isHaveUpdate = true;
					setParentOfflineStatus(todoObj, otherDoneList, CommFolderStatusHDP.OfflineStatusType.MODIFY, modifyList);
					initStatus = CommFolderStatusHDP.OfflineStatusType.MODIFY;
				}
			}

			for (CommFolderStatusHDP doneObj : item.doneList) {
				doneObj.setOfflineStatus(CommFolderStatusHDP.OfflineStatusType.NORMAL);
			}

			for (CommFolderStatusHDP delObj : deleteList) {
				delObj.setOfflineStatus(CommFolderStatusHDP.OfflineStatusType.DELETED);
			}

			for (CommFolderStatusHDP modObj : modifyList) {
				modObj.setOfflineStatus(CommFolderStatusHDP.OfflineStatusType.MODIFY);
				initStatus = CommFolderStatusHDP.OfflineStatusType.MODIFY;
			}

			// Item status is MODIFY if any entry changed or is new, DELETED if there were only
			// deletions, otherwise NORMAL.
			item.setOfflineStatus(initStatus);
			return isHaveUpdate;
		}
	}

	/**
	 * Walks up by matching each entry's parentFolderId to a done entry's resourceName, adding
	 * every ancestor found until no parent matches; the recursion depth equals the nesting depth.
	 */
	private static void setParentOfflineStatus(CommFolderStatusHDP doneObj, List<CommFolderStatusHDP> otherDoneList, CommFolderStatusHDP.OfflineStatusType type, List<CommFolderStatusHDP> list) {
		for (CommFolderStatusHDP item : otherDoneList) {
			if (item.getResourceName().equals(doneObj.getParentFolderId()) == true) {
				list.add(item);
				setParentOfflineStatus(item, otherDoneList, type, list);
				break;
			}
		}
	}

	/**
	 * Reads one serialized OfflineFolderItem from each ".item" file in the type's root; a file
	 * that fails to read is logged and skipped. Closing the object stream also closes the file
	 * stream.
	 */
	private static List<OfflineFolderItem> getOfflineItems(CommCoreSubUser.folderType type) {
		List<OfflineFolderItem> itemList = new ArrayList<>();

		File folder = new File(localRootPath(type));
		if (folder.exists() == false || folder.isDirectory() == false) {
			return itemList;
		}
		File[] files = folder.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.getName().endsWith(".item")) {
				ObjectInputStream inObj = null;
				FileInputStream inStr = null;
				try {
					inStr = new FileInputStream(file.getPath());
					inObj = new ObjectInputStream(inStr);
					itemList.add((OfflineFolderItem) inObj.readObject());
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				finally {
					if (inObj != null) {
						try {
							inObj.close();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (inStr != null) {
						try {
							inStr.close();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return itemList;
	}

	/**
	 * Returns 0 on success, -1 for an empty name or a write error, and 14 when no SD card is
	 * present. The name must contain "/": "/a/b/c.item" creates "/a/b" first.
	 */
	private static int writeFile(String filename, Object obj) {
		ObjectOutputStream outObj = null;
		int re = 0;

		if (filename == null || "".equals(filename)) {
			return -1;
		}
		if (!Utility.hasSDCard()) {
			return 14;
		}
		final String filePath = filename.substring(0, filename.lastIndexOf("/"));
		try {
			File folder = new File(filePath);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			FileOutputStream outStr = new FileOutputStream(filename);
			outObj = new ObjectOutputStream(outStr);
			outObj.writeObject(obj);
			outObj.flush();
			outObj.close();
		}
		catch (FileNotFoundException e) {
			re = -1;
			e.printStackTrace();
		}
		catch (IOException e) {
			re = -1;
			e.printStackTrace();
		}
		finally {
			if (outObj != null) {
				try {
					outObj.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (!Utility.hasSDCard() && re == -1) {
				re = 14;
			}
		}

		return re;
	}

	/**
	 * Deletes only the direct children and keeps the item directory itself.
	 */
	private static void clearFile(OfflineFolderItem item) {
		File folder = new File(itemRealPath(item));
		if (folder.exists() == false || folder.isDirectory() == false) {
			return;
		}

		File[] files = folder.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			file.delete();
		}
	}

	/**
	 * Loads the config lazily under the class lock; setOfflineConfig replaces it without that
	 * lock.
	 */
	public static OfflineConfig getOfflineConfig() {
		synchronized (OfflineService.class) {
			if (mOfflineConfig == null) {
				mOfflineConfig = OfflineConfig.loadConfigFromDisk();
			}
			return mOfflineConfig;
		}
	}

	public static void setOfflineConfig(OfflineConfig mOfflineConfig) {
		OfflineService.mOfflineConfig = mOfflineConfig;
	}

	/**
	 * Sets the cache time to now plus the expiry in hours. Example: with 2, it is now + 7,200,000
	 * ms. The long literals make the product a long. It is skipped on 401 or 403, or when offline
	 * mode or the config is missing.
	 */
	public static void setMyFolderTimeToCurrentTime(int result) {
		if (result != 401 && result != 403 && AppCommon.OFFLINE == true && getOfflineConfig() != null) {
			getOfflineConfig().setMyfoldertime(System.currentTimeMillis() + getOfflineConfig().getDisableUsecacheExpire() * 60L * 60L * 1000L);
		}
	}

	/**
	 * Serves a virtual tree under "/LOCALFOLDER". Deeper paths find the root item by the third
	 * segment and return the done entries whose parent is the path without the prefix. Example:
	 * "/LOCALFOLDER/FOLDER/Docs/sub" uses item "Docs" with parent "/FOLDER/Docs/sub".
	 */
	public static List<CommFolderStatusHDP> getFolderLocal(String folderPath) {
		OfflineListAdapter.isTurnOffFromTime();
		List<CommFolderStatusHDP> localList = new ArrayList<>();
		if (AppCommon.OFFLINE == false || getOfflineConfig().isDisableOffline() == true) {
			return localList;
		}
		if (folderPath.equals("/LOCALFOLDER")) {
			localList = getRootFolder();
		}
		else if (folderPath.equals("/LOCALFOLDER/.Favorite.")) {
			localList = getLocalFavFolder();
		}
		else if (folderPath.equals("/LOCALFOLDER/FOLDER")) {
			for (OfflineFolderItem offlineItem : offlineItems) {
				if (offlineItem.isOffline() == true) {
					localList.add(offlineItem.toCommFolderStatusHDP());
				}
			}
		}
		else if (folderPath.equals("/LOCALFOLDER/SHAREFOLDER")) {
			for (OfflineFolderItem offlineItem : offlineShareItems) {
				if (offlineItem.isOffline() == true) {
					localList.add(offlineItem.toCommFolderStatusHDP());
				}
			}
		}
		else if (folderPath.startsWith("/LOCALFOLDER")) {
			OfflineFolderItem rootItem = getRootOfflineItem(folderPath);
			if (rootItem != null) {
				String s = folderPath.substring("/LOCALFOLDER".length());
				for (CommFolderStatusHDP item : rootItem.doneList) {
					if (s.equals(item.getParentFolderId()) == true) {
						setOwnerName(item, rootItem);
						localList.add(item);
					}
				}
			}
		}
		return localList;
	}

	/**
	 * "/LOCALFOLDER/FOLDER/Docs/x" splits into ["", "LOCALFOLDER", "FOLDER", "Docs", "x"], so
	 * index 3 is the top folder name. Three parts or fewer return null. Items are matched by name.
	 */
	private static OfflineFolderItem getRootOfflineItem(String folderPath) {
		OfflineFolderItem item = null;
		String[] paths = folderPath.split("/");
		if (paths.length <= 3) {
			return item;
		}
		String folderName = paths[3];
		if (folderPath.startsWith("/LOCALFOLDER/FOLDER")) {
			for (Iterator<OfflineFolderItem> iterator = offlineItems.iterator(); iterator.hasNext(); ) {
				item =  iterator.next();
				if (item.getName().equals(folderName)) {
					return item;
				}
			}
		}

		if (folderPath.startsWith("/LOCALFOLDER/SHAREFOLDER")) {
			for (Iterator<OfflineFolderItem> iterator = offlineShareItems.iterator(); iterator.hasNext(); ) {
				item =  iterator.next();
				if (item.getName().equals(folderName)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Fills the name only when it is missing. The first done entry whose updater id equals this
	 * owner id supplies the name; with no match, the current user's name is used.
	 */
	private static void setOwnerName(CommFolderStatusHDP item, OfflineFolderItem rootItem) {
		if (item.getOwnerName() == null) {
			if (item.getUpdateID().equals(item.getOwnerID())) {
				item.setOwnerName(item.getUpdateName());
			}
			for (Iterator<CommFolderStatusHDP> iterator = rootItem.doneList.iterator(); iterator.hasNext(); ) {
				CommFolderStatusHDP tempItem = iterator.next();
				if (item.getOwnerID().equals(tempItem.getUpdateID())) {
					item.setOwnerName(tempItem.getUpdateName());
					return;
				}
			}
			item.setOwnerName(AppCommon.getUserName());
		}
	}

	/**
	 * Codes: 17 outside the favourites directory, 404 for a missing file or missing target, 15
	 * above 1048576 bytes or with an empty path, 18 for a folder no longer kept offline, -1 on any
	 * exception. A file target matches on the 24-character key. A stale shortcut file is deleted.
	 */
	public static CommResultInfo downOffLineFav(Context context, String localFavPath) {
		CommResultInfo resultInfo = new CommResultInfo();
		if (!localFavPath.startsWith(getBean().getPathOfflineFav())) {
			resultInfo.setResCode(17);
		}
		else {
			File file = new File(localFavPath);
			if (!file.exists()) {
				resultInfo.setResCode(404);
			}
			else if (file.length() > 1048576) {
				resultInfo.setResCode(15);
			}
			else {
				try {
					String data = ProcFile.readFavFile(localFavPath);
					XmlAndCsvParser xmlorCsvParser = new XmlAndCsvParser();
					ShortCutFileInfo scFileInfo = xmlorCsvParser.xmlShortcutParser(data);
					if ("".equals(scFileInfo.getFullPath())) {
						resultInfo.setResCode(15);
					}
					else {
						if (!scFileInfo.isFolder()) {
							List<CommFolderStatusHDP> fileList = getFolderLocal(scFileInfo.getFullPath());
							for(int i = 0; i < fileList.size(); i++) {
								CommFolderStatusHDP retFileInfo = fileList.get(i);
								if (!retFileInfo.isFolder()) {
									String scFileKey = scFileInfo.getResourcename().substring(scFileInfo.getResourcename().lastIndexOf("/") + 1);
									String retFileKey = retFileInfo.getFolderId();
									if (scFileKey.length() > FILEKEY_ENDPOS) {
										scFileKey = scFileKey.substring(0, FILEKEY_ENDPOS);
									}
									if (retFileKey.length() > FILEKEY_ENDPOS) {
										retFileKey = retFileKey.substring(0, FILEKEY_ENDPOS);
									}
									if (scFileKey.equals(retFileKey)) {
										resultInfo.getFileInfoList().add(retFileInfo);
										break;
									}
								}
							}
							if (resultInfo.getFileInfoList().size() == 0) {
								delOffLineFav(context, localFavPath);
								resultInfo.setResCode(404);
								return resultInfo;
							}
						}
						else {
							OfflineFolderItem rootItem = getRootOfflineItem(scFileInfo.getFullPath());
							if (rootItem == null || !rootItem.isOffline() ) {
								delOffLineFav(context, localFavPath);
								resultInfo.setResCode(18);
								return resultInfo;
							}
							else {
								boolean isNoFolder = true;
								if (rootItem.isOffline()) {
									String scResName = scFileInfo.getFullPath().replaceFirst("/LOCALFOLDER", "");
									if (!scResName.equals(rootItem.getResourceName())) {
										for (int i = 0; i < rootItem.doneList.size(); i++) {
											CommFolderStatusHDP item = rootItem.doneList.get(i);
											if (item.isFolder()) {
												if (scResName.equals(item.getResourceName())) {
													isNoFolder = false;
													break;
												}
											}
										}
									}
									else {
										isNoFolder = false;
									}
								}
								if (isNoFolder) {
									delOffLineFav(context, localFavPath);
									resultInfo.setResCode(18);
									return resultInfo;
								}
							}
						}
						resultInfo.setShortCutFileInfo(scFileInfo);
					}
				}
				catch (Exception e) {
					resultInfo.setResCode(-1);
				}
			}
		}
		return resultInfo;
	}

	/**
	 * resourceName must split into four parts: "/A/SHAREFILE/abc" searches the share items for
	 * folderId "abc". It returns 0 for an empty target or no match, -1 for another shape, and
	 * otherwise Copy's result.
	 */
	public static int downLocalFile(String resourceName, String localTmpPath) {
		int i = 0;
		if (localTmpPath == null || localTmpPath.equals("")) {
			return i;
		}
		String[] tmp = resourceName.split("/");
		if (tmp.length != 4) {
			return -1;
		}
		String filename = tmp[3];
		String folderType = tmp[2];
		if ("FILE".equals(folderType)) {
			for (OfflineFolderItem item : offlineItems) {
				for (CommFolderStatusHDP obj : item.doneList) {
					if (obj.getFolderId().equals(filename)) {
						String filePath = localRootPath(item.getFolderType()) + "/" + item.getName() + "/" + filename;
						i = Copy(filePath, localTmpPath, 64, 64);
						return i;
					}
				}
			}
		}
		if ("SHAREFILE".equals(folderType)) {
			for (OfflineFolderItem item : offlineShareItems) {
				for (CommFolderStatusHDP obj : item.doneList) {
					if (obj.getFolderId().equals(filename)) {
						String filePath = localRootPath(item.getFolderType()) + "/" + item.getName() + "/" + filename;
						i = Copy(filePath, localTmpPath, 64, 64);
						return i;
					}
				}
			}
		}

		return i;
	}

	/**
	 * Logs the read only after a successful copy, when offline logging is enabled and storage is
	 * not low.
	 */
	public static int downOffLineFile(Context context, String resourceName, String localTmpPath, String pFilePath) {
		int result = downLocalFile(resourceName, localTmpPath);
		CommPreferences sPrefs = new CommPreferences(context);
		if (result == 0) {
			if (sPrefs.isOfflineLog() && !sPrefs.isDeviceStorageLow()) {
				DataBaseConfig dbConfig = new DataBaseConfig(context);
				String fileName = localTmpPath.substring(localTmpPath.lastIndexOf("/") + 1);
				dbConfig.addOfflineLog(false, "read", fileName, pFilePath + "/" + fileName);
			}
		}
		return result;
	}

	public static int addOffLineFav(Context context, String fileName, String uploadData, boolean isOverWrite) {
		String localPath = ((AppBean) context.getApplicationContext()).getPathOfflineFav();
		int result = ProcFile.writeFile(localPath, fileName, uploadData, isOverWrite);
		return result;
	}

	public static void reNameOffLineFav(Context context, String fileName, String newFileName) {
		String localPath = ((AppBean) context.getApplicationContext()).getPathOfflineFav();
		Utility.rename(localPath, fileName, newFileName);
	}

	public static void delOffLineFav(Context context, String localPath) {
		Utility.deleteFile(localPath);
	}

	private static OfflineConfig mOfflineConfig;

	/**
	 * Logout is flagged first so the workers stop writing to the database. The static lists are
	 * cleared in place, so every holder of those list objects now sees them empty. The method
	 * needs bean to be set.
	 */
	public static void dologoutOffline() {
		setLogout(true);
		OfflineDBConfig dbConfig = new OfflineDBConfig(bean.getApplicationContext());
		try {
			dbConfig.deleteALLTable();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		dbConfig.dbClose();

		if (downloadQueue != null) {
			downloadQueue.clear();
		}
		if (syncQueue != null) {
			syncQueue.clear();
		}
		if (offlineItems != null) {
			offlineItems.clear();
		}
		if (offlineShareItems != null) {
			offlineShareItems.clear();
		}
		if (getOfflineConfig() != null) {
			getOfflineConfig().deleteFileConfigToDisk();
		}
		if (getBean() != null) {
			Utility.deleteDirOrFiles(getBean().getPathOffline());
		}
	}

	/**
	 * With offline root P, item "Docs" of type FOLDER and folderId k, the helpers give
	 * P/FOLDER/Docs and P/FOLDER/Docs/k.
	 */
	private static String localRootPath(CommCoreSubUser.folderType type) {
		return bean.getPathOffline() + "/" + (type == CommCoreSubUser.folderType.FOLDER ? "FOLDER" : "SHAREFOLDER");
	}

	private static String itemToRealPath(OfflineFolderItem item, String folderId) {
		return localRootPath(item.getFolderType()) + "/" + item.getName() + "/" + folderId;
	}

	private static String itemRealPath(OfflineFolderItem item) {
		return localRootPath(item.getFolderType()) + "/" + item.getName();
	}

	/**
	 * Adds each root entry when its config method returns true, and appends the Favorite entry
	 * only when at least one root was added.
	 */
	private static List<CommFolderStatusHDP> getRootFolder() {
		List<CommFolderStatusHDP> folders = new ArrayList<CommFolderStatusHDP>();

		if (getOfflineConfig().isDisableOfflineMyFolder()) {
			CommFolderStatusHDP folder = new CommFolderStatusHDP();
			folder.setName(ResouceValue.rootPersonal(bean.getApplicationContext()));
			folder.setFileType("folder");
			folder.setFolderId("/LOCALFOLDER/FOLDER");
			folder.setResourceName("/LOCALFOLDER/FOLDER");
			folder.setOfflineMode(true);
			folders.add(folder);
		}
		if (getOfflineConfig().isDisableOfflineShareFolder()) {
			CommFolderStatusHDP folder = new CommFolderStatusHDP();
			folder.setName(ResouceValue.rootShare(bean.getApplicationContext()));
			folder.setFileType("folder");
			folder.setFolderId("/LOCALFOLDER/SHAREFOLDER");
			folder.setResourceName("/LOCALFOLDER/SHAREFOLDER");
			folder.setOfflineMode(true);
			folders.add(folder);
		}
		if (folders.size() > 0) {
			CommFolderStatusHDP folder = new CommFolderStatusHDP();
			folder.setName(ResouceValue.rootFavorite(bean.getApplicationContext()));
			folder.setFileType("folder");
			folder.setFolderId("/LOCALFOLDER/.Favorite.");
			folder.setResourceName("/LOCALFOLDER/.Favorite.");
			folder.setOfflineMode(true);
			folders.add(folder);
		}
		return folders;
	}

	/**
	 * A missing directory makes listFiles return null, which gives an empty list. Only files get a
	 * size, date and the current user as owner.
	 */
	private static List<CommFolderStatusHDP> getLocalFavFolder() {
		String pathOffFav = getBean().getPathOfflineFav();
		File[] files = new File(pathOffFav).listFiles();
		List<CommFolderStatusHDP> favorites;
		if (files == null) {
			favorites = new ArrayList<CommFolderStatusHDP>();
		}
		else {
			favorites = new ArrayList<CommFolderStatusHDP>();
			for (File favFile : files) {
				CommFolderStatusHDP favItem = new CommFolderStatusHDP();
				favItem.setName(favFile.getName());
				favItem.setParentFolderId(favFile.getParent());
				favItem.setFolderId(favFile.getPath());
				favItem.setResourceName(favFile.getPath());
				favItem.setOfflineMode(true);
				if (favFile.isDirectory()) {
					favItem.setFileType("folder");
				}
				else {
					favItem.setFileType("file");
					favItem.setFileSize(String.valueOf(favFile.length()));
					favItem.setDate(Utility.getGMTDate(favFile.lastModified()));
					favItem.setOwnerID(AppCommon.getUserId());
					favItem.setOwnerName(AppCommon.getUserName());
				}
				favorites.add(favItem);
			}
		}
		return favorites;
	}

	/**
	 * Returns 404 for a missing source, 8 when CommCoreSubUser.isCancelFlg is seen, which leaves a
	 * partial copy, -1 on any exception, and 0 otherwise. width*height sets only the buffer size:
	 * 64*64 is 4096 bytes. Each chunk adds to downLoadedsize and posts to the progress handler.
	 */
	private static int Copy(String oldPath, String newPath, int width, int height) {
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			int result = 0;
			File oldfile = new File(oldPath);
			if (!oldfile.exists()) {
				return 404;
			}
			boolean isOfflineFile = Utility.isOfflineDownloadFile(oldPath);
			inStream = new FileInputStream(oldfile);
			File newFile = new File(newPath);
			if (!newFile.exists()) {
				File newFileParent = newFile.getParentFile();
				if (!newFileParent.exists()) {
					newFileParent.mkdirs();
				}
				newFile.createNewFile();
			}
			byte[] bytes;
			if (isOfflineFile) {
				// skip the 8-byte header of offline download files
				int bytesSum = 8;
				bytes = new byte[bytesSum];
				inStream.read(bytes);
			}

			fs = new FileOutputStream(newPath);
			byte[] buffer = new byte[width * height];
			int byteread;
			while ((byteread = inStream.read(buffer)) != -1) {
				if (CommCoreSubUser.isCancelFlg) {
					result = 8;
					break;
				}
				fs.write(buffer, 0, byteread);
				if (CommHandler.getProgressHandler() != null) {
					CommCoreSubUser.downLoadedsize += byteread;
					Message message = new Message();
					CommHandler.getProgressHandler().sendMessage(message);
				}
			}
			fs.flush();
			fs.close();
			inStream.close();
			return result;
		}
		catch (Exception e) {
			if (inStream != null) {
				try {
					inStream.close();
				}
				catch (IOException ignored) {
				}
			}
			if (fs != null) {
				try {
					fs.close();
				}
				catch (IOException ignored) {
				}
			}
			return -1;
		}
	}

}
