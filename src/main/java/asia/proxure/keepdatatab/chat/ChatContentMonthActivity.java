/*
 * Shows the chat messages of one room for one year and month in a list view borrowed from the
 * hosting ChatGroupListActivity, and lets the user search them or open a message's attachment.
 * Loads run on background threads and hand their results to the UI thread through
 * m_notify_handler, which fills dataList and refreshes the adapter. Opening an attachment parses
 * the message name into a folder path and a file name, reads that folder through
 * ServerFolderReadThread, and then opens the matching entry as a picture album or a download. The
 * instance registers itself on the host's lv2ClassObjectArray stack, and the back button rebinds
 * the list to the previous entry's adapter.
 */
package asia.proxure.keepdatatab.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Toast;

import asia.proxure.keepdatatab.ActivityManager;
import asia.proxure.keepdatatab.AlbumPageView;
import asia.proxure.keepdatatab.AppBean;
import asia.proxure.keepdatatab.BaseListActivity;
import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.FileInfoListWrapper;
import asia.proxure.keepdatatab.FilesDownLoadThread;
import asia.proxure.keepdatatab.OfflineService;
import asia.proxure.keepdatatab.PictureFolderStatus;
import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.PageDaoImpl;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import jp.co.zalrotia.R;

/**
 * Not a real Activity instance: the constructor takes the hosting ChatGroupListActivity, and every
 * view, dialog and system-service call goes through cActivity.
 */
public class ChatContentMonthActivity extends BaseListActivity{
	public static int clickFlag = 0;
	public static String currentChat = null;
	public static String currentDep = null;
	public static String accessTime = null;
	public static String currentRoom = "DefaultRoom";//当前聊天室
	/**
	 * currentYear and currentMonth are read by InitCreate for the title and by the load and search
	 * paths, so they must be set before the constructor runs.
	 */
	public static String currentYear = null;
	public static String currentMonth = null;
	private ChatContentMonthAdapter ChatContentMonthAdapter;
	public DTBean.SettingTb settingInfo;
	/**
	 * Consumed by onResume, which clears it and reloads once.
	 */
	public static boolean isNeedRefresh = false;
	/** listviewのリスト */
	private List<CommFolderStatusHDP> dataList;
	/** listview */
	private ListView lv;
	ImageButton btnEdit ;
	ImageButton btnSearch ;
	/** progressdialog */
	private ProgressDialog m_dlgProg;
	/** UI Thread Send message */
	private final Handler m_notify_handler = new Handler();
	/** Subユーザの情報を取得する */
	private CommCoreSubUser netSubUser;
	/**
	 * Null means no search is active; resultHandler filters only when it is non-null. It holds the
	 * Utility.encodeALLString form of the typed text.
	 */
	private String searchKey = null;//全局的标识，这次的chat查询Key
	/**
	 * Error code handed from a background thread to the error runnables, which read it on the UI
	 * thread.
	 */
	private int result = 0;
	private ChatGroupListActivity cActivity = null;
	private List<PictureFolderStatus> currentList = null;
	private String mClassName = "ChatContentMonthActivity";
	private  int openMode = 0 ;
	private String PARENT_FOLDER = "";
	private int fromListId = ConstUtils.FOLDER_LIST_ID;
	private String fromFolderId = "";
	private String currentFolderId = "";
	private String attachmentFileName = "";
	private List<PictureFolderStatus> items = null;
	private List<PictureFolderStatus> oldItems = null;
 
	/**
	 * Static so that the open button of the dialog built in AlertDialog can reach the item it was
	 * shown for.
	 */
	static CommFolderStatusHDP infoFinalString;
	private PageDaoImpl pageDao = null;
	private boolean isNewPageDao = false;

	/**
	 * Folder ids pushed on each step into a folder and popped on each step back to the parent
	 * item.
	 */
	private	Stack<String> folderLayer = new Stack<String>();
	
	/**
	 * True while no folder read is running; ServerFolderReadThread claims it through
	 * claimServerThread, and the finish or error paths set it back to true.
	 */
	private volatile boolean isServerThreadEnd = true;		//ANR注意
	private boolean isListCanceled = false;

	/** Takes the one-read-at-a-time gate; returns false while another read holds it. */
	private synchronized boolean claimServerThread() {
		// The check and the set happen under the object lock, so two waiting threads cannot both
		// see the gate open and both claim it.
		if (!isServerThreadEnd) {
			return false;
		}
		isServerThreadEnd = false;
		return true;
	}

