/*
 * Binds a list of PictureFolderStatus items to ListView rows in a memo and share-folder browser.
 * Each row shows a name, a date/size or upload-progress line, an optional parent path, an owner
 * line with a permission icon, and a file, folder or thumbnail icon. getView picks the row layout
 * by checkbox mode, passes row clicks, long clicks and menu taps to the registered OnClickListener
 * by position, and writes checkbox changes back into the item. Picture thumbnails come from an
 * AsyncCloudImageLoader that is fed the whole list up front and again through changeData. Offline
 * folder icons read the static OfflineService item lists.
 */
package asia.proxure.keepdatatab.memo;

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

import asia.proxure.keepdatatab.AsyncCloudImageLoader;
import asia.proxure.keepdatatab.AsyncImageLoader;
import asia.proxure.keepdatatab.OfflineFolderItem;
import asia.proxure.keepdatatab.OfflineService;
import asia.proxure.keepdatatab.PictureFolderStatus;
import asia.proxure.keepdatatab.ViewCache;
import asia.proxure.keepdatatab.db.UploadThread;
import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommFolderStatusHDP;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

public class BinderMemoShareFolderAdapter extends BaseAdapter {
    /**
     * Folder id of items still waiting to upload; such rows show a size-plus-percentage line, and
     * canLongClick always rejects them.
     */
    private static final String UNSENT_FOLDER_ID = "-1";
    private Context mContext;
    /**
     * Backing list, held by reference and replaced whole by changeData; getCount and getItem read
     * it directly.
     */
    private List<PictureFolderStatus> listItems;
    private LayoutInflater inflater;
    private AsyncCloudImageLoader asyncImageLoader;
    /**
     * Checkbox mode: it chooses the layout only when a row view is first inflated, but sets
     * checkbox visibility on every bind.
     */
    private CheckBoxStatus checkBoxStatus = CheckBoxStatus.GONE;
    private OnClickListener mClickListener;
    private OnCheckedClickListener mCheckedClickListener;
    /**
     * Searched by tag when a thumbnail finishes loading, to find the row that still shows that
     * item.
     */
    private ListView mListView;
    /**
     * When true, rows show the item's parent path.
     */
    private boolean isDispFullPath = false;
    /**
     * When true, file rows show the owner line and the icon from fileStatusIcon.
     */
    private boolean isShareFolder = false;

    public BinderMemoShareFolderAdapter(Context context,
            List<PictureFolderStatus> fileList, ListView listView) {
        this.mContext = context;
        listItems = fileList;
        this.mListView = listView;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        asyncImageLoader = new AsyncCloudImageLoader(context, context
                .getResources().getDimensionPixelSize(R.dimen.thumnail_width));

        // Queues every item of the initial list for thumbnail loading before any row is drawn.
        asyncImageLoader.loadAllData(fileList);
        mListView = listView;

    }

    /**
     * Affects rows bound afterward; views already inflated keep the layout they were made with.
     */
    public void setCheckBoxStatus(CheckBoxStatus checkBoxStatus) {
        this.checkBoxStatus = checkBoxStatus;
    }

    public void setDispFullPath(boolean isDispFullPath) {
        this.isDispFullPath = isDispFullPath;
    }

    public void setShareFolder(boolean isShareFolder) {
        this.isShareFolder = isShareFolder;
    }

    /**
     * Must be set before rows are clicked: the row click and long-click handlers call it without a
     * null check, unlike the menu handler.
     */
    public void setClickListener(OnClickListener listener) {
        this.mClickListener = listener;
    }

