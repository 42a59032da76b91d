package asia.proxure.keepdatatab.db;

import android.content.Context;

import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.shareserver.CommCoreSubUser;

/**
 * オフラインログ送信スレッド。
 *
 * Sends the accesses recorded while offline (DataBaseConfig.addOfflineLog) to the storage server,
 * one POST /OFFLINE_LOG each, and deletes each row the server took. It looks again every 30
 * seconds while the network is up, the user is signed in and the server wants the log.
 */
public class OfflineLogUploadThread implements Runnable {
	private static final String LOG_TYPE = "OFFLINE_LOG";
	private final Context m_context;
	private volatile Thread runner;

	public OfflineLogUploadThread(Context context) {
		m_context = context;
	}

	public synchronized void startThread() {
		if (runner != null) {
			stopThread();
		}
		runner = new Thread(this);
		runner.setPriority(Thread.MIN_PRIORITY);
		runner.start();
	}

	public synchronized void stopThread() {
		if (runner != null) {
			runner.interrupt();
			runner = null;
		}
	}

	public void run() {
		Thread thisThread = Thread.currentThread();
		CommPreferences sharePrefs = new CommPreferences(m_context);
		while (runner == thisThread) {
			if (sharePrefs.isOfflineLog() && sharePrefs.signinStatus()
					&& CommShowDialog.isNetworkConnected(m_context)) {
				sendLogs();
			}
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void sendLogs() {
		DataBaseConfig dbConfig = new DataBaseConfig(m_context);
		CommCoreSubUser netSubUser = new CommCoreSubUser(m_context);
		for (DTBean.OfflineLogTb log : dbConfig.getOfflineLogList()) {
			if (netSubUser.regHistory(log.expOfflineLog(), LOG_TYPE, ConstUtils.THREAD_UPLOAD) != 0) {
				break;
			}
			dbConfig.deleteOfflineLog(log.getRowid());
		}
		dbConfig.dbClose();
	}
}
