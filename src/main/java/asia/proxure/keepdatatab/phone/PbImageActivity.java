/*
 * Lets the user view, rotate, replace or delete the contact card image held in the app-private
 * file pbImage.png, and reports the outcome through a static OnImageResultListener before
 * finishing. Replacements come either from the album picker, decoded at once in onActivityResult,
 * or from the camera. For the camera, a worker thread locates the saved capture and a posted
 * runnable decodes it and deletes the camera files. Pressing back saves only after a replacement
 * or a net rotation: a worker scales the bitmap and writes it as PNG, then a posted runnable
 * dismisses the progress dialog, notifies the listener and finishes. The bitmap, path, result data
 * and progress dialog are fields shared between these threads and runnables.
 */
package asia.proxure.keepdatatab.phone;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import asia.proxure.keepdatatab.ActivityManager;
import asia.proxure.keepdatatab.BaseActivity;
import asia.proxure.keepdatatab.CameraManagerByIntent;
import asia.proxure.keepdatatab.SelectFolderView;
import asia.proxure.keepdatatab.util.Utility;

import java.io.IOException;
import java.io.OutputStream;

import jp.co.zalrotia.R;

/**
 * 連絡人画像編集画面
 *
 */
public class PbImageActivity extends BaseActivity {


	/** アルバム選択用リクエストコード */
	private final static int REQUEST_ALBUM_FROM_PB = 1;

	/** カメラ選択用リクエストコード */
	private final static int REQUEST_CAMERA_FROM_PB = 2;

	/** 一時ファイル名 */
	public static final String IMG_FILE_NAME = "pbImage.png";

	private ImageView mImageView;
	private Bitmap mImageBmp;
	/**
	 * Kept at 0, 90, 180 or 270; four rotations bring it back to 0, which counts as unchanged when
	 * back is pressed.
	 */
	private float mRotatedDegrees = 0;
	/**
	 * Set only when a new image is loaded from the album or camera; together with mRotatedDegrees
	 * it decides whether back saves.
	 */
	private boolean mIsChanged = false;
	/**
	 * Written by the save thread and read by the finish runnable after the handler post.
	 */
	private boolean mSaveSucceeded = false;

	private ProgressDialog m_dlgProg = null;
	/**
	 * Receives the posts of both worker threads, so dialog, view and finish calls run on the
	 * activity's thread.
	 */
	final Handler m_notify_handler= new Handler();
	private int mResultCode = 0;
	private Intent mResultData = null;
	/**
	 * Left empty when the camera thread finds no file; the camera runnable then falls back to the
	 * camera's save path.
	 */
	private String mImagePath = "";
	// ///////////////////////////////////////////////////////////////////
	// variable
	// ///////////////////////////////////////////////////////////////////
	private static OnImageResultListener imageResultListener = null;

	/**
	 * Static, so it is shared by every instance and the last listener set receives the results.
	 */
	public static void setOnImageResultListener(OnImageResultListener l) {
		imageResultListener  = l;
	}

