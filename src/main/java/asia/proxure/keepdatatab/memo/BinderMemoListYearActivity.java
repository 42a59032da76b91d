/*
 * Drives the by-year level of a drill-down list of one binder's memos, sharing the host
 * BinderListActivity's second ListView and its lv2ClassObjectArray stack of levels. Construction
 * pushes this object onto that stack and binds its adapter, and the back button pops the stack and
 * rebinds the ListView to the level then on top. refreshDataAndView shows a progress dialog and
 * fetches the folder listing on a worker thread. The worker sorts the listing newest first and
 * posts the result through m_notify_handler, where dataList is refilled and the adapter notified.
 * readMonthList follows the same path for one chosen year, then builds the month level from the
 * fetched list.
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
 * バインダー付箋の年別一覧
 */
public class BinderMemoListYearActivity {

	/**
	 * Read and cleared by onResume, so one set of the flag triggers exactly one refetch.
	 */
	public static boolean isNeedRefresh = false;

	/**
	 * Static, so every year level shares it; it is a path segment in both fetches and is copied to
	 * the month level and the memo view.
	 */
	public static String currentBinder = "";

	private CommCoreSubUser netSubUser = null;

	private ListView lv = null;

	private List<CommFolderStatusHDP> dataList = null;
	public List<CommFolderStatusHDP> getDataList() {
		return dataList;
	}

	/**
	 * Carries the sorted listing of one year from the worker thread in readMonthList to
	 * run_procServerReadFinished_Jump.
	 */
	private List<CommFolderStatusHDP> dataListJump = null;

	private BinderMemoListYearAdapter binderMemoAdapter;
	public BinderMemoListYearAdapter getBinderMemoAdapter() {
		return binderMemoAdapter;
	}

	private BinderListActivity cActivity;
	public BinderListActivity getcActivity() {
		return cActivity;
	}

	public BinderMemoListYearActivity(BinderListActivity cActivity) {
		this.cActivity = cActivity;
		// Pushed before InitCreate, so this level is already on top of the stack when the back
		// handler later pops it.
		cActivity.lv2ClassObjectArray.add(this);

		InitCreate();
	}

