/*
 * Shows the year level of a chat room's archive inside list views and an action bar owned by the
 * ChatGroupListActivity passed to the constructor. Construction pushes the instance onto the
 * host's lv2ClassObjectArray stack, binds the host's third list view to a ChatYearListAdapter over
 * dataList, and wires the back button to pop that stack and rebind the previous level.
 * refreshDataAndView loads the year entries on a worker thread and hands them to the main thread
 * through m_notify_handler. readMonthList does the same for one year and then creates a
 * ChatMonthListActvity filled with that year's entries. Both loads share one ProgressDialog field.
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

public class ChatYearListActvity extends BaseListActivity {

	/**
	 * Static, so it is shared by every instance; onResume reloads from the server only while it is
	 * true and clears it first, so one request triggers one reload.
	 */
	public static boolean isNeedRefresh = false;
	protected static String currentBinder;

	private CommCoreSubUser netSubUser;
	private ListView lv;
	/**
	 * Static and shared across instances: InitCreate sets this from
	 * ChatContentListActivity.getCurrentRoom, and the worker thread in readMonthList sets
	 * yearString to the chosen year.
	 */
	static String nameString;
	static String yearString;
	static String depString;
	// データ配列
	private List<CommFolderStatusHDP> dataList;
	/**
	 * Month entries for the year picked in readMonthList; written on the worker thread and read
	 * afterwards on the main thread by run_procServerReadFinished_Jump.
	 */
	private List<CommFolderStatusHDP> dataListJump;
	private ChatYearListAdapter binderMemoAdapter;

	public ChatYearListAdapter getBinderMemoAdapter() {
		return binderMemoAdapter;
	}

	public List<CommFolderStatusHDP> getDataList() {
		return dataList;
	}

	private ChatGroupListActivity cActivity;

	public ChatGroupListActivity getcActivity() {
		return cActivity;
	}

	/**
	 * Registers on the host stack before InitCreate, so this level is already the top entry the
	 * back button will pop.
	 */
	public ChatYearListActvity(ChatGroupListActivity activity) {
		cActivity = activity;
		this.cActivity.lv2ClassObjectArray.add(this);
		InitCreate();
	}

	public void InitCreate() {
		netSubUser = cActivity.getNetSubUser();
		dataList = new ArrayList<CommFolderStatusHDP>();
		nameString = ChatContentListActivity.getCurrentRoom();
		this.lv = this.cActivity.getLv3();
		this.lv.setItemsCanFocus(true);
		View actionBar2 = this.cActivity.findViewById(R.id.actionbar2);
		TextView titile = (TextView) actionBar2.findViewById(R.id.TextViewTitle);
		titile.setText(R.string.chat_content_year);
		ImageButton btnBack = (ImageButton) actionBar2.findViewById(R.id.itemBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setImageResource(android.R.drawable.ic_menu_revert);
		final ImageButton btnSearch = (ImageButton) actionBar2.findViewById(R.id.itemSearch);
		btnSearch.setVisibility(View.INVISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Needs at least two entries, so the bottom level is never removed. Example: with
				// a stack of [ChatContentListActivity, ChatYearListActvity], back removes this
				// level and reattaches the content list's adapter, then calls its onResume.
				if (cActivity.lv2ClassObjectArray.size() > 1) {
					cActivity.lv2ClassObjectArray.remove(cActivity.lv2ClassObjectArray.size() - 1);
					if (cActivity.lv2ClassObjectArray.size() > 0) {
						Object o = cActivity.lv2ClassObjectArray.get(cActivity.lv2ClassObjectArray.size() - 1);
						// Levels are matched by fully qualified class name; a popped level whose
						// class is not listed below is removed without rebinding anything.
						String name = o.getClass().getName();
						if (name.equals("asia.proxure.keepdatatab.chat.ChatContentListActivity")) {
							lv.setAdapter(((ChatContentListActivity) o).getBinderMemoAdapter());
							((ChatContentListActivity) o).onResume();
						} else if (name.equals("asia.proxure.keepdatatab.chat.ChatMonthListActvity")) {
							lv.setAdapter(((ChatMonthListActvity) o).getBinderMemoAdapter());
							((ChatMonthListActvity) o).onResume();
							btnSearch.setVisibility(View.INVISIBLE);
						} else if (name.equals("asia.proxure.keepdatatab.chat.ChatYearListActvity")) {
							lv.setAdapter(((ChatYearListActvity) o).getBinderMemoAdapter());
							((ChatYearListActvity) o).onResume();
							btnSearch.setVisibility(View.INVISIBLE);
						} else if (name.equals("asia.proxure.keepdatatab.chat.ChatContentMonthActivity")) {
							lv.setAdapter(((ChatContentMonthActivity) o).getBinderMemoAdapter());
							((ChatContentMonthActivity) o).onResume();
						}
					}
				}
			}
		});
		// リスト
		this.binderMemoAdapter = new ChatYearListAdapter(cActivity.getApplicationContext(), this.dataList, null, this);
		// The adapter holds the same dataList object, so the later clear and addAll on dataList
		// show up once notifyDataSetChanged runs.
		this.lv.setAdapter(this.binderMemoAdapter);

	}

	/**
	 * Called by the back button handler when this level becomes the top again; the title is set on
	 * every call because the shared action bar may have been retitled by another level.
	 */
	public void onResume() {
		if (isNeedRefresh) {
			isNeedRefresh = false;
			this.refreshDataAndView();
		}
		View actionBar2 = this.cActivity.findViewById(R.id.actionbar2);
		TextView titile = (TextView) actionBar2.findViewById(R.id.TextViewTitle);
		titile.setText(R.string.chat_content_year);
	}

	/**
	 * Sends the adapter refresh through a Handler created on the main thread, so
	 * notifyDataSetChanged runs there.
	 */
	public void refreshView() {
		Message msg = new Message();
		msg.what = 0;
		handler.sendMessage(msg);
	}

	/**
	 * Runs on the worker thread and blocks on the server call; the result goes to accessedNetList,
	 * not dataList, so the adapter's list is only changed on the main thread.
	 */
	private void refreshData() {
		CommResultInfo rInfo = netSubUser.getFolderXML(Utility.getChatRequestPath("/CHATROOM",
				ChatGroupListActivity.currentChatRoomFullPath), 2);
		// ソート
		List<CommFolderStatusHDP> netList = rInfo.getFileInfoList();

		// 日付の新しい順、日付なしは先頭
		Collections.sort(netList, new Comparator<CommFolderStatusHDP>() {
			@Override
			public int compare(CommFolderStatusHDP objA, CommFolderStatusHDP objB) {
				// Sorts newest first: if B is later, longB.compareTo(longA) is positive and A
				// moves after B. An entry with a null or empty date sorts after every dated one (1
				// or -1), and two undated entries compare equal.
				if (objB.getDate() != null && !objB.getDate().equals("")) {
					if (objA.getDate() != null && !objA.getDate().equals("")) {
						// Date(String) uses the deprecated Date.parse rules and throws
						// IllegalArgumentException on text it cannot parse, which would end the
						// worker thread before it posts the finish runnable.
						Date objDateA = new Date(objA.getDate());
						Date objDateB = new Date(objB.getDate());
						Long longA = Long.valueOf(objDateA.getTime());
						Long longB = Long.valueOf(objDateB.getTime());
						return longB.compareTo(longA);
					} else {
						return 1;
					}
				} else {
					return (objA.getDate() != null && !objA.getDate().equals("")) ? -1 : 0;
				}
			}
		});
		// 配列に設定
		accessedNetList = netList;
	}

	/**
	 * One dialog for both load paths; a request made while it is showing reuses it and still
	 * starts its own thread.
	 */
	private ProgressDialog m_dlgProg;
	private final Handler m_notify_handler = new Handler();

	private List<CommFolderStatusHDP> accessedNetList = null;

	/**
	 * Posted to the main thread after refreshData; it closes the dialog, then copies the fetched
	 * list into dataList.
	 */
	final Runnable run_procServerReadFinished_Refresh = new Runnable() {
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			dataList.clear();
			dataList.addAll(accessedNetList);
			refreshView();
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				binderMemoAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * Cancelling sets the global CommCoreSubUser.isCancelFlg and drops the dialog reference, but
	 * the thread still posts run_procServerReadFinished_Refresh when refreshData returns.
	 */
	public void refreshDataAndView() {
		if (m_dlgProg == null) {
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
			// The button calls dialog.cancel(), which runs the OnCancelListener above.
			m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			m_dlgProg.show();
		}
		Thread thread = new Thread() {
			public void run() {
				refreshData();
				m_notify_handler.post(run_procServerReadFinished_Refresh);
			}
		};
		thread.start();
	}

	private String yearJump;

	public void readMonthList(final String year) {
		// Kept in a field because the finish runnable reads it after the worker thread is done.
		yearJump = year;
		if (m_dlgProg == null) {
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
			m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			m_dlgProg.show();
		}
		Thread thread = new Thread() {
			public void run() {
				// Requests the year's contents under "/SHAREFOLDER" with the year as an extra path
				// argument; the result is sorted with the same newest-first rule as refreshData.
				CommResultInfo rInfo = netSubUser.getFolderXML(Utility.getChatRequestPath("/SHAREFOLDER",
						ChatGroupListActivity.currentChatRoomFullPath, year, null), 2);
				dataListJump = rInfo.getFileInfoList();
				yearString = yearJump;
				Collections.sort(dataListJump, new Comparator<CommFolderStatusHDP>() {
					@Override
					public int compare(CommFolderStatusHDP objA, CommFolderStatusHDP objB) {
						if (objB.getDate() != null && !objB.getDate().equals("")) {
							if (objA.getDate() != null && !objA.getDate().equals("")) {
								Date objDateA = new Date(objA.getDate());
								Date objDateB = new Date(objB.getDate());
								Long longA = Long.valueOf(objDateA.getTime());
								Long longB = Long.valueOf(objDateB.getTime());
								return longB.compareTo(longA);
							} else {
								return 1;
							}
						} else {
							return (objA.getDate() != null && !objA.getDate().equals("")) ? -1 : 0;
						}
					}
				});
				m_notify_handler.post(run_procServerReadFinished_Jump);
			}
		};
		thread.start();
	}

	/**
	 * Runs on the main thread once the month list is fetched: it creates the month level with the
	 * host activity and fills its data list with a copy of dataListJump.
	 */
	final Runnable run_procServerReadFinished_Jump = new Runnable() {
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			ChatMonthListActvity act = new ChatMonthListActvity(cActivity);
			ArrayList<CommFolderStatusHDP> tmpArrayList = new ArrayList<CommFolderStatusHDP>(dataListJump);
			act.getDataList().clear();
			act.getDataList().addAll(tmpArrayList);
			act.currentBinderYear = yearJump;
		}
	};
}