	// ///////////////////////////////////////////////////////////////////
	// Activity
	// ///////////////////////////////////////////////////////////////////
	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.albumpageview);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);



        // タイトルは非表示
        LinearLayout tPanel = (LinearLayout) findViewById(R.id.titlePanel);
        tPanel.setVisibility(View.GONE);

        // IntentからModeを取得
        int pageMode = this.getIntent().getExtras().getInt("OPEN_MODE");

        // Mode 4 hides the buttons and skips loading the saved file, so the screen shows only the
        // default card picture.
        if (pageMode == 4) {
        	LinearLayout btnPanel = (LinearLayout)findViewById(R.id.BtnPanel);
        	btnPanel.setVisibility(View.GONE);
        }

		// 回転ボタン押下時
		ImageButton btnRotate = (ImageButton)findViewById(R.id.btnAction1);
		btnRotate.setImageResource(R.drawable.pb_image_rotate);
		btnRotate.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
				if (mImageBmp != null) {
					Matrix matrix = new Matrix();
					matrix.postRotate(90);

					// Width and height swap with each quarter turn, so a 400x300 bitmap becomes
					// 300x400.
					mImageBmp = Bitmap.createBitmap(mImageBmp,0,0,mImageBmp.getWidth(), mImageBmp.getHeight(),matrix,false);
					mImageView.setImageBitmap(mImageBmp);
					mRotatedDegrees += 90;
					if (mRotatedDegrees == 360) {
						mRotatedDegrees = 0;
					}
				}
			}
		});

		// アルバムボタン押下時
		ImageButton btnSelect = (ImageButton)findViewById(R.id.btnAction2);
		btnSelect.setImageResource(R.drawable.pb_image_album);
		btnSelect.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
				if (!Utility.hasSDCard()) {
					Toast.makeText(PbImageActivity.this,
							R.string.no_sdcard_msg,
							Toast.LENGTH_SHORT).show();
				} else {
					// アルバムを選択させる
					Intent intent = new Intent(PbImageActivity.this,SelectFolderView.class);
					intent.putExtra("MODE",SelectFolderView.MODE_PHONEBOOK);
					startActivityForResult(intent, REQUEST_ALBUM_FROM_PB);
				}
			}
		});


		// カメラボタン押下時
		ImageButton btnCamera = (ImageButton)findViewById(R.id.btnAction3);
		btnCamera.setImageResource(R.drawable.pb_image_camera);
		btnCamera.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
				if (!Utility.hasSDCard()) {
					Toast.makeText(PbImageActivity.this,
							R.string.no_sdcard_msg,
							Toast.LENGTH_SHORT).show();
				} else {
					// カメラを起動
					try {
						CameraManagerByIntent cManager = new CameraManagerByIntent();
						cManager.initCameraManager(PbImageActivity.this);
						Intent intent = CameraManagerByIntent.getStartCameraIntent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(intent, REQUEST_CAMERA_FROM_PB);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});

		// ###################################################### //
		// Name：画像削除ボタン                                　　　　 //
		// 処理：画像の削除                                         //
		ImageButton btnDeleteImage = (ImageButton)findViewById(R.id.btnDeleteImage);
		btnDeleteImage.setVisibility(View.VISIBLE);
		btnDeleteImage.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
		        // Reports true, the same signal as a successful save; nothing is written.
		        deleteFile(IMG_FILE_NAME);
		        if (imageResultListener != null) {
		        	imageResultListener.OnResultListener(true);
		        }
		        ActivityManager.finishActivty(getClass().getSimpleName(),PbImageActivity.this);
			}
		});

		// 画像表示
		mImageView = (ImageView) findViewById(R.id.ivDisplayImage);

		// ImageViewのレイヤータイプを指定する以下(Honeycomb 3.0 対応)
		// See View#setLayerType, View#LAYER_TYPE_SOFTWARE
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		try {

			if (pageMode != 4) {
				String filePath = getFilesDir().getPath() + "/" + IMG_FILE_NAME;
				Display d = getWindowManager().getDefaultDisplay();
				mImageBmp = displayPbImage(filePath,d.getWidth(),d.getHeight());
			}

			// Covers mode 4 and a saved file that is missing or undecodable, for which the decoder
			// returns null.
			if (mImageBmp == null) {
	            mImageBmp = BitmapFactory.decodeResource(getResources(), R.drawable.pb_cardimage);
			}
            mImageView.setImageBitmap(mImageBmp);

		} catch(Exception e) {
			Toast.makeText(PbImageActivity.this,
					R.string.bitmap_decode_error,
					Toast.LENGTH_LONG).show();
			// If decoding throws, the screen closes after the toast.
			ActivityManager.finishActivty(getClass().getSimpleName(),PbImageActivity.this);
		}

	}


	/**
	 * onActivityResult:アルバム・カメラからの戻り
	 * @param requestCode リクエストコード
	 * @param resultCode ActivityResult
	 * @param data Intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The album screen returns the chosen path under "FILE_PATH". A decode failure shows an
		// error and the current image stays.
		if (requestCode == REQUEST_ALBUM_FROM_PB && resultCode == RESULT_OK) {
			mImagePath = data.getExtras().getString("FILE_PATH");
			try {
				Display d = getWindowManager().getDefaultDisplay();
				Bitmap bmp = displayPbImage(mImagePath,d.getWidth(),d.getHeight());
				if (bmp != null) {
					mImageBmp = bmp;
					mImageView.setImageBitmap(mImageBmp);
					mIsChanged = true;
				} else {
					Toast.makeText(PbImageActivity.this,
							R.string.bitmap_decode_error,
							Toast.LENGTH_LONG).show();
				}
			} catch(Exception e) {
				Toast.makeText(PbImageActivity.this,
						R.string.bitmap_decode_error,
						Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == REQUEST_CAMERA_FROM_PB) {
			if (m_dlgProg == null) {
				m_dlgProg = ProgressDialog.show(this, null, getString(R.string.proc_save), true, false);
			}
			// Cleared so that a failed search in the worker leaves the path empty.
			mImagePath = "";
			mResultCode = resultCode;
			mResultData = data;
			new CameraFileSaveThread().start();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK: // 戻るキー
			// With no change, back finishes at once without notifying the listener; otherwise the
			// save thread's runnable finishes the screen when the save is done.
			if (!mIsChanged && mRotatedDegrees == 0) {
		        ActivityManager.finishActivty(getClass().getSimpleName(),PbImageActivity.this);
			} else {
				if (m_dlgProg == null) {
					m_dlgProg = ProgressDialog.show(this, null, getString(R.string.proc_save), true, false);
				}
				new ImageSaveThread().start();
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	@Override
	protected void onDestroy(){
		if (mImageBmp != null) {
			mImageBmp.recycle();
			mImageBmp = null;
		}
		super.onDestroy();
	}



	/*
	 * DPをピクセルに変換する
	 */
	private int dipToPixel(int dip){
	     DisplayMetrics dm = new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(dm);
		 // For example, a density of 1.5 turns 144 dp into 216 px.
		 int ret = Math.round(dm.density * dip);
	     return ret;
	}

	/**
	 * 画面サイズに合わせて縮小した画像を読み込む
	 * @param filePath 画像ファイルのパス
	 * @param width 表示幅
	 * @param height 表示高さ
	 * @return 読み込んだ画像
	 */
	public static Bitmap displayPbImage(String filePath, int width, int height) throws Exception{

		BitmapFactory.Options bmpOp = new BitmapFactory.Options();
		bmpOp.inJustDecodeBounds = true;

		// This pass only fills outWidth and outHeight; no pixels are decoded.
		BitmapFactory.decodeFile(filePath, bmpOp);

		int bHeight = bmpOp.outHeight / height;
		int bWidth = bmpOp.outWidth / width;

		// Integer division gives the whole shrink factor of the larger overshoot. For a 3000x4000
		// file on a 720x1280 screen, 4000/1280=3 and 3000/720=4, so the factor is 4. A file
		// smaller than the screen gives 0, which the decoder treats as no subsampling.
		bmpOp.inSampleSize = Math.max(bHeight, bWidth);
		bmpOp.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(filePath, bmpOp);
	}

	/**
	 * カード画像の保存
	 */
	private class ImageSaveThread extends Thread {
		@Override
		public void run() {

	    	OutputStream out = null;
	    	mSaveSucceeded = false;

			try {

	    		// Scales so the image covers at least 216x144 dp, because the larger ratio wins.
	    		// At density 1, a 600x1200 image gives rateX 0.36 and rateY 0.12, so it becomes
	    		// 216x432.
	    		float rateY = (float)dipToPixel(144) / mImageBmp.getHeight();
	    		float rateX = (float)dipToPixel(216) / mImageBmp.getWidth();
	    		float rate = Math.max(rateY, rateX);

	            int newHeight = Math.round(mImageBmp.getHeight() * rate);
	            int newWidth = Math.round(mImageBmp.getWidth() * rate);

	            mImageBmp = Bitmap.createScaledBitmap(mImageBmp, newWidth, newHeight, false);

	            out = openFileOutput(IMG_FILE_NAME, Context.MODE_PRIVATE);
	            // compress reports whether the PNG was written; any exception before this, or a
	            // failed close below, leaves the result false.
	            mSaveSucceeded = mImageBmp.compress(Bitmap.CompressFormat.PNG, 100, out);

			} catch (Exception e) {
	        } finally {
	        	if (out != null) {
	        		try {
	        			out.flush();
	        			out.close();
	        		} catch (IOException e) {
	        			mSaveSucceeded = false;
	        		}
	        	}
	        }

			// Posted even if scaling or writing threw; the listener is then told false.
			m_notify_handler.post(run_procImageSaveFinished);
		}
	}

	public interface OnImageResultListener {
		public void OnResultListener(boolean result);
	}

	final Runnable run_procImageSaveFinished = new Runnable(){
		@Override
		public void run(){
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			if (imageResultListener != null) {
				imageResultListener.OnResultListener(mSaveSucceeded);
			}

			// Finishes in every case, so a failed save also closes the screen.
			ActivityManager.finishActivty(getClass().getSimpleName(),PbImageActivity.this);
		}
	};

