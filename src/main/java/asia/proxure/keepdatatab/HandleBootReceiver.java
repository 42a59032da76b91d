/*
 * Reacts to broadcasts: at boot it starts HandleService and clears cache and temporary files, and
 * at shutdown it stops the services and clears the same files. It also records low or recovered
 * device storage in preferences, shows or clears the cloud message notification, and opens the
 * incoming-call screen. Each branch compares the action with a distinct string, so a broadcast
 * runs only the branch for its action. The two static helpers build status-bar notifications that
 * open PbIncomingActivity or CloudMessageActivity.
 */
package asia.proxure.keepdatatab;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import asia.proxure.keepdatatab.phone.PbIncomingActivity;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.keepdatatab.util.PrivateUtility;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.PhonebookInfo;

import java.util.Date;

public class HandleBootReceiver extends BroadcastReceiver {
	
	public static final String ACTION_CLOUD_NOTIFICATION = "android.intent.action.CLOUD_NOTIFICATION";
	public static final String ACTION_KEEPDATA_IP_PHONE = "android.intent.action.KEEPDATA_IP_PHONE";
	/**
	 * Notification ids; posting again with the same id replaces the earlier notification, and
	 * ID_MSG_NOTIFY is also the id cancelled when there is no message.
	 */
	public static final int ID_MSG_NOTIFY = 15; //通知用
	public static final int ID_MSG_INCAOMING = 16; //着信用
	public static final int ID_MSG_CALLING = 17; //通話用
	
	private static final String LOG_TAG = "HandleBootReceiver.class";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		//システム起動時にHandleServiceを起動する。
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Intent intents = new Intent(context,HandleService.class);
			context.startService(intents);
			
			// Boot and shutdown both clear the cache folder and the BizCube/temp folder under the
			// SD card path.
			PrivateUtility pUtility = new PrivateUtility(context);
			//キャッシュフォルダを削除。
			pUtility.deleteCacheFiles();
			//一時フォルダの中身を消す
			Utility.deleteDirOrFiles(Utility.getSDCardPath() + "BizCube" + "/temp");
			Log.i(LOG_TAG, "HandleService Start by power on.");
		} 
		
		//再起動、シャットダウン時にHandleServiceを停止する。
		if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
			Intent intents = new Intent(context,HandleService.class);
			context.stopService(intents);
			Log.i("BizCube", "HandleService Stop by power off.");
			PrivateUtility pUtility = new PrivateUtility(context);
			//キャッシュフォルダを削除。
			pUtility.deleteCacheFiles();
			//一時フォルダの中身を消す
			Utility.deleteDirOrFiles(Utility.getSDCardPath() + "BizCube" + "/temp");
			
			//OfflineServiceを停止する。
			if (AppCommon.OFFLINE) {
				// OfflineService is stopped only when offline support is on and a service of that
				// class name is found running.
				if (pUtility.isServiceStarted("asia.proxure.keepdatatab.OfflineService")) {
					Intent offlineintent = new Intent(context, OfflineService.class);
					context.stopService(offlineintent);
				}
			}
		}
		
		//装置内ストレージの容量が少ない場合に、SharedPreferencesに情報のセットおよび削除する。
		if (intent.getAction().equals(Intent.ACTION_DEVICE_STORAGE_LOW)) {
			CommPreferences shareprefs = new CommPreferences(context);
			// The flag stays true until ACTION_DEVICE_STORAGE_OK sets it back to false.
			shareprefs.setDeviceStorageLow(true);//容量無の状態に切り替え。
		}
		if (intent.getAction().equals(Intent.ACTION_DEVICE_STORAGE_OK)) {
			CommPreferences shareprefs = new CommPreferences(context);
			shareprefs.setDeviceStorageLow(false);//充足の状態に切り替え。
		}
		//通知領域を表示する。
		if (intent.getAction().equals(ACTION_CLOUD_NOTIFICATION)) {
			showNotification(context);
		}
		
		//着信画面表示
		if (intent.getAction().equals(ACTION_KEEPDATA_IP_PHONE)) {
			
			Intent new_intent = new Intent(context, PbIncomingActivity.class);    
			// Needed because a receiver's context is not an Activity, so the screen must start in
			// a new task.
			new_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PhonebookInfo currPbInfo = new PhonebookInfo();
			// Only the caller number from the CALLERID extra is filled in; the rest of
			// PhonebookInfo keeps its defaults.
			currPbInfo.setPhoneNumber1(intent.getStringExtra("CALLERID"));
			
			new_intent.putExtra("PB_DATA", currPbInfo);
			context.startActivity(new_intent);
        }
	}
	
	public static void showCallNotification(Context context, PhonebookInfo currPbInfo, int id, Notification notification) {
    	Intent intent = new Intent(context,PbIncomingActivity.class);
    	intent.putExtra("PB_DATA", currPbInfo);
    	intent.putExtra("CURR_NOTIFY_ID", id); //通知の種類
        
        // 通知情報の構築
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Using id as the request code keeps a separate PendingIntent per notification kind, and
        // FLAG_UPDATE_CURRENT refreshes its extras with the latest caller data.
        PendingIntent pend = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The title is the given notification's ticker text; the body is the full name directly
        // followed by the phone number.
        notification.setLatestEventInfo(
        			context, 
        			notification.tickerText, 
        			currPbInfo.getFullName() + currPbInfo.getPhoneNumber1(), 
        			pend);
        
        // 通知情報の表示
        nm.notify(id, notification);
    }
	
	
	    /**
	    * ステータスバーの通知領域に表示するメッセージについて
	    * (1)SharedPreferencesからメッセージを取得する。
	    * (2)PendingIntent設定でタップ時の動作を定義。
	    * (3)NotificationManager登録で表示。
	    * @param context
	    */
	public static void showNotification(Context context) {
		String tickerText = ResouceValue.notifyTicker(context);
		CommPreferences sharePrefs = new CommPreferences(context);
		try {
			// ステータスバーの取得
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			//通知領域の取得、セット。
			if ("".equals(sharePrefs.getInformation())) {
				// An empty stored message removes the notification instead of showing a blank one.
				nm.cancel(ID_MSG_NOTIFY);
			} else {
				// The stored date string is parsed by the Date(String) constructor; text it cannot
				// parse throws and lands in the catch below, so nothing is posted.
				long when = new Date(sharePrefs.getInformationDate()).getTime();
				Intent intent = new Intent(context,CloudMessageActivity.class);
				// Request code 0 with no flags returns the same PendingIntent on later calls,
				// opening CloudMessageActivity on tap.
				PendingIntent pend = PendingIntent.getActivity(context, 0, intent, 0);
				Notification notification = new Notification(ResouceValue.iconNotifyicon(), tickerText, when);
				notification.setLatestEventInfo(context, tickerText, 
						sharePrefs.getInformation(), pend);
				nm.notify(ID_MSG_NOTIFY, notification);
			}
		} catch (Exception e) {
			// Any exception is printed and swallowed, so the receiver itself does not fail.
			e.printStackTrace();
		}
	}
	
}
