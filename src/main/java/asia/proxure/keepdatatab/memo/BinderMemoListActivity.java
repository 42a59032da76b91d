/*
 * Drives the memo list pane of a binder screen hosted by a BinderListActivity. It fills the host's
 * shared ListView from the server's memo folder for the current binder, filters it by a typed
 * search, and offers view and delete actions for each memo. Each server operation follows one
 * pattern: show a cancellable progress dialog if none is up, run the network call on a new thread,
 * then post a Runnable to a main-thread Handler that dismisses the dialog and updates dataList,
 * which the adapter reads. Plain loads replace dataList's contents, searches append the results
 * that arrive through resultHandler, and the year-list jump hands its results to a new
 * BinderMemoListYearActivity. The static currentBinder selects the server folder, and
 * isNeedRefresh makes the next onResume reload.
 */
package asia.proxure.keepdatatab.memo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Date;
import java.util.List;

import jp.co.zalrotia.R;

@SuppressLint("HandlerLeak")
public class BinderMemoListActivity {
	/**
	 * The year-list jump sets this; onResume checks it, clears it and reloads, so returning to
	 * this pane shows fresh data.
	 */
	public static boolean isNeedRefresh = false;
	/**
	 * Binder folder name spliced into every server path here, such as "/MEMOCAT/.MEMO./" +
	 * currentBinder + "/". It is also copied into the statics of the memo view and the year list
	 * before those are used.
	 */
	public static String currentBinder = "";

	/**
	 * Host that supplies views, the shared ListView, the application object and its own
	 * server-error Runnable.
	 */
	private BinderListActivity cActivity;

	private ListView lv;
	private List<CommFolderStatusHDP> dataList;     //获取的文件列表数据
	private ProgressDialog m_dlgProg;               //处理等待的ProgressDialog
	/**
	 * Runnables posted here run on the constructing thread's looper, which lets worker threads
	 * hand dialog and list updates back to that thread.
	 */
	private final Handler m_notify_handler = new Handler();