/**
 * カメラ保存ファイルの取得
 */
private class CameraFileSaveThread extends Thread {
	@Override
	public void run() {

		Uri pResultUri = null;
		// The file URI prepared by the camera manager is tried first; the intent's data is used
		// only when that URI is null.
		pResultUri = CameraManagerByIntent.getImageFileUri();
		if (pResultUri == null) {
			if (mResultData != null && mResultData.getData() != null) {
				pResultUri = mResultData.getData();
			}
		}
		try {
			// If this throws, mImagePath stays empty as set in onActivityResult.
			mImagePath = CameraManagerByIntent.seachSavedFile(1, pResultUri);
		} catch (Exception e) {}
		m_notify_handler.post(run_procSaveFileFinished);
	}
}

/**
 * Runnable:カメラ保存ファイルを画面表示
 */
final Runnable run_procSaveFileFinished = new Runnable(){
    @Override
	public void run() {

		if (m_dlgProg != null) {
			m_dlgProg.dismiss();
			m_dlgProg = null;
		}

		if (mResultCode == RESULT_OK) {
			if ("".equals(mImagePath)) {
				// Falls back to the file the camera was asked to write.
				mImagePath = CameraManagerByIntent.getFileSavePath();
			}
			try {

				Display d = getWindowManager().getDefaultDisplay();
				mImageBmp = displayPbImage(mImagePath,d.getWidth(),d.getHeight());
			    mImageView.setImageBitmap(mImageBmp);
			    mIsChanged = true;
			} catch (Exception e) {}

			// Both the located image and the camera's save file are deleted after decoding, since
			// the picture now lives in mImageBmp and is written only by the save on back.
			CameraManagerByIntent.delLocalFile(mImagePath);
			// 一時ファイルを削除
			Utility.deleteFile(CameraManagerByIntent.getFileSavePath());
		} else {
			// On cancel or failure the same files are removed and the current image stays.
			CameraManagerByIntent.delLocalFile(mImagePath);
			// 一時ファイルを削除
			Utility.deleteFile(CameraManagerByIntent.getFileSavePath());
		}
	}
};

}
