/*
 * Adapts a list of PictureFolderStatus items to ListView rows, showing icons, names, date and size
 * or copy progress, share-mode owner and lock status, and an optional parent path. The constructor
 * starts the thumbnail loader over the whole list. getView then asks the loader per picture row
 * and places late thumbnails by finding the row view whose tag equals the item's path key.
 * changeData swaps the list and can restart that loader, and treminateThumbnailThread halts it.
 * The static helpers choose folder icons, and for local root folders they consult the shared
 * OfflineService item lists.
 */
package asia.proxure.keepdatatab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommFolderStatusHDP;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

public class ShareFolderAdapter extends BaseAdapter {

	/**
	 * GONE also selects the left-icon row layout when a row is first inflated; VISIBLE shows the
	 * box only on file rows, while folders get INVISIBLE.
	 */
	public static enum CheckBoxStatus {
		GONE, INVISIBLE, VISIBLE,
	}

	/**
	 * Row click and long click call mClickListener without a null check, so it must be set before
	 * rows can be tapped; the menu callback is guarded.
	 */
	public interface OnClickListener {
		public void onClickListener(int position);

		public void onLongClickListener(int position);

		/**
		 * @param anchor
		 *            右クリックをクリックした対象view
		 * @param position
		 *            選択しているposition
		 */
		public void onMenuClickListener(View anchor, int position);
	}

	public interface OnCheckedClickListener {
		public void onCheckedClickListener(boolean isChecked);
	}

	private OnClickListener mClickListener;
	private OnCheckedClickListener mCheckedClickListener;

	private Context mContext;
	private LayoutInflater inflater;
	private List<PictureFolderStatus> listItems;

	private CheckBoxStatus checkBoxStatus = CheckBoxStatus.GONE;
	private boolean isDispFullPath = false;
	/** 共有時ファイルols側で使用 */
	private boolean isShareFolder = false;

	/**
	 * One loader serves every row: it is started in the constructor, halted by
	 * treminateThumbnailThread and restarted by changeData.
	 */
	private AsyncCloudImageLoader asyncImageLoader;

	/**
	 * Used only to look up a row's image view by its path tag when an asynchronous thumbnail
	 * arrives.
	 */
	private ListView mListView;

	/**
	 * Creates a new ShareFolderAdapter.
	 *
	 * @param context
	 *            the current context
	 */
	public ShareFolderAdapter(Context context,
			List<PictureFolderStatus> listItems, ListView listView) {
		mContext = context;
		this.listItems = listItems;
		mListView = listView;
		// Cache the LayoutInflate to avoid asking for a new one each time.
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int thumSize = context.getResources().getDimensionPixelSize(
				R.dimen.thumnail_width);
		// The thumbnail size is the thumnail_width dimension in pixels, and loading for every item
		// begins before any row is drawn.
		asyncImageLoader = new AsyncCloudImageLoader(context, thumSize);
		asyncImageLoader.loadAllData(listItems);// サムネイル読み込み処理開始
	};

	/**
	 * Takes effect on the next getView; the row layout itself is chosen only when a row is
	 * inflated, not when a recycled row is rebound.
	 */
	public void setCheckBoxStatus(CheckBoxStatus status) {
		checkBoxStatus = status;
	}

	public void setDispFullPath(boolean is) {
		isDispFullPath = is;
	}

	/** 共有時ファイルols側で使用 */
	public void setShareFolder(boolean is) {
		isShareFolder = is;
	}

	public void setClickListener(OnClickListener l) {
		mClickListener = l;
	}

	public void setCheckedClickListener(OnCheckedClickListener l) {
		mCheckedClickListener = l;

	}

