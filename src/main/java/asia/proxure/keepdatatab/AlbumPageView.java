/*
 * Shows one picture full-screen, taken either from an album list or from a fresh camera capture.
 * The user can pan and pinch-zoom it, step through the album, and edit an embedded comment or
 * location before saving. onCreate reads the intent extras and calls displayFile. displayFile
 * either decodes a local file at once or starts a download thread whose end callback passes the
 * downloaded path to imageDiaplay. imageDiaplay subsamples the bitmap to the screen and builds
 * mBaseMatrix and mSuppMatrix. Touch, scale and configuration events all rebuild mDisplayMatrix as
 * base followed by supp. Saving runs on CameraFileSaveThread, which reports back through
 * m_notify_handler so dialogs are touched only on the UI thread.
 */
package asia.proxure.keepdatatab;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ConstUtils;
import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.LocalPositionManager;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommResultInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

/**
 * イメージ表示画面
 *
 */
public class AlbumPageView extends BaseActivity {
    /** アクション：画像を移動 */
    private static final int DRAG = 1;
    /** アクション：何もしない */
    private static final int NONE = 0;
    /** クラス名 */
    private String mClassName = "AlbumPageView";
    /**
     * Position in albumDatas of the picture being shown; moveLeft and moveRight wrap it around
     * both ends of the list.
     */
    private int albumIndex = 0;
    /**
     * Index held before the last move, so a download callback for a failed step can put albumIndex
     * back and leave the view where it was.
     */
    private int saveIndex = 0;
    /**
     * Application object, supplying the temp and upload folder paths; it is also handed to the
     * download thread.
     */
    private AppBean bean = null;
    /** 共通Preferences設定管理クラス */
    private CommPreferences mSharePrefs = null;
    /** 戻り値を記録 **/
    private int resultCode = -1;
    /** サムネイル設定を判別 **/
    private boolean mIsThumnail = false;

    /**SD_CARDから or WebImageをダウンロード */
    private boolean isSdCard = false;
    /**カメラから転送画面の場合に本フラグをONする*/
    private boolean isInCamera = false;
    /** SDカード/デバイス選択から遷移かを判定するID**/
    private int fromListId = ConstUtils.FOLDER_LIST_ID;
    /** アクションID*/
    private int mActionId = 0;
    /**
     * Stays true until the first download has been displayed. While it is true, download failures
     * close the screen because nothing is on view yet; afterwards a failure leaves the previous
     * picture in place.
     */
    private boolean isStartView = true;
    /**カメラから受け取った画像保存ファイルのパス*/
    private String mFilePath = null;
    /*** 写真情報ヴェダー */
    private CameraExifInfoUtils mExifInfo = null;
    /*** 画像コメント */
    private String mImageComment = "";

    /**
     * Both detectors are fed every event from onTouchEvent. The scale detector drives zoom, and
     * the plain detector handles the single tap that toggles btnPanel.
     */
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Uses MATRIX scale type, so its placement comes only from mDisplayMatrix.
     */
    private ImageView mImageView;
    /**
     * Bottom control panel; it starts hidden, a single tap shows it, and
     * mDismissOnScreenControlRunner hides it again.
     */
    private LinearLayout btnPanel;

    /**ステータスバーの高さを記録*/
    private int statursHeight = 0;
    /**端末表示領域の高さを記録*/
    private int terminalHeight = 0;
    /**端末表示領域の幅を記録*/
    private int terminalWidth = 0;
    /**画像表示領域の高さを記録*/
    private int ivHeight = 0;
    /**画像表示領域の幅を記録*/
    private int ivWidth = 0;
    /**限界縮小率*/
    private float minScale = 0.5f;

    /** プログレスダイアログ */
    private ProgressDialog m_dlgProg = null;
    /** ハンドラ(UIスレッド) */
    final Handler m_notify_handler = new Handler();

    /** 画像ビューア画面のコントロールを隠す遅延時間(msec)。*/
    private static final long SCREENCONTROL_NOTDISPLAYED_DELAY = 5 * 1000;
    /** ImageGetter Callbackを受け取るためのハンドラ。*/
    final GetterHandler mHandler = new GetterHandler();
    /** 画像ビューア画面のコントロールを隠す処理を行うランナー。*/
    private final Runnable mDismissOnScreenControlRunner = new Runnable() {
        // Posted with a delay through mHandler when a tap shows the panel; removeCallbacks cancels
        // a pending run whenever the panel is toggled again.
        public void run() {
            btnPanel.setVisibility(View.GONE);
        }
    };
    /** 現在データ **/
    private PictureFolderStatus curDisplayItem;
    /** 画像クオリティ選択エリア */
    private RadioGroup selectQualityView = null;
    /**
     * Shows the name of the displayed file, set by imageDiaplay.
     */
    private TextView txtFileName;
    /** 写真アルバムのデータリスト */
    private List<PictureFolderStatus> albumDatas;
    /***
     * 画面初期化
     *
     *
     */
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView, which is why the no-title
        // request comes right after super and before the layout is set.
        super.onCreate(savedInstanceState);
        //TITLE部表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //レイアウト設定
        setContentView(R.layout.albumpageview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must run before displayFile, because imageDiaplay writes into txtFileName, which this
        // binds.
        initTitleBar();

        //端末の画面領域高さを取得
        final WindowManager wm = getWindowManager();
        // The landscape branch keeps height and width as reported, and the portrait branch swaps
        // them. terminalHeight therefore always holds the side that is short in landscape. For
        // example, a 1080x1920 portrait display gives terminalHeight 1080 and terminalWidth 1920,
        // and so does the same display in landscape.
        final Display d = wm.getDefaultDisplay();
        //端末の画面領域高さを取得
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            terminalHeight = d.getHeight();
            terminalWidth = d.getWidth();
        }
        else {
            terminalHeight = d.getWidth();
            terminalWidth = d.getHeight();
        }

