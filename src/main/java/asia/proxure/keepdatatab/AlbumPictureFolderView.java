/*
 * Browses the server-side folders behind the album, voice-recorder or memo tab, chosen by the
 * IN_MODE extra, as a list or a grid, starting from a top level of two entries built locally.
 * Navigation moves currentFolderId and the folderLayer stack, then fillList starts
 * ServerReadThread, which fetches the folder, builds items, cuts them into pages of 50 through
 * pageDao and posts run_procServerReadFinished to the UI thread to rebuild the adapter and
 * buttons. When a read fails, run_procServerReadError puts back the previous list and folder
 * position. The paging and sort threads post that same finished runnable, and the worker threads
 * and the UI thread share items, currentList, pageDao and m_dlgProg. CommHandler delivers
 * display-mode changes and hard-key or menu messages through the two handlers at the end of the
 * class.
 */
package asia.proxure.keepdatatab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.db.UploadThread;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.ListComparator;
import asia.proxure.keepdatatab.util.PageDaoImpl;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import jp.co.zalrotia.R;

public class AlbumPictureFolderView extends ListActivity {

	/**
	 * Defaults to album mode and is replaced by the IN_MODE extra; it picks the visible action
	 * buttons, the root folder, the upload-folder table row and which function-limit preference is
	 * checked.
	 */
	private int  fromListId = ConstUtils.ALBUM_LIST_ID;
	/**
	 * 0 shows the ListView and 1 shows the GridView; displayCurrentItems builds an adapter only
	 * for these two values.
	 */
	private int displayMode = 0;
	/**
	 * Marks the top level that ServerReadThread builds locally instead of fetching from the
	 * server.
	 */
	private static final String BASE_FOLDER_ID = "";
	/**
	 * Replaced in onCreate by the localized name, which becomes the name of the parent row and is
	 * handed to ListComparator when sorting.
	 */
	private String PARENT_FOLDER = BASE_FOLDER_ID;

	private String currentFolderId = BASE_FOLDER_ID;
	private AppBean bean;
	private CommPreferences sharePrefs = null;
	private boolean hasFileFlg = false;
	/**
	 * Full listing of the current folder, parent row included; fileRename, the paste action and
	 * canDeleteFolder read it.
	 */
	private List<PictureFolderStatus> items = null;
	/**
	 * Listing from before the last read, put back into items by run_procServerReadError.
	 */
	private List<PictureFolderStatus> oldItems = null;
	/**
	 * Only the entries of the current page, which the list or grid adapter displays.
	 */
	private List<PictureFolderStatus> currentList = null;
	private ShareFolderAdapter lAdapter = null;
	private GridViewAdapter gAdapter = null;
	private GridView gridView;
	private ListView listView;
	/**
	 * Cuts items into pages of 50; it is created by the first read, so the page buttons must not
	 * act before that.
	 */
	private PageDaoImpl pageDao = null;
	/**
	 * Tells ServerReadThread whether to build a new pager or refill the existing one through
	 * initList.
	 */
	private boolean isNewPageDao = false;
	/**
	 * Error code set by ServerReadThread and read, then reset to 0, by run_procServerReadError.
	 */
	private int result = 0;
	/**
	 * The single progress dialog; each caller creates it only when null, so overlapping loads
	 * share one dialog, and both result runnables dismiss it and set it back to null.
	 */
	private ProgressDialog m_dlgProg = null;
	/**
	 * Created while the activity is constructed on the main thread, so the runnables that worker
	 * threads post to it run on the UI thread.
	 */
	final Handler m_notify_handler = new Handler();
	private CommCoreSubUser netSubUser;

