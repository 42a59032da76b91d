/*
 * Builds the launch intent for a camera or video-recorder activity, records where the capture
 * should land, and afterwards moves the captured file into the upload folder and queues it in the
 * upload table. initCameraManager must run first, because every static method reads the static
 * activity and application bean it stores. getStartCameraIntent sets mFileSavePath and, for some
 * captures, imageFileUri. seachSavedFile then resolves a returned content URI to a file path and
 * removes leftover media rows and thumbnails. savePicture(String, boolean) copies the source file
 * to mFileSavePath and optionally calls savePicture() to queue it, with delLocalFile removing the
 * source and the MediaStore row held in imageFileUri.
 */
package asia.proxure.keepdatatab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.keepdatatab.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CameraManagerByIntent {
	private static final String LogTag = "CameraManager";	// ログ表示用

	// メンバ変数
	private static Activity mActivity = null;					// アクティビティ
	private static AppBean mBean = null;

	private static String mFileSavePath = "";				// 写真・動画の保存先
	/**
	 * Set only by the MediaStore insert in getStartCameraIntent or by seachSavedFile, and read by
	 * delLocalFile to delete that media row.
	 */
	private static Uri imageFileUri = null;					// 写真・動画のuri

	public static Uri getImageFileUri() {
		return imageFileUri;
	}

	public static String getFileSavePath() {
		return mFileSavePath;
	}

	// カメラモード初期処理
	public void initCameraManager(Activity activity) {

		// メンバ変数にセット
		mActivity = activity;
		// These are static fields written from an instance method, so the latest initialised
		// activity is the one every static call uses.
		mBean = (AppBean)activity.getApplication();
	}

	/**
	 * カメラアクティビティの起動Intent設定
	 *
	 * @param startAction カメラアクティビティのアクション（静止画or動画）
	 * @return カメラアクティビティの起動Intent
	 */
	public static Intent getStartCameraIntent(String startAction) throws Exception {

		// カメラアクティビティのインテントを生成
		Intent intent = new Intent(startAction);
		// The category is added before the package query, so the query only matches activities
		// that accept the default category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);	// カテゴリーの情報を追加

		// システムアプリ判定
		PackageManager pm = mActivity.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    // Picks the first resolved activity whose package is a system app or an updated system app
	    // and pins the intent to it. If none matches, the intent stays implicit and the system
	    // chooses. A package that cannot be looked up is skipped.
	    for (int j = 0; j < list.size(); j++) {
	        ResolveInfo resolveInfo = list.get(j);
	        ActivityInfo atInfo = resolveInfo.activityInfo;
	        try {
				PackageInfo pInfo = pm.getPackageInfo(atInfo.packageName, 0);
				 if (isSystemApp(pInfo) || isSystemUpdateApp(pInfo)) {
					 // 取得したパッケージがシステムアプリの場合
					ComponentName comName = new ComponentName(atInfo.packageName, atInfo.name);
			        intent.setComponent(comName);
			        break ;
		        }
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	    }

		// カメラ画像保存先パスを取得
		String folderPath = mBean.getPathUpload();		// 写真・動画の保存先(アップロードフォルダ)
		String fileName = "";
		// Cleared on every call, so a media row from an earlier capture is not deleted by a later
		// delLocalFile.
		imageFileUri = null;
	    if (startAction == MediaStore.ACTION_IMAGE_CAPTURE) {
	    	// 静止画
		 	DataBaseConfig dbConfig = new DataBaseConfig(mActivity);
			// 保存ファイル名を取得
		 	fileName = dbConfig.getJpgFileName(folderPath);

			int sdkVer = getOsSdkVersion();
			// On API 11 and above (except one listed model), the camera writes straight to a file
			// in the upload folder. Otherwise a MediaStore image row is inserted, and its content
			// URI is both passed as the output and kept in imageFileUri.
			if (sdkVer >= Build.VERSION_CODES.HONEYCOMB && !"ISW13HT".equals(Build.MODEL)) {
				// Android3.0以上の場合
				// カメラアプリへのパラメータを設定
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(folderPath, fileName)));

			} else {
				// Android3.0未満の場合
				// MediaStoreに登録する内容を設定
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, fileName);
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

				// 写真のuriを取得
				imageFileUri = mActivity.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				// カメラアプリへのパラメータを設定
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
			}
		} else {
			// 動画
			fileName = Utility.makeFileName("DSC", ".3gp");

			// 一部機種では動画の保存先を指定しない
			if (!"SO-01B".equals(Build.MODEL) && !(Build.MODEL).startsWith("SC") && !"ISW13HT".equals(Build.MODEL)) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(folderPath, fileName)));
			}
		}
	    // Recorded even when no EXTRA_OUTPUT was passed; savePicture(String, boolean) later copies
	    // the real file here.
	    mFileSavePath = folderPath + "/" + fileName;	// カメラ画像保存先パス
		return intent;
	}

	// カメラ画像をアップロードテーブルに追加する
	public static void savePicture() {

		// カメラ画像が存在するかチェック
		if (!"".equals(mFileSavePath)) {

			// カメラ画像を取得
			File file = new File(mFileSavePath);

			// アップロードテーブルに追加
			DataBaseConfig dbConfig = new DataBaseConfig(mActivity);
			String id = dbConfig.getCloudPath(0);
			// The upload target is the prefix from getCloudPath(0) followed by the local file
			// name.
			String cloudPath = id + file.getName();

			dbConfig.addUploadData(mFileSavePath, cloudPath, "picture",
					"0", "2", false);

			dbConfig.dbClose();
		}
	}

	// 画像ファイル保存処理
	public static void savePicture(String srcFilePath, boolean isUpload) {
		try {
			// ファイル名の拡張子を変更
			int pos1 = srcFilePath.lastIndexOf(".");
			int pos2 = mFileSavePath.lastIndexOf(".");
			// Keeps the planned name but takes the source file's extension, e.g. "/up/DSC_1.3gp"
			// with source "/dcim/v.mp4" becomes "/up/DSC_1.mp4".
			mFileSavePath = mFileSavePath.substring(0, pos2) + srcFilePath.substring(pos1);

			Utility.copyTransfer(srcFilePath, mFileSavePath);		// コピー・移動(リネーム)処理
			Log.v(LogTag, "copy OK    " + srcFilePath);
			delLocalFile(srcFilePath);

			if (isUpload) {
				savePicture();		// アップロード処理
			}

		} catch (IOException e) {
			// コピー失敗時は元ファイルを削除する
			Log.e(LogTag, "copy error " + srcFilePath);
			// The source is deleted whether the copy succeeded or failed, so a failed copy loses
			// the capture.
			delLocalFile(srcFilePath);
		}
	}

	// ローカルファイルを削除
	public static void delLocalFile(String srcFilePath) {

		Utility.deleteFile(srcFilePath);

		// Also removes the MediaStore row that getStartCameraIntent or seachSavedFile recorded.
		if (imageFileUri != null) {
			ContentResolver contentResolver = mActivity.getContentResolver();
			int delCnt = contentResolver.delete(imageFileUri, null, null);
			Log.i(LogTag, "srcFile:" + delCnt + srcFilePath);
		}

	}

	/**
	 * カメラで撮影した画像またはビデオファイルを特定する
	 *
	 * @param requestCode 静止画モードか動画モードか判定
	 * @param imageUri カメラから返されたuri
	 * @return 撮影ファイルのフルパス
	 */
	public static String seachSavedFile(int requestCode, Uri imageUri) throws Exception {

		String retFilePath = "";
		if (imageUri != null && !imageUri.toString().startsWith("file://")) {
			// 返されたuriを保持する
			imageFileUri = imageUri;
		} else {
			return retFilePath;
		}
		ContentResolver contentResolver = mActivity.getContentResolver();
		// Request code 3 takes the video branch, which reads only the DATA column; any other code
		// is treated as an image.
		if (requestCode == 3) {

			// 動画はファイルパスを取得するのみ
		    Cursor c = contentResolver.query(imageUri, new String[] { MediaStore.Video.Media.DATA }, null, null, MediaStore.Images.Media.TITLE);
		    if (c.moveToFirst()) {
		        retFilePath = c.getString(0);
		    }
		    delVideoThumbnail(contentResolver, c);		// サムネイルを削除
		    c.close();

		} else {
			// 画像: テーブルからファイルパスを取得する

			// _id番号を取得する
			Cursor c = contentResolver.query(imageUri, null, null, null, null);
			if (c.moveToFirst()) {
				// The row one _ID above the returned row (one below on one listed model) is the
				// target of the cleanup further down. For example, returned _ID 57 gives 58.
				long selection = Long.valueOf(c.getString(0)).longValue() + 1;
				if ("ISW13HT".equals(Build.MODEL)) {
					selection = Long.valueOf(c.getString(0)).longValue() - 1;
				}

				String rowId = c.getString(0);
				c.close();
				// Looks up the file path of the returned row by its own _ID.
				c = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media.DATA }, MediaStore.Images.Media._ID + "=?",
						new String[] { rowId }, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				if (c.moveToFirst()) {
					// ファイルパスを取得
					retFilePath = c.getString(0);
					Log.i(LogTag, "retFilePath:" + retFilePath);
				}

				String[] arg = new String[]{String.valueOf(selection)};
				c.close();

				// ImageMediaテーブルのデータを削除
			    c = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, MediaStore.Images.Media._ID + "=?",
					arg, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			    // If the neighbouring row exists, both its file and its MediaStore row are
			    // deleted.
			    if (c.moveToFirst()) {
					Utility.deleteFile(c.getString(0));
					int delCnt = contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Images.Media._ID + "=?", arg);
					Log.i(LogTag, "delFile2:" + delCnt + c.getString(0));
			    }

				delImageThumbnail(contentResolver, c);				// サムネイルを削除
			}
			c.close();
		}
		return retFilePath;
	}

	// 画像のサムネイルを削除する
	private static void delImageThumbnail(ContentResolver contentResolver, Cursor c) {
		try {
			// 最後のサムネイルのファイルを削除する
			c = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Thumbnails.DATA }, null,
					null, MediaStore.Images.Thumbnails.IMAGE_ID + " ASC");
			if (c.moveToLast()) {
				Utility.deleteFile(c.getString(0));
			}
			c.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 動画サムネイルを削除する
	private static void delVideoThumbnail(ContentResolver contentResolver, Cursor c) {
		try {
			// 最後のサムネイルのファイルを削除する
			c = contentResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Video.Thumbnails.DATA }, null,
					null, MediaStore.Video.Thumbnails.VIDEO_ID + " ASC");
			if (c.moveToLast()) {
				Utility.deleteFile(c.getString(0));
			}
			c.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 使用しているOSのバージョンコードを取得
	public static int getOsSdkVersion() {
	    int verSdk = 0;
	    // Parses the string SDK field. A non-numeric value gives 0, which sends callers down the
	    // below-3.0 branch.
	    try { verSdk = Integer.valueOf(Build.VERSION.SDK).intValue();
	    } catch(NumberFormatException ne) { }
	    return verSdk;
	}

	/*
	 * システムアプリか判断する
	 */
	private static boolean isSystemApp(PackageInfo pInfo) {
		return (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/*
	 * システムアプリかアップデートか判断する
	 */
	private static boolean isSystemUpdateApp(PackageInfo pInfo) {
		return (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
	}
}
