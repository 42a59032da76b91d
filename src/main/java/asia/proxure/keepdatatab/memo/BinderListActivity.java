/*
 * Shows the user's memo binders fetched from the server, lets the user search, rename and delete
 * them, and opens a binder's memos in a second pane. Each network call runs on a worker thread and
 * ends by posting one of the Runnable fields through m_notify_handler, so dialogs and views are
 * only touched on the UI thread. Those Runnables share the single progress dialog m_dlgProg:
 * whichever operation finds it null creates it, and the finishing Runnable dismisses it and sets
 * it back to null. The static dataList backs both the adapter and the search and duplicate-name
 * checks. isNeedRefresh decides on each resume whether to fetch again or only redraw.
 */
package asia.proxure.keepdatatab.memo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.BaseListActivity;
import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.DialogAdapter;
import asia.proxure.keepdatatab.DialogItemBean;
import asia.proxure.keepdatatab.util.CommPreferences;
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

/**
 * The lint suppression covers the locale-less toLowerCase calls in getNewListBySearch.
 */
@SuppressLint("DefaultLocale")
public class BinderListActivity extends BaseListActivity {

	/*********************************
	 * ＜　Binder一覧画面　＞
	 ********************************/
	/** データ保存変数 */
	// Binderリスト表示用リスト
	public static List<CommFolderStatusHDP> dataList;

	// binderメモ一覧変数
	private List<CommFolderStatusHDP> dataListJump;

	// binderメモ一覧画面
	private BinderListAdapter binderMemoAdapter;

	// binderリスト一覧画面
	private ListView lv;

	// activity間の履歴更新リスト
	public ArrayList<Object> lv2ClassObjectArray;

	// binderメモ一覧画面
	private ListView lv2;

	// http通信用ﾌﾟﾛﾊﾟﾃｨ
	private CommCoreSubUser netSubUser;

	// ﾌﾟﾛｸﾞﾚｽﾀﾞｲｱﾛｸﾞ
	private ProgressDialog m_dlgProg;

	/** 他スレッドからメッセージキューへのﾒｯｼｰｼﾞ受信用 */
	private final Handler m_notify_handler = new Handler();

	/** binder更新フラグ */
	public static boolean isNeedRefresh = true;

	/**
	 * Set by run_procServerReadFinished_Refresh to the first binder after sorting, or to a string
	 * resource when there are none; createNewMemo uses it as the target binder.
	 */
	public String userDefaultBinder = "";

	/**
	 * goToBinder sets this before its worker thread starts. Both the thread's path and
	 * run_procServerReadFinished read it later, so a second goToBinder before the first finishes
	 * changes both.
	 */
	private String requestBinderName = null;

	// net上accessedNetList;
	private List<CommFolderStatusHDP> accessedNetList = null;

