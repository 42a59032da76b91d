/*
 * Browses a folder on local storage and lists its subfolders and picture files (plus video files
 * in import mode) in pages of 50. In import mode the user checks files and imports them into the
 * upload folder; in phonebook mode tapping a picture returns its path to the caller. Each read,
 * sort or page change goes through fillList, which shows a progress dialog and starts a worker
 * thread chosen by threadId. The worker posts run_procFinished to the UI handler, which binds the
 * adapter, refreshes buttons and dismisses the dialog. Workers and the UI thread share items,
 * currentList, pageDao and mThreadId as plain fields, and an import ends by posting
 * run_import_procFinished.
 */
package asia.proxure.keepdatatab;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.ListComparator;
import asia.proxure.keepdatatab.util.PageDaoImpl;
import asia.proxure.keepdatatab.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.zalrotia.R;

/**
 * 指定フォルダ表示クラス
 */
public class SelectFolderView extends BaseListActivity {
	
	/**
	 * Mode read from the "MODE" extra: rows get checkboxes and the select-all, deselect-all and
	 * import buttons stay visible.
	 */
	public static final int MODE_IMPORT = 1;
	
	/**
	 * Mode in which only pictures are listed, the selection and import buttons are hidden, and
	 * tapping a file returns its full path as the FILE_PATH result.
	 */
	public static final int MODE_PHONEBOOK = 2;
	
	/**
	 * Overwritten in onCreate from the "MODE" extra; a missing key yields 0, which falls into the
	 * non-phonebook branches but does not turn on checkboxes in run_procFinished.
	 */
	private int mOpenMode = MODE_IMPORT;
	
	private static final int THREAD_GET = 0;		//ファイル一覧読込み時の識別子
	private static final int THREAD_SORT = 1;		//ファイル一覧ソートの識別子
	private static final int THREAD_PAGING = 2;		//ファイル一覧ページングの識別子
	/**
	 * Set by fillList before its worker starts and read on the UI thread by run_procFinished and
	 * setPathAndButtonsStatus to decide which views to refresh.
	 */
	private int mThreadId;
	
	private CommPreferences sharePrefs = null;		//共通設定Preferences
	
	private String m_strDirPath = "";					//カレントパス
	/**
	 * Sort codes run from 100 to 105 in the order the sort dialog lists them, so code minus 100 is
	 * the dialog position; the code is also handed to ListComparator.FileList.
	 */
	private int currSortId = 105;	//ソートパラメータ（更新日時降順）
	/**
	 * Set by FileReadThread when at least one listed file was found; it decides whether size and
	 * date sorts are offered and whether select-all starts enabled.
	 */
	private boolean hasFileFlg = false;				//ファイル存在フラグ
	
	/**
	 * Shared by list loading and import: while non-null no second dialog is opened, and the finish
	 * runnables dismiss it and reset it to null.
	 */
	private ProgressDialog m_dlgProg;			//プログレスバーインスタンス
	private ShareFolderAdapter lAdapter = null;	//ファイル一覧アダプタ

	/**
	 * Created with the activity on the UI thread; worker threads post their finish runnables here
	 * so views are touched only on that thread.
	 */
	final Handler m_notify_handler = new Handler();		//画面制御Handler
	
	/**
	 * Whole folder listing including the parent entry; check state is kept on these objects, so
	 * selections survive paging.
	 */
	private List<PictureFolderStatus> items = null;			//全ファイル一覧
	private List<PictureFolderStatus> currentList = null;	//現在ページの一覧
	
	private AppBean bean;

	/**
	 * Holds the page position over items with a page size of 50; a new instance is built on every
	 * folder read.
	 */
	private PageDaoImpl pageDao = null;						//ページング用Dao
		
	/**
	 * Snapshot of the checked entries taken when the import button is pressed, read by
	 * PictureImportThread.
	 */
	private List<PictureFolderStatus> importFiles = null;		//インポートリスト
	private int importCnt = 0;					//インポート件数
	private int importError = 0;				//インポートエラー件数
	
