/*
 * Shows the user's phonebook entries in a list and runs the view, call, mail, map, edit, add and
 * delete flows for them. getPhonebookList starts getPhonebookThread, which loads groups (only
 * while mPbGroupList is null) and then entries through CommCoreSubUser, filters and sorts them,
 * and posts run_procGetPhonebookThreadFinished so that setPbList fills PhoneBookAdapter on the
 * handler's thread. Editing runs editRecord or selectShareRangeDialog, then selectBusyoDialog,
 * then showPhoneBookEditDialog, whose image, save and delete work runs on worker threads that post
 * back through m_notify_handler. Those threads and their finish runnables share the fields result
 * and m_dlgProg, and the edit dialog keeps its session state in mPbInfo and mOpenMode until
 * dialogFinish clears the dialog, the temporary image file and the bitmap.
 */
package asia.proxure.keepdatatab.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.DialogItemBean;
import asia.proxure.keepdatatab.HandleService;
import asia.proxure.keepdatatab.LoginView;
import asia.proxure.keepdatatab.MyActionBar;
import asia.proxure.keepdatatab.calendar.ViewCloudFileList;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.Base64Coder;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.PhonebookGroupInfo;
import asia.proxure.shareserver.PhonebookInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.zalrotia.R;

/**
 * 電話帳一覧ViewGroup<br>
 * ・指定した一覧を表示する
 * 
 */
public class PbListView extends ListView {

	/** 共有設定 */
	private CommPreferences		mSharePrefs		= null;

	/** 電話帳一覧 */
	private List<PhonebookInfo>	mPbList			= null;

	/** 電話帳グループ一覧 */
	private List<PhonebookGroupInfo> mPbGroupList		= null;

	/** コンテキスト */
	private Context				mContext;

	/** 電話帳一覧アダプター */
	private PhoneBookAdapter	pbAdapter		= null;

	/** 通信中ダイアログ（共通のダイアログ、電話帳） */
	private ProgressDialog		m_dlgProg		= null;

	/** run_xxxFinishedの処理を行う為に必要な定義 */
	final Handler				m_notify_handler	= new Handler();

	/** 戻る処理の時に使うValue */
	private int					result			= 0;
	
	/**
	 * PbListViewで呼び出したActivityのOnSearchKeyButtonListenerを取得するメッソドの定義（初期化）
	 * 
	 */
	public interface OnPbSearchListener {
		/**
		 * Called by getPhonebookList after each load it starts or replaces with empty lists, but
		 * not when the network check fails.
		 */
		void OnSearchKeyInitListener();
	}
	
	/** PbListViewで呼び出したActivityのOnSearchKeyButtonListenerを参照 */
	private OnPbSearchListener pbSearchListener = null;
	
	/**
	 * 電話帳一覧アイテムのドロップダウンメニューの呼び出し
	 * 
	 */
	public interface OnMenuClickListener {
		/**
		 * Invoked from a row's drop-menu area with that row's adapter position; setPbList installs
		 * the implementation that builds and shows the popup menu.
		 */
		void onMenuClickListener(View v, int position);
	}

	/**
	 * スレッドが終わった後のメッセージ出力と結果処理
	 * 
	 */
	final Runnable run_procGetPhonebookThreadFinished = new Runnable() {
		// Runs on the thread that created m_notify_handler, after getPhonebookThread has set
		// result and, on success, replaced mPbList.
		public void run() {

			// The list is handed to setPbList only on success; on failure the adapter keeps its
			// previous data and only the error toast below is shown.
			if (result == 0) {
				// セット
				setPbList(mPbList);
			}

			// Progress dialogs are shared through m_dlgProg, so each finish runnable dismisses it
			// and sets it to null so the next request can open a new one.
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			CommShowDialog dialog = new CommShowDialog(mContext);
			dialog.comErrorToast(result);
		}
	};
	
	/**
	 * Built once per edit session by showPhoneBookEditDialog and set back to null by dialogFinish,
	 * so a non-null value means an edit dialog is currently open.
	 */
	private AlertDialog						pbEditDialog = null;
	/**
	 * Dialog mode: 0 for a new entry, 2 for the user's own entry, 3 for another user's entry with
	 * edit permission, and 4 for read-only; value 1 is only ever converted to 0 in
	 * selectBusyoDialog.
	 */
	private int								mOpenMode = 0;
	private PhonebookInfo					mPbInfo;
	/**
	 * Set by the callback in selectBusyoDialog before the edit dialog opens; spBusyo1 positions
	 * index into it.
	 */
	private List<CommFolderStatusHDP>		mBusyoList = null;
	/**
	 * The groups currently listed in spGroup, in spinner order; the spinner has one extra trailing
	 * slot that has no entry here.
	 */
	private List<PhonebookGroupInfo>		mCurrentPbgList = null;
	private Button dlgBtnSave, dlgBtnDelete, dlgBtnCancel;
	private ImageView						mImageView = null;
	private Bitmap							mPbImage = null;
	/**
	 * Set by the PbImageActivity result listener; isValueChanged reports a change whenever it is
	 * true.
	 */
	private boolean							isImageChanged = false;
	/**
	 * True while mPbImage is the built-in card image, in which case saveRecord sends an empty
	 * image string.
	 */
	private boolean							isDefaultImage = false;
	/**
	 * Group spinner position recorded on the first range selection event of a session; -1 means it
	 * has not been recorded yet.
	 */
	private int								initGroupIndex = -1;
	private int								initBusyo1Index = 0;
	private boolean							initCheckEdit = true;

	private EditText etLastName, etFirstName, etReading;
	private EditText etNumber1, etNumber2, etNumber3;
	private EditText etMail1, etMail2, etMail3;
	private EditText etZip, etAddress;
	private EditText etCompany, etOrganize, etPosition;
	private EditText etUrl, etMemo;
	private Spinner spGroup, spShareRange, spBusyo1;
	private CheckBox cbPermission;
	
