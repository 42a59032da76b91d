package asia.proxure.keepdatatab;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import asia.proxure.shareserver.CommFolderStatusHDP;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

/**
 * Checks the downloaded offline folders against the server each time the app comes to the
 * foreground, and asks whether to download the changes that OfflineService's sync thread found.
 */
public class OfflineSync {
	private final static int ID_MSG_OfflineSync = 34;
	private android.app.ActivityManager activityManager;
	private String packageName;
	private boolean isNeedCheck = false;

	public OfflineSync(Context context) {
		activityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		packageName = context.getPackageName();
	}

	/**
	 * Starts (or restarts) the once-a-second foreground poll.
	 */
	public void observerForeground() {
		checkForegroundHandler.sendEmptyMessage(ID_MSG_OfflineSync);
	}

	private boolean isAppOnForeground() {
		List<android.app.ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(1);
		return taskInfoList != null && taskInfoList.size() > 0
				&& packageName.equals(taskInfoList.get(0).topActivity.getPackageName());
	}

	private Handler checkForegroundHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Drops queued duplicates so only one polling chain runs.
			removeMessages(ID_MSG_OfflineSync);
			if (isAppOnForeground()) {
				// Once per foreground entry.
				if (!isNeedCheck) {
					isNeedCheck = true;
					addSyncDataToQueue();
				}
			} else {
				isNeedCheck = false;
			}
			sendEmptyMessageDelayed(ID_MSG_OfflineSync, 1000);
		}
	};

	/**
	 * Queues every offline folder that has a finished download (or a change left unchecked) for the
	 * sync thread to compare with the server, each once.
	 */
	public static void addSyncDataToQueue() {
		for (OfflineFolderItem item : allItems()) {
			if (item.isOffline() && !OfflineService.getSyncQueue().contains(item)
					&& (item.getStatus() == OfflineFolderItem.statusType.DOWNLOADFINISH
					|| item.getStatus() == OfflineFolderItem.statusType.NEEDCHECK)) {
				OfflineService.getSyncQueue().add(item);
			}
		}
	}

	/**
	 * what 1: the sync thread found changes. The prompt shows on the screen in front, once at a
	 * time; with no screen in front the next foreground entry checks again.
	 */
	public static Handler syncHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 1 || OfflineService.isShowSyncDialog() || ActivityManager.currentActivity == null) {
				return;
			}
			OfflineService.setShowSyncDialog(true);
			final Dialog dialog = new Dialog(ActivityManager.currentActivity, R.style.Theme_OfflineSyncDialog);
			dialog.setContentView(R.layout.offline_sync_dialog);
			dialog.setCancelable(false);
			Button btnOk = (Button) dialog.findViewById(R.id.offline_sync_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The download thread fetches what changed and marks the folder NORMAL again.
					for (OfflineFolderItem item : changedItems()) {
						OfflineService.pushDownloadItemToQueue(item);
					}
					closeDialog(dialog);
				}
			});
			Button btnCancel = (Button) dialog.findViewById(R.id.offline_sync_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (OfflineFolderItem item : changedItems()) {
						item.setStatus(OfflineFolderItem.statusType.NEEDCHECK);
					}
					closeDialog(dialog);
				}
			});
			dialog.show();
		}
	};

	private static List<OfflineFolderItem> changedItems() {
		List<OfflineFolderItem> changed = new ArrayList<OfflineFolderItem>();
		for (OfflineFolderItem item : allItems()) {
			if (item.isOffline() && item.getOfflineStatus() != CommFolderStatusHDP.OfflineStatusType.NORMAL) {
				changed.add(item);
			}
		}
		return changed;
	}

	/**
	 * A copy of both lists (my folders, then shared folders), safe to walk while they change.
	 */
	private static List<OfflineFolderItem> allItems() {
		List<OfflineFolderItem> items = new ArrayList<OfflineFolderItem>(OfflineService.offlineItems);
		items.addAll(OfflineService.offlineShareItems);
		return items;
	}

	private static void closeDialog(Dialog dialog) {
		dialog.dismiss();
		OfflineService.setShowSyncDialog(false);
		if (OfflineService.refreshHandler != null) {
			OfflineService.refreshHandler.sendEmptyMessage(0);
		}
	}
}