	/**
	 * Posted by goToBinder when the fetch succeeds. It shows the memo pane and fills the list of a
	 * new BinderMemoListActivity bound to this screen with the sorted dataListJump.
	 */
	final Runnable run_procServerReadFinished = new Runnable() {
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			// メモ一覧表示
			LinearLayout layout2 = (LinearLayout) findViewById(R.id.listlayout2);
			layout2.setVisibility(View.VISIBLE);

			BinderMemoListActivity act = new BinderMemoListActivity(
					BinderListActivity.this);
			ArrayList<CommFolderStatusHDP> tmpArrayList = new ArrayList<CommFolderStatusHDP>(
					dataListJump);

			act.getDataList().clear();
			act.getDataList().addAll(tmpArrayList);

			// The pane's current binder is taken from the field at run time, not captured when the
			// thread started.
			BinderMemoListActivity.currentBinder = requestBinderName;

		}
	};

	/**
	 * Posted by refreshData. accessedNetList carries the sorted result from the worker thread to
	 * the UI thread.
	 */
	final Runnable run_procServerReadFinished_Refresh = new Runnable() {
		public void run() {

			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			// Clears and refills the existing list object instead of reassigning the static field,
			// so the object handed to the adapter in onCreate still holds the data.
			dataList.clear();
			dataList.addAll(accessedNetList);

			// The first entry under the current sort order becomes the default binder for new
			// memos.
			if (dataList.size() > 0) {
				CommFolderStatusHDP oo = dataList.get(0);
				userDefaultBinder = oo.getName();
			} else {
				userDefaultBinder = getString(R.string.bindermemo_default_binder);
			}
		
			refreshView();
		}
	};

	/**
	 * Posted after deleteBinder's recursive delete. The memo pane is hidden because it may still
	 * show the deleted binder, then the binder list is fetched again.
	 */
	final Runnable run_procServerReadFinished_Delete = new Runnable() {
		public void run() {

			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			LinearLayout layout2 = (LinearLayout) findViewById(R.id.listlayout2);
			layout2.setVisibility(View.INVISIBLE);
		
			refreshDataAndView();
		}
	};

	/**
	 * Posted after the rename call, whatever its outcome, so the list is always reloaded from the
	 * server.
	 */
	final Runnable run_procServerReadFinished_Renamed = new Runnable() {
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			refreshDataAndView();
		}
	};

	/**
	 * createNewMemo passes this handler to the memo view screen as its refresh handler.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The last entry of lv2ClassObjectArray is treated as the memo page now on top, and
			// its type is chosen by class name. List and day pages also get this screen's
			// isNeedRefresh copied into their own flag; month and year pages are only resumed.
			case 0x00:
				if (lv2ClassObjectArray != null
						&& lv2ClassObjectArray.size() > 0) {
					Object lastObject = lv2ClassObjectArray
							.get(lv2ClassObjectArray.size() - 1);
					String className = lastObject.getClass().getName();
					if (className
							.equals("asia.proxure.keepdatatab.memo.BinderMemoListActivity")) {
						if (isNeedRefresh == true) {
							BinderMemoListActivity.isNeedRefresh = true;
						}
						((BinderMemoListActivity) lastObject).onResume();
					} else if (className
							.equals("asia.proxure.keepdatatab.memo.BinderMemoListDayActivity")) {
						if (isNeedRefresh == true) {
							BinderMemoListDayActivity.isNeedRefresh = true;
						}
						((BinderMemoListDayActivity) lastObject).onResume();
					} else if (className
							.equals("asia.proxure.keepdatatab.memo.BinderMemoListMonthActivity")) {
						((BinderMemoListMonthActivity) lastObject).onResume();
					} else if (className
							.equals("asia.proxure.keepdatatab.memo.BinderMemoListYearActivity")) {
						((BinderMemoListYearActivity) lastObject).onResume();
					}
				}
				// Repeats onResume's refresh decision for this screen without calling
				// super.onResume outside the lifecycle.
				onResume2();
				break;

			default:
				break;
			}
		}
	};

	public ListView getLv2() {
		return lv2;
	}

	public CommCoreSubUser getNetSubUser() {
		return netSubUser;
	}

	/********************
	 * 画面初期化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// dataList and isNeedRefresh are static and outlive this instance, so both are reset here.
		// That way the first onResume fetches from the server and the adapter gets a fresh list.
		super.onCreate(savedInstanceState);
		lv2ClassObjectArray = new ArrayList<Object>();
		isNeedRefresh = true;
		dataList = new ArrayList<CommFolderStatusHDP>();

		netSubUser = new CommCoreSubUser(BinderListActivity.this);
		// レイアウトセット
		setContentView(R.layout.activity_binder_memo);

		// binder memoのタイトルバーの定義
		View actionBar2 = findViewById(R.id.actionbar2);
		TextView text2 = (TextView) actionBar2.findViewById(R.id.TextViewTitle);
		text2.setText("");

		View actionBar = findViewById(R.id.actionbar);
		TextView text = (TextView) actionBar.findViewById(R.id.TextViewTitle);
		text.setText(R.string.binder_title_binders);

		ImageButton backButton = (ImageButton) actionBar
				.findViewById(R.id.itemBack);
		backButton.setVisibility(View.INVISIBLE);

		ImageButton btnSearch = (ImageButton) actionBar
				.findViewById(R.id.itemSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LinearLayout layout = (LinearLayout) findViewById(R.id.searchBar);
				layout.setVisibility(View.VISIBLE);
			}
		});

		// On the keyboard's search action, the adapter gets a filtered copy of dataList; dataList
		// itself is untouched, so cancelling can restore it. Returning false leaves the event to
		// default handling as well.
		final EditText searchEditText = (EditText) findViewById(R.id.searchEditText);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String searchKey = v.getText().toString();
					binderMemoAdapter.setFileList(
							getNewListBySearch(searchKey, dataList));
					InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					refreshView();
				}
				return false;
			}
		});

		// Clears the query, hides the search bar and points the adapter back at the full dataList.
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				searchEditText.setText("");
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				searchEditText.clearFocus();

				LinearLayout layout = (LinearLayout) findViewById(R.id.searchBar);
				layout.setVisibility(View.GONE);

				binderMemoAdapter.setFileList(dataList);
				refreshView();

			}
		});

		// 「binder」一覧表示リストビューの定義
		lv = getListView();
		lv.setItemsCanFocus(true);
		// The binder list stays hidden until refreshView first runs and makes it visible.
		lv.setVisibility(View.GONE);

		// adapter設定
		binderMemoAdapter = new BinderListAdapter(getApplicationContext(), dataList,
				null, this);
		lv.setAdapter(binderMemoAdapter);

		// 「binderメモ」一覧表示リストビューの定義
		lv2 = (ListView) findViewById(R.id.list2);
		lv2.setItemsCanFocus(true);
		lv2.setVisibility(View.VISIBLE);
		// adapterは無い

	}

	/****************************************************
	 * 
	 */
	public void createNewMemo() {
		// The target binder and refresh handler go through static fields of the view screen rather
		// than intent extras; the extras only carry the mode and this class's name.
		BinderMemoViewActivity.currentBinder = userDefaultBinder;
		BinderMemoViewActivity.refreshHandler = handler;

		Intent intent = new Intent(BinderListActivity.this,
				BinderMemoViewActivity.class);
		// このModeはメモを作成する場合であることを意味する
		intent.putExtra("MODE_TYPE", ConstUtils.MEMO_LIST_ID);
		intent.putExtra("callingActivityString",
				BinderListActivity.this.getClass().getName());
		startActivity(intent);

	}

	/*******************************************************
	 * 
	 * @param binderName
	 */
	public void goToBinder(final String binderName) {
		// Stored in the field because the worker thread and the finishing Runnable both read it
		// after this method returns.
		requestBinderName = binderName;

		// An already showing dialog from another running operation is reused rather than stacked.
		if (m_dlgProg == null) {
			m_dlgProg = new ProgressDialog(BinderListActivity.this);
			m_dlgProg.setMessage(getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
			m_dlgProg.setCancelable(true);
			m_dlgProg
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Cancelling raises the static cancel flag in CommCoreSubUser and
							// forgets the dialog, so the next operation builds a new one.
							CommCoreSubUser.isCancelFlg = true;
							m_dlgProg = null;
						}
					});
			m_dlgProg.setButton(getString(ResouceValue.btnComCancel()),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							dialog.cancel();
						}
					});
			m_dlgProg.show();
		}

		Thread thread = new Thread() {
			public void run() {
				CommResultInfo resultInfo = netSubUser.getFolderXML("/MEMOCAT/.MEMO./"
						+ requestBinderName + "/"
						+ Utility.getDatePath(false), 2);

				// A 404 takes the same branch as 0, so the memo pane opens with whatever list the
				// result holds instead of showing the error toast.
				if (resultInfo.getResCode() == 0
						|| resultInfo.getResCode() == 404) {
					dataListJump = resultInfo.getFileInfoList();
					// Newest first, with undated entries last. If only arg1 lacks a date, -1 puts
					// arg0 first. With both dated, arg0 at 200 ms and arg1 at 100 ms give
					// 100.compareTo(200) < 0, so the later arg0 comes first.
					Collections.sort(dataListJump,
							new Comparator<CommFolderStatusHDP>() {
								public int compare(CommFolderStatusHDP arg0,
										CommFolderStatusHDP arg1) {
									if ((arg1.getDate() == null
											|| arg1.getDate().equals(""))
											&& (arg0.getDate() == null
											|| arg0.getDate().equals(""))) {
										return 0;
									} else if (arg1.getDate() == null
											|| arg1.getDate().equals("")) {
										return -1;
									} else if (arg0.getDate() == null
											|| arg0.getDate().equals("")) {
										return 1;
									} else {
										Long a0 = new Date(arg1.getDate())
												.getTime();// 作成日time
										Long b0 = new Date(arg0.getDate())
												.getTime();
										int result = a0.compareTo(b0);
										return result;
									}

								}
							});
					m_notify_handler
							.post(run_procServerReadFinished);
				} else {
					m_notify_handler.post(run_procServerReadError);
				}

			}
		};
		thread.start();
	}

	/**
	 * 再開時
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The flag is cleared before fetching, so another resume during the fetch only redraws.
		if (isNeedRefresh == true) {
			isNeedRefresh = false;
			refreshDataAndView();
		} else {
			refreshView();
		
		}

	}

	/**
	 * 再開時
	 */
	private void onResume2() {
		if (isNeedRefresh == true) {
			isNeedRefresh = false;
			refreshDataAndView();
		} else {
			refreshView();
		
		}

	}

	/**
	 * 画面の再表示
	 */
	public void refreshView() {
		// Only redraws from the adapter's current list; it fetches nothing.
		lv.setVisibility(View.VISIBLE);
		binderMemoAdapter.notifyDataSetChanged();
	}

	/*****************************************************************
	 * binderのリスト取得
	 */
	public void refreshData() {
		// Runs on the worker thread started by refreshDataAndView, so it only posts back to the UI
		// thread and never touches views itself.
		CommResultInfo resultInfo = netSubUser.getFolderXML("/MEMOCAT/.MEMO./",
				2);

		if (resultInfo.getResCode() == 0 || resultInfo.getResCode() == 404) {
			List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();
			final CommPreferences sharePrefs = new CommPreferences(
					getApplicationContext());
			// The stored preference picks the order: 105 is newest date first, 100 is name
			// ascending and 101 is name descending, both case-insensitive after Utility.toHankaku.
			// Any other value keeps the server's order.
			int sortType = sharePrefs.getBinderSortId();
			if (sortType == 105) {
				Collections.sort(netList, new Comparator<CommFolderStatusHDP>() {
					public int compare(CommFolderStatusHDP arg0,
							CommFolderStatusHDP arg1) {
						// Same ordering as goToBinder's sort: dated before undated, later dates
						// first.
						if (arg1.getDate() == null || arg1.getDate().equals("")) {
							return (arg0.getDate() == null || arg0.getDate().equals("")) ? 0 : -1;
						} else if (arg0.getDate() == null
								|| arg0.getDate().equals("")) {
							return 1;
						} else {
							Long b = new Date(arg0.getDate()).getTime();// 作成日time
							Long a = new Date(arg1.getDate()).getTime();
							return a.compareTo(b);
						}
					}
				});
			} else if (sortType == 100) {
				Collections.sort(netList, new Comparator<CommFolderStatusHDP>() {

					public int compare(CommFolderStatusHDP arg0,
							CommFolderStatusHDP arg1) {
						String a = Utility.toHankaku(arg0.getName());// 名前
						String b = Utility.toHankaku(arg1.getName());
						return a.compareToIgnoreCase(b);

					}
				});
			}// 名前順
			else if (sortType == 101) {
				Collections.sort(netList, new Comparator<CommFolderStatusHDP>() {
					public int compare(CommFolderStatusHDP arg0,
							CommFolderStatusHDP arg1) {
						String a = Utility.toHankaku(arg0.getName());// 名前
						String b = Utility.toHankaku(arg1.getName());
						return b.compareToIgnoreCase(a);

					}
				});
			}
			// Handed over through a field so dataList is only changed on the UI thread.
			accessedNetList = netList;
			m_notify_handler.post(run_procServerReadFinished_Refresh);
		} else {
			m_notify_handler.post(run_procServerReadError);
		}
	}

	/*****************************************************************
	 * binder更新して画面の再表示
	 */
	public void refreshDataAndView() {

		// Shows or reuses the shared progress dialog, then fetches on a new thread;
		// run_procServerReadFinished_Refresh or run_procServerReadError closes the dialog.
		if (m_dlgProg == null) {
			m_dlgProg = new ProgressDialog(BinderListActivity.this);
			m_dlgProg.setMessage(getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
			m_dlgProg.setCancelable(true);
			m_dlgProg
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							CommCoreSubUser.isCancelFlg = true;
							m_dlgProg = null;
						}
					});
			m_dlgProg.setButton(getString(ResouceValue.btnComCancel()),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							dialog.cancel();
						}
					});
			m_dlgProg.show();
		}

		Thread thread = new Thread() {
			public void run() {
				refreshData();
			}
		};
		thread.start();
	}

	/*********************************************************************** 
	 * 
	 * @param nameFinal
	 */
	public void renameBinder(final String nameFinal) {
		LayoutInflater factory = LayoutInflater.from(this);
		View inView = factory.inflate(R.layout.filenameinput, null);
		final TextView txtErrMsg = inView.findViewById(R.id.txtErrMsg);
		final EditText edtInput = inView.findViewById(R.id.edtInput);
		edtInput.setText(nameFinal);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.binder_title_rename_binder);
		dialogBuilder.setMessage(R.string.binder_rename_binder_enter_new_name);
		
		dialogBuilder.setView(inView);
		// The listeners set here do nothing. The real ones are attached after show through
		// getButton, so a press with invalid input leaves the dialog open instead of closing it
		// automatically.
		dialogBuilder.setPositiveButton(R.string.btn_com_conf,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialogBuilder.setNegativeButton(R.string.btn_com_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		final AlertDialog retDialog = dialogBuilder.create();
		retDialog.show();
		
		CommShowDialog.setAlertDialogSize(retDialog, 320);
 
		
		Button btnOK = retDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final String newInputText = edtInput.getText().toString();
				txtErrMsg.setText("");
				// Empty input and any name exactly equal, case-sensitively, to an existing binder
				// are rejected in the dialog. The unchanged original name is also in dataList, so
				// it is rejected too.
				if ("".equals(newInputText)) {
					txtErrMsg.setText(R.string.binder_rename_binder_enter_new_name);
					return;
				} else {
					for (int i = 0; i < dataList.size(); i++) {
						CommFolderStatusHDP info = dataList.get(i);
						if (info != null && info.getName() != null
								&& info.getName().equals(newInputText)) {
							txtErrMsg.setText(R.string.bindermemo_same_binder_error);
							return;
						}
					}
				} 
				retDialog.dismiss();
				
				// This progress dialog cannot be cancelled, unlike the one the network fetches
				// share.
				m_dlgProg = ProgressDialog.show(BinderListActivity.this,
						null,
						BinderListActivity.this.getString(R.string.proc_save),
						true, false);
				new Thread() {
					public void run() {
					
						netSubUser.renameBinder(newInputText, nameFinal);
						
						// Uiスレッドで実行
						m_notify_handler.post(run_procServerReadFinished_Renamed);
					}
				}.start();
			}
		});
		Button btnCancel = retDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				retDialog.dismiss();
			}
		});
		
	}

	/*********************************************************************** 
	 * 
	 * @param nameFinal
	 */
	public void showEditMenu(final String nameFinal) {
		// The numbers 17 and 9 tag the menu items; the click handler maps the clicked position
		// back to its tag through subMenus.
		final List<DialogItemBean> subMenus = new ArrayList<DialogItemBean>();
		subMenus.add(getSubItem(17, R.string.popMenu_rename));
		subMenus.add(getSubItem(9, R.string.log_delete));
		final DialogAdapter dlgAdapter = new DialogAdapter(this, subMenus);
		AlertDialog.Builder subMenu = new AlertDialog.Builder(this);
		
		subMenu.setTitle(nameFinal);
		subMenu.setAdapter(dlgAdapter,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the position in subMenus, so rename is 0 and delete is 1 in this order.
				final int index = subMenus.get(which).getIndex();
				if (index == 17) {
					renameBinder(nameFinal);
				} else if (index == 9) {
					canDeleteItem(nameFinal);
				}
			}
		});
		subMenu.create().show();
	}

	/******************************************************************
	 * 子選択肢を取得
	 * 
	 * @param subIndex
	 * @param resId
	 * @return
	 */
	private DialogItemBean getSubItem(int subIndex, int resId) {
		DialogItemBean subItem = new DialogItemBean();
		subItem.setIndex(subIndex);
		subItem.setItemName(getString(resId));
		return subItem;
	}

	/*******************************************************************
	 * 
	 * @param binderName
	 */
	public void deleteBinder(final String binderName) {
		if (m_dlgProg == null) {
			m_dlgProg = new ProgressDialog(BinderListActivity.this);
			m_dlgProg.setMessage(getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
			m_dlgProg.setCancelable(true);
			m_dlgProg
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							CommCoreSubUser.isCancelFlg = true;
							m_dlgProg = null;
						}
					});
			m_dlgProg.setButton(getString(ResouceValue.btnComCancel()),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							dialog.cancel();
						}
					});
			m_dlgProg.show();
		}

		Thread thread = new Thread() {
			public void run() {
				// Depth 3 reaches binder, then its subfolders, then the files inside those, which
				// are removed before the folders above them.
				deleteBinderFolder("/MEMOCAT/.MEMO./" + binderName, 3);
				m_notify_handler.post(run_procServerReadFinished_Delete);
			}
		};
		thread.start();
	}

	/**
	 * binderフォルダ削除
	 * 
	 * @param path
	 * @param n
	 */
	private void deleteBinderFolder(String path, int n) {
		// "/FOLDER" is 7 characters, so a child path such as "/FOLDER/a/b" becomes "/MEMOCAT/a/b"
		// before listing.
		if (path.indexOf("/FOLDER") == 0) {
			path = "/MEMOCAT" + path.substring(7);
		}
		CommResultInfo resultInfo = netSubUser.getFolderXML(path, 2);
		List<CommFolderStatusHDP> reList = resultInfo.getFileInfoList();
		// Only at n == 1 with a non-empty listing are the children deleted directly; otherwise
		// each child is handled recursively one level down. In both cases the path itself is
		// deleted last, after its contents.
		if (reList != null && reList.size() >= 1 && n == 1) {
			for (CommFolderStatusHDP info : reList) {
				netSubUser.delete(info.getResourceName(), true,
						"MEMOFILE");
			}
		} else if (reList != null) {
			for (CommFolderStatusHDP info : reList) {
				deleteBinderFolder(info.getResourceName(), n - 1);
			}
		}
		netSubUser.delete(path, true, "MEMOFILE");
	}

	/**
	 * 二回目の確認後、削除
	 * 
	 * @param name
	 */
	private void canDeleteItem(final String name) {

		// Deletion only starts after the second confirmation, when the dialog reports button 1.
		CommShowDialog dialog = new CommShowDialog(BinderListActivity.this);
		dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
			@Override
			public void OnClickListener(int buttonId) {
				if (buttonId == 1) {
					deleteBinder(name);
				}
				
			}

		});
		dialog.deleteDialog(name, CommShowDialog.VIEW_BINDER);
	}

	/*****************************************
	 * 
	 * @param searchKey
	 * @param dataList2
	 * @return
	 */
	public static List<CommFolderStatusHDP> getNewListBySearch(
			String searchKey, List<CommFolderStatusHDP> dataList2) {
		// A null list gives null. Otherwise the result holds the entries whose lower-cased names
		// contain the lower-cased key, in their original order: "wo" matches "Work" and
		// "homework". An empty key matches every entry.
		if (dataList2 == null) {
			return null;
		} else {
			String search = searchKey.toLowerCase();
			List<CommFolderStatusHDP> reList = new ArrayList<CommFolderStatusHDP>();
			List<CommFolderStatusHDP> newDataList = new ArrayList<CommFolderStatusHDP>(
					dataList2);
			for (CommFolderStatusHDP info : newDataList) {
				String name = info.getName().toLowerCase();
				if (name.indexOf(search) >= 0) {
					reList.add(info);
				}
			}
			return reList;
		}
	}

	/**
	 * Shared by goToBinder and refreshData for any result code other than 0 or 404. It closes the
	 * progress dialog and shows one fixed error message whatever the actual code was.
	 */
	public final Runnable run_procServerReadError = new Runnable() {
		public void run() {
			// Progressダイアログを消す
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			// エラーメッセージ表示
			Toast.makeText(BinderListActivity.this,
					R.string.error_bad_requst_400, Toast.LENGTH_LONG).show();
		}
	};

}
