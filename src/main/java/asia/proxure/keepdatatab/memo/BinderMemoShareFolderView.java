package asia.proxure.keepdatatab.memo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import asia.proxure.keepdatatab.BaseListActivity;
import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.PictureFolderStatus;
import asia.proxure.keepdatatab.PictureFolderStatus.FolderType;
import asia.proxure.keepdatatab.chat.ChatEditActivity;
import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.ListComparator;
import asia.proxure.keepdatatab.util.PageDaoImpl;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import jp.co.zalrotia.R;

/**
 * Chooses a server file: its path goes into the memo of BinderMemoViewActivity, or, started with
 * fromActivity "ChatEditActivity", it becomes the attachment of a chat message. Folders are
 * browsed as in ShareFolderView (roots, one getFolderXML per folder, ListComparator order, pages
 * of 50). The choice is handed back through the static fields the caller reads in onResume.
 */
public class BinderMemoShareFolderView extends BaseListActivity {

	/** Chat attachments are opened by their folder under /SHAREFOLDER/, so only shared files. */
	private boolean isFromChat = false;

	private String PARENT_FOLDER = "";
	private CommPreferences sharePrefs = null;
	private CommCoreSubUser netSubUser;
	private ProgressDialog m_dlgProg = null;
	final Handler m_notify_handler = new Handler();

	/** Folder shown ("" is the top level with the roots) and the folders above it. */
	private String currentFolderId = "";
	private Stack<String> folderLayer = new Stack<String>();