	/**
	 * Ids of the folders above the current one: pushed on each step down, popped when the parent
	 * row is opened.
	 */
	private Stack<String> folderLayer = new Stack<String>();
	/**
	 * Together with prevFolderId, records the last navigation step so that a failed read can undo
	 * it.
	 */
	private boolean mIsParentFolder = false;
	private String prevFolderId = null;
	/**
	 * Read-only state of the current share folder; it is copied onto every listed item and cleared
	 * under /FOLDER.
	 */
	private boolean isReadOnlyUser = false;
	/**
	 * Set while a folder opened through a shortcut is being read, so a 404 from the server is
	 * reported as an error; for other folders a 404 falls through and the list is built from the
	 * file list the result carries.
	 */
	private boolean isShortCutFolder = false;
	private TextView tvStorage = null;
	private ImageButton btnAlbumImport,btnCameraImage,btnCameraVideo,btnAudio,btnMemoCreate;
	private ImageButton iBtnPrePage,iBtnNextPage;
	private TextView txtPageInfo;
	private Button btnPaste;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sharefolderlist);

		// Bundle.getInt returns 0 when IN_MODE is absent, while no extras at all leaves the album
		// default.
		Bundle bData = getIntent().getExtras();
		if(bData != null) {
			fromListId = bData.getInt("IN_MODE");
		}
    	// Hides the soft keyboard if some view still holds focus from the previous screen.
    	InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	View view = this.getCurrentFocus();
    	if (view != null) {
    		manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}
		// The handlers are registered before the user check, so display and key messages arrive
		// even when setup stops early.
		displayMode = CommHandler.getDisplayMode();
		CommHandler.setDisplayHandler(mDisplayHandler);
		CommHandler.setHardKeyHandler(mHardKeyHandler);
		// Without a user id nothing below runs: no views are looked up and no listing is loaded.
		if("".equals(AppCommon.getUserId())){
			return;
		}

		// Registered by simple class name; onDestroy removes the entry and doBackKey at the top
		// level clears all of them.
		ActivityManager.addActivty(getClass().getSimpleName(), this);

		PARENT_FOLDER = getString(R.string.parent_folder);
		listView = getListView();
		listView.setItemsCanFocus(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		gridView = (GridView)findViewById(R.id.albummGridview);
		// Same visibility rule that mDisplayHandler applies when the mode changes later.
		if (this.displayMode == 0) {
        	gridView.setVisibility(GridView.GONE);
        	listView.setVisibility(ListView.VISIBLE);
		} else {
			gridView.setVisibility(GridView.VISIBLE);
        	listView.setVisibility(ListView.GONE);
		}

		bean = (AppBean)getApplication();
		sharePrefs = new CommPreferences(getApplicationContext());

		doButtonAction();

		tvStorage = (TextView) findViewById(R.id.txtComment);
		TabMain.setTextViewStorage(tvStorage);
		// The status line shows the upload-stopped message while uploads are stopped and the
		// storage capacity otherwise; deleteFile repeats this after a successful delete.
		if (UploadThread.IS_UPLOAD_STOP) {
			tvStorage.setText(R.string.upload_stop_msg);
		} else {
			tvStorage.setText(sharePrefs.getCapacityInfo());
		}

		// Starts at the top level with a new pager.
		currentFolderId = BASE_FOLDER_ID;
		netSubUser = new CommCoreSubUser(this);
		fillList(true);

	}

	private void doButtonAction(){
		FrameLayout flAction = (FrameLayout)findViewById(R.id.flAction);
		flAction.setVisibility(FrameLayout.VISIBLE);

		// The refresh button lives in the view of the current tab of TabMain's right tab host and
		// is wired only when that view exists.
		View runTabView = TabMain.mRightTabHost.getCurrentTabView();
		if(runTabView != null){
			final ImageButton ibRefresh = (ImageButton) runTabView.findViewById(R.id.btnRefresh);
			ibRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Refresh acts only while the button is selected, and it needs a network
					// connection only below the top level, because the top level is built without
					// the server.
					if(ibRefresh.isSelected()){
						if(!"".equals(currentFolderId)){
							if(!CommShowDialog.isNetworkConnected(AlbumPictureFolderView.this)){
								CommShowDialog.netWorkDialog(AlbumPictureFolderView.this);
								return;
							}
						}
						AlbumPictureFolderView.this.fillList(false);
					}
				}
			});
		}

		// The header frame is looked up only for the ENET provider code, and only that case sets a
		// background on it.
		FrameLayout flHeadBar = null;
		if(AppCommon.PROVIDE_CODE == AppCommon.PrivideId.ENET){
			flHeadBar = (FrameLayout)findViewById(R.id.flAction);
		}

		btnAlbumImport = (ImageButton)findViewById(R.id.album_import);
		btnCameraImage = (ImageButton)findViewById(R.id.btn_camera_image);
		btnCameraVideo = (ImageButton)findViewById(R.id.btn_camera_video);
		btnAudio = (ImageButton)findViewById(R.id.record);
		btnMemoCreate = (ImageButton)findViewById(R.id.memo_create);

		// Audio mode keeps only the record button, memo mode only the memo button, and album mode
		// keeps import, photo and video capture.
		if(fromListId == ConstUtils.AUDIO_LIST_ID){
			btnAlbumImport.setVisibility(ImageButton.GONE);
			btnCameraImage.setVisibility(ImageButton.GONE);
			btnCameraVideo.setVisibility(ImageButton.GONE);
			btnMemoCreate.setVisibility(ImageButton.GONE);
			if(AppCommon.PROVIDE_CODE == AppCommon.PrivideId.ENET){
				flHeadBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_voicememo));
			}
		} else if(fromListId == ConstUtils.MEMO_LIST_ID){
			btnAlbumImport.setVisibility(ImageButton.GONE);
			btnCameraImage.setVisibility(ImageButton.GONE);
			btnCameraVideo.setVisibility(ImageButton.GONE);
			btnAudio.setVisibility(ImageButton.GONE);
			if(AppCommon.PROVIDE_CODE == AppCommon.PrivideId.ENET){
				flHeadBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_memo));
			}
		} else {
			btnMemoCreate.setVisibility(ImageButton.GONE);
			btnAudio.setVisibility(ImageButton.GONE);
			if(AppCommon.PROVIDE_CODE == AppCommon.PrivideId.ENET){
				flHeadBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_album));
			}
		}
			
		// Each action button first requires an SD card and then checks its function-limit
		// preference, showing a toast or the limiter dialog and stopping when either fails.
		btnAlbumImport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!Utility.hasSDCard()) {
					Toast.makeText(AlbumPictureFolderView.this, R.string.no_sdcard_msg, Toast.LENGTH_SHORT).show();
					return;
				}
				if (CommShowDialog.isFuncDisable(sharePrefs.getFuncAlbum())) {
					CommShowDialog.funcLimiterDialog(AlbumPictureFolderView.this);
					return;
				}
				Intent intent = new Intent(AlbumPictureFolderView.this, SelectFolderView.class);
				intent.putExtra("MODE", SelectFolderView.MODE_IMPORT);
				AlbumPictureFolderView.this.startActivity(intent);
			}			
		});

		btnCameraImage.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View view) {
				if (!Utility.hasSDCard()) {
					Toast.makeText(AlbumPictureFolderView.this, R.string.no_sdcard_msg, Toast.LENGTH_SHORT).show();
					return;
				}
				if (CommShowDialog.isFuncDisable(sharePrefs.getFuncAlbum())) {
					CommShowDialog.funcLimiterDialog(AlbumPictureFolderView.this);
					return;
				}
				try {
					CameraManagerByIntent cameraMgr = new CameraManagerByIntent();
					cameraMgr.initCameraManager(AlbumPictureFolderView.this);
					// The capture intent is started from the parent activity with request code 1
					// (photo; video uses 3), so the result arrives in the parent; isEnterNewApp is
					// set before the launch and cleared again if the launch throws.
					Intent intent = CameraManagerByIntent.getStartCameraIntent(MediaStore.ACTION_IMAGE_CAPTURE);
					ActivityManager.isEnterNewApp = true;
					AlbumPictureFolderView.this.getParent().startActivityForResult(intent,1);
					
				}catch (Exception e) {
					e.printStackTrace();
					ActivityManager.isEnterNewApp = false;
					Toast.makeText(AlbumPictureFolderView.this, e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnCameraVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!Utility.hasSDCard()) {
					Toast.makeText(AlbumPictureFolderView.this, R.string.no_sdcard_msg, Toast.LENGTH_SHORT).show();
					return;
				}
				if (CommShowDialog.isFuncDisable(sharePrefs.getFuncAlbum())) {
					CommShowDialog.funcLimiterDialog(AlbumPictureFolderView.this);
					return;
				}
				try {
					CameraManagerByIntent cameraMgr = new CameraManagerByIntent();
					cameraMgr.initCameraManager(AlbumPictureFolderView.this);
					Intent intent = CameraManagerByIntent.getStartCameraIntent(MediaStore.ACTION_VIDEO_CAPTURE);
					ActivityManager.isEnterNewApp = true;
					AlbumPictureFolderView.this.getParent().startActivityForResult(intent,3);
				
				}catch (Exception e) {
					e.printStackTrace();
					ActivityManager.isEnterNewApp = false;
					Toast.makeText(AlbumPictureFolderView.this, e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnAudio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!Utility.hasSDCard()) {
					Toast.makeText(AlbumPictureFolderView.this, R.string.no_sdcard_msg, Toast.LENGTH_SHORT).show();
					return;
				}
				if (CommShowDialog.isFuncDisable(sharePrefs.getFuncRecord())) {
					CommShowDialog.funcLimiterDialog(AlbumPictureFolderView.this);
					return;
				}
				Intent intent = new Intent(AlbumPictureFolderView.this,AudioRecorder.class);
				AlbumPictureFolderView.this.startActivity(intent);
			}
		});

		btnMemoCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				if (!Utility.hasSDCard()) {
					Toast.makeText(AlbumPictureFolderView.this, R.string.no_sdcard_msg, Toast.LENGTH_SHORT).show();
					return;
				}
				if (CommShowDialog.isFuncDisable(sharePrefs.getFuncMemo())) {
					CommShowDialog.funcLimiterDialog(AlbumPictureFolderView.this);
					return;
				}
				newMemoFile();
			}
		});

		// The page buttons stay disabled until setButtonEnabled runs after the first load; each
		// press moves pageDao and then ListPaging cuts the new page on a worker thread.
		iBtnPrePage = (ImageButton)findViewById(R.id.ibtnPrePage);
		iBtnPrePage.setEnabled(false);
		iBtnPrePage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pageDao.prePage();
				ListPaging();
			}
		});

		iBtnNextPage = (ImageButton)findViewById(R.id.ibtnNextPage);
		iBtnNextPage.setEnabled(false);
		iBtnNextPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pageDao.nextPage();
				ListPaging();
			}
		});

		txtPageInfo = (TextView)findViewById(R.id.txtPageInfo);
		txtPageInfo.setEnabled(false);
		txtPageInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AlbumPictureFolderView.this.startPageSelectDialog();
			}
		});

		btnPaste = (Button)findViewById(R.id.btnPaste);
		btnPaste.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty copy list just hides the button, with no dialog.
				if (FilesCopyThread.getCopyList().size() == 0) {
					AlbumPictureFolderView.this.btnPaste.setVisibility(Button.GONE);
					return;
				}
				if (!CommShowDialog.isNetworkConnected(AlbumPictureFolderView.this)) {
					CommShowDialog.netWorkDialog(AlbumPictureFolderView.this);
					return;
				}
				new AlertDialog.Builder(AlbumPictureFolderView.this)
		 		.setTitle(R.string.btn_paste)
		 		.setMessage(R.string.pastes_message)
		 		.setPositiveButton(ResouceValue.btnComOK(), new android.content.DialogInterface.OnClickListener(){
		 			public void onClick(DialogInterface dialog, int whichButton) {
		 				// After confirmation the copy thread copies the copy list into the current
		 				// folder, given the current listing; when it ends the button hides if the
		 				// copy list is now empty, and the folder is reloaded either way.
		 				FilesCopyThread filesCopy = new FilesCopyThread(AlbumPictureFolderView.this);
		 				filesCopy.setThreadEndListener(new FilesCopyThread.OnThreadEndListener() {
							public void onThreadEndListener(int result) {
								if(FilesCopyThread.getCopyList().size() == 0){
				 					AlbumPictureFolderView.this.btnPaste.setVisibility(Button.GONE);
				 				}
								AlbumPictureFolderView.this.fillList(false);
							}
						});
		 				filesCopy.commFilesCopy(currentFolderId,false,items);
		 			}
		 		})
		 		.setNegativeButton(ResouceValue.btnComCancel(), null)
		 		.show();
			}
		});
	}

	/**
	 * Proposes a file name built by Utility.makeFileName with a .txt suffix; only the file-name
	 * callback acts, opening MemoView in OPEN_MODE 0 with the entered name and closing the input
	 * dialog.
	 */
	private void newMemoFile(){
		CommShowDialog commDialog = new CommShowDialog(AlbumPictureFolderView.this);
		final AlertDialog inputDialog = commDialog.fnInputDialog(Utility.makeFileName("", ".txt"),CommShowDialog.AlertShowId.NEW_MEMO);
		commDialog.setOnDialogConfListener(new CommShowDialog.OnDialogConfListener() {

			public void OnClickListener(int pos, boolean isChecked) {
			}

			public void OnClickListener(AlertDialog alertDlg, int chkCnt) {
			}

			public void OnClickListener(String fileName, boolean isFName, TextView txtErrMsg) {
				Intent intent = new Intent(AlbumPictureFolderView.this,MemoView.class);
				intent.putExtra("OPEN_MODE",0);
				intent.putExtra("FILE_NAME",fileName);
				AlbumPictureFolderView.this.startActivity(intent);
				inputDialog.dismiss();
			}
		});
	}
	
	/**
	 * Stops the thumbnail threads of the old adapters first, then builds a new adapter over
	 * currentList on each call, so every page change, sort or mode switch redraws from scratch.
	 */
	private void displayCurrentItems(){
		endThumbnail();
		if(displayMode == 0){
			lAdapter = new ShareFolderAdapter(AlbumPictureFolderView.this, currentList, listView);
			// Items are marked as share-folder items when the current path starts with
			// /SHAREFOLDER/.
			lAdapter.setShareFolder(currentFolderId.startsWith("/SHAREFOLDER/"));
			lAdapter.setCheckBoxStatus(ShareFolderAdapter.CheckBoxStatus.GONE);
			lAdapter.setClickListener(new ShareFolderAdapter.OnClickListener() {
				public void onClickListener(int position) {
					PictureFolderStatus currentItem = lAdapter.getItem(position);
					if(currentItem.isFolder()){
						viewFolderList(currentItem);
					}else{
						// A tap opens a folder or shows a file with action 0, which for a picture
						// opens the album viewer.
						displayFile(currentItem, 0);
					}
				}

				public void onLongClickListener(int position) {
					PictureFolderStatus currentItem = lAdapter.getItem(position);
					// The parent row has no detail dialog.
					if(!currentItem.isParentFolder()){
						CommShowDialog commDialog = new CommShowDialog(AlbumPictureFolderView.this);
						commDialog.displayFileDetail(currentItem);
					}
				}

				public void onMenuClickListener(View v, int position) {
					menuClickPopUp(v, lAdapter.getItem(position));
				}
			});
			setListAdapter(lAdapter);
		}else if(displayMode == 1){
			gAdapter = new GridViewAdapter(AlbumPictureFolderView.this, currentList, gridView);
			gAdapter.setHasCheckBox(false);
			gAdapter.setClickListener(new GridViewAdapter.OnClickListener(){
				// The grid reads the tapped entry from currentList, which holds the same page the
				// adapter was built from.
				public void onClickListener(int position) {
					PictureFolderStatus currentItem = currentList.get(position);
					if(currentItem.isFolder()){
						viewFolderList(currentItem);
					}else{
						displayFile(currentItem, 0);
					}
				}

				public void onLongClickListener(int position) {
					longClickPopUp(position);
				}
			});
			gridView.setAdapter(gAdapter);
		}
	}

	/**
	 * Does nothing, without a message, when the function of the current mode is limited; otherwise
	 * it shows the menu entries that DialogItemBean builds for the item and passes the chosen
	 * entry's index to doActionBySelectIndex.
	 */
	private void menuClickPopUp(View v, PictureFolderStatus selectItem){
		final PictureFolderStatus currentItem = selectItem;
		if(this.fromListId == ConstUtils.AUDIO_LIST_ID){
			if (CommShowDialog.isFuncDisable(sharePrefs.getFuncRecord())) {
				return;
			}
		} else if(this.fromListId == ConstUtils.MEMO_LIST_ID){
			if (CommShowDialog.isFuncDisable(sharePrefs.getFuncMemo())) {
				return;
			}
		} else {
			if (CommShowDialog.isFuncDisable(sharePrefs.getFuncAlbum())) {
				return;
			}
		}
		final List<DialogItemBean> menuItems = DialogItemBean.loadDialogList(getApplicationContext(), currentItem);

		MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(AlbumPictureFolderView.this, v);
		popup.setmMenuItems(menuItems);
		popup.showPopupView(240,16);
		popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {
            @Override
            public void onSelection(int positon, long id) {
            	AlbumPictureFolderView.this.doActionBySelectIndex(menuItems.get(positon).getIndex(), currentItem);
            }
        });
	}

	/**
	 * Grid long press: the same function-limit checks as the popup menu, then a list dialog titled
	 * with the item's display name, shown only when the list adapter allows a long press on the
	 * item.
	 */
	private void longClickPopUp(int position){
		if(this.fromListId == ConstUtils.AUDIO_LIST_ID){
			if (CommShowDialog.isFuncDisable(sharePrefs.getFuncRecord())) {
				return;
			}
		} else if(this.fromListId == ConstUtils.MEMO_LIST_ID){
			if (CommShowDialog.isFuncDisable(sharePrefs.getFuncMemo())) {
				return;
			}
		} else {
			if (CommShowDialog.isFuncDisable(sharePrefs.getFuncAlbum())) {
				return;
			}
		}

		final PictureFolderStatus currentItem = currentList.get(position);
		if(lAdapter.canLongClick(currentItem)){

			final List<DialogItemBean> dialogList = DialogItemBean.loadDialogList(getApplicationContext(), currentItem);
			DialogAdapter dlgAdapter = new DialogAdapter(this, dialogList);

			AlertDialog.Builder listPopMenu = new AlertDialog.Builder(this);
			listPopMenu.setTitle(currentItem.getDispName());
			listPopMenu.setAdapter(dlgAdapter,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog1, int which) {
					AlbumPictureFolderView.this.doActionBySelectIndex(dialogList.get(which).getIndex(),currentItem);
				}
			});

			AlertDialog listPopDialog = listPopMenu.create();
			listPopDialog.show();
		}
	}

	@Override
	public void onDestroy() {
		// Deletes the temporary download folder and stops the thumbnail threads before removing
		// this activity from ActivityManager.
		if (bean != null) {
			Utility.deleteDirOrFiles(bean.getPathTemp());
		}
		endThumbnail();
		ActivityManager.removeActivty(getClass().getSimpleName());
		super.onDestroy();
	}

	/**
	 * The sort id is saved to preferences before the thread starts, because ItemSortThread reads
	 * it back from there.
	 */
	private void itemSort(int sortId){
		if (m_dlgProg == null) {
			m_dlgProg = CommShowDialog.showProgDialog(this);
		
		}
		sharePrefs.saveSortId(sortId);
		new ItemSortThread().start();
	}

	private void ListPaging(){
		if (m_dlgProg == null) {
			m_dlgProg = CommShowDialog.showProgDialog(this);
		}
		new ListPagingThread().start();
	}

	/**
	 * The paste button is hidden at the top level, for read-only users and inside
	 * /FOLDER/BackupFolder; elsewhere it shows only when the copy list is non-empty and was filled
	 * in the same mode, as recorded in FilesCopyThread.functionId.
	 */
	private void setButtonEnabled() {
		if (currentFolderId.equals(BASE_FOLDER_ID) || isReadOnlyUser || currentFolderId.startsWith("/FOLDER/BackupFolder")) {
			btnPaste.setVisibility(Button.GONE);
		} else {
			if (FilesCopyThread.getCopyList().size() > 0 && FilesCopyThread.functionId == fromListId) {
				btnPaste.setVisibility(Button.VISIBLE);
			} else {
				btnPaste.setVisibility(Button.GONE);
			}
		}
		txtPageInfo.setText(String.format("Page %d / %d", pageDao.getCurrentPage(), pageDao.getPageNum()));
		// Worked case: on page 1 of 3 back is off and forward is on, on page 3 of 3 forward is
		// off, and with one page everything is off, including the page text that opens the page
		// dialog.
		if (pageDao.getPageNum() == 1) {
			iBtnPrePage.setEnabled(false);
			iBtnNextPage.setEnabled(false);
			txtPageInfo.setEnabled(false);
		} else {
			txtPageInfo.setEnabled(true);
			if (pageDao.getCurrentPage() - 1 > 0) {
				iBtnPrePage.setEnabled(true);
			} else {
				iBtnPrePage.setEnabled(false);
			}
			if (pageDao.getCurrentPage() + 1 <= pageDao.getPageNum()) {
				iBtnNextPage.setEnabled(true);
			} else {
				iBtnNextPage.setEnabled(false);
			}
		}
		// Also refreshes the page dialog, if it has ever been opened.
		setDialogButtonEnabled();
	}

	/**
	 * Indexes come from the DialogItemBean menu entries; any index without a case is ignored.
	 */
	private void doActionBySelectIndex(int index,PictureFolderStatus currentItem){
		switch(index){
		case 0:
			if(currentItem.isFolder()){
				viewFolderList(currentItem);
			}else{
				displayFile(currentItem, index);
			}
			break;
		case 1:
			fileRename(currentItem);
			break;
		case 2:
			deleteFile(currentItem);
			break;
		case 3:
			// The copy list is replaced by this single item and tagged with the current mode, so
			// the paste button appears only in views of that same mode.
			List<PictureFolderStatus> addFileList = new ArrayList<PictureFolderStatus>();
			addFileList.add(currentItem);
			FilesCopyThread.setCopyList(addFileList);
			FilesCopyThread.functionId = fromListId;
			btnPaste.setVisibility(Button.VISIBLE);
			break;
		case 5:
			displayFile(currentItem, 5);
			break;
		case 6:
			// Files larger than the web download limit get the oversize dialog instead of the
			// web-link screen.
			if(currentItem.getFileSize4Req() > sharePrefs.webDlMaxSize()){
				CommShowDialog commDialog = new CommShowDialog(this);
				commDialog.webLinkOverSizeDialog(sharePrefs.webDlMaxSize(),"");
				return;
			}
			Intent webIntent = new Intent(this,ShareWebLinkDialog.class);
			webIntent.putExtra("FILES_KEY", currentItem.getFolderId());
			startActivity(webIntent);
			break;
		case 7:
			Intent netIntent = new Intent(this, NetPrintDialog.class);
			netIntent.putExtra("FILES_KEY", currentItem.getFolderId());
			netIntent.putExtra("FILES_NAME", currentItem.getName());
			startActivity(netIntent);
			break;
		case 8:
			addFavorite(currentItem);
			break;
		case 9:
			displayFile(currentItem, 9);
			break;
		case 13:
			// Only hands the item to a new rename thread as the upload folder; no reload follows.
			FileRenameThread rnThread = new FileRenameThread(AlbumPictureFolderView.this);
			rnThread.setUploadFolder(currentItem);
			break;
		case 17:
			this.displayFile(currentItem, index);
			break;
		}
	}

	/**
	 * Needs a network connection, and items marked as copy destinations are ignored.
	 */
	private void displayFile(PictureFolderStatus selectItem, int actionId){
		if(!CommShowDialog.isNetworkConnected(this)){
			CommShowDialog.netWorkDialog(this);
			return;
		}
		if(selectItem.isCopyDstFile()){
			return;
		}

		String fileName  = selectItem.getName();
		// For a shortcut the .fvrt suffix is removed, so the type is judged on the target's name:
		// "a.jpg.fvrt" is checked as "a.jpg".
		if(FileTypeAnalyzer.isShortCut(selectItem.getName())){
			fileName = fileName.replace(".fvrt", "");
		}

		// Only action 0 on a picture opens the album viewer, over the current page's list with the
		// tapped picture's position; every other case downloads.
		if(actionId == 0 && FileTypeAnalyzer.isPicture(fileName)){

			FileInfoListWrapper albumWrapper = new FileInfoListWrapper();
			int position = albumWrapper.setAlbumDataList(currentList, fileName);

			Intent intent = new Intent(AlbumPictureFolderView.this,AlbumPageView.class);
			intent.putExtra("POSITION", position);
			intent.putExtra("SDCARD",false);
			intent.putExtra("FROM_LIST_ID", ConstUtils.ALBUM_LIST_ID);
			intent.putExtra("ALBUM_DATALIST", albumWrapper);

			// Launched from the tab host's parent with request code 4, falling back to this
			// activity when there is no parent.
			Activity parentActivity = this.getParent();
			if(parentActivity == null){
				parentActivity = this;
			}
			parentActivity.startActivityForResult(intent,4);
		} else {

			final FilesDownLoadThread fileDownLoad = new FilesDownLoadThread(AlbumPictureFolderView.this, bean);
			fileDownLoad.setFromListId(this.fromListId);

			if(selectItem.getName().endsWith(".fvrt")){
				fileDownLoad.commShortCutDownLoad(selectItem, actionId);
			} else {
				// While the memo function is limited, the item is downloaded as read-only.
				if(CommShowDialog.isFuncDisable(sharePrefs.getFuncMemo())){
					selectItem.setReadOnlyUser(true);
				}
				fileDownLoad.commFileDownLoad(selectItem, actionId);
			}

			fileDownLoad.setThreadEndListener(new FilesDownLoadThread.OnThreadEndListener() {

				public void onThreadEndListener(int result, String filePath) {
				}
				public void onThreadEndListener(CommResultInfo resultInfo) {
					// 404 or 409 reloads the folder, while 0 carries the resolved target; any
					// other code does nothing here.
					if(resultInfo.getResCode() == 404 || resultInfo.getResCode() == 409){
						fillList(false);
					} else if(resultInfo.getResCode() == 0){
						PictureFolderStatus item = new PictureFolderStatus();
						// A shortcut to a file is downloaded directly; a shortcut to a folder opens that folder
						if(!resultInfo.getShortCutFileInfo().isFolder() && actionId != 9){
							item.setFileValues(resultInfo.getFileInfoList().get(0), resultInfo.getShortCutFileInfo().getFullPath());
							item.setReadOnlyUser(resultInfo.isReadOnlyUser());
							if(CommShowDialog.isFuncDisable(sharePrefs.getFuncMemo())){
								item.setReadOnlyUser(true);
							}
							fileDownLoad.commFileDownLoad(item,0);
						} else {
							item.setFolderType(PictureFolderStatus.FolderType.FOLDER);
							String folderPath =  resultInfo.getShortCutFileInfo().getFullPath();
							// The folder name is the last path segment: "/FOLDER/Photos/Trip"
							// gives "Trip".
							int pos = folderPath.lastIndexOf("/");
							item.setName(folderPath.substring(pos+1));
							item.setFolderId(resultInfo.getShortCutFileInfo().getFullPath());
							item.setFullPath(folderPath);
							item.setReadOnlyUser(resultInfo.isReadOnlyUser());
							// Makes a 404 while reading this folder show as an error instead of an
							// empty list.
							isShortCutFolder = true;
							AlbumPictureFolderView.this.viewFolderList(item);
						}
					}
				}
			});
		}
	}

	/**
	 * Gives the thread the current listing along with the item and folder, and reloads only when
	 * the rename returns 0.
	 */
	private void fileRename(PictureFolderStatus selectItem){
		if(!CommShowDialog.isNetworkConnected(this)){
			CommShowDialog.netWorkDialog(this);
			return;
		}
		FileRenameThread fileRename = new FileRenameThread(AlbumPictureFolderView.this);
		fileRename.commFileRename(items, selectItem, currentFolderId);
		fileRename.setThreadEndListener(new FileRenameThread.OnThreadEndListener() {

			public void onThreadEndListener(int result) {
				if(result == 0){
					AlbumPictureFolderView.this.fillList(false);
				}
			}
		});
	}

	/**
	 * Also used by the hard-key handler to delete the current folder, which is why a successful
	 * folder delete moves up a level.
	 */
	private void deleteFile(final PictureFolderStatus selectItem){
		if(!CommShowDialog.isNetworkConnected(this)){
			CommShowDialog.netWorkDialog(this);
			return;
		}
		FilesDeleteThread filesDelete = new FilesDeleteThread(AlbumPictureFolderView.this);
		List<PictureFolderStatus> delFileList = new ArrayList<PictureFolderStatus>();
		delFileList.add(selectItem);
		filesDelete.commFilesDelete(delFileList,false);
		filesDelete.setThreadEndListener(new FilesDeleteThread.OnThreadEndListener() {
			public void onThreadEndListener(int result) {
				// A 409 for a folder reloads the listing; any other non-zero result leaves it
				// unchanged.
				if(selectItem != null && selectItem.isFolder() && result == 409){
					AlbumPictureFolderView.this.fillList(false);
				}else if(result == 0){
					if (UploadThread.IS_UPLOAD_STOP) {
						tvStorage.setText(R.string.upload_stop_msg);
					} else {
						tvStorage.setText(sharePrefs.getCapacityInfo());
					}
					// After deleting a folder, go back up to its parent
					if(selectItem != null && selectItem.isFolder()){
						PictureFolderStatus parentItem = new PictureFolderStatus();
						parentItem.setName(PARENT_FOLDER);
						parentItem.setFolderType(PictureFolderStatus.FolderType.PARENT_FOLDER);
						AlbumPictureFolderView.this.viewFolderList(parentItem);
					}else{
						AlbumPictureFolderView.this.fillList(false);
					}
				}
			}
		});
	}

	/**
	 * The listener is set before the create call, and the folder reloads whatever the result.
	 */
	private void addFolder(){
		if(!CommShowDialog.isNetworkConnected(this)){
			CommShowDialog.netWorkDialog(this);
			return;
		}
		FileRenameThread fileRename = new FileRenameThread(AlbumPictureFolderView.this);
		fileRename.setThreadEndListener(new FileRenameThread.OnThreadEndListener() {
			public void onThreadEndListener(int result) {
				AlbumPictureFolderView.this.fillList(false);
			}
		});
		fileRename.commCreateFolder(currentFolderId);
	}

	/**
	 * Sends the one item as a favorites list; no listener is set, so the listing is not reloaded.
	 */
	private void addFavorite(PictureFolderStatus selectItem){
		if(!CommShowDialog.isNetworkConnected(this)){
			CommShowDialog.netWorkDialog(this);
			return;
		}
		List<PictureFolderStatus> addFileList = new ArrayList<PictureFolderStatus>();
		addFileList.add(selectItem);

		FileRenameThread fileRename = new FileRenameThread(AlbumPictureFolderView.this);
		fileRename.commCreateFavorites(addFileList);
	}

	private void viewFolderList(PictureFolderStatus selectItem){
		if(!CommShowDialog.isNetworkConnected(this)){
			CommShowDialog.netWorkDialog(this);
			return;
		}
		// The previous id and the kind of step are saved first so that run_procServerReadError can
		// undo this move.
		prevFolderId = currentFolderId;
		mIsParentFolder = selectItem.isParentFolder();
		// The parent row pops one level; reaching the share-folder root clears the read-only flag.
		if(mIsParentFolder && !folderLayer.isEmpty()){
			currentFolderId = folderLayer.pop();
			if("/SHAREFOLDER/".equals(currentFolderId)){
				isReadOnlyUser = false;
			}
		}else if(selectItem.isUploadFolder()){
			// Each mode reads its own row of the upload-folder table: 0 album, 1 memo, 2 recorder.
			DataBaseConfig dbConfig = new DataBaseConfig(this);
			String defalutFolderId;
			DTBean.UploadFolderTb upFolder;
			if(fromListId == ConstUtils.AUDIO_LIST_ID){
				defalutFolderId = "/FOLDER/Recorder/" + Utility.getDatePath();
				upFolder = dbConfig.getUploadFolder(2);
			}else if(fromListId == ConstUtils.MEMO_LIST_ID){
				defalutFolderId = "/FOLDER/Memo/" + Utility.getDatePath();
				upFolder = dbConfig.getUploadFolder(1);
			}else{
				defalutFolderId = "/FOLDER/Photos/" + Utility.getDatePath();
				upFolder = dbConfig.getUploadFolder(0);
			}
			// Uploads go either to today's dated folder or to a folder chosen in the share tab
			if(upFolder.isTodayFolder()){
				// Enters today's dated folder under the mode's root: the date path from Utility is
				// appended to /FOLDER/Photos, /FOLDER/Memo or /FOLDER/Recorder.
				folderLayer.push(currentFolderId);
				currentFolderId = defalutFolderId;
			}else{
				// Records where to come back to and switches to the share tab at the chosen
				// folder; currentFolderId is left unchanged, so the fillList below reloads the
				// folder already shown.
				ShareFolderView.fromTabTag = TabMain.mRightTabHost.getCurrentTabTag();
				ShareFolderView.fromFolderId = upFolder.getSpecifiedFolderId();
				TabMain.mRightTabHost.setCurrentTabByTag("share");
			}
		}else{
			folderLayer.push(currentFolderId);
			currentFolderId = selectItem.getFolderId();
			// Entering a share folder takes over that item's read-only flag.
			if(currentFolderId.startsWith("/SHAREFOLDER/")){
				isReadOnlyUser = selectItem.isReadOnlyUser();
			}
		}
		// Any path under /FOLDER clears the read-only flag, whichever branch set it.
		if(currentFolderId.startsWith("/FOLDER")){
			isReadOnlyUser = false;
		}
		fillList(true);
	}

	/**
	 * Resets the per-load state (file flag, cancel flag, error code), shows the progress dialog
	 * once and loads off the UI thread; the result comes back through one of the two runnables
	 * below.
	 */
	private void fillList(boolean isNewPageDao){
		hasFileFlg = false;
		this.isNewPageDao = isNewPageDao;
		CommCoreSubUser.isCancelFlg = false;
		if (m_dlgProg == null) {
			CommShowDialog commDialog = new CommShowDialog(this);
			m_dlgProg = commDialog.showProgDialog(0, false);
		}
		result = 0;
		new ServerReadThread().start();
	}

	/**
	 * Runs on the UI thread after a read, a page change or a sort.
	 */
	final Runnable run_procServerReadFinished = new Runnable() {
		public void run() {
			displayCurrentItems();

			if(CommHandler.getActionBar() != null){
				// The action bar always gets the album tag, in every mode, together with the
				// current path and read-only state.
				CommHandler.getActionBar().setFolderPath(currentFolderId, "album", isReadOnlyUser);
			}

			setButtonEnabled();
			// Clearing prevFolderId after success means a later error cannot undo this step.
			prevFolderId = null;
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
		}

	};

	final Runnable run_procServerReadError = new Runnable() {
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			// Restore the previous list and folder position
			isShortCutFolder = false;
			items = oldItems;
			// Undoes the last navigation: after a parent step, the folder that was popped is
			// pushed back; after a step down, the folder that was pushed is popped. At A with
			// /FOLDER/Photos on top of the stack, the parent step pops it; on failure it is pushed
			// again and A is restored. When the upload folder switched tabs, the previous id
			// equals the current one and nothing changes.
			if (prevFolderId != null && !prevFolderId.equals(currentFolderId)) {
				if (mIsParentFolder) {
					folderLayer.push(currentFolderId);
				} else if (!folderLayer.isEmpty()) {
					folderLayer.pop();
				}
				currentFolderId = prevFolderId;
			}
			prevFolderId = null;

			// Result 8 is cleared without a message; 404 and 410 get their own toasts and every
			// other code goes to the common error toast.
			if (result == 8) {
				result = 0;
			} else {
				if (result == 404) {
					Toast.makeText(AlbumPictureFolderView.this,R.string.folder_not_found, Toast.LENGTH_LONG).show();
				} else if (result == 410) {
					Toast.makeText(AlbumPictureFolderView.this,R.string.conf_sharefolder_gone, Toast.LENGTH_LONG).show();
				} else {
					CommShowDialog commDialog = new CommShowDialog(getApplicationContext());
					commDialog.comErrorToast(result);
				}
				result = 0;
			}
		}
	};

	/**
	 * Runs off the UI thread; items is replaced at the start, so every error path must go through
	 * run_procServerReadError, which puts the old list back.
	 */
	private class ServerReadThread extends Thread {
		public void run() {
			oldItems = new ArrayList<PictureFolderStatus>();
			oldItems = items;
			items = new ArrayList<PictureFolderStatus>();
			// Builds the top level without the server: an upload-folder entry that carries the
			// top-level id, then the root folder of the current mode.
			if (currentFolderId.equals(BASE_FOLDER_ID)) {
				// The top level holds the current upload folder and the entrance folder
				PictureFolderStatus item = new PictureFolderStatus();
				items.add(item.getMyFolderItem(getString(R.string.current_upload), BASE_FOLDER_ID,PictureFolderStatus.FolderType.UPLOAD_FOLDER));
				String rootName ;
				String rootFolderId ;
				if(fromListId == ConstUtils.AUDIO_LIST_ID){
					rootName = getString(R.string.entrance_name_audio);
					rootFolderId = "/FOLDER/Recorder";
				}else if(fromListId == ConstUtils.MEMO_LIST_ID){
					rootName = getString(R.string.entrance_name_memo);
					rootFolderId = "/FOLDER/Memo";
				}else{
					rootName = getString(R.string.entrance_name_album);
					rootFolderId = "/FOLDER/Photos";
				}
				items.add(item.getMyFolderItem(rootName, rootFolderId));
			} else {
				// On error it returns before pageDao is touched, so the page currently shown stays
				// valid.
				CommResultInfo resultInfo = netSubUser.getFolderXML(currentFolderId,2);
				if(resultInfo.getResCode() == 404){
					if(isShortCutFolder){
						result = 404;
						m_notify_handler.post(run_procServerReadError);
						return;
					}
				}else if(resultInfo.getResCode() != 0) {
						result = resultInfo.getResCode();
						m_notify_handler.post(run_procServerReadError);
						return;
				}
				isShortCutFolder = false;
				createFilelist(resultInfo.getFileInfoList());
			}

			// A new pager is built when entering a folder; a reload refills the existing one
			// through initList.
			if (isNewPageDao) {
				pageDao = new PageDaoImpl(items, 50);
			} else {
				pageDao.initList(items);
			}
			currentList = new ArrayList<PictureFolderStatus>();
			currentList = (List<PictureFolderStatus>) pageDao.getCurrentList();
			m_notify_handler.post(run_procServerReadFinished);
		}
	}

	/**
	 * The parent row is always added first, so even an empty folder holds one entry;
	 * canDeleteFolder counts on this.
	 */
	private void createFilelist(List<CommFolderStatusHDP> netList){
		PictureFolderStatus item = new PictureFolderStatus();
		item.setName(PARENT_FOLDER);
		item.setFolderType(PictureFolderStatus.FolderType.PARENT_FOLDER);
		items.add(item);
		for(CommFolderStatusHDP netItem : netList){
			PictureFolderStatus item1 = new PictureFolderStatus();
			if(netItem.isFolder()){
				item1.setFolderValues(this.getApplicationContext(), netItem);
				// Folders listed directly in the share-folder root take the server's read-only
				// flag for each item, while deeper folders inherit the current one.
				if("/SHAREFOLDER/".equals(currentFolderId)){
					item1.setReadOnlyUser(netItem.isReadOnlyUser());
				}else{
					item1.setReadOnlyUser(isReadOnlyUser);
				}
				items.add(item1);
			}else{
				// The sync control file in the backup folder is not listed
				if(currentFolderId.startsWith("/FOLDER/BackupFolder") && ".SyncCtrl".equals(netItem.getName())){
					continue;
				}
				item1.setFileValues(netItem,currentFolderId);
				item1.setReadOnlyUser(isReadOnlyUser);
				items.add(item1);
				// Marks that the listing contains at least one file, which lets doSort offer the
				// size and date sorts.
				this.hasFileFlg = true;
			}
		}

		// Sorts with the saved sort id, passing the parent-row name to the comparator.
		Collections.sort(items, new ListComparator.FileList(PARENT_FOLDER,sharePrefs.getSortId()));
	}

	/**
	 * Called before every adapter rebuild and on destroy, so the thumbnail threads of old adapters
	 * stop.
	 */
	private void endThumbnail(){
		if(lAdapter != null){
			lAdapter.treminateThumbnailThread();
		}
		if(gAdapter != null){
			gAdapter.treminateThumbnailThread();
		}
	}

	/**
	 * The page dialog's view stays null until the dialog is first opened and is never reset, so
	 * after that every setButtonEnabled call also updates it.
	 */
	private View selPageView = null;
	private Button dlgBtnGotoPage, dlgBtnHeadPage, dlgBtnLastPage;
	private ImageButton dlgBtnPrePage, dlgBtnNextPage;
	private AlertDialog selPageDialog = null;

	private void startPageSelectDialog() {
		selPageView = LayoutInflater.from(this).inflate(R.layout.page_select,null);

		dlgBtnPrePage = (ImageButton) selPageView.findViewById(R.id.dlgBtnPrePage);
		dlgBtnPrePage.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						pageDao.prePage();
						ListPaging();
					}
				});

		dlgBtnNextPage = (ImageButton) selPageView.findViewById(R.id.dlgBtnNextPage);
		dlgBtnNextPage.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						pageDao.nextPage();
						ListPaging();
					}
				});

		dlgBtnHeadPage = (Button) selPageView.findViewById(R.id.dlgBtnHeadPage);
		dlgBtnHeadPage.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						pageDao.headPage();
						ListPaging();
					}
				});

		dlgBtnLastPage = (Button) selPageView.findViewById(R.id.dlgBtnLastPage);
		dlgBtnLastPage.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						pageDao.lastPage();
						ListPaging();
					}
				});

		dlgBtnGotoPage = (Button) selPageView.findViewById(R.id.dlgBtnGotoPage);
		dlgBtnGotoPage.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						// Builds one entry per page by appending the page number to the localized
						// page label; with 3 pages there are three entries numbered 1 to 3.
						String[] str_items = new String[pageDao.getPageNum()];
						for (int i = 0; i < pageDao.getPageNum(); i++) {
							str_items[i] = new StringBuilder(
									getString(R.string.page)).append(i + 1)
							.toString();
						}
						new android.app.AlertDialog.Builder(
								AlbumPictureFolderView.this)
								.setTitle(R.string.page_goto)
								.setSingleChoiceItems(str_items, pageDao
										.getCurrentPage() - 1,
										new DialogInterface.OnClickListener() {
											@SuppressWarnings("static-access")
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// The list is 0-based, so choice 0 goes to page 1;
												// the current page is preselected as current-1.
												pageDao.gotoPage(which + 1);
												ListPaging();
												dialog.dismiss();
											}
										})
										.show();
					}
				});

		Button dlgBtnBack = (Button) selPageView.findViewById(R.id.dlgBtnBack);
		dlgBtnBack.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						selPageDialog.dismiss();
					}
				});

		setDialogButtonEnabled();

		selPageDialog = new android.app.AlertDialog.Builder(this)
		.setView(selPageView)
		.setOnKeyListener(
				new AlertDialog.OnKeyListener(){
					public boolean onKey(DialogInterface dialog,int keyCode, KeyEvent event) {
						// Back closes the dialog; every other key returns true and is consumed, so
						// it does not reach the dialog.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							return false;
						}
						return true;}})
						.show();

		Window w = selPageDialog.getWindow();
		WindowManager.LayoutParams wl = w.getAttributes();
		// Places the dialog at the bottom right of the screen.
		wl.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		w.setAttributes(wl);
	}

	/**
	 * Returns until the page dialog has been built, since its buttons do not exist before that.
	 */
	private void setDialogButtonEnabled() {
		if (selPageView == null) {
			return;
		}
		TextView dlgPageInfo = (TextView) selPageView.findViewById(R.id.txtPageInfo);
		dlgPageInfo.setText(String.format("Page %d / %d", pageDao.getCurrentPage(), pageDao.getPageNum()));

		SeekBar seekBar = (SeekBar) selPageView.findViewById(R.id.seekPage);
		// The seek bar only displays progress: max is the page count and progress the current
		// page, so page 2 of 4 shows it half full.
		seekBar.setEnabled(false);
		seekBar.setMax(pageDao.getPageNum());
		seekBar.setProgress(pageDao.getCurrentPage());

		if (pageDao.getPageNum() == 1) {
			dlgBtnHeadPage.setEnabled(false);
			dlgBtnPrePage.setEnabled(false);
			dlgBtnNextPage.setEnabled(false);
			dlgBtnLastPage.setEnabled(false);
			dlgBtnGotoPage.setEnabled(false);
		} else {
			dlgBtnGotoPage.setEnabled(true);
			// First and back need a page before the current one, next and last need one after it.
			if (pageDao.getCurrentPage() - 1 > 0) {
				dlgBtnHeadPage.setEnabled(true);
				dlgBtnPrePage.setEnabled(true);
			} else {
				dlgBtnHeadPage.setEnabled(false);
				dlgBtnPrePage.setEnabled(false);
			}
			if (pageDao.getCurrentPage() + 1 <= pageDao.getPageNum()) {
				dlgBtnNextPage.setEnabled(true);
				dlgBtnLastPage.setEnabled(true);
			} else {
				dlgBtnNextPage.setEnabled(false);
				dlgBtnLastPage.setEnabled(false);
			}
		}
	}

	/**
	 * Only takes the page pageDao now points to and redraws through the finished runnable; the
	 * server is not read again.
	 */
	private class ListPagingThread extends Thread {
		public void run() {
			currentList = new ArrayList<PictureFolderStatus>();
			currentList = (List<PictureFolderStatus>) pageDao.getCurrentList();
			m_notify_handler.post(run_procServerReadFinished);
		}
	}

	private class ItemSortThread extends Thread {
		public void run() {
			// Sorts items in place with the sort id that itemSort saved, then takes the current
			// page and redraws through the same runnable as a server read.
			Collections.sort(items, new ListComparator.FileList(PARENT_FOLDER,sharePrefs.getSortId()));
			currentList = new ArrayList<PictureFolderStatus>();
			currentList = (List<PictureFolderStatus>) pageDao.getCurrentList();
			m_notify_handler.post(run_procServerReadFinished);
		}

	}

	/**
	 * Sort ids 100 to 105: the two name sorts are always offered, while size and date only when
	 * the listing holds files.
	 */
	private void doSort() {
		final List<DialogItemBean> sotrMenus = new ArrayList<DialogItemBean>();
		sotrMenus.add(getSubItem(100,R.string.sort_by_file_name1));
		sotrMenus.add(getSubItem(101,R.string.sort_by_file_name2));
		if(hasFileFlg){
			sotrMenus.add(getSubItem(102,R.string.sort_by_file_size1));
			sotrMenus.add(getSubItem(103,R.string.sort_by_file_size2));
			sotrMenus.add(getSubItem(104,R.string.sort_by_update_date1));
			sotrMenus.add(getSubItem(105,R.string.sort_by_update_date2));
		}

		String[] menuItems = new String[sotrMenus.size()];
		for(int i=0;i<sotrMenus.size();i++){
			menuItems[i] = sotrMenus.get(i).getItemName();
		}

		// The saved id minus 100 selects the checked row; a saved 104 in a folder without files
		// gives 4, which exceeds the last row, 1, so the first row is checked.
		int checkedId = this.sharePrefs.getSortId() - 100;
		if(checkedId > menuItems.length - 1){
			checkedId = 0;
		}

		final android.app.AlertDialog.Builder dlgBld = new android.app.AlertDialog.Builder(this);
		dlgBld.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
		dlgBld.setTitle(R.string.sort);
		dlgBld.setSingleChoiceItems(menuItems, checkedId,
                new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Passes the chosen row's sort id, not its position, to itemSort.
						AlbumPictureFolderView.this.itemSort(sotrMenus.get(which).getIndex());
						dialog.dismiss();
					}
                });
		dlgBld.create().show();
	}

	/**
	 * Fills the list that the hard-key handler receives with message -2. Create folder (23),
	 * delete folder (24, only when canDeleteFolder allows) and sort (10) appear only below the top
	 * level; the others always appear, help (3) unless helpStyle is 2.
	 */
	private void getOptionsMenu(List<DialogItemBean> menuItems){
		if(!"".equals(currentFolderId)){
			menuItems.add(this.getMenuItem(23));
			if(this.canDeleteFolder()){
				menuItems.add(this.getMenuItem(24));
			}
			menuItems.add(this.getMenuItem(10));
		}
		menuItems.add(this.getMenuItem(2));
		menuItems.add(this.getMenuItem(4));
		if(AppCommon.helpStyle() != 2){
			menuItems.add(this.getMenuItem(3));
		}
		menuItems.add(this.getMenuItem(5));
	}

	/**
	 * Icons are left out for the ENET provider code; an index without a case returns an item with
	 * only its index set.
	 */
	private DialogItemBean getMenuItem(int menuIndex){
		DialogItemBean menuItem = new DialogItemBean();
		menuItem.setIndex(menuIndex);
		switch(menuIndex){
		case 23:
			if(AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET){
				menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_menu_makedir));
			}
			menuItem.setItemName(getString(R.string.popMenu_create_folder));
			break;
		case 24:
			if(AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET){
				menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_menu_deldir));
			}
			menuItem.setItemName(getString(R.string.popMenu_del_folder));
			break;
		case 10:
			if(AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET){
				menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_sort_alphabetically));
			}
			menuItem.setItemName(getString(R.string.sort));
			break;
		case 2:
			if(AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET){
				menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_menu_notifications));
			}
			menuItem.setItemName(getString(R.string.top_cloudmssage));
			break;
		case 4:
			if(AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET){
				menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_upload));
			}
			// The upload entry is labelled by the current state: stop while uploading, start while
			// stopped.
			if (!UploadThread.IS_UPLOAD_STOP) {
				menuItem.setItemName(getString(R.string.top_upload_stop));
			} else {
				menuItem.setItemName(getString(R.string.top_upload_start));
			}
			break;
		case 3:
			if(AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET){
				menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_help));
			}
			menuItem.setItemName(getString(R.string.top_help));
			// With helpStyle 1 the help entry is listed but disabled.
			if(AppCommon.helpStyle() == 1){
				menuItem.setEnabled(false);
			}
			break;
		case 5:
			if(AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET){
				menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
			}
			menuItem.setItemName(getString(R.string.top_end));
			break;
		}
		return menuItem;
	}

	private DialogItemBean getSubItem(int subIndex,int resId){
		DialogItemBean subItem = new DialogItemBean();
		subItem.setIndex(subIndex);
		subItem.setItemName(getString(resId));
		return subItem;
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHardKeyHandler = new Handler() {
		public void handleMessage(Message msg) {
			// -1 is a hardware key, where arg1 1 reloads the folder and anything else acts as
			// back; -2 asks for the options menu; other codes are menu indexes, and only 10, 23
			// and 24 are handled here.
			if (msg.what == -1) {
				if (msg.arg1 == 1) {
					AlbumPictureFolderView.this.fillList(false);
				} else {
					AlbumPictureFolderView.this.doBackKey();
				}
			} else if (msg.what == -2) {
				List<DialogItemBean> menuItems = (List<DialogItemBean>) msg.obj;
				AlbumPictureFolderView.this.getOptionsMenu(menuItems);
			} else {
				switch (msg.what) {
				case 10:
					AlbumPictureFolderView.this.doSort();
					break;
				case 23:
					AlbumPictureFolderView.this.addFolder();
					break;
				case 24:
					// Builds a folder item for the current folder, named by its last path segment
					// ("/FOLDER/Photos/Trip" gives "Trip"), so deleteFile can delete it and move
					// up on success.
					PictureFolderStatus currentItem = new PictureFolderStatus();
					currentItem.setFolderId(currentFolderId);
					currentItem.setFolderType(PictureFolderStatus.FolderType.FOLDER);
					currentItem.setName(currentFolderId.substring(currentFolderId.lastIndexOf("/")+1));
					AlbumPictureFolderView.this.deleteFile(currentItem);
					break;

				default:
					break;
				}
			}
		}
	};

	/**
	 * The folder can be deleted only when the listing holds just the parent row, so the folder is
	 * empty, and it is not one of the three mode roots.
	 */
	private boolean canDeleteFolder(){
		if(this.items.size() <= 1
				&& !"/FOLDER/Photos".equals(currentFolderId)
				&& !"/FOLDER/Recorder".equals(currentFolderId)
				&& !"/FOLDER/Memo".equals(currentFolderId)
				){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled by doBackKey and is then still passed to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			doBackKey();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * At the top level all registered activities are cleared; below it, back jumps straight to the
	 * top level instead of up one folder, emptying the folder stack.
	 */
	private void doBackKey(){
		if(currentFolderId.equals(BASE_FOLDER_ID)){
			ActivityManager.clearActivty();
		}else{
			folderLayer.clear();
			currentFolderId = BASE_FOLDER_ID;
			fillList(true);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mDisplayHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The message code is the new display mode; the current page is redrawn in that mode
			// without reading the server again.
			displayMode = msg.what;
			if(displayMode == 0){
				gridView.setVisibility(GridView.GONE);
	        	listView.setVisibility(ListView.VISIBLE);
			}else{
				gridView.setVisibility(GridView.VISIBLE);
	        	listView.setVisibility(ListView.GONE);
			}
			displayCurrentItems();
		};
	};

}