        //ジェスチャー設定
        mGestureDetector = new GestureDetector(this, OnGestureListener);
        // The listener fields are declared further down, but as instance initialisers they are
        // already set before onCreate runs.
        mScaleGestureDetector = new ScaleGestureDetector(this, OnScaleGestureListener);
        // The runtime simple name replaces the default and is the key passed to
        // ActivityManager.finishActivty throughout.
        mClassName = this.getClass().getSimpleName();

        //ＳＨＡＲＥデータエリアからデータを読み込み
        bean = (AppBean)getApplication();

        //共通Preferences設定を取得
        mSharePrefs = new CommPreferences(this.getApplicationContext());

        //ログインしていない場合、処理なし
        if ("".equals(AppCommon.getUserId())) {
            // With no logged-in user, onCreate stops before any view other than the title bar is
            // bound, so none of the later setup happens.
            return;
        }
        //intentのパラメータを読み取り
        Bundle bundle = getIntent().getExtras();
        // All four flags fall back to false or 0 when an extra is absent, because of Bundle's
        // defaults.
        if(bundle!= null) {
            isSdCard = bundle.getBoolean("SDCARD");
            isInCamera = bundle.getBoolean("IN_CAMERA");
            fromListId = bundle.getInt("FROM_LIST_ID");
            mActionId = bundle.getInt("ACTION_ID");

            // A camera capture arrives without an album list, so albumDatas and curDisplayItem
            // stay null on that path.
            if (!isInCamera) {
                // The album travels wrapped in a Serializable extra, and POSITION picks the item
                // shown first.
                FileInfoListWrapper albumWrapper = (FileInfoListWrapper)bundle.getSerializable("ALBUM_DATALIST");
                albumDatas = albumWrapper.getAlbumDataList();
                albumIndex = bundle.getInt("POSITION");
                curDisplayItem = albumDatas.get(albumIndex);
            }
        }
        else {
            //bundleが取得出来なかった場合には、画面を終了
            ActivityManager.finishActivty(mClassName,this);
        }

        mImageView = (ImageView)findViewById(R.id.ivDisplayImage);       // 基本空のイメージ

