package asia.proxure.keepdatatab.db;

import android.content.Context;

import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.shareserver.CommCoreSubUser;

/**
 * プッシュ通知の利用状況変更スレッド。
 *
 * The server turned push notifications on or off: the device's token is registered at the storage
 * server, or deleted there, and the new state is stored.
 */
public class NotifChangeThread implements Runnable {
	private final Context m_context;
	private String mValue;

	public NotifChangeThread(Context context) {
		m_context = context;
	}

	/**
	 * @param value "1": notifications on, else off
	 */
	public void startThread(String value) {
		mValue = value;
		// Stored first, so the answers that come in meanwhile start no second thread.
		new CommPreferences(m_context).setFuncNotification(value);
		new Thread(this).start();
	}

	public void run() {
		CommCoreSubUser netSubUser = new CommCoreSubUser(m_context);
		if ("1".equals(mValue)) {
			netSubUser.registToken(new CommPreferences(m_context).getUserToken());
		} else {
			netSubUser.deleteToken(true);
		}
	}
}