	private Button btnAllOn = null;
	private Button btnAllOff = null;
	private Button btnImport = null;
	private Button btnHeadPage = null;
	private Button btnPrePage = null;
	private Button btnNextPage = null;
	private Button btnLastPage = null;
	private Button btnGotoPage = null;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.selectfolderlist);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.titleicon);
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			//ダイアログ以外の領域がタッチされた場合は反応しない
			setFinishOnTouchOutside(false);
		}			

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			mOpenMode = extras.getInt("MODE");
		} else {
			// Without extras the activity is closed and mOpenMode keeps MODE_IMPORT.
			ActivityManager.finishActivty(getClass().getSimpleName(), this);
		}
    	
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		btnImport = (Button)findViewById(R.id.btnImport);
		btnAllOn = (Button)findViewById(R.id.btnAllOn);
		btnAllOff = (Button)findViewById(R.id.btnAllOff);
		
		// Phonebook mode hides the selection controls, so a single tap on a file is the only way
		// to pick one.
		if(mOpenMode == MODE_PHONEBOOK) {
    		setTitle(R.string.import_pb_title);
    		txtTitle.setText(R.string.import_pb_message);
    		btnImport.setVisibility(View.GONE);
    		btnAllOn.setVisibility(View.GONE);
    		btnAllOff.setVisibility(View.GONE);
    	} else {
    		setTitle(R.string.import_title);
    		txtTitle.setText(R.string.import_message);
    		btnImport.setText(R.string.import_OK);
    	}
		
    	//全選択ボタン
    	btnAllOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCheckBoxStatus(true);
			}
		});
    	
    	//全未選択ボタン
    	btnAllOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCheckBoxStatus(false);
			}
		});
    	
    	btnImport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Collects checked entries from all of items, not only the visible page; with
				// nothing checked it returns before any dialog or thread starts.
				if(Utility.hasSDCard()){
					importFiles = new ArrayList<PictureFolderStatus>();
					for(int i=0; i<items.size(); i++){
						if(items.get(i).isChecked()){
							importFiles.add(items.get(i));
						}
					}

					if(importFiles.size() == 0){
						return;
					}
					
					// An existing dialog is reused rather than stacking a second one.
					if(m_dlgProg == null){
						m_dlgProg = ProgressDialog.show(
								SelectFolderView.this,						//親となるActivity
								null,										//タイトル
								getString(R.string.proc_import), 			//メッセージ
								true,										//不確定表示かどうか
								false										//キャンセル可能かどうか
						);
					}
					
					PictureImportThread import_thread = new PictureImportThread();
					import_thread.start();
				}else{
					Toast.makeText(SelectFolderView.this, R.string.no_sdcard_msg, Toast.LENGTH_SHORT).show();
				}
			}
		});
    	
    	final Button btnSort = (Button)findViewById(R.id.btnSort);
    	// ソートボタン
    	btnSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<DialogItemBean> sotrMenus = new ArrayList<DialogItemBean>();
				sotrMenus.add(getSortItem(100, R.string.sort_by_file_name1));		//ファイル名昇順
				sotrMenus.add(getSortItem(101, R.string.sort_by_file_name2));		//ファイル名降順
				
				if(hasFileFlg) {
					sotrMenus.add(getSortItem(102, R.string.sort_by_file_size1));		//ファイルサイズ昇順
					sotrMenus.add(getSortItem(103, R.string.sort_by_file_size2));		//ファイルサイズ降順
					sotrMenus.add(getSortItem(104, R.string.sort_by_update_date1));		//更新日時昇順
					sotrMenus.add(getSortItem(105, R.string.sort_by_update_date2));		//更新日時降順
				}

				String[] menuItems = new String[sotrMenus.size()];
				for(int i=0; i<sotrMenus.size(); i++){
					menuItems[i] = sotrMenus.get(i).getItemName();
				}
				// Maps the stored code to a dialog position, e.g. 105 gives 5, the "update date
				// descending" entry; without files the menu has only 2 entries, so 5 >= 2 falls
				// back to position 0.
				int checkedId = currSortId - 100;
				if(checkedId >= menuItems.length){
					checkedId = 0;
				}
				
				AlertDialog.Builder dlgBld = new AlertDialog.Builder(SelectFolderView.this);
				dlgBld.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
				dlgBld.setTitle(R.string.sort);
				dlgBld.setSingleChoiceItems(menuItems, checkedId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stores the sort code of the chosen item rather than its position, so the
						// code stays valid when the menu is shortened.
						currSortId = sotrMenus.get(which).getIndex();
						fillList(THREAD_SORT);
						dialog.dismiss();
					}
				});
				dlgBld.create().show();
		    }
		});
		
    	//戻るボタンを押されたら、画面を閉じる。
		//view(フッター)
    	Button btnBack = (Button)findViewById(R.id.btnBack);
    	btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				setResult(RESULT_CANCELED);
				ActivityManager.finishActivty(getClass().getSimpleName(), SelectFolderView.this);
		    }
		});
    	
    	btnHeadPage = (Button)findViewById(R.id.btnHeadPage);
    	btnHeadPage.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				// Each paging button only moves the pageDao position; THREAD_PAGING then fetches
				// the slice for the new page.
				pageDao.headPage();
				fillList(THREAD_PAGING);
		    }
		});
    	
    	btnPrePage = (Button)findViewById(R.id.btnPrePage);
    	btnPrePage.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				pageDao.prePage();
				fillList(THREAD_PAGING);
		    }
		});
    	
    	btnNextPage = (Button)findViewById(R.id.btnNextPage);
    	btnNextPage.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				pageDao.nextPage();
				fillList(THREAD_PAGING);
		    }
		});
    	
    	btnLastPage = (Button)findViewById(R.id.btnLastPage);
    	btnLastPage.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				pageDao.lastPage();
				fillList(THREAD_PAGING);
		    }
		});
    	
    	btnGotoPage = (Button)findViewById(R.id.btnGotoPage);
    	btnGotoPage.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				// Page entries are labelled from 1, and the current page is 1-based, so it is
				// reduced by 1 for the checked index and the chosen index is raised by 1 for
				// gotoPage.
				final String[] str_items = new String[pageDao.getPageNum()];
				for(int i=0;i<pageDao.getPageNum();i++){
					str_items[i] = getString(R.string.page) + (i+1);
				}
				new AlertDialog.Builder(SelectFolderView.this)
				.setTitle(getString(R.string.page_goto))
				.setSingleChoiceItems(str_items,
						pageDao.getCurrentPage()-1,
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								pageDao.gotoPage(which+1);
								fillList(THREAD_PAGING);
								dialog.dismiss();
							}
				}
				)
				.show();
			}
		});

		bean = (AppBean)getApplication();
		sharePrefs = new CommPreferences(getApplicationContext());
    	// Starts in the folder saved after the last completed import.
    	m_strDirPath = sharePrefs.getLastImportPath();
		getListView().setItemsCanFocus(true);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		//リストを作る
		fillList(THREAD_GET);
	}
	
	/**
	 * 全選択、もしくは全未選択の場合、チェックボックスを設定する
	 * @param checkStatus
	 */
	private void setCheckBoxStatus(boolean checkStatus){
		// Updates the model for every enabled entry on all pages, then sets the checkboxes of the
		// row views already on screen, which are not rebound by this change; each visible row is
		// expected to contain cbFileSelect.
		for(int i=0; i<items.size(); i++){
			if(items.get(i).isCheckBoxEnabled()){
				items.get(i).setCheckStatus(checkStatus);
			}
		}
		for(int i = 0; i < getListView().getChildCount();i++){
			CheckBox cb = (CheckBox) getListView().getChildAt(i).findViewById(R.id.cbFileSelect);
			cb.setChecked(checkStatus);
		}
		// After select-all only deselect and import stay enabled; after deselect-all only
		// select-all does.
		btnAllOn.setEnabled(!checkStatus);
		btnAllOff.setEnabled(checkStatus);
		btnImport.setEnabled(checkStatus);
	}

	/**
	 * ソート項目アイテムを取得する
	 * @param index アイテムID
	 * @param resId ソート名のResId
	 * @return ソートについてのアイテム
	 */
	private DialogItemBean getSortItem(int index, int resId){
		DialogItemBean sortItem = new DialogItemBean();
		sortItem.setIndex(index);
		sortItem.setItemName(getString(resId));
		return sortItem;
	}
	
	/**
	 * パスとボタン活性状態を設定する
	 */
	private void setPathAndButtonsStatus(){
		// The path label and selection buttons are reset only after a folder read, because a read
		// replaces items with new entries; sorting and paging leave them as they are.
		if(mThreadId == THREAD_GET) {
			//フォルダ名を指定
			TextView txtDirName = (TextView)findViewById(R.id.txtDirName);
			txtDirName.setText(m_strDirPath);
			
			//全選択・全未選択・インポートボタン設定
			btnAllOn.setEnabled(hasFileFlg);
			btnAllOff.setEnabled(false);
			btnImport.setEnabled(false);
		}
		
		//ページング設定
		if(pageDao.getPageNum() == 1){
			btnHeadPage.setEnabled(false);
			btnPrePage.setEnabled(false);
			btnNextPage.setEnabled(false);
			btnLastPage.setEnabled(false);
			btnGotoPage.setEnabled(false);
		}else{
			btnGotoPage.setEnabled(true);
			if((pageDao.getCurrentPage()-1) > 0){
				btnHeadPage.setEnabled(true);
				btnPrePage.setEnabled(true);
			}else{
				btnHeadPage.setEnabled(false);
				btnPrePage.setEnabled(false);
			}
			if((pageDao.getCurrentPage()+1) > pageDao.getPageNum()){
				btnNextPage.setEnabled(false);
				btnLastPage.setEnabled(false);
			}else{
				btnNextPage.setEnabled(true);
				btnLastPage.setEnabled(true);
			}
		}
	}
	
	/**
	 * フォルダ内容参照（親フォルダ/子フォルダの移動）
	 * @param selectItem 選択したフォルダ名
	 */
	private void viewFolderList(PictureFolderStatus selectItem){
		if(Utility.hasSDCard()){
			String strItem = selectItem.getName();
			// The parent entry is recognised by its display text, which FileReadThread sets from
			// the same string resource; lastIndexOf starts at length-2 so a trailing slash is
			// skipped.
			if(strItem.equals(getString(R.string.parent_folder))){	//親フォルダの場合、パスを最後の"/"の手前まで戻す
				int pos = m_strDirPath.lastIndexOf("/", m_strDirPath.length() - 2);
				// "/sdcard/DCIM" or "/sdcard/DCIM/" becomes "/sdcard". When the only slash is the
				// leading one, as in "/sdcard", pos is 0 and the path becomes "/".
				if(pos > 0){
					m_strDirPath = m_strDirPath.substring(0, pos);
				}else{
					m_strDirPath = m_strDirPath.substring(0, pos+1);
				}
			}else if(selectItem.isFolder()){
				// Folder names carry a trailing "/" from FileReadThread. For example "/sdcard"
				// becomes "/sdcard/DCIM/", and at the root "/" + "/" + "DCIM/" gives "//DCIM/",
				// which the replace below turns into "/DCIM/".
				m_strDirPath += "/" + strItem;
				//連結で"/"が二重になる場合があるため、"//"を"/"に置き換える
				m_strDirPath = m_strDirPath.replace("//", "/");
			}
				
			// The new path is re-read with THREAD_GET, which rebuilds items and pageDao.
			fillList(THREAD_GET);		//リストを再描画
		}
	}

	/**
	 * ファイル参照（画像ファイル→アルバムウインドウで表示）
	 * @param selectItem 選択したフォルダ名
	 */
	private void viewFile(PictureFolderStatus selectItem){
		// A picture opens the album view positioned on it, but the album only receives
		// currentList, so it browses the current page only; other files go to FilesDownLoadThread.
		if(FileTypeAnalyzer.isPicture(selectItem.getName())){	//ファイルが写真の場合
			//アルバムのデータリストをラッピングした型に変換し、指定画像の位置を合わせる
			FileInfoListWrapper albumWrapper = new FileInfoListWrapper();
			int position = albumWrapper.setAlbumDataList(currentList, selectItem.getName());
			//アルバムウインドウ表示
			Intent intent = new Intent(SelectFolderView.this, AlbumPageView.class);
			intent.putExtra("POSITION", position);
			intent.putExtra("SDCARD", true);
			intent.putExtra("ALBUM_DATALIST",albumWrapper);
			startActivity(intent);
		}else{													//ファイルが写真以外のファイルの場合
			FilesDownLoadThread dlThread = new FilesDownLoadThread(this, bean);
			dlThread.commFileDownLoad(selectItem, 0);
		}
	}

	/**
	 * フォルダおよびファイルリストを表示する。
	 * ・フォルダリスト及びファイルの詳細を取得
	 * ・リスト項目のソート実行
	 * ・リスト項目のページング実行
	 */
	private void fillList(int threadId) {
		// Recorded before the worker starts so run_procFinished knows which operation finished.
		mThreadId = threadId;
		if(m_dlgProg == null){
			m_dlgProg = ProgressDialog.show(
					this,			//親となるActivity
					null,			//タイトル
					getString(R.string.proc_read),  //メッセージ
					true,			//不確定表示かどうか
					false			//キャンセル可能かどうか
			);
		}
		
		if(threadId == THREAD_GET){
			FileReadThread read_thread = new FileReadThread();
			read_thread.start();
		} else if(threadId == THREAD_SORT) {
			ItemSortThread sort_thread = new ItemSortThread();
			sort_thread.start();
		} else if(threadId == THREAD_PAGING) {
			ListPagingThread page_thread = new ListPagingThread();
			page_thread.start();
		}
	}
	
	/**
	 * メニュータップした時のファイル表示ポップアップメニュー
	 * @param v
	 */
	private void menuClickPopUp(View v, final PictureFolderStatus currentItem){
		
		final List<DialogItemBean> menuItems = new ArrayList<DialogItemBean>();
		DialogItemBean menuItem = new DialogItemBean();
		menuItem.setIndex(0);
		menuItem.setItemName(getString(R.string.popMenu_display,""));
		menuItems.add(menuItem);
		
		MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(this,v);
		popup.setmMenuItems(menuItems);
		popup.showPopupView(240, 16.0f);
		popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {
			@Override
			public void onSelection(int positon,long id) {
				viewFile(currentItem);
			}
		});
	}

	/**
	 * 一覧読み込み処理
	 */
	private class FileReadThread extends Thread{

		public void run(){
			
			// Runs off the UI thread and replaces the shared items and flag that the UI reads
			// after run_procFinished is posted.
			hasFileFlg = false;
			items = new ArrayList<PictureFolderStatus>();
			File[] files = new File(m_strDirPath).listFiles();
			
			// When the path cannot be listed, it is shown as an empty folder, with the parent
			// entry below the root.
			if(files == null){
				files = new File[0];
			}
			
			//ルート階層の場合、「親フォルダ」項目は設けず、その他の階層の場合は追加する
			if(!"/".equals(m_strDirPath)){
				PictureFolderStatus item = new PictureFolderStatus();
				item.setName(getString(R.string.parent_folder));
				item.setFolderType(PictureFolderStatus.FolderType.PARENT_FOLDER);
				item.setLocal(true);
				items.add(item);
			}
			
			boolean isDisp;
			//ストレージ内からフォルダ/ファイル情報を取得
			for(File file:files){
				//フォルダの場合はファイルの判別・カウントせず、ピクチャのリストに追加
				if(file.isDirectory()){
					PictureFolderStatus item = new PictureFolderStatus();
					// The trailing "/" on folder names is kept in the path when viewFolderList
					// descends into the folder.
					item.setName(new StringBuilder(file.getName()).append("/").toString());
					item.setFolderType(PictureFolderStatus.FolderType.LOCAL_FOLDER);
					item.setFullPath(m_strDirPath);
					item.setLocal(true);
					items.add(item);
				}else{
					//電話帳の場合は、画像ファイルのみがリスト表示
					if(mOpenMode == MODE_PHONEBOOK) {
						isDisp = FileTypeAnalyzer.isPicture(file.getName());
					}else {
						//その他の場合は画像・動画ファイルをリスト表示
						isDisp = FileTypeAnalyzer.isPicture(file.getName()) || FileTypeAnalyzer.isVideo(file.getName());
					}
					
					if(isDisp) {
						PictureFolderStatus item = new PictureFolderStatus();
						item.setName(file.getName());
						item.setFileSize4Req(file.length());
						item.setUpdateDate(Utility.getGMTDate(file.lastModified()));
						item.setFolderType(PictureFolderStatus.FolderType.FILE);
						// Avoids a double slash at the root: "/" + "a.jpg" gives "/a.jpg", while
						// "/sdcard" + "/" + "a.jpg" gives "/sdcard/a.jpg".
						String filePath = new StringBuilder(m_strDirPath).append("/".equals(m_strDirPath) ? "" : "/").append(file.getName()).toString();
						item.setFullPath(filePath);
						item.setLocal(true);
						items.add(item);
						hasFileFlg = true;
					}
				}
			}
			
			// Sorting with the current code keeps the chosen order when the user moves to another
			// folder.
			Collections.sort(items, new ListComparator.FileList(getString(R.string.parent_folder), currSortId));
			pageDao = new PageDaoImpl(items,50);
			
			currentList = new ArrayList<PictureFolderStatus>();
    		// The empty list made on the line above is replaced straight away by the page slice
    		// from pageDao.
    		currentList = (List<PictureFolderStatus>) pageDao.getCurrentList();
			m_notify_handler.post(run_procFinished);
		}
	}
	
	/**
	 * ファイルリストのソート処理
	 */
	private class ItemSortThread extends Thread{
		public void run(){
			// Sorts items in place with the new code and then asks pageDao for the current page
			// again without building a new instance.
			Collections.sort(items, new ListComparator.FileList(getString(R.string.parent_folder), currSortId));
			currentList = new ArrayList<PictureFolderStatus>();
    		currentList = (List<PictureFolderStatus>) pageDao.getCurrentList();
			m_notify_handler.post(run_procFinished);
		}
	}
	
	/**
	 * ページング処理
	 */
	private class ListPagingThread extends Thread{
		public void run(){
			currentList = new ArrayList<PictureFolderStatus>();
    		currentList = (List<PictureFolderStatus>) pageDao.getCurrentList();
			m_notify_handler.post(run_procFinished);
		}
	}	
	
	/**
	 * ファイルリスト表示処理
	 */
	final Runnable run_procFinished = new Runnable() {
		//処理終了時
		public void run() {
			// With no page slice available, paging is rebuilt over items and an empty list is
			// shown instead.
			if(currentList == null){
				pageDao = new PageDaoImpl(items,50);
				currentList = new ArrayList<PictureFolderStatus>();
			}
			// The adapter and its listeners are built once; later runs stop the thumbnail thread
			// and swap in the new page data.
			if(lAdapter == null || getListAdapter() == null){
				lAdapter = new ShareFolderAdapter(SelectFolderView.this, currentList, SelectFolderView.this.getListView());
				if(mOpenMode == MODE_IMPORT) {
					lAdapter.setCheckBoxStatus(ShareFolderAdapter.CheckBoxStatus.VISIBLE);
				}
				//ボタンの処理
				lAdapter.setClickListener(new ShareFolderAdapter.OnClickListener() {
					@Override
					public void onClickListener(int position) {
						// Taps index currentList with the row position, while long presses and the
						// menu ask the adapter for the item at that position.
						final PictureFolderStatus currentItem = currentList.get(position);
						if(currentItem.isFolder()){
							viewFolderList(currentItem);
						}else{
							// In phonebook mode a tapped file ends the activity with RESULT_OK and
							// its full path.
							if(mOpenMode == MODE_PHONEBOOK) {
								Intent retIntent = new Intent();
								retIntent.putExtra("FILE_PATH", currentItem.getFullPath());
								setResult(RESULT_OK,retIntent);
								ActivityManager.finishActivty(getClass().getSimpleName(), SelectFolderView.this);
							}else {
								viewFile(currentItem);
							}
						}
					}
					@Override
					public void onLongClickListener(int position) {
						//リスト項目の長押し（ファイル詳細を表示）
						PictureFolderStatus currentItem = lAdapter.getItem(position);
						if(!currentItem.isParentFolder()){
							CommShowDialog ddm = new CommShowDialog(SelectFolderView.this);
							ddm.displayFileDetail(currentItem);
						}
					}
					//メニュークリック
					@Override
					public void onMenuClickListener(View v, int position) {
						menuClickPopUp(v,lAdapter.getItem(position));
					}
				});
				lAdapter.setCheckedClickListener(new ShareFolderAdapter.OnCheckedClickListener(){
					@Override
					public void onCheckedClickListener(boolean isClick) {
						// 選択項目のチェックボックスの状態により全選択・全未選択ボタンの活性設定を行う
						if(isClick){
							btnAllOff.setEnabled(true);		//全未選択ボタン
							btnImport.setEnabled(true);		//インポートボタン
							boolean isAllOn = true;		//全選択フラグ
							for(int i=0; i<items.size(); i++){
								if(items.get(i).isCheckBoxEnabled() && !items.get(i).isChecked()){
									return;		//全選択状態でない場合は処理中断
								}
							}
							btnAllOn.setEnabled(!isAllOn);		//全選択状態の場合、全選択ボタンを無効状態にする。
						}else{
							// An uncheck enables select-all; deselect and import are disabled only
							// when no enabled entry is still checked.
							btnAllOn.setEnabled(true);	//全選択ボタン
							boolean isAllOff = true;		//全未選択フラグ
							for(int i=0; i<items.size(); i++){
								if(items.get(i).isCheckBoxEnabled() && items.get(i).isChecked()){
									return;		//全未選択状態でない場合は処理中断
								}
							}
							btnAllOff.setEnabled(!isAllOff);	//全未選択状態の場合、全未選択ボタンを無効状態にする。
							btnImport.setEnabled(!isAllOff);	//全未選択状態の場合、インポートボタンを無効状態にする。
						}
					}});
				setListAdapter(lAdapter);
			} else {
				lAdapter.treminateThumbnailThread();
				lAdapter.changeData(currentList, true);
				lAdapter.notifyDataSetChanged();
			}

			// A sort changes neither the path nor the page count, so the buttons are left alone.
			if(mThreadId != THREAD_SORT){
				setPathAndButtonsStatus();
			}

			//プログレス強制終了
			if(m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
        	}
		}
	};
	
	/**
	 * ファイルインポート処理スレッド
	 */
	private class PictureImportThread extends Thread{
		public void run(){
			//インポート先の保存フォルダ
			String oPath = bean.getPathUpload();
			importCnt = 0;
			importError = 0;
			// One database connection serves the whole loop and is closed after the last file.
			DataBaseConfig dbConfig = new DataBaseConfig(SelectFolderView.this);
			for(int i=0; i<importFiles.size(); i++){
				try{
					PictureFolderStatus importFile = importFiles.get(i);
					//取り込むファイル名（拡張子込み）
					String filename = importFile.getName();	
					//保存ファイル名の拡張子の前に追加する文字列strAdd
					String strAdd = "";
					//重複時に付加する連番
					int cntAdd = 1;
					String fileWoEx = filename.substring(0,filename.lastIndexOf("."));
					String strEx = "";
					if ( filename.lastIndexOf(".") != -1 ) {
						strEx = filename.substring(filename.lastIndexOf("."));
					}
					//保存先に同じ名前のファイルが存在すれば、存在しない名前になるまで
					//"(1)","(2)"...などを拡張子の前に追加していく。			
					do{
						File checkDstFile = new File(oPath + "/" + fileWoEx + strAdd + strEx);
						if(!checkDstFile.exists()){
							File srcFile = new File(importFile.getFullPath());
							File dstFile = checkDstFile;
							Utility.copyTransfer(srcFile.getPath(), dstFile.getPath());
							// The upload record joins the path returned by getCloudPath(0) with
							// the destination file name and stores the source file's modification
							// time.
							String cloudPath = dbConfig.getCloudPath(0)+dstFile.getName();
							String lastTime = Utility.getGMTDate(srcFile.lastModified());
							dbConfig.addUploadData(dstFile.getPath(), cloudPath, "picture", lastTime, "2", false);
							importCnt++;
							break;
						}
						strAdd = "("+cntAdd+")";
						cntAdd++;
					}while(true);
				}catch(Exception e){
					importError++;
				}
			}
			dbConfig.dbClose();
			// Results are reported on the UI thread once every file has been tried.
			m_notify_handler.post(run_import_procFinished);
		}
	}

	/**
	 * ファイルインポート終了処理
	 */
	final Runnable run_import_procFinished = new Runnable() {
		//処理終了時
		public void run() {
			//プログレス強制終了
			if(m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
        	}

			//パスを共通設定に保存する
			sharePrefs.saveLastImportPath(m_strDirPath);
			
			//結果の報告アラートダイアログを表示させる
			String message = "";
			// Each file adds to exactly one of the two counts and the import list is never empty,
			// so at least one part of the message is present.
			if(importCnt > 0){
				message = getString(R.string.import_ok_message,importCnt);
			}
			if(importError > 0){
				message += getString(R.string.import_err_message,importError);
			}

			new AlertDialog.Builder(SelectFolderView.this)
			.setTitle(R.string.import_ret_title)
			.setMessage(message)
			.setPositiveButton(R.string.btn_com_ok, null)
			.show();
		}
	};

	/**
	 * OnDestroy
	 */
	@Override
	public void onDestroy() {
		//サムネイル制御スレッド終了
		if(lAdapter != null){
			// Stops the adapter's thumbnail thread before the activity is torn down.
			lAdapter.treminateThumbnailThread();
		}
		
		super.onDestroy();
	}
	
	/**
	 * 戻るキー押下時、画面を閉じる
	 */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	// The back key closes the screen through ActivityManager without setting a result.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
			ActivityManager.finishActivty(getClass().getSimpleName(), this);
			return false;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    
}
