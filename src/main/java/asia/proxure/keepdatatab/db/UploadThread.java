/*
 * Uploads queued local files to the cloud on a low-priority background thread, reading the queue
 * from DataBaseConfig on every pass. startThread tops up a shared fair semaphore so its permits
 * match the queued rows, then starts run(). run() waits 30 seconds while offline, blocks on the
 * semaphore when the queue is empty, and stops with a dialog on sign-out or fatal server codes.
 * Each success removes the row and the local file, sends STAUS_UPLOADED to progressHandler, posts
 * a capacity refresh through storageHandler and consumes one permit.
 */
package asia.proxure.keepdatatab.db;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.TabMain;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.UploadFile;

import java.io.File;
import java.util.List;
import java.util.concurrent.Semaphore;

public class UploadThread implements Runnable{

	private static final String LOG_TAG = "UploadThread";
	public static final int STAUS_UPLOADING = -1;
	public static final int STAUS_UPLOADED = 1;

	public static String uploadingName = "";
	public static float uploadedPercentage = 0;
	/**
	 * Checked by both loops in run(); startThread clears it and stopThread sets it.
	 */
	public static volatile boolean IS_UPLOAD_STOP = false; 


	/**
	 * Starts with zero permits, so acquireUploadPermission blocks until releaseUploadPermission
	 * has been called.
	 */
	private static final Semaphore uploadSemaphore = new Semaphore(0, true);
	/**
	 * Permits released minus permits acquired; it is updated without a lock.
	 */
	private static int releaseCount = 0;
	private static Handler progressHandler = null;
	private Context m_context;
	private volatile Thread runner;
	private CommPreferences mSharePrefs = null;

	/**
	 * Bound to the looper of the thread that builds this object, so the posted capacity updates
	 * run there rather than on the worker.
	 */
	private final Handler storageHandler = new Handler();

	public UploadThread(Context context) {
		m_context = context;
		mSharePrefs = new CommPreferences(context);
	}

	public static void setProgressHandler(Handler handler){
		progressHandler = handler;
	}
	public static Handler getProgressHandler() {
		return progressHandler;
	}

	public synchronized void startThread() {
		if (runner != null) {
			stopThread();
		}

		DataBaseConfig dbConfig = new DataBaseConfig(m_context);
		List<DTBean.UploadTb> lst_upload = dbConfig.getUploadList();
		// Example: 5 queued rows and releaseCount 2 give 3 releases, so 5 permits are outstanding;
		// if releaseCount is already at or above the list size, nothing is released.
		int toReleaseCount = lst_upload.size() - releaseCount;
		if(toReleaseCount > 0){
			Log.i(LOG_TAG, "Upload権限解放件数:" + toReleaseCount);
			for(int rc=0; rc<toReleaseCount; rc++){
				releaseUploadPermission();
			}
		}

		IS_UPLOAD_STOP = false;
		runner = new Thread(this);
		runner.setPriority(Thread.MIN_PRIORITY);
		runner.start();
		Log.i(LOG_TAG, "uploadThread start!");

		//自動開始時は容量を表示
		storageHandler.post( new Runnable(){
			public void run(){
				TabMain.displayCapacity(mSharePrefs.getCapacityInfo());
			}
		});
	}

	public synchronized void stopThread() {
		if (runner != null) {
			IS_UPLOAD_STOP = true;
			// The interrupt wakes the worker from sleep or the semaphore wait; clearing runner
			// makes run's identity check fail, so an old worker exits even after a restart clears
			// the flag.
			runner.interrupt();
			runner = null;
			Log.i(LOG_TAG, "uploadThread stop!");
		}
	}


	public void run() {
		// バックグランドで実行する
		while(!IS_UPLOAD_STOP && runner == Thread.currentThread()){

			if(!CommShowDialog.isNetworkConnected(m_context)){
				Log.i(LOG_TAG, "圏外状態なので、ファイルアップ待ち…");
				threadSleep();

			}else{

				DataBaseConfig dbConfig = new DataBaseConfig(m_context);
				List<DTBean.UploadTb> lst_upload = dbConfig.getUploadList();
				Integer count_upload = lst_upload.size();
				if(count_upload == 0){
					Log.i(LOG_TAG, "No Upload Data, Sleep");
					// After waking, count_upload is still 0, so the inner loop is skipped and the
					// outer loop reads the list again.
					acquireUploadPermission();

				}else if(!mSharePrefs.signinStatus()){
					//未サインインなら、処理を中断。スレッド停止。
					doAutoUploadStop(8);
					return;
				}

				boolean hasFailedFile = false;
				for(int i = 0; i<count_upload && !IS_UPLOAD_STOP && runner == Thread.currentThread(); i++){

					if(!CommShowDialog.isNetworkConnected(m_context)){
						threadSleep();
						// Leaves the batch; the next pass reads the list again from the database.
						break;
					}

					DTBean.UploadTb curUploadData = lst_upload.get(i);
					Log.i(LOG_TAG, "Upload File:" + curUploadData.getLocalpath());
					int result = uploadFile(curUploadData);
					// A missing local file also returns 0, so its row is deleted as if it had been
					// uploaded.
					if(result == 0){
						doAfterSuccessed(curUploadData);

					}else{
						hasFailedFile = true;
						// These codes end automatic upload entirely; any other failure is retried
						// on a later pass after a 30-second wait.
						if(result == 401
								|| result == 406
								|| result == 507
								){
							doAutoUploadStop(result);
							return;	//実行停止
						}
					}

				}

				if(hasFailedFile){
					threadSleep();
				}
			}
		}

	}