        // ハードウェアアクセラレータを無効にする
        if(Build.VERSION.SDK_INT >= 11) {
            // On API 11 and later the ImageView is put on a software layer, so matrix drawing is
            // not hardware accelerated.
            mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // MATRIX makes the view honour setImageMatrix; the other scale types would override the
        // pan and zoom.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);

        //画像をDISPLAY
        displayFile(true);

        // The previous and next buttons take the same wrap-around path as the menu items and the
        // D-pad keys.
        ImageButton btnPrev = (ImageButton)findViewById(R.id.btnAction1);
        btnPrev.setImageResource(R.drawable.ic_menu_play_prev);
        btnPrev.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View arg0) {
                moveLeft();
            }
        });

        ImageButton btnNext = (ImageButton)findViewById(R.id.btnAction2);
        btnNext.setImageResource(R.drawable.ic_menu_play_next);
        btnNext.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View arg0) {
                moveRight();
            }
        });

        //画像読み込み
        ImageButton btnDownImage = (ImageButton)findViewById(R.id.btnAction3);
        btnDownImage.setImageResource(R.drawable.ic_picture);
        // The download button is hidden for SD-card and offline items. For server items it fetches
        // the current entry with isThumnail false, which asks for the full file instead of the
        // thumbnail.
        if (isSdCard || curDisplayItem.isOffLineMode()) {
            btnDownImage.setVisibility(View.GONE);
        } else {
            btnDownImage.setVisibility(View.VISIBLE);
        }
        btnDownImage.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View arg0) {
                // curDisplayItem is re-read from the list because a shortcut download replaces it
                // with a newly built object for the target.
                curDisplayItem = albumDatas.get(albumIndex);
                displayFile(false);

            }
        });
    }

    /**
     * 下段コントロールボタン
     *
     */
    private void initTitleBar() {
        // The panel starts hidden and appears only on a single tap.
        btnPanel = (LinearLayout)findViewById(R.id.BtnPanel);
        btnPanel.setVisibility(View.GONE);
        txtFileName = (TextView)findViewById(R.id.txtFileName);

        // The more-menu entry opens the popup built by displayOptionsMenu, anchored to the tapped
        // view.
        LinearLayout llMenu = (LinearLayout)findViewById(R.id.itemMenu);
        ImageView iconMenu = (ImageView)llMenu.findViewById(R.id.itemIcon);
        iconMenu.setBackgroundResource(R.drawable.ic_menu_more_light);
        llMenu.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                displayOptionsMenu(v);
            }
        });
    }

    /**
     * @param isThumnail boolean
     * 画像表示処理
     *
     */
    private void displayFile(final boolean isThumnail) {
        // The comment and the Exif helper are cleared so that both are rebuilt from the new file,
        // not carried over from the last one.
        mImageComment = "";
        mExifInfo = null;
        //画像のファイルをセット
        if (isSdCard) {
            if(isInCamera){
                // A camera capture is read from the path CameraManagerByIntent saved it to, not
                // from an album item.
                imageDiaplay(CameraManagerByIntent.getFileSavePath());
            }else{
                imageDiaplay(curDisplayItem.getFullPath());
            }

        } else {
            //ネットワーク環境回線接続できない場合
            if (!CommShowDialog.isNetworkConnected(this) && !curDisplayItem.isOffLineMode()) {
                CommShowDialog.netWorkDialog(this);
                return;
            }

            //download文件のtempフォルダをクリアする
            Utility.deleteDirOrFiles(bean.getPathTemp());
            /**ダウンロードスレッド生成 */
            FilesDownLoadThread fileDownLoad = new FilesDownLoadThread(this,bean);
            // Marks the download as an image, and the callback below receives the local path.
            fileDownLoad.setImageFile(true);
            // A shortcut takes two downloads. The first resolves the link, and the result-0 branch
            // below then builds the target item and starts the real download.
            if (FileTypeAnalyzer.isShortCut(curDisplayItem.getName())) {
                fileDownLoad.commShortCutDownLoad(curDisplayItem,mActionId);
            } else {
                fileDownLoad.commFileDownLoad(curDisplayItem,mActionId,isThumnail);
            }
            //***********************non-model image load*************************
            fileDownLoad.setThreadEndListener(new FilesDownLoadThread.OnThreadEndListener() {
                @Override
                public void onThreadEndListener (final CommResultInfo resultInfo) {   //ダウンロード終了処理
                    // Result 8 restores the index on a navigation step and closes the screen only
                    // when nothing has been displayed yet; later on it does nothing else.
                    if (resultInfo.getResCode() == 8) {
                        if (isThumnail) {
                            //indexを戻す
                            albumIndex = saveIndex;
                        }
                        if (isStartView) {
                            ActivityManager.finishActivty(mClassName,AlbumPageView.this);
                        } else {
                            return;
                        }

                    } else if (resultInfo.getResCode() == 404) {
                        // Result 404 drops the missing item from the list. If the user moved right
                        // from the last item (saveIndex 5) and wrapped to index 0, removing index
                        // 0 shifts the old item down to 4, so saveIndex - 1 is restored. If the
                        // user moved right from 3 to 4, index 3 is unaffected and stays.
                        resultCode = resultInfo.getResCode();
                        //albumDatasからこのファイルを削除
                        albumDatas.remove(albumIndex);

                        if (isThumnail) {
                            //indexを戻す
                            albumIndex = saveIndex > albumIndex ? saveIndex - 1 : saveIndex;
                        }

                        // Closes the screen with 404 as the result if nothing was shown yet or the
                        // album is now empty.
                        if (isStartView || albumDatas.size() == 0) {
                            //ファイルオペレーションの場合
                            AlbumPageView.this.setResult(resultCode);
                            ActivityManager.finishActivty(mClassName,AlbumPageView.this);
                        }

                    } else if ((resultInfo.getResCode() == 0) && (FileTypeAnalyzer.isShortCut(curDisplayItem.getName()))) {
                        // Builds a display item for the shortcut target, using the resolved file
                        // info and the shortcut's own path, then downloads the target with the
                        // same thumbnail flag.
                        curDisplayItem = new PictureFolderStatus();
                        curDisplayItem.setFileValues(resultInfo.getFileInfoList().get(0),resultInfo.getShortCutFileInfo().getFullPath());
                        curDisplayItem.setReadOnlyUser(resultInfo.isReadOnlyUser());
                        fileDownLoad.commFileDownLoad(curDisplayItem,mActionId,isThumnail);
                    } else {
                        //ファイルオペレーションの場合
                        resultCode = resultInfo.getResCode();
                        if (isThumnail) {
                            albumIndex = saveIndex;
                            curDisplayItem = albumDatas.get(albumIndex);
                        }
                        if (isStartView) {
                            AlbumPageView.this.setResult(resultCode);
                            ActivityManager.finishActivty(mClassName,AlbumPageView.this);
                        }
                    }
                }

                // The path-based callback is the one that finally displays a file; result 8 here
                // follows the same rules as in the overload above.
                @Override
                public void onThreadEndListener(int result, String filePath) {  //ダウンロード終了処理
                    if (result == 8) {
                        if (isThumnail) {
                            albumIndex = saveIndex;
                        }
                        if (isStartView) {
                            ActivityManager.finishActivty(mClassName,AlbumPageView.this);
                        } else {
                            return;
                        }
                    } else {
                        //　コメント情報をクリア
                        mImageComment = "";
                        // Records whether a thumbnail or the full file is on screen;
                        // isDisplayComment offers the comment only for full JPEG files.
                        mIsThumnail = isThumnail;
                        //   画像を表示する
                        imageDiaplay(filePath);
                        // From the first successful display on, later download failures no longer
                        // close the screen.
                        isStartView = false;
                    }

                }
            });
        }
    }

    /**
     * @param  filePath ImageFilePath
     * ファイルパスよりイメージDisplayする
     *
     */
    private void imageDiaplay(String filePath) {
        // Kept for the Exif helper, the save thread and the camera-mode delete in finishActivity.
        mFilePath = filePath;
        if (isInCamera) {
            // In camera mode there is no album item, so the name is the part of the path after the
            // last slash.
            txtFileName.setText(filePath.substring(filePath.lastIndexOf("/") + 1));
        } else {
            txtFileName.setText(curDisplayItem.getName());
        }
        // イメージ大きさ設定
        BitmapFactory.Options bmOp = new BitmapFactory.Options();
        // ＯＳオートリサイクル機能を有効とする
        bmOp.inPurgeable = true;
        // イメージの大きさだけ取得
        bmOp.inJustDecodeBounds = true;
        // With inJustDecodeBounds set this reads only outWidth and outHeight and allocates no
        // pixels.
        BitmapFactory.decodeFile(filePath, bmOp);

        // Integer ratios of image size to screen size become the sample size. A 4000x3000 image on
        // a 1920x1080 screen gives 3000/1080 = 2 and 4000/1920 = 2, so inSampleSize is 2. The
        // decoder rounds down to a power of two and treats values below 1 as 1.
        int scaleHeight = bmOp.outHeight / terminalHeight;
        int scaleWidth = bmOp.outWidth / terminalWidth;

        bmOp.inSampleSize = Math.max(scaleHeight, scaleWidth);
        //イメージの内容を取得する
        bmOp.inJustDecodeBounds = false;
        try{
            // The same options object is reused, now with inJustDecodeBounds off, so the
            // subsampled pixels are actually decoded.
            displayBitmap = BitmapFactory.decodeFile(filePath,bmOp);
            if (displayBitmap != null) {
                mImageView.setImageBitmap(displayBitmap);
                // The bitmap is wrapped for getProperBaseMatrix, which reads its width and height.
                mBitmapDisplayed.setBitmap(displayBitmap);
                // Passing isInit true re-measures the status bar and resets mSuppMatrix, so every
                // newly displayed picture starts fitted and centred and loses the previous zoom.
                getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix,true);
                mDisplayMatrix.set(mBaseMatrix);
                mDisplayMatrix.postConcat(mSuppMatrix);

                mImageView.setImageMatrix(mDisplayMatrix);
            } else {
                // A decode that returns null or throws shows an error toast and closes the screen.
                Toast.makeText(this,R.string.bitmap_decode_error,Toast.LENGTH_LONG).show();
                ActivityManager.finishActivty(mClassName,AlbumPageView.this);
            }
        }catch (Exception e){
            Toast.makeText(this,R.string.bitmap_decode_error,Toast.LENGTH_LONG).show();
            ActivityManager.finishActivty(mClassName,AlbumPageView.this);
        }
    }
    /**
     * 左にファイルを移動
     *
     */
    private void moveLeft() {
        // With a single item there is nowhere to move, so no download is started.
        if (albumDatas.size() == 1) {//一つしかファイルがない場合、処理なし．
            return;
        }
        // The current index is saved before moving so that a failed download can restore it; index
        // 0 wraps to the last item.
        saveIndex = albumIndex;
        albumIndex = albumIndex - 1;
        if (albumIndex < 0) {
            albumIndex = albumDatas.size() - 1;
        }

        curDisplayItem = albumDatas.get(albumIndex);
        // Stepping asks for the thumbnail (isThumnail true), and the download button then fetches
        // the full file on demand.
        displayFile(true);
    }

    /**
     * 右にファイルを移動
     *
     */
    private void moveRight() {
        // Mirror of moveLeft; stepping past the last item wraps to index 0.
        if (albumDatas.size() == 1) {//一つしかファイルがない場合、処理なし．
            return;
        }
        saveIndex = albumIndex;
        albumIndex = albumIndex + 1;
        if (albumIndex >= albumDatas.size()) {
            albumIndex = 0;
        }

        curDisplayItem = albumDatas.get(albumIndex);
        displayFile(true);
    }

    /** オプションメニュー表示
     *
     */
    private void displayOptionsMenu(View v) {
        // Each entry stores its menu id, so menuItemSelected receives the id and not the popup
        // position.
        final List<DialogItemBean> menuItems = new ArrayList<DialogItemBean>();
        // コメント編集
        if (isDisplayComment()) {
            menuItems.add(getMenuItem(17));
        }

        // Album views get previous and next; camera captures get quality, location and save in
        // their place.
        if (!isInCamera) {
            menuItems.add(getMenuItem(19));
            menuItems.add(getMenuItem(20));
        } else {
            menuItems.add(getMenuItem(22));
            // For these provider codes the location entry is built but not added. Building it
            // still creates mExifInfo from mFilePath, which saveImageFile reads in camera mode.
            if ((AppCommon.PROVIDE_CODE == AppCommon.PrivideId.INET) ||
                    (AppCommon.PROVIDE_CODE == AppCommon.PrivideId.INET2) ||
                    (AppCommon.PROVIDE_CODE == AppCommon.PrivideId.DENSAN)) {
                getMenuItem(25);
            } else {
                menuItems.add(getMenuItem(25));
            }

            menuItems.add(getMenuItem(16));
        }
        menuItems.add(getMenuItem(5));
        // The selection listener is attached after showPopupView, and positon indexes back into
        // menuItems to recover the id.
        MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(this,v);
        popup.setmMenuItems(menuItems);
        popup.showPopupView();
        popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener(){
            public void onSelection(int positon, long id) {
                menuItemSelected(menuItems.get(positon).getIndex());
            }
        });
    }

    /**
     * メニュー対応処理
     *
     */
    private DialogItemBean getMenuItem(int menuIndex) {
        // The index set here is the same number that menuItemSelected switches on.
        DialogItemBean menuItem = new DialogItemBean();
        menuItem.setIndex(menuIndex);

        switch(menuIndex) {
//		原本写真送信
            case 16:{
                // Icons are left off when PROVIDE_CODE is ENET, and only the label is shown.
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_save));
                }
                menuItem.setItemName(getString(R.string.btn_com_save));
                break;
            }

            //画像ファイル編集
            case 17: {
                // A camera capture is always editable, while an album item depends on checkEditor.
                // The label switches between edit and display-only.
                boolean isEdit;
                if (isInCamera) {
                    isEdit = true;
                } else {
                    isEdit = checkEditor(curDisplayItem);
                }
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_edit));
                }
                if (isEdit) {
                    menuItem.setItemName(getString(R.string.edit_comment_dialog));
                }else {
                    menuItem.setItemName(getString(R.string.disp_comment_dialog));
                }
                break;
            }
