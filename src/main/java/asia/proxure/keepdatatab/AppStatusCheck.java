package asia.proxure.keepdatatab;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.shareserver.CommCoreSubUser;

import java.util.List;

/**
 * Singleton that polls once a second whether this app, or a remembered other app, is the top task,
 * and registers or deletes the push token on entering the foreground.
 */
public class AppStatusCheck {
	private static AppStatusCheck aCheck = null;
	private Context mContext;
	private final static int ID_MSG_AppStatusCheck = 33;
	private android.app.ActivityManager activityManager;
	private String packageName;
	private boolean	isNeedCheck	= false;
	
	private AppStatusCheck(Context context) {
		mContext = context;
		activityManager = (android.app.ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		packageName = mContext.getPackageName();
	}
	
	private void observerForeground() {
		checkForegroundHandler.sendEmptyMessage(ID_MSG_AppStatusCheck);
	}
	
	//监看程序是否处于前台
	private boolean isAppOnForeground() {
		// Only the top task at index 0 decides; the limit of 20 just bounds the list.
		boolean isFirst = false;
        
        List<android.app.ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(20);
        if(taskInfoList != null && taskInfoList.size() > 0){
        	android.app.ActivityManager.RunningTaskInfo task = taskInfoList.get(0);
        	if (task.topActivity.getPackageName().equals(packageName)) {
        		// Being on top again forgets the other app, so it stops counting as foreground.
        		ActivityManager.setPackageNameOther(null);
        		isFirst = true;
			} else {
				// A package recorded while isEnterNewApp was set counts as foreground, so
				// switching to it keeps isNeedCheck.
				if (ActivityManager.getPackageNameOther() != null) {
					if (task.topActivity.getPackageName().equals(ActivityManager.getPackageNameOther())) {
						isFirst = true;
					}
				}
			}
        }

		return isFirst;
	}
	
	private Handler checkForegroundHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Drops queued duplicates so only one polling chain runs.
			checkForegroundHandler.removeMessages(ID_MSG_AppStatusCheck);
			if (isAppOnForeground()) {
				// isNeedCheck limits token work to once per foreground entry; it is cleared only
				// on leaving without isEnterNewApp.
				if (!isNeedCheck) {
					isNeedCheck = true;
					final CommPreferences	sharePrefs		= new CommPreferences(mContext);
					final CommCoreSubUser netSubUser = new CommCoreSubUser(mContext);
					if (sharePrefs.signinStatus()) {
						if (sharePrefs.getUserToken() != null && sharePrefs.isFuncNotification()) {
							// Network calls run on their own threads, off the thread this handler
							// runs on.
							new Thread() {
								@Override
								public void run() {
									netSubUser.registToken(sharePrefs.getUserToken());
								}
								}.start();
						}
					} else {
						new Thread() {
							@Override
							public void run() {
								// 刪除token(不記錄log)
								netSubUser.deleteToken(false);
							}
							}.start();
					}
				}
			} else {
				if (ActivityManager.isEnterNewApp) {
					// The top task becomes the other app; "android" is not accepted, so
					// isEnterNewApp stays set and the next poll looks again.
					List<android.app.ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(1000);
			        if(taskInfoList != null && taskInfoList.size() > 0){
			        	android.app.ActivityManager.RunningTaskInfo task = taskInfoList.get(0);
			        	ActivityManager.setPackageNameOther(task.topActivity.getPackageName());
					}
			        
					if (ActivityManager.getPackageNameOther() != null) {
						if (!ActivityManager.getPackageNameOther().equals("android")) {
							ActivityManager.isEnterNewApp = false;
						}
					}
				} else {
					isNeedCheck = false;
				}
			}
			// Reschedules itself every 1000 ms; nothing in this class stops the loop.
			checkForegroundHandler.sendEmptyMessageDelayed(ID_MSG_AppStatusCheck, 1000);
		}
	};
	

	public static void startAppStatusCheck(Context context) {
		Log.i("startAppStatusCheck", "startAppStatusCheck");
    	// Only the first call creates and starts the checker; later contexts are ignored.
    	if (aCheck == null) {
    		aCheck = new AppStatusCheck(context);
    		aCheck.observerForeground();
		}
	}

}
