package asia.proxure.keepdatatab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout that tells its listener when the soft keyboard is shown or hidden. The window is
 * resized for the keyboard (adjustResize), so a height change of more than KEYBOARD_MIN_DP at an
 * unchanged width is the keyboard opening or closing.
 */
public class BaseDetectableKeyboardLayout extends LinearLayout {

	/** Smaller height changes are not taken for the keyboard. */
	private static final int KEYBOARD_MIN_DP = 100;

	private KeyboardListener mListener = null;

	public interface KeyboardListener {
		public void onKeyboardShown();

		public void onKeyboardHidden();
	}

	public BaseDetectableKeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeyboardListener(KeyboardListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout (old height 0) and a rotation (width changed) are not the keyboard.
		if (mListener == null || oldh == 0 || w != oldw) {
			return;
		}
		int minHeight = (int) (KEYBOARD_MIN_DP * getResources().getDisplayMetrics().density);
		if (oldh - h > minHeight) {
			mListener.onKeyboardShown();
		} else if (h - oldh > minHeight) {
			mListener.onKeyboardHidden();
		}
	}
}
