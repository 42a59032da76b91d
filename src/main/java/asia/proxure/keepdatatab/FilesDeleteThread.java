/*
 * Deletes a chosen list of files and folders after the user confirms, running the server calls on
 * a worker thread and reporting back on the UI thread. commFilesDelete stores the list and share
 * flag, builds the server client and shows the confirm dialog, and the dialog's click starts
 * ServerFileDeleteThread. The worker removes offline items locally, rejects some file cases before
 * calling the server, deletes the rest and groups failed names by reason in errFileMap. It then
 * posts one of two Runnables, which dismiss the progress dialog and read the shared result and
 * errFileMap fields, so only one run should be active at a time.
 */
package asia.proxure.keepdatatab;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.shareserver.CommCoreSubUser;

import java.util.HashMap;
import java.util.List;

/*
 * ファイル・フォルダ削除スレッド
 */
public class FilesDeleteThread {
	
	// エラー毎のkey
    private static final String KEY_DELETED = "Deleted";// 既に削除済み
    /**
     * These keys group failed names in errFileMap, and getErrorMessage reads them back in a fixed
     * order.
     */
    private static final String KEY_COPYING= "Copying";// コピー中で、存在しない
    private static final String KEY_NOPERMISSION ="NoPermission";// 共有状態で非カレント提供者
    private static final String KEY_LOCKED = "locked";// 他ユーザによってロックされている
   
	// 削除ファイルフォルダリスト
    private List<PictureFolderStatus> mDeleteFileList = null;
    
    // 共有状態での削除の場合ture
    private boolean mIsShareFile = false;
    
    // 削除できない理由別ファイル名のMap
    private HashMap<String, StringBuffer> errFileMap = null;
    
    // 他ユーザがロック中でもロックを解除して、強制的にファイル削除
    private boolean isForceDelete = false;
	
	/**
	 * Created in the confirm callback and dismissed and nulled by whichever finishing Runnable
	 * runs; the null check there avoids stacking a second dialog.
	 */
	private ProgressDialog m_dlgProg = null;
	
	/**
	 * Bound to the thread that builds this object, so Runnables posted from the worker run there
	 * and may touch dialogs and toasts.
	 */
	private final Handler m_notify_handler = new Handler();
	
	/**
	 * Last server status code, written by the worker and read by the finishing Runnables; 0 means
	 * success, and with several items it holds only the code of the last server call made.
	 */
	private int result = 0;
	
	private Context mContext = null;
	
	/**
	 * Built anew on each commFilesDelete call, so that method must run before the worker starts.
	 */
	private CommCoreSubUser netSubUser;
	
	public FilesDeleteThread(Context context){
		mContext = context;
		
	}
	
	// スレッド終了リスナ
	private OnThreadEndListener mThreadEndListener = null;
	
	// スレッド終了リスナのSetter
	public void setThreadEndListener(OnThreadEndListener threadEndListener) {
		this.mThreadEndListener = threadEndListener;
	}
	
	// ファイル・フォルダ削除点
	public void commFilesDelete(List<PictureFolderStatus> deleteFileList, final boolean isShareFile) {
		
		// Only the references are stored, so the worker later reads this same list object.
		this.mDeleteFileList = deleteFileList;
		this.mIsShareFile = isShareFile;
		netSubUser = new CommCoreSubUser(mContext);
		
		CommShowDialog dialog = new CommShowDialog(mContext);
    	dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {

			@Override
			public void OnClickListener(int which) {
				if (m_dlgProg == null) {
					m_dlgProg = CommShowDialog.showProgDialog(mContext);
				}
				
				// Deletion runs off the UI thread; everything the user sees afterwards comes from
				// Runnables posted to m_notify_handler.
				new ServerFileDeleteThread().start();
			}
			
    	});
    	
