/*
 * Registers the device with Google Cloud Messaging when the service is created, storing the
 * registration ID under "token" in default shared preferences, and turns received push payloads
 * into alerts. A payload is a '#'-separated string: four parts (time, sender, file name, "new" or
 * "modify") describe a shared-file event, and three parts a chat message. saveToLog stores the
 * payload in static Message and then calls postServerNotification, which splits that field and
 * posts a notification that opens TabMain. showPushAlert shows a dialog instead, and only for
 * four-part messages.
 */
package asia.proxure.keepdatatab;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.co.zalrotia.R;

public class MessageReceivingService extends Service {
    /**
     * Set by saveToLog before postServerNotification runs; postServerNotification splits this
     * field, so it must be non-null when that method is called.
     */
    public static String Message = null;	// Pushで受信したメッセージ情報
    private GoogleCloudMessaging gcm;
    public static SharedPreferences savedValues;
    private final Handler m_notify_handler = new Handler();		// 通知用ハンドラ
    /**
     * Post-incremented per notification (0, 1, 2, ...) and used as both the request code and the
     * notification id, so each post gets its own entry and PendingIntent.
     */
    private static int notID = 0;

    @Override
    public void onCreate(){
        super.onCreate();
        gcm = GoogleCloudMessaging.getInstance(getBaseContext());
        savedValues = PreferenceManager.getDefaultSharedPreferences(this);

        register();
    }

    public IBinder onBind(Intent arg0) {
        return null;
    }

    protected static void saveToLog(Bundle extras, Context context) {
        if(extras != null){
            Message = extras.getString("message");
            // Only bundles carrying a "message" string produce a notification.
            if(Message != null){
                postServerNotification(extras, context);
            }
        }
    }


    /**
     * 共有フォルダ拡張通知
     * Message:時刻#送信者#共有ファイル名#操作タイプ
     * 操作タイプ 登録or更新
     * new or modify
     */
    public static void showPushAlert(String msg, Context context) {
        String messge = null;
        //プッシュ通知受信
        String[] serverMsg = msg.split("#");  //共有ファイル送信
        // Any other part count, or a fourth part other than "new" or "modify", shows nothing.
        // Example: "10:00#sender#a.txt#new" splits into four parts and uses the new-file format.
        if(serverMsg.length == 4){
            String sendTime = serverMsg[0];
            String sendUser = serverMsg[1];
            String fileName = serverMsg[2];
            String opeType = serverMsg[3];

            // 新規
            if(opeType.equals( "new" )){
                messge = context.getString( R.string.NEW_FILE_NOTIFICATION_FORMAT, sendTime, sendUser, fileName );

                new AlertDialog.Builder(context)
                        .setTitle(R.string.word_push_alert_title)
                        .setMessage(messge)
                        .setPositiveButton(R.string.btn_com_ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which) {}})
                        .show();

            }else if(opeType.equals( "modify" )){ // 更新
                messge = context.getString( R.string.FILE_MODIFY_NOTIFICATION_FORMAT, sendTime, sendUser, fileName );

                new AlertDialog.Builder(context)
                        .setTitle(R.string.word_push_alert_title)
                        .setMessage(messge)
                        .setPositiveButton(R.string.btn_com_ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which) {}})
                        .show();
            }
        }

    }


    protected static void postServerNotification(Bundle extras, Context context) {
        int notifNumber = notID++;
        String messge = null;
        //プッシュ通知受信
        String[] serverMsg = Message.split("#");  //共有ファイル送信
        Intent intentAction = new Intent(context, TabMain.class);	//放つインテント
        // NEW_TASK is required to start an activity from a non-activity context such as this
        // service.
        intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // For an unrecognised operation type the text stays null, but the raw payload is still
        // attached.
        if(serverMsg.length == 4){
            String sendTime = serverMsg[0];
            String sendUser = serverMsg[1];
            String fileName = serverMsg[2];
            String opeType = serverMsg[3];
            // 新規
            if(opeType.equals( "new" )){
                messge = context.getString( R.string.NEW_FILE_NOTIFICATION_FORMAT, sendTime, sendUser, fileName);
            }else if(opeType.equals( "modify" )){ // 更新
                messge = context.getString( R.string.FILE_MODIFY_NOTIFICATION_FORMAT, sendTime, sendUser, fileName);
            }
            // The unsplit payload is attached so TabMain can read it from the "message" extra.
            intentAction.putExtra("message", Message);
        }

        // A three-part message uses the chat format with the time and sender; the third part is
        // not used.
        if(serverMsg.length == 3){
            String sendTime = serverMsg[0];
            String sendUser = serverMsg[1];
            messge = context.getString( R.string.NEW_CHAT_NOTIFICATION_FORMAT, sendTime, sendUser  );
            intentAction.putExtra("message", Message);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The request code differs per notification, so PendingIntents with different extras are
        // kept apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifNumber, intentAction, 134217748);

        Notification notification  = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(messge)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .getNotification();
        // Assigned after building, so these values replace the builder's defaults and flags.
        notification.defaults = Notification.DEFAULT_SOUND;  // デフォルトの音（設定）
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;  // 認知出来たら音消すフラグ | 通知音は一度だけ
        mNotificationManager.notify(notifNumber, notification);

    }

    private void register()
    {
        new Thread()
        {
            public void run() {
                try {
                    // register blocks on the network, hence the background thread; the sender ID
                    // comes from the project_number resource.
                    String regid = gcm.register(getString(R.string.project_number));
                    if(regid != null)
                    {
                        SharedPreferences.Editor editor = savedValues.edit();
                        editor.putString("token", regid);
                        editor.commit();
                    }
                } catch (IOException e) {
                    // A failure is only logged; the completion runnable is still posted below.
                    Log.i("Registration Error", e.getMessage());
                }

                m_notify_handler.post( run_procServerGetTokenFinishedRunnable );

            };
        }.start();
    }


    final Runnable run_procServerGetTokenFinishedRunnable = new Runnable() {
        public void run() {
            // When a token is stored it is written back unchanged; when none is stored, nothing
            // happens.
            String registrationID = savedValues.getString("token", null);
            if (registrationID != null) {

                SharedPreferences.Editor editor = savedValues.edit();
                editor.putString("token", registrationID);
                editor.commit();
            }

        }

    };
}
