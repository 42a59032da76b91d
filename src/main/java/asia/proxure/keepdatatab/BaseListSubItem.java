/*
 * List-row container that does not show itself as pressed while its parent view is already
 * pressed.
 */
package asia.proxure.keepdatatab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * リストアイテム枠基底クラス
 * 
 */
public class BaseListSubItem extends LinearLayout {
	
	public BaseListSubItem(Context context) {
        super(context);
    }

    public BaseListSubItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseListSubItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPressed(boolean pressed) {
    	
        // A press on a pressed parent is ignored so the whole row and this item are not
        // highlighted together; releases (false) always pass through.
        if (pressed && (getParent() instanceof View) && ((View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }
}
