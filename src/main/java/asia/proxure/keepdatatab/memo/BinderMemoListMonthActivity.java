/*
 * Shows the month folders of one memo binder and year in the host activity's second list, and
 * opens the day listing for a chosen month. Construction pushes the instance onto the activity's
 * lv2ClassObjectArray screen stack and binds an adapter to dataList; the back button pops that
 * stack and reattaches the previous screen's adapter. refreshDataAndView and readDayList show a
 * cancellable progress dialog, fetch a folder listing through netSubUser on a new thread, sort it
 * newest first and post a Runnable to m_notify_handler. That Runnable then updates the list or
 * builds the day screen on the thread that created this object. Static currentBinder and
 * isNeedRefresh carry state between screens.
 */
package asia.proxure.keepdatatab.memo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.AppBean;
import asia.proxure.keepdatatab.FilesDownLoadThread;
import asia.proxure.keepdatatab.PictureFolderStatus;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.co.zalrotia.R;

/**
 * CLASSNAME：メモ帳処理クラス
 *
 */
public class BinderMemoListMonthActivity {

    /**
     * Progress dialog shared by both loads; while it is non-null a second load reuses it instead
     * of showing another, and it is set back to null on dismiss or cancel.
     */
    private ProgressDialog m_dlgProg;
    /**
     * Bound to the looper of the constructing thread; the worker threads post their result
     * Runnables here so views are only touched on that thread.
     */
    private final Handler m_notify_handler = new Handler();

    /**
     * リスト
     **/
    private ListView lv;

    /**
     * リストアダプター
     */
    private BinderMemoListMonthAdapter binderMemoAdapter;
    /**
     * Host activity that supplies the views, the network client and the lv2ClassObjectArray screen
     * stack.
     */
    private BinderListActivity cActivity;

    /**
     * データー　IF
     */
    private CommCoreSubUser netSubUser;
    /**
     * Checked and reset by onResume to trigger one reload; it is static, so another screen can set
     * it for this screen's next resume.
     */
    public static boolean isNeedRefresh = false;
    /**
     * Binder folder name used in every server path built here and handed on to the memo view and
     * day screens.
     */
    public static String currentBinder = "";
    /**
     * Year used in month titles and in readDayList calls from the adapter; it is not assigned in
     * this class.
     */
    public String currentBinderYear = "";

    /**
     * Same list instance the adapter reads; refreshes clear and refill it in place rather than
     * replacing it, so the adapter sees the new rows.
     */
    private List<CommFolderStatusHDP> dataList;

    /**
     * 日別画面へ渡すデータ
     */
    private List<CommFolderStatusHDP> dataListJump;

    public BinderMemoListMonthAdapter getBinderMemoAdapter() {
        return binderMemoAdapter;
    }

    public List<CommFolderStatusHDP> getDataList() {
        return dataList;
    }

    /**
     * コンストラクタ
     *
     * @param activity
     */
    public BinderMemoListMonthActivity(BinderListActivity activity) {
        cActivity = activity;
        // Pushed onto the screen stack before the views are built, so the back button can later
        // pop past this screen.
        cActivity.lv2ClassObjectArray.add(this);
        InitCreate();
    }

    /**
     * Getメソッド
     *
     * @return the cActivity
     */
    public BinderListActivity getcActivity() {
        return cActivity;
    }

