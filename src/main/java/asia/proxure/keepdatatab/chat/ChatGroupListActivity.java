/*
 * Shows the list of chat rooms read from the server and lets the user search it, open a room's
 * messages in a second pane, or list the room's members there. Each server read runs on a new
 * background thread, which stores its result in a field and then posts a Runnable to
 * m_notify_handler so the views are updated on the UI thread. One progress dialog is opened before
 * each read and dismissed in the matching Runnable. dataList is the list the adapter normally
 * reads: a refresh replaces its contents in place, a search hands the adapter a filtered copy, and
 * Cancel hands dataList back. The adapter's click listeners set the static currentChatRoomFullPath
 * before calling goToContentroom or showMember, and both read the room path from it on their
 * worker threads.
 */
package asia.proxure.keepdatatab.chat;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.BaseListActivity;
import asia.proxure.keepdatatab.util.CommPreferences;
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

@SuppressLint("DefaultLocale")
public class ChatGroupListActivity extends BaseListActivity {

	/**
	 * Each ChatMemberView adds itself here when it is built, so this list holds every member view
	 * created during this activity.
	 */
	public ArrayList<Object> lv2ClassObjectArray;
	/**
	 * The adapter holds this same instance, so a refresh clears and refills it instead of
	 * assigning a new list.
	 */
	public static List<CommFolderStatusHDP> dataList;
	public static List<CommFolderStatusHDP> netList = null;
	private CommCoreSubUser netSubUser;
	private ChatGroupListAdapter chatDepartmentListAdapter;
	private ProgressDialog m_dlgProg; // プログレスダイアログ
	private final Handler m_notify_handler = new Handler(); // ハンドラ
	public ImageButton btnRefresh;
	public ImageButton btnSearch;
	public TextView tv;
	/**
	 * Read by onResume: true causes a full server reload, false only a redraw.
	 */
	static boolean isNeedRefresh = true;
	public ListView getLv3() {
		return lv3;
	}
	public CommCoreSubUser getNetSubUser() {
		return netSubUser;
	}
	static String roomString;
	private ChatContentListActivity actActivity;
	/**
	 * Filled and sorted on the worker thread in goToContentroom, then copied into the new
	 * ChatContentListActivity on the UI thread.
	 */
	private List<CommFolderStatusHDP> dataListJump;
	private List<ChatMemberModel> dataListJump2;
	private ListView lv;
	private ListView lv3;
	/**
	 * Written by refreshData on the worker thread and read only after the post to
	 * m_notify_handler, in run_procServerReadFinished_Refresh.
	 */
	private List<CommFolderStatusHDP> accessedNetList = null;
	/**
	 * goToContentroom and showMember take the room path from this field rather than from a
	 * parameter, so it must be set before either is called.
	 */
	static String currentChatRoomFullPath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// ﾒｲﾝCreate
		super.onCreate(savedInstanceState);

		lv2ClassObjectArray = new ArrayList<Object>();

		// Reset so that the first onResume after creation loads from the server.
		isNeedRefresh = true;
		dataList = new ArrayList<CommFolderStatusHDP>();

		// 表示準備
		netSubUser = new CommCoreSubUser(this);

		// タイトル部のクリエイト
		setContentView(R.layout.chat_department_list);

		View actionBar2 = findViewById(R.id.actionbar2);
		TextView txtTil = (TextView) actionBar2.findViewById(R.id.TextViewTitle);
		txtTil.setText("aaaaa2");


		// ActionBarの要素
		View actionBar = findViewById(R.id.actionbar);
		tv = (TextView) actionBar.findViewById(R.id.TextViewTitle);
		// Hidden together with the refresh and search buttons until refreshView shows them after
		// the first load or redraw.
		tv.setVisibility(View.INVISIBLE);
		tv.setText(R.string.top_chat);