	private PageDaoImpl pageDao = null;
	private BinderMemoShareFolderAdapter lAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bindermemosharefolderlist);

		Bundle extras = getIntent().getExtras();
		isFromChat = extras != null && "ChatEditActivity".equals(extras.getString("fromActivity"));
		setTitle(isFromChat ? R.string.chat_file_select : R.string.bindermemo_path_copy);

		PARENT_FOLDER = getString(R.string.parent_folder);
		sharePrefs = new CommPreferences(getApplicationContext());
		netSubUser = new CommCoreSubUser(this);

		View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doButtonAction(v.getId());
			}
		};
		int[] buttonIds = { R.id.btnReflesh, R.id.btnHeadPage, R.id.btnPrePage, R.id.btnNextPage,
				R.id.btnLastPage };
		for (int buttonId : buttonIds) {
			findViewById(buttonId).setOnClickListener(buttonListener);
		}

		lAdapter = new BinderMemoShareFolderAdapter(this, new ArrayList<PictureFolderStatus>(),
				getListView());
		lAdapter.setClickListener(new BinderMemoShareFolderAdapter.OnClickListener() {
			@Override
			public void onClickListener(int position) {
				PictureFolderStatus item = lAdapter.getItem(position);
				if (item.isParentFolder()) {
					fillList(folderLayer.peek());
				} else if (item.isFolder()) {
					fillList(item.getFolderId());
				} else {
					selectFile(item);
				}
			}

			@Override
			public void onLongClickListener(int position) {
				PictureFolderStatus item = lAdapter.getItem(position);
				if (!item.isParentFolder()) {
					new CommShowDialog(BinderMemoShareFolderView.this).displayFileDetail(item);
				}
			}

			@Override
			public void onMenuClickListener(View view, int position) {
				// The adapter shows no drop-down menu.
			}
		});
		setListAdapter(lAdapter);
		fillList(currentFolderId);
	}

	private void doButtonAction(int buttonId) {
		switch (buttonId) {
		case R.id.btnReflesh:
			fillList(currentFolderId);
			return;
		case R.id.btnHeadPage:
			pageDao.headPage();
			break;
		case R.id.btnPrePage:
			pageDao.prePage();
			break;
		case R.id.btnNextPage:
			pageDao.nextPage();
			break;
		default:
			pageDao.lastPage();
			break;
		}
		displayCurrentPage();
	}

	/**
	 * Hands the file back and closes. ChatEditActivity shows extraFileName and sends addPathString,
	 * the upload form of the path ("/SHAREFILE/a/b.txt"), from which the chat screens list the
	 * folder "/SHAREFOLDER/a" and open b.txt; the memo gets the path as the user reads it.
	 */
	private void selectFile(PictureFolderStatus item) {
		if (isFromChat) {
			ChatEditActivity.addPathString = DataBaseConfig.getUploadPath(currentFolderId)
					+ item.getName();
			ChatEditActivity.extraFileName = item.getName();
		} else {
			BinderMemoViewActivity.addPathString = ResouceValue.getFolderFullPath(this,
					currentFolderId, ConstUtils.FOLDER_LIST_ID) + "/" + item.getName();
		}
		finish();
	}

	/**
	 * Reads folderId in a thread and shows it once read; after a failed read the screen stays on
	 * the folder it showed.
	 */
	private void fillList(final String folderId) {
		if (m_dlgProg == null) {
			m_dlgProg = CommShowDialog.showProgDialog(this);
		}
		CommCoreSubUser.isCancelFlg = false;
		new Thread() {
			@Override
			public void run() {
				final List<PictureFolderStatus> items = new ArrayList<PictureFolderStatus>();
				int result = 0;
				if ("".equals(folderId)) {
					PictureFolderStatus root = new PictureFolderStatus();
					if (!isFromChat) {
						items.add(root.getMyFolderItem(
								ResouceValue.rootPersonal(getApplicationContext()), "/FOLDER"));
					}
					items.add(root.getMyFolderItem(ResouceValue.rootShare(getApplicationContext()),
							"/SHAREFOLDER/"));
				} else {
					CommResultInfo resultInfo = netSubUser.getFolderXML(folderId, 2);
					// A 404 lists what the result carries, as ShareFolderView does outside
					// shortcuts.
					if (resultInfo.getResCode() != 404) {
						result = resultInfo.getResCode();
					}
					addFolderItems(items, folderId, resultInfo.getFileInfoList());
				}
				final int resCode = result;
				m_notify_handler.post(new Runnable() {
					public void run() {
						if (resCode == 0) {
							showFolder(folderId, items);
						} else {
							new CommShowDialog(getApplicationContext()).comErrorToast(resCode);
						}
						if (m_dlgProg != null) {
							m_dlgProg.dismiss();
							m_dlgProg = null;
						}
					}
				});
			}
		}.start();
	}

	/**
	 * The parent entry, then the folder's folders and files in the sort order of the settings. The
	 * binder memo folder and the chat folder stay hidden, as in ShareFolderView.
	 */
	private void addFolderItems(List<PictureFolderStatus> items, String folderId,
			List<CommFolderStatusHDP> netList) {
		items.add(new PictureFolderStatus().getMyFolderItem(PARENT_FOLDER, folderId,
				FolderType.PARENT_FOLDER));
		for (CommFolderStatusHDP netItem : netList) {
			PictureFolderStatus item = new PictureFolderStatus();
			if (!netItem.isFolder()) {
				item.setFileValues(netItem, folderId);
			} else if (!ConstUtils.BINDER_MEMO_FOLDER_PREFIX.equals(netItem.getResourceName())
					&& !".CHAT.".equals(netItem.getName())) {
				item.setFolderValues(getApplicationContext(), netItem);
			} else {
				continue;
			}
			items.add(item);
		}
		Collections.sort(items, new ListComparator.FileList(PARENT_FOLDER, sharePrefs.getSortId()));
	}

	/**
	 * Moving up pops the folder left, moving down pushes it; a new folder starts on page 1 and a
	 * refresh keeps the page.
	 */
	private void showFolder(String folderId, List<PictureFolderStatus> items) {
		if (!folderId.equals(currentFolderId)) {
			if (!folderLayer.isEmpty() && folderId.equals(folderLayer.peek())) {
				folderLayer.pop();
			} else {
				folderLayer.push(currentFolderId);
			}
			currentFolderId = folderId;
			pageDao = null;
		}
		if (pageDao == null) {
			pageDao = new PageDaoImpl(items, 50);
		} else {
			pageDao.initList(items);
		}
		TextView txtDirName = (TextView) findViewById(R.id.txtDirName);
		txtDirName.setText(ResouceValue.getFolderFullPath(this, currentFolderId,
				ConstUtils.FOLDER_LIST_ID));
		lAdapter.setShareFolder(currentFolderId.startsWith(ConstUtils.SHAREFOLDER_PREFIX));
		displayCurrentPage();
	}

	@SuppressWarnings("unchecked")
	private void displayCurrentPage() {
		lAdapter.treminateThumbnailThread();
		lAdapter.changeData(pageDao.getCurrentList(), true);
		lAdapter.notifyDataSetChanged();

		boolean hasPrePage = pageDao.getCurrentPage() > 1;
		boolean hasNextPage = pageDao.getCurrentPage() < pageDao.getPageNum();
		findViewById(R.id.btnHeadPage).setEnabled(hasPrePage);
		findViewById(R.id.btnPrePage).setEnabled(hasPrePage);
		findViewById(R.id.btnNextPage).setEnabled(hasNextPage);
		findViewById(R.id.btnLastPage).setEnabled(hasNextPage);
	}

	@Override
	public void onDestroy() {
		lAdapter.treminateThumbnailThread();
		super.onDestroy();
	}
}