	private boolean mIsParentFolder = false;	//浮かんだ画面が呼び出し元に戻るフラグ
	private boolean isReadOnlyUser = false;	// /SHAREFILE,/SHAREFOLDER フォルダ
	private boolean isShortCutFolder = false;
	/**
	 * Maps a folder id to the read-only flag to restore when returning to that folder; filled by
	 * the shortcut-folder path in displayFile.
	 */
	private HashMap<String,Boolean> hmReadOnly = new HashMap<String,Boolean>();
	/**
	 * Runs on the UI thread once ServerFolderReadThread has set currentList. Each entry whose name
	 * equals attachmentFileName is opened through viewFile with action 0, then the progress dialog
	 * is closed and the read gate is released.
	 */
	final Runnable run_procServerReadFinished = new Runnable() {
		public void run() {
			
			for (int i = 0; i < currentList.size(); i++) {
				PictureFolderStatus currentItem = currentList.get(i);
				if(currentItem.getName().equals(attachmentFileName)){
					viewFile(currentItem, 0);	
				}
			}
		
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			isServerThreadEnd = true;
		}
	};
	/**
	 * Error path that also releases the read gate. Code 8 shows nothing, 404 shows a not-found
	 * toast, and 410 either offers to reset the upload-folder setting or shows a gone toast. Any
	 * other code goes to the shared error toast.
	 */
	final Runnable run_procServerReadError1 = new Runnable() {
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			isServerThreadEnd = true;
			if (result == 8) {

			} else if (result == 404) {

				Toast.makeText(cActivity, R.string.folder_not_found,
						Toast.LENGTH_LONG).show();

			} else if (result == 410) {

					// The reset dialog appears only when the favourite folder (openMode 3) is the
					// folder that failed.
					if (openMode == 3
							&& fromFolderId.equals(currentFolderId)) {

						AlertDialog.Builder dBuilder = new AlertDialog.Builder(cActivity);
						dBuilder.setTitle(R.string.confrim_title);
						dBuilder.setMessage(R.string.conf_reset_upfolder_not_be_found);

						dBuilder.setPositiveButton(R.string.btn_com_ok, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {

								// Maps the source list to an upload type: audio 2, memo 1, album
								// 0, anything else 3. It then stores the today-folder choice with
								// an empty specified folder id.
								DTBean.UploadFolderTb upFolder = new DTBean.UploadFolderTb();
								if (fromListId == ConstUtils.AUDIO_LIST_ID ) {
									upFolder.setUpType(2);
								} else if (fromListId == ConstUtils.MEMO_LIST_ID) {
									upFolder.setUpType(1);
								} else if (fromListId == ConstUtils.ALBUM_LIST_ID) {
									upFolder.setUpType(0);
								} else {
									upFolder.setUpType(3);
								}
								upFolder.setTodayFolder(1);
								upFolder.setSpecifiedFolderId("");

								DataBaseConfig dbConfig = new DataBaseConfig(cActivity);
								dbConfig.updateUploadFolder(upFolder);
								// Outside the folder list the hosting screen is finished; inside
								// it, only the favourite mode is cleared.
								if (fromListId != ConstUtils.FOLDER_LIST_ID) {
									ActivityManager.finishActivty(mClassName, cActivity);
								} else {
									openMode = 0;
								}
							}
						});
						// Cancelling the dialog takes the same finish-or-reset step as OK, but
						// without writing the setting.
						dBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								if (fromListId != ConstUtils.FOLDER_LIST_ID) {
									ActivityManager.finishActivty(mClassName, cActivity);
								} else {

									openMode = 0;
								}
							}
						});
						dBuilder.create().show();
						
					} else {
						Toast.makeText(cActivity, R.string.conf_sharefolder_gone,
								Toast.LENGTH_LONG).show();
					}
					
			} else {
				CommShowDialog dialog = new CommShowDialog(getApplicationContext());
				dialog.comErrorToast(result);
			}
		}
	};
	/**
	 * Shared finish step for the refresh and search paths. It closes the progress dialog if it
	 * still exists and redraws the list from dataList.
	 */
	final Runnable run_procServerReadFinished_Refresh = new Runnable() {
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			refreshView();
		}
	};
	/**
	 * Receives search results, which searchFolder delivers in a Message whose data bundle holds a
	 * CommResultInfo under "FILE_LIST".
	 */
	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			if (msg != null && msg.getData() != null) {

				CommResultInfo resultInfo = (CommResultInfo) msg.getData().get("FILE_LIST");
				List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();
				// Filtering is done here on the client: folders are dropped and files are kept
				// only when their display name contains the search text, ignoring case.
				if(searchKey != null && netList != null) {
					for (int i = 0; i < netList.size(); i++) {
						CommFolderStatusHDP info = netList.get(i);
						if (info.isFolder()) {
							// Decrementing i after a removal keeps the loop from skipping the
							// element that shifts into slot i.
							netList.remove(i);
							i--;
						}else{
							String nameShow = info.getName() ;
							// A chat message name starts with a 36-character id that begins with
							// "chat", followed by the message text and then the same id again.
							// Example: id P + "Hello" + P + rest leaves "Hello".
							if (nameShow.length() >= 36 && nameShow.startsWith("chat"))
							{
								String chatMD5 = nameShow.substring(0, 36) ;
								nameShow =  nameShow.substring(36) ;
								int nextIndex = nameShow.indexOf(chatMD5);
								if (nextIndex != -1) {
									nameShow = nameShow.substring(0, nextIndex);
								}
								
							}
							// Both sides are decoded and lowercased before matching, so the typed
							// key, stored encoded in searchKey, is compared in the same form as
							// the name.
							nameShow =  Utility.decodeALLString(nameShow) ;							
							String searchKey2 = Utility.decodeALLString(searchKey);
							 nameShow = nameShow.toLowerCase() ;
							 searchKey2 = searchKey2.toLowerCase() ;
							if( nameShow != null && nameShow.indexOf(searchKey2) < 0 )
							{
								netList.remove(i);
								i--;
							}
						}
					}
				}
				// 按日期降序排序，无日期的排在后面
				Collections.sort(netList, new Comparator<CommFolderStatusHDP>() {
					// Orders newest first by parsing each date with Date(String). Entries with a
					// null or empty date go after all dated ones, and two undated entries compare
					// equal.
					public int compare(CommFolderStatusHDP o1, CommFolderStatusHDP o2) {

						if ((o1.getDate() == null || o1.getDate().equals(""))
								&& (o2.getDate() == null || o2.getDate().equals(""))) {
							return 0;
						}
						if ((o2.getDate() == null || o2.getDate().equals(""))) {
							return -1;
						} else if ((o1.getDate() == null || o1.getDate().equals(""))) {
							return 1;
						}

						// Reversed operands make the order descending: if o1 is newer, o2's time
						// is smaller and the result is negative, so o1 comes first.
						return ((Long) (new Date(o2.getDate()).getTime()))
								.compareTo((Long) (new Date(o1.getDate()).getTime()));

					}
				});
				
            	// Appends rather than replaces; the search action clears dataList before starting,
            	// so results from one search do not mix with the previous list.
            	dataList.addAll(netList);
				
				// Posted to m_notify_handler so the adapter refresh runs on the thread that owns
				// that Handler.
				m_notify_handler.post(run_procServerReadFinished_Refresh);
			}
		}
	};
	/** サーバリード時のエラーを表示 */
	final Runnable run_procServerReadError = new Runnable() {
		// Error path used by the folder reader and both refresh paths. It closes the dialog, shows
		// a toast for 404, 410 or any other code, and resets result to 0. The read gate is not
		// touched here; ServerFolderReadThread sets it true before posting.
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			if (result == 404)
			{
				Toast.makeText(cActivity, R.string.folder_not_found,
						Toast.LENGTH_LONG).show();
			} else if (result == 410)
			{
				Toast.makeText(cActivity, R.string.conf_sharefolder_gone,
						Toast.LENGTH_LONG).show();
			} else {
				CommShowDialog dialog = new CommShowDialog(cActivity.getApplicationContext());
				dialog.comErrorToast(result);
			}
			result = 0;
		}
	};
	/**
	 * Used by the back-button code of other list levels to rebind the shared list view to this
	 * level's adapter.
	 */
	public ChatContentMonthAdapter getBinderMemoAdapter() {
		return ChatContentMonthAdapter;
	}

 
	/** コンストラクター. */
	public ChatContentMonthActivity(ChatGroupListActivity cActivity) {
		this.cActivity = cActivity;
		// Pushes this level onto the host's navigation stack before any views are wired, so the
		// back button can later pop it.
		this.cActivity.lv2ClassObjectArray.add(this) ;
		InitCreate();
	}
	/** 初期作成処理 */
	public void InitCreate() {

		// 設定情報を取得する。
		DataBaseConfig dbConfig = new DataBaseConfig(cActivity);
		// Settings are read once, when the instance is built.
		settingInfo = dbConfig.getSettingInfo();	// 設定情報を取得する。

 
		netSubUser = new CommCoreSubUser(cActivity);
		dataList = new ArrayList<CommFolderStatusHDP>();

		// All views belong to the host's second action bar and search bar, which this class
		// rewires each time it is created.
		View actionBar2 = cActivity.findViewById(R.id.actionbar2);
		TextView tv = (TextView) actionBar2
				.findViewById(R.id.TextViewTitle);
		// Title built from the static currentYear and currentMonth with day "1".
		String ymTitle =Utility.getDateStr(currentYear, currentMonth, "1",cActivity.getString(R.string.chat_monthly_old_messages));
		tv.setText(ymTitle);
		final ImageButton btnBack = (ImageButton) actionBar2
				.findViewById(R.id.itemBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setImageResource(android.R.drawable.ic_menu_revert);
		final ImageButton btnSearch = (ImageButton) actionBar2
				.findViewById(R.id.itemSearch);
		btnSearch.setVisibility(View.VISIBLE);
		// Back does nothing when this is the only stacked level. Otherwise it drops the top entry
		// and picks the adapter from the class name of the new top. The month and year lists also
		// hide the search button.
		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// 将当前的Activity移除，回到上一层
				if (cActivity.lv2ClassObjectArray.size() > 1) {
					cActivity.lv2ClassObjectArray.remove(cActivity.lv2ClassObjectArray.size()-1);
					if (cActivity.lv2ClassObjectArray.size() > 0) {			
						Object lastObject = cActivity.lv2ClassObjectArray.get(cActivity.lv2ClassObjectArray.size()-1);
						
						//根据上一层的类设置相应的适配器。
						String className = lastObject.getClass().getName();
						if(className.equals("asia.proxure.keepdatatab.chat.ChatContentListActivity"))
						{
							lv.setAdapter(((ChatContentListActivity)lastObject).getBinderMemoAdapter());
							((ChatContentListActivity)lastObject).onResume();		
						}else if (className.equals("asia.proxure.keepdatatab.chat.ChatMonthListActvity")) {
							lv.setAdapter(((ChatMonthListActvity)lastObject).getBinderMemoAdapter());
							((ChatMonthListActvity)lastObject).onResume();
							btnSearch.setVisibility(View.INVISIBLE);
						}else if (className.equals("asia.proxure.keepdatatab.chat.ChatYearListActvity")) {
							lv.setAdapter(((ChatYearListActvity)lastObject).getBinderMemoAdapter());
							((ChatYearListActvity)lastObject).onResume();		
							btnSearch.setVisibility(View.INVISIBLE);
						}else if (className.equals("asia.proxure.keepdatatab.chat.ChatContentMonthActivity")){
							lv.setAdapter(((ChatContentMonthActivity)lastObject).getBinderMemoAdapter());
							((ChatContentMonthActivity)lastObject).onResume();		
						}			
					}	
				}
			}
		});	
		// The list view is the host's third list; the adapter below binds it to dataList.
		lv = cActivity.getLv3();
		lv.setItemsCanFocus(true); 

		ChatContentMonthAdapter = new ChatContentMonthAdapter(
				cActivity.getApplicationContext(), dataList, null, this);
		
		// adapter を設定
		lv.setAdapter(ChatContentMonthAdapter);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final LinearLayout searchBar = (LinearLayout) cActivity
						.findViewById(R.id.searchBar2);
				searchBar.setVisibility(View.VISIBLE);

			}
		});

		final EditText editSearch = (EditText) cActivity
				.findViewById(R.id.searchEditText2);
		// Only the IME search action starts a search, and an empty key leaves the editor action
		// unhandled (returns false). Every other action is reported as handled without doing
		// anything.
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        	searchKey = v.getText().toString();
                        	searchKey = Utility.encodeALLString(searchKey); 
                        	if (searchKey == null || searchKey.equals(""))
    							{
                        		return false;
    							}
							InputMethodManager im = (InputMethodManager)cActivity.getSystemService(
									Context.INPUT_METHOD_SERVICE);
							if(cActivity.getCurrentFocus() != null){
								im.hideSoftInputFromWindow(cActivity.getCurrentFocus()
										.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							}
                        	// Clearing first matters because resultHandler appends to dataList.
                        	dataList.clear();
    						refreshSearchDataAndView();
						}
						return true;
					}
				});
		// Cancel closes the search bar and sets searchKey to null, which turns off resultHandler's
		// filter. It then reloads the full month.
		final Button btnCancel = (Button) cActivity.findViewById(R.id.btnCancel2);
		btnCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				editSearch.setText("");
				InputMethodManager im = (InputMethodManager)cActivity.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if(cActivity.getCurrentFocus() != null){
					im.hideSoftInputFromWindow(cActivity.getCurrentFocus()
							.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				editSearch.clearFocus();
				((LinearLayout) cActivity.findViewById(R.id.searchBar2))
						.setVisibility(View.GONE);
				searchKey = null;
				refreshDataAndView();
			}
		});
	}
	/**
	 * 弹出信息提示
	 */
	public void AlertDialog(CommFolderStatusHDP infoFinal){
		// Shows a confirm dialog only for messages that carry an attachment path. The name is
		// split as in attachment(): 36-character id, message text, id, encoded path. The
		// attachment is the text after the path's last slash.
		infoFinalString = infoFinal;
		//将infofinal变量中的名变成/路径/名
		String nameShow = infoFinal.getName();
		String ChatID = "";
		String textPath = "";
		String Temp = "";
		if(nameShow.length() >= 36)
		{
			 ChatID = nameShow.substring(0,36);
			 nameShow = nameShow.substring(36, nameShow.length());
		}
		// split treats ChatID as a regular expression. The second piece is the encoded path, and a
		// second piece equal to "F" means no path.
		String[] parts = nameShow.split(ChatID);
		//目前认为应该返回的path是2部分，既然不是以这个开头是文件则有问题D
		if (parts.length >= 2 && !parts[1].equals("F"))
		{
			 Temp = Utility.decodeALLString(parts[1]);
			String path[] = Temp.split("/");
			// Keeps the path segments between the leading empty one and the file name, with spaces
			// removed. Example: "/FOLDER/a b/x.txt" gives textPath "/FOLDER/ab"; the value is not
			// used further in this method.
			for (int i = 1;i < path.length - 1;i++)
			{
				path[i] = path[i].replaceAll(" ", "");
				textPath = textPath + "/" + path[i] ;
			}
		}

		// Without a '/' there is no attachment to open. The name is the text after the last slash.
		if (Temp.lastIndexOf("/") < 0) {
			return;
		}
		// Drops everything up to the last slash, and the next line drops the slash itself.
		// Example: "/FOLDER/a/x.txt" leaves "x.txt".
		String fileName = (String)Temp.subSequence(Temp.lastIndexOf("/"),Temp.length());
		fileName = fileName.subSequence(1, fileName.length()).toString();
		// build dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(cActivity);
		builder
		.setMessage(fileName)
			.setPositiveButton(R.string.chat_dialog_open_attachment,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface,
						int i) {
					attachment(infoFinalString);
				}
			})
			.setNegativeButton(R.string.chat_dialog_cancle_open_attachment, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialoginterface,
						int i) {
		            
				}
			}
			).show();

	
	}
	public List<CommFolderStatusHDP> getDataList() {
		return dataList;
	}
	/**
	 * Opens the attachment of a chat message. It derives the folder from the decoded path and
	 * remembers the file name for run_procServerReadFinished. It then reads that folder, which in
	 * turn opens the matching entry. It expects the decoded path to contain a '/', which
	 * AlertDialog checks before offering this action.
	 */
	public void attachment(CommFolderStatusHDP infoFinal){
		String nameShow = infoFinal.getName();
		String ChatID = "";
		String textPath = "";
		String Temp = "";
		if(nameShow.length() >= 36)
		{
			 ChatID = nameShow.substring(0,36);
			 nameShow = nameShow.substring(36, nameShow.length());
		}
		String[] parts = nameShow.split(ChatID);
		//目前认为应该返回的path是2部分，既然不是以这个开头是文件则有问题D
		if (parts.length >= 2 && !parts[1].equals("F"))
		{
			 Temp = Utility.decodeALLString(parts[1]);
			String path[] = Temp.split("/");
			// Here segments keep their spaces, so the folder id matches the stored path. Example:
			// "/SHAREFILE/a/x.txt" gives "/SHAREFILE/a".
			for (int i = 1;i < path.length - 1;i++)
			{
				textPath = textPath +  "/" + path[i] ;
			}
		}

		String fileName = (String)Temp.subSequence(Temp.lastIndexOf("/"),Temp.length());
		fileName = fileName.subSequence(1, fileName.length()).toString();
		// The resulting folder id replaces the current folder, so later navigation starts from the
		// attachment's folder.
		currentFolderId = textPath;
		//将/SHAREFILE/替换为/SHAREFOLDER/
		currentFolderId = currentFolderId.replaceFirst("/SHAREFILE(/|$)", "/SHAREFOLDER/");
		// Example: "/SHAREFILE/a" becomes "/SHAREFOLDER/a", and a bare "/SHAREFILE" becomes
		// "/SHAREFOLDER/".
		attachmentFileName = fileName;
		fillList(true,true);
 

	
	}
	/**
	 * Reads the current folder off the UI thread, builds the display items and page list, and
	 * posts either the finish or the error runnable.
	 */
	private class ServerFolderReadThread extends Thread {

		public void run() {
			isListCanceled = false;
			// Waits in one-second steps until no other read holds the gate, so reads started back
			// to back run one after another.
			while(true){
				if(!claimServerThread()){
					try {
						Thread.sleep(1000);//睡眠1秒
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					break;
				}
			}

			// The loop body runs once; the trailing break ends it after posting the result.
			do {
				if (isListCanceled) {
					break;
				}
				isServerThreadEnd = false;
				// Clears any cancel left by an earlier progress dialog so this read is not stopped
				// at once.
				CommCoreSubUser.isCancelFlg = false;

				oldItems = new ArrayList<PictureFolderStatus> ();
				oldItems = items;
				items = new ArrayList<PictureFolderStatus> ();
				List<CommFolderStatusHDP> netList = new ArrayList<CommFolderStatusHDP>();

				// Folder ids under "/LOCALFOLDER" are read from offline storage; all others are
				// read from the server.
				if (currentFolderId.startsWith("/LOCALFOLDER")) {
					netList = OfflineService.getFolderLocal(currentFolderId);

				} else {

					CommResultInfo resultInfo = netSubUser.getFolderXML(currentFolderId, 2);
					// A 404 counts as an error only for a folder reached through a shortcut. For
					// other folders, the list returned with the 404 is still shown.
					if(resultInfo.getResCode() == 404){

						if(isShortCutFolder){
							result = 404;
							isServerThreadEnd = true;
							m_notify_handler.post(run_procServerReadError);
							return;
						}

					}else if(resultInfo.getResCode() != 0){
						result = resultInfo.getResCode();
						isServerThreadEnd = true;
						m_notify_handler.post(run_procServerReadError);
						return;
					}

					// The shortcut mark applies to a single read, so the next read reports 404
					// normally again.
					isShortCutFolder = false;
					netList = resultInfo.getFileInfoList();
				}

				createFilelist(netList);

				// fillList(true, …) builds a new pager of 50 items per page. The reload paths pass
				// false and reuse the existing pager, which needs a pager from an earlier read.
				if (isNewPageDao) {
					pageDao = new PageDaoImpl(items, 50);
				} else {
					pageDao.initList(items);

				}
				// currentList holds only the current page. Both the attachment match and the album
				// built in viewFile see only that page.
				currentList = new ArrayList<PictureFolderStatus>();
				currentList = (List<PictureFolderStatus>) pageDao.getCurrentList();

				m_notify_handler.post(run_procServerReadFinished);
				break;
			} while (true);

		}
	}
	/**
	 * fillList
	 * 
	 * @param isNewPageDao
	 */
	private void fillList(boolean isNewPageDao,boolean isInFromFolder) {
		// Records whether the reader should build a new pager and starts ServerFolderReadThread.
		// An empty user id skips the read entirely.
		this.isNewPageDao = isNewPageDao;

		if ("".equals(AppCommon.getUserId()) ) {

		} else {
			// A dialog is created only when none is showing, so overlapping loads share one
			// dialog.
			if (m_dlgProg == null) {			
				m_dlgProg = new ProgressDialog(cActivity);

				m_dlgProg
				.setMessage(cActivity.getString(R.string.proc_net));
				m_dlgProg.setIndeterminate(false);
				m_dlgProg.setCancelable(true);
				m_dlgProg.setCanceledOnTouchOutside(false);
				// Cancelling sets the shared CommCoreSubUser.isCancelFlg, which the net layer
				// reads. It also drops the reference so the next load creates a fresh dialog.
				m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						CommCoreSubUser.isCancelFlg = true;
						m_dlgProg = null;

					}
				});
				m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						// Cancel ボタン押下

						dialog.cancel();

					}
				});
				m_dlgProg.show();	

			}
			new ServerFolderReadThread().start();
		}
	}
	/**
	 * 親フォルダ項目とサーバから取得したリストから表示用の項目を作成する。
	 * 
	 * @param netList
	 */
	private void createFilelist(List<CommFolderStatusHDP> netList) {
		// Rebuilds items with a parent-folder entry first, followed by every folder and file from
		// netList in the order received.
		PictureFolderStatus item;
		item = new PictureFolderStatus();
		item.setName(PARENT_FOLDER);
		item.setFolderType(PictureFolderStatus.FolderType.PARENT_FOLDER);
		items.add(item);

		for (CommFolderStatusHDP netItem : netList) {
			PictureFolderStatus item1 = new PictureFolderStatus();
			if (netItem.isFolder()) {
				item1.setFolderValues(cActivity.getApplicationContext(), netItem);

				// At the share root each folder carries its own read-only flag; deeper down all
				// entries inherit isReadOnlyUser.
				if ("/SHAREFOLDER/".equals(currentFolderId)) {
					item1.setReadOnlyUser(netItem.isReadOnlyUser());
				} else {
					item1.setReadOnlyUser(isReadOnlyUser);
				}


				items.add(item1);

			} else {
				// The ".SyncCtrl" file is hidden only directly inside paths starting with
				// "/FOLDER/BackupFolder".
				if (currentFolderId.startsWith("/FOLDER/BackupFolder")) {
					//BackupFolder 直下には「.SyncCtrl」ファイルが存在するが、表示しない。
					if (".SyncCtrl".equals(netItem.getName())) {
						continue;
					}
				}
				item1.setFileValues(netItem,currentFolderId);
				item1.setReadOnlyUser(isReadOnlyUser);

				items.add(item1);
			}
		}
		if ("/LOCALFOLDER".equals(currentFolderId) ) {
		}
	}
	/**
	 * Steps into a selected folder or back to the parent, updating currentFolderId, folderLayer,
	 * openMode and the read-only flag, then reloads.
	 */
	protected void viewFolderList(PictureFolderStatus selectItem) {
		// Without a network only local folders can be opened.
		if (!CommShowDialog.isNetworkConnected(cActivity)
				&& !currentFolderId.startsWith("/LOCALFOLDER") 
				&& !"/LOCALFOLDER".equals(selectItem.getFolderId()) ) 
		{
			// ネットワークが接続不可能の場合、ダイアログを表示する
			CommShowDialog.netWorkDialog(cActivity);

		} else {
			mIsParentFolder = selectItem.isParentFolder();
			// The parent entry does nothing to the stack at the top level (empty folderLayer), but
			// the list is still reloaded.
			if ( mIsParentFolder && !folderLayer.isEmpty() ) {

				// フォルダの階層戻り
				if( fromListId == ConstUtils.FOLDER_LIST_ID) {

					openMode =  0;
				}else if (openMode == 3
						&& fromFolderId.equals(currentFolderId)){
					// Leaving the favourite folder it was opened at closes the hosting screen
					// instead of popping.
					ActivityManager.finishActivty(mClassName,cActivity);
					return;
				}

				currentFolderId = folderLayer.pop() ;
				if ("/SHAREFOLDER/".equals(currentFolderId)) {
					isReadOnlyUser = false;
				}
				// A flag remembered by the shortcut path overrides the share-root reset above.
				if (hmReadOnly.containsKey(currentFolderId)) {
					isReadOnlyUser = hmReadOnly.get(currentFolderId);
				}

			} else if ( selectItem.isFolder() ){
				// A favourite folder is redirected to the upload folder stored for mode 3:
				// "/FOLDER/.Favorite." when the today-folder option is set, otherwise the stored
				// folder id.
				if ( selectItem.isFavFolder() ) {

					openMode = 3 ;
					DataBaseConfig dbConfig = new DataBaseConfig(cActivity);
					DTBean.UploadFolderTb upFolder = dbConfig.getUploadFolder(openMode);
					if (upFolder.isTodayFolder()) {
						fromFolderId = "/FOLDER/.Favorite.";
					} else {
						fromFolderId = upFolder.getSpecifiedFolderId();
					}
					selectItem.setFolderId(fromFolderId);
				}
				folderLayer.push(currentFolderId);
				currentFolderId = selectItem.getFolderId();
				// Offline items get the "/LOCALFOLDER" prefix once, so the reader takes the local
				// path.
				if ( selectItem.isOffLineMode()
						&& ! currentFolderId.startsWith("/LOCALFOLDER") ) {
					currentFolderId = "/LOCALFOLDER" + currentFolderId;
				}
				if (currentFolderId.startsWith("/SHAREFOLDER/")) {
					isReadOnlyUser = selectItem.isReadOnlyUser();
				}
			}
			// Anything under "/FOLDER" is always writable, whatever the earlier steps decided.
			if (currentFolderId.startsWith("/FOLDER")) {
				isReadOnlyUser = false;
			}
			fillList(true,true);

		}
	}
	/**
	 * Copy targets are ignored. Pictures open in AlbumPageView with the current page as the album;
	 * all other files go to displayFile.
	 */
	private void viewFile(PictureFolderStatus selectItem, int actionId) {

		if( selectItem.isCopyDstFile()) {

		} else if (!CommShowDialog.isNetworkConnected(cActivity)
				&& !currentFolderId.startsWith("/LOCALFOLDER") ) {

			//ネットワークが接続不可能の場合、ダイアログを表示する
			CommShowDialog.netWorkDialog(cActivity);

		} else {
			String fileName = selectItem.getName();
			// Shortcut names are tested by the type of their target, so "x.jpg.fvrt" counts as a
			// picture.
			if (FileTypeAnalyzer.isShortCut(selectItem.getName())) {
				fileName = fileName.replace(".fvrt", "");
			}
			if (FileTypeAnalyzer.isPicture(fileName)) {
				// アルバムリストはこちらでまとめて作成                   			
				FileInfoListWrapper albumWrapper = new FileInfoListWrapper();
				int  position = albumWrapper.setAlbumDataList(currentList, fileName);
				// Activityで取得できな分、パラメータに追加して渡す。
				Intent intent;
				if (AppCommon.PROVIDE_CODE == AppCommon.PrivideId.ELECOM ) {
					intent = new Intent(cActivity, AlbumPageView.class);
				} else {
					intent = new Intent(cActivity, AlbumPageView.class);
				}

				intent.putExtra("POSITION", position);
				intent.putExtra("FROM_LIST_ID", ConstUtils.FOLDER_LIST_ID);
				intent.putExtra("ACTION_ID", actionId);
				intent.putExtra("ALBUM_DATALIST", albumWrapper);
				// Request code 4, or 5 when actionId is 12, lets the host tell the two album
				// launches apart in its result handler.
				int requestCode = 4 ;
				if (actionId == 12 ) {
					requestCode = 5;
				}
				cActivity.startActivityForResult(intent, requestCode);

			} else {
				displayFile(selectItem,actionId);
			}
		}
	}
	/** メモの表示処理 */
	public void displayFile(PictureFolderStatus selectItem,int actionId) {

		// Downloads a file, or resolves a ".fvrt" shortcut first, and reacts to the result.
		if (!CommShowDialog.isNetworkConnected(cActivity)
				&& !currentFolderId.startsWith("/LOCALFOLDER") ) {

			//ネットワークが接続不可能の場合、ダイアログを表示する
			CommShowDialog.netWorkDialog(cActivity);

		} else {
			FilesDownLoadThread fileDownLoad = new FilesDownLoadThread(
					cActivity,((AppBean) cActivity.getApplication()));

				if(selectItem.getName().endsWith(".fvrt")){
					 fileDownLoad.commShortCutDownLoad(selectItem,actionId);
					 
				}else
				{
					fileDownLoad.commFileDownLoad(selectItem,actionId);
				}
				fileDownLoad.setThreadEndListener(new FilesDownLoadThread.OnThreadEndListener() {
					
				public void onThreadEndListener(int result, String filePath) {				
				}
				
				public void onThreadEndListener(CommResultInfo resultInfo) {
					// Codes 18, 404 and 409, and code 8 for action 12, reload the folder with the
					// existing pager.
					if (resultInfo.getResCode() == 8 
							&& actionId == 12) {
						fillList(false,false);
						
					}else if (resultInfo.getResCode() == 18 
							|| resultInfo.getResCode() == 404
							|| resultInfo.getResCode() == 409 ) {
						fillList(false,false);
						
					} else if (resultInfo.getResCode() == 0) {
						
						PictureFolderStatus item = new PictureFolderStatus();//New PictureFolderStatus Item For Attach In FilesDown
						// A shortcut to a folder, or action 9, opens the target as a folder. The
						// item name is the text after the last slash: "/FOLDER/a/b" gives "b".
						if(resultInfo.getShortCutFileInfo().isFolder() || actionId == 9)
						{
							item.setFolderType(PictureFolderStatus.FolderType.FOLDER);
							String folderPath = resultInfo.getShortCutFileInfo().getFullPath();
							int pos = folderPath.lastIndexOf("/") ;
							
							item.setName(folderPath.substring(pos + 1)); 
							item.setFolderId(resultInfo.getShortCutFileInfo().getFullPath());
							item.setFullPath(folderPath);
							item.setReadOnlyUser(resultInfo.isReadOnlyUser());
							// Marks the next read as a shortcut read so a 404 is reported. Also
							// remembers the current folder's read-only flag for the way back.
							isShortCutFolder = true ;
							hmReadOnly.clear();
							hmReadOnly.put(currentFolderId, isReadOnlyUser);
							
							viewFolderList(item);
						}
						else
						{
							// A shortcut to a file downloads the first entry returned, placed
							// under the shortcut's target path.
							item.setFileValues(resultInfo.getFileInfoList().get(0),resultInfo.getShortCutFileInfo().getFullPath());
							item.setReadOnlyUser(resultInfo.isReadOnlyUser());			
							fileDownLoad.commFileDownLoad(item,actionId);
						}

					}
				}

			});

		}
	}
	 




	@Override
	public void onResume() {
		// The static flag lets another screen request one reload of this list on the next resume.
		if (isNeedRefresh ) {
			isNeedRefresh = false ;
			refreshDataAndView();
		}

	 
	}
	/**
	 * 刷新listview view
	 */
	public void refreshView() {
		ChatContentMonthAdapter.notifyDataSetChanged();

	}
	/**
	 * Runs on a background thread. It fetches the month's messages from the "/CHATROOM" request
	 * path, sorts them newest first, and posts a replacement of dataList.
	 */
	public void refreshData() {

		CommResultInfo resultInfo = netSubUser.getFolderXML(Utility.getChatRequestPath("/CHATROOM", ChatGroupListActivity.currentChatRoomFullPath, currentYear, currentMonth)
				, 2);// USING NET TO VISIT CHAT IN SERVER
		// On error it posts the error runnable and leaves dataList unchanged.
		if (resultInfo.getResCode() != 0) {
			result = resultInfo.getResCode();
			m_notify_handler.post(run_procServerReadError);
			return;
		}
		final List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();
		// 按日期降序排序，无日期的排在后面
		Collections.sort(netList, new Comparator<CommFolderStatusHDP>() {
			public int compare(CommFolderStatusHDP o1, CommFolderStatusHDP o2) {

				if ((o1.getDate() == null || o1.getDate().equals(""))
						&& (o2.getDate() == null || o2.getDate().equals(""))) {
					return 0;
				}
				if ((o2.getDate() == null || o2.getDate().equals(""))) {
					return -1;
				} else if ((o1.getDate() == null || o1.getDate().equals(""))) {
					return 1;
				}

				return ((Long) (new Date(o2.getDate()).getTime()))
						.compareTo((Long) (new Date(o1.getDate()).getTime()));

			}
		});
		// The swap is posted to m_notify_handler rather than done here, so dataList changes only
		// on that handler's thread. Runnables on one handler run in post order, so the swap
		// happens before the refresh that refreshDataAndView posts next.
		m_notify_handler.post(new Runnable() {
			public void run() {
				dataList.clear();
				dataList.addAll(netList);
			}
		});
	}
	
	/**
	 * Shows the shared progress dialog, then calls refreshData on a new thread. The refresh
	 * runnable is posted afterward, so the dialog is closed on success and on error alike.
	 */
	public void refreshDataAndView() {

		if (m_dlgProg == null) {			
			m_dlgProg = new ProgressDialog(cActivity);

			m_dlgProg
			.setMessage(cActivity.getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
			m_dlgProg.setCancelable(true);
			m_dlgProg.setCanceledOnTouchOutside(false);
			m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					CommCoreSubUser.isCancelFlg = true;
					m_dlgProg = null;

				}
			});
			m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					// Cancel ボタン押下

					dialog.cancel();

				}
			});
			m_dlgProg.show();	

		}
		new Thread() {
			@Override
			public void run() {
				
				refreshData() ;
				m_notify_handler.post(run_procServerReadFinished_Refresh);
			}
		}.start();
		
	}
	/**
	 * Stores the message in the static ChatContentListActivity.infoCommFolderStatusHDP and
	 * downloads its file with action 0. The end listener takes no action.
	 */
	public void editExistMemo(CommFolderStatusHDP info){
		ChatContentListActivity.infoCommFolderStatusHDP = info;
		PictureFolderStatus memoItem = new PictureFolderStatus();//New PictureFolderStatus Item For Attach In FilesDown
		
		String parentFolderString = info.getFullPath();
		// The parent folder is the full path before the last slash: "/CHATROOM/r/m.txt" gives
		// "/CHATROOM/r".
		int index = parentFolderString.lastIndexOf("/");
		parentFolderString = parentFolderString.substring(0,index);
		memoItem.setFileValues(info,parentFolderString);
		FilesDownLoadThread fileDownLoad = new FilesDownLoadThread(
				cActivity,((AppBean) cActivity.getApplication()));
		fileDownLoad.commFileDownLoad(memoItem,0);
		
		
		fileDownLoad.setThreadEndListener(new FilesDownLoadThread.OnThreadEndListener() {
		
		public void onThreadEndListener(int result, String filePath) {
		
		}

		public void onThreadEndListener(CommResultInfo resultInfo) {
		}
	});
	
		
	}
	
	/**
	 * Searches the selected month on the server with the key as the filename query, for example
	 * "?filename=" followed by the encoded key. Results come back through resultHandler, which
	 * filters, sorts and appends them.
	 */
	public void refreshSearchDataAndView() {
		if (m_dlgProg == null) {			
			m_dlgProg = new ProgressDialog(cActivity);

			m_dlgProg
			.setMessage(cActivity.getString(R.string.proc_net));
			m_dlgProg.setIndeterminate(false);
			m_dlgProg.setCancelable(true);
			m_dlgProg.setCanceledOnTouchOutside(false);
			m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					CommCoreSubUser.isCancelFlg = true;
					m_dlgProg = null;

				}
			});
			m_dlgProg.setButton(cActivity.getString(ResouceValue.btnComCancel()),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					// Cancel ボタン押下

					dialog.cancel();

				}
			});
			m_dlgProg.show();	

		}
		new Thread() {
			@Override
			public void run() {
				CommResultInfo resultInfo = netSubUser.searchFolder("/CHATSEARCH"
						+ ChatGroupListActivity.currentChatRoomFullPath + "/.CHAT./"
						+ currentYear + "/" + currentMonth
						,String.format(
								"?%s=%s",
								"filename", searchKey),
								2, resultHandler);

				// Codes 0, 404 and 410 show no error. The other codes show the error toast, which
				// also closes the progress dialog.
				if (resultInfo.getResCode() == 0
						|| resultInfo.getResCode() == 404
						|| resultInfo.getResCode() == 410) {

				} else {
					result = resultInfo.getResCode();
					m_notify_handler.post(run_procServerReadError);
				}
			}
		}.start();
	}
}