    public void setCheckedClickListener(OnCheckedClickListener listener) {
        this.mCheckedClickListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewCache viewCache;
        // A new view gets list_lefticon_row when checkboxes are GONE and list_midicon_row
        // otherwise; a recycled view keeps its layout, and its ViewCache comes back from the tag.
        if (view == null) {
            if (checkBoxStatus == CheckBoxStatus.GONE) {
                view = inflater.inflate(R.layout.list_lefticon_row, null);
            } else {
                view = inflater.inflate(R.layout.list_midicon_row, null);
            }
            viewCache = new ViewCache(view, R.id.ivFileIcon);
            view.setTag(viewCache);
        } else {
            viewCache = (ViewCache) convertView.getTag();
        }

        view.setFocusable(true);
        final PictureFolderStatus item = this.getItem(position);

        // Listeners are set again on each bind, so they capture this position and item rather than
        // those of the view's earlier use.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Folders open at once; other items go through only when
                // Utility.isClickEvent(1000L) returns true.
                if (item.isFolder() || Utility.isClickEvent(1000L)) {
                    mClickListener.onClickListener(position);
                }
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mClickListener.onLongClickListener(position);
                return true;
            }
        });

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbFileSelect);

        if (checkBoxStatus == CheckBoxStatus.GONE) {
            checkBox.setVisibility(View.GONE);
        } else if (checkBoxStatus == CheckBoxStatus.INVISIBLE) {
            checkBox.setVisibility(View.INVISIBLE);
        } else if (checkBoxStatus == CheckBoxStatus.VISIBLE) {
            // In VISIBLE mode a folder still gets an invisible box, which keeps the row's spacing
            // but shows nothing.
            if (item.isFolder()) {
                checkBox.setVisibility(View.INVISIBLE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
            }
        }

        checkBox.setEnabled(item.isCheckBoxEnabled());
        checkBox.setChecked(item.isChecked());

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = ((CheckBox) v).isChecked();
                // Stores the state on the item itself, so when a recycled view binds this position
                // again, setChecked above restores it.
                item.setCheckStatus(isChecked);

                if (mCheckedClickListener != null) {
                    mCheckedClickListener.onCheckedClickListener(isChecked);
                }
            }
        });

        TextView tv = (TextView) view.findViewById(R.id.toptext);

        if (item.isFolder()) {

            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);

            // Unsent files show upload progress. The item whose name equals
            // UploadThread.uploadingName shows the shared fraction as a whole percentage: for
            // example, 0.456 becomes (int) 45.6 = 45%. Every other unsent item shows 0%.
            if (UNSENT_FOLDER_ID.equals(item.getFolderId())) {
                tv.setTextColor(mContext.getResources().getColor(R.color.text_color));
                if (item.getName().equals(UploadThread.uploadingName)) {
                    tv.setText(item.getFileSize() + "     "
                            + (int) (UploadThread.uploadedPercentage * 100) + "%");
                } else {
                    tv.setText(item.getFileSize() + "     " + "0%");
                }
            } else if (item.isCopyDstFile()) {
                tv.setTextColor(Color.GRAY);
                tv.setText(mContext.getString(R.string.copy_progress, item.getActionProgress()));
            } else {
                tv.setTextColor(mContext.getResources().getColor(R.color.text_color));
                tv.setText(item.getUpdateDate() + "   " + item.getFileSize());
            }

        }

        TextView bottomTextView = (TextView) view.findViewById(R.id.bottomtext);
        bottomTextView.setTypeface(Typeface.DEFAULT_BOLD);
        bottomTextView.setTextSize(16);
        bottomTextView.setText(item.getDispName());

        tv = (TextView) view.findViewById(R.id.fullpath);

        String strFavorite;
        // Shows the parent path: everything before the last slash, so "/FOLDER/a/b.txt" gives
        // "/FOLDER/a", or the whole path when there is no slash. replaceFirst treats ".Favorite."
        // as a regular expression whose dots match any character, and swaps its first match for
        // the root_favorite label.
        if (isDispFullPath) {
            tv.setVisibility(View.VISIBLE);

            int pos = item.getFullPath().lastIndexOf("/");
            strFavorite = mContext.getString(R.string.root_favorite);
            if (pos != -1) {
                tv.setText(item.getFullPath().substring(0, pos).replaceFirst(".Favorite.",
                        strFavorite));
            } else {
                tv.setText(item.getFullPath().replaceFirst(".Favorite.", strFavorite));
            }
        } else {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) view.findViewById(R.id.middletext);
        ImageView image = (ImageView) view.findViewById(R.id.canEdit);
        // The owner line and permission icon appear only for files, and only in share-folder mode.
        if (isShareFolder && !item.isFolder()) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(mContext.getString(R.string.input_otheruser) + item.getOwnerName());

            image.setVisibility(View.VISIBLE);
            image.setImageResource(fileStatusIcon(item));
        } else {
            tv.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
        }

        LinearLayout llDropMenu = (LinearLayout) view.findViewById(R.id.llDropMenu);
        ImageView ivDropMenu = (ImageView) view.findViewById(R.id.ivDropMenu);
        ivDropMenu.setVisibility(View.GONE);

        // The drop menu gets a click listener only for items canLongClick accepts, and the
        // listener calls back with the clicked view and this position. The last visibility call
        // below hides the layout in both cases, and ivDropMenu is hidden on every bind.
        if (canLongClick(item)) {
            llDropMenu.setVisibility(View.VISIBLE);
            llDropMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mClickListener != null) {
                        mClickListener.onMenuClickListener(view, position);
                    }
                }
            });
        } else {
            llDropMenu.setVisibility(View.INVISIBLE);
        }
        llDropMenu.setVisibility(View.GONE);

        ImageView ivFileType = (ImageView) view.findViewById(R.id.ivFileIcon);

        // Thumbnail key: the folder id, or the full local path for local items. It is also the tag
        // the load callback searches for.
        String pathName = item.getFolderId();
        if (item.isLocal()) {
            pathName = item.getFullPath(); // LocalPath
        }

        final ImageView imageView = viewCache.getImageView();
        imageView.setTag(pathName);

        // Icon choice order: folder icon, then deleted or modified offline file icons, then
        // shortcut icons, then the normal file icon, which a picture may replace with a thumbnail.
        if (item.isFolder()) {
            displayFolderIcon(ivFileType, item);
        } else if (item.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.DELETED) {
            ivFileType.setImageResource(ResouceValue.getFileIcon(item.getName(),
                    ResouceValue.IconType.DELETED));
        } else if (item.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.MODIFY) {
            ivFileType.setImageResource(ResouceValue.getFileIcon(item.getName(),
                    ResouceValue.IconType.UPDATED));
        } else {
            if(FileTypeAnalyzer.isShortCut(item.getName())) {
                // Shortcuts whose parent id starts with the local favorite path get that variant
                // of the shortcut icon.
                ivFileType.setImageResource(ResouceValue.getFavFileIcon(mContext.getResources(), item.getName(),item.getParentFolderId().startsWith("/LOCALFOLDER/.Favorite.")));
            } else {
            ivFileType.setImageResource(ResouceValue.getFileIcon(item.getName(),
                    ResouceValue.IconType.NOMAL));
            // check the file is picture
            if (FileTypeAnalyzer.isPicture(item.getName())) {
                // Returns a cached drawable at once if there is one. Otherwise the callback fires
                // later and looks the view up by tag in the ListView. If the row was recycled for
                // another item in the meantime, the lookup misses and nothing is set.
                Drawable cachedImage = asyncImageLoader.loadDrawable(pathName,
                        new AsyncImageLoader.ImageCallback() {
                            @Override
                            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                                ImageView ivByTag = (ImageView) mListView.findViewWithTag(imageUrl);

                                if (ivByTag != null && imageDrawable != null) {
                                    ivByTag.setImageDrawable(imageDrawable);
                                    ivByTag.invalidate();
                                }

                            }
                        });
                if (cachedImage != null) {
                    // set cached image
                    imageView.setImageDrawable(cachedImage);
                } else {
                    // Placeholder shown until the thumbnail arrives.
                    ivFileType.setImageResource(R.drawable.icon_image);
                }

            }
        }

        }

        return view;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public PictureFolderStatus getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is replaced or reordered.
        return position;
    }

    /**
     * Picks the permission icon by the first matching rule. Items under the local favorite folder
     * get 0, meaning no resource. Read-only users and offline mode get red. Owners get green plus
     * yellow with edit permission or red without, with a lock variant when locked. Other users get
     * yellow, or yellow with a lock, when they may edit, and keep the red default otherwise.
     */
    private int fileStatusIcon(PictureFolderStatus item) {
        int resources = R.drawable.ic_red;

        if (item.getParentFolderId().startsWith(
                "/LOCALFOLDER/.Favorite.")) {
            resources = 0;
        } else if (item.isReadOnlyUser()) {
            resources = R.drawable.ic_red;
        } else if (item.isOffLineMode()) {
            resources = R.drawable.ic_red;
        } else if (item.isOwner()) {
            if (item.isLocking()) {
                if (item.isEditPermission()) {
                    resources = R.drawable.ic_green_yellow_lock;
                } else {
                    resources = R.drawable.ic_green_red_lock;
                }
            } else {
                if (item.isEditPermission()) {
                    resources = R.drawable.ic_green_yellow;
                } else {
                    resources = R.drawable.ic_green_red;
                }
            }
        } else {
            if (item.isEditPermission()) {
                if (item.isLocking()) {
                    resources = R.drawable.ic_yellow_lock;
                } else {
                    resources = R.drawable.ic_yellow;
                }
            }
        }
        return resources;
    }

    /**
     * Folder icons: offline folders go through getLocalFolderResId, favorite folders get the
     * favorite icon, and the rest get ResouceValue.getFolderIcon by folder id and read-only state.
     */
    public static void displayFolderIcon(ImageView ivFileType, PictureFolderStatus item) {
        if (item.isOffLineMode()) {
            ivFileType.setImageResource(getLocalFolderResId(item));
        } else if (item.isFavFolder()) {
            ivFileType.setImageResource(R.drawable.icon_folder_favorite);
        } else {
            ivFileType.setImageResource(ResouceValue.getFolderIcon(item.getFolderId(),
                    item.isReadOnlyUser()));
        }
    }

    /**
     * Starts from the plain local folder icon. The local favorite folder, then the folder's own
     * deleted or modified status, decide first. Only the three local roots then look at the state
     * of their child items.
     */
    private static int getLocalFolderResId(PictureFolderStatus item) {
        // for local folder icon start
        int resId = R.drawable.icon_folder_local;

        if (item.getFolderId().equals("/LOCALFOLDER/.Favorite.")) {
            resId = R.drawable.icon_folder_local_favorite;
        } else if (item.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.DELETED) {
            resId = R.drawable.icon_folder_local_del;
        } else if (item.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.MODIFY) {
            resId = R.drawable.icon_folder_local_mod;
        } else {
            // The local root checks own items, then share items. A later non-zero result
            // overwrites an earlier one, and a modified result ends the search. For example,
            // results [del, 0, mod] give mod and [del, 0] give del. The share list is skipped once
            // mod is found.
            if (item.getFolderId().equals("/LOCALFOLDER")) {
                for (OfflineFolderItem myfolderItem : OfflineService.offlineItems) {
                    int tmpId = getOfflineFolderIc(myfolderItem);
                    if (tmpId != 0) {
                        resId = tmpId;
                    }
                    // a modified folder decides the icon, stop looking
                    if (resId == R.drawable.icon_folder_local_mod) {
                        break;
                    }
                }

                if (resId != R.drawable.icon_folder_local_mod) {
                    for (OfflineFolderItem sharefolderItem : OfflineService.offlineShareItems) {
                        int tmpId = getOfflineFolderIc(sharefolderItem);
                        if (tmpId != 0) {
                            resId = tmpId;
                        }
                        // a modified folder decides the icon, stop looking
                        if (resId == R.drawable.icon_folder_local_mod) {
                            break;
                        }
                    }
                }
            } else if (item.getFolderId().equals("/LOCALFOLDER/FOLDER")) {
                // The own-folder root looks only at own offline items, using the same overwrite
                // and stop rule.
                for (OfflineFolderItem myfolderItem : OfflineService.offlineItems) {
                    int tmpId = getOfflineFolderIc(myfolderItem);
                    if (tmpId != 0) {
                        resId = tmpId;
                    }
                    // a modified folder decides the icon, stop looking
                    if (resId == R.drawable.icon_folder_local_mod) {
                        break;
                    }
                }
            } else if (item.getFolderId().equals("/LOCALFOLDER/SHAREFOLDER")) {
                // The share-folder root looks only at share offline items, using the same rule.
                for (OfflineFolderItem sharefolderItem : OfflineService.offlineShareItems) {
                    int tmpId = getOfflineFolderIc(sharefolderItem);
                    if (tmpId != 0) {
                        resId = tmpId;
                    }

                    // a modified folder decides the icon, stop looking
                    if (resId == R.drawable.icon_folder_local_mod) {
                        break;
                    }
                }
            }
        }
        // for local folder icon end
        return resId;
    }

    /**
     * Returns 0 for items that are not offline. Otherwise the item's own MODIFY or DELETED status
     * wins; failing that, the first done entry with either status decides. A done list with
     * neither status gives 0, which the callers skip.
     */
    private static int getOfflineFolderIc(OfflineFolderItem offItem) {
        List<CommFolderStatusHDP> doneListOther;
        int ret = 0;
        if (offItem.isOffline()) {
            if (offItem.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.MODIFY) {
                ret = R.drawable.icon_folder_local_mod;
            } else if (offItem.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.DELETED) {
                ret = R.drawable.icon_folder_local_del;
            } else {
                // Loops over a copy of doneList rather than the list itself.
                doneListOther = new ArrayList<CommFolderStatusHDP>(offItem.doneList);
                for (CommFolderStatusHDP doneItem : doneListOther) {
                    if (doneItem.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.MODIFY) {
                        ret = R.drawable.icon_folder_local_mod;
                        break;
                    } else if (doneItem.getOfflineStatus() == CommFolderStatusHDP.OfflineStatusType.DELETED) {
                        ret = R.drawable.icon_folder_local_del;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Stops the thumbnail loader via halt; changeData with isProcessEnd true restarts it.
     */
    public void treminateThumbnailThread() {
        asyncImageLoader.halt();

    }

    /**
     * Swaps the backing list without calling notifyDataSetChanged, so the caller must do that for
     * the ListView to redraw. Thumbnail loading restarts and takes the new items only when
     * isProcessEnd is true.
     */
    public void changeData(List<PictureFolderStatus> items, boolean isProcessEnd) {
        listItems = items;
        if (isProcessEnd) {
            asyncImageLoader.reStart();
            asyncImageLoader.loadAllData(items);
        }
    }

    /**
     * An item gets the menu only when all of these hold: it is not unsent; it is not the parent,
     * upload or local folder entry; it is not a root or favorite folder (files skip this test); it
     * is not a copy target; and it is not an offline shortcut outside the local favorite folder.
     */
    public boolean canLongClick(PictureFolderStatus curItem) {

        if (!UNSENT_FOLDER_ID.equals(curItem.getFolderId())
                && !curItem.isParentFolder()
                && !curItem.isUploadFolder()
                && !curItem.isLocalFolder()
                && (!curItem.isFolder() || !("/SHAREFOLDER/".equals(curItem.getFolderId())
                        || "/LOCALFOLDER".equals(curItem.getFolderId())
                        || "/LOCALFOLDER/FOLDER".equals(curItem.getFolderId())
                        || "/LOCALFOLDER/SHAREFOLDER".equals(curItem.getFolderId())
                        || "/LOCALFOLDER/.Favorite.".equals(curItem.getFolderId()) || curItem
                        .getFolderId().startsWith("/FOLDER/.Favorite.") || curItem.isFavFolder()))
                && !curItem.isCopyDstFile()
                && !(curItem.isOffLineMode() && FileTypeAnalyzer.isShortCut(curItem.getName()) && !"/LOCALFOLDER/.Favorite."
                        .equals(curItem.getParentFolderId()))) {
            return true;
        } else {
            return false;
        }

    }

    // Operation CheckBox Style
    public enum CheckBoxStatus {
        /**
         * GONE removes the box and selects the left-icon layout; INVISIBLE keeps its space hidden;
         * VISIBLE shows it on files only.
         */
        GONE, INVISIBLE, VISIBLE
    };

    /**
     * Row events by position: a tap that passes the folder or isClickEvent check, any long press,
     * and a drop-menu tap with the clicked view.
     */
    public interface OnClickListener {

        public void onClickListener(int position);

        public void onLongClickListener(int position);

        public void onMenuClickListener(View view, int position);
    }

    /**
     * Receives the new checked state after the item has already been updated.
     */
    public interface OnCheckedClickListener {

        public void onCheckedClickListener(boolean isChecked);
    }

}
