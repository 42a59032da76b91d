/*
 * Binds PictureFolderStatus items to grid cells showing a checkbox, name, date or copy progress,
 * size and a type icon or picture thumbnail. The constructor starts AsyncCloudImageLoader on all
 * items, and getView asks it for each picture's drawable, showing a cached one at once or letting
 * the callback find the cell later by its path tag. Clicks and long clicks go to the
 * OnClickListener by position, while checkbox taps write straight into the item. changeData swaps
 * in a new list and can restart thumbnail loading for it.
 */
package asia.proxure.keepdatatab;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.shareserver.CommFolderStatusHDP;

import java.util.List;

import jp.co.zalrotia.R;

/*
 * グリッド表示のアダプタ
 */
public class GridViewAdapter extends ArrayAdapter<PictureFolderStatus> {

	private Activity mActivity;
	
    private GridView mGridView;

	// データソース
    private List<PictureFolderStatus> listItems;
    // 非同期処理
    private AsyncCloudImageLoader asyncImageLoader;
    // レイアウトの展開に用いる
    private LayoutInflater inflater;
    
    private boolean hasCheckBox = false;
    /**
     * Resolved once from R.color.text_color and reused for every text field except the grey
     * copy-progress line.
     */
    private int mTextColor = 0;

    public GridViewAdapter(Activity a, List<PictureFolderStatus> items, GridView gridView) {
    	super(a, 0, items);
        mActivity = a;
        // Kept so the image callback can search the grid for the cell tagged with the loaded path.
        mGridView = gridView;
        listItems = items;
        
        mTextColor = mActivity.getResources().getColor(R.color.text_color);
        
        asyncImageLoader = new AsyncCloudImageLoader(a, a.getResources().getDimensionPixelSize(R.dimen.thumnail_width));
        // Thumbnail loading for every item starts as soon as the adapter is built, before any cell
        // is drawn.
        asyncImageLoader.loadAllData(items);
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private OnClickListener mClickListener;
    
    public void setClickListener(OnClickListener clickListener) {
    	mClickListener = clickListener;
    }
    
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		// Returns null for a missing list or an out-of-range position instead of indexing past the
		// end.
		if (listItems == null || position >= listItems.size()) return null;
		
		final ViewCache viewCache;
		// New views inflate the icon-row layout and store a fresh ViewCache in their tag; recycled
		// views reuse that cache, so the tag is always a ViewCache here.
		if (v == null) {
			v = inflater.inflate(R.layout.album_memo_audio_iconrow, null);
			viewCache = new ViewCache(v, R.id.ItemImage);
			v.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		
		v.setFocusable(true);
		// Listeners are rebound on every call so a recycled cell reports its current position;
		// mClickListener must be set before the first click.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mClickListener.onClickListener(position);
			}
		});
		
		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mClickListener.onLongClickListener(position);
				return true;
			}
		});
		
		final PictureFolderStatus item = getItem(position);
		if (item != null) {

			CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
			
			if (hasCheckBox) {
				checkBox.setVisibility(View.VISIBLE);
			} else {
				checkBox.setVisibility(View.GONE);
			}
			// チェックボックスの有効・無効とチェック状態を設定
			checkBox.setEnabled(item.isCheckBoxEnabled());
			checkBox.setChecked(item.isChecked());
			// The tap writes the state into the item, and setChecked above reads it back on the
			// next bind, so the check survives recycling.
			checkBox.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					boolean isChecked = ((CheckBox) v).isChecked();
					item.setCheckStatus(isChecked);
				}
			});
			
			TextView tv = (TextView)v.findViewById(R.id.ItemName);
			if (tv != null) {
				tv.setTextColor(mTextColor);
				tv.setText(item.getDispName());
				tv.setTypeface(Typeface.DEFAULT_BOLD);
			}
			
			tv = (TextView)v.findViewById(R.id.ItemDate);
			if (tv != null) {
				if (item.isCopyDstFile()) {
					tv.setTextColor(Color.GRAY);
					tv.setText(mActivity.getString(R.string.copy_progress, item.getActionProgress()));
				} else {
					tv.setTextColor(mTextColor);
					// The space in the update date becomes a line break plus four spaces, so "A B"
					// shows as "A" over an indented "B".
					tv.setText(item.getUpdateDate().replace(" ", "\n    "));
				}
			}
			
			tv = (TextView)v.findViewById(R.id.ItemSize);
			if (tv != null) {
				tv.setTextColor(mTextColor);
				if (item.isFolder()) {
					tv.setText("");
				} else {
					tv.setText(item.getFileSize());
				}
			}
			
			ImageView ivFileType = (ImageView) v.findViewById(R.id.ItemImage);
			
			// タグを利用し、クラウドイメージが表示するこの位置にあることを確認する。
			final String pathName = item.getFolderId();
			ImageView imageView = viewCache.getImageView();
			// The folder id tag lets the loader callback find this cell with findViewWithTag; if
			// the cell has since been rebound to another item, the tag differs and the late image
			// is not applied to it.
			imageView.setTag(pathName);
			if (item.isFolder()) {
				// Folders hide the checkbox even when hasCheckBox is on, so only files show one.
				checkBox.setVisibility(View.GONE);
				ShareFolderAdapter.displayFolderIcon(ivFileType, item);
			} else {
				// オフライン時のファイルは種類による処理
				if (item.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.DELETED) {
					ivFileType.setImageResource(ResouceValue.getFileIcon(item.getName(), ResouceValue.IconType.DELETED));
				} else if (item.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.MODIFY) {
					ivFileType.setImageResource(ResouceValue.getFileIcon(item.getName(), ResouceValue.IconType.UPDATED));
				} else if (FileTypeAnalyzer.isShortCut(item.getName())){
					// The favourite variant of the shortcut icon is chosen when the parent id
					// starts with "/LOCALFOLDER/.Favorite.".
					ivFileType.setImageResource(ResouceValue.getFavFileIcon(mActivity.getResources(), item.getName(), item.getParentFolderId().startsWith("/LOCALFOLDER/.Favorite.")));
				} else {
					ivFileType.setImageResource(ResouceValue.getFileIcon(item.getName(), ResouceValue.IconType.NOMAL));
					if (FileTypeAnalyzer.isPicture(item.getName())) {
						// A cached drawable comes back at once; otherwise the callback later sets
						// the image on whichever view still carries this path tag.
						Drawable cachedImage = asyncImageLoader.loadDrawable(pathName, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
								ImageView imageViewByTag = (ImageView) mGridView.findViewWithTag(imageUrl); 
								if (imageViewByTag != null && imageDrawable != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
									imageViewByTag.invalidate();
								}
							}
						});
						if (cachedImage != null) {
							imageView.setImageDrawable(cachedImage);
						} else {
							// Until the thumbnail arrives, a generic picture icon replaces the
							// type icon.
							ivFileType.setImageResource(R.drawable.icon_image);
						}
					}
				}
			}
		}
		
		return v;
	}
	
	@Override
	public int getCount() {
		// Counts listItems rather than the base class's list, so the count follows changeData.
		return listItems.size();
	}

	@Override
	public PictureFolderStatus getItem(int position) {
		return listItems.get(position);
	}

	public interface OnClickListener {
		public void onClickListener(int position);
		public void onLongClickListener(int position);
	}

	// バックグランドで動いているサムネイルの処理を強制終了させる
	public void treminateThumbnailThread() {
		asyncImageLoader.halt();
	}
	
	public void setHasCheckBox(boolean flag) {
		hasCheckBox = flag;
	}
	/**
	 * 引数のデータで、リスト表示データを更新する。
	 * @param list 対象リスト
	 * @param isDownload true→最初からサムネイルダウンロードスレッドを再始動する
	 */
	public void changeData(List<PictureFolderStatus> list, boolean isDownload) {
		// Only the reference changes; the ArrayAdapter base keeps the constructor's list, which is
		// why getCount and getItem read listItems. With isDownload false the loader is neither
		// restarted nor given the new items.
		listItems = list;
    	// ここでサムネイル読み込みを開始
		if (isDownload) {
			asyncImageLoader.reStart();
	        asyncImageLoader.loadAllData(list);
		}
	}

}
