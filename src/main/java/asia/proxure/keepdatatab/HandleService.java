/*
 * Runs as an unbound background service that, once created, starts the upload threads, listens for
 * cloud notification broadcasts and runs a send-folder cleanup that repeats every hour. When the
 * IP phone feature is shown, it also creates the IP phone SDK object and a permission-guarded
 * receiver for incoming-call broadcasts. The SDK reports calls to seviceCbHandler, which
 * rebroadcasts them inside the app with the caller ID. onDestroy stops the threads, unregisters
 * the receivers, stops the SDK off the main thread and cancels the pending cleanup. Static fields
 * let other code start or stop uploads and reach the SDK without binding.
 */
package asia.proxure.keepdatatab;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import asia.proxure.keepdatatab.db.OfflineLogUploadThread;
import asia.proxure.keepdatatab.db.UploadThread;
import asia.proxure.keepdatatab.phone.PrimusPhoneSdk;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.keepdatatab.util.Utility;

public class HandleService extends Service {
	private static final String LOG_TAG = "HandleService.class";
	//ｱｯﾌﾟﾛｰﾄﾞｽﾚｯﾄﾞ
	private static UploadThread uploadThread = null;
	//ｱｯﾌﾟﾛｰﾄﾞｽﾚｯﾄﾞ(未送信のLogﾃﾞｰﾀを送信)
	private static OfflineLogUploadThread offlineLogThread = null;
	//IP ﾌｫﾝ制御
	private static PrimusPhoneSdk mPPSdk = null;
	
	/**
	 * IP Phone SDKｵﾌﾞｼﾞｪｸﾄを取得します。
	 * @return
	 */
	public static PrimusPhoneSdk getPPSdk() {
		// Stays null until onCreate runs with the IP phone feature shown.
		return mPPSdk;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service can only be started.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.setEnable(false);
		uploadThread = new UploadThread(this);
		offlineLogThread = new OfflineLogUploadThread(this);
		// With isAuto true, both the upload thread and the offline log thread start.
		startUploadThread(true);
		
		cloudNotifyReceiver = new HandleBootReceiver();
		IntentFilter o_filter = new IntentFilter("android.intent.action.CLOUD_NOTIFICATION");
		registerReceiver(cloudNotifyReceiver, o_filter);
		
		if (AppCommon.dispIpPhone()) {
			//IP ﾌｫﾝ SDK
			mPPSdk = new PrimusPhoneSdk(this);
			// The SDK reports call events through this handler, and UnRregisterIPPThread clears it
			// before stopping the SDK.
			PrimusPhoneSdk.setSeviceCbHandler(seviceCbHandler);
			//IP ﾌｫﾝ着信
			ipPhoneReceiver = new HandleBootReceiver();
			o_filter = new IntentFilter("android.intent.action.KEEPDATA_IP_PHONE");
			// Only this app holds the signature permission, so no other app can open the
			// incoming-call screen.
			registerReceiver(ipPhoneReceiver, o_filter, "jp.co.zalrotia.permission.IP_PHONE", null);
		}
		
		// Runs the first cleanup at once, and handleMessage then schedules each later run.
		mSendFolderHandler.sendEmptyMessage(ID_MSG_SEND);
	}

	/**
	 * ｱｯﾌﾟﾛｰﾄﾞｽﾚｯﾄﾞの起動を行います。
	 * @param isAuto
	 */
	public static void startUploadThread(boolean isAuto) {
		// With isAuto false, only the main upload thread starts; the null checks make calls before
		// onCreate do nothing.
		if (uploadThread != null) uploadThread.startThread();
		if (offlineLogThread != null && isAuto) offlineLogThread.startThread();
	}

	/**
	 * ｱｯﾌﾟﾛｰﾄﾞｽﾚｯﾄﾞの停止を行います。
	 * @param isAuto
	 */
	public static void stopUploadThread(boolean isAuto) {
		if (uploadThread != null) uploadThread.stopThread();
		if (offlineLogThread != null && isAuto) offlineLogThread.stopThread();
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "HandleService onDestroy.");
		try {
			stopUploadThread(true); 
			unregisterReceiver(cloudNotifyReceiver);
			if (AppCommon.dispIpPhone()) {
				// Uses the same dispIpPhone condition as the registration in onCreate.
				unregisterReceiver(ipPhoneReceiver);
				new UnRregisterIPPThread().start();
			}

			// Cancels the queued hourly cleanup so it is not rescheduled after the service ends.
			mSendFolderHandler.removeMessages(ID_MSG_SEND);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private static final int ID_MSG_SEND = 0;
	private static Handler mSendFolderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drops any queued duplicate, so at most one delayed cleanup message is pending.
			mSendFolderHandler.removeMessages(ID_MSG_SEND);
			
			String send = Utility.getSDCardPath() + "BizCube";
			Utility.deleteSendFolders(send + "/send",1);
			//1時間に1回
			mSendFolderHandler.sendEmptyMessageDelayed(ID_MSG_SEND, 1 * 60 * 60 * 1000);
			Log.i(LOG_TAG, "mSendFolderHandlerを実行する !");
		}
	};
	
	private HandleBootReceiver cloudNotifyReceiver = null;
	private HandleBootReceiver ipPhoneReceiver = null;
	
	@SuppressLint("HandlerLeak")
	private Handler seviceCbHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			// The caller ID is read from the SDK, not from the message; the message only has to
			// carry a data bundle.
			if (message == null || message.getData() == null) return;
			Intent newIntent = new Intent("android.intent.action.KEEPDATA_IP_PHONE");
			newIntent.putExtra("CALLERID", mPPSdk.getCallerId1());
			// setPackage limits delivery to this app, and the permission argument also requires
			// receivers to hold that permission.
			newIntent.setPackage(getPackageName());
			sendBroadcast(newIntent, "jp.co.zalrotia.permission.IP_PHONE");
		}

	};

	// IP ﾌｫﾝの停止は別ｽﾚｯﾄﾞで行う
	private class UnRregisterIPPThread extends Thread {
		@Override
		public void run() {
			// Clearing the callback first stops new call broadcasts while the SDK shuts down.
			PrimusPhoneSdk.setSeviceCbHandler(null);
			mPPSdk.ppStop();
		}
	}

}