	/**
	 * 初始化
	 */
	public void InitCreate() {
		netSubUser = cActivity.getNetSubUser();
		dataList = new ArrayList<CommFolderStatusHDP>();

		lv = cActivity.getLv2();
		lv.setItemsCanFocus(true);

		// ActionBarレイアウト
		View actionBarLayout = cActivity.findViewById(R.id.actionbar2);
		TextView textOrder  = (TextView)actionBarLayout.findViewById(R.id.TextViewTitle);
		textOrder.setText(R.string.binder_year_title);
		ImageButton itemBack = (ImageButton)actionBarLayout.findViewById(R.id.itemBack);
		itemBack.setVisibility(View.VISIBLE);
		ImageButton itemSearch = (ImageButton)actionBarLayout.findViewById(R.id.itemSearch);
		itemSearch.setVisibility(View.INVISIBLE);
		// 前のページに戻る
		itemBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View control) {
				// Pops only when another level lies below, identifies that level by its class
				// name, reattaches its adapter and calls its onResume; only the return to
				// BinderMemoListActivity hides back and shows search again.
				int level = cActivity.lv2ClassObjectArray.size();
				if (level > 1) {
					cActivity.lv2ClassObjectArray.remove(cActivity.lv2ClassObjectArray.size() - 1);
					if (cActivity.lv2ClassObjectArray.size() > 0) {
						Object obj = cActivity.lv2ClassObjectArray.get(cActivity.lv2ClassObjectArray.size() - 1);
						String objName = obj.getClass().getName();

						if (objName.equals("asia.proxure.keepdatatab.memo.BinderMemoListActivity")) {
							lv.setAdapter(((BinderMemoListActivity) obj).getBinderMemoAdapter());
							BinderMemoListActivity act = (BinderMemoListActivity) obj;
							act.onResume();
							itemBack.setVisibility(View.INVISIBLE);
							itemSearch.setVisibility(View.VISIBLE);
						} else if (objName.equals("asia.proxure.keepdatatab.memo.BinderMemoListMonthActivity")) {
							lv.setAdapter(((BinderMemoListMonthActivity) obj).getBinderMemoAdapter());
							BinderMemoListMonthActivity act = (BinderMemoListMonthActivity) obj;
							act.onResume();
						} else if (objName.equals("asia.proxure.keepdatatab.memo.BinderMemoListYearActivity")) {
							lv.setAdapter(((BinderMemoListYearActivity) obj).getBinderMemoAdapter());
							BinderMemoListYearActivity act = (BinderMemoListYearActivity) obj;
							act.onResume();
						}
					}
				}
			}
		});
		// The adapter holds dataList itself, not a copy, so refilling dataList in place and
		// notifying is enough to redraw the rows.
		binderMemoAdapter = new BinderMemoListYearAdapter(cActivity.getApplicationContext(), dataList, null, this);
		lv.setAdapter(binderMemoAdapter);
	}

	/**
	 * 新付箋を作成する
	 */
	public void createNewMemo() {
		// Only hands the binder name to the memo view's static field; nothing is created here.
		BinderMemoViewActivity.currentBinder = currentBinder;
	}

	/**
	 * リストデータ再描画
	 */
	public void onResume() {
		// The flag is cleared before the fetch starts, so a second onResume during the fetch does
		// not start another one.
		if (isNeedRefresh) {
			isNeedRefresh = false;
			refreshDataAndView();
		}

		// ActionBarレイアウト
		View actionBarLayout = cActivity.findViewById(R.id.actionbar2);
		TextView textOrder  = (TextView)actionBarLayout.findViewById(R.id.TextViewTitle);
		textOrder.setText(R.string.binder_year_title);
	}

	/**
	 * Created on the thread that constructs this object, so runnables posted from worker threads
	 * run on that thread.
	 */
	private final Handler m_notify_handler = new Handler();

	/**
	 * Sends what 0 to handler, which calls notifyDataSetChanged; any other what value is ignored.
	 */
	public void refreshView(){
		Message msg = new Message();
		msg.what = 0;
		handler.sendMessage(msg);
	}
	//触发主界面更新
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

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
	 * Hand-off slot between refreshData on the worker thread and
	 * run_procServerReadFinished_Refresh.
	 */
	private List<CommFolderStatusHDP> accessedNetList = null;

	/**
	 * Runs on the worker thread started by refreshDataAndView. Codes 0 and 404 both count as
	 * success; any other code dismisses the dialog and posts the host's read-error runnable,
	 * leaving dataList unchanged.
	 */
	public void refreshData() {
		// xmlを取得
		CommResultInfo resultInfo = netSubUser.getFolderXML("/MEMOCAT/.MEMO./" + currentBinder + "/" + Utility.getDatePath(false), 2);
		if (resultInfo.getResCode() != 0 && resultInfo.getResCode() != 404) {
			// 通信エラーメッセージ
			m_notify_handler.post(run_dismissProg);
			m_notify_handler.post(cActivity.run_procServerReadError);
		} else {
			// リストデータ設定
			List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();
			// Entries with a null or empty date sort after dated ones. Dated entries compare o2's
			// time against o1's, giving descending order: if o1 is newer, lo1 < lo2, the result is
			// negative and o1 comes first.
			Collections.sort(netList, new Comparator<CommFolderStatusHDP>() {
				@Override
				public int compare(CommFolderStatusHDP o1, CommFolderStatusHDP o2) {
					int order = 0;

					if (o2.getDate() == null || o2.getDate().equals("")) {
						order = (o1.getDate() == null || o1.getDate().equals("")) ? 0 : -1;
					} else if (o1.getDate() == null || o1.getDate().equals("")) {
						order = 1;
					} else {
						Long lo1 = new Date(o2.getDate()).getTime();
						Long lo2 = new Date(o1.getDate()).getTime();

						order = lo1.compareTo(lo2); // 降序
					}
					return order;
				}
			});
			accessedNetList = netList;
			//同步数据到主界面
			m_notify_handler.post(run_procServerReadFinished_Refresh);
		}
	}

	////////////////////////////////////////////// 更新 ////////////////////////////////////////////

	private ProgressDialog m_dlgProg = null;

	/**
	 * Clears the reference after dismissing, so a second post, or a later finish runnable, skips
	 * the dismiss.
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

	/**
	 * Creates a dialog only when none is held, so calls made while one is showing reuse it.
	 * Cancelling sets CommCoreSubUser.isCancelFlg and drops the reference.
	 */
	public void refreshDataAndView() {
		// プログレスバー
		if (m_dlgProg == null) {
			m_dlgProg = new ProgressDialog(cActivity);
			m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
			m_dlgProg.setCancelable(true);
			m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					CommCoreSubUser.isCancelFlg = true;
					m_dlgProg = null;
				}
			});
			m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			m_dlgProg.show();
		}

		Thread thread = new Thread() {
			@Override
			public void run() {
				refreshData();
			}
		};
		thread.start();
	}

	/**
	 * Runs on the handler's thread. dataList is cleared and refilled rather than replaced because
	 * the adapter keeps the same list object.
	 */
	final Runnable run_procServerReadFinished_Refresh = new Runnable() {
		@Override
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			dataList.clear();
			dataList.addAll(accessedNetList);
			BinderMemoListYearActivity.this.refreshView();
		}
	};


	/**
	 * The parent folder is the full path up to its last "/": "a/b/c" gives "a/b". A path with no
	 * "/" gives index -1, and substring throws StringIndexOutOfBoundsException. The end listener
	 * is set after the download call, and both of its callbacks do nothing.
	 */
	public void editExistMemo(CommFolderStatusHDP infoFinal) {
		String parentFolderString = infoFinal.getFullPath();
		int index = parentFolderString.lastIndexOf("/");
		parentFolderString = parentFolderString.substring(0, index);

		PictureFolderStatus item = new PictureFolderStatus();
		item.setFileValues(infoFinal, parentFolderString);

		FilesDownLoadThread fileDownLoad = new FilesDownLoadThread(cActivity, (AppBean) cActivity.getApplication());
		fileDownLoad.commFileDownLoad(item, 0);
		fileDownLoad.setThreadEndListener(new FilesDownLoadThread.OnThreadEndListener() {
			@Override
			public void onThreadEndListener(CommResultInfo resultInfo) {
			}
			@Override
			public void onThreadEndListener(int download, String downloaded_filepath) {
			}
		});
	}

	/**
	 * Remembers the requested year so the finish runnable can pass it to the month level.
	 */
	private String yearJump;
	/**
	 * Same dialog, success codes and error handling as refreshDataAndView and refreshData, but the
	 * path ends in the given year and the sorted result goes to dataListJump.
	 */
	public void readMonthList(final String year) {
		yearJump = year;
		// プログレスバー
		if (m_dlgProg == null) {
			m_dlgProg = new ProgressDialog(cActivity);
			m_dlgProg.setMessage(cActivity.getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
			m_dlgProg.setCancelable(true);
			m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					CommCoreSubUser.isCancelFlg = true;
					m_dlgProg = null;
				}
			});
			m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			m_dlgProg.show();
		}

		Thread thread = new Thread() {
			@Override
			public void run() {
				CommResultInfo resultInfo = netSubUser.getFolderXML("/MEMOCAT/.MEMO./" + currentBinder + "/" + year, 2);
				if (resultInfo.getResCode() != 0 && resultInfo.getResCode() != 404) {
					// 通信エラーメッセージ
					m_notify_handler.post(run_dismissProg);
					m_notify_handler.post(cActivity.run_procServerReadError);
				} else {
					// リストデータ設定
					dataListJump = resultInfo.getFileInfoList();
					// Same newest-first order with undated entries last as refreshData's
					// comparator.
					Collections.sort(dataListJump, new Comparator<CommFolderStatusHDP>() {
						@Override
						public int compare(CommFolderStatusHDP o1,
								CommFolderStatusHDP o2) {
							int order = 0;

							if (o2.getDate() == null || o2.getDate().equals("")) {
								order = (o1.getDate() == null || o1.getDate().equals("")) ? 0 : -1;
							} else if (o1.getDate() == null || o1.getDate().equals("")) {
								order = 1;
							} else {
								Long lo1 = new Date(o2.getDate()).getTime();
								Long lo2 = new Date(o1.getDate()).getTime();
								
								return lo1.compareTo(lo2); // 降序
							}
							return order;
						}
					});
					//同步数据到主界面
					m_notify_handler.post(run_procServerReadFinished_Jump);
				}
			}
		};
		thread.start();

	}

	/**
	 * 月別一覧を表示する
	 */
	final Runnable run_procServerReadFinished_Jump = new Runnable() {
		@Override
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			// The month level is filled with a copy of dataListJump. Binder and year are set only
			// after its constructor has run, so that constructor cannot see them.
			BinderMemoListMonthActivity act = new BinderMemoListMonthActivity(cActivity);
			ArrayList<CommFolderStatusHDP> tmpArrayList = new ArrayList<CommFolderStatusHDP>(dataListJump);
			act.getDataList().clear();
			act.getDataList().addAll(tmpArrayList);
			BinderMemoListMonthActivity.currentBinder = currentBinder;
			act.currentBinderYear = yearJump;
		}
	};

}
