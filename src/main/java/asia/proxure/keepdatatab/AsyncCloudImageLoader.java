package asia.proxure.keepdatatab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;

import asia.proxure.keepdatatab.util.FileTypeAnalyzer;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommLogStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AsyncCloudImageLoader extends AsyncImageLoader {
	/**
	 * Static, so the width from the latest constructor applies to every instance and to the static
	 * loaders.
	 */
	static protected int thimnaWidth = 80;

	public AsyncCloudImageLoader(Context ctx,final int _thimnaWidth) {
		super(ctx);
		thimnaWidth = _thimnaWidth;
	}

	// フォルダ系データ用のロード
	public void loadAllData(List<PictureFolderStatus> items) {
		// Works on a copy, so the caller can change its list while the thread runs.
		final List<PictureFolderStatus> tempItems = new ArrayList<PictureFolderStatus>();
		tempItems.addAll(items);
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i=0;i < tempItems.size();i++) {
					if (FileTypeAnalyzer.isMakeThumbnail(tempItems.get(i).getName())) {
						String imageUrl;
						Drawable drawable;
						// The cache and callback key is the full path for local items and the
						// folder id for remote ones.
						if (tempItems.get(i).isLocal()) {
							// Folderは利用しないのでFullPathを入れておく
							imageUrl = tempItems.get(i).getFullPath();
							drawable = loadImageFromPath(imageUrl);
						} else {
							imageUrl = tempItems.get(i).getFolderId();
							drawable = loadImageFromUrl(imageUrl);
						}
						// A null result is cached too, so loadDrawable returns null for it instead
						// of loading again.
						imageCache.put(imageUrl, drawable);

						MessageItem msgItem = new MessageItem();
						msgItem.setDrawable(drawable);
						msgItem.setImageUrl(imageUrl);
						
						if (handler != null) {
							Message message = handler.obtainMessage(0, msgItem);
							handler.sendMessage(message);
						}
					}
					// Halt is checked after each item, so the current item always finishes first.
					if (halt_ == true) {
						Log.et("BizCube","Thread Halt!!");
						break;
					}
				}
			}
		});
		th.start();
	}
	// 投稿データ用のロード
	public void loadAllDataIg(final List<CommLogStatus> items) {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				for(int i=0;i<items.size();i++) {
					if (FileTypeAnalyzer.isMakeThumbnail(items.get(i).getName())) {
						final String imageUrl = items.get(i).getResourceName();
						Drawable drawable = loadImageFromUrl(imageUrl);
						imageCache.put(imageUrl, drawable);
						
						MessageItem msgItem = new MessageItem();
						msgItem.setDrawable(drawable);
						msgItem.setImageUrl(imageUrl);
						
						if (handler != null) {
							Message message = handler.obtainMessage(0, msgItem);
							handler.sendMessage(message);
						}
					}
					if (halt_ == true) {
						Log.et("BizCube","Thread Halt!!");
						break;
					}
				}
			}
		});
		th.start();
	}

	public static Drawable loadImageFromUrl(final String folderId) {
		Drawable drawable = null;
		// Local-folder ids are copied to the temp path, decoded, then the copy is deleted.
		if (folderId.startsWith("/LOCALFOLDER")) {
			// ローカルフォルダの場合
			AppBean bean = OfflineService.getBean();
			String newPath = bean.getPathTemp() + folderId;
			OfflineService.downLocalFile(folderId,newPath);
			drawable = loadImageFromPath(newPath);
			// 一時ファイルの削除
			new File(newPath).delete();
		} else {
			// サムネイル取得
			final CommCoreSubUser commSubUser = new CommCoreSubUser(context);
			byte[] resp = commSubUser.GetThumbnail(folderId,"",thimnaWidth,thimnaWidth);
			if (resp == null) {
				Log.et("BizCube","Thumbnail get error");
			} else {
				Bitmap bmp = BitmapFactory.decodeByteArray(resp, 0, resp.length);
				if (bmp != null) {
					// Only images taller than thimnaWidth are scaled, to that height with aspect
					// kept; with 80, 200x160 becomes 100x80.
					if (bmp.getHeight() > thimnaWidth) {
						bmp = Bitmap.createScaledBitmap(bmp, thimnaWidth * bmp.getWidth()/bmp.getHeight() , thimnaWidth, true);
					}
					drawable = new BitmapDrawable(bmp);
				}
			}
		}
		return drawable;
	}
	
	private static Drawable loadImageFromPath(String path) {
		BitmapFactory.Options bmOp = new BitmapFactory.Options();
		// ディザ有効
		bmOp.inDither = true;
		// 読み込むサイズの縮小率
		bmOp.inSampleSize = 1;
		// サイズのみ取得
		bmOp.inJustDecodeBounds = true;
		// This pass reads only the size to pick inSampleSize; with 80, 1600x1200 gives 20, which
		// BitmapFactory rounds down to 16, decoding about 100x75.
		BitmapFactory.decodeFile(path, bmOp);

		int biggerSide;
		if (bmOp.outHeight < bmOp.outWidth) {
			biggerSide = bmOp.outWidth;
		} else {
			biggerSide = bmOp.outHeight;
		}
		
		bmOp.inSampleSize = biggerSide / thimnaWidth;
		bmOp.inJustDecodeBounds = false;
		Bitmap bmp = null;
		try {
			// Exceptions are printed and give a null result.
			bmp = BitmapFactory.decodeFile(path, bmOp);
			if (bmp != null) {
				// 長辺をthimnaWidthに合わせて縮小
				int width;
				if (bmp.getWidth() > bmp.getHeight()) {
					width = bmp.getWidth();
				} else {
					width = bmp.getHeight();
				}
				// The long side becomes thimnaWidth, e.g. 100x75 becomes 80x60.
				int newW = bmp.getWidth() * thimnaWidth / width;
				int newH = bmp.getHeight() * thimnaWidth / width;
				bmp = Bitmap.createScaledBitmap(bmp, newW, newH, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (bmp == null) ? null : new BitmapDrawable(bmp);
	}

}
