/*
 * Drives the day-level memo list for one month of a binder inside BinderListActivity, which it
 * wraps rather than being an Android activity itself. On construction it pushes itself onto the
 * host's lv2ClassObjectArray navigation stack and installs its adapter on the host's shared second
 * ListView. The back button pops that stack and restores the previous level's adapter.
 * refreshDataAndView shows a progress dialog and fetches the month folder on a worker thread; the
 * result is posted back, copied into dataList and announced to the adapter. Rows route taps back
 * here to open, edit or delete memos, and a delete reloads the list.
 */
package asia.proxure.keepdatatab.memo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.AppBean;
import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.DialogAdapter;
import asia.proxure.keepdatatab.DialogItemBean;
import asia.proxure.keepdatatab.FilesDownLoadThread;
import asia.proxure.keepdatatab.PictureFolderStatus;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.zalrotia.R;

public class BinderMemoListDayActivity {
	/**
	 * This static flag is read and cleared by onResume, so one request causes one reload whichever
	 * instance handles it.
	 */
	public static boolean isNeedRefresh = false;

	private BinderMemoListDayAdapter binderMemoAdapter;
	/**
	 * The adapter reads this list directly, so refreshes clear and refill it in place, which keeps
	 * the adapter's reference valid.
	 */
	private List<CommFolderStatusHDP> dataList;
	/**
	 * This static field is shared by all instances. It forms the binder segment of the folder path
	 * in refreshData and is copied to BinderMemoViewActivity before a memo is opened.
	 */
	public static String currentBinder = "";
	private ListView lv;
	private CommCoreSubUser netSubUser;
	/**
	 * One shared progress dialog, where null means none is showing. Refresh and delete reuse an
	 * open dialog instead of stacking another.
	 */
	private ProgressDialog    m_dlgProg;
	/**
	 * The handler is bound to the constructing thread, so runnables posted from worker threads run
	 * there and can touch views and dataList.
	 */
	private final Handler     m_notify_handler = new Handler();	
	public String currentBinderYear = "";
	public String currentBinderMonth = "";
	/**
	 * Carries the sorted result from the worker thread in refreshData to
	 * run_procServerReadFinished_Refresh.
	 */
	private List<CommFolderStatusHDP> accessedNetList = null;

    public List<CommFolderStatusHDP> getDataList() {
        return dataList;
    }		
	
	private BinderListActivity cActivity;
	
	public BinderListActivity getcActivity() {
		return cActivity;
	}	
	
	public BinderMemoListDayActivity(BinderListActivity cActivity) {
		this.cActivity = cActivity;
		// Registering before InitCreate makes this level the top of the host's stack, which the
		// back button pops.
		this.cActivity.lv2ClassObjectArray.add(this);
		InitCreate();	
	}	
	
