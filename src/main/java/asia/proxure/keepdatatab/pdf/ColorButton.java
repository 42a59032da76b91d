package asia.proxure.keepdatatab.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that shows a colour of the PDF editor (pen, text or background) as a swatch over its
 * face; a click opens ColorPickerDialog in the screens that use it.
 */
public class ColorButton extends Button {

	private final Paint mPaint = new Paint();

	public ColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.BLACK);
	}

	/**
	 * @param color ARGB colour shown from now on
	 */
	public void setColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The swatch fills the face inside the background's padding.
		canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom(), mPaint);
	}
}
