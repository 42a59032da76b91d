/*
 * Loads the files of one dated server folder for an album, memo or audio list and runs the
 * per-file menu actions on them. getFileList starts a worker thread that fetches the folder, keeps
 * subfolders and the files matching the list kind, sorts them and builds a new adapter. It then
 * posts a runnable to m_notify_handler so the UI thread attaches the adapter and closes the
 * progress dialog. getBusyoList fetches the share-folder listing the same way. Rename and delete
 * reload the list through getFileList when they end with result 0, and a download does so on 404
 * or 409.
 */
package asia.proxure.keepdatatab.calendar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import asia.proxure.keepdatatab.AlbumPageView;
import asia.proxure.keepdatatab.AppBean;
import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.DialogItemBean;
import asia.proxure.keepdatatab.FileInfoListWrapper;
import asia.proxure.keepdatatab.FileRenameThread;
import asia.proxure.keepdatatab.FilesDeleteThread;
import asia.proxure.keepdatatab.FilesDownLoadThread;
import asia.proxure.keepdatatab.MyActionBar;
import asia.proxure.keepdatatab.NetPrintDialog;
import asia.proxure.keepdatatab.PictureFolderStatus;
import asia.proxure.keepdatatab.ShareFolderAdapter;
import asia.proxure.keepdatatab.ShareWebLinkDialog;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.ListComparator;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewCloudFileList {
	
	/**
	 * Rebuilt by every read thread; displayFile and fileRename use whatever list the last read
	 * produced.
	 */
	private List<PictureFolderStatus> allItems;
	private ListView mListView;
	private Context  m_context;
	private List<CommFolderStatusHDP> mBusyoList; 
	
	private CommCoreSubUser netSubUser;
	private OnThreadEndListener mThreadEndListener = null;
	private ProgressDialog m_dlgProg = null;
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so worker threads
	 * post their finish runnables here to run UI work on that thread.
	 */
	final Handler m_notify_handler = new Handler();
	/**
	 * Zero means success; worker threads set a server result code here before posting, and the
	 * finish runnables read it to choose between the listener and an error toast.
	 */
	private int mResult  = 0;
	private String m_curFolderYMD = "";
	private ShareFolderAdapter lAdapter = null;
	private int    m_listId  = ConstUtils.ALBUM_LIST_ID;
	private CommPreferences sharePrefs = null;
	
	/**
	 * File reads report through the single-argument form, always with 0; the share-folder fetch
	 * uses the two-argument form with the folder list.
	 */
	public interface OnThreadEndListener { // コールバックインターフェース
		void onThreadEndListener(int result);
		void onThreadEndListener(int result, List<CommFolderStatusHDP> busyoResult);
	}

	public ViewCloudFileList(Context context) {
		m_context   = context;
		netSubUser  = new CommCoreSubUser(m_context);
		sharePrefs  = new CommPreferences(context);
	}

	public void setThreadEndListener(OnThreadEndListener listener) {
		mThreadEndListener = listener;
	}

	/**
	 * An open progress dialog is reused rather than stacked, and it is dismissed by
	 * run_GetBusyoInfoFinished.
	 */
	public void getBusyoList() {
		if (m_dlgProg == null) {
			m_dlgProg = CommShowDialog.showProgDialog(m_context);
		}
		mResult = 0;
		new GetBusyoInfoThread().start();
	}

	/**
	 * The folder date, ListView and list kind are kept so that getCurFolderId and the reloads
	 * after rename, delete or download can reuse them.
	 */
	public void getFileList(String currentYMD, ListView listview, int listId) {
		mListView = listview;
		m_curFolderYMD = currentYMD;
		m_listId = listId;
		CommCoreSubUser.isCancelFlg = false;
		if (m_dlgProg == null) {
			CommShowDialog dialog = new CommShowDialog(m_context);
			m_dlgProg = dialog.showProgDialog(0, false);
		}
		mResult = 0;
		new FileServerReadThread().start();
	}

	/**
	 * A 401 code is passed to the listener like success, but the thread does not assign mBusyoList
	 * on that path, so the listener gets the list from any earlier call.
	 */
	final Runnable run_GetBusyoInfoFinished = new Runnable() {
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			if (mResult == 0 || mResult == 401) {
				if (mThreadEndListener != null) {
					mThreadEndListener.onThreadEndListener(mResult, mBusyoList);
				}
			} else {
				CommShowDialog dialog = new CommShowDialog(m_context);
				dialog.comErrorToast(mResult);
			}
		}
	};
	
	/**
	 * The listener is told first, then the adapter built on the worker thread is attached here on
	 * the handler thread.
	 */
	final Runnable run_procReadFinished = new Runnable() {
		public void run() {
			if (mThreadEndListener != null) {
				mThreadEndListener.onThreadEndListener(0);
			}
			mListView.setAdapter(lAdapter); // アダプタ反映
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
		}
	};
	// サーバー読み込みエラー通知
	final Runnable run_procServerReadError = new Runnable() {
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			CommShowDialog dialog = new CommShowDialog(m_context);
			dialog.comErrorToast(mResult);
		}
	};
	
	/**
	 * Reads the share root with mode 1; a 404 is treated as an empty list, and any other non-zero
	 * code is stored in mResult.
	 */
	private class GetBusyoInfoThread extends Thread {
		public void run() {
			CommResultInfo retInfo = netSubUser.getFolderXML("/SHAREFOLDER/", 1);
			if (retInfo.getResCode() == 0) {
				mBusyoList = retInfo.getFileInfoList();
			} else if (retInfo.getResCode() == 404) {
				mBusyoList = new ArrayList<CommFolderStatusHDP>();
			} else {
				mResult = retInfo.getResCode();
				m_notify_handler.post(run_GetBusyoInfoFinished);
				return;
			}
			m_notify_handler.post(run_GetBusyoInfoFinished);
		}
	}

	// ファイル一覧取得　サーバー接続処理
	private class FileServerReadThread extends Thread {
		public void run() {
			// 全データをリストに取得
			allItems = new ArrayList<PictureFolderStatus>();
			// Computed once so that the same path is used both for the request and for each file
			// item's parent folder.
			String folderId = getCurFolderId();

			CommResultInfo resultInfo = netSubUser.getFolderXML(folderId, 2);
			// A 404 is handled like an empty but successful read, so the list is still rebuilt and
			// shown.
			if (resultInfo.getResCode() == 0 || resultInfo.getResCode() == 404) {
				List<CommFolderStatusHDP> netList = resultInfo.getFileInfoList();
				for (CommFolderStatusHDP netItem : netList) {
					if (netItem.isFolder()) {
						PictureFolderStatus item = new PictureFolderStatus();
						item.setFolderValues(m_context, netItem);
						allItems.add(item);
					} else {
						boolean isGetFileflg = false;
						// Folders are always kept; files are kept only when their name matches the
						// list kind, so an unknown list id shows folders only.
						if (m_listId == ConstUtils.ALBUM_LIST_ID) {
							// 画像・動画ファイルのみ表示 
							if (FileTypeAnalyzer.isPicture(netItem.getName()) || FileTypeAnalyzer.isVideo(netItem.getName())) {
								isGetFileflg = true;
							}
						} else if (m_listId == ConstUtils.MEMO_LIST_ID) {
							// テキストファイルのみ表示
							if (FileTypeAnalyzer.isText(netItem.getName()))
								isGetFileflg = true;
						} else if (m_listId == ConstUtils.AUDIO_LIST_ID) {
							// 録音ファイルのみ表示
							if (FileTypeAnalyzer.isAudio(netItem.getName()))
								isGetFileflg = true;
						}
						if (isGetFileflg) {
							PictureFolderStatus item = new PictureFolderStatus();
							item.setFileValues(netItem, folderId);
							allItems.add(item);
						}
					}
				}
				// 設定された順でソート
				Collections.sort(allItems, new ListComparator.FileList("", sharePrefs.getSortId()));

				// The old adapter's thumbnail thread is stopped before it is replaced, so it stops
				// working for a list that is no longer shown.
				if (lAdapter != null)
					lAdapter.treminateThumbnailThread();
				lAdapter = new ShareFolderAdapter(m_context, allItems, mListView);
				lAdapter.setCheckBoxStatus(ShareFolderAdapter.CheckBoxStatus.GONE);
		        lAdapter.setClickListener(new ShareFolderAdapter.OnClickListener() {

					@Override
					public void onClickListener(int position) {
						PictureFolderStatus currentItem = lAdapter.getItem(position);
						// Taps on folders do nothing; only files are opened.
						if (!currentItem.isFolder())
							displayFile(currentItem, 0); // ファイル表示
					}

					@Override
					public void onLongClickListener(int position) {
						CommShowDialog dialog = new CommShowDialog(m_context);
						dialog.displayFileDetail(lAdapter.getItem(position));
					}

					@Override
					public void onMenuClickListener(View v, int position) {
						menuClickPopUp(v, lAdapter.getItem(position));
					}
				});
		        
				m_notify_handler.post(run_procReadFinished);
			} else {
				mResult = resultInfo.getResCode();
				m_notify_handler.post(run_procServerReadError);
			}
		}
	}

	// アクションアイコンタップ処理
	private void menuClickPopUp(View v, final PictureFolderStatus currentItem) {
		// When the function for the current list kind is disabled in preferences, no menu is shown
		// at all.
		if ((m_listId == ConstUtils.ALBUM_LIST_ID && CommShowDialog.isFuncDisable(sharePrefs.getFuncAlbum())) 
			||
			(m_listId == ConstUtils.MEMO_LIST_ID && CommShowDialog.isFuncDisable(sharePrefs.getFuncMemo())) 
			||
			(m_listId == ConstUtils.AUDIO_LIST_ID && CommShowDialog.isFuncDisable(sharePrefs.getFuncRecord()))) {
			return;
		}

		final List<DialogItemBean> menuItems = DialogItemBean.loadDialogList(
				m_context, currentItem);
		for (int i = 0; i < menuItems.size(); i++) {
			DialogItemBean menuItem = menuItems.get(i);
			// Only the first entry with index 3 is removed, and the break keeps the loop from
			// reading past the shifted list.
			if (menuItem.getIndex() == 3) { // 3:View Folder 不要
				menuItems.remove(i);
				break;
			}
		}
		final MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(m_context, v);
		popup.setmMenuItems(menuItems);
		popup.showPopupView(240, 16.0F);
		popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {
			@Override
			public void onSelection(int positon, final long id) {
				DialogItemBean item = menuItems.get(positon);
				// The switch uses the entry's index, not the tapped position, because removing an
				// entry shifts the positions.
				switch (item.getIndex()) {
				case 0: // Display File ##
					displayFile(currentItem, 0);
					break;
				case 1: // Rename File ##
					fileRename(currentItem);
					break;
				case 2: // Delete File ##
					deleteFile(currentItem);
					break;
				case 5: // Start Application ##
					displayFile(currentItem, 5);
					break;
				case 6: // Share Link ##
					// Files larger than the preference limit get an over-size dialog instead of
					// the share-link screen.
					if (currentItem.getFileSize4Req() > sharePrefs.webDlMaxSize()) {
						CommShowDialog commDialog = new CommShowDialog(m_context);
						commDialog.webLinkOverSizeDialog(sharePrefs.webDlMaxSize(), "");
					} else {
						Intent intent = new Intent(m_context, ShareWebLinkDialog.class);
						intent.putExtra("FILES_KEY", currentItem.getFolderId());
						m_context.startActivity(intent);
					}
					break;
				case 7: // Net Print ##
					Intent intent = new Intent(m_context, NetPrintDialog.class);
					intent.putExtra("FILES_KEY", currentItem.getFolderId());
					intent.putExtra("FILES_NAME", currentItem.getName());
					m_context.startActivity(intent);
					break;
				case 8: // Add Favorite ##
					addFavorite(currentItem);
					break;
				case 13: // Upload Folder設定 ##
					// A FileRenameThread is used here only to mark the item as the upload folder;
					// no rename takes place.
					FileRenameThread rnThread = new FileRenameThread(m_context);
					rnThread.setUploadFolder(currentItem);
					break;
				case 17: // Save Download Files ##
					displayFile(currentItem, 17);
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * With actionId 0 on a picture the album pager opens locally; any other case, such as actionId
	 * 5 on the same picture, goes to a download. Files still being copied are ignored.
	 */
	public void displayFile(PictureFolderStatus selectItem, int actionId) {
		if (!CommShowDialog.isNetworkConnected(m_context)) {
			CommShowDialog.netWorkDialog(m_context);
			return;
		}
        if (selectItem.isCopyDstFile())   // COPY処理中のファイル
        	return;

		// 写真画像を拡大表示(一覧から)
		if (actionId == 0 && FileTypeAnalyzer.isPicture(selectItem.getName())) {
			// リストから写真一覧作成
			FileInfoListWrapper albumWrapper = new FileInfoListWrapper();
			// Fills the wrapper from allItems and returns where the selected name sits in it, so
			// the pager opens on that photo.
			int position = albumWrapper.setAlbumDataList(allItems, selectItem.getName());
			Intent intent = new Intent(m_context, AlbumPageView.class);
			intent.putExtra("POSITION", position);
			intent.putExtra("SDCARD", false);
			intent.putExtra("FROM_LIST_ID", ConstUtils.ALBUM_LIST_ID);
			intent.putExtra("ALBUM_DATALIST", albumWrapper);
			m_context.startActivity(intent);
		} else {
			AppBean appBean = (AppBean) m_context.getApplicationContext();
			FilesDownLoadThread fileDownLoad = new FilesDownLoadThread(m_context, appBean);
			fileDownLoad.setFromListId(m_listId);
			fileDownLoad.commFileDownLoad(selectItem, actionId);

			fileDownLoad.setThreadEndListener(new FilesDownLoadThread.OnThreadEndListener() {
				@Override
				public void onThreadEndListener(int result, String dlFolder) {
				}
				@Override
				public void onThreadEndListener(CommResultInfo resultInfo) {
					// A 404 or 409 result from the download reloads the list so the folder matches
					// the server again.
					if (resultInfo.getResCode() == 404
							|| resultInfo.getResCode() == 409) {
						getFileList(m_curFolderYMD, mListView, m_listId);
					}
				}
			});
		}
	}

	/**
	 * The whole current list and the folder path are passed to the rename thread; the list is
	 * reloaded only on result 0.
	 */
	private void fileRename(PictureFolderStatus selectItem) {
		if (!CommShowDialog.isNetworkConnected(m_context)) {
			CommShowDialog.netWorkDialog(m_context);
			return;
		}

		FileRenameThread fileRename = new FileRenameThread(m_context);
		fileRename.commFileRename(allItems, selectItem, getCurFolderId());

		fileRename.setThreadEndListener(new FileRenameThread.OnThreadEndListener() {
			@Override
			public void onThreadEndListener(int result) {
				if (result == 0) {
					getFileList(m_curFolderYMD, mListView, m_listId);	// Rename後再表示
				}
			}
		});
	}

	/**
	 * Deletes just this one item through the batch delete thread, using a one-element list, and
	 * reloads on result 0.
	 */
	private void deleteFile(PictureFolderStatus selectItem) {
		if (!CommShowDialog.isNetworkConnected(m_context)) {
			CommShowDialog.netWorkDialog(m_context);
			return;
		}
		FilesDeleteThread filesDelete = new FilesDeleteThread(m_context);
		List<PictureFolderStatus> delFileList = new ArrayList<PictureFolderStatus>();
		delFileList.add(selectItem);
		filesDelete.commFilesDelete(delFileList, false);
		filesDelete.setThreadEndListener(new FilesDeleteThread.OnThreadEndListener() {
			@Override
			public void onThreadEndListener(int result) {
				if (result == 0) {
					getFileList(m_curFolderYMD, mListView, m_listId);	// Delete後再表示
				}
			}
		});
	}
	
	/**
	 * Adds the single item to the favorites; the list is not reloaded afterwards.
	 */
	private void addFavorite(PictureFolderStatus selectItem) {
		if (!CommShowDialog.isNetworkConnected(m_context)) {
			CommShowDialog.netWorkDialog(m_context);
			return;
		}
		List<PictureFolderStatus> addFileList = new ArrayList<PictureFolderStatus>();
		addFileList.add(selectItem);
		FileRenameThread fileRename = new FileRenameThread(m_context);
		fileRename.commCreateFavorites(addFileList);
	}
	
	// PC側のベースフォルダ（ベース＋種別フォルダ＋年月日）を取得する
	private String getCurFolderId() {
		// For example, folder name "pics" and date "d1" give "/FOLDER/pics/d1"; an unknown list id
		// leaves the name empty, giving "/FOLDER//d1".
		AppBean appBean = ((AppBean)m_context.getApplicationContext());
		String folderName = "";
		if (m_listId == ConstUtils.ALBUM_LIST_ID) {
			folderName = appBean.getFolderPicture();
		} else if (m_listId == ConstUtils.MEMO_LIST_ID) {
			folderName = appBean.getFolderMemo();
		} else if (m_listId == ConstUtils.AUDIO_LIST_ID) {
			folderName = appBean.getFolderAudio();
		}
		return String.format("/FOLDER/%s/%s", folderName, m_curFolderYMD);
	}

}
