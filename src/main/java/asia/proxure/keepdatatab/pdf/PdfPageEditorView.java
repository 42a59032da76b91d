/*
 * Shows a server-hosted PDF one page image at a time and lets the user page through it, pan and
 * zoom it, and draw notes on it through PdfEditorControl. onCreate reads the file info, builds the
 * editor, wires the controls and calls displayFile for page 1. displayFile takes the page from the
 * static DownLoadQueue when it is already on disk. Otherwise it fetches that page with
 * FilesDownLoadThread, and the first success also builds the queue and starts a background thread
 * for the other pages. imageDiaplay decodes a downsampled bitmap and rebuilds three matrices:
 * mBaseMatrix centres the page, mSuppMatrix holds user zoom and pan, and mDisplayMatrix is base
 * then supp. mDisplayMatrix is pushed to both the ImageView and the editor after every change.
 * isDisplayEnd makes showPage ignore requests while a page is still loading, and the editor's draw
 * mode decides which touch handler runs.
 */
package asia.proxure.keepdatatab.pdf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.ActivityManager;
import asia.proxure.keepdatatab.AppBean;
import asia.proxure.keepdatatab.BaseActivity;
import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.DialogItemBean;
import asia.proxure.keepdatatab.FilesDownLoadThread;
import asia.proxure.keepdatatab.MyActionBar;
import asia.proxure.keepdatatab.PictureFolderStatus;
import asia.proxure.keepdatatab.RotateBitmap;
import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.shareserver.CommResultInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

/**
 * Activity that owns the page display, navigation controls, matrices and text-note dialog, all
 * driven from the UI thread apart from WaitDownLoadThread's polling loop.
 */
public class PdfPageEditorView extends BaseActivity {

	/**
	 * フォントサイズ
	 *
	 */
	private static final Integer FONT_SIZES[] = 
		    {6, 8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 36, 48, 72};
	/* 基本情報 */
	//ファイル情報
	private AppBean bean;
	/**
	 * File info read from the "PDF_FILEINFO" extra; it goes to the editor, both download threads
	 * and the title text.
	 */
	private PictureFolderStatus pdfItemData;

	//PDFファイル基本項目
	private int mActionId = 0;
	/**
	 * 1-based page currently on screen; it changes only after imageDiaplay decodes a page
	 * successfully, so a failed load keeps the old number.
	 */
	private int curPageNo = 1;
	/**
	 * Page being requested; imageDiaplay compares it with curPageNo to choose the previous-page or
	 * next-page animation.
	 */
	private int curDlPageNo = 1;
	/**
	 * Stays 1 until the first successful download reads the real count from preferences, so until
	 * then showPage clamps every request to page 1.
	 */
	private int pageCount = 1;
	/**
	 * Gap between the screen's short side and the bottom of the visible frame; it is subtracted
	 * from the height available for the page.
	 */
	private int statursHeight;
	/**
	 * Short side of the display whatever the orientation; getProperBaseMatrix swaps it with
	 * terminalWidth by orientation.
	 */
	private int terminalHeight;
	/**
	 * Long side of the display.
	 */
	private int terminalWidth;
	/**
	 * Height of the area the page is fitted into, recomputed by every getProperBaseMatrix call.
	 */
	private int ivHeight;
	/**
	 * Width of the fitting area; drag bounds, fit-to-screen and 100% view all use it.
	 */
	private int ivWidth;
	//起動クラス名
	private String mClassName = "PdfPageEditorView";

	/** 描画中 **/
	private ProgressDialog m_dlgProg = null;
	/**
	 * Built on the UI thread when the activity is created, so WaitDownLoadThread posts its finish
	 * runnable back to the UI thread through it.
	 */
	private final Handler m_notify_handler = new Handler();


	/* タイトルパネル */
	//タイトルパネル
	private FrameLayout titlePanel = null;
	//タイトル
	private TextView txtFileName = null;
	//固定ボタン
	private ImageButton btnBarFix = null;
	//画面切り替えボタン
	private ImageButton btnFlick = null;
	//ノートボタン
	private ImageButton btnNote = null;
	//左へ移動ボタン
	private ImageButton btnLeft = null;
	//右へ移動ボタン
	private ImageButton btnRight = null;
	//ページジャンプボタン
	private Button btnSelectPage = null;
	/* 画像表示  */
	private ImageView mImageView = null;
	//表示期画像
	private Bitmap displayBitmap = null;
	/** 表示終了フラグ **/
	private boolean isDisplayEnd = false;

	/* 描画メニューパネル */
	private LinearLayout drawPanel = null;

	/* 描画  */
	//画面上の描画用画像群
	private FrameLayout layerLayout = null;
	//描画ライブラリクラス
	private PdfEditorControl pdfeditor = null;

	/**
	 * Read from preferences; when false the note button is hidden and close or back never asks to
	 * save drawings.
	 */
	private boolean isPdfEdit = false;
	/**
	 * Result of checkLocalDrawInfoFile: 1 loads the saved drawing and opens the note panel at
	 * start, a negative value makes the first note press ask for confirmation, and 0 means no
	 * further prompt.
	 */
	private int localPdfResult = 0;
	//共通設定
	private CommPreferences sharePrefs;

	/**
	 * Used here only to post and cancel mDismissOnScreenControlRunner, the 5-second auto-hide of
	 * the title panel and thumbnails.
	 */
	final GetterHandler mHandler = new GetterHandler();
	/**
	 * Hides the title panel and thumbnail strip when the delay set in switchScreenControls runs
	 * out.
	 */
	private final Runnable mDismissOnScreenControlRunner = new Runnable()
	{
		@Override
		public void run()
		{
			hideOnScreenControls();
		}
	};

	/** 背景保存関連 **/
	private BgDownLoadPdfThread bgDlPdfThread = null;

	/* ギャラリー・Gridvewアダプター */
	private Gallery gThumbnail = null;
	/**
	 * Created only after the first successful page download, together with the queue.
	 */
	private GalleryAdapter gAdapter = null;
	/**
	 * True until the user first navigates; while it is true, the result-info end of the download
	 * thread finishes the activity with that result code.
	 */
	private boolean isStartView = false;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		//タイトルバーを非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//画面の作成
		this.setContentView(R.layout.pdf_editor_view);

		// Display size is read once here; later size changes come only through
		// onConfigurationChanged.
		WindowManager wm = getWindowManager();
		Display d = wm.getDefaultDisplay();
		// min and max make terminalHeight the short side and terminalWidth the long side, e.g.
		// 1280x800 in either orientation gives 800 and 1280.
		terminalHeight = Math.min(d.getHeight(), d.getWidth());
		terminalWidth = Math.max(d.getHeight(), d.getWidth());
		// Both detectors are fed only from the drag handler; the select handler feeds just the
		// gesture detector, so pinch zoom works only in drag mode.
		mGestureDetector = new GestureDetector(this, OnGestureListener);
		mScaleGestureDetector = new ScaleGestureDetector(PdfPageEditorView.this, OnScaleGestureListener);


		//App情報の取得
		bean = (AppBean)getApplication();
		mClassName = getClass().getSimpleName();

		//共通情報（ShearPrefence）取得
		sharePrefs = new CommPreferences(getApplicationContext());

