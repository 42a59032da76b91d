/*
 * Shows the months of one chat-room year in the parent screen's third list, and opens the entries
 * of a tapped month. When built with the shared ChatGroupListActivity, it pushes itself onto that
 * parent's lv2ClassObjectArray, takes the year from ChatYearListActvity and binds a
 * ChatMonthListAdapter over dataList. refreshDataAndView fetches the month folders on a worker
 * thread, sorts them newest first and hands them back through m_notify_handler to refill dataList.
 * A row tap calls readDayList, which fetches that month's entries the same way, then sets
 * ChatContentMonthActivity's static fields and builds that level from the result. Static fields
 * carry the year, the month and the refresh flag between levels.
 */
package asia.proxure.keepdatatab.chat;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.BaseListActivity;
import asia.proxure.keepdatatab.memo.BinderMemoViewActivity;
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

public class ChatMonthListActvity extends BaseListActivity {

    /**
     * One-shot flag, static so any code can set it; onResume clears it and reloads.
     */
    public static boolean isNeedRefresh = false;

    /**
     * Copied into BinderMemoViewActivity by createNewMemo.
     */
    public static String currentBinder = "DefaultBinder";

    private ListView lv;
    private CommCoreSubUser netSubUser;
    private ChatMonthListAdapter binderMemoAdapter;

    /**
     * This is the same list object the adapter holds, so it is changed in place with clear and
     * addAll and never reassigned; a new list here would leave the adapter showing the old one.
     */
    private List<CommFolderStatusHDP> dataList;
    /**
     * Written by readDayList's worker thread and read only after the post, in
     * run_procServerReadFinished_Jump.
     */
    private List<CommFolderStatusHDP> dataListJump;
    private ProgressDialog m_dlgProg;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructed this object.
     */
    private final Handler m_notify_handler = new Handler();
    /**
     * Year passed to the adapter for the date text and to readDayList on a row tap.
     */
    public String currentBinderYear = "";
    /**
     * Handoff from refreshData on the worker thread; it is copied into dataList only on the
     * handler's thread.
     */
    private List<CommFolderStatusHDP> accessedNetList = null;
    /**
     * Static, so shared by every instance; InitCreate copies it from ChatYearListActvity, and both
     * network reads build their paths from it.
     */
    static String yearString;
    static String monthString;
    static String depString;
    static String nameString;
    private ChatGroupListActivity cActivity;

    public ChatMonthListAdapter getBinderMemoAdapter() {
        return binderMemoAdapter;
    }

