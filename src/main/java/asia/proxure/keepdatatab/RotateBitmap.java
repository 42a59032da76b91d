/*
 * Holds the bitmap being shown, which may be replaced or null, and reports its size, giving 0 by 0
 * while none is set.
 */
package asia.proxure.keepdatatab;

import android.graphics.Bitmap;

/**
 * 表示中ビットマップの保持クラス
 */
public class RotateBitmap {

	private Bitmap mBitmap;

	public RotateBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	/**
	 * 0 while no bitmap is set.
	 */
	public int getWidth() {
		return mBitmap == null ? 0 : mBitmap.getWidth();
	}

	public int getHeight() {
		return mBitmap == null ? 0 : mBitmap.getHeight();
	}
}