	/**
	 * Posted when a read fails. Nulling the field matters because each operation only builds a new
	 * dialog when m_dlgProg is null.
	 */
	private final Runnable run_dismissProg = new Runnable() {
		@Override
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
		}
	};

	private CommCoreSubUser netSubUser;
	/**
	 * Handoff from the worker in refreshData to run_procServerReadFinished_Refresh, which copies
	 * it into dataList after the post.
	 */
	private List<CommFolderStatusHDP> accessedNetList =null;
	/**
	 * Top-level listing written by readYearList's worker and handed to the year list in
	 * run_procServerReadFinished_Jump.
	 */
	private List<CommFolderStatusHDP> dataListJump;
	/**
	 * Search text in encoded form. Null means no search is active, and resultHandler then skips
	 * its name filter.
	 */
	private String searchKey = null;
	/**
	 * Error code carried from the search worker to run_procServerReadError, which reports it and
	 * resets it to 0.
	 */
	private int result = 0;

	private BinderMemoListAdapter binderMemoAdapter;

	public BinderMemoListAdapter getBinderMemoAdapter() {
		return binderMemoAdapter;
	}

	/**
	 * Makes itself the only entry in the host's lv2ClassObjectArray, clearing any earlier
	 * controller first, and then wires up the views.
	 */
	public BinderMemoListActivity(BinderListActivity myActivity) {
		cActivity = myActivity;

		cActivity.lv2ClassObjectArray.clear();
		cActivity.lv2ClassObjectArray.add(this);

		InitCreate();
	}

	public BinderListActivity getcActivity() {
		return cActivity;
	}

	public void InitCreate() {
		netSubUser = new CommCoreSubUser(cActivity);

		dataList = new ArrayList<CommFolderStatusHDP>();

		final View actionBar2 = cActivity.findViewById(R.id.actionbar2);

		TextView title2 = (TextView) actionBar2.findViewById(R.id.TextViewTitle);
		title2.setText(R.string.binder_title_notes);

		ImageButton btnBack2 = (ImageButton) actionBar2.findViewById(R.id.itemBack);
		btnBack2.setVisibility(View.INVISIBLE);

		ImageButton btnSearch = (ImageButton) actionBar2.findViewById(R.id.itemSearch);
		btnSearch.setVisibility(View.VISIBLE);
		btnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LinearLayout searchBar2 = (LinearLayout)cActivity.findViewById(R.id.searchBar2);
				searchBar2.setVisibility(View.VISIBLE);
			}
		});

		final EditText searchEditText = (EditText)cActivity.findViewById(R.id.searchEditText2);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// The key is encoded with Utility, and resultHandler decodes it again before
				// matching. An empty key is ignored and leaves the list as it is, and returning
				// false keeps the editor's default handling.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchKey = v.getText().toString();
					searchKey = Utility.encodeALLString(searchKey);

					if(searchKey!=null && !searchKey.equals("")) {
						InputMethodManager im =  (InputMethodManager)cActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

						if(cActivity.getCurrentFocus()!=null) {
							im.hideSoftInputFromWindow(cActivity.getCurrentFocus().getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
						}
						// Cleared here because resultHandler appends search results rather than
						// replacing the list.
						dataList.clear();
						refreshSearchDataAndView();
					}
				}
				return false;
			}
		});

		final Button btnCancel = (Button)cActivity.findViewById(R.id.btnCancel2);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEditText.setText("");

				InputMethodManager im =  (InputMethodManager)cActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

				if(cActivity.getCurrentFocus()!=null) {
					im.hideSoftInputFromWindow(cActivity.getCurrentFocus().getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				}

				searchEditText.clearFocus();
				LinearLayout searchBar2 = (LinearLayout)cActivity.findViewById(R.id.searchBar2);
				searchBar2.setVisibility(View.GONE);
				// A null key turns search off, and the binder's dated folder is then reloaded in
				// full.
				searchKey = null;
				refreshDataAndView();
			}
		});

		//从布局文件中获取名为lv2的ListView组件
		lv = cActivity.getLv2();
		lv.setItemsCanFocus(true);

		// The adapter holds this same dataList instance, so every loader clears and refills it in
		// place instead of assigning a new list.
		binderMemoAdapter = new BinderMemoListAdapter(cActivity.getApplicationContext(), dataList, null, this);
		lv.setAdapter(binderMemoAdapter);
	}

	public List<CommFolderStatusHDP> getDataList() {
		return dataList;
	}

	/**
	 * Passes the binder and this pane's handler to the memo view through its static fields. A
	 * message with what 0 on that handler runs onResume here, which reloads only if isNeedRefresh
	 * is set.
	 */
	public void createNewMemo() {
		BinderMemoViewActivity.currentBinder = currentBinder;
		BinderMemoViewActivity.refreshHandler = handler;
		Intent intent = new Intent(cActivity, BinderMemoViewActivity.class);
		intent.putExtra("MODE_TYPE", ConstUtils.MEMO_LIST_ID);
		intent.putExtra("callingActivityString", this.getClass().getName());
		cActivity.startActivity(intent);
	}

	public void onResume() {
		if(isNeedRefresh) {
			// The flag is cleared before the reload, so a second resume does not fetch again.
			isNeedRefresh = false;
			refreshDataAndView();
		}

		View actionBar2 = cActivity.findViewById(R.id.actionbar2);

		TextView title2 = (TextView) actionBar2.findViewById(R.id.TextViewTitle);
		title2.setText(R.string.binder_title_notes);
	}

	//刷新视图（仅仅根据已读信息刷新）
	public void refreshView() {
		binderMemoAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs on the worker thread started by refreshDataAndView. It reads the binder's folder for
	 * the path from Utility.getDatePath(false), treats 404 the same as 0, and uses whatever list
	 * the result holds.
	 */
	public void refreshData() {
		CommResultInfo resultInfo = netSubUser.getFolderXML("/MEMOCAT/.MEMO./" + currentBinder + "/" + Utility.getDatePath(false), 2);
		if(resultInfo.getResCode() == 0 || resultInfo.getResCode() == 404) {
			List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();
			// Entries with a date come first, newest first, and undated ones sink to the end. For
			// example, a dated lhs against an undated rhs returns -1, so lhs goes first, and two
			// undated entries compare as 0.
			Collections.sort(netList, new Comparator<CommFolderStatusHDP>() {
				@Override
				public int compare(CommFolderStatusHDP lhs,
				                   CommFolderStatusHDP rhs) {
					if(rhs.getDate()==null || rhs.getDate().equals(""))
						return (lhs.getDate()==null || lhs.getDate().equals("")) ? 0 : -1;
					else if(lhs.getDate()==null || lhs.getDate().equals(""))
						return 1;
					else
						return (new Date(rhs.getDate())).compareTo(new Date(lhs.getDate()));
				}

			});

			accessedNetList = netList;
			m_notify_handler.post(run_procServerReadFinished_Refresh);
		} else {
			// On failure, the dialog close and then the host's error Runnable are queued, and they
			// run in that order.
			m_notify_handler.post(run_dismissProg);
			m_notify_handler.post(cActivity.run_procServerReadError);
		}
	}

	/**
	 * 读取服务器文件完成后,用读取结果刷新显示
	 */
	final Runnable run_procServerReadFinished_Refresh = new Runnable()
	{
		// Runs on the main thread and refills dataList in place so that the adapter sees the new
		// rows.
		public void run()
		{
			if(m_dlgProg != null)
			{
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			//終了時は必ずReloadする(履歴情報を分離保存しない)
			dataList.clear();
			dataList.addAll(accessedNetList);
			refreshView();
		}
	};

	/**
	 * Shows a progress dialog only when none is up, so a call made while another operation's
	 * dialog is showing reuses it. Cancelling sets the global CommCoreSubUser.isCancelFlg and
	 * nulls the field, and the dialog's Cancel button goes through dialog.cancel(), so it takes
	 * the same path.
	 */
	public void refreshDataAndView() {
		/** 显示处理用ProgressDialog */
		if(m_dlgProg == null)
		{
			m_dlgProg = new ProgressDialog(cActivity);
			m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
			m_dlgProg.setCancelable(true);
			m_dlgProg.setOnCancelListener(new OnCancelListener(){
				@Override
				public void onCancel(DialogInterface arg0)
				{
					CommCoreSubUser.isCancelFlg = true;
					m_dlgProg = null;
				}});
			m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					dialog.cancel();
				}
			});
			m_dlgProg.show();
		}

		//新規スレッドにより取得処理を行う
		new Thread(){

			@Override
			public void run() {
				refreshData();
			}
		}.start();
	}

	/**
	 * Given to BinderMemoViewActivity as refreshHandler. Only what 0 is handled, and it runs
	 * onResume.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					onResume();
					break;
			}
		}
	};

	/**
	 * Unlike createNewMemo, no Intent is started here. The memo is fetched through
	 * FilesDownLoadThread with argument 0 after the memo view's static binder and caller name are
	 * set.
	 */
	public void editExistMemo(CommFolderStatusHDP infoFinal) {
		EditText searchEditText = (EditText)cActivity.findViewById(R.id.searchEditText2);
		searchEditText.clearFocus();

		BinderMemoViewActivity.currentBinder = currentBinder;
		BinderMemoViewActivity.callingActivityString = "asia.proxure.keepdatatab.memo.BinderMemoListActivity";

		// The parent folder is the full path cut at its last "/", so "/a/b/c" gives "/a/b". A path
		// with no "/" makes lastIndexOf return -1, and substring then throws.
		String parentFolderString = infoFinal.getFullPath();
		int index = parentFolderString.lastIndexOf("/");
		parentFolderString = parentFolderString.substring(0,index);
		PictureFolderStatus item = new PictureFolderStatus();
		item.setFileValues(infoFinal, parentFolderString);

		FilesDownLoadThread fileDownLoad = new FilesDownLoadThread(cActivity,(AppBean)cActivity.getApplication());
		fileDownLoad.commFileDownLoad(item, 0);
		fileDownLoad.setThreadEndListener(new FilesDownLoadThread.OnThreadEndListener() {
			@Override
			public void onThreadEndListener(int result,
			                                String filePath) {
			}

			@Override
			public void onThreadEndListener(CommResultInfo resultInfo) {
			}
		});
	}

	/**
	 * Lists the binder's top folder on a worker thread, without the date path. It sorts with the
	 * same ordering as refreshData but compares millisecond values, and on success switches to the
	 * year list.
	 */
	public void readYearList() {
		//显示等待图标
		if(m_dlgProg == null)
		{
			m_dlgProg = new ProgressDialog(cActivity);
			m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
			m_dlgProg.setCancelable(true);
			m_dlgProg.setOnCancelListener(new OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface arg0)
				{
					CommCoreSubUser.isCancelFlg = true;
					m_dlgProg = null;
				}});
			m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					dialog.cancel();
				}
			});
			m_dlgProg.show();
		}

		//新規スレッドにより取得処理を行う
		new Thread()
		{
			@Override
			public void run()
			{
				/** 启动网络读取 */

				CommResultInfo resultInfo = netSubUser.getFolderXML("/MEMOCAT/.MEMO./" + currentBinder + "/", 2);
				// As in refreshData, both 0 and 404 count as a successful read.
				if(resultInfo.getResCode() == 0 || resultInfo.getResCode() == 404) {
					dataListJump = resultInfo.getFileInfoList();
					Collections.sort(dataListJump, new Comparator<CommFolderStatusHDP>() {
						@Override
						public int compare(CommFolderStatusHDP lhs,
						                   CommFolderStatusHDP rhs) {
							if(rhs.getDate()==null || rhs.getDate().equals(""))
								return (lhs.getDate()==null || lhs.getDate().equals("")) ? 0 : -1;
							else if(lhs.getDate()==null || lhs.getDate().equals(""))
								return 1;
							else
								return Long.valueOf((new Date(rhs.getDate())).getTime()).compareTo(Long.valueOf((new Date(lhs.getDate()).getTime())));
						}

					});

					m_notify_handler.post(run_procServerReadFinished_Jump);
				} else {
					m_notify_handler.post(run_dismissProg);
					m_notify_handler.post(cActivity.run_procServerReadError);
				}
			}
		}.start();
	}

	/**
	 * 读取年份列表完成后,关闭检索栏并切换到年份列表显示
	 */
	final Runnable run_procServerReadFinished_Jump = new Runnable()
	{
		// Closes the search UI the way the Cancel button does, but without reloading. It then
		// flags this pane to reload on its next onResume.
		public void run()
		{
			if(m_dlgProg != null)
			{
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			EditText searchEditText = (EditText)cActivity.findViewById(R.id.searchEditText2);
			searchEditText.setText("");

			InputMethodManager im =  (InputMethodManager)cActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

			if(cActivity.getCurrentFocus()!=null) {
				im.hideSoftInputFromWindow(cActivity.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			searchEditText.clearFocus();
			LinearLayout searchBar2 = (LinearLayout)cActivity.findViewById(R.id.searchBar2);
			searchBar2.setVisibility(View.GONE);
			searchKey = null;

			isNeedRefresh = true;

			// The year list is built on the same host, and its data is filled in after
			// construction. It receives a separate list holding the same entries, and its static
			// currentBinder is set last.
			BinderMemoListYearActivity act = new BinderMemoListYearActivity(cActivity);
			List<CommFolderStatusHDP> tmpArrayList = new ArrayList<CommFolderStatusHDP>(dataListJump);
			act.getDataList().clear();
			act.getDataList().addAll(tmpArrayList);
			BinderMemoListYearActivity.currentBinder = currentBinder;
		}
	};

	/**
	 * Offers two actions keyed by index 17 (view) and 9 (delete). The click maps the row position
	 * back to that index through subMenus, so the dispatch does not depend on row order.
	 */
	public void showEditMenu(CommFolderStatusHDP infoFinal) {
		final List<DialogItemBean> subMenus = new ArrayList<DialogItemBean>();
		subMenus.add(getSubItem(17,R.string.binder_view_note));
		subMenus.add(getSubItem(9, R.string.log_delete));

		DialogAdapter dlgAdapter = new DialogAdapter(cActivity, subMenus);
		AlertDialog.Builder subMenu = new AlertDialog.Builder(cActivity);
		String nameShow = infoFinal.getName();
		// A name of 35 characters or more loses its first 35, the same prefix length the search
		// filter strips; a 40-character name keeps its last 5. Unlike the filter, this step makes
		// no "mem" check and no second prefix cut.
		if(nameShow.length()>=35) {
			nameShow=nameShow.substring(35);
		}
		subMenu.setTitle(Utility.decodeALLString(nameShow));
		subMenu.setAdapter(dlgAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				DialogItemBean item = subMenus.get(which);
				int index = item.getIndex();
				if (index == 17) {
					editExistMemo(infoFinal);
				} else if (index == 9) {
					canDeleteItem(infoFinal);
				}
			}
		});
		subMenu.create().show();
	}

	/**
	 * Pairs the dispatch index that showEditMenu checks with the localized label shown in the
	 * menu.
	 */
	private DialogItemBean getSubItem(int subIndex, int resId) {
		DialogItemBean subItem = new DialogItemBean();
		subItem.setIndex(subIndex);
		subItem.setItemName(cActivity.getString(resId));
		return subItem;
	}

	/**
	 * 删除完成后,重新读取并刷新显示
	 */
	final Runnable run_procServerReadFinished_Delete = new Runnable()
	{
		// Dismissing first leaves m_dlgProg null, so refreshDataAndView opens a new dialog for the
		// reload.
		public void run()
		{
			if(m_dlgProg != null)
			{
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			refreshDataAndView();
		}
	};

	/**
	 * Deletes on a worker thread and then reloads. The result of the delete call is not checked,
	 * so the reload is posted after success and failure alike.
	 */
	public void deleteBinder(final CommFolderStatusHDP infoFinal) {
		/** 显示处理用ProgressDialog */
		if(m_dlgProg == null)
		{
			m_dlgProg = new ProgressDialog(cActivity);
			m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
			m_dlgProg.setCancelable(true);
			m_dlgProg.setOnCancelListener(new OnCancelListener(){
				@Override
				public void onCancel(DialogInterface arg0)
				{
					CommCoreSubUser.isCancelFlg = true;
					m_dlgProg = null;
				}});
			m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					dialog.cancel();
				}
			});
			m_dlgProg.show();
		}

		//新規スレッドにより削除処理を行う
		new Thread(){

			@Override
			public void run() {
				netSubUser.delete(infoFinal.getResourceName(), true, "MEMOFILE");
				//处理向服务器请求数据任务完成后的处理
				m_notify_handler.post(run_procServerReadFinished_Delete);
			}
		}.start();
	}

	/**
	 * Asks for confirmation, and only choice 1 from CommShowDialog starts the delete.
	 */
	private void canDeleteItem(final CommFolderStatusHDP infoFinal) {
		CommShowDialog dialog = new CommShowDialog(cActivity);
		dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
			@Override
			public void OnClickListener(int selectItem) {
				switch (selectItem) {
					case 1:
						deleteBinder(infoFinal);
						break;

					default:
						break;
				}
			}
		});
		dialog.deleteDialog("", CommShowDialog.VIEW_BINDER_MEMO);
	}

	/**
	 * Expects dataList to be cleared and searchKey set, as the search action does. The query is
	 * "?filename=" plus the encoded key, so "abc" gives "?filename=abc". Results arrive through
	 * resultHandler, not the return value, and only codes other than 0, 404 and 410 are reported
	 * here.
	 */
	public void refreshSearchDataAndView() {
		/** 显示处理用ProgressDialog */
		if(m_dlgProg == null)
		{
			m_dlgProg = new ProgressDialog(cActivity);
			m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
			m_dlgProg.setCancelable(true);
			m_dlgProg.setOnCancelListener(new OnCancelListener(){
				@Override
				public void onCancel(DialogInterface arg0)
				{
					CommCoreSubUser.isCancelFlg = true;
					m_dlgProg = null;
				}});
			m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					dialog.cancel();
				}
			});
			m_dlgProg.show();
		}

		//新規スレッドにより取得処理を行う
		new Thread(){

			@Override
			public void run() {
				accessedNetList = new ArrayList<CommFolderStatusHDP>();
				CommResultInfo resultInfo = netSubUser.searchFolder("/MEMOSEARCH/.MEMO./" + currentBinder, String.format("?%s=%s", "filename", searchKey), 2, resultHandler);
				if(resultInfo.getResCode()!=0 && resultInfo.getResCode()!=404 && resultInfo.getResCode()!=410) {
					result = resultInfo.getResCode();
					m_notify_handler.post(run_procServerReadError);
				}
			}
		}.start();
	}

	/**
	 * Receives the "FILE_LIST" result on the constructing thread's looper. While a search is
	 * active, it drops folders and keeps only files whose display name contains the key. The
	 * survivors are sorted like refreshData and appended to dataList.
	 */
	private Handler resultHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			//获取共享文件夹状态
			if(msg!=null && msg.getData()!=null) {
				CommResultInfo resultInfo = (CommResultInfo)msg.getData().get("FILE_LIST");
				List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();

				if(searchKey!=null && netList!=null) {
					for(int i=0;i<netList.size();i++) {
						CommFolderStatusHDP info = netList.get(i);

						//if folder,remove it
						if(info.isFolder()) {
							// After each removal, i-- keeps the index on the element that slid
							// into slot i. Without it, the element after a removed one would be
							// skipped.
							netList.remove(i);
							i--;
						} else {
							String nameShow = info.getName();
							// 文件名以MD5前缀开头时,只取前缀之后的名称部分
							if(nameShow.length()>= 35 && nameShow.startsWith("mem")) {
								// For a name of 35 characters or more starting with "mem", the
								// first 35 characters are taken as a prefix and stripped. If the
								// same prefix appears again, the name is cut there, so
								// P+"notes"+P+"x" becomes "notes".
								String memoMD5 = nameShow.substring(0, 35);
								nameShow=nameShow.substring(35);
								int nextIndex = nameShow.indexOf(memoMD5);
								if(nextIndex!=-1) {
									nameShow=nameShow.substring(0, nextIndex);
								}
							}
							// Both sides are decoded and lowercased, so the match ignores case,
							// and indexOf below 0 means the key is absent.
							nameShow = Utility.decodeALLString(nameShow);
							String searchKey2 = Utility.decodeALLString(searchKey);
							nameShow = nameShow.toLowerCase();
							searchKey2 = searchKey2.toLowerCase();
							if(nameShow!=null) {
								if(nameShow.indexOf(searchKey2)<0) {
									netList.remove(i);
									i--;
								}
							}


						}
					}
				}


				Collections.sort(netList, new Comparator<CommFolderStatusHDP>() {
					@Override
					public int compare(CommFolderStatusHDP lhs,
					                   CommFolderStatusHDP rhs) {
						if(rhs.getDate()==null || rhs.getDate().equals(""))
							return (lhs.getDate()==null || lhs.getDate().equals("")) ? 0 : -1;
						else if(lhs.getDate()==null || lhs.getDate().equals(""))
							return 1;
						else
							return (new Date(rhs.getDate())).compareTo(new Date(lhs.getDate()));
					}

				});

				// Appends rather than replaces, which is why the caller must clear dataList before
				// the search starts.
				dataList.addAll(netList);

				m_notify_handler.post(run_procServerReadFinished_Refresh2);
			}
		}

	};

	/**
	 * 检索结果读取完成后,刷新显示
	 */
	final Runnable run_procServerReadFinished_Refresh2 = new Runnable()
	{
		// Leaves dataList as it is, because resultHandler has already appended to it, and only
		// notifies the adapter.
		public void run()
		{
			if(m_dlgProg != null)
			{
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			refreshView();
		}
	};

	/**
	 * 读取服务器出错时,显示错误信息
	 */
	final Runnable run_procServerReadError = new Runnable()
	{
		// Reads the code stored by the search worker. 404 and 410 get their own toasts, any other
		// code goes to CommShowDialog.comErrorToast, and the reset to 0 stops a stale code from
		// being reused.
		public void run()
		{
			if(m_dlgProg != null)
			{
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			if(result==404) {
				Toast.makeText(cActivity, R.string.folder_not_found, Toast.LENGTH_LONG).show();
			}  else if(result==410) {
				Toast.makeText(cActivity, R.string.conf_sharefolder_gone, Toast.LENGTH_LONG).show();
			} else {
				CommShowDialog cShowDialog = new CommShowDialog(cActivity.getApplicationContext());
				cShowDialog.comErrorToast(result);
			}

			result=0;
		}
	};
}