	/**
	 * 電話帳編集ダイアログでのコントロールのタッチリスナー
	 * 
	 */
	private OnTouchListener editTouchListener = new View.OnTouchListener() {

		// The editors are made unfocusable in findViewById and become focusable only on the first
		// touch-down, so a field takes focus only after the user touches it.
		public boolean onTouch(View etView, MotionEvent event) {
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				etView.setFocusable(true);
				etView.setFocusableInTouchMode(true);
			}
			// Returning false leaves the event unconsumed, so the EditText still handles the touch
			// normally.
			return false;
		}
	};
	
	/**
	 * 電話帳名片スレッド
	 * 
	 * */
	private class GetPbImageThread extends Thread {

		/**
		 * Fetches the single entry mPbInfo by key, writes its decoded image to the app-private
		 * file pbImage.png, and then posts run_GetPbImageFinished, which reads that file.
		 */
		@Override
		public void run() {

			FileOutputStream fos = null;
			// result is shared with the other worker threads and the finish runnables, so it is
			// reset before this request.
			result = 0;

			CommCoreSubUser netSubUser = new CommCoreSubUser(mContext);
			List<PhonebookInfo> pbImage = netSubUser.getPhonebook(mPbInfo.getKeyID());
			// The server layer reports errors as a one-element list whose element carries a
			// non-zero error code; code 404 is treated as "no image", and every other code ends
			// the thread with that code.
			if (pbImage.size()==1) {
				int errCode = pbImage.get(0).getErrorCode();
				if (errCode!=0) {
					if (errCode != 404) {
						result = errCode;
						m_notify_handler.post(run_GetPbImageFinished);
						return;
					}
					else
						pbImage.clear();
				}
			}
			
			if (pbImage.size()>0) {
				try {

					fos = mContext.openFileOutput("pbImage.png", Context.MODE_PRIVATE);
					// Line breaks are removed so that only the Base64 text reaches
					// Base64Coder.decode.
					String strImage = pbImage.get(0).getImage().replace("\r\n", "").replace("\n", "");
					byte[] pbImageByte = Base64Coder.decode(strImage);
					fos.write(pbImageByte);
				
				}
				catch (Exception e) {
					;
				}
				finally {
					try {
						fos.close();
					}
					catch (IOException ee) {
						;
					}
				}
			}
			m_notify_handler.post(run_GetPbImageFinished);

		}
	}
	
	/**
	 * 電話帳追加・更新スレッド
	 * 
	 * */
	private class PbAddThread extends Thread {
		/**
		 * Adds or updates mPbInfo; the flag is false only for mode 0, so every other mode sends an
		 * update.
		 */
		@Override
		public void run() {
			CommCoreSubUser netSubUser = new CommCoreSubUser(mContext);
			result = netSubUser.addPhoneBook(mPbInfo, mOpenMode!=0);
			
			m_notify_handler.post(run_procAddPbFinished);
		}
	}

	/**
	 * 画像取得終了後にUIに結果処理を書き込まれる
	 * 
	 */
	final Runnable run_GetPbImageFinished = new Runnable() {

		// On success setImageBitmap loads pbImage.png or falls back to the default card; on code
		// 401 the edit dialog is closed before the error toast, and any other code leaves it open.
		public void run() {

			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			if (result == 0)
				setImageBitmap();
			else {
				if (result == 401) {
					dialogFinish();
				}
				CommShowDialog dialog = new CommShowDialog(mContext);
				dialog.comErrorToast(result);
			}
		}
	};
	
	/**
	 * 電話帳追加・更新終わった後、UIに書き込まれる
	 * 
	 * */
	final Runnable run_procAddPbFinished = new Runnable() {
		// On success the edit session is closed and the whole list is fetched again, so the saved
		// entry appears in its sorted place.
		public void run() {

			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			if (result == 0) {
				dialogFinish();

				getPhonebookList();
				
			} else {
				if (result == 401) {
					dialogFinish();
				}
				CommShowDialog dialog = new CommShowDialog(mContext);
				dialog.comErrorToast(result);
			}
		}
	};
	
	/**
	 * 電話帳削除・内部変数
	 */
	private PhonebookInfo					delPbItem = null;
	
	/**
	 * 電話帳削除・スレッド
	 */
	private class PhonebookDeleteThread extends Thread {
		// 電話帳を削除
		@Override
		public void run() {
			// delPbItem is set by deletePhoneBook before this thread starts; the deletion is made
			// by key with the fixed type string "PHONEBOOK".
			CommCoreSubUser netSubUser = new CommCoreSubUser(mContext);
			result = netSubUser.deletePhoneBook(delPbItem.getKeyID(), "PHONEBOOK");
			
			m_notify_handler.post(run_procDeletePbFinished);
		}
	}
	
	/**
	 * 電話帳削除・UI更新
	 */
	final Runnable run_procDeletePbFinished = new Runnable() {
		// Same handling as the save result: on success close any open edit dialog and reload the
		// list; on 401 close it and show the error.
		public void run() {

			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			if (result == 0) {
				dialogFinish();

				getPhonebookList();
				
			} else {
				if (result == 401) {
					dialogFinish();
				}
				CommShowDialog dialog = new CommShowDialog(mContext);
				dialog.comErrorToast(result);
			}
		}
	};
	
	/**
	 * コンストラクター
	 * 
	 * @param context コンテキスト
	 * @param attrs LAYOUT属性
	 */
	public PbListView(Context context, AttributeSet attrs) {
		// Handler fields are created during construction, so the finish runnables run on the
		// thread that builds this view.
		super(context, attrs);

		mContext = context;

		// 共有設定インスタンス
		mSharePrefs = new CommPreferences(mContext);
		
		// Lets focusable children in a row, such as the drop-menu area, receive their own clicks
		// alongside the list's item clicks.
		setItemsCanFocus(true);
	}

	/**
	 * 電話帳一覧を取得
	 * 
	 * @return List&lt;PhonebookInfo&gt;...電話帳一覧
	 */
	public List<PhonebookInfo> getPbList() {
		// Returns the same list object the adapter displays, or null before the first successful
		// load.
		return mPbList;
	}
	
	/**
	 * 電話帳グループ一覧を外部から設定
	 * 
	 * @param pbGroupList
	 */
	public void setPbGroupList(List<PhonebookGroupInfo> pbGroupList) {
		// A non-null group list makes getPhonebookThread skip its group fetch and use this list as
		// it is.
		mPbGroupList = pbGroupList;
	}

	/**
	 * 電話帳一覧指定リスナーの設定<br>
	 * 内部インターフェイス「OnPbSearchListener」を外部から設定する
	 * 
	 * @param listener 電話帳一覧指定リスナー
	 */
	public void setOnPbSearchListener(OnPbSearchListener listener) {
		this.pbSearchListener = listener;
	}
	
	/**
	 * 電話帳一覧を取得
	 */
	private void getPhonebookList() {
		// Without a network only the network dialog is shown: no fetch runs and the search
		// listener is not called.
		if (!CommShowDialog.isNetworkConnected(mContext)) {
			CommShowDialog.netWorkDialog(mContext);

		} else {
			// When the phonebook function is disabled, no thread runs; empty lists are shown at
			// once, and because their size is 0, setPbList does not loop back into this method.
			if (!mSharePrefs.isFuncDisable(mSharePrefs.getFuncPBookAndGroup())) {
				if (m_dlgProg == null)
					m_dlgProg = CommShowDialog.showProgDialog(mContext);

				(new getPhonebookThread()).start();

			} else {
				mPbGroupList = new ArrayList<PhonebookGroupInfo>();
				mPbList = new ArrayList<PhonebookInfo>();
				setPbList(mPbList);
			}
			
			if (this.pbSearchListener != null) {
				// Activityで検索KeyButtonイベントの初期を行う
				pbSearchListener.OnSearchKeyInitListener();
			}
		}
	}
	
	/**
	 * 取得した電話帳一覧をリストにセットする
	 * 
	 * @param dispPbList 電話帳一覧
	 */
	public void setPbList(List<PhonebookInfo> dispPbList) {

		// A null list, or a one-element list carrying an error code, makes this method start a
		// fresh fetch instead of displaying it, so callers can trigger the first load with
		// setPbList(null).
		if (dispPbList == null) {
			getPhonebookList();
			return;
		} else if (dispPbList.size() == 1 && dispPbList.get(0).getErrorCode() != 0) {
			getPhonebookList();
			return;
		}

		// After the first call the adapter only swaps its list and redraws, so the listeners below
		// are installed once.
		if (getAdapter() != null && pbAdapter != null) {
			pbAdapter.setPbList(dispPbList);
			pbAdapter.notifyDataSetChanged();

		} else {
			// ArrayAdapter生成
			pbAdapter = new PhoneBookAdapter(mContext, dispPbList);

			// アイテムの短押しリスナ
			this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// A plain row tap goes straight to editRecord, which picks edit, other-user
					// edit or read-only mode from the entry.
					editRecord(pbAdapter.getItem(position));
				}
			});
			
			// ドロップダウンメニューのリスナ
			pbAdapter.setMenuClickListener(new OnMenuClickListener() {
				@Override
				public void onMenuClickListener(View v, int position) {	// 位置を指定してメニューを呼び出す
					// The entry and its menu are captured when the popup opens, so later list
					// reloads do not change what a selection acts on.
					final PhonebookInfo pbInfo = pbAdapter.getItem(position);
					final List<DialogItemBean> menuItems = loadMenuList(pbInfo);
					
					MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(mContext,v);
					popup.setmMenuItems(menuItems);
					popup.showPopupView(150,(float) 16.0);
					popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {
						public void onSelection(int positon, long id) {
							// Menu rows differ by entry, so the action is chosen by the item's
							// index, not its row; for an entry that has only a URL and is not the
							// user's own, the rows are indices [16, 0], so row 0 opens the web
							// page.
							switch(menuItems.get(positon).getIndex()) {
							case 0:	// 電話帳の編集
								editRecord(pbInfo);
								break;
							case 2: // 電話帳の削除
								deletePhoneBook(pbInfo);
								break;
							case 5: // メール
								sendMail(pbInfo);
								break;
							case 14: // 通話
								startCall(pbInfo);
								break;
							case 15: // 地図表示
								setupWebView(pbInfo);
								break;
							case 16: // HPページ
								
								// Failures in parsing the URL or launching a viewer (for example,
								// when no app handles it) are caught and reported with a toast.
								Uri uri = Uri.parse(pbInfo.getUrl());
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW,uri);
									mContext.startActivity(intent);
								} catch (Exception e) {
									Toast.makeText(mContext, ResouceValue.pbUrlError(mContext), Toast.LENGTH_SHORT).show();
								}

								break;
							}
						}
					});
					
				}
			});

			setAdapter(pbAdapter);
		}
	}

	// ドロップダウンメニュー一覧を取得
	private List<DialogItemBean> loadMenuList(PhonebookInfo pbItem) { 
		// Builds the popup rows in a fixed order: call, mail, map, web page, then edit or display,
		// then delete. Each index matches a case in the selection switch in setPbList.
		List<DialogItemBean> menuList = new ArrayList<DialogItemBean>();
		
		List<String> pbNumbers = new ArrayList<String>();
		int numberCnt = getPhoneNumbers(pbItem, pbNumbers);

		// 電話番号があり、IP-PHONEが有効の条件
		if (numberCnt > 0 && AppCommon.dispIpPhone()) {
			// Call is offered only when at least one number is non-empty and
			// AppCommon.dispIpPhone() allows it.
			DialogItemBean menuItem = new DialogItemBean();
			menuItem.setIndex(14);
			menuItem.setItemName(ResouceValue.popMenuCall(mContext));
			menuList.add(menuItem);
		}
		List<String> addresses = new ArrayList<String>();
		int addressesCnt = getMailAddresses(pbItem, addresses);
		if (addressesCnt > 0) {
			DialogItemBean menuItem = new DialogItemBean();
			menuItem.setIndex(5);
			menuItem.setItemName(ResouceValue.popMenuMail(mContext, true));
			menuList.add(menuItem);
		}
		// The map row also needs AppCommon.dispPbMaps() to allow it.
		if (!"".equals(pbItem.getAddress()) && AppCommon.dispPbMaps()) {
			DialogItemBean menuItem = new DialogItemBean();
			menuItem.setIndex(15);
			menuItem.setItemName(ResouceValue.popMenuMapDisp(mContext));
			menuList.add(menuItem);
		}
		if (!"".equals(pbItem.getUrl())) {
			DialogItemBean menuItem = new DialogItemBean();
			menuItem.setIndex(16);
			menuItem.setItemName(ResouceValue.popMenuHpDisp(mContext));
			menuList.add(menuItem);
		}
		// Owners get edit and delete; other users get a single index-0 row labelled edit or
		// display by permission, and editRecord then decides the real mode.
		if (pbItem.isowner()) {	// 「編集・表示」他人は「表示」
			DialogItemBean menuItem = new DialogItemBean();
			menuItem.setIndex(0);
			menuItem.setItemName(ResouceValue.popMenuEdit(mContext, false));
			menuList.add(menuItem);
			
			DialogItemBean menuItem1 = new DialogItemBean();
			menuItem1.setIndex(2);
			menuItem1.setItemName(ResouceValue.popMenuDelete(mContext));
			menuList.add(menuItem1); 
			
		} else {
			DialogItemBean menuItem = new DialogItemBean();
			menuItem.setIndex(0);
			if (pbItem.isEditPermission())
				menuItem.setItemName(ResouceValue.popMenuEdit(mContext, false));
			else
				menuItem.setItemName(ResouceValue.popMenuDisplay(mContext, false));
			menuList.add(menuItem);
		}

		return menuList;
	}
	
	/**
	 * 通話を開始する
	 * 
	 * @param pbItem
	 */
	private void startCall(final PhonebookInfo pbItem) {
		// The dialog lists the entry's non-empty numbers in the order 1, 2, 3, so the tapped
		// position indexes the same list.
		final List<String> numbers = new ArrayList<String>();
		getPhoneNumbers(pbItem, numbers);
		
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);
		dlgBuilder.setTitle(pbItem.getFullName());

		String[] str_items = new String[numbers.size()];
		for (int i = 0; i < numbers.size(); i++)
			str_items[i] = numbers.get(i);

		// ダイアログの項目をセット
		dlgBuilder.setItems(str_items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The call screen opens only when the phone state is NOCALL or ONHOLD; in any
				// other state the tap does nothing.
				if (HandleService.getPPSdk().getPhoneState() == PrimusPhoneSdk.PhoneState.NOCALL
						|| HandleService.getPPSdk().getPhoneState() == PrimusPhoneSdk.PhoneState.ONHOLD) {
					Intent intent = new Intent(mContext, PbIncomingActivity.class);
					// The chosen number is put in phoneNumber1 while the item is passed to the
					// call screen, and the item's own number is restored afterwards.
					String orgNumber1 = pbItem.getPhoneNumber1();
					pbItem.setPhoneNumber1(numbers.get(which));
					try {
						intent.putExtra("PB_DATA", pbItem);
						mContext.startActivity(intent);
					} finally {
						pbItem.setPhoneNumber1(orgNumber1);
					}
				}
			}
		});
		dlgBuilder.setNegativeButton(ResouceValue.btnComTorikesi(), null);
		dlgBuilder.create().show();
	}
	
	/**
	 * 「編集・表示」
	 * 
	 * @param pbItem
	 */
	private void editRecord(PhonebookInfo pbItem) {
		// A disabled phonebook function forces read-only mode 4 for every entry; otherwise owner
		// gives 2, edit permission gives 3, and anything else gives 4. Mode 0 never arises here,
		// so selectShareRangeDialog always goes on to the busyo load.
		int openMode = 4;
		
		if (mSharePrefs.isFuncDisable(mSharePrefs.getFuncPBookAndGroup()))
			openMode = 4;
		else if (pbItem.isowner()) {	// 「編集・表示」
			openMode = 2;
			
		} else if (pbItem.isEditPermission()) {
			openMode = 3;
			
		} else {	// 「表示」
			openMode = 4;
		}
		selectShareRangeDialog(openMode, pbItem);
	}
	
	// 場所・住所
	private void setupWebView(PhonebookInfo pbItem) {
		if (!CommShowDialog.isNetworkConnected(mContext)) {
			CommShowDialog.netWorkDialog(mContext);

		} else {
			// The WebView is never added to a layout; it only runs the bundled asset page with
			// JavaScript on, and exposes the interface below to that page under the name
			// "android".
			WebView webView = new WebView(mContext);

			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient());

			webView.addJavascriptInterface(new JavaScriptInterface(pbItem.getAddress()), "android");

			webView.loadUrl(MAP_URL);
		}
	}

	private static final String MAP_URL = "file:///android_asset/address.html";

	/**
	 * Bridge object for the map page: getAddress supplies the entry's address, and runOnAndroid
	 * receives the lookup result.
	 */
	final class JavaScriptInterface {
		private double	mLatitude	= 0.00;
		private double	mLongitude	= 0.00;
		private String	mAddress	= "";

		JavaScriptInterface(String address) {
			mAddress = address;
		}

		public String getAddress() {
			return mAddress;
		}

		/**
		 * The call is moved onto the handler's thread before any Intent is started or any toast is
		 * shown.
		 */
		public void runOnAndroid(final String result) {
			m_notify_handler.post(new Runnable() {
				public void run() {
					// The result is parsed as fields separated by colons; "GPS:35.5:139.5" gives
					// latitude 35.5 and longitude 139.5, and any first field other than "GPS"
					// counts as an error.
					String[] strs = result.split(":");
					boolean isApiError = false;

					if (strs.length > 0) {
						if ("GPS".equals(strs[0])) {
							mLatitude = Double.valueOf(strs[1]);
							mLongitude = Double.valueOf(strs[2]);
						} else
							isApiError = true;
					} else
						isApiError = true;

					openMapApp(mLatitude, mLongitude, isApiError);
				}
			});
		}

		// 地図アプリを開く
		private void openMapApp(double latitude, double longitude, boolean isApiError) {
			// On success the map app is asked to show "geo:0,0?q=lat,lng"; on error it opens
			// without a query, and a toast names the address that could not be found.
			String url = "";

			if (!isApiError)
				url = "geo:0,0?q=" + latitude + "," + longitude;
			else
				url = "geo:0,0?";

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mContext.startActivity(intent);

			if (isApiError) {
				Toast.makeText(mContext, ResouceValue.addressNotFound(mContext, mAddress), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 「メール」
	 * 
	 * @param pbItem
	 */
	private void sendMail(final PhonebookInfo pbItem) {
		// Entries with no mail address show nothing; otherwise the tapped address is put into a
		// SENDTO mailto: intent with a fixed subject and passed through an app chooser.
		if (!CommShowDialog.isNetworkConnected(mContext)) {
			CommShowDialog.netWorkDialog(mContext);

		} else {
			final List<String> addresses = new ArrayList<String>();
			int addressesCnt = getMailAddresses(pbItem, addresses);
			if (addressesCnt > 0) {
				String[] str_items = new String[addresses.size()];
				for (int i = 0; i < addresses.size(); i++)
					str_items[i] = addresses.get(i);

				new AlertDialog.Builder(mContext).setTitle(pbItem.getFullName()).setItems(str_items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_SENDTO);
						intent.putExtra(Intent.EXTRA_EMAIL, new String[] { addresses.get(which) });
						intent.putExtra(Intent.EXTRA_SUBJECT, "Send mail");
						intent.setType("message/rfc822");
						intent.setData(Uri.parse("mailto:"));
						mContext.startActivity(Intent.createChooser(intent, ResouceValue.selectAppTitle(mContext, true)));
					}
				}).show();
			}
		}
	}

	/**
	 * 電話帳の電話番号を取得する
	 * 
	 * @param pbItem
	 * @param number List型　リターン引数
	 * 
	 * @return 電話番号の件数
	 * 
	 */
	private int getPhoneNumbers(PhonebookInfo pbItem, List<String> number) {
		// Appends each non-empty number to the caller's list in the order 1, 2, 3 and returns how
		// many it appended; an entry with numbers only in slots 1 and 3 yields a list of 2 items
		// and returns 2.
		int cnt = 0;
		if (!pbItem.getPhoneNumber1().equals("")) {
			number.add(pbItem.getPhoneNumber1());
			cnt++;
		}
		if (!pbItem.getPhoneNumber2().equals("")) {
			number.add(pbItem.getPhoneNumber2());
			cnt++;
		}
		if (!pbItem.getPhoneNumber3().equals("")) {
			number.add(pbItem.getPhoneNumber3());
			cnt++;
		}
		return cnt;
	}

	/**
	 * 電話帳のメールアドレスを取得する
	 * 
	 * @param pbItem
	 * @param address List型　リターン引数
	 * 
	 * @return メールアドレスの件数
	 * 
	 */
	private int getMailAddresses(PhonebookInfo pbItem, List<String> address) {
		// Same scheme as getPhoneNumbers, applied to the three mail address fields.
		int cnt = 0;
		if (!pbItem.getMailAddress1().equals("")) {
			address.add(pbItem.getMailAddress1());
			cnt++;
		}
		if (!pbItem.getMailAddress2().equals("")) {
			address.add(pbItem.getMailAddress2());
			cnt++;
		}
		if (!pbItem.getMailAddress3().equals("")) {
			address.add(pbItem.getMailAddress3());
			cnt++;
		}
		return cnt;
	}

	/**
	 * 「電話帳」一覧取得スレッド
	 * 
	 */
	private class getPhonebookThread extends Thread {
		/**
		 * Loads groups only while mPbGroupList is null, then always loads all entries, filters and
		 * sorts them, and posts the finish runnable with result set.
		 */
		@Override
		public void run() {

			result = 0;

			CommCoreSubUser netSubUser = new CommCoreSubUser(mContext);
			
			if (mPbGroupList == null) {
				// 「電話帳グループ」一覧を取得
				mPbGroupList = netSubUser.getPhonebookGroup();

				// A non-404 error resets the group list to null so that the next load fetches it
				// again; a 404 leaves an empty list that is kept.
				if (mPbGroupList.size() == 1) {
					int errCode = mPbGroupList.get(0).getErrorCode();
					if (errCode != 0) {
						if (errCode != 404){
							mPbGroupList = null;
							result = errCode;
							m_notify_handler.post(run_procGetPhonebookThreadFinished);
							return;
						}
						else 
							mPbGroupList.clear();
					}
				}

				// When isFuncDisable reports the trial function disabled, groups with share range
				// "1" are removed; the same filter is applied to entries below.
				if (mSharePrefs.isFuncDisable(mSharePrefs.getFuncTrial())) {
					List<PhonebookGroupInfo> pbgList = new ArrayList<PhonebookGroupInfo>();
					for (PhonebookGroupInfo pbgInfo : mPbGroupList) {
						if (!"1".equals(pbgInfo.getShareRange()))
							pbgList.add(pbgInfo);
					}
					mPbGroupList = pbgList;
				}
			}

			// result is reset again so that the entry fetch starts from success whatever the group
			// step left.
			result = 0;
			// The empty key requests all entries, whereas GetPbImageThread passes one entry's key.
			mPbList = netSubUser.getPhonebook("");

			if (mPbList.size() == 1) {
				int errCode = mPbList.get(0).getErrorCode();
				if (errCode != 0) {
					if (errCode!=404) {
						result = errCode;
						m_notify_handler.post(run_procGetPhonebookThreadFinished);
						return;
					}
					else
						mPbList.clear();
				}
			}
			
			if (mSharePrefs.isFuncDisable(mSharePrefs.getFuncTrial())) {
				List<PhonebookInfo> pbList = new ArrayList<PhonebookInfo>();
				for (PhonebookInfo pbInfo : mPbList) {
					if (!"1".equals(pbInfo.getShareRange()))
						pbList.add(pbInfo);
				}
				mPbList = pbList;
			}

			// カナ順のソート処理
			Collections.sort(mPbList, new Comparator<PhonebookInfo>() {
				@Override
				public int compare(PhonebookInfo pb1, PhonebookInfo pb2) {
					return pb1.getNameKana().compareTo(pb2.getNameKana());
				}
			});

			m_notify_handler.post(run_procGetPhonebookThreadFinished);
		}
	}

	/**
	 * 「電話帳」一覧のAdapterクラス
	 * 
	 */
	private class PhoneBookAdapter extends BaseAdapter {

		/**
		 * Holds the same list object as mPbList after setPbList, so getCount and getItem follow
		 * whatever list was last set.
		 */
		private List<PhonebookInfo>	listItems;
		private LayoutInflater	inflater;

		private OnMenuClickListener	mMenuClickListener;
		
		/**
		 * 電話帳一覧アイテムのドロップダウンメニューリスナーを設定
		 * 
		 */
		public void setMenuClickListener(OnMenuClickListener listener) {
			mMenuClickListener = listener;
		}

		/**
		 * 電話帳一覧
		 * 
		 */
		public void setPbList(List<PhonebookInfo> pbList) {
			listItems = pbList;
		}

		public PhoneBookAdapter(Context context, List<PhonebookInfo> pbList) {
			this.listItems = pbList;

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Rows are recycled through convertView, so every field and listener below is set again on
		 * each bind.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// レイアウト生成
			if (convertView == null)
				convertView = inflater.inflate(R.layout.list_noicon_row, null);

			PhonebookInfo pbItem = getItem(position);

			FrameLayout fl = (FrameLayout) convertView.findViewById(R.id.flIcon);
			fl.setVisibility(FrameLayout.GONE);

			TextView tv = (TextView) convertView.findViewById(R.id.toptext);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setText(pbItem.getFullName());

			tv = (TextView) convertView.findViewById(R.id.bottomtext);

			// Shows the first non-empty number from slots 1, 2 and 3; with slot 1 empty and slot 2
			// set, slot 2 is shown, and with all three empty the text is empty.
			String telNumber = pbItem.getPhoneNumber1();
			if ("".equals(telNumber))
				telNumber = pbItem.getPhoneNumber2();
			if ("".equals(telNumber))
				telNumber = pbItem.getPhoneNumber3();
			tv.setText(telNumber);

			// アイコンを表示
			ImageView image = (ImageView) convertView.findViewById(R.id.canEdit);
			if (image != null) {
				image.setVisibility(LinearLayout.VISIBLE);
				image.setImageResource(getIconResId(pbItem));
			}
			
			// ドロップダウンメニューのリスナ
			LinearLayout llDropMenu = (LinearLayout) convertView.findViewById(R.id.llDropMenu);
			ImageView ivDropMenu = (ImageView) convertView.findViewById(R.id.ivDropMenu);
			ivDropMenu.setVisibility(ImageView.VISIBLE);
			// The click listener is replaced on each bind so that a recycled row reports its
			// current position.
			llDropMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mMenuClickListener != null)
						mMenuClickListener.onMenuClickListener(v, position);
				}
			});

			return convertView;
		}

		@Override
		public int getCount() {
			return this.listItems.size();
		}

		@Override
		public PhonebookInfo getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * アイコンを共有範囲と作成者情報により判断
		 * 
		 * @param item
		 * 
		 * @return アイコンのリソースID
		 */
		private int getIconResId(PhonebookInfo item) {
			// Owner with share range "0" gets green; any other owned entry gets green-yellow or
			// green-red by edit permission; entries of other users get yellow or red by edit
			// permission, whatever their range.
			int resId = 0;

			if ("0".equals(item.getShareRange()) && item.isowner()) // 黄緑丸 :　個人
				resId = R.drawable.ic_green;
			else if (item.isowner()) {// 緑丸 : 部所・企業で自分作成
				if (item.isEditPermission()) // 緑黄丸 : 他人編集許可
					resId = R.drawable.ic_green_yellow;
				else
					// 緑赤丸 : 他人編集不許可
					resId = R.drawable.ic_green_red;
			} else {
				if (item.isEditPermission()) // 黄丸 : 他人が作成・他人に編集許可
					resId = R.drawable.ic_yellow;
				else
					// 赤丸 : 他人が作成・他人に編集不許可
					resId = R.drawable.ic_red;
			}
			return resId;
		}
	}
	
	/**
	 * 共有範囲スピナーのコントロール座標をインデックス用に
	 * 
	 * @param selectedIndex スピナーの違い座標
	 * 
	 * @return String　インデックス用の共有範囲コードで返す
	 * 
	 */
	private String getShareRangeByIndex(int selectedIndex) {
		
		// Spinner position normally equals the share range code ("0", "1", "2"). When the trial
		// function is disabled the spinner has only two items, so position 1 maps to "2": position
		// 0 gives "0", and position 1 gives "2" instead of "1".
		String shareRange = String.valueOf(selectedIndex);
		
		if (mSharePrefs.isFuncDisable(mSharePrefs.getFuncTrial()) && selectedIndex==1)
			shareRange = "2";
		
		return shareRange;
	}
	
	/**
	 * 共有範囲選択画面を表示する<br>
	 * 起動条件：選択画面からの起動、但openModeが1の時条件不要
	 * 
	 * @param openMode 通常0、新規電話帳追加１
	 * @param pbItem 電話帳情報
	 */
	public void selectShareRangeDialog(final int openMode, final PhonebookInfo pbItem) {

		// Entry point for the edit flow, also used by callers outside this class; the range choice
		// is asked only for mode 0, and every other mode goes straight to the busyo load.
		if (!CommShowDialog.isNetworkConnected(mContext))
			CommShowDialog.netWorkDialog(mContext);
		else {
			if (openMode != 0) {
				selectBusyoDialog(openMode, pbItem);
				
			} else {
				String[] shareRanges;
				if (mSharePrefs.isFuncDisable(mSharePrefs.getFuncTrial()))
					shareRanges = new String[]{mContext.getString(R.string.share_range_personal)
										, mContext.getString(R.string.share_range_kigyou)};
				else
					shareRanges = new String[]{mContext.getString(R.string.share_range_personal)
										, mContext.getString(R.string.select_busyo_and_below)
										, mContext.getString(R.string.share_range_kigyou)};

				AlertDialog.Builder dlgBld = new AlertDialog.Builder(mContext);
				dlgBld.setTitle(R.string.select_share_range_title);
				// The stored share range code is used directly as the initially checked position.
				dlgBld.setSingleChoiceItems(shareRanges, Integer.valueOf(pbItem.getShareRange()), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Range "1" needs a busyo choice first; any other range opens the edit
						// dialog directly. The choice is written into pbItem before either path
						// runs.
						String shareRange = getShareRangeByIndex(which);
						
						pbItem.setShareRange(shareRange);
						if ("1".equals(shareRange))
							selectBusyoDialog(openMode, pbItem);
						else
							showPhoneBookEditDialog(openMode, pbItem);
						
						dialog.dismiss();
					}
				});
				dlgBld.create().show();
			}
		}
	}
	
	/**
	 * 部所ダイアログを表示する
	 * 
	 * @param openMode 通常0、新規電話帳追加１
	 * @param pbItem 編集の電話帳情報
	 */
	private void selectBusyoDialog(final int openMode, final PhonebookInfo pbItem) {
		
		// The busyo list is always fetched asynchronously, so mBusyoList is refreshed before every
		// edit dialog opens.
		final ViewCloudFileList cloudFile = new ViewCloudFileList(mContext);
		cloudFile.getBusyoList();
		cloudFile.setThreadEndListener(new ViewCloudFileList.OnThreadEndListener() {
			
			// The result-only callback is left empty; all handling is in the variant that also
			// receives the list.
			@Override
			public void onThreadEndListener(int resultCode) {
				
			}

			@Override
			public void onThreadEndListener(int result, final List<CommFolderStatusHDP> busyoList) {
				// Code 401 signs the user out through LoginView.doSignOut instead of opening any
				// dialog.
				if (result == 401)
					LoginView.doSignOut(mContext, 2);
				else {
					mBusyoList = busyoList;
					// Modes other than 0 open the edit dialog right away, with mode 1 passed on as
					// 0 so it behaves as a new entry.
					if (openMode != 0)
						showPhoneBookEditDialog(openMode==1?0:openMode, pbItem);
					else {						
						// An empty busyo list ends the flow for a new entry without showing any
						// dialog.
						if (busyoList.size()==0) return;
						
						String[] busyos = new String[busyoList.size()];
						// Preselects the busyo whose folder id matches the entry's shareTarget1,
						// or position 0 if none matches.
						int ckId = 0;
						for (int i=0; i<busyoList.size(); i++) {
							busyos[i] = busyoList.get(i).getName();
							
							if (pbItem != null)
								if (busyoList.get(i).getFolderId().equals(pbItem.getShareTarget1())) ckId = i;
						}
						
						AlertDialog.Builder dlgBld = new AlertDialog.Builder(mContext);
						dlgBld.setTitle(R.string.select_busyo_title);
						dlgBld.setSingleChoiceItems(busyos, ckId, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								pbItem.setShareTarget1(busyoList.get(which).getFolderId());
								showPhoneBookEditDialog(openMode, pbItem);
								
								dialog.dismiss();
							}
						});
						dlgBld.create().show();
					}
				}
				
			}
			
		});
	}

	/**
	 * 電話帳グループ一覧を、共有範囲条件に従って新しい一覧を作成
	 * 
	 * @param shareRange 共有範囲
	 * @param pbgList 　元の電話帳グループ一覧
	 * 
	 * @return List PhonebookGroupInfo　共有範囲に従って電話帳グループ一覧
	 */
	private List<PhonebookGroupInfo> getPbgListbyRange(String shareRange, List<PhonebookGroupInfo> pbgList) {
		// Reads the field mPbGroupList, which every caller also passes as pbgList, and keeps the
		// groups whose share range equals shareRange; a null group list yields an empty result.
		List<PhonebookGroupInfo> pbgListInRange = new ArrayList<PhonebookGroupInfo>();
		
		for (int i = 0; mPbGroupList != null && i < mPbGroupList.size(); i++) {
			PhonebookGroupInfo pbGroup = mPbGroupList.get(i);
			if (shareRange.equals(pbGroup.getShareRange()))
				pbgListInRange.add(pbGroup);
		}
		
		return pbgListInRange;
	}

	/**
	 * 電話帳グループ一覧を、部所条件に従って新しい一覧を作成
	 * 
	 * @param busyoFolderId 部所の共有範囲
	 * @param pbgListInRange　共有範囲に従って電話帳グループ一覧
	 * 
	 * @return List PhonebookGroupInfo　部所の共有範囲に従って電話帳グループ一覧
	 */
	private List<PhonebookGroupInfo> getPbgListbyBusyo(String busyoFolderId, List<PhonebookGroupInfo> pbgListInRange) {
		// Keeps the groups whose shareTarget1 equals busyoFolderId exactly, so an empty id matches
		// only groups whose target is also empty.
		List<PhonebookGroupInfo> pbgListInBusyo = new ArrayList<PhonebookGroupInfo>();
		
		for (int i = 0; i < pbgListInRange.size(); i++) {
			PhonebookGroupInfo pbGroup = pbgListInRange.get(i);
			if (busyoFolderId.equals(pbGroup.getShareTarget1()))
				pbgListInBusyo.add(pbGroup);
		}
		
		return pbgListInBusyo;
	}

	/**
	 * ダイアログの内部画面のID　FindViewById
	 * 
	 * @param pbEditView 内部　V　
	 */
	private void findViewById(View pbEditView) {
		// Takes a View, so this is an overload and does not replace View.findViewById(int); it
		// binds the dialog controls into fields and sets the focus-on-touch behaviour on every
		// editor.
		mImageView = (ImageView) pbEditView.findViewById(R.id.ivPhoneBookPhoto);
		
		etLastName = (EditText) pbEditView.findViewById(R.id.etLastName);
		etLastName.setFocusable(false);
		etLastName.setOnTouchListener(editTouchListener);
		etFirstName = (EditText) pbEditView.findViewById(R.id.etFirstName);
		etFirstName.setFocusable(false);
		etFirstName.setOnTouchListener(editTouchListener);
		etReading = (EditText) pbEditView.findViewById(R.id.etRead);
		etReading.setFocusable(false);
		etReading.setOnTouchListener(editTouchListener);
		
		etNumber1 = (EditText) pbEditView.findViewById(R.id.etNumber1);
		etNumber1.setFocusable(false);
		etNumber1.setOnTouchListener(editTouchListener);
		etNumber2 = (EditText) pbEditView.findViewById(R.id.etNumber2);
		etNumber2.setFocusable(false);
		etNumber2.setOnTouchListener(editTouchListener);
		etNumber3 = (EditText) pbEditView.findViewById(R.id.etNumber3);
		etNumber3.setFocusable(false);
		etNumber3.setOnTouchListener(editTouchListener);
		
		etMail1 = (EditText) pbEditView.findViewById(R.id.etMail1);
		etMail1.setFocusable(false);
		etMail1.setOnTouchListener(editTouchListener);
		etMail2 = (EditText) pbEditView.findViewById(R.id.etMail2);
		etMail2.setFocusable(false);
		etMail2.setOnTouchListener(editTouchListener);
		etMail3 = (EditText) pbEditView.findViewById(R.id.etMail3);
		etMail3.setFocusable(false);
		etMail3.setOnTouchListener(editTouchListener);
		
		etZip = (EditText) pbEditView.findViewById(R.id.etZip);
		etZip.setFocusable(false);
		etZip.setOnTouchListener(editTouchListener);
		etAddress = (EditText) pbEditView.findViewById(R.id.etAddress);
		etAddress.setFocusable(false);
		etAddress.setOnTouchListener(editTouchListener);
		
		etCompany = (EditText) pbEditView.findViewById(R.id.etCompany);
		etCompany.setFocusable(false);
		etCompany.setOnTouchListener(editTouchListener);
		etOrganize = (EditText) pbEditView.findViewById(R.id.etOrganize);
		etOrganize.setFocusable(false);
		etOrganize.setOnTouchListener(editTouchListener);
		etPosition = (EditText) pbEditView.findViewById(R.id.etPosition);
		etPosition.setFocusable(false);
		etPosition.setOnTouchListener(editTouchListener);
		
		etUrl = (EditText) pbEditView.findViewById(R.id.etUrl);
		etUrl.setFocusable(false);
		etUrl.setOnTouchListener(editTouchListener);
		etMemo = (EditText) pbEditView.findViewById(R.id.etMemo);
		etMemo.setFocusable(false);
		etMemo.setOnTouchListener(editTouchListener);
		
		spGroup = (Spinner) pbEditView.findViewById(R.id.spinnerGroup);
		spShareRange = (Spinner) pbEditView.findViewById(R.id.spinnerRange);
		spBusyo1 = (Spinner) pbEditView.findViewById(R.id.spinnerBusyo1);
		
		cbPermission = (CheckBox) pbEditView.findViewById(R.id.cbPermission);
		
		LinearLayout llpbGroup = (LinearLayout) pbEditView.findViewById(R.id.llpbGroup);
		// The group row is hidden entirely when AppCommon.dispPbGroup() is false.
		if (!AppCommon.dispPbGroup())
			llpbGroup.setVisibility(LinearLayout.GONE);
	}
	
	/**
	 * 電話帳編集ダイアログを表示する
	 * 
	 * @param openMode 通常0、新規電話帳追加１
	 * @param pbInfo 編集の電話帳情報
	 */
	private void showPhoneBookEditDialog(final int openMode, PhonebookInfo pbInfo) {

		// A new content view is inflated on every call, but it becomes the dialog's view only when
		// the dialog is created here.
		final View pbEditView = LayoutInflater.from(mContext).inflate(R.layout.phonebookinput, null);
		
		if (pbEditDialog == null) {
			CharSequence strTitle = mContext.getString(R.string.phonebookinput_title);
			// Mode 3 appends the other-user label and the owner's name to the title; mode 4 uses
			// the read-only label and the name instead of the title.
			if (openMode == 3)
				strTitle = strTitle + " " + mContext.getString(R.string.input_otheruser) + pbInfo.getUserName();
			else if (openMode == 4)
				strTitle = mContext.getString(R.string.input_readonly) + pbInfo.getUserName();

			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);
			dlgBuilder.setIcon(R.drawable.titleicon);
			dlgBuilder.setTitle(strTitle);
			dlgBuilder.setView(pbEditView);

			// The empty listeners only make the three buttons exist; the real handlers are set
			// later on the button views, which keeps a click from closing the dialog
			// automatically, for example after a failed name check.
			dlgBuilder.setPositiveButton(R.string.btn_com_save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dlgBuilder.setNeutralButton(R.string.action_del, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dlgBuilder.setNegativeButton(R.string.btn_com_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dlgBuilder.setCancelable(false);

			pbEditDialog = dlgBuilder.create();
			// show() must run before getButton below, because AlertDialog creates its buttons only
			// when it is shown.
			pbEditDialog.show();
			pbEditDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		// コントロールのID取得
		findViewById(pbEditView);

		dlgBtnSave = pbEditDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
		dlgBtnDelete = pbEditDialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL);
		dlgBtnCancel = pbEditDialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE);
		
		mOpenMode = openMode;
		mPbInfo = pbInfo;
		
		// Existing entries prefill every field; a new entry keeps the empty layout and has no
		// delete button.
		if (openMode != 0) {

			etLastName.setText(pbInfo.getNameSei());
			etFirstName.setText(pbInfo.getNameMei());
			etReading.setText(pbInfo.getNameKana());

			etNumber1.setText(pbInfo.getPhoneNumber1());
			etNumber2.setText(pbInfo.getPhoneNumber2());
			etNumber3.setText(pbInfo.getPhoneNumber3());

			etMail1.setText(pbInfo.getMailAddress1());
			etMail2.setText(pbInfo.getMailAddress2());
			etMail3.setText(pbInfo.getMailAddress3());

			etZip.setText(pbInfo.getZipNumber());
			etAddress.setText(pbInfo.getAddress());

			etCompany.setText(pbInfo.getCompany());
			etOrganize.setText(pbInfo.getOrganize());
			etPosition.setText(pbInfo.getPosition());

			etUrl.setText(pbInfo.getUrl());
			etMemo.setText(pbInfo.getMemo());

		} else {
			dlgBtnDelete.setVisibility(View.GONE);
		}

		// 表示範囲、「部所」のspinnerを初期化
		setDialogViewStatus(openMode);
		initGroupIndex = -1;
		setSpinnerShareRange(pbEditView);

		// The stored permission is both the initial check state and the baseline that
		// isValueChanged compares against; the box is hidden for range "0".
		cbPermission.setChecked(pbInfo.isEditPermission());
		initCheckEdit = pbInfo.isEditPermission();
		if ("0".equals(pbInfo.getShareRange()))
			cbPermission.setVisibility(CheckBox.GONE);
		else
			cbPermission.setVisibility(CheckBox.VISIBLE);

		dlgBtnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveRecord();
			}
		});
		dlgBtnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deletePhoneBook(mPbInfo);
			}
		});
		dlgBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelEdit();
			}
		});
		
		// Tapping the image opens PbImageActivity only when a bitmap is loaded; that activity
		// reports back through a static listener, which rereads the image file.
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPbImage != null) {
					Intent intent = new Intent(mContext, PbImageActivity.class);
					intent.putExtra("OPEN_MODE", mOpenMode);
					mContext.startActivity(intent);
				}
			}
		});
		
		PbImageActivity.setOnImageResultListener(new PbImageActivity.OnImageResultListener() {
			@Override
			public void OnResultListener(boolean isChanged) {
				isImageChanged = isChanged;
				setImageBitmap();
			}
		});
		
		isImageChanged = false;
		// Existing entries load their image on GetPbImageThread; a new entry shows the default
		// card image, which saveRecord then sends as an empty string.
		if (openMode != 0) {
			if (m_dlgProg == null)
				m_dlgProg = CommShowDialog.showProgDialog(mContext);

			(new GetPbImageThread()).start();

		} else {
			// 電話帳デフォルトの画像
			mPbImage = BitmapFactory.decodeResource(getResources(), R.drawable.pb_cardimage);
			isDefaultImage = true;
			mImageView.setImageBitmap(mPbImage);
		}
	}
	
	private void setSpinnerShareRange(View pbEditView) {
		final LinearLayout llBusyo = (LinearLayout) pbEditView.findViewById(R.id.llBusyo);
		if ("1".equals(mPbInfo.getShareRange()))
			llBusyo.setVisibility(LinearLayout.VISIBLE);
		
		// Converts the stored range code to a spinner position; when the trial function is
		// disabled a stored "2" becomes position 1, because that spinner has only two items.
		int srIndex = Integer.valueOf(mPbInfo.getShareRange());
		
		String[] shareRanges;
		if (mSharePrefs.isFuncDisable(mSharePrefs.getFuncTrial())) {
			shareRanges = new String[] {ResouceValue.shareRange(mContext, "0")
										, ResouceValue.shareRange(mContext, "2")};
			if (srIndex == 2)
				srIndex = 1;
		}
		else {
			shareRanges = new String[] {ResouceValue.shareRange(mContext, "0")
										, ResouceValue.shareRange(mContext, "1")
										, ResouceValue.shareRange(mContext, "2")};
		}
		
		ArrayAdapter<String> srAdapter = new ArrayAdapter<String>(mContext
				, android.R.layout.simple_spinner_item , shareRanges );
		srAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spShareRange.setAdapter(srAdapter);

		spShareRange.setSelection(srIndex);
		// Each range selection updates the permission box, the busyo row and the group list; range
		// "0" hides the box and checks it.
		spShareRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				String shareRange = getShareRangeByIndex(position);
				
				if ("0".equals(shareRange)) {
					cbPermission.setVisibility(CheckBox.GONE);
					cbPermission.setChecked(true);
				} else {
					cbPermission.setVisibility(CheckBox.VISIBLE);
					cbPermission.setChecked(mPbInfo.isEditPermission());
				}

				if ("1".equals(shareRange))
					llBusyo.setVisibility(LinearLayout.VISIBLE);
				else
					llBusyo.setVisibility(LinearLayout.GONE);

				List<PhonebookGroupInfo> pbgListInRange = getPbgListbyRange(shareRange, mPbGroupList);

				// For range "1", groups are narrowed further to the busyo currently selected in
				// spBusyo1; an out-of-range position leaves the id empty.
				if ("1".equals(shareRange)) {
					String shareTarget1 = "";
					int selectedIndex = spBusyo1.getSelectedItemPosition();
					if (mBusyoList != null
							&& mBusyoList.size() > selectedIndex)
						shareTarget1 = mBusyoList.get(selectedIndex).getFolderId();

					setSpinnerGroup(getPbgListbyBusyo(shareTarget1,
									pbgListInRange),
									false);
				} else
					setSpinnerGroup(pbgListInRange, false);

				// Only the first selection event of the session records the baseline group
				// position that isValueChanged uses.
				if (initGroupIndex == -1) initGroupIndex = spGroup.getSelectedItemPosition();
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// build spinner busyo
		if (mBusyoList != null) {

			int selectIndex = 0;
			int busyoCnt = mBusyoList.size();
			String[] busyos;
			if (busyoCnt == 0)
				busyos = new String[] { "" };
			else {

				busyos = new String[busyoCnt];
				for (int i = 0; i < busyoCnt; i++) {
					busyos[i] = mBusyoList.get(i).getName();
					if (mBusyoList.get(i).getFolderId().equals(mPbInfo.getShareTarget1()))
						selectIndex = i;
				}

			}

			ArrayAdapter<String> bsAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, busyos);
			bsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spBusyo1.setAdapter(bsAdapter);
			spBusyo1.setSelection(selectIndex);
			initBusyo1Index = selectIndex;
			
			spBusyo1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

					// A busyo change always filters the range "1" groups, whatever the range
					// spinner currently shows.
					List<PhonebookGroupInfo> pbgListInRange = getPbgListbyRange("1", mPbGroupList);

					String shareTarget1 = "";
					if (mBusyoList != null && mBusyoList.size() > position)
						shareTarget1 = mBusyoList.get(position).getFolderId();
					
					setSpinnerGroup(getPbgListbyBusyo(shareTarget1, pbgListInRange), false);
					
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}
	
	/**
	 * グループspinnerのセットと新規グループ作成の場合処理
	 * 
	 * @param pbgListInRange 条件で選択して表示する電話帳グループ
	 * @param isFromNewGroup 新規グループ作成の場合
	 * 
	 * @return 選択位置
	 */
	private int setSpinnerGroup(List<PhonebookGroupInfo> pbgListInRange, boolean isFromNewGroup) {

		// Lists the group names plus one trailing slot, which is empty when there are no groups
		// and otherwise holds the create-group label. With isFromNewGroup it selects the group
		// missing from the previous mCurrentPbgList: old [A, B] and new [A, C, B] selects C at
		// position 1. Otherwise it selects the entry's group, or, for an entry with no group, the
		// last group marked isNoDelete; with no match the position is 0.
		int selectIndex = 0;
		int listSize = pbgListInRange.size();
		PhonebookGroupInfo pbGroupInRange;

		String[] pbGroups = new String[listSize + 1];

		for (int i = 0; i < listSize; i++) {

			pbGroupInRange = pbgListInRange.get(i);
			pbGroups[i] = pbGroupInRange.getGroupName();

			if (isFromNewGroup) {

				boolean isNewGroup = true;
				for (int j = 0; j < mCurrentPbgList.size(); j++) {

					if (pbGroupInRange.getKeyID().equals(mCurrentPbgList.get(j).getKeyID())) isNewGroup = false;
				}

				if (isNewGroup) selectIndex = i;
			} else {

				if ("".equals(mPbInfo.getGroupIndex())) {
					if (pbGroupInRange.isNoDelete()) selectIndex = i;
				} else {
					if (pbGroupInRange.getKeyID().equals(mPbInfo.getGroupIndex())) selectIndex = i;
				}
			}
		}

		if (listSize == 0)
			pbGroups[listSize] = "";
		else
			pbGroups[listSize] = mContext.getString(R.string.create_group_from_pb);

		// Replaced only after the loop, because the new-group search above compares against the
		// previous list.
		mCurrentPbgList = pbgListInRange;

		ArrayAdapter<String> pbgAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, pbGroups);
		pbgAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spGroup.setAdapter(pbgAdapter);
		spGroup.setSelection(selectIndex);
		spGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

				// Only the trailing create-group slot opens the group dialog, and only when real
				// groups exist; with no groups the count is 1 and the empty slot does nothing.
				// mContext must be an Activity whose layout contains R.id.lvPbGroup.
				if (parent.getCount() > 1 && position+ 1 == parent.getCount()) {

					final PbGroupListView pbgLv = (PbGroupListView) ((Activity) mContext).findViewById(R.id.lvPbGroup);
					pbgLv.setOnDialogResultListener(new PbGroupListView.OnDialogResultListener() {

						// 401 closes the edit session; 8 restores the recorded starting group
						// position; any other result rebuilds the list in new-group mode so that
						// the created group is selected.
						public void OnResultListener(int result) {

							if (result == 401) dialogFinish();
							else if (result==8) {
								spGroup.setSelection(initGroupIndex);
								
							} else {

								List<PhonebookGroupInfo> pbgListInRange = getPbgListbyRange(mPbInfo.getShareRange(), mPbGroupList);

								if ("1".equals(mPbInfo.getShareRange())) {
									
									setSpinnerGroup(getPbgListbyBusyo(mPbInfo.getShareTarget1(),
												pbgListInRange), true);
									
								} else
									setSpinnerGroup(pbgListInRange, true);
							}
						}
					});

					// The new group takes the entry's stored range and target, not the values
					// currently chosen in the spinners.
					PhonebookGroupInfo pbgInfo = new PhonebookGroupInfo();
					pbgInfo.setShareRange(mPbInfo.getShareRange());
					pbgInfo.setShareTarget1(mPbInfo.getShareTarget1());

					pbgLv.setBusyoList(mBusyoList);
					pbgLv.showPbGroupEditDialog(1, pbgInfo);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		return selectIndex;
	}

	/**
	 * 表示範囲、「部所」のspinnerの画面ステータスのご設定
	 * 
	 * @param openMode モードにより設定値異なり
	 */
	private void setDialogViewStatus(int openMode) {

		// The blocks are cumulative: mode 0 locks range and busyo, which were chosen earlier;
		// modes 3 and 4 also lock group, permission and delete; mode 4 further disables save and
		// every text field. Mode 2 leaves everything enabled.
		if (openMode == 0) {

			spShareRange.setEnabled(false);
			spBusyo1.setEnabled(false);

		}

		// 他人か閲覧のモード
		if (openMode == 3
				|| openMode == 4) {

			spGroup.setEnabled(false);

			spShareRange.setEnabled(false);
			spBusyo1.setEnabled(false);
			cbPermission.setEnabled(false);

			dlgBtnDelete.setEnabled(false);
		}

		// 閲覧のモード
		if (openMode == 4) {

			dlgBtnSave.setEnabled(false);

			etLastName.setEnabled(false);
			etLastName.setFocusable(false);
			
			etFirstName.setEnabled(false);
			etFirstName.setFocusable(false);
			etReading.setEnabled(false);
			etReading.setFocusable(false);
			
			etNumber1.setEnabled(false);
			etNumber1.setFocusable(false);
			etNumber2.setEnabled(false);
			etNumber2.setFocusable(false);
			etNumber3.setEnabled(false);
			etNumber3.setFocusable(false);
			
			etMail1.setEnabled(false);
			etMail1.setFocusable(false);
			etMail2.setEnabled(false);
			etMail2.setFocusable(false);
			etMail3.setEnabled(false);
			etMail3.setFocusable(false);
			
			etZip.setEnabled(false);
			etZip.setFocusable(false);
			etAddress.setEnabled(false);
			etAddress.setFocusable(false);
			
			etCompany.setEnabled(false);
			etCompany.setFocusable(false);
			etOrganize.setEnabled(false);
			etOrganize.setFocusable(false);
			etPosition.setEnabled(false);
			etPosition.setFocusable(false);
			
			etUrl.setEnabled(false);
			etUrl.setFocusable(false);
			etMemo.setEnabled(false);
			etMemo.setFocusable(false);
		}
	}
	
	/**
	 * VG内部の画像設定
	 */
	private void setImageBitmap() {
		// Decodes pbImage.png at the image view's size; any exception is ignored and leads to the
		// default card below, which also marks the image as default.
		try {
			String filePath = mContext.getFilesDir().getPath() + "/" + "pbImage.png";
			mPbImage = PbImageActivity.displayPbImage(filePath, mImageView.getWidth(), mImageView.getHeight());
			isDefaultImage = false;
			
		} catch (Exception e) { }
		
		if (mPbImage == null) {
			mPbImage = BitmapFactory.decodeResource(getResources(), R.drawable.pb_cardimage);
			isDefaultImage = true;
		}
		
		mImageView.setImageBitmap(mPbImage);
	}

	/**
	 * 電話帳の保存
	 */
	private void saveRecord() {
		// At least one of last or first name must be non-empty after trimming; otherwise a toast
		// is shown and the dialog stays open.
		if (!CommShowDialog.isNetworkConnected(mContext))
			CommShowDialog.netWorkDialog(mContext);
		else {
			String strLName = etLastName.getText().toString().trim();
			String strFName = etFirstName.getText().toString().trim();

			// 名前が未輸入の場合
			if ("".equals(strLName) && "".equals(strFName))
				Toast.makeText(mContext, R.string.pb_name_error, Toast.LENGTH_LONG).show();

			else {

				// 入力フォーマット修正
				mPbInfo.setNameSei(strLName);
				mPbInfo.setNameMei(strFName);

				mPbInfo.setNameKana(etReading.getText().toString().trim());

				mPbInfo.setPhoneNumber1(etNumber1.getText().toString().trim());
				mPbInfo.setPhoneNumber2(etNumber2.getText().toString().trim());
				mPbInfo.setPhoneNumber3(etNumber3.getText().toString().trim());

				mPbInfo.setMailAddress1(etMail1.getText().toString().trim());
				mPbInfo.setMailAddress2(etMail2.getText().toString().trim());
				mPbInfo.setMailAddress3(etMail3.getText().toString().trim());

				mPbInfo.setZipNumber(etZip.getText().toString().trim());
				mPbInfo.setAddress(etAddress.getText().toString().trim());

				mPbInfo.setCompany(etCompany.getText().toString().trim());
				mPbInfo.setOrganize(etOrganize.getText().toString().trim());
				mPbInfo.setPosition(etPosition.getText().toString().trim());

				mPbInfo.setUrl(etUrl.getText().toString().trim());
				mPbInfo.setMemo(etMemo.getText().toString().trim());

				int index;
				// 編集、新規追加モード
				if (mOpenMode == 0 || mOpenMode == 2) {

					// The trailing create-group slot lies past the end of mCurrentPbgList, so with
					// 3 groups, position 3 fails the check and the entry's group is left
					// unchanged.
					index = spGroup.getSelectedItemPosition();
					if (index >= 0 && mCurrentPbgList.size() > index)
						mPbInfo.setGroupIndex(mCurrentPbgList.get(index).getKeyID());
				}

				// 編集モード
				if (mOpenMode == 2) {

					// Only mode 2 reads range and busyo from the spinners; mode 0 keeps the range
					// chosen before the dialog opened, and mode 3 keeps the stored values.
					String shareRange = getShareRangeByIndex(spShareRange.getSelectedItemPosition());
					if ("1".equals(shareRange)) {
						
						index = spBusyo1.getSelectedItemPosition();
						// A missing selection or the "" placeholder (shown when no busyo was
						// loaded) stops the save with an error toast.
						if (index == -1 || "".equals(spBusyo1.getSelectedItem())) {
							Toast.makeText(mContext, R.string.pb_input_busyo_error, Toast.LENGTH_LONG).show();
							return;
						}
	
						String busyoFolderId = "";
						if (mBusyoList != null && mBusyoList.size() > index)
							busyoFolderId = mBusyoList.get(index).getFolderId();	
						
						mPbInfo.setShareTarget1(busyoFolderId);
						
					}
					mPbInfo.setShareRange(shareRange);
				}

				// The permission is sent as "1" or "0" from the box; for range "0" the spinner
				// listener has already checked it.
				mPbInfo.setEditPermission(cbPermission.isChecked() ? "1" : "0");
				
				// The image is sent as Base64 of a PNG at quality 100. With no bitmap, or only the
				// built-in card image, an empty string is sent.
				if (mPbImage != null && !isDefaultImage) {
					try {
					    ByteArrayOutputStream os = new ByteArrayOutputStream();
					    mPbImage.compress(Bitmap.CompressFormat.PNG, 100, os);
					    char[] imageEncodedCar = Base64Coder.encode(os.toByteArray());
					    String imageEncoded = String.valueOf(imageEncodedCar);
					    mPbInfo.setImage(imageEncoded);
					}
					catch(Exception ex){ex.printStackTrace();}
				} else
					mPbInfo.setImage("");

				// The progress dialog is reused if one is still showing, and the save result comes
				// back through run_procAddPbFinished.
				if (m_dlgProg == null)
					m_dlgProg = CommShowDialog.showProgDialog(mContext);

				(new PbAddThread()).start();

			}
		}
	}
	
	/**
	 * 新規または編集を中止
	 */
	private void cancelEdit() {
		// Read-only mode closes at once; otherwise the fields are compared and, when something
		// changed, a confirmation dialog is shown whose callback closes the session without
		// checking buttonId.
		if (mOpenMode == 4)
			dialogFinish();
		else if (isValueChanged()) {

			CommShowDialog dialog = new CommShowDialog(mContext);
			dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {

				public void OnClickListener(int buttonId) {

					dialogFinish();
				}
			});
			dialog.disposeDialog(CommShowDialog.VIEW_PBOOK);

		} else
			dialogFinish();
	}
	
	/**
	 * ダイアログとオブジェクトを破棄
	 */
	private void dialogFinish() {
		
		// Closing the session deletes the temporary image file and unregisters the static image
		// listener, so results from a later image screen no longer reach this view.
		mContext.deleteFile("pbImage.png");
		PbImageActivity.setOnImageResultListener(null);

		if (pbEditDialog != null) {
			pbEditDialog.dismiss();
			pbEditDialog = null;
		}
		
		// The bitmap is recycled and set to null, so the image tap in the next session does
		// nothing until a new image is loaded.
		if (mPbImage != null) {
			mPbImage.recycle();
			mPbImage = null;
		}
	}
	
	/**
	 * 電話帳編集ダイアログの変更点をチェック：まだ保存未実行の場合poppupする
	 * 
	 * @return boolean
	 */
	private boolean isValueChanged() {
		// Compares the raw editor text with the stored values without trimming, so only added
		// spaces around a name still count as a change.
		if (isImageChanged
				|| !mPbInfo.getNameSei().equals(etLastName.getText().toString())
				|| !mPbInfo.getNameMei().equals(etFirstName.getText().toString())
				|| !mPbInfo.getNameKana().equals(etReading.getText().toString())
				|| !mPbInfo.getPhoneNumber1().equals(etNumber1.getText().toString())
				|| !mPbInfo.getPhoneNumber2().equals(etNumber2.getText().toString())
				|| !mPbInfo.getPhoneNumber3().equals(etNumber3.getText().toString())
				|| !mPbInfo.getMailAddress1().equals(etMail1.getText().toString())
				|| !mPbInfo.getMailAddress2().equals(etMail2.getText().toString())
				|| !mPbInfo.getMailAddress3().equals(etMail3.getText().toString())
				|| !mPbInfo.getZipNumber().equals(etZip.getText().toString())
				|| !mPbInfo.getAddress().equals(etAddress.getText().toString())
				|| !mPbInfo.getCompany().equals(etCompany.getText().toString())
				|| !mPbInfo.getOrganize().equals(etOrganize.getText().toString())
				|| !mPbInfo.getPosition().equals(etPosition.getText().toString())
				|| !mPbInfo.getUrl().equals(etUrl.getText().toString())
				|| !mPbInfo.getMemo().equals(etMemo.getText().toString())) {

			return true;
		}

		// && binds tighter than ||. In mode 2 a change is a different group position, a different
		// range code, a different busyo position (counted only when the trial function is not
		// disabled), or a different permission while the range position is not 0. In mode 0 it is
		// a different group position or permission. Mode 3 never reaches this test with true.
		if ((mOpenMode == 0 || mOpenMode == 2) 
				&& (initGroupIndex != spGroup.getSelectedItemPosition()
				|| (mOpenMode == 2 && (!mPbInfo.getShareRange().equals(getShareRangeByIndex(spShareRange.getSelectedItemPosition()))
				|| !mSharePrefs.isFuncDisable(mSharePrefs.getFuncTrial())
				&& initBusyo1Index != spBusyo1.getSelectedItemPosition()
				|| spShareRange.getSelectedItemPosition() != 0
				&& initCheckEdit != cbPermission.isChecked())) 
				|| (mOpenMode != 2 && initCheckEdit != cbPermission.isChecked())) )
			return true;
		
		return false;
	}
	
	/**
	 * 電話帳を削除する
	 * 
	 * @param pbItem
	 */
	private void deletePhoneBook(PhonebookInfo pbItem) {
		// Used both from the list menu and from the edit dialog; the item is stored for
		// PhonebookDeleteThread, and the confirmation callback starts the deletion without
		// checking buttonId.
		if (!CommShowDialog.isNetworkConnected(mContext))
			CommShowDialog.netWorkDialog(mContext);

		else {
			delPbItem =  pbItem;
			CommShowDialog dialog = new CommShowDialog(mContext);
			dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {

				public void OnClickListener(int buttonId) {
					if (m_dlgProg == null)
						m_dlgProg = CommShowDialog.showProgDialog(mContext);

					(new PhonebookDeleteThread()).start();
					
				}
			});
			dialog.deleteDialog(delPbItem.getFullName(), CommShowDialog.VIEW_PBOOK);
		}
	}
	
}