//		前ファイル移動
            case 19: {
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_menu_play_prev));
                }
                menuItem.setItemName(getString(R.string.al_prev));
                break;
            }
//		次ファイル移動

            case 20: {
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_menu_play_next));
                }
                menuItem.setItemName(getString(R.string.al_next));
                break;
            }
            case 5: {
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_revert));
                }
                menuItem.setItemName(getString(R.string.btn_com_close));
                break;
            }
            case 22: {
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_set_as));
                }
                menuItem.setItemName(getString(R.string.set_image_quality));
                break;
            }
            case 25: {
                if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET) {
                    menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_mylocation));
                }
                // The label reflects the current saveGpsInfo setting, which selecting this entry
                // flips.
                if (mExifInfo == null) {
                    mExifInfo = new CameraExifInfoUtils(mFilePath);
                }
                menuItem.setItemName(mExifInfo.saveGpsInfo() ? getString(R.string.delete_location) : getString(R.string.store_location));
                break;
            }
        }
        return menuItem;
    }

    /**
     *
     * @param menuIndex menuId
     */
    private void menuItemSelected(int menuIndex) {
        // Ids here must match those given to getMenuItem in displayOptionsMenu.
        switch(menuIndex) {
            case 16: {  //原本写真送信
                saveImageFile();
                break;
            }
            case 17: {
                boolean isEdit;
                if (isInCamera) {
                    isEdit = true;
                } else {
                    isEdit = checkEditor(curDisplayItem);
                }
                // Opens the same dialog either way; isEdit decides whether the fields take input
                // and whether a save button exists.
                editImageComment(isEdit);
                break;
            }
            case 19: {   //前ファイル移動
                moveLeft();
                break;
            }
            case 20: {  //次ファイル移動
                moveRight();
                break;
            }
            case 5: {  //終了してファイル優先
                // Routes through finishActivity, the same path the back key takes.
                finishActivity();
                break;
            }
            case 22: {  //画像クオリティ設定
                saveImageQuality();
                break;
            }
            case 25: {  //位置情報設定
                // Flips the stored location flag. mExifInfo already exists because getMenuItem(25)
                // created it when the menu was built.
                mExifInfo.setGpsInfo(!mExifInfo.saveGpsInfo());
                break;
            }
        }
    }

    /**
     * イメージ表示画面を終了する
     */
    private void finishActivity() {
        // For a camera capture a confirmation dialog is shown, and its button deletes the captured
        // file before closing.
        if (isInCamera) {
            CommShowDialog dialog = new CommShowDialog(this);
            dialog.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
                @Override
                public void OnClickListener(int buttonId) {
                    Utility.deleteFile(mFilePath);
                    ActivityManager.finishActivty(mClassName,AlbumPageView.this);
                }
            });
            dialog.disposeDialog(CommShowDialog.VIEW_IMAGE);
        }else {
            //ファイルオペレーションの場合
            setResult(resultCode);
            ActivityManager.finishActivty(mClassName,AlbumPageView.this);
        }
    }


    /**
     * Shows the title and comment held in the picture's Exif data, editable or read-only.
     */
    private void editImageComment(boolean isEdit) {
        // Edit and display dialog box
        // Get layout xml
        View editCommendView = LayoutInflater.from(this).inflate(R.layout.image_comment_dialog, null);
        final EditText edtTitle = (EditText)editCommendView.findViewById(R.id.edtTitle);
        final EditText edtComment = (EditText)editCommendView.findViewById(R.id.edtComment);
        // The Exif helper is created lazily from the displayed file, because displayFile clears it
        // for each new picture.
        if (mExifInfo == null) {
            mExifInfo = new CameraExifInfoUtils(mFilePath);
        }
        // getComment splits the current comment into a title at [0] and a body at [1].
        // mImageComment is then replaced by the user comment read from the file.
        String[] strComment = mExifInfo.getComment(mImageComment);
        mImageComment = mExifInfo.getUserComment();
        edtTitle.setText(strComment[0]);
        edtComment.setText(strComment[1]);
        // Read-only mode is made by refusing touch focus, so the text cannot be changed.
        edtTitle.setFocusableInTouchMode(isEdit);
        edtComment.setFocusableInTouchMode(isEdit);

        // Set properties of dialog box
        AlertDialog.Builder editCommendBuilder = new AlertDialog.Builder(this);
        editCommendBuilder.setIcon(android.R.drawable.ic_menu_edit);
        if (isEdit) {
            editCommendBuilder.setTitle(R.string.edit_comment_dialog);
        }else {
            editCommendBuilder.setTitle(R.string.disp_comment_dialog);
        }

        // Set layout xml to dialog box
        editCommendBuilder.setView(editCommendView);
        if (isEdit) {
            // Only editable mode gets a save button; otherwise the dialog can only be cancelled.
            editCommendBuilder.setPositiveButton(R.string.btn_com_save,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String strTitle = edtTitle.getText().toString().trim();
                            String strComment = edtComment.getText().toString().trim();
                            // Title and body are packed back into one description string that is
                            // held in mImageComment.
                            mImageComment = mExifInfo.descriptionXml(strTitle, strComment);

                            // An album item is saved at once on a background thread. A camera
                            // capture keeps the comment in mImageComment until the save menu entry
                            // writes it.
                            if (!isInCamera) {
                                if (m_dlgProg == null) {
                                    m_dlgProg = ProgressDialog.show(AlbumPageView.this, null, getString(R.string.proc_save), true, false);
                                }
                                new CameraFileSaveThread().start();
                            }

                        }
                    });
        }
        editCommendBuilder.setNegativeButton(R.string.btn_com_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //キャンセル取消し
                    }
                });

        AlertDialog editCommendDlg = editCommendBuilder.create();
        // A non-cancelable dialog closes only through its buttons, so back or an outside tap
        // cannot dismiss it halfway.
        editCommendDlg.setCancelable(false);
        editCommendDlg.show();
        // Dialog width is set to 640 after show.
        CommShowDialog.setAlertDialogSize(editCommendDlg, 640);
    }

    /**
     * The comment entry is shown only when PIC_COMMENT is on. Camera captures always qualify and
     * SD-card images never do. Server images qualify only if they are JPEGs and are either offline
     * or not a thumbnail.
     */
    private boolean isDisplayComment() {
        boolean res = false;
        if (AppCommon.PIC_COMMENT) {
            if (isInCamera) {
                res = true;
            } else {
                if (!isSdCard) {
                    if (FileTypeAnalyzer.isJpgPicture(curDisplayItem.getName())) {
                        //オフラインまたはサムネイルでない画像ファイルの場合にのみ、コメント表示
                        if (curDisplayItem.isOffLineMode()) {
                            res = true;
                        } else {
                            if (!mIsThumnail) {
                                res = true;
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * 編集権判別
     *
     * @param curDisplayItem
     * @return boolean true編集可能，false編集不可
     */
    private boolean checkEditor(PictureFolderStatus curDisplayItem) {
        // Editing depends first on the function setting for the list the picture came from (shared
        // folder or album), then on the item's own permission.
        boolean isEdit = true;

        //共有データから：機能設定值が無効の場合に編集不可
        if (fromListId == ConstUtils.FOLDER_LIST_ID) {
            if (CommShowDialog.isFuncDisable(mSharePrefs.getFuncShare())) {
                isEdit = false;
            }

        } else if (CommShowDialog.isFuncDisable(mSharePrefs.getFuncAlbum())) {
            isEdit = false;
        }

        if (isEdit) {
            isEdit=DialogItemBean.isEditable(curDisplayItem);
        }
        return isEdit;
    }

    private void saveImageQuality() {
        // Each radio button's id is its JPEG quality percent (100, 95, 85, 75), so the checked id
        // is stored as-is and later passed straight to Bitmap.compress.
        selectQualityView = new RadioGroup(this.getApplicationContext());
        selectQualityView.setOrientation(LinearLayout.VERTICAL);

        selectQualityView.setPadding(10, 0, 10, 0);
        // Quality Level 1:100%
        RadioButton rbQuality1 = new RadioButton(this.getApplicationContext());
        rbQuality1.setText(R.string.quality1);
        rbQuality1.setId(100);
        selectQualityView.addView(rbQuality1);

        // Quality Level 2:95%
        RadioButton rbQuality2 = new RadioButton(this.getApplicationContext());
        rbQuality2.setText(R.string.quality2);
        rbQuality2.setId(95);
        selectQualityView.addView(rbQuality2);

        // Quality Level 3:85%
        RadioButton rbQuality3 = new RadioButton(this.getApplicationContext());
        rbQuality3.setText(R.string.quality3);
        rbQuality3.setId(85);
        selectQualityView.addView(rbQuality3);

        // Quality Level 4:75%
        RadioButton rbQuality4 = new RadioButton(this.getApplicationContext());
        rbQuality4.setText(R.string.quality4);
        rbQuality4.setId(75);
        selectQualityView.addView(rbQuality4);

        // Set default level
        selectQualityView.check(mSharePrefs.getImageQuality());

        // Set properties of dialog box
        AlertDialog.Builder saveImageBuilder = new AlertDialog.Builder(this);
        saveImageBuilder.setIcon(android.R.drawable.ic_menu_set_as);
        saveImageBuilder.setTitle(R.string.set_image_quality);

        // Set layout xml to dialog box
        saveImageBuilder.setView(selectQualityView);
        // Only the save button writes the chosen id to preferences; cancel keeps the old quality.
        saveImageBuilder.setPositiveButton(R.string.btn_com_save,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int checkedId = selectQualityView.getCheckedRadioButtonId();
                        mSharePrefs.saveImageQuality(checkedId);
                    }
                });
        saveImageBuilder.setNegativeButton(R.string.btn_com_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //キャンセル取消し
                    }
                });

        AlertDialog saveImageDlg = saveImageBuilder.create();
        saveImageDlg.setCancelable(false);
        saveImageDlg.show();
        // Dialog width is set to 360 after show.
        CommShowDialog.setAlertDialogSize(saveImageDlg, 360);
    }

    private void saveImageFile(){
        // A camera capture without GPS data whose location flag is on needs a location before
        // saving; every other case saves right away.
        if(isInCamera &&
                !mExifInfo.hasGpsInfo() &&
                mExifInfo.saveGpsInfo()){
            LocalPositionManager localPosition = new LocalPositionManager(AlbumPageView.this);
            localPosition.getLocation();
            // Status 1 leads to an alert that offers the location settings; any other status goes
            // straight to saving.
            if(LocalPositionManager.locationStatus != 1)
            {
                if (m_dlgProg == null) {
                    m_dlgProg = ProgressDialog.show(AlbumPageView.this, null, getString(R.string.proc_save), true, false);
                }
                new CameraFileSaveThread().start();
            }else {
                //位置情報が無効の場合、アラート
                AlertDialog.Builder dlgBld = new AlertDialog.Builder(this);
                dlgBld.setTitle(R.string.title_location_services_disabled);
                dlgBld.setMessage(R.string.check_location_access);
                dlgBld.setPositiveButton(R.string.top_setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            //位置情報設定画面を開く
                            final Intent setIntent =
                                    new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                            startActivity(setIntent);
                        } catch (ActivityNotFoundException e) {
                            // If no settings activity exists, status is set to 2, the same value
                            // the ignore button sets.
                            LocalPositionManager.locationStatus = 2;
                        }
                    }
                });

                dlgBld.setNegativeButton(R.string.btn_com_ignore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Ignoring marks location as skipped and saves without it.
                        LocalPositionManager.locationStatus = 2;
                        if (m_dlgProg == null) {
                            m_dlgProg = ProgressDialog.show(AlbumPageView.this, null, getString(R.string.proc_save), true, false);
                        }
                        new CameraFileSaveThread().start();
                    }
                });
                dlgBld.create().show();
            }
        }else {
            // The progress dialog is created only if none is already showing; the save thread's
            // completion or error runner dismisses it.
            if (m_dlgProg == null) {
                m_dlgProg = ProgressDialog.show(this, null, getString(R.string.proc_save), true, false);
            }
            new CameraFileSaveThread().start();
        }
    }
    /**＊＊＊＊＊＊＊＊＊＊＊＊＊＊   イメージ処理関連Method  ＊＊＊＊＊＊＊＊*/
    /** アクション制御（０＝何もしない／１＝画像を移動）*/
    private int actionMode = 0;
    /**
     * Last touch point. During a drag it is reset after each move, so each move applies only the
     * change since the previous event.
     */
    PointF start = new PointF();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // A second finger ends any drag, so a pinch zooms without also panning.
            if (event.getPointerCount() > 1) {
                actionMode = NONE;
            }

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    start.set(event.getX(), event.getY());
                    actionMode = DRAG;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (actionMode == DRAG) {
                        // The drag uses the current display scale to find the picture's drawn size
                        // and the matrix translation to find its on-screen corner.
                        float displayScale = getScale(mDisplayMatrix);
                        float bitmapWidth = displayBitmap.getWidth() * displayScale;
                        float bitmapHeight = displayBitmap.getHeight() * displayScale;
                        float[] values = new float[9];
                        mDisplayMatrix.getValues(values);
                        int bitmapX = (int)values[Matrix.MTRANS_X];
                        int bitmapY = (int)values[Matrix.MTRANS_Y];

                        float transX = (int)(event.getX() - start.x);
                        float transY = (int)(event.getY() - start.y);

                        // If the picture is already fully off one edge and the drag pushes further
                        // out, the step is replaced by half the view size the other way. For
                        // example, with ivWidth 1920, a right edge at -10 and a drag of -30, the
                        // image moves +960 instead.
                        if (((bitmapX + bitmapWidth) < 0) && (transX < 0)) {
                            transX = ivWidth / 2;
                        } else if ((bitmapX > ivWidth) && (transX > 0)) {
                            transX = -ivWidth / 2;
                        }
                        if (((bitmapY + bitmapHeight) < 0) && (transY < 0)) {
                            transY = ivHeight / 2;
                        } else if ((bitmapY > ivHeight) && (transY > 0)) {
                            transY = -ivHeight / 2;
                        }

                        // The pan goes into mSuppMatrix, the user's transform, and the display
                        // matrix is then rebuilt as base followed by supp.
                        mSuppMatrix.postTranslate(transX, transY);

                        mDisplayMatrix.reset();
                        mDisplayMatrix.set(mBaseMatrix);
                        mDisplayMatrix.postConcat(mSuppMatrix);

                        mImageView.setImageMatrix(mDisplayMatrix);
                        start.set(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    actionMode = NONE;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    actionMode = NONE;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    actionMode = NONE;
                    break;

            }
            // ジェスチャー
            mGestureDetector.onTouchEvent(event);
            mScaleGestureDetector.onTouchEvent(event);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returning true consumes every event, even when handling throws.
        return true;
    }

    private final ScaleGestureDetector.OnScaleGestureListener OnScaleGestureListener =
            new ScaleGestureDetector.OnScaleGestureListener() {
                /**
                 * Display画像移動/拡大縮小OfImageViewer
                 *
                 */
                public boolean onScale(ScaleGestureDetector detector) {
                    // The scale factor is relative to the previous scale event, so postScale
                    // compounds the step about the pinch focus.
                    float scale = mScaleGestureDetector.getScaleFactor();
                    mSuppMatrix.postScale(scale, scale,
                            detector.getFocusX(), detector.getFocusY());

                    mDisplayMatrix.set(mBaseMatrix);
                    mDisplayMatrix.postConcat(mSuppMatrix);
                    mImageView.setImageMatrix(mDisplayMatrix);
                    return true;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    // If the pinch ended below minScale, the supp matrix is replaced by a pure
                    // minScale scale about the view centre, which also drops any earlier pan.
                    if (getScale(mDisplayMatrix) < minScale) {
                        float cx = ivWidth / 2.0f;
                        float cy = ivHeight / 2.0f;

                        mSuppMatrix.setScale(minScale, minScale, cx, cy);
                    }

                    mDisplayMatrix.set(mBaseMatrix);
                    mDisplayMatrix.postConcat(mSuppMatrix);
                    mImageView.setImageMatrix(mDisplayMatrix);
                }
            };

    private final GestureDetector.SimpleOnGestureListener OnGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                /**
                 * フリングイベント（処理なし）
                 */
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    Log.d("onTouchEvent", "Action = onFling");
                    return false;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    Log.d("onTouchEvent", "Action = onDown");
                    return super.onDown(e);
                }

                /**
                 * 単体クリックイベント
                 *
                 * @param e MotionEvent
                 * @return true    チャンス継続
                 */
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    Log.d("onTouchEvent", "Action = onSingleTapConfirmed");
                    // A tap while the panel is visible hides it at once. Otherwise it is shown,
                    // except for camera captures, and a hide is scheduled 5 seconds later.
                    if (btnPanel.getVisibility() == View.VISIBLE) {
                        mHandler.removeCallbacks(mDismissOnScreenControlRunner);
                        btnPanel.setVisibility(View.GONE);
                    } else {
                        if(!isInCamera){
                            btnPanel.setVisibility(View.VISIBLE);
                        }
                        mHandler.removeCallbacks(mDismissOnScreenControlRunner);
                        mHandler.postDelayed(mDismissOnScreenControlRunner, SCREENCONTROL_NOTDISPLAYED_DELAY);
                    }
                    return true;
                }
            };

    private final float[] mMatrixValues = new float[9];
    private Matrix mBaseMatrix = new Matrix();
    private Matrix mSuppMatrix = new Matrix();

    // This is the final matrix which is computed as: mBaseMatrix * mSuppMatrix
    private final Matrix mDisplayMatrix = new Matrix();
    private final RotateBitmap mBitmapDisplayed = new RotateBitmap(null);
    private Bitmap displayBitmap ;

    /**
     * Matrix Xのbase値を取得
     *
     * @return float
     */
    private float getScale(final Matrix matrix) {
        // Reads the x scale entry, which equals the zoom only while the matrix has no rotation or
        // skew.
        matrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    /**
     * 端末表示領域、画像表示領域から画像のベースMatrixを設定する
     *
     */
    private void getProperBaseMatrix(final RotateBitmap bitmap, Matrix matrix,boolean isInit) {

        // The status bar height is taken as the short screen side minus the visible frame's
        // bottom. If that comes out negative, the long side is used instead.
        if(isInit){
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            statursHeight = terminalHeight -frame.bottom;
            if(statursHeight < 0) {
                statursHeight = terminalWidth -frame.bottom;
            }
        }
        // terminalHeight and terminalWidth hold the short and long sides, so they are mapped back
        // to the current orientation here.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            ivHeight = terminalHeight-statursHeight;
            ivWidth = terminalWidth;
        }
        else {
            ivHeight = terminalWidth-statursHeight;
            ivWidth = terminalHeight;
        }

        float w = bitmap.getWidth();
        float h = bitmap.getHeight();

        // The fit scale is the smaller of the two axis ratios, each capped at 2. For a 960x540
        // bitmap in a 1920x1040 view: min(2.0, 2) = 2 and min(1.93, 2) = 1.93, so scale is 1.93
        // and minScale is 0.96.
        float widthScale = Math.min(ivWidth / w, 2.0f);
        float heightScale = Math.min(ivHeight / h, 2.0f);
        float scale = Math.min(widthScale, heightScale);

        minScale = scale / 2;
        if(isInit) {
            // Supp scales about the same point the base matrix translates the origin to. That
            // point stays fixed, so the combined transform maps a bitmap point p to scale*p plus
            // the offset, centring the fitted picture.
            mSuppMatrix.reset();
            mSuppMatrix.postScale(scale, scale, (ivWidth- w * scale) / 2f, (ivHeight - h * scale) / 2f);
        }
        matrix.reset();
        // The base matrix holds only the centring offset; the fit scale lives in mSuppMatrix so
        // pinch and pan can change it.
        matrix.postTranslate((ivWidth - w * scale) / 2F, (ivHeight - h * scale) / 2F);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation re-measures the view and resets the zoom, refitting the current picture to the
        // new orientation.
        getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix,true);

        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);

        mImageView.setImageMatrix(mDisplayMatrix);
    }

    /**
     * @param keyCode キー番号
     * @param event   キーのイベント
     * @return boolean
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, left and right are handled here, and any other key goes to the superclass.
        boolean rtn = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finishActivity();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                //左にファイルを移動
                moveLeft();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                //右にファイルを移動
                moveRight();
                break;
            default:
                rtn = super.onKeyDown(keyCode, event);
                break;
        }
        return rtn;
    }

    public void onDestroy() {
        // The displayed bitmap is recycled to free its pixels, after which displayBitmap is null.
        if (displayBitmap != null) {
            displayBitmap.recycle();
            displayBitmap = null;
        }
        super.onDestroy();
    }

    /**
     * Writes the comment, and for camera captures the re-encoded picture, off the UI thread. It
     * then posts completion or an error back to the UI thread.
     */
    private class CameraFileSaveThread extends Thread{
        @Override
        public void run() {
            try{
                // The helper may still be null if the save starts without the comment dialog or
                // the location entry ever having built it.
                if(mExifInfo == null) {
                    mExifInfo = new CameraExifInfoUtils(mFilePath);
                }
                if (isInCamera) {
                    File destFile = new File(mFilePath);
                    // The camera file is decoded again at full size, because displayBitmap is
                    // subsampled to the screen by imageDiaplay.
                    Bitmap saveBitmap = BitmapFactory.decodeFile(mFilePath);
                    OutputStream oStream  = new FileOutputStream(destFile);

                    // This re-encodes the picture over the camera file, with the JPEG quality
                    // stored in preferences.
                    saveBitmap.compress(Bitmap.CompressFormat.JPEG,mSharePrefs.getImageQuality(), oStream);
                    // The stream is closed only after compress has finished writing.
                    oStream.close();
                    saveBitmap.recycle();
                    // The comment is written into the camera file itself; the null second argument
                    // means no separate destination file.
                    mExifInfo.saveComment(mFilePath,null, mImageComment);
                    CameraManagerByIntent.savePicture();
                }else{
                    //　ローカルの場合、大画像保存
                    String localPath = bean.getPathUpload() + "/" +curDisplayItem.getName();
                    mExifInfo.saveComment(mFilePath,localPath ,mImageComment);

                    String cloudInfo = DataBaseConfig.getCloudPath(curDisplayItem.getFolderId(),
                            curDisplayItem.getName(), curDisplayItem.getParentFolderId());

                    DataBaseConfig dbConfig = new DataBaseConfig(AlbumPageView.this);

                    dbConfig.addUploadData(localPath,cloudInfo,"picture",
                            curDisplayItem.getTimeStamp(),"0",curDisplayItem.isEditPermission());
                    // The database handle is closed once the single upload row is added.
                    dbConfig.dbClose();

                }
            }catch(Exception e){
                e.printStackTrace();
                // The message is copied to a final local so that the UI-thread runnable can show
                // it later.
                final String errMsg = e.toString();
                m_notify_handler.post(new Runnable() {
                    public void run() {
                        if (m_dlgProg != null) {
                            m_dlgProg.dismiss();
                            m_dlgProg = null;
                        }
                        Toast.makeText(AlbumPageView.this, errMsg, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            // After an exception the progress dialog is dismissed on the UI thread and the error
            // is shown; otherwise this completion runner is posted.
            m_notify_handler.post(run_procSaveFileFinished);
        }
    }
    /** 画像保存完了 */
    final Runnable run_procSaveFileFinished = new Runnable() {
        public void run() {
            // Dismisses the progress dialog and clears the field, so the next save creates a new
            // one.
            if (m_dlgProg != null) {
                m_dlgProg.dismiss();  //プログレスダイアログを閉じる
                m_dlgProg = null;
            }
            // Only a camera capture closes the screen after saving; an album view stays open.
            if (isInCamera) {
                //カメラ起動IntentからAlbumPageViewに入った場合、画面を終了
                ActivityManager.finishActivty(mClassName,AlbumPageView.this);
            }
        }
    };
    /**
     * ImageGetterのコールバックを受け取るための独自のハンドラ。
     */
    static class GetterHandler extends Handler {
        /** コールバック */
        private static final int IMAGE_GETTER_CALLBACK = 1;

        /**
         * Runs the Runnable carried by each message whose what is IMAGE_GETTER_CALLBACK; other
         * messages are ignored.
         */
        @Override
        public void handleMessage(final Message message) {
            switch (message.what) {
                case IMAGE_GETTER_CALLBACK:
                    ((Runnable)message.obj).run();
                    break;
            }
        }

        /**
         * ImageGetterのコールバック処理を行う。
         *
         * @param callback コールバックで実行する処理。
         */
        public void postGetterCallback(final Runnable callback) {
            // Posts with zero delay through the same path as the delayed variant.
            postDelayedGetterCallback(callback, 0);
        }

        public void postDelayedGetterCallback(final Runnable callback, final long delay) {
            // Rejects null at post time, since handleMessage would otherwise fail only later, when
            // it calls run on the message.
            if (callback == null) {
                throw new NullPointerException();
            }
            // Message.obtain reuses a pooled message, and obj carries the runnable to
            // handleMessage.
            final Message message = Message.obtain();
            message.what = IMAGE_GETTER_CALLBACK;
            message.obj = callback;
            sendMessageDelayed(message, delay);
        }

        /**
         * 登録されているImageGetterのコールバックをすべて取り消す。
         */
        public void removeAllGetterCallbacks() {
            // Removes only messages tagged IMAGE_GETTER_CALLBACK, not runnables posted with post
            // or postDelayed such as mDismissOnScreenControlRunner.
            removeMessages(IMAGE_GETTER_CALLBACK);
        }
    }

}