	private void threadSleep(){
		try {
			Thread.sleep(30000);//30秒待つ
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 on success or a missing file, -1 with no SD card or on an exception, otherwise the
	 * server code.
	 */
	public int uploadFile(DTBean.UploadTb curUploadData){

		int ret = 0;

		try{
			if (!Utility.hasSDCard())
			{// SDカードが存在するか確認
				Log.e(LOG_TAG, "SdCard is not found ");
				return -1;
			}

			String localpath = curUploadData.getLocalpath();
			String cloudpath = curUploadData.getCloudpath();

			File file = new File(localpath);
			if(file.exists()){
				UploadFile uploadfile = new UploadFile(localpath);
				uploadedPercentage = 0;
				CommCoreSubUser netsubuser = new CommCoreSubUser(m_context);
				boolean isNewFile = true;
				// Example: "PUT:/dir:/dir/a.jpg" uploads to "/dir" as an existing file and shows
				// "a.jpg".
				if(cloudpath.startsWith("PUT:")){
					//PUTに自動変更
					String[] cloudInfo = cloudpath.split(":");
					cloudpath = cloudInfo[1];
					isNewFile = false;
					uploadingName = cloudInfo[2].substring(cloudInfo[2].lastIndexOf("/")+1);
				}else{
					uploadingName = cloudpath.substring(cloudpath.lastIndexOf("/") + 1);
				}

				if (progressHandler != null) {
					Message message = new Message();
					message.what = STAUS_UPLOADING;
					progressHandler.sendMessage(message);
				}
				ret = netsubuser.sharedDivideUpload(cloudpath, "0",  curUploadData.getUpType(),  curUploadData.getPermission(), uploadfile, isNewFile);

				// Retries once; a second failure code is returned unchanged.
				if(ret == 410){
					//固定フォルダ削除済みなら、すべき対応は２つ。
					//対応①：新しくアップロードするフォルダを作成し、再アップする
					//対応②：2番目の本日日付フォルダを作成し、再アップする
					//ここでは単純に対応②を実行。

					cloudpath = curUploadData.getCloudpath();
					if(cloudpath.startsWith("PUT:")){
						String[] cloudInfo = cloudpath.split(":");
						// Uploads to the full path in the third field as a new file, with type
						// "2".
						ret = netsubuser.sharedDivideUpload(cloudInfo[2], "0",  "2",  curUploadData.getPermission(), uploadfile, true);
					}else{
						
						DTBean.UploadFolderTb upFolder = new DTBean.UploadFolderTb();
						// Any other apply type leaves the folder's default upType.
						if("picture".equals(curUploadData.getApplytype())){
							upFolder.setUpType(0);
						}else if("memo".equals(curUploadData.getApplytype())){
							upFolder.setUpType(1);
						}else if("audio".equals(curUploadData.getApplytype())){
							upFolder.setUpType(2);
						}
						upFolder.setTodayFolder(1);
						upFolder.setSpecifiedFolderId("");
						
						DataBaseConfig dbConfig = new DataBaseConfig(m_context);
						dbConfig.updateUploadFolder(upFolder);					//フォルダ情報

						DataBaseConfig dbConfig1 = new DataBaseConfig(m_context);
						File localFile = new File(curUploadData.getLocalpath());
						// The new target is the cloud path for that type with the local file name
						// appended, saved so that later passes use it.
						curUploadData.setCloudpath(dbConfig1.getCloudPath(upFolder.getUpType())+ localFile.getName());
						dbConfig1.updateUploadData(curUploadData);		//アップデータ情報
						cloudpath = curUploadData.getCloudpath();
						ret = netsubuser.sharedDivideUpload(cloudpath, "0",  curUploadData.getUpType(),  curUploadData.getPermission(), uploadfile, isNewFile);
					}
				}

			}else{
				Log.e(LOG_TAG, "File not found " + localpath);
				ret = 0;
			}

		}catch (Exception e){
			e.printStackTrace();
			ret = -1;
		}

		return ret;
	}

	private void doAfterSuccessed(DTBean.UploadTb curUpFile){

		//アップロード済みデータを削除
		DataBaseConfig dbConfig = new DataBaseConfig(m_context);
		dbConfig.deleteUploadData(curUpFile.getRowid());

		//アップロード済みファイルを削除
		Utility.deleteFile(curUpFile.getLocalpath());   

		if (progressHandler != null) {
			Message message = new Message();
			message.what = STAUS_UPLOADED;
			progressHandler.sendMessage(message);
		}

		storageHandler.post( new Runnable(){
			public void run(){
				TabMain.displayCapacity(mSharePrefs.getCapacityInfo());
			}
		});

		// One permit per finished upload keeps permits in step with remaining rows; this blocks if
		// none are available.
		acquireUploadPermission();

	}

	private void doAutoUploadStop(final int result){

		// Runs on the worker itself and clears runner, so callers in run() must return right
		// after.
		stopThread();

		storageHandler.post( new Runnable(){
			public void run(){

				//自動アップロードエラーは容量表示を空白にする
				TabMain.displayCapacity(null);

				//エラーダイアログを表示
				CommShowDialog dialog=new CommShowDialog(m_context);
				dialog.uploadErrorToast(result);
			}
		});
	}

	private static void acquireUploadPermission(){
		try{
			uploadSemaphore.acquire();
			// Decremented only after a successful acquire; an interrupted acquire leaves the count
			// unchanged.
			releaseCount--;
			Log.i(LOG_TAG, "アップロードへ通知権限取得:" + releaseCount);
		}catch(InterruptedException e){
			Log.e(LOG_TAG, "アップロードへ通知権限取得は失敗しました。");
		}
	}

	/**
	 * Each call adds one permit, which wakes a worker waiting in acquireUploadPermission.
	 */
	public static void releaseUploadPermission(){
		uploadSemaphore.release();
		releaseCount++;
		Log.i(LOG_TAG, "アップロードへ通知権限解放:" + releaseCount);
	}
}