    /**
     * 画面の初期化
     */
    public void InitCreate() {
        netSubUser = cActivity.getNetSubUser();
        dataList = new ArrayList<CommFolderStatusHDP>();
        lv = cActivity.getLv2();
        // Lets focusable row children take focus; the adapter makes each row focusable and
        // clickable.
        lv.setItemsCanFocus(true);
        View actionBar2 = cActivity.findViewById(R.id.actionbar2);

        TextView m_titleText = (TextView) actionBar2.findViewById(R.id.TextViewTitle);
        m_titleText.setText(R.string.binder_month_title);

        final ImageButton btnBack = (ImageButton) actionBar2.findViewById(R.id.itemBack);
        btnBack.setVisibility(View.VISIBLE);
        final ImageButton btnSearch = (ImageButton) actionBar2.findViewById(R.id.itemSearch);
        btnSearch.setVisibility(View.INVISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                //ヘッダーImageButton[btnBack]クリック

                if (cActivity.lv2ClassObjectArray.size() > 1) {
                    // Drop this screen, then restore whichever screen is now on top by matching
                    // its class name and calling its onResume.
                    cActivity.lv2ClassObjectArray.remove(cActivity.lv2ClassObjectArray.size() - 1);
                    if (cActivity.lv2ClassObjectArray.size() > 0) {
                        Object classObject = cActivity.lv2ClassObjectArray.get(cActivity.lv2ClassObjectArray.size() - 1);
                        String className = classObject.getClass().getName();
                        // The binder list screen hides back and shows search again.
                        if (className.equals("asia.proxure.keepdatatab.memo.BinderMemoListActivity")) {
                            lv.setAdapter((((BinderMemoListActivity) classObject).getBinderMemoAdapter()));
                            ((BinderMemoListActivity) classObject).onResume();
                            btnBack.setVisibility(View.INVISIBLE);
                            btnSearch.setVisibility(View.VISIBLE);
                        } else if (className.equals("asia.proxure.keepdatatab.memo.BinderMemoListMonthActivity")) {
                            lv.setAdapter((((BinderMemoListMonthActivity) classObject).getBinderMemoAdapter()));
                            ((BinderMemoListMonthActivity) classObject).onResume();
                        } else if (className.equals("asia.proxure.keepdatatab.memo.BinderMemoListYearActivity")) {
                            lv.setAdapter((((BinderMemoListYearActivity) classObject).getBinderMemoAdapter()));
                            ((BinderMemoListYearActivity) classObject).onResume();
                        }
                    }
                }

            }
        });
        // The adapter gets dataList by reference, so later in-place edits of dataList appear after
        // notifyDataSetChanged.
        binderMemoAdapter = new BinderMemoListMonthAdapter(cActivity.getApplicationContext(), dataList, null, this);
        lv.setAdapter(binderMemoAdapter);
    }

    public void createNewMemo() {
        // Hands the current binder to the memo view screen through its static field.
        BinderMemoViewActivity.currentBinder = currentBinder;
    }

    public void onResume() {
        // The flag is reset before the load starts, so one request causes at most one reload.
        if (isNeedRefresh == true) {
            isNeedRefresh = false;
            refreshDataAndView();
        }
        // Restores the month title, which the day screen jump overwrites in the shared title view.
        View actionBar2 = cActivity.findViewById(R.id.actionbar2);
        TextView m_titleText = (TextView) actionBar2.findViewById(R.id.TextViewTitle);
        m_titleText.setText(R.string.binder_month_title);
    }

    /***
     * Messageインスタンス
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Message 0 tells the adapter that dataList changed; other message codes are ignored.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    binderMemoAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Callable from any thread; the notify runs on the looper that handler was created on.
     */
    public void refreshView() {
        Message msg = new Message();
        msg.what = 0;
        handler.sendMessage(msg);
    }

    /**
     * データの再読み込み処理
     */
    public void refreshData() {

        // Runs on the worker thread from refreshDataAndView; this server call blocks, so it must
        // stay off the UI thread.
        CommResultInfo res_info = netSubUser.getFolderXML("/MEMOCAT/.MEMO./" + currentBinder + "/" + Utility.getDatePath(false), 2);

        // Any result code other than 0 or 404 dismisses the dialog and hands the error to the host
        // activity; 0 and 404 both go on to read the file list.
        if (res_info.getResCode() != 0 && res_info.getResCode() != 404) {	// キャビネット内アクセスエラー
            m_notify_handler.post(run_procServerReadError_Dismiss);
            return;
        }
        List<CommFolderStatusHDP> folderlist = res_info.getFileInfoList();

        // Newest first: entries whose date is non-empty are parsed with new Date(String) and
        // ordered by time descending, while entries with a null or empty date go after all dated
        // ones and compare equal among themselves. Example: dated A later than dated B, and C
        // without a date, sort as A, B, C.
        Collections.sort(folderlist, new Comparator<CommFolderStatusHDP>() {

            public int compare(CommFolderStatusHDP obj1, CommFolderStatusHDP obj2) {
                if (obj2.getDate() != null && !obj2.getDate().equals("")) {
                    if (obj1.getDate() != null && !obj1.getDate().equals("")) {
                        return Long.valueOf(new Date(obj2.getDate()).getTime()).compareTo(Long.valueOf(new Date(obj1.getDate()).getTime()));
                    } else {
                        return 1;
                    }
                } else {
                    return (obj1.getDate() != null && !obj1.getDate().equals("")) ? -1 : 0;
                }
            }
        });

        // Passed to the UI thread through this field; it is set before the post, so the Runnable
        // sees the new list.
        accessedNetList = folderlist;
        m_notify_handler.post(run_procServerReadFinished_Refresh);
    }

    final Runnable run_procServerReadFinished_Refresh = new Runnable() {
        public void run() {
            // ここでコンテンツリストにデータをセット
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }

            // データ更新
            dataList.clear();
            // Refills the adapter's own list in place, then notifies it through handler.
            dataList.addAll(accessedNetList);

            refreshView();
        }
    };

    private final Runnable run_procServerReadError_Dismiss = new Runnable() {
        public void run() {
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            // Showing the error is left to the host activity's Runnable.
            cActivity.run_procServerReadError.run();
        }
    };

    private List<CommFolderStatusHDP> accessedNetList = null;

    /**
     * Must be called on a thread with a looper because it builds and shows a dialog; the load
     * itself runs on a new thread.
     */
    public void refreshDataAndView() {
        // 実行処理（プログレスをかぶせる）
        if (m_dlgProg == null) {
            m_dlgProg = new ProgressDialog(cActivity);
            m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
            m_dlgProg.setIndeterminate(false);
            m_dlgProg.setCancelable(true); /* キャンセルダイアログ出力 */
            m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() { /*キャンセルが選択されたとき*/
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Raises the static cancel flag on CommCoreSubUser; the running thread is not
                    // interrupted here.
                    CommCoreSubUser.isCancelFlg = true; /*処理キャンセルフラグセット*/
                    m_dlgProg = null;
                }
            });
            m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Cancels rather than dismisses, so the OnCancelListener above runs.
                    dialog.cancel();
                }
            });
            m_dlgProg.show();
        }
        // Each call starts a new worker thread, even when a dialog from an earlier load is still
        // showing.
        Thread t = new Thread() {
            public void run() {
                refreshData();
            }
        };
        t.start();
    }

    public void editExistMemo(final CommFolderStatusHDP info) {
        String parentFolderString = info.getFullPath();
        // The parent folder is the full path up to the last '/', for example /a/b/c gives /a/b; a
        // path without '/' makes substring throw.
        int index = parentFolderString.lastIndexOf("/");
        parentFolderString = parentFolderString.substring(0, index);
        final PictureFolderStatus memoObj = new PictureFolderStatus();
        memoObj.setFileValues(info, parentFolderString);
        // The download is started before its end listener is registered, and both listener
        // callbacks do nothing, so no result is handled here.
        final FilesDownLoadThread fileDownLoad = new FilesDownLoadThread(cActivity, (AppBean) cActivity.getApplication());
        fileDownLoad.commFileDownLoad(memoObj, 0);
        fileDownLoad.setThreadEndListener(new FilesDownLoadThread.OnThreadEndListener() {
            public void onThreadEndListener(int state, String objectPath) {
            }

            public void onThreadEndListener(CommResultInfo resultInfo) {
            }
        });
    }

    private String monthJump;

    public void readDayList(final String year, final String month) {
        // Kept for the Runnable that builds the day screen after the worker thread finishes.
        monthJump = month;
        // 実行処理（プログレスをかぶせる）
        if (m_dlgProg == null) {
            m_dlgProg = new ProgressDialog(cActivity);
            m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
            m_dlgProg.setIndeterminate(false);
            m_dlgProg.setCancelable(true); /* キャンセルダイアログ出力 */
            m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() { /*キャンセルが選択されたとき*/
                @Override
                public void onCancel(DialogInterface dialog) {
                    CommCoreSubUser.isCancelFlg = true; /*処理キャンセルフラグセット*/
                    m_dlgProg = null;
                }
            });
            m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            m_dlgProg.show();
        }
        Thread t = new Thread() {

            public void run() {

                // Worker thread: lists the binder's year/month folder and applies the same error
                // rule as refreshData.
                CommResultInfo res_info = netSubUser.getFolderXML("/MEMOCAT/.MEMO./" + currentBinder + "/" + year + "/" + month, 2);

                if (res_info.getResCode() != 0 && res_info.getResCode() != 404) {	// キャビネット内アクセスエラー
                    m_notify_handler.post(run_procServerReadError_Dismiss);
                    return;
                }
                dataListJump = res_info.getFileInfoList();

                // Same newest-first order as refreshData.
                Collections.sort(dataListJump, new Comparator<CommFolderStatusHDP>() {

                    public int compare(CommFolderStatusHDP obj1, CommFolderStatusHDP obj2) {
                        if (obj2.getDate() != null && !obj2.getDate().equals("")) {
                            if (obj1.getDate() != null && !obj1.getDate().equals("")) {
                                return Long.valueOf(new Date(obj2.getDate()).getTime()).compareTo(Long.valueOf(new Date(obj1.getDate())
                                        .getTime()));
                            } else {
                                return 1;
                            }
                        } else {
                            return (obj1.getDate() != null && !obj1.getDate().equals("")) ? -1 : 0;
                        }
                    }
                });
                m_notify_handler.post(run_procServerReadFinished_Jump);
            }
        };
        t.start();
    }

    final Runnable run_procServerReadFinished_Jump = new Runnable() {

        // Runs on m_notify_handler's thread once readDayList's load has succeeded.
        public void run() {
            // ここでコンテンツリストにデータをセット
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            // データ更新
            BinderMemoListDayActivity act = new BinderMemoListDayActivity(cActivity);
            // The day screen gets a copy of the fetched list, filled only after the screen has
            // been constructed.
            ArrayList<CommFolderStatusHDP> tmpArrayList = new ArrayList<CommFolderStatusHDP>(dataListJump);
            act.getDataList().clear();
            act.getDataList().addAll(tmpArrayList);
            // Binder, year and month are set on the new screen; the binder is static on its class.
            BinderMemoListDayActivity.currentBinder = currentBinder;
            act.currentBinderYear = currentBinderYear;
            act.currentBinderMonth = monthJump;
            View actionBar2 = cActivity.findViewById(R.id.actionbar2);
            TextView m_titleText = (TextView) actionBar2.findViewById(R.id.TextViewTitle);
            // The title shows the chosen month as day 1 of that month; onResume here puts the
            // month title back.
            m_titleText.setText(Utility.getDateStr(currentBinderYear, monthJump, "1",
                    cActivity.getString(R.string.binder_monthly_old_messages)));
        }
    };

}