		// With one item the dialog names it and picks folder or file wording; with several it gets
		// no name and the file wording.
		if (deleteFileList.size() == 1) {
			PictureFolderStatus delItem = deleteFileList.get(0);
			int rid = delItem.isFolder() ? CommShowDialog.VIEW_FOLDER : CommShowDialog.VIEW_FILE;
			dialog.deleteDialog(delItem.getDispName(), rid);
		} else {
			dialog.deleteDialog(null, CommShowDialog.VIEW_FILE);
		}
		
	}
	
	private class ServerFileDeleteThread extends Thread {

		@Override
		public void run() {
			
			// Reset per run so codes and grouped names from an earlier deletion do not leak into
			// this report.
			result = 0;
			errFileMap = new HashMap<String, StringBuffer>();
			StringBuffer fileName = null;
			// 他ユーザによってファイルもしくはフォルダがロックされていた場合の処理
	    	for (int i = 0; i < mDeleteFileList.size(); i++) { 
	    		PictureFolderStatus delItem = mDeleteFileList.get(i);
	    		// Offline entries are only removed from local favourites and never sent to the
	    		// server, so they add no code and no error name.
	    		if (delItem.isOffLineMode()) {
	    			OfflineService.delOffLineFav(mContext, delItem.getFolderId());
	    		} else {
	    			// ファイル・フォルダ名
	    			fileName = new StringBuffer();
					// Each entry starts with the ResouceValue.lineBegin text before the display
					// name; entries for the same reason are appended into one shared buffer.
					fileName.append(ResouceValue.lineBegin(mContext));
					fileName.append(delItem.getDispName());
					
		    		if (!delItem.isFolder()) {
						// ファイルの場合には共有状態が、「共有」でかつカレント所有者でなければエラー
		    			if (mIsShareFile && (!delItem.isOwner())) {
				    		// The first name for a reason becomes that reason's buffer; later
				    		// names append to the same buffer object.
				    		if (!errFileMap.containsKey(KEY_NOPERMISSION)) {
				    			errFileMap.put(KEY_NOPERMISSION, fileName);
				    		} else {
				    			errFileMap.get(KEY_NOPERMISSION).append(fileName);
		    				}
		    				continue;
		    			}
		    			
		    			// ロック状態でかつ、カレント所有者でないの場合はエラー（ファイルのみ）
		    			if (delItem.isLocking() && (!delItem.isOwnerLocking())) {
		    		    	if (!errFileMap.containsKey(KEY_LOCKED)) {
		    		    		errFileMap.put(KEY_LOCKED, fileName);
		    		    	} else {
		    		    		errFileMap.get(KEY_LOCKED).append(fileName);
		    		    	}
		    		    	continue;
		    			}
		    		}
		    		
		    		// Folders skip both checks above and go straight to the server.
		    		result = netSubUser.delete(delItem.getFolderId(), isForceDelete);
		    		if (result != 0) {
		    			// A lone item reports its failure through run_send_procErrFinished instead
		    			// of the grouped dialog, and the worker stops here.
		    			if (mDeleteFileList.size() == 1) {
		    				m_notify_handler.post(run_send_procErrFinished);
		    				return;
		    			}
		    			
		    			// Only 404, 4092 and 4093 map to a group; any other code gets null and is
		    			// handled just below.
		    			String errKey = getErrorKey(result, delItem);
		    			if (errKey == null) {
		    				// A 401 signs out, so the remaining items are not tried.
		    				if (result == 401) {
		    					m_notify_handler.post(run_send_procErrFinished);
		    					return;
		    				}
		    				// Copied to a final local because result is overwritten by the next
		    				// delete before the posted toast runs.
		    				final int errCode = result;
		    				m_notify_handler.post(new Runnable() {
		    					public void run() {
		    						CommShowDialog dialog = new CommShowDialog(mContext);
		    						dialog.comErrorToast(errCode);
		    					}
		    				});
		    				continue;
		    			}
		    			
		    			if (!errFileMap.containsKey(errKey)) {
		    				errFileMap.put(errKey, fileName);
		    			} else {
		    				errFileMap.get(errKey).append(fileName);
		    			}            			
		    		}
	    		}
	    	}
	    	
				
			// Posted after all items even when some failed; the listener then gets the last server
			// code in result.
			m_notify_handler.post(run_send_procFinished);
		}
	}
	
	// スレッド終了時のスレッド
	final Runnable run_send_procFinished = new Runnable() {
		// Dismisses progress, passes result to the listener, then shows one dialog listing every
		// grouped failure, but only when errFileMap has entries.
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			
			if (mThreadEndListener != null) {
				mThreadEndListener.onThreadEndListener(result);
			}
			
	        // エラー表示
	        if (errFileMap.size() != 0) {
		        StringBuffer sbMessage = getErrorMessage();

		        if (!"".equals(sbMessage.toString())) {
		            new AlertDialog.Builder(mContext)
		            .setTitle(ResouceValue.fileDelTitle(mContext))
		            .setMessage(sbMessage.toString())
		            .setPositiveButton(ResouceValue.btnComOK(), null)
		            .show();
		        }
	        }
		}
	};
	
	// エラー終了時のスレッド
	final Runnable run_send_procErrFinished = new Runnable() {
		public void run() {
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}
			// A single item returning 409 shows nothing here and leaves it to the listener; 404
			// and the two copy conflicts get their own toasts, while 401 and any other code go to
			// the common error toast without a listener call.
			switch (result) {
			case 404:
				Toast.makeText(mContext, ResouceValue.fileNotFound(mContext, false), Toast.LENGTH_LONG).show();
				break;
			case 409:
				if (mThreadEndListener != null) {
					mThreadEndListener.onThreadEndListener(result);
				}
				break;
			case 4092:
				Toast.makeText(mContext, ResouceValue.copyingConflict(mContext, false, 2), Toast.LENGTH_LONG).show();
				break;
			case 4093:
				Toast.makeText(mContext, ResouceValue.copyingConflict(mContext, false), Toast.LENGTH_LONG).show();
				break;
			default:
				CommShowDialog dialog = new CommShowDialog(mContext);
				dialog.comErrorToast(result);
				break;
			}
		}
	};
	
	/**
	 * Example: 404 gives KEY_DELETED, 4092 or 4093 gives KEY_COPYING, and 500 gives null.
	 */
	private String getErrorKey(int result, PictureFolderStatus delItem) {

		String errKey = null;
		switch (result) {
		case 404:
			// 既に削除済み
			errKey = KEY_DELETED;
			break;
            				
		case 4092:
		case 4093:
			// 他ユーザデータ追加・転送中で、存在しない
			errKey = KEY_COPYING;
			break;
								
		default:
							
		}
		
		return errKey;
	}
    
    /**
     * Builds sections in the order no-permission, locked, deleted, copying, adding a blank line
     * before a section only once the buffer has text. Example: with locked and deleted names only,
     * the result is the locked text, "\n\n", the not-found text, "\n", then the deleted names.
     */
    private StringBuffer getErrorMessage() {
		// エラーメッセージ用の文字列
		StringBuffer stringBuffer = new StringBuffer();
			
		if (errFileMap.containsKey(KEY_NOPERMISSION)) {
			if (!"".equals(stringBuffer.toString())) {
		        stringBuffer.append("\n\n");
		    }
        	stringBuffer.append(ResouceValue.delNoPermission(mContext, errFileMap.get(KEY_NOPERMISSION).toString()));
        }
		
		if (errFileMap.containsKey(KEY_LOCKED)) {
			if (!"".equals(stringBuffer.toString())) {
		        stringBuffer.append("\n\n");
		    }
			stringBuffer.append(ResouceValue.delOtherLocked(mContext, errFileMap.get(KEY_LOCKED).toString()));
        }
		
		if (errFileMap.containsKey(KEY_DELETED)) {
			if (!"".equals(stringBuffer.toString())) {
		        stringBuffer.append("\n\n");
		    }
			stringBuffer.append(ResouceValue.fileNotFound(mContext, true));
			stringBuffer.append("\n" + errFileMap.get(KEY_DELETED).toString());
        }
		
		if (errFileMap.containsKey(KEY_COPYING)) {
			if (!"".equals(stringBuffer.toString())) {
		        stringBuffer.append("\n\n");
		    }
			stringBuffer.append(ResouceValue.copyingConflict(mContext, true, 2));
			stringBuffer.append("\n" + errFileMap.get(KEY_COPYING).toString());
        }
		
		return stringBuffer;
    }
	
	/**
	 * On success the code is 0, with several items it is the last call's code, and for a single
	 * item it is called only on 0 or 409; a 401 that ends a multi-item run does not call it.
	 */
	public interface OnThreadEndListener {
		    
			public void onThreadEndListener(int responseCode);
	}
	
}
