/*
 * Downloads PDF page images in the background on one low-priority worker thread, fanning outward
 * from a starting page and marking entries of the static DownLoadQueue list as downloaded.
 * startThread stops any existing worker, resets the flags and starts a new thread. stopThread
 * clears runner and interrupts the old thread. The worker checks on each pass that it is still the
 * current runner and that no stop was requested. reStart tells callers that a run has ended.
 * Sign-out on a 401 result is posted to a Handler made on the constructing thread.
 */
package asia.proxure.keepdatatab.pdf;

import android.content.Context;
import android.os.Handler;

import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.LoginView;
import asia.proxure.keepdatatab.PictureFolderStatus;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;

public class BgDownLoadPdfThread implements Runnable {
    private static final String LOG_TAG = "BgDownLoadPdfThread";
    private static final int RESULT_OK = 0;
    private static final int RESULT_ALREADY_OK = 1;
    private static final int RESULT_NG = -1;

    /**
     * Created at construction, so it binds to that thread's looper and the constructor must run on
     * a looper thread such as the UI thread.
     */
    private final Handler backHandler = new Handler();

    /**
     * Both flags are volatile because the caller's thread writes them and the worker reads them,
     * and the reverse.
     */
    private volatile boolean isDownloadStop = false;
    private volatile boolean reStart = false;

    private Context mContext = null;
    private CommCoreSubUser netSubUser = null;
    private PictureFolderStatus mCurrentItem = null;
    private int mCurDlPageNo = 1;				//	現在表示中のページ

    /**
     * Identity of the live worker; a worker whose own thread no longer matches quits at its next
     * check.
     */
    private volatile Thread runner;

    public BgDownLoadPdfThread(Context context, PictureFolderStatus currentItem){
        mCurrentItem = currentItem;
        mContext = context;
        netSubUser = new CommCoreSubUser(context);
    }

    /**
     * The old worker is stopped first, so at most one thread downloads for this object at a time.
     */
    public synchronized void startThread(int curDlPageNo) {
        if(runner != null){
            stopThread();
        }

        runner = new Thread(this);
        runner.setPriority(Thread.MIN_PRIORITY);

        mCurDlPageNo = curDlPageNo;
        isDownloadStop = false;
        reStart = false;
        runner.start();
    }

    public synchronized void stopThread() {
        if (runner != null) {
            // runner is cleared before the interrupt, so the old thread sees a mismatch even if it
            // ignores the interrupt.
            Thread moribund = runner;
            runner = null;
            isDownloadStop = true;
            moribund.interrupt();
        }
    }

    /**
     * Only the current worker may stop itself; a stale thread finishing late cannot cancel a newer
     * one.
     */
    private synchronized void stopSelf() {
        if (runner == Thread.currentThread()) {
            stopThread();
        }
    }

    public boolean isDownloadStop(){
        return isDownloadStop;
    }

    public boolean canReStart(){
        return reStart;
    }

    @Override
    public void run() {
        try{
            // Indices into the queue. With mCurDlPageNo 5, forward tries start at index 5 and
            // backward at index 3, sent as pageno 6 and 4.
            int minPageIdx = mCurDlPageNo - 2;
            int maxPageIdx = mCurDlPageNo;

            // The queue is re-read on each pass. After releaseBitmap it is null, and the
            // NullPointerException lands in the catch below.
            for(int idx = 0; idx < DownLoadQueue.getPdfDlQueue().size(); idx++) {
                if(isDownloadStop) {
                    reStart = true;
                    return;
                }
                if(runner != Thread.currentThread()) {
                    if(runner == null) {
                        reStart = true;
                    }
                    return;
                }

                // The current step still runs. The next pass sees runner cleared and returns.
                if(!CommShowDialog.isNetworkConnected(mContext)) {
                    reStart = true;
                    stopSelf();
                }

                int result = RESULT_NG;
                // Even passes go forward and odd passes go backward. When that side was already
                // downloaded or has passed an end, the other side is tried in the same pass, so
                // cached pages cost no extra loop turns.
                if(idx % 2 == 0) {
                    result = bgDownload(maxPageIdx);
                    maxPageIdx ++;
                    if(result == RESULT_ALREADY_OK || maxPageIdx >= DownLoadQueue.getPdfDlQueue().size()) {
                        result = bgDownload(minPageIdx);
                        minPageIdx --;
                    }
                }else {
                    result = bgDownload(minPageIdx);
                    minPageIdx --;
                    if(result == RESULT_ALREADY_OK || minPageIdx < 0) {
                        result = bgDownload(maxPageIdx);
                        maxPageIdx ++;
                    }
                }
            }

            // Clears runner after a full sweep so that a later startThread begins cleanly.
            reStart = true;
            stopSelf();
            return;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 画像を非同期にダウンロードする
     * 0:Download OK
     * 1:By and already Downloaded
     * -1:ERROR
     */
    private int bgDownload(int index){
        try{
            // A negative index is not checked here. get then throws, and the catch returns
            // RESULT_NG.
            if(index >= DownLoadQueue.getPdfDlQueue().size()) {
                return RESULT_NG;
            }

            DownLoadQueue pdfDlData = DownLoadQueue.getPdfDlQueue().get(index);
            if(pdfDlData.isDownloaded()){
                return RESULT_ALREADY_OK;
            }

            // Shared files go under /SHAREPDF and others under /PDF, with a 1-based page query.
            // For example, folder "/A/b.pdf" at index 2 becomes "/PDF/A/b.pdf?pageno=3".
            String pdfDirName = mCurrentItem.getFolderId();
            if(pdfDirName.startsWith("/SHAREFILE/")){
                pdfDirName = "/SHAREPDF" + pdfDirName;
            }else{
                pdfDirName = "/PDF" + pdfDirName;
            }

            pdfDirName += "?pageno=" + String.valueOf(index + 1);

            String extentison = "";
            String baseName = mCurrentItem.getName();
            // The file name is split at its last dot. "report.pdf" at index 2 gives
            // "report-3.jpg", and a name without a dot is used whole.
            int f = mCurrentItem.getName().lastIndexOf(".");
            if(f != -1){
                extentison = mCurrentItem.getName().substring(f);
                baseName = mCurrentItem.getName().substring(0, f);
            }

            String originalName = baseName + "-" + String.valueOf(index + 1) + ".jpg";
            int result = netSubUser.sharedDivideDown(pdfDirName, pdfDlData.getLocalPath(), originalName, 0L, mCurrentItem.getTimeStamp(), 6);

            if(result == RESULT_OK) {
                // With a non-null path, setDownloaded triggers the entry's thumbnail load.
                pdfDlData.setDownloaded(true, pdfDlData.getLocalPath());
                DownLoadQueue.getPdfDlQueue().set(index, pdfDlData);

                return RESULT_OK;
            } else if (result == 401) {
                // Sign-out runs on the handler's thread rather than on this worker.
                backHandler.post(new Runnable() {
                    public void run() {
                        LoginView.doSignOut(mContext, 2);
                    }
                });

                return RESULT_NG;
            } else if ((result == 404)	|| (result == 409)
                    || (result == 13)		|| (result == 14)){
                // These codes end the whole run and delete the local file, unlike other failures.
                reStart = true;
                stopSelf();

                Utility.deleteFile(pdfDlData.getLocalPath());

                return RESULT_NG;
            }else{
                // Other failures delete the file but let the loop move on to the next page.
                Log.e(LOG_TAG, "DownLoad Next:" + originalName);

                Utility.deleteFile(pdfDlData.getLocalPath());

                return RESULT_NG;
            }
        }catch(Exception e){
            return RESULT_NG;
        }
    }
}