		//ユーザが存在する場合
		if(!"".equals(AppCommon.getUserId())){
			// Extras are read only when a user id is set; with none, the screen stays empty.
			Bundle extras = getIntent().getExtras();
			if(extras != null){
				pdfItemData = (PictureFolderStatus) extras.getSerializable("PDF_FILEINFO");
				mActionId = extras.getInt("ACTION_ID");
			}
			// Without file info the activity is finished through ActivityManager.
			if(pdfItemData == null){
				//ファイル不存在の場合、前画面に戻る
				ActivityManager.finishActivty(mClassName, this);
			}

			// Set before the first displayFile, so an end-of-download result during the initial
			// load closes this screen.
			isStartView = true;
			//描画のライブラリの新規作成
			pdfeditor = new PdfEditorControl(this);
			// Keeps layerLayout in step when the editor deletes or re-adds a layer, and mirrors
			// colour changes onto the draw panel button.
			pdfeditor.setOnLayerChangedListener(onLayerChangedListener);
			//PDF情報を保持
			pdfeditor.setPdfData(pdfItemData);
			//ライブラリを描画パネルに保持
			PdfDrawPanel.setPdfeditor(pdfeditor);

			//ボタン・ページ移動の設定
			initAndButtonAction();
			//画像情報の表示
			mImageView = (ImageView) findViewById(R.id.ivDisplayImage);
			// Software rendering is only requested on API 11 and later, where setLayerType exists.
			if (Build.VERSION.SDK_INT >= 11) {
				mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			//ImageViewのScaleTypeをMATRIXに設定する
			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
			// Touches are ignored (false) until a page bitmap is shown; after that the editor's
			// draw mode chooses among drag, draw and select handling.
			mImageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean rtn = false;
					if(displayBitmap != null){
						if (DrawUtil.isDragMode(pdfeditor.getDrawMode())) {
							//移動モード
							rtn = onTouchEvent_Drag(event);
						} else if (DrawUtil.isDrawMode(pdfeditor.getDrawMode())) {
							//描画モード
							pdfeditor.unSelectAll();
							// Existing selections are cleared before a new shape starts.
							rtn = onTouchEvent_Draw(event);
						} else if (DrawUtil.isSelectMode(pdfeditor.getDrawMode())) {
							//選択モード
							rtn = onTouchEvent_Select(event);
						}
					}
					return rtn;
				}
			});
			//イメージ画面の表示
			displayFile(curPageNo);
		}
	}

	/**
	 * ボタンと値の設定
	 *
	 */
	private void initAndButtonAction(){

		//描画・選択モード レイアウト
		layerLayout = (FrameLayout) findViewById(R.id.layerPanel);
		//タイトルパネル
		titlePanel = (FrameLayout) findViewById(R.id.titlePanel);
		// Title panel and thumbnail strip start hidden and are toggled by a single tap.
		titlePanel.setVisibility(View.GONE);
		//タイトルの表示
		txtFileName = (TextView) findViewById(R.id.txtFileName);
		//描画パネル
		drawPanel = (LinearLayout) findViewById(R.id.DrawPanel);
		// Draw panel starts hidden; it is shown below when a saved local drawing is loaded.
		drawPanel.setVisibility(View.GONE);

		//固定ボタン
		btnBarFix = (ImageButton) findViewById(R.id.btnBarFix);
		// Selected means the controls are pinned: pending auto-hide is cancelled, and
		// switchScreenControls ignores taps while it stays selected.
		btnBarFix.setSelected(false);
		btnBarFix.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				btnBarFix.setSelected(!v.isSelected());
				if (v.isSelected()) {
					mHandler.removeCallbacks(mDismissOnScreenControlRunner);
					titlePanel.setVisibility(View.VISIBLE);
					gThumbnail.setVisibility(View.VISIBLE);
				} else {
					titlePanel.setVisibility(View.GONE);
					gThumbnail.setVisibility(View.GONE);
				}
			}
		});

		//画面切り替えボタン
		btnFlick = (ImageButton) findViewById(R.id.btnFlick);
		// Selected means swipe paging is on: onFling flips pages, drag panning is off and the
		// arrow buttons are hidden.
		btnFlick.setSelected(true);
		btnFlick.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				btnFlick.setSelected(!v.isSelected());
				// Turning swipe paging off shows the arrows, except the left one on page 1 and the
				// right one on the last page.
				if(!v.isSelected()){
					if(curPageNo != 1){
						btnLeft.setVisibility(View.VISIBLE);
					}
					if(curPageNo != pageCount){
						btnRight.setVisibility(View.VISIBLE);
					}
				} else {
					btnLeft.setVisibility(View.GONE);
					btnRight.setVisibility(View.GONE);
				}
			}
		});
		//ノートボタン
		isPdfEdit = sharePrefs.isPdfEdit();
		btnNote = (ImageButton) findViewById(R.id.btnNote);
		btnNote.setSelected(false);
		if(isPdfEdit == false){
			//PDFファイル編集不可の場合
			btnNote.setVisibility(View.GONE);
		} else {
			// Result 1 loads the saved drawing, opens the note panel and forces swipe paging off
			// and disabled, so drags pan the page.
			localPdfResult = pdfeditor.checkLocalDrawInfoFile();//PdfDrawInfo
			if(localPdfResult == 1){
				//ローカルファイルが存在の場合、ノートが開きの状態
				pdfeditor.readFromFile();
				btnNote.setSelected(true);
				drawPanel.setVisibility(View.VISIBLE);
				btnFlick.setSelected(false);
				btnFlick.setEnabled(false);
			}
		}
		btnNote.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				btnNote.setSelected(!v.isSelected());

				// The confirmation appears only when the note panel is being opened and
				// localPdfResult is negative; Cancel deselects the button again.
				if(v.isSelected() && localPdfResult < 0){
					AlertDialog.Builder dBuilder = new AlertDialog.Builder(PdfPageEditorView.this);
					dBuilder.setTitle(ResouceValue.confrimTitle());
					dBuilder.setMessage(ResouceValue.pdfOpenConfrimSaveMsg());
					dBuilder.setCancelable(false);
					dBuilder.setPositiveButton(ResouceValue.btnComOK(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							contolButtonStatus(true);
							// Reset so the confirmation appears at most once for this screen.
							localPdfResult = 0;
						}
					});
					dBuilder.setNegativeButton(ResouceValue.btnComCancel(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							btnNote.setSelected(false);
							return;
						}
					});
					AlertDialog alertDialog = dBuilder.create();
					alertDialog.show();
				} else {
					contolButtonStatus(v.isSelected());
				}
			}

			// Opening shows the draw panel; closing hides it, returns to drag mode, clears the
			// selection and resets the panel's draw buttons so touches pan again.
			private void contolButtonStatus(boolean isChecked){
				//インクボタンがオンの場合
				if(isChecked && isPdfEdit == true){
					//描画パネルを表示
					drawPanel.setVisibility(View.VISIBLE);
					//フリックボタンオフ
					btnFlick.setSelected(false);
					// Swipe paging stays locked off while the draw panel is open.
					btnFlick.setEnabled(false);
				} else {
					drawPanel.setVisibility(View.GONE);
					//フリックボタンオン
					btnFlick.setEnabled(true);
					//移動モードに変更
					pdfeditor.setDrawMode(DrawUtil.DRAW_MODE.DRAG);
					pdfeditor.unSelectAll();
					//ボタンをリセット
					PdfDrawPanel.resetDrawImageButton();
				}
			}
		});

		//メニューボタン
		LinearLayout llMenu = (LinearLayout) findViewById(R.id.itemMenu);
		// Overflow menu entry; displayOptionsMenu builds its items from the current page each time
		// it opens.
		ImageView iv = (ImageView) llMenu.findViewById(R.id.itemIcon);
		iv.setBackgroundResource(R.drawable.ic_menu_more_light);
		llMenu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				displayOptionsMenu(v);
			}
		});

		//前のページ
		btnLeft = (ImageButton) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.GONE);
		btnLeft.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// showPage clamps the target and does nothing while a page is still loading.
				showPage(curPageNo - 1);
			}
		});

		//後ろのページ
		btnRight = (ImageButton) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);
		btnRight.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showPage(curPageNo + 1);
			}
		});

		//ページジャンプ
		btnSelectPage = (Button) findViewById(R.id.btnSelectPage);
		btnSelectPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// One entry per page; the dialog index is 0-based, so it marks curPageNo - 1 and
				// adds 1 back on selection.
				String[] str_items = new String[pageCount];
				for (int i=0;i<pageCount;i++){
					str_items[i] = getString(R.string.page) +(i + 1);
				}
				new AlertDialog.Builder(PdfPageEditorView.this)
					.setTitle(R.string.page_goto)
					.setSingleChoiceItems(str_items, curPageNo - 1, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							showPage(which + 1);
							dialog.dismiss();
						}
					})
					.show();
			}
		});

		//ページ一覧ギャラリー
		gThumbnail = (Gallery) findViewById(R.id.thumnialGallery);
		// Alpha 1.0 keeps unselected thumbnails from being dimmed; the adapter shows the current
		// page instead.
		gThumbnail.setUnselectedAlpha(1.0f);
		gThumbnail.setVisibility(View.GONE);
		gThumbnail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Gallery positions are 0-based, so position 2 opens page 3.
				showPage(position+1);

			}
		});
	}

	/**
	 * ディスプレイファイルエリア
	 * @param curPage
	 */
	private void displayFile(int curPage){

		// Cleared until the page is shown or a network error or download-end result arrives;
		// showPage does nothing in between.
		isDisplayEnd = false;
		//現在ページ
		curDlPageNo = curPage;
		//キューの確認
		if(DownLoadQueue.getPdfDlQueue() != null){
			//表示データ実体化
			DownLoadQueue pdfDlData = DownLoadQueue.getPdfDlQueue().get(curDlPageNo - 1);
			// Queue entries are 0-based, so page 3 uses entry 2.
			File localFile = new File(pdfDlData.getLocalPath());
			//ダウンロードデータキューチェック
			if(pdfDlData.isDownloaded() && localFile.exists()){
				//背景保存の確認
				if(bgDlPdfThread.isDownloadStop() && bgDlPdfThread.canReStart()){
					// The page is already on disk: a stopped but restartable background thread
					// resumes from this page, and the page shows at once.
					bgDlPdfThread.startThread(curDlPageNo);
				}
				imageDiaplay(pdfDlData.getLocalPath(), curDlPageNo);
				return;
			} else {
				//背景保存中の場合
				bgDlPdfThread.stopThread();
				//停止中の場合
				if(bgDlPdfThread.isDownloadStop() && !bgDlPdfThread.canReStart()){
					//500ms間隔チェック
					//プログレス確認の場合
					m_dlgProg = ( null != m_dlgProg ) ? m_dlgProg : CommShowDialog.showProgDialog(PdfPageEditorView.this);
					//バックグランドは動作中のスレッド
					Thread th = new WaitDownLoadThread();
					// The background thread is stopped but not restartable yet, so a progress
					// dialog stays up while WaitDownLoadThread polls; run_procWaitDownLoadFinished
					// then calls displayFile again for curDlPageNo.
					th.start();
					return;
				}
			}
		}
		//ネットワークエラーの場合
		if(!CommShowDialog.isNetworkConnected(PdfPageEditorView.this)){
			// Without a network connection a dialog is shown and isDisplayEnd is set, so
			// navigation works again.
			CommShowDialog.netWorkDialog(PdfPageEditorView.this);
			isDisplayEnd = true;
			return;
		}
		// Fetches just this one page as an image; the listener set below receives either the
		// result info or the local file path.
		FilesDownLoadThread fileDownLoad = new FilesDownLoadThread(PdfPageEditorView.this, bean);
		//ファイル形式
		fileDownLoad.setImageFile(true);
		//表示ページ番号
		fileDownLoad.setPdfPageNo(curDlPageNo);
		//ダウンロード開始
		fileDownLoad.commFileDownLoad(pdfItemData,mActionId);
		//スレッド終了処理
		fileDownLoad.setThreadEndListener(new FilesDownLoadThread.OnThreadEndListener() {
			@Override
			public void onThreadEndListener(CommResultInfo resultInfo) {
				//正常終了の場合ではない場合
				if(resultInfo.getResCode() != 8){
					// Any result code other than 8 gets the download dialog.
					CommShowDialog dialog = new CommShowDialog(PdfPageEditorView.this);
					dialog.pdfDownloadDialog(resultInfo.getResCode(),isStartView);
				}
				//初期表示の場合
				if(isStartView){
					//resultInfoを返す
					PdfPageEditorView.this.setResult(resultInfo.getResCode());
					//前画面に戻る（リスト表示画面に戻る）
					ActivityManager.finishActivty(mClassName, PdfPageEditorView.this);
				}
				// Marks display finished so later navigation is accepted.
				isDisplayEnd = true;
			}

			/**
			 * 正常ダウンロード
			 */
			@Override
			public void onThreadEndListener(int result, String filePath) {
				//ダウンロード成功の場合
				if(result == 0){
					//キューがnullの場合
					if(DownLoadQueue.getPdfDlQueue() == null){
						//ページ数を設定
						pageCount = sharePrefs.getPdfPageCount();
						// First success: the page count comes from preferences, the queue gets one
						// entry per page, and the thumbnail adapter and background thread start
						// from the current page.
						DownLoadQueue pdfDlQueue = new DownLoadQueue();

						//ダウンロードキューに保持
						pdfDlQueue.addDlQueue(pageCount, filePath);

						//ギャラリーにアダプターを設定
						gAdapter = new GalleryAdapter(getApplicationContext(), gThumbnail);
						gThumbnail.setAdapter(gAdapter);
						//PDFバックグランドのスレッドを作成
						bgDlPdfThread = new BgDownLoadPdfThread(PdfPageEditorView.this, pdfItemData);
						//スレッド開始
						bgDlPdfThread.startThread(curDlPageNo);
					} else {
						//ダウンロード済みに更新
						DownLoadQueue pdfDlData = DownLoadQueue.getPdfDlQueue().get(curDlPageNo - 1);
						// Later success: the entry is flagged downloaded and written back, and the
						// background thread restarts from this page.
						pdfDlData.setDownloaded(true, pdfDlData.getLocalPath());
						//キューを保存
						DownLoadQueue.getPdfDlQueue().set(curDlPageNo - 1, pdfDlData);
						//新規スレッドの開始
						bgDlPdfThread.startThread(curDlPageNo);
					}
					// Shows the file just fetched, whichever branch ran above.
					imageDiaplay(filePath, curDlPageNo);
				}
			}
		});
	}

	/**
	 * 画像表示の設定
	 * @param filePath
	 * @param curDlPageNo
	 */
	private void imageDiaplay(String filePath, final int curDlPageNo){
		//ファイル名設定
		txtFileName.setText(pdfItemData.getName());
		//画像情報の従事
		try {
			// Only one page bitmap is held; the previous one is recycled before the next decode.
			if(displayBitmap != null){
				displayBitmap.recycle();
				displayBitmap = null;
			}
			mImageView.setImageBitmap(null);
			//画像のフェード・イン・アウトの設定
			if(curDlPageNo < curPageNo){
				// A lower page number slides in the previous-page animation and a higher one the
				// next-page animation; reloading the same page has none.
				mImageView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.show_prev_page));
			} else if(curDlPageNo > curPageNo){
				mImageView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.show_next_page));
			}
			BitmapFactory.Options bmOp=new BitmapFactory.Options();
	        // The first decode reads only the image size, without allocating pixels.
	        bmOp.inJustDecodeBounds=true;
	        BitmapFactory.decodeFile(filePath, bmOp);
	        //縦横解像度
	        float scaleHeight = (float) bmOp.outHeight / terminalHeight;
	        float scaleWidth =  (float) bmOp.outWidth / terminalWidth;
	        float scale = Math.max(scaleHeight, scaleWidth) / 2;
	        if(scale - (int)scale > 0){
	        	scale = (int)scale +1;
	        }
	        //画像を小さくして、解像度を落として、読み込む
	        bmOp.inSampleSize=(int)scale;
	        bmOp.inJustDecodeBounds=false;
			// Second decode allocates the reduced bitmap; null means the file could not be
			// decoded.
			displayBitmap = BitmapFactory.decodeFile(filePath, bmOp);

			//描画テスト処理
			if (displayBitmap == null) {
				Toast.makeText(this, R.string.bitmap_decode_error,
						Toast.LENGTH_LONG).show();
			} else {
				//画像の設定
				mImageView.setImageBitmap(displayBitmap);
				// The wrapper supplies the sizes for matrix calculations; setInitial true also
				// resets any user zoom for the new page.
				mBitmapDisplayed.setBitmap(displayBitmap);
				getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix, true);
				mDisplayMatrix.set(mBaseMatrix);
				mDisplayMatrix.postConcat(mSuppMatrix);
				mImageView.setImageMatrix(mDisplayMatrix);
				// The page number and label change only here, after a successful decode.
				curPageNo = curDlPageNo;
				btnSelectPage.setText(String.format("Page %d / %d", new Object[]
						{ Integer.valueOf(curPageNo), Integer.valueOf(pageCount) }));

				// Thumbnail strip and adapter highlight follow the shown page.
				gThumbnail.setSelection(curDlPageNo - 1);
				gAdapter.setCurPageNo(curPageNo);
				gAdapter.notifyDataSetChanged();

				//前ページボタン
				if(curPageNo != 1 && !btnFlick.isSelected()){
					// Arrows show only when swipe paging is off and the page is not at that end.
					btnLeft.setVisibility(View.VISIBLE);
				} else {
					btnLeft.setVisibility(View.GONE);
				}
				//次ページボタン
				if(curPageNo != pageCount && !btnFlick.isSelected()){
					btnRight.setVisibility(View.VISIBLE);
				} else {
					btnRight.setVisibility(View.GONE);
				}
				//描画の設定
				pdfeditor.drawingDisplayByPage(layerLayout, curPageNo);
				// The editor gets this page's layers, the display matrix and the decoded bitmap
				// size, which it needs to place shapes over the page.
				pdfeditor.setBaseMatrix(mDisplayMatrix);
				pdfeditor.setPageInfo(curPageNo,
						mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight());

				// Keeps the draw panel above the layers just added.
				drawPanel.bringToFront();
			}
		} catch (Exception e) {
			Toast.makeText(this, R.string.bitmap_decode_error, Toast.LENGTH_LONG)
					.show();
		}
		// Set even after a decode failure, so navigation is never blocked by a bad page.
		isDisplayEnd = true;
	}

	/**
	 * ページ表示
	 * @param pageno 　目的ページ番号
	 */
	private void showPage(int pageno){

		//表示終了の場合
		if(isDisplayEnd){
			//ページ数チェック
			if (pageno < 1) {
				// Requests outside 1..pageCount are clamped; e.g. with 5 pages, 6 becomes 5.
				pageno = 1;
			} else if (pageno > pageCount) {
				pageno = pageCount;
			}

			// Requests that clamp onto the end the user is already on load nothing; e.g. on page 5
			// of 5, "next" becomes 5 and is dropped.
			if (curPageNo <= 1 && pageno <= 1) {
				curPageNo = 1;
			} else if (curPageNo >= pageCount && pageno >= pageCount) {
				curPageNo = pageCount;
			} else {
				//スライドペー者のフラグを解除
				isStartView = false;
				// Any real navigation ends the initial-view state before loading.
				displayFile(pageno);
			}
		}
	}

	/**
	 * ポップ表示のオプションメニュー
	 * @param v
	 */
	private void displayOptionsMenu(View v){

		// Indices 18 to 21 are page moves and 5 is close; each item keeps its index, so a
		// selection maps back through its position.
		List<DialogItemBean> menuItems = new ArrayList<DialogItemBean>();
		menuItems.add(getMenuItem(18));
		menuItems.add(getMenuItem(19));
		menuItems.add(getMenuItem(20));
		menuItems.add(getMenuItem(21));
		menuItems.add(getMenuItem(5));

        //ポップウィンドウを生成
        MyActionBar.MyPopupMenu popup = new MyActionBar.MyPopupMenu(this, v);
        popup.setmMenuItems(menuItems);
        popup.showPopupView();
        popup.setOnPopupSelectionListener(new MyActionBar.MyPopupMenu.OnPopupSelectionListener() {
			@Override
			public void onSelection(int positon, long id) {
				menuItemSelected(menuItems.get(positon).getIndex());
			}
        });
	}

	/**
	 * Builds one menu item; icons are left out for the ENET provider, first and previous are
	 * disabled on page 1, and next and last on the last page.
	 */
	private DialogItemBean getMenuItem(final int menuIndex){

		DialogItemBean menuItem = new DialogItemBean();
		menuItem.setIndex(menuIndex);
		switch (menuIndex) {
		case 18://先頭ページ
			if(AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET){
				menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_menu_play_first));
			}
			menuItem.setItemName(getString(R.string.page_head));
			if(curPageNo == 1){
				menuItem.setEnabled(false);
			}
			break;
		case 19://一つ前のページ
			if(AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET){
				menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_menu_play_prev));
			}
			menuItem.setItemName(getString(R.string.page_pre));
			if(curPageNo == 1){
				menuItem.setEnabled(false);
			}
			break;
		case 20://一つ後のページ
			if(AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET){
				menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_menu_play_next));
			}
			menuItem.setItemName(getString(R.string.page_next));
			if(curPageNo == pageCount){
				menuItem.setEnabled(false);
			}
			break;
		case 21://最後のページ
			if(AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET){
				menuItem.setItemIcon(getResources().getDrawable(R.drawable.ic_menu_play_last));
			}
			menuItem.setItemName(getString(R.string.page_last));
			if(curPageNo == pageCount){
				menuItem.setEnabled(false);
			}
			break;
		case 5://閉じる
			if(AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET){
				menuItem.setItemIcon(getResources().getDrawable(android.R.drawable.ic_menu_revert));
			}
			menuItem.setItemName(getString(R.string.btn_com_close));
			break;
		default:
			break;
		}
		return menuItem;
	}

	/**
	 * Turns a menu index back into an action; indices not handled here do nothing.
	 */
	private void menuItemSelected(int menuIndex) {
		switch (menuIndex) {
		case 19://一つ前のページ
			showPage(curPageNo - 1);
			break;
		case 20://一つ後のページ
			showPage(curPageNo + 1);
			break;
		case 18://先頭ページ
			showPage(1);
			break;
		case 21://最後のページ
			showPage(pageCount);
			break;
		case 5://閉じる
			// Asks about saving only when editing is enabled and the editor reports changed
			// drawings; otherwise it closes at once.
			if(isPdfEdit && pdfeditor.updatedDrawing()){
				confrimLocalSave();
			} else {
				ActivityManager.finishActivty(mClassName, this);
			}
			break;
		}

	}

	/**
	 * 戻るボタン
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back behaves like the menu's close item and is always consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(isPdfEdit && pdfeditor.updatedDrawing()){
				confrimLocalSave();
			} else {
				ActivityManager.finishActivty(mClassName, this);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * Yes saves and closes after the result message is acknowledged, No closes without saving, and
     * Cancel has no listener so the screen stays; outside taps cannot dismiss it.
     */
    private void confrimLocalSave(){

		final CommShowDialog commDlg = new CommShowDialog(PdfPageEditorView.this);
		AlertDialog.Builder dBuilder = new AlertDialog.Builder(PdfPageEditorView.this);
		dBuilder.setTitle(ResouceValue.confrimTitle());
		dBuilder.setMessage(ResouceValue.pdfLocalSaveMsg());
		dBuilder.setCancelable(false);
		dBuilder.setPositiveButton(ResouceValue.btnComYes(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A result of 0 picks the success message; any other value picks the failure
				// message.
				int result = pdfeditor.pdfSaveToLocalFile();
				int message = (result == 0) ? ResouceValue.pdfLocalSaveSuccess():
					ResouceValue.pdfpdfLocalSaveFaild();
				commDlg.showAlertDialog(message,false);
				commDlg.setOnDialogClickListener(new CommShowDialog.OnDialogClickListener() {
					@Override
					public void OnClickListener(int buttonId) {
						ActivityManager.finishActivty(mClassName, PdfPageEditorView.this);
					}
				});
			}
		});
		dBuilder.setNeutralButton(ResouceValue.btnComNo(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActivityManager.finishActivty(mClassName, PdfPageEditorView.this);
			}
		});
		dBuilder.setNegativeButton(ResouceValue.btnComCancel(), null);
		AlertDialog alertDialog = dBuilder.create();
		alertDialog.show();
	}

	/**
	 * 終了処理
	 */
	@Override
	public void onDestroy(){
		//画像情報の解放
		if(displayBitmap != null){
			// Bitmap is recycled here and the ImageView is cleared next.
			displayBitmap.recycle();
			displayBitmap = null;
		}
		if(mImageView != null){
			mImageView.setImageBitmap(null);
		}

		//ダウンロードしたイメージを全部解放
		DownLoadQueue.releaseBitmap();
		//背景保存スレッド開放
		if(bgDlPdfThread     != null){
			// Background download thread is stopped only if the first download ever created it.
			bgDlPdfThread.stopThread();
		}
		// Clears the static editor reference set in onCreate.
		PdfDrawPanel.setPdfeditor(null);

		super.onDestroy();
	}

	/* ---------------------------------------------------移動関連------------------------------------------------- */
	// Matrix
	private Matrix mBaseMatrix = new Matrix();
	/**
	 * User zoom and pan on top of the base matrix; it is reset for each new page and changed by
	 * pinch, drag and double tap.
	 */
	private Matrix mSuppMatrix = new Matrix();
	/**
	 * Always recomputed as base then supp, then given to the ImageView and to the editor so
	 * drawings follow the page.
	 */
	private final Matrix mDisplayMatrix = new Matrix();
	// スケーリング二点ズーム
	private float minScale = 1f;
	// Display bitmap in the view
	private final RotateBitmap mBitmapDisplayed = new RotateBitmap(null);
	/**
	 * Handles fling, single tap and double tap.
	 */
	private GestureDetector mGestureDetector;
	/**
	 * Handles pinch zoom; only the drag handler feeds it.
	 */
	private ScaleGestureDetector mScaleGestureDetector;
	/**
	 * Scale recorded by fitImageToScreen; a double tap at exactly that scale shows 100% instead,
	 * and showOrigSize and getProperBaseMatrix reset it to 0 so the next double tap fits again.
	 */
	private float scaleForDoubleTap = 0f;
	// 操作状態を示す
	private static final int NONE = 0;//操作なしの状態
	/**
	 * Drag handling pans the page; select handling moves the selected shape.
	 */
	private static final int DRAG = 1;//移動操作中の状態
	// We can be in one of these 2 states
	private int actionMode = NONE;//操作なしの状態に初期化
	/**
	 * Previous touch point, updated on each move so every move applies only the delta since the
	 * last event.
	 */
	private PointF start = new PointF();

	/**
	 * 画面サイズを変更
	 * @param newConfig
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rotation recomputes the base matrix with setInitial true, which also discards user zoom.
		super.onConfigurationChanged(newConfig);
		getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix, true);
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		mImageView.setImageMatrix(mDisplayMatrix);
		pdfeditor.setBaseMatrix(mDisplayMatrix);
	}

	// ジェスチャーのコレクション
	private final ScaleGestureDetector.OnScaleGestureListener OnScaleGestureListener =
			new ScaleGestureDetector.OnScaleGestureListener() {
		// Scales supp by the step factor about the pinch focus, so zoom accumulates across events.
		public boolean onScale(ScaleGestureDetector detector)
		{
			float scale = detector.getScaleFactor();
			mSuppMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
			mDisplayMatrix.reset();
			mDisplayMatrix.set(mBaseMatrix);
			mDisplayMatrix.postConcat(mSuppMatrix);
			mImageView.setImageMatrix(mDisplayMatrix);
			pdfeditor.setBaseMatrix(mDisplayMatrix);
			return true;
		}

		// Returning true accepts the pinch so onScale events follow.
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			return true;
		}

		public void onScaleEnd(ScaleGestureDetector detector)
		{
			// 拡大率チェック
			if (getScale(mSuppMatrix) < minScale)
			{
				// After a pinch that ends below minScale (the fit scale), supp is set back to
				// minScale with its pivot centred.
				float w = mBitmapDisplayed.getWidth();
				float h = mBitmapDisplayed.getHeight();
				mSuppMatrix.setScale(minScale, minScale,
						(ivWidth - minScale * w) / 2.0f,
						(ivHeight - minScale * h) / 2.0f);

			}
			mDisplayMatrix.set(mBaseMatrix);
			mDisplayMatrix.postConcat(mSuppMatrix);
			mImageView.setImageMatrix(mDisplayMatrix);
			pdfeditor.setBaseMatrix(mDisplayMatrix);
		}
	};

	// シンプルなジェスチャーのコレクション
	private final GestureDetector.SimpleOnGestureListener OnGestureListener =
			new GestureDetector.SimpleOnGestureListener() {
		// Thresholds for paging by swipe: 100 px of horizontal travel and 200 px/s of horizontal
		// speed.
		private int SWIPE_MIN_DISTANCE = 100; //横に動いた時の反応閾値
		private int SWIPE_THRESHOLD_VELOCITY = 200; //フリック速度の閾値

		@Override
		public boolean onDown(MotionEvent ev) {
			return super.onDown(ev);
		}

		/**
		 * 指を離し瞬間処理
		 */
		public boolean onFling(MotionEvent ev1,MotionEvent ev2,float velocityX,float velocityY){

			// Only in swipe mode: a leftward swipe goes to the next page and a rightward one to
			// the previous; e.g. x 500 to 350 fast is 150 px left, so next page.
			if(btnFlick.isSelected()){
				try {
					if (ev1.getX() - ev2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						showPage(curPageNo + 1);
					} else if (ev2.getX() - ev1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						showPage(curPageNo - 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// False leaves the event unconsumed by this listener.
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e){
			// In select mode a single tap clears the selection; otherwise it shows or hides the
			// on-screen controls.
			if (DrawUtil.isSelectMode(pdfeditor.getDrawMode())) {
				pdfeditor.unSelectAll();
			} else {
				switchScreenControls();
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e){
			// In drag mode a double tap toggles between fit-to-screen and 100%; in select mode it
			// opens the text editor for a text shape under the tap.
			if (DrawUtil.isDragMode(pdfeditor.getDrawMode())) {
				if(scaleForDoubleTap == getScale(mDisplayMatrix)){
					showOrigSize(e);
				}else{
					fitImageToScreen();
				}
			} else if(DrawUtil.isSelectMode(pdfeditor.getDrawMode())){
				changeText(e, true);
			}

			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
	};

	/**
	 * 選択モード
	 * @param event
	 * @return
	 */
	private DrawLayer drawlayer = null;
	/**
	 * drawlayer is shared by the select and draw handlers and holds the selection rectangle or
	 * shape being made. On down, touching a selected shape starts moving it; otherwise the
	 * selection is cleared and a temporary "rect" layer is anchored at the touch.
	 */
	private boolean onTouchEvent_Select(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			actionMode = NONE;
			start.set(event.getX(), event.getY());

			if(pdfeditor.isOnSelectedShape(start.x, start.y)){
				actionMode = DRAG;
			} else {
				//範囲選択として扱う
				pdfeditor.unSelectAll();
				//範囲選択として扱う
				drawlayer = new DrawLayer(PdfPageEditorView.this, "rect",mDisplayMatrix,curPageNo);
				drawlayer.setCurPoint(start.x, start.y, 0);
				layerLayout.addView(drawlayer);
				drawlayer.invalidate();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (actionMode == NONE) {
				// Point code 2 moves the rectangle's free corner; in move mode the delta from the
				// last point goes to the current layer.
				drawlayer.setCurPoint(event.getX(), event.getY(), 2);
				drawlayer.invalidate();
			} else {
				if(pdfeditor.currentLayer() != null){
					pdfeditor.currentLayer().dispatchTouchMove(start.x, start.y,
						event.getX(), event.getY());
				}
			}
			// Updated after both branches so the next move is again a delta.
			start.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			if (actionMode == NONE) {
				// Up turns the rectangle into a selection and removes the temporary layer; a
				// finished move just resets the layer.
				pdfeditor.convertSelected(drawlayer);
				layerLayout.removeView(drawlayer);
			} else {
				if(pdfeditor.currentLayer() != null){
					pdfeditor.currentLayer().reset();
				}
			}
			actionMode = NONE;
			break;
		}
		// Only the gesture detector is fed here, so taps work in select mode but pinch does not.
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * 描画モード
	 * @param event
	 * @return
	 */
	private boolean onTouchEvent_Draw(MotionEvent event){

		// Down creates a layer of the type for the current draw mode and registers it with the
		// editor. Point codes are 0 for start, 2 for move and 1 for end.
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			String drawtype = DrawUtil.getDrawType(pdfeditor.getDrawMode());
			drawlayer = new DrawLayer(PdfPageEditorView.this, drawtype,mDisplayMatrix,curPageNo);
			drawlayer.init(pdfeditor);
			drawlayer.setCurPoint(event.getX(), event.getY(), 0);
			pdfeditor.add(drawlayer, true);

			drawPanel.bringToFront();
			break;
		case MotionEvent.ACTION_MOVE:
			drawlayer.setCurPoint(event.getX(), event.getY(), 2);
			drawlayer.invalidate();
			break;
		case MotionEvent.ACTION_UP:
			drawlayer.setCurPoint(event.getX(), event.getY(), 1);
			drawlayer.invalidate();
			// A new text shape opens the text dialog at once, taking the non-double-tap path.
			if(drawlayer.isText()){
				changeText(null, false);
			}
			// After any shape other than a free curve the mode drops to select and the draw
			// buttons reset; curves stay in draw mode for further strokes.
			if(drawlayer.isCurveLine() == false){
				pdfeditor.setDrawMode(DrawUtil.DRAW_MODE.SELECT);
				PdfDrawPanel.resetDrawImageButton();
			}
			break;
		}
		// Gesture detectors are not fed, so taps and pinches do nothing while drawing.
		return true;
	}

	/**
	 * ドラッグモード
	 * @param event
	 * @return
	 */
	private boolean onTouchEvent_Drag(MotionEvent event)
	{
		//複数指の場合は移動しない
		if (event.getPointerCount() > 1) {
			// A second finger stops panning so the pinch only zooms.
			actionMode = NONE;
		}
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			start.set(event.getX(), event.getY());
			actionMode = DRAG;
			break;
		case MotionEvent.ACTION_MOVE: // 移動あり
			// Panning only happens when swipe paging is off, since the same drag would otherwise
			// both pan and flip.
			if (actionMode == DRAG && !btnFlick.isSelected())
			{
				float scale = getScale(mDisplayMatrix);
				int bitmapWidth = (int) ((scale) * displayBitmap.getWidth());
				int bitmapHeight = (int)((scale) * displayBitmap.getHeight());
				float[] values = new float[9];
				mDisplayMatrix.getValues(values);
				int bitmapX = (int)values[Matrix.MTRANS_X];
				int bitmapY = (int)values[Matrix.MTRANS_Y];
				float transx = event.getX() - start.x;
				float transy = event.getY() - start.y;
				// Movement is dropped on an axis once the scaled page lies wholly past that edge;
				// e.g. a 1000 px wide page at x = -1050 (right edge -50) cannot go further left
				// but can come back.
				if (bitmapX + bitmapWidth < 0 && transx < 0)
				{
					transx = 0;
				} else if (bitmapX > ivWidth && transx > 0)
				{
					transx = 0;
				}
				if (bitmapY + bitmapHeight < 0 && transy < 0)
				{
					transy = 0;
				} else if (bitmapY > ivHeight && transy > 0)
				{
					transy = 0;
				}
				mSuppMatrix.postTranslate(transx, transy);
				mDisplayMatrix.reset();
				mDisplayMatrix.set(mBaseMatrix);
				mDisplayMatrix.postConcat(mSuppMatrix);
				mImageView.setImageMatrix(mDisplayMatrix);
				pdfeditor.setBaseMatrix(mDisplayMatrix);
				start.set(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
			actionMode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			actionMode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			actionMode = NONE;
			break;
		}
		// Both detectors see every event after panning, so taps, flings and pinches work in this
		// mode.
		mGestureDetector.onTouchEvent(event);
		mScaleGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * 画面いっぱいに表示
	 */
	private void fitImageToScreen()
	{
		if (mBitmapDisplayed != null)
		{
			float w = mBitmapDisplayed.getWidth();
			float h = mBitmapDisplayed.getHeight();
			// Scale that fits the whole page; e.g. 600x800 in a 1280x720 area gives min(2.13, 0.9)
			// = 0.9.
			final float scale = Math.min(ivWidth / w, ivHeight / h);
			mSuppMatrix.reset();
			mSuppMatrix.postScale(scale, scale,
					(ivWidth - w * scale) / 2.0f,
					(ivHeight - h * scale) / 2.0f);
			mDisplayMatrix.set(mBaseMatrix);
			mDisplayMatrix.postConcat(mSuppMatrix);
			float[] values = new float[9];
			mDisplayMatrix.getValues(values);
			float imgX = values[Matrix.MTRANS_X];
			float imgY = values[Matrix.MTRANS_Y];
			// On each axis, a page wider or taller than the area is moved by minus its current
			// offset; a smaller one is moved by its offset less the centring gap, signed like the
			// offset.
			float transx = -imgX;
			if (w * scale < ivWidth)
			{
				transx = ((imgX - (ivWidth - w * scale) / 2.0f) * imgX) / Math.abs(imgX);
			}
			float transy = -imgY;
			if (h * scale < ivHeight)
			{
				transy = ((imgY - (ivHeight - h * scale) / 2.0f) * imgY) / Math.abs(imgY);
			}
			mSuppMatrix.postTranslate(transx, transy);
			mDisplayMatrix.set(mBaseMatrix);
			mDisplayMatrix.postConcat(mSuppMatrix);
			mImageView.setImageMatrix(mDisplayMatrix);
			pdfeditor.setBaseMatrix(mDisplayMatrix);
			// Recorded so the next double tap at this scale switches to 100%.
			scaleForDoubleTap = scale;
		}
	}

	/**
	 * 100％で表示
	 */
	private void showOrigSize(MotionEvent event){
		if (mBitmapDisplayed != null)
		{
			float[] values = new float[9];
			mDisplayMatrix.getValues(values);
			// Current scale and offset, used to map the tap back to bitmap coordinates: (x -
			// offset) / scale.
			float scale = values[Matrix.MSCALE_X];
			float imgX = values[Matrix.MTRANS_X];
			float imgY = values[Matrix.MTRANS_Y];
			// E.g. tap x 400, offset 100, scale 0.5: bitmap x is 600, so transx = ivWidth/2 - 700.
			float transx = ivWidth/2.0f - (((event.getX() -imgX)/scale + imgX));
			float transy = ivHeight/2.0f - (((event.getY()-imgY)/scale+ imgY));
			// Supp scale 1 shows the decoded bitmap at one screen pixel per bitmap pixel, since
			// the base matrix only translates.
			mSuppMatrix.setScale(1.0f, 1.0f);
			mSuppMatrix.postTranslate(transx, transy);
			mDisplayMatrix.set(mBaseMatrix);
			mDisplayMatrix.postConcat(mSuppMatrix);
			mImageView.setImageMatrix(mDisplayMatrix);
			pdfeditor.setBaseMatrix(mDisplayMatrix);
			scaleForDoubleTap = 0f;
		}
	}

	/**
	 * Scale
	 * @param matrix
	 * @return
	 */
	private float getScale(Matrix matrix)
	{
		float[] values = new float[9];
		matrix.getValues(values);
		// Only the x scale is read; every scaling here uses equal x and y factors.
		return values[Matrix.MSCALE_X];
	}

	/**
	 * 初期表示画面の拡大率を取得
	 * @param bitmap
	 * @param matrix
	 * @param setInitial
	 */
	private void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix,
			boolean setInitial)
	{
		// Resetting this makes the next double tap fit the page to the screen.
		scaleForDoubleTap = 0f;
		if(setInitial){
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			statursHeight = terminalHeight - frame.bottom;
			// A negative gap means the short side was the wrong reference, so the long side is
			// used instead.
			if(statursHeight < 0){
				statursHeight = terminalWidth - frame.bottom;
			}
		}

		//画像サイズ
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			// Landscape uses the long side as width and the short side minus the gap as height;
			// portrait swaps them.
			ivHeight = terminalHeight - statursHeight;
			ivWidth = terminalWidth;
		} else {
			ivHeight = terminalWidth - statursHeight;
			ivWidth = terminalHeight;
		}

		float w = bitmap.getWidth();
		float h = bitmap.getHeight();

		//ウィンドウと幅の拡大率に合わせる
		float widthScale = Math.min(ivWidth / w, 2.0f);
		//ウィンドウと高さの拡大率に合わせる
		float heightScale = Math.min(ivHeight / h, 2.0f);
		// Fit scale is capped at 2. For 600x800 in 800x1230: width 1.33, height 1.54, so 1.33
		// becomes both the scale and minScale.
		float scale = Math.min(widthScale, heightScale);
		minScale = scale;
		if (setInitial)
		{
			// Supp starts at the fit scale only when setInitial is true; otherwise user zoom is
			// kept.
			mSuppMatrix.reset();
			mSuppMatrix.postScale(scale, scale,
					(ivWidth - w * scale) / 2.0f,
					(ivHeight - h * scale) / 2.0f);
		}
		matrix.reset();
		// Base matrix only translates, by half of each leftover gap; with the numbers above, x
		// gets 0 and y gets (1230 - 1066.7) / 2 = 81.7.
		matrix.postTranslate((ivWidth - w * scale) / 2f,
				(ivHeight - h * scale) / 2f);
	}

	private void switchScreenControls(){
		// Pinned controls ignore taps; visible ones hide at once, hidden ones show and hide again
		// after 5000 ms, replacing any pending hide.
		if (!btnBarFix.isSelected()){
			if (titlePanel.getVisibility() == View.VISIBLE){
					mHandler.removeCallbacks(mDismissOnScreenControlRunner);
					hideOnScreenControls();
			} else {
				titlePanel.setVisibility(View.VISIBLE);
				gThumbnail.setVisibility(View.VISIBLE);
				mHandler.removeCallbacks(mDismissOnScreenControlRunner);
				mHandler.postDelayed(mDismissOnScreenControlRunner, 5000L);
			}
		}
	}
	/**
	 * 画面上の部品を非表示
	 */
	private void hideOnScreenControls(){
		// Also the target of the delayed runner, so it must stay safe to run after the controls
		// are already hidden.
		titlePanel.setVisibility(View.GONE);
		gThumbnail.setVisibility(View.GONE);
	}

	/**
	 * GetterHandler
	 *
	 */
    static class GetterHandler extends Handler
    {
        /**
         * Runnables are wrapped in messages with this what code, and handleMessage runs them on
         * the handler's thread.
         */
        private static final int IMAGE_GETTER_CALLBACK = 1;

        public void handleMessage(Message message)
        {
            switch (message.what)
            {
                case IMAGE_GETTER_CALLBACK:
                    ((Runnable)message.obj).run();
                    break;
            }
        }

        public void postGetterCallback(Runnable runnable)
        {
               postDelayedGetterCallback(runnable, 0L);
        }

        /**
         * A null callback throws NullPointerException immediately instead of failing later in
         * handleMessage.
         */
        public void postDelayedGetterCallback(Runnable getterCallback, long l)
        {
            if(getterCallback == null)
            {
                throw new NullPointerException();
            } else
            {
                Message message = Message.obtain();
                message.what = IMAGE_GETTER_CALLBACK;
                message.obj = getterCallback;
                sendMessageDelayed(message, l);
                return;
            }
        }

        /**
         * Removes only messages with this what code, not Runnables posted through postDelayed.
         */
        public void removeAllGetterCallbacks()
        {
            removeMessages(IMAGE_GETTER_CALLBACK);
        }
    }

	/**
	 * ウエイトスレッドの設定
	 */
	private class WaitDownLoadThread extends Thread{
		@Override
		public void run() {
			//まだ保存中の場合
			while(bgDlPdfThread.isDownloadStop() && !bgDlPdfThread.canReStart()){
		        try {
		            // Polls every 500 ms; an interrupt is swallowed and the loop keeps waiting
		            // until the background thread can restart.
		            Thread.sleep(500);
		        } catch (InterruptedException e) {
		         }
			}
			// Hands the retry back to the UI thread, where views and displayFile may be used.
			m_notify_handler.post(run_procWaitDownLoadFinished);
		}
	}

	/**
	 * バックグランド保存待ち終了後の表示
	 */
	final Runnable run_procWaitDownLoadFinished = new Runnable()
	{
		public void run ()
		{
            //プログレスを終わる
            if ( null != m_dlgProg )
            {
                // Dismissed before retrying, so a second wait can open a new progress dialog.
                m_dlgProg.dismiss();
                m_dlgProg = null;
            }
            displayFile(curDlPageNo);
		}
	};

	private PdfEditorControl.OnLayerChangedListener onLayerChangedListener = new PdfEditorControl.OnLayerChangedListener() {
		// Removes the view when the editor drops a layer.
		public void layerDeleted(DrawLayer layer) {
			layerLayout.removeView(layer);
		}

		public void colorChanged(int color) {
			// Mirrors the editor's colour on the static colour button of the draw panel.
			PdfDrawPanel.btnColor.setColor(color);
		}

		// Re-adds a restored layer and keeps the draw panel on top.
		public void layerReAdded(DrawLayer layer) {
			layerLayout.addView(layer);
			drawPanel.bringToFront();
		}
	};

	/**
	 * Dialog state shared with the dialog's anonymous listeners and written to the editor and
	 * layer on OK.
	 */
	private int  bkgColor;
	private int  textColor;
	private Typeface fontType = Typeface.SANS_SERIF;
	private int textSize;
	private void changeText(MotionEvent event, boolean isDoubleTap){

		// A double tap edits a selected text shape first, then any text shape under the tap; from
		// the draw handler (null event) the new current layer is always edited.
		boolean rtn = true;
		if(isDoubleTap){
			//一度選択オブジェクトの選択を確認
			rtn = pdfeditor.isOnSelectedTextShape(event.getX(), event.getY());
			if(!rtn){
				//二度目の場合
				rtn = pdfeditor.isOnTextShape(event.getX(), event.getY());
			}
		}
		if(rtn){
				pdfeditor.currentLayer().setSelected(true);
			// canUndo tells removeCurrentLayer whether the removed text was an existing shape
			// (double tap) or one just drawn.
			final boolean canUndo = isDoubleTap ;

			LayoutInflater inflater = LayoutInflater.from(this);
			final View view = inflater.inflate(R.layout.pdf_text_change_view, null);
			//初期化（フォントタイプ）
			if(isDoubleTap){
				fontType = pdfeditor.getCurrentFontType();
			} else {
				// New text takes its font from preferences: 0 gives sans-serif, anything else
				// serif.
				fontType = (sharePrefs.getPdfNoteFont()  == 0)?Typeface.SANS_SERIF: Typeface.SERIF;
			}
			//サイズ
			textSize = pdfeditor.getCurrentTextSize();
			//テキスト色
			textColor = pdfeditor.getCurrentColor();
			//背景色
			bkgColor = pdfeditor.getCurrentBkgColor(false);
			//テキスト
			final EditText etContent = (EditText) view.findViewById(R.id.txtContent);
			etContent.setText(pdfeditor.currentLayer().getText());
			etContent.setTypeface(fontType);
			etContent.setTextSize(textSize);
			etContent.setTextColor(textColor);
			etContent.setBackgroundColor(bkgColor);

			//フォントタイフ選択
			Spinner spinnerFont = (Spinner) view.findViewById(R.id.spinnerFontList);
			spinnerFont.setPrompt(getString(R.string.pdfnote_font));

			//REST API 2.5未対応の場合
			if( !sharePrefs.checkRestApi2_5()){
				spinnerFont.setVisibility(View.GONE);
			}
			String[] strFontType = new String[2];
			strFontType[0] = getString(R.string.pdfnote_font_gothic);
			strFontType[1] = getString(R.string.pdfnote_font_mincho);

			ArrayAdapter<String> adapterFont = new ArrayAdapter<String>(getApplicationContext(),
					R.layout.spinner_item,  strFontType);
			adapterFont.setDropDownViewResource(R.layout.spinner_dropdown_item);
			spinnerFont.setAdapter(adapterFont);
			//選択フォント表示
			spinnerFont.setSelection((fontType == Typeface.SANS_SERIF)? 0:1);
			spinnerFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					 fontType = (pos == 1)? Typeface.SERIF:Typeface.SANS_SERIF;
					 etContent.setTypeface(fontType);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			//サイズスピナー
			final Spinner spinnerSize = (Spinner) view.findViewById(R.id.spinnerSizeList);
			ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getApplicationContext(),
					R.layout.spinner_item, FONT_SIZES);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			spinnerSize.setAdapter(adapter);

			// Preselects the size equal to half of textSize with integer division; e.g. 24 or 25
			// both pick 12 at index 5; with no match the spinner keeps its default.
			for(int i=0; i< FONT_SIZES.length; i++){
				 int size = FONT_SIZES[i];
				 if(textSize/2 == size){
					spinnerSize.setSelection(i);
					break;
				 }
			}
			spinnerSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					textSize = FONT_SIZES[pos];
					etContent.setTextSize(textSize);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			//サイズの表示
			ImageButton btnsmall = (ImageButton) view.findViewById(R.id.btnSizeSmall);
			btnsmall.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					 int selPos = spinnerSize.getSelectedItemPosition();
					 // Steps one size down and stops at the first entry.
					 if(selPos > 0)spinnerSize.setSelection(selPos-1);
				}
			});
			ImageButton btnbig = (ImageButton) view.findViewById(R.id.btnSizeBig);
			btnbig.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int selPos = spinnerSize.getSelectedItemPosition();
					// Steps one size up and stops at the last entry, 72.
					if(selPos < FONT_SIZES.length - 1)spinnerSize.setSelection(selPos +1);
				}
			});

			//テキスト背景色
			final ColorButton btnbkgcolor = (ColorButton) view.findViewById(R.id.btnbkgcolor);
			btnbkgcolor.setColor(bkgColor);
			btnbkgcolor.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Picked colour updates the field, the button and the preview text.
					ColorPickerDialog colorPicker = new ColorPickerDialog(PdfPageEditorView.this,
							new ColorPickerDialog.OnColorChangedListener(){
								public void colorChanged(int color, int width) {
									bkgColor = color;
									btnbkgcolor.setColor(color);
									etContent.setBackgroundColor(color);
								}
							},bkgColor ,2);
					colorPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					colorPicker.setOnlyShowColor(true);
					colorPicker.show();
				}
			});

			//テキスト色
			final ColorButton btntextcolor = (ColorButton) view.findViewById(R.id.btntextcolor);
			btntextcolor.setColor(textColor);
			btntextcolor.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Picked colour updates the field, the button and the preview text.
					ColorPickerDialog colorPicker = new ColorPickerDialog(PdfPageEditorView.this,
							new ColorPickerDialog.OnColorChangedListener(){
								public void colorChanged(int color, int width) {
									textColor = color;
									btntextcolor.setColor(color);
									etContent.setTextColor(color);
								}
							},textColor ,2);
					colorPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					colorPicker.setOnlyShowColor(true);
					colorPicker.show();
				}
			});

			//ダイアログ
			AlertDialog.Builder builder = new AlertDialog.Builder(PdfPageEditorView.this);
			builder.setView(view);
			builder.setPositiveButton(ResouceValue.btnComConf(), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Editor defaults are updated even when the text is empty. Empty text removes
					// the layer; otherwise the layer gets font index, size doubled, text and
					// colours.
					String content = etContent.getText().toString().trim();
					//フォントを設定
					pdfeditor.setFontType(fontType);
					pdfeditor.setFontSize(textSize);
					pdfeditor.setBkgColor(bkgColor);
					pdfeditor.setColor(textColor);

					if("".equals(content)){
						pdfeditor.removeCurrentLayer(canUndo);
					} else {
						pdfeditor.currentLayer().setFontType((fontType == Typeface.SANS_SERIF)? 0:1);
						pdfeditor.currentLayer().setTextSize(textSize*2);
						pdfeditor.currentLayer().setText(content);
						pdfeditor.currentLayer().setTextBgColor(bkgColor);
						pdfeditor.currentLayer().setColor(textColor);
					}
				}
			});
			builder.setNegativeButton(ResouceValue.btnComCancel(), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// Cancel removes the layer only if its text is still empty, i.e. a new text
					// never filled in.
					if((pdfeditor.currentLayer() != null) && "".equals(pdfeditor.currentLayer().getText())){
						pdfeditor.removeCurrentLayer(canUndo);
					}
				}
			});

			AlertDialog txtEditDialog = builder.create();
			txtEditDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Dismissing with back follows the same rule as Cancel.
					if("".equals(pdfeditor.currentLayer().getText())){
						pdfeditor.removeCurrentLayer(canUndo);
					}
				}
			});

			txtEditDialog.show();
			// パネルSIZE調節
			CommShowDialog.setAlertDialogSize(txtEditDialog, 640);

		}
	}
}
