/*
 * TabWidget whose tabs stack vertically, set in every constructor, with children lacking layout
 * params stretched to the full width and sharing the height equally by weight.
 */
package asia.proxure.keepdatatab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabWidget;

public class BaseSideTabWidget extends TabWidget {

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public BaseSideTabWidget(Context context) {
		super(context);
		// Each constructor sets vertical orientation so the widget works whether it is built in
		// code or inflated from XML.
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	public BaseSideTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 * @param defStyle スタイル
	 */
	public BaseSideTabWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(LinearLayout.VERTICAL);
	}
	
	@Override
	public void addView(View child) {
		
		// Only children with no layout params get width FILL_PARENT, height 0 and weight 1, so n
		// such tabs each take 1/n of the height, e.g. a quarter each for four; children that
		// already have params keep them.
		if (child.getLayoutParams() == null) {
			LayoutParams params = new LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 0, 1f);
			params.setMargins(0, 0, 0, 0);
			child.setLayoutParams(params);
		} 
		
		super.addView(child);
	}
	
}
