package asia.proxure.keepdatatab.memo;

import android.content.Context;
import android.util.AttributeSet;

import asia.proxure.keepdatatab.BaseDetectableKeyboardLayout;

/**
 * The memo screen's name (bindermemoview) for BaseDetectableKeyboardLayout: the same keyboard
 * detection and the same KeyboardListener.
 */
public class DetectableKeyboardEventLayout extends BaseDetectableKeyboardLayout {

	public DetectableKeyboardEventLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