		// update button
		btnRefresh = (ImageButton) actionBar.findViewById(R.id.itemBack);
		btnRefresh.setVisibility(View.INVISIBLE);
		btnRefresh.setImageResource(R.drawable.ic_menu_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshDataAndView();
			}
		});
		btnSearch = (ImageButton) actionBar.findViewById(R.id.itemSearch);
		btnSearch.setVisibility(View.INVISIBLE);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchBar);
				searchLayout.setVisibility(View.VISIBLE);
			}
		});
		final EditText searchEditText = (EditText) findViewById(R.id.searchEditText);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String searchKey = v.getText().toString();
					// The adapter is given a new filtered list while dataList itself stays whole,
					// so Cancel can restore it.
					chatDepartmentListAdapter.setFileList(getNewListBySearch(searchKey, dataList));

					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					refreshView();
				}

				// Returning false lets the editor also run its default handling of the action.
				return false;
			}
		});
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchEditText.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				searchEditText.clearFocus();
				LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchBar);
				searchLayout.setVisibility(View.GONE);
				// Points the adapter back at the full list that the search replaced.
				chatDepartmentListAdapter.setFileList(dataList);
				refreshView();
			}
		});

		// 一覧のクリエイト
		lv = getListView();
		lv.setItemsCanFocus(true);
		lv.setVisibility(View.VISIBLE);
		// The adapter shares dataList by reference, and its constructor does not store the
		// ListView argument.
		chatDepartmentListAdapter = new ChatGroupListAdapter(getApplicationContext(), dataList, null, this);

		lv.setAdapter(chatDepartmentListAdapter);
		// Second pane, which ChatMemberView takes through getLv3 and fills with room members.
		lv3 = (ListView) findViewById(R.id.list2);
		lv3.setItemsCanFocus(true);
		lv3.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the progress dialog, then reads the members of the room at currentChatRoomFullPath on
	 * a worker thread; nameFinal is only kept in roomString.
	 */
	public void showMember(String nameFinal) {
		roomString = nameFinal;
		// サーバー読み込み
		// まだ起動されていなければプログレスダイアログを表示
		if (m_dlgProg == null) {
			m_dlgProg = new ProgressDialog(this);
			m_dlgProg.setMessage(getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
			m_dlgProg.setCancelable(true);
			// Cancelling sets the static cancel flag on CommCoreSubUser and drops the reference,
			// so the next request builds a new dialog.
			m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// spinner停止
					CommCoreSubUser.isCancelFlg = true;
					m_dlgProg = null;
				}
			});

			// The button goes through dialog.cancel so that the cancel listener above also runs.
			m_dlgProg.setButton(getString(ResouceValue.btnComCancel()), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					dialog.cancel();
				}
			});
			m_dlgProg.show();
		}

		new Thread() {
			@Override
			public void run() {

				// Netへのアクセス
				dataListJump2 = netSubUser.getChatMemberList(currentChatRoomFullPath, 9);

				// m_notify_handler was created on the UI thread when this activity was built, so
				// the posted Runnable runs there.
				m_notify_handler.post(run_procServerReadFinished_jump);
			}
		}.start();
	}

	/**
	 * Runs on the UI thread after the member read: builds a new ChatMemberView for the second pane
	 * and copies into it only the entries whose user flag is set.
	 */
	final Runnable run_procServerReadFinished_jump = new Runnable() {
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			// リストを表示
			LinearLayout ll2 = (LinearLayout) findViewById(R.id.listlayout2);
			ll2.setVisibility(View.VISIBLE);

			// Building the view retitles the second action bar, binds lv3 to a new adapter over an
			// empty list and registers the view in lv2ClassObjectArray.
			ChatMemberView act = new ChatMemberView(ChatGroupListActivity.this);
			act.getMemberList().clear();
			for (ChatMemberModel netItem : dataListJump2) {
				if (netItem.isUserFlg()) {
					act.getMemberList().add(netItem);
				}
			}

			// The open message view's timer is stopped and the view dropped, since the second pane
			// now shows members.
			if (actActivity != null) {
				actActivity.stopTimer();
				actActivity = null;
			}

		}
	};


	/**
	 * Shows the progress dialog, then reads the messages of the room at currentChatRoomFullPath on
	 * a worker thread and sorts them before the UI update.
	 */
	public void goToContentroom(final String nameFinal) {

		roomString = nameFinal;
		// サーバー読み込み
		// まだ起動されていなければプログレスダイアログを表示
		if (m_dlgProg == null) {
			m_dlgProg = new ProgressDialog(this);
			m_dlgProg.setMessage(getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
			m_dlgProg.setCancelable(true);
			m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// spinner停止
					CommCoreSubUser.isCancelFlg = true;
					m_dlgProg = null;
				}
			});

			m_dlgProg.setButton(getString(ResouceValue.btnComCancel()), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					dialog.cancel();
				}
			});
			m_dlgProg.show();
		}

		new Thread() {
			@Override
			public void run() {
				// Netへのアクセス
				CommResultInfo resultInfo = netSubUser.getFolderXML(Utility.getChatRequestPath("/CHATROOM",currentChatRoomFullPath), 2);
				dataListJump = resultInfo.getFileInfoList();

				// Newest first: a dated entry comes before an undated one, and two undated entries
				// compare equal. For times 100 (o1) and 200 (o2), 200 compared to 100 gives 1, so
				// the entry at 200 sorts first.
				Collections.sort(dataListJump, new Comparator<CommFolderStatusHDP>() {
					public int compare(CommFolderStatusHDP o1, CommFolderStatusHDP o2) {
						if(o2.getDate() != null && !o2.getDate().equals("")){
							if(o1.getDate() != null && !o1.getDate().equals("")){
								final long str1 = Long.valueOf(new Date(o2.getDate()).getTime()).longValue();
								final long str2 = Long.valueOf(new Date(o1.getDate()).getTime()).longValue();
								return Long.valueOf(str1).compareTo(Long.valueOf(str2));
							}else{
								return 1;
							}
						}else{
							return (o1.getDate() != null && !o1.getDate().equals("")) ? -1 : 0;
						}
					}
				});

				// 読み込み終了後の表示更新処理
				m_notify_handler.post(run_procServerReadFinished);
			}
		}.start();
	}

	/**
	 * Runs on the UI thread after the message read: stops the previous message view, builds a new
	 * ChatContentListActivity over the second pane, fills it, and keeps it so that later calls and
	 * onDestroy can stop its timer.
	 */
	final Runnable run_procServerReadFinished = new Runnable() {
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			// リストを表示
			LinearLayout ll2 = (LinearLayout) findViewById(R.id.listlayout2);
			ll2.setVisibility(View.VISIBLE);
			if (actActivity != null) {
				actActivity.stopTimer();
				actActivity = null;
			}
			ChatContentListActivity act = new ChatContentListActivity(ChatGroupListActivity.this);
			// addAll copies the elements into the new view's own list, so dataListJump is not
			// shared with it.
			ArrayList<CommFolderStatusHDP> tmpArrayList = new ArrayList<CommFolderStatusHDP>(dataListJump);
			act.getDataList().clear();
			act.getDataList().addAll(tmpArrayList);
			actActivity = act;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		// The first resume after onCreate loads from the server; later ones only redraw.
		if (isNeedRefresh) {
			isNeedRefresh = false;
			refreshDataAndView();
		} else {
			refreshView();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// inBackground is true while this activity is started and false after it stops.
		ChatContentListActivity.inBackground = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		ChatContentListActivity.inBackground = false;
	}

	/**
	 * Besides redrawing the rows, this reveals the title and the refresh and search buttons that
	 * onCreate hid.
	 */
	public void refreshView() {
		chatDepartmentListAdapter.notifyDataSetChanged();
		btnRefresh.setVisibility(View.VISIBLE);
		btnSearch.setVisibility(View.VISIBLE);
		tv.setVisibility(View.VISIBLE);
	}

	/**
	 * Makes a blocking network call, so it is run only from the worker thread in
	 * refreshDataAndView; the local netList hides the static field of the same name.
	 */
	public void refreshData() {
		CommPreferences sharePrefs = new CommPreferences(
				getApplicationContext());
		CommResultInfo resultInfo = netSubUser.getFolderCSV("/CHATROOMLIST", 2);
		List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();

		// sort feature
		int sortType = sharePrefs.getChatSortId();
		if (sortType == 105) {
			Collections.sort(netList, new Comparator<CommFolderStatusHDP>() {
				public int compare(CommFolderStatusHDP o1, CommFolderStatusHDP o2) {
					if(o2.getDate() != null && !o2.getDate().equals("")){
						if(o1.getDate() != null && !o1.getDate().equals("")){
							return Long.valueOf(new Date(o2.getDate()).getTime()).compareTo(Long.valueOf(new Date(o1.getDate()).getTime()));

						}else{
							return 1;
						}
					}else{
						return (o1.getDate() != null && !o1.getDate().equals("")) ? -1 : 0;
					}
				}
			});
		} else if (sortType == 100) {
			Collections.sort(netList, new Comparator<CommFolderStatusHDP>() {
				public int compare(CommFolderStatusHDP o1, CommFolderStatusHDP o2) {
					String item1Name = Utility.toHankaku(o1.getName());
					String item2Name = Utility.toHankaku(o2.getName());
					return item1Name.compareToIgnoreCase(item2Name);
				}
			});
		} else if (sortType == 101) {
			Collections.sort(netList, new Comparator<CommFolderStatusHDP>() {
				public int compare(CommFolderStatusHDP o1, CommFolderStatusHDP o2) {
					String item1Name = Utility.toHankaku(o1.getName());
					String item2Name = Utility.toHankaku(o2.getName());
					return item2Name.compareToIgnoreCase(item1Name);
				}
			});
		}

		this.accessedNetList = netList;
	}

	/**
	 * Shows the shared progress dialog, reloads the room list on a worker thread, and then posts
	 * the redraw to the UI thread.
	 */
	public void refreshDataAndView() {
		if (m_dlgProg == null) {
			m_dlgProg = new ProgressDialog(this);
			m_dlgProg.setMessage(getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
			m_dlgProg.setCancelable(true);
			m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// spinner停止
					CommCoreSubUser.isCancelFlg = true;
					m_dlgProg = null;
				}
			});

			m_dlgProg.setButton(
					getString(ResouceValue.btnComCancel()),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							dialog.cancel();
						}
					});
			m_dlgProg.show();
		}

		new Thread() {
			@Override
			public void run() {
				// Netへのアクセス
				refreshData();
				// 読み込み終了後の表示更新処理
				m_notify_handler.post(run_procServerReadFinished_Refresh);
			}
		}.start();
	}

	/**
	 * Refills dataList in place, so the adapter that shares it shows the new rows once refreshView
	 * notifies it.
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

	/**
	 * Returns null for a null list; otherwise it returns the items whose name contains the key, in
	 * their original order. The match is case-sensitive, so "dev" matches "dev team" but not
	 * "Dev", and an empty key matches every item because indexOf("") is 0.
	 */
	public static List<CommFolderStatusHDP> getNewListBySearch(String searchKey,
			List<CommFolderStatusHDP> oldDataList) {
		List<CommFolderStatusHDP> reList = null;
		if (oldDataList == null) {
			reList = null;
		} else {
			String search = searchKey;
			reList = new ArrayList<CommFolderStatusHDP>();
			List<CommFolderStatusHDP> newDataList = new ArrayList<CommFolderStatusHDP>(
					oldDataList);
			for (CommFolderStatusHDP info : newDataList) {
				String name = info.getName().toString();
				if (name.indexOf(search) >= 0) {
					reList.add(info);
				}
			}
		}
		return reList;
	}

	/**
	 * A message with what 0 calls onResume directly, which reloads or redraws; other codes are
	 * ignored.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ChatGroupListActivity.this.onResume();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer of any message view still open when the activity is destroyed.
		if (actActivity != null) {
			actActivity.stopTimer();
			actActivity = null;
		}
	}
}
