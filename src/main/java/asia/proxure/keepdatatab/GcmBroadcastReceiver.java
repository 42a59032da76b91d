/*
 * Passes the extras of every broadcast it receives, together with the context, straight to
 * MessageReceivingService.saveToLog and does nothing else here.
 */
package asia.proxure.keepdatatab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * プッシュ通知（com.google.android.c2dm.intent.RECEIVE）を受け、通知を表示します。
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MessageReceivingService.saveToLog(intent.getExtras(), context);
	}
}