	public void InitCreate(){	
		netSubUser = cActivity.getNetSubUser();
		dataList = new ArrayList<CommFolderStatusHDP>();
		lv = cActivity.getLv2();
		// Lets the focusable row views and their menu icons take focus inside the list.
		lv.setItemsCanFocus(true);
		
        final View actionBar2 = cActivity.findViewById(R.id.actionbar2);
		TextView tv = (TextView)actionBar2.findViewById(R.id.TextViewTitle);
		tv.setText(currentBinderYear + cActivity.getString(R.string.year)
				+ currentBinderMonth + cActivity.getString(R.string.month));
		
		final ImageButton btnBack = (ImageButton)actionBar2.findViewById(R.id.itemBack);
		btnBack.setVisibility(View.VISIBLE);
		final ImageButton btnSearch = (ImageButton)actionBar2.findViewById(R.id.itemSearch);
		btnSearch.setVisibility(View.INVISIBLE);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// The bottom entry is never popped, so back does nothing at the root level.
            	if(cActivity.lv2ClassObjectArray.size() > 1) {
                	cActivity.lv2ClassObjectArray.remove(cActivity.lv2ClassObjectArray.size()-1);
                	if(cActivity.lv2ClassObjectArray.size() > 0) {
                		Object lastObject = cActivity.lv2ClassObjectArray.get(cActivity.lv2ClassObjectArray.size()-1);
                		// Levels are matched by fully qualified class name, so renaming or moving
                		// those classes stops back navigation to them.
                		String className = lastObject.getClass().getName();
                		if(className.equals("asia.proxure.keepdatatab.memo.BinderMemoListActivity")) {
                			lv.setAdapter(((BinderMemoListActivity)lastObject).getBinderMemoAdapter());
                			((BinderMemoListActivity)lastObject).onResume();
                			// Only a return to the root binder list hides back and shows search
                			// again.
                			btnBack.setVisibility(View.INVISIBLE);
                			btnSearch.setVisibility(View.VISIBLE);
                		} else if(className.equals("asia.proxure.keepdatatab.memo.BinderMemoListMonthActivity")) {
                			lv.setAdapter(((BinderMemoListMonthActivity)lastObject).getBinderMemoAdapter());
                			((BinderMemoListMonthActivity)lastObject).onResume();
                		} else if(className.equals("asia.proxure.keepdatatab.memo.BinderMemoListYearActivity")) {
                			lv.setAdapter(((BinderMemoListYearActivity)lastObject).getBinderMemoAdapter());
                			((BinderMemoListYearActivity)lastObject).onResume();
                		}
                	}
                }
            }
		});
		
		// The adapter reads dataList directly, so later refreshes only need to notify it.
		binderMemoAdapter = new BinderMemoListDayAdapter(cActivity.getApplicationContext(), dataList, null, this);
		lv.setAdapter(binderMemoAdapter);
	}
	
	public void createNewMemo() {
	    // These values pass through static fields, which must be set before startActivity so the
	    // new screen sees them. The host's handler is handed over the same way.
	    BinderMemoViewActivity.currentBinder = currentBinder;
	    BinderMemoViewActivity.refreshHandler = cActivity.handler;
	    Intent intent = new Intent(cActivity, BinderMemoViewActivity.class);
	    intent.putExtra("MODE_TYPE", ConstUtils.MEMO_LIST_ID);
	    intent.putExtra("callingActivityString", getClass().getName());
	    cActivity.startActivity(intent);
		
	}
	
	public void onResume() {
		if(isNeedRefresh) {
	        // The flag is cleared before the reload starts, so a second onResume during the fetch
	        // does not start another.
	        isNeedRefresh = false;
	        refreshDataAndView();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what value 0 is handled, and other messages are ignored.
			switch(msg.what){
			case 0:
				binderMemoAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	public void refreshView() {
		// Routing through the handler makes notifyDataSetChanged run on the handler's thread even
		// when this is called from elsewhere.
		Message msg = new Message();
        msg.what = 0;
        handler.sendMessage(msg);
	}
	
	public void refreshData() {
		// This blocking network call runs on the worker thread started by refreshDataAndView. The
		// path joins binder, year and month: binder b, year y and month m give
		// /MEMOCAT/.MEMO./b/y/m.
		final CommResultInfo resultInfo = netSubUser.getFolderXML("/MEMOCAT/.MEMO./" + currentBinder + "/" + currentBinderYear + "/" + currentBinderMonth, 2);
		// Codes other than 0 and 404 count as failure. A 404 takes the success path and uses
		// whatever list the result carries.
		if(resultInfo.getResCode() != 0 && resultInfo.getResCode() != 404) {
			// 同期処理エラー（サーバー情報不明）
			m_notify_handler.post(new Runnable() {
				@Override
				public void run() {
					if ( m_dlgProg != null ) {
						m_dlgProg.dismiss();
						m_dlgProg = null;
					}
				}
			});
			// This is posted after the dismiss runnable, so the dialog closes before the host's
			// error runnable runs.
			m_notify_handler.post(cActivity.run_procServerReadError);
		} else {
			List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();

			// Sorts newest first, because comparing arg1 to arg0 reverses the order. Timestamps
			// 100 and 200 sort as 200, then 100.
			Collections.sort(netList, new Comparator<CommFolderStatusHDP>() {
    			@Override
    			public int compare(CommFolderStatusHDP arg0, CommFolderStatusHDP arg1) {
    				return Long.valueOf(arg1.getTimeStamp()).compareTo(Long.valueOf(arg0.getTimeStamp()));
    			}
    		} );

    		accessedNetList = netList;
			m_notify_handler.post(run_procServerReadFinished_Refresh);
		}
	}
	
	final Runnable run_procServerReadFinished_Refresh = new Runnable() {
		@Override
		public void run() {
			if ( m_dlgProg != null ) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			// This runs on the handler thread, so refilling dataList cannot race the adapter while
			// it draws.
			dataList.clear();
			dataList.addAll(accessedNetList);

			refreshView();
		}
	};	
	
	public void refreshDataAndView() {
		// A dialog that is already open is reused. Cancelling sets the shared CommCoreSubUser
		// cancel flag and forgets the dialog.
		if ( m_dlgProg == null ) {
			m_dlgProg = new ProgressDialog(cActivity);
			m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
		
			m_dlgProg.setCancelable(true);	
			m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					CommCoreSubUser.isCancelFlg = true;
					m_dlgProg = null;
				}
			});		
			// The cancel button calls dialog.cancel(), which fires the cancel listener above, so
			// both ways of cancelling behave the same.
			m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			m_dlgProg.show();
		}
		// The fetch runs off the UI thread, and refreshData posts every UI change back through
		// m_notify_handler.
		new Thread() {
			public void run() {
				refreshData();
			}
		}.start();
	}
	final Runnable run_procServerReadFinished_Delete = new Runnable() {
		@Override
		public void run() {
			// The dialog is dismissed and cleared first, so refreshDataAndView shows a fresh one
			// for the reload.
			if ( m_dlgProg != null ) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			refreshDataAndView();
		}
	};
	
	public void deleteBinder(final CommFolderStatusHDP infoFinal) {
		if ( m_dlgProg == null ) {
			m_dlgProg = new ProgressDialog(cActivity);
			m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
		
			m_dlgProg.setCancelable(true);	
			m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					CommCoreSubUser.isCancelFlg = true;
					m_dlgProg = null;
				}
			});		
			m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			m_dlgProg.show();
		}
		new Thread() {
			public void run() {
				// A blocking delete by resource name on the worker thread. Afterwards the
				// completion runnable reloads the list.
				netSubUser.delete(infoFinal.getResourceName(), true, "MEMOFILE");
				m_notify_handler.post(run_procServerReadFinished_Delete);
			}
		}.start();
	}
	
	public void editExistMemo(final CommFolderStatusHDP infoFinal) {
	    BinderMemoViewActivity.currentBinder = currentBinder;
	    int index;

	    // The calling class name is set as static state on BinderMemoViewActivity before the
	    // download starts.
	    BinderMemoViewActivity.callingActivityString = this.getClass().getName();
	    
		String parentFolderString = infoFinal.getFullPath();
		// The parent folder is the full path up to its last slash: /a/b/memo gives /a/b. A path
		// without a slash makes lastIndexOf return -1, and substring then throws.
		index = parentFolderString.lastIndexOf("/");
		parentFolderString = parentFolderString.substring(0, index);
		
		PictureFolderStatus item = new PictureFolderStatus();
		item.setFileValues(infoFinal, parentFolderString);
		
		// The download runs with the host activity and the application's AppBean, and both end
		// callbacks are left empty.
		FilesDownLoadThread fileDownLoad = new FilesDownLoadThread(cActivity, (AppBean)cActivity.getApplication());
		fileDownLoad.commFileDownLoad(item, 0);
		fileDownLoad.setThreadEndListener(new FilesDownLoadThread.OnThreadEndListener(){
			@Override
			public void onThreadEndListener(int result, String filePath) {
			}

			@Override
			public void onThreadEndListener(CommResultInfo resultInfo) {
			}
		});
	}

	public void showEditMenu(final CommFolderStatusHDP infoFinal) {
		final List<DialogItemBean> subMenus = new ArrayList<DialogItemBean>();
		// Ids 17 and 9 identify the actions, and the click handler dispatches on these ids rather
		// than on position, so the menu order can change freely.
		subMenus.add(getSubItem(17, R.string.log_modify));
		subMenus.add(getSubItem(9, R.string.log_delete));

		DialogAdapter dlgAdapter = new DialogAdapter(cActivity, subMenus);

		AlertDialog.Builder subMenu = new AlertDialog.Builder(cActivity);

		String nameShow = infoFinal.getName();

		// skip the fixed-length prefix of the stored name
		if ( nameShow.length() >= 35 ) {
			nameShow = nameShow.substring(35);
		}
		
		subMenu.setTitle(Utility.decodeALLString(nameShow));
		subMenu.setAdapter(dlgAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int index = subMenus.get(which).getIndex();
				if(index == 17) {
					editExistMemo(infoFinal);
				} else if(index == 9) {
					canDeleteItem(infoFinal);
				}
			}
		});

		subMenu.create().show();
	}	
	/**
	 * Pairs an action id with its localized label for DialogAdapter.
	 */
	private DialogItemBean getSubItem(int subIndex, int resId){
		DialogItemBean subItem = new DialogItemBean();
		subItem.setIndex(subIndex);
		subItem.setItemName(cActivity.getString(resId));
		return subItem;
	}	
	/**
	 * Asks for confirmation first. Only button id 1 calls deleteBinder, and any other button
	 * leaves the memo in place.
	 */
	private void canDeleteItem(final CommFolderStatusHDP infoFinal) {
		CommShowDialog dialog = new CommShowDialog(cActivity);
		dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
			@Override
			public void OnClickListener(int buttonId) {
				if(buttonId == 1) {
					deleteBinder(infoFinal);
				}
			}
		});
		dialog.deleteDialog("", CommShowDialog.VIEW_BINDER_MEMO);
	}		
}