    public List<CommFolderStatusHDP> getDataList(){
        return dataList;
    }
    /**
     * Registers this level on the parent's stack before InitCreate, so the back button finds it as
     * the top entry.
     */
    public ChatMonthListActvity(final ChatGroupListActivity cActivity) {
        this.cActivity = cActivity;
        this.cActivity.lv2ClassObjectArray.add(this);
        InitCreate();
    }
    public ChatGroupListActivity getcActivity(){
        return cActivity;
    }
    /**
     * Takes the network client and the third list view from the parent, retitles the shared action
     * bar, hides search and binds a new adapter over the empty dataList; rows appear only after
     * refreshDataAndView.
     */
    public void InitCreate() {
        netSubUser = cActivity.getNetSubUser();
        dataList = new ArrayList<>();
        // Copied at construction, so a later year change reaches this class only when a new
        // instance is built.
        yearString = ChatYearListActvity.yearString;
        lv = cActivity.getLv3();
        lv.setItemsCanFocus(true);

        View actionBar2 = cActivity.findViewById(R.id.actionbar2);
        TextView tv = (TextView) actionBar2
                .findViewById(R.id.TextViewTitle);
        tv.setText(R.string.chat_content_month);
        ImageButton btnBack = (ImageButton) actionBar2.findViewById(R.id.itemBack);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setImageResource(android.R.drawable.ic_menu_revert);

        final ImageButton btnSearch = (ImageButton) actionBar2
                .findViewById(R.id.itemSearch);

        btnSearch.setVisibility(View.INVISIBLE);

        // Pop this level and restore the adapter of the previous one
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bottom entry is never popped: with one entry left, the tap does nothing.
                if(ChatMonthListActvity.this.cActivity.lv2ClassObjectArray.size() > 1) {
                    ChatMonthListActvity.this.cActivity.lv2ClassObjectArray.remove(ChatMonthListActvity.this.cActivity.lv2ClassObjectArray.size() - 1);

                    if(ChatMonthListActvity.this.cActivity.lv2ClassObjectArray.size() > 0) {
                        Object lastObject = ChatMonthListActvity.this.cActivity.lv2ClassObjectArray.get(ChatMonthListActvity.this.cActivity.lv2ClassObjectArray.size() - 1);
                        // Dispatch is by exact class name; if the new top is of any other class,
                        // the list keeps its current adapter.
                        String className = lastObject.getClass().getName();
                        if (className.equals("asia.proxure.keepdatatab.chat.ChatContentListActivity")) {
                            ChatMonthListActvity.this.lv.setAdapter(((ChatContentListActivity)lastObject).getBinderMemoAdapter());
                            ((ChatContentListActivity)lastObject).onResume();
                        } else if (className.equals("asia.proxure.keepdatatab.chat.ChatMonthListActvity")) {
                            ChatMonthListActvity.this.lv.setAdapter(((ChatMonthListActvity)lastObject).getBinderMemoAdapter());
                            ((ChatMonthListActvity)lastObject).onResume();
                            btnSearch.setVisibility(View.INVISIBLE);
                        } else if (className.equals("asia.proxure.keepdatatab.chat.ChatYearListActvity")) {
                            ChatMonthListActvity.this.lv.setAdapter(((ChatYearListActvity)lastObject).getBinderMemoAdapter());
                            ((ChatYearListActvity)lastObject).onResume();
                            btnSearch.setVisibility(View.INVISIBLE);
                        } else if (className.equals("asia.proxure.keepdatatab.chat.ChatContentMonthActivity")) {
                            ChatMonthListActvity.this.lv.setAdapter(((ChatContentMonthActivity)lastObject).getBinderMemoAdapter());
                            ((ChatContentMonthActivity)lastObject).onResume();
                        }
                    }
                }


            }

        });

        binderMemoAdapter = new ChatMonthListAdapter(
                cActivity.getApplicationContext(), dataList, null,this);
        lv.setAdapter(binderMemoAdapter);

    }

    /**
     * Only copies the static currentBinder into BinderMemoViewActivity; nothing is opened here.
     */
    public void createNewMemo() {

        BinderMemoViewActivity.currentBinder = currentBinder;

    }

    @Override
    public void onResume() {
        // The flag is cleared before the reload, so each setting causes one refresh.
        if (isNeedRefresh) {
            isNeedRefresh = false;
            refreshDataAndView();
        }

        // The title is reset on every resume because all levels share actionbar2's title view.
        TextView tv = (TextView) cActivity.findViewById(R.id.actionbar2)
                .findViewById(R.id.TextViewTitle);
        tv.setText(R.string.chat_content_month);
    }

    /**
     * Sends what 0 to handler, which notifies the adapter in a later message pass on the handler's
     * thread.
     */
    public void refreshView() {
        Message msg = new Message();
        msg.what = 0;
        handler.sendMessage(msg);

    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only what 0 acts; any other value is ignored.
            switch (msg.what) {
                case 0:
                    binderMemoAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on the worker thread: a blocking folder read, a sort, then a handoff through
     * accessedNetList. With room path /R and yearString Y, the request is /SHAREFOLDER/R/.CHAT./Y/
     * followed by Utility.getDatePath(false).
     */
    private void refreshData() {
        CommResultInfo resultInfo = netSubUser
                .getFolderXML("/SHAREFOLDER" + ChatGroupListActivity.currentChatRoomFullPath + "/.CHAT./" + yearString + "/" + Utility.getDatePath(false), 2);
        List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();
        // Newest first; entries without a date go last
        Collections.sort(netList, new Comparator<CommFolderStatusHDP>() {
            @Override
            public int compare(CommFolderStatusHDP x, CommFolderStatusHDP y) {

                if(y.getDate()!=null && !y.getDate().equals("")){
                    if(x.getDate()!=null && !x.getDate().equals("")){
                        // new Date(String) parses the text; comparing y to x gives descending
                        // time, so if x is one hour older than y the result is 1 and x sorts after
                        // y.
                        return Long.valueOf((new Date(y.getDate()).getTime())).compareTo(new Date(x.getDate()).getTime());
                    }else{
                        // x undated, y dated: a positive result puts x after y.
                        return 1;
                    }
                }else{
                    // y undated: a dated x goes first with -1, and two undated entries compare
                    // equal with 0.
                    return (x.getDate()!=null && !x.getDate().equals("")) ? -1 : 0;
                }
            }
        });


        accessedNetList = netList;

    }

    public void refreshDataAndView() {
        // A dialog is built only when none is held; a cancel nulls it, so the next call builds a
        // new one.
        if (m_dlgProg == null) {
            m_dlgProg = new ProgressDialog(cActivity);
            m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
            m_dlgProg.setIndeterminate(false);
            m_dlgProg.setCancelable(true);
            m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Sets the static cancel flag of CommCoreSubUser and drops the dialog
                    // reference.
                    CommCoreSubUser.isCancelFlg = true;
                    m_dlgProg = null;
                }
            });
            m_dlgProg.setButton(
                    cActivity.getString(ResouceValue.btnComCancel()),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // cancel() fires the OnCancelListener above, so the button and the
                            // back key cancel the same way.
                            dialog.cancel();
                        }
                    }
            );
            m_dlgProg.show();
        }

        // The network read runs off the calling thread; the worker starts whether or not a dialog
        // was already showing.
        new Thread() {
            public void run() {
                refreshData();
                // The list is refilled and the view told on the thread of m_notify_handler.
                m_notify_handler.post(run_procServerReadFinished_Refresh);
            }
        }.start();
    }
    /**
     * Runs on the thread that built this object. The list is refilled and notified here, and
     * refreshView then posts a second message, so another notify happens in a later pass.
     */
    final Runnable run_procServerReadFinished_Refresh = new Runnable() {
        public void run() {
            // Null after the user cancelled; the list is still refilled in that case.
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            dataList.clear();
            dataList.addAll(accessedNetList);
            binderMemoAdapter.notifyDataSetChanged();
            refreshView();
        }

    };

    /**
     * Stores month in the static monthString before starting the worker, which reads yearString
     * and monthString to build the request path through Utility.getChatRequestPath.
     */
    public void readDayList(String year,String month) {
        monthString = month;
        if (m_dlgProg == null) {
            m_dlgProg = new ProgressDialog(cActivity);
            m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
            m_dlgProg.setIndeterminate(false);
            m_dlgProg.setCancelable(true);
            m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    CommCoreSubUser.isCancelFlg = true;
                    m_dlgProg = null;
                }
            });
            m_dlgProg.setButton(
                    cActivity.getString(ResouceValue.btnComCancel()),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }
            );
            m_dlgProg.show();
        }

        new Thread() {
            public void run() {
                CommResultInfo resultInfo = netSubUser
                        .getFolderXML(Utility.getChatRequestPath(
                                "/CHATROOM",ChatGroupListActivity.currentChatRoomFullPath,
                                yearString, monthString), 2);
                dataListJump = resultInfo.getFileInfoList();
                // Newest first; entries without a date go last
                Collections.sort(dataListJump, new Comparator<CommFolderStatusHDP>() {
                    @Override
                    public int compare(CommFolderStatusHDP x, CommFolderStatusHDP y) {

                        if(y.getDate()!=null && !y.getDate().equals("")){
                            if(x.getDate()!=null && !x.getDate().equals("")){
                                return Long.valueOf((new Date(y.getDate()).getTime())).compareTo(new Date(x.getDate()).getTime());
                            }else{
                                return 1;
                            }
                        }else{
                            return -1;
                        }
                    }
                });
                m_notify_handler.post(run_procServerReadFinished_Jump);
            }
        }.start();
    }

    final Runnable run_procServerReadFinished_Jump = new Runnable() {
        public void run() {
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            // With yearString Y and monthString M, the room title is Y, then chat_word_year1, then
            // M, then chat_word_month.
            ChatContentMonthActivity.currentRoom = yearString
                    + ChatMonthListActvity.this.cActivity.getString(R.string.chat_word_year1)
                    + monthString
                    + ChatMonthListActvity.this.cActivity.getString(R.string.chat_word_month);
            ChatContentMonthActivity.currentYear = yearString;
            ChatContentMonthActivity.currentMonth = monthString;
            // The statics are set before this constructor runs, and the new level gets the same
            // parent screen.
            ChatContentMonthActivity act = new ChatContentMonthActivity(ChatMonthListActvity.this.cActivity);
            // The entries are copied into the new level's own list in place, not by handing over
            // dataListJump.
            ArrayList<CommFolderStatusHDP> tmpArrayList = new ArrayList<>(dataListJump);
            act.getDataList().clear();
            act.getDataList().addAll(tmpArrayList);
        }

    };

}