	/**
	 * Populate new items in the list.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		ViewCache viewCache;
		// New rows store a ViewCache as their tag, so recycled rows reuse it instead of building
		// another.
		if (convertView == null) { // if it's not recycled, initialize some
									// attributes
			if (checkBoxStatus == CheckBoxStatus.GONE) {
				view = inflater.inflate(R.layout.list_lefticon_row, null);
			} else {
				view = inflater.inflate(R.layout.list_midicon_row, null);
			}

			viewCache = new ViewCache(view, R.id.ivFileIcon);
			view.setTag(viewCache);
		} else {
			view = convertView;
			viewCache = (ViewCache) convertView.getTag();
		}

		view.setFocusable(true);
		// Captured as final so the listeners below act on the item bound now, not on whatever the
		// row shows later.
		final PictureFolderStatus item = getItem(position);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Folders open at once; other items reach the listener only when
				// Utility.isClickEvent(1000) returns true, a guard that folder navigation skips on
				// purpose.
				if (item.isFolder() || Utility.isClickEvent(1000)) {
					/**
					 * フォルダ移動は連打対策しない
					 */
					mClickListener.onClickListener(position);
				}
			}
		});

		// ロング・クリックを有効化
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mClickListener.onLongClickListener(position);
				// Returning true consumes the long press, so no ordinary click is fired after it.
				return true;
			}
		});

		CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbFileSelect);
		if (checkBoxStatus == CheckBoxStatus.GONE) {
			checkBox.setVisibility(View.GONE);
		} else if (checkBoxStatus == CheckBoxStatus.INVISIBLE) {
			checkBox.setVisibility(View.INVISIBLE);
		} else if (checkBoxStatus == CheckBoxStatus.VISIBLE) {
			if (item.isFolder()) {
				checkBox.setVisibility(View.INVISIBLE);
			} else {
				checkBox.setVisibility(View.VISIBLE);
			}
		}
		// Enabled and checked state are reapplied from the item on each bind because a recycled
		// row still carries the previous item's state.
		checkBox.setEnabled(item.isCheckBoxEnabled());
		checkBox.setChecked(item.isChecked());
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				boolean isChecked = checkBox.isChecked();
				// The new state is written back to the item so it survives the row being recycled.
				item.setCheckStatus(isChecked);
				if (mCheckedClickListener != null) {
					mCheckedClickListener.onCheckedClickListener(isChecked);
				}
			}
		});

		// トップテキスト設定
		TextView tv = (TextView) view.findViewById(R.id.toptext);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setTextSize(16);
		tv.setText(item.getDispName());
		// 下部テキスト
		tv = (TextView) view.findViewById(R.id.middletext);
		// Files show gray copy progress when they are copy targets, otherwise the update date and
		// size separated by five spaces; folders hide this line.
		if (item.isFolder()) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			if (item.isCopyDstFile()) {
				tv.setTextColor(Color.GRAY);
				tv.setText(mContext.getString(R.string.copy_progress,
						item.getActionProgress()));
			} else {
				tv.setTextColor(mContext.getResources().getColor(
						R.color.text_color));
				StringBuilder sb = new StringBuilder();
				sb.append(item.getUpdateDate());
				sb.append("     ");
				sb.append(item.getFileSize());
				tv.setText(sb.toString());
			}

		}

		// 可変する情報表示部分
		tv = (TextView) view.findViewById(R.id.bottomtext);
		ImageView image = (ImageView) view.findViewById(R.id.canEdit);
		// Only files in share mode show the owner line and permission icon; fileStatusIcon returns
		// 0 for items whose parent is the local favorite folder.
		if (isShareFolder && !item.isFolder()) {
			tv.setVisibility(View.VISIBLE);
			StringBuffer sbFileStatus = new StringBuffer();
			sbFileStatus.append(mContext
					.getString(R.string.input_otheruser));
			sbFileStatus.append(item.getOwnerName());
			tv.setText(sbFileStatus.toString());
			image.setVisibility(View.VISIBLE);
			image.setImageResource(fileStatusIcon(item));
		} else {
			tv.setVisibility(View.GONE);
			image.setVisibility(View.GONE);
		}

		tv = (TextView) view.findViewById(R.id.fullpath);
		if (isDispFullPath) {
			tv.setVisibility(View.VISIBLE);
			// The last segment is cut off, so only the containing folder is shown. For example
			// "/LOCALFOLDER/.Favorite./a.txt" becomes "/LOCALFOLDER/.Favorite.", and then the
			// first ".Favorite." match is replaced by the root_favorite text. replaceFirst takes a
			// regex, so the dots are escaped to match literally.
			int last = item.getFullPath().lastIndexOf("/");
			String strFavorite = mContext.getString(R.string.root_favorite);
			if (last != -1) {
				tv.setText(item.getFullPath().substring(0, last)
						.replaceFirst("\\.Favorite\\.", strFavorite));
			} else {
				tv.setText(item.getFullPath().replaceFirst("\\.Favorite\\.",
						strFavorite));
			}
		} else {
			tv.setVisibility(View.GONE);
		}

		// フォルダ編集メニュー表示
		final LinearLayout llDropMenu = (LinearLayout) view
				.findViewById(R.id.llDropMenu);
		final ImageView ivDropMenu = (ImageView) view
				.findViewById(R.id.ivDropMenu);// 矢印設置
		ivDropMenu.setVisibility(View.VISIBLE);
		// The arrow is always made visible, but its container is INVISIBLE when canLongClick is
		// false, so the row keeps its width while the menu cannot be opened.
		if (canLongClick(item)) {
			llDropMenu.setVisibility(View.VISIBLE);
			llDropMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The menu click checks for a null listener, and it is also gated by
					// Utility.isClickEvent(1000).
					if (mClickListener != null && Utility.isClickEvent(1000)) {
						mClickListener.onMenuClickListener(view, position);
					}
				}
			});
		} else {
			llDropMenu.setVisibility(View.INVISIBLE);
		}

		ImageView ivFileType = (ImageView) view.findViewById(R.id.ivFileIcon);
		// Remote items are keyed by folder id and local ones by full path; the same key is the
		// view tag and the loader key, which is how the callback finds its row.
		String pathName = item.getFolderId();
		if (item.isLocal()) {
			pathName = item.getFullPath();
		}
		ImageView imageView = viewCache.getImageView();
		imageView.setTag(pathName);
		// Icon order: folder, deleted offline file, modified offline file, shortcut, then a normal
		// icon that pictures may replace with a thumbnail.
		if (item.isFolder()) {
			displayFolderIcon(ivFileType, item);
		} else if (item.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.DELETED) {
			ivFileType.setImageResource(ResouceValue.getFileIcon(
					item.getName(), ResouceValue.IconType.DELETED));
		} else if (item.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.MODIFY) {
			ivFileType.setImageResource(ResouceValue.getFileIcon(
					item.getName(), ResouceValue.IconType.UPDATED));
		} else if (FileTypeAnalyzer.isShortCut(item.getName())) {
			// A shortcut whose parent lies under the local favorite folder gets the favorite
			// variant of the shortcut icon.
			boolean favFile = item.getParentFolderId().startsWith(
					"/LOCALFOLDER/.Favorite.");
			ivFileType.setImageResource(ResouceValue.getFavFileIcon(
					mContext.getResources(), item.getName(), favFile));
		} else {
			// サムネイルの対象は画像ファイルのみ
			ivFileType.setImageResource(ResouceValue.getFileIcon(
					item.getName(), ResouceValue.IconType.NOMAL));
			if (FileTypeAnalyzer.isPicture(item.getName())) {
				// 可視範囲のサムネイル読み取り
				Drawable cacheImage = asyncImageLoader
						.loadDrawable(
								pathName,
								new AsyncImageLoader.ImageCallback() {
									@Override
									public void imageLoaded(
											Drawable imageDrawable,
											String imageUrl) {
										// By the time the image arrives the row may show another
										// item or be off screen; the tag lookup then finds nothing
										// and the image is dropped.
										ImageView imageViewByTag = (ImageView) mListView
												.findViewWithTag(imageUrl);
										if (imageViewByTag != null
												&& imageDrawable != null) {
											imageViewByTag
													.setImageDrawable(imageDrawable);
											imageViewByTag.invalidate();
										}
									}
								});

				// A cached drawable is shown at once; otherwise the generic image icon stays until
				// the callback replaces it.
				if (cacheImage != null) {
					imageView.setImageDrawable(cacheImage);
				} else {
					ivFileType.setImageResource(R.drawable.icon_image);
				}
			}

		}

		return view;
	}

	@Override
	public int getCount() {
		// Counts whichever list was passed last, to the constructor or to changeData.
		return listItems.size();

	}

	@Override
	public PictureFolderStatus getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they are not stable across changeData.
		return position;
	}

	/**
	 * Checks run in order and the first match wins. Example: owner, locked, no edit permission
	 * gives ic_green_red_lock; a non-owner with edit permission and no lock gives ic_yellow;
	 * read-only or offline gives ic_red before ownership is checked.
	 */
	private int fileStatusIcon(PictureFolderStatus fs) {
		int res = 0; // 0の場合非表示
		if (fs.getParentFolderId().startsWith("/LOCALFOLDER/.Favorite.")) {
			res = 0;
		} else if (fs.isReadOnlyUser() || fs.isOffLineMode()) {
			res = R.drawable.ic_red;
		} else if (fs.isOwner()) {
			if (fs.isLocking()) {
				if (fs.isEditPermission()) {
					res = R.drawable.ic_green_yellow_lock;
				} else {
					res = R.drawable.ic_green_red_lock;
				}

			} else if (fs.isEditPermission()) {
				res = R.drawable.ic_green_yellow;
			} else {
				res = R.drawable.ic_green_red;
			}
		} else {
			if (fs.isEditPermission()) {
				res = (fs.isLocking()) ? R.drawable.ic_yellow_lock
						: R.drawable.ic_yellow;
			} else {
				res = R.drawable.ic_red;
			}
		}

		return res;
	}

	/**
	 * フォルダアイコン設定する
	 * 
	 * @param ivFileType
	 * @param item
	 */
	public static void displayFolderIcon(ImageView ivFileType,
			PictureFolderStatus item) {
		// Offline items use the local folder icons, then the favorite folder icon applies, and
		// otherwise ResouceValue picks an icon from the folder id and read-only flag.
		if (item.isOffLineMode()) {
			ivFileType.setImageResource(getLocalFolderResId(item));
		} else if (item.isFavFolder()) {
			ivFileType.setImageResource(R.drawable.icon_folder_favorite);
		} else {
			ivFileType.setImageResource(ResouceValue.getFolderIcon(
					item.getFolderId(), item.isReadOnlyUser()));
		}
	}

	/**
	 * ローカルフォルダアイコン取得
	 * 
	 * @param item
	 * @return
	 */
	private static int getLocalFolderResId(PictureFolderStatus item) {
		// Starts from the plain local icon; only the local root and its two subfolders scan the
		// offline lists, where a non-zero child result overwrites res.
		int res;
		if (item.getFolderId().equals("/LOCALFOLDER/.Favorite.")) {
			res = R.drawable.icon_folder_local_favorite;
		} else if (item.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.DELETED) {
			res = R.drawable.icon_folder_local_del;
		} else if (item.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.MODIFY) {
			res = R.drawable.icon_folder_local_mod;
		} else {
			res = R.drawable.icon_folder_local;
			// The root combines both lists, and a modified result outranks a deleted one. Example:
			// children giving deleted, nothing, modified end at icon_folder_local_mod; deleted
			// then nothing stays at icon_folder_local_del.
			if (item.getFolderId().equals("/LOCALFOLDER")) {
				for (OfflineFolderItem sitem : OfflineService.offlineItems) {
					int tmpId = getOfflineFolderIc(sitem);
					if (tmpId != 0) {
						res = tmpId;
					}

					if (res == R.drawable.icon_folder_local_mod) {
						// Returning here also skips the share list, since modified is already the
						// strongest result.
						return res;
					}
				}

				for (OfflineFolderItem mitem : OfflineService.offlineShareItems) {
					int tmpId = getOfflineFolderIc(mitem);
					if (tmpId != 0) {
						res = tmpId;
					}

					if (res == R.drawable.icon_folder_local_mod) {
						break;
					}
				}

			} else if (item.getFolderId().equals("/LOCALFOLDER/FOLDER")) {// マイフォルダー
				for (OfflineFolderItem mitem : OfflineService.offlineItems) {
					int tmpId = getOfflineFolderIc(mitem);
					if (tmpId != 0) {
						res = tmpId;
					}

					if (res == R.drawable.icon_folder_local_mod) {
						break;
					}

				}

			} else if (item.getFolderId().equals("/LOCALFOLDER/SHAREFOLDER")) {// 共有フォルダー
				for (OfflineFolderItem mitem : OfflineService.offlineShareItems) {
					int tmpId = getOfflineFolderIc(mitem);
					if (tmpId != 0) {
						res = tmpId;
					}

					if (res == R.drawable.icon_folder_local_mod) {
						break;
					}
				}
			}
		}
		return res;
	}

	/**
	 * Returns 0 when the item is not offline or nothing in it changed. Otherwise the folder's own
	 * status decides first, then the first modified or deleted entry in a snapshot copy of
	 * doneList.
	 */
	private static int getOfflineFolderIc(OfflineFolderItem offItem) {
		int res = 0;
		if (offItem.isOffline()) {
			if (offItem.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.MODIFY) {
				res = R.drawable.icon_folder_local_mod; // 違う色
			} else if (offItem.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.DELETED) {
				res = R.drawable.icon_folder_local_del; // 違う色
			} else {
				List<CommFolderStatusHDP> doneListOther = new ArrayList<CommFolderStatusHDP>(
						offItem.doneList);
				for (CommFolderStatusHDP doneItem : doneListOther) {
					if (doneItem.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.MODIFY) {
						res = R.drawable.icon_folder_local_mod; // 違う色
						break;
					} else if (doneItem.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.DELETED) {
						res = R.drawable.icon_folder_local_del; // 違う色
						break;
					}
				}
			}
		}
		return res;
	}

	public void treminateThumbnailThread() {
		// Stops thumbnail loading; changeData with isProcessEnd true restarts it.
		asyncImageLoader.halt();
	}

	public void changeData(List<PictureFolderStatus> statuList,
			boolean isProcessEnd) {
		// Only replaces the list; this method does not call notifyDataSetChanged.
		this.listItems = statuList;

		// Thumbnails are reloaded only when isProcessEnd is true, so intermediate updates keep the
		// loader's current run.
		if (isProcessEnd) {
			asyncImageLoader.reStart();
			asyncImageLoader.loadAllData(listItems);
		}

	}

	/**
	 * 長押し可能可否
	 * @param curItem
	 * @return
	 */
	public static boolean canLongClick(PictureFolderStatus curItem) {
		// 条件に適合したら移動・改名・削除など可能
		return !(curItem.isParentFolder() || curItem.isUploadFolder()
				|| curItem.isLocalFolder()
				|| (curItem.isFolder()
						&& ("/SHAREFOLDER/".equals(curItem.getFolderId()) 
								|| "/LOCALFOLDER".equals(curItem.getFolderId())
								|| "/LOCALFOLDER/FOLDER".equals(curItem.getFolderId())
								|| "/LOCALFOLDER/SHAREFOLDER".equals(curItem.getFolderId())
								|| "/LOCALFOLDER/.Favorite.".equals(curItem.getFolderId())
								|| curItem.getFolderId().startsWith("/FOLDER/.Favorite.")
								|| curItem.isFavFolder() // オンライン側Favoriteフォルダーは除外
								|| curItem.isConfidentialDistribution()))
				|| curItem.isCopyDstFile() // ファイルコピーの出力先ファイル
				|| ((curItem.isOffLineMode()
						&& FileTypeAnalyzer.isShortCut(curItem.getName()))
						&& !"/LOCALFOLDER/.Favorite.".equals(curItem.getParentFolderId())));// ショートカットファイル、本体ファイル移動・コピー・改名・削除
	}
}
