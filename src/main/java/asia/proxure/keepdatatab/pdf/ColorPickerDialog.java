/*
 * A dialog for picking a pen colour from a hue ring and a stroke width from a slider, reporting
 * both to the caller's OnColorChangedListener. Dragging on the ring sets the centre swatch and,
 * through an internal touch listener, the colour of the stroke preview. A touch that starts and
 * ends inside the centre circle confirms the choice. The dialog then reports the colour with the
 * slider progress plus one as the width, and dismisses itself. setOnlyShowColor must be called
 * before the dialog is first shown, because onCreate reads it.
 */
package asia.proxure.keepdatatab.pdf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import asia.proxure.keepdatatab.util.AppCommon;
import asia.proxure.keepdatatab.util.Log;

public class ColorPickerDialog extends Dialog
{
    /**
     * When true, onCreate hides the width preview and the slider.
     */
    private boolean isOnlyShowColor = false;
    private OnColorChangedListener mListener;
    private int mInitColor;
    private int mInitStrokeWidth;
    private StrokeWidthSample imgstroke;
    private SeekBar seekbar;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initColor,int initStrokWidth)
    {
        super(context);
        Log.d("BizCube", "ColorPickerDialog:");
        mListener = listener;
        mInitColor = initColor;
        // The incoming width is halved for display. For example, 10 becomes 5, while 0 or 1 become
        // 1.
        mInitStrokeWidth = Math.max(1, initStrokWidth / 2);

        // A tap outside cancels the dialog without calling the listener.
        this.setCanceledOnTouchOutside(true);
    }

    public void setOnlyShowColor(boolean isOnlyShowColor){
        this.isOnlyShowColor = isOnlyShowColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Wraps the caller's listener. The width argument is ignored, since the picker passes 0,
        // and the slider value is used instead.
        OnColorChangedListener listener = new OnColorChangedListener()
        {
            public void colorChanged(int color,int width)
            {
                mListener.colorChanged(color,seekbar.getProgress() + 1);
                dismiss();
            }
        };

        // Keeps the preview line's colour in step with the swatch while dragging.
        OnColorChangedOnTouchListener touchListener = new OnColorChangedOnTouchListener()
        {
            public void colorChanged(int color)
            {
                imgstroke.setColor(color);
            }
        };

        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10, 10, 10, 10);

        ColorPickerView picker = new ColorPickerView(getContext(), listener, touchListener, mInitColor);
        layout.addView(picker);

        imgstroke = new StrokeWidthSample(getContext(),mInitColor);
        imgstroke.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imgstroke.setWidth(mInitStrokeWidth);
        layout.addView(imgstroke);

        seekbar = new SeekBar(getContext());
        seekbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        seekbar.setPadding(5, 0 ,5, 5);
        layout.addView(seekbar);

        // The maximum is at least 19, so widths 1 to 20 are always reachable. An initial width of
        // 50 halves to 25 and gives a maximum of 24 with progress 24.
        seekbar.setMax(Math.max(mInitStrokeWidth - 1, 19));
        // Progress stores width minus one because each reader adds one back, so progress 0 means
        // width 1.
        seekbar.setProgress(mInitStrokeWidth - 1);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                imgstroke.setWidth(progress + 1);

            }
        });


        // Hidden views still exist, so confirming still reads the slider's progress.
        if(isOnlyShowColor){
            imgstroke.setVisibility(View.GONE);
            seekbar.setVisibility(View.GONE);
        }

        setContentView(layout);
    }

    public interface OnColorChangedListener
    {
        void colorChanged(int color,int width);
    }

    private interface OnColorChangedOnTouchListener
    {
        void colorChanged(int color);
    }

    /**
     * Hue ring with a centre swatch circle; reports drags to the touch listener and centre taps to
     * the confirm listener.
     */
    private class ColorPickerView extends View
    {
        private static final float PI = 3.1415925F;

        private Paint mPaint;
        private Paint mCenterPaint;
        private final int[] mColors;
        private OnColorChangedListener mListener;
        private OnColorChangedOnTouchListener mTouchListener;

        /**
         * Sizes are in density-independent units and are scaled in the constructor. At density 2
         * they become 84, 272 and 272 pixels.
         */
        private int center_radius = 42;
        private int center_x = 136;
        private int center_y = 136;

        private boolean mTrackingCenter;
        private boolean mHighlightCenter;

        ColorPickerView(Context c, OnColorChangedListener listener, OnColorChangedOnTouchListener touchListener, int color)
        {
            super(c);
            mListener = listener;
            mTouchListener = touchListener;

            // The first and last stops match, so the sweep has no seam where it wraps.
            mColors = new int[]{ 0xFFFFFFFF, 0xFFFF00FF, 0xFF0000FF,
                    0xFF00FFFF, 0xFF00FF00,
                    0xFFFFFF00, 0xFFFF0000, 0xFF000000, 0xFFFFFFFF };
            // The gradient is centred on the origin because onDraw translates the canvas to the
            // view centre first.
            Shader s = new SweepGradient(0, 0, mColors, null);

            center_radius = (int)(center_radius * AppCommon.getTerminalDensity());
            center_x = (int)(center_x * AppCommon.getTerminalDensity());
            center_y = (int)(center_y * AppCommon.getTerminalDensity());

            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setShader(s);
            mPaint.setStyle(Paint.Style.STROKE);
            // The ring is as thick as the swatch radius.
            mPaint.setStrokeWidth(center_radius);

            mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCenterPaint.setColor(color);
            // This stroke width only offsets the halo ring from the swatch edge.
            mCenterPaint.setStrokeWidth(5);

        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // The radius is for the ring's centre line, so its outer edge meets the view bounds.
            // At density 1, 136 minus 21 gives 115, and the ring spans 94 to 136.
            float r = center_x - mPaint.getStrokeWidth()*0.5f;

            canvas.translate(center_x, center_y);

            canvas.drawOval(new RectF(-r, -r, r, r), mPaint);

            canvas.drawCircle(0, 0, center_radius, mCenterPaint);

            // While a centre touch is in progress, a halo is drawn: opaque while the finger is
            // inside, half transparent once it slides out.
            if (mTrackingCenter)
            {
                int c = mCenterPaint.getColor();
                mCenterPaint.setStyle(Paint.Style.STROKE);

                if (mHighlightCenter)
                {
                    mCenterPaint.setAlpha(0xFF);
                }
                else
                {
                    mCenterPaint.setAlpha(0x80);
                }
                canvas.drawCircle(0, 0, center_radius + mCenterPaint.getStrokeWidth(), mCenterPaint);

                mCenterPaint.setStyle(Paint.Style.FILL);
                // Resetting the saved colour also restores the alpha that the halo changed, and
                // FILL is put back for the next swatch draw.
                mCenterPaint.setColor(c);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // The view is fixed at the ring's diameter and ignores the parent's constraints.
            setMeasuredDimension(center_x * 2, center_y * 2);
        }

        /**
         * Rounded linear blend. With s 0, d 255 and p 0.5 it gives 0 plus round(127.5), which is
         * 128.
         */
        private int ave(int s, int d, float p)
        {
            return s + Math.round(p * (d - s));
        }

        /**
         * Maps unit onto the stop segments. With 9 stops, 0.3 gives p 2.4, so the colour is 40% of
         * the way from stop 2 to stop 3, channel by channel.
         */
        private int interpColor(int colors[], float unit)
        {
            if (unit <= 0)
            {
                return colors[0];
            }
            if (unit >= 1)
            {
                return colors[colors.length - 1];
            }

            float p = unit * (colors.length - 1);
            int i = (int)p;
            p -= i;

            int c0 = colors[i];
            int c1 = colors[i+1];
            int a = ave(Color.alpha(c0), Color.alpha(c1), p);
            int r = ave(Color.red(c0), Color.red(c1), p);
            int g = ave(Color.green(c0), Color.green(c1), p);
            int b = ave(Color.blue(c0), Color.blue(c1), p);

            return Color.argb(a, r, g, b);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Coordinates are taken relative to the ring centre, matching the translated drawing.
            float x = event.getX() - center_x;
            float y = event.getY() - center_y;
            boolean inCenter = Math.sqrt(x*x + y*y) <= center_radius;

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // A press outside the centre has no break, so it falls into the move case and
                    // picks a colour at once.
                    mTrackingCenter = inCenter;
                    if (inCenter)
                    {
                        mHighlightCenter = true;
                        invalidate();
                        break;
                    }
                case MotionEvent.ACTION_MOVE:
                    if (mTrackingCenter)
                    {
                        if (mHighlightCenter != inCenter)
                        {
                            mHighlightCenter = inCenter;
                            invalidate();
                        }
                    }
                    else
                    {
                        // Screen y grows downward, so a touch straight above the centre gives an
                        // angle of -PI/2, a unit of -0.25 and then 0.75.
                        float angle = (float)Math.atan2(y, x);
                        // need to turn angle [-PI ... PI] into unit [0....1]
                        float unit = angle/(2*PI);
                        if (unit < 0)
                        {
                            unit += 1;
                        }
                        mCenterPaint.setColor(interpColor(mColors, unit));
                        mTouchListener.colorChanged(mCenterPaint.getColor());

                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mTrackingCenter)
                    {
                        // The press must have started in the centre and must end there. Width 0 is
                        // replaced by the dialog's wrapper.
                        if (inCenter)
                        {
                            mListener.colorChanged(mCenterPaint.getColor(),0);
                        }
                        mTrackingCenter = false;    // so we draw w/o halo
                        invalidate();
                    }
                    break;
            }
            // Consuming every event keeps the move and up events coming to this view.
            return true;
        }
    }

    /**
     * Preview line drawn in the current colour and width, with the width number centred over it.
     */
    private class StrokeWidthSample extends View
    {
        /**
         * Margin kept at each end of the line.
         */
        private int PADDIING = 10;
        private Paint paint;
        private Paint painttext;
        private int width = 1;
        private int measure_w = 136;
        private Paint.FontMetrics fontmetrics;

        public StrokeWidthSample(Context context, int color)
        {
            super(context);
            paint = new Paint();
            paint.setDither(true);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(color);

            painttext = new Paint();
            painttext.setDither(true);
            painttext.setAntiAlias(true);
            painttext.setStyle(Paint.Style.STROKE);
            painttext.setColor(Color.WHITE);
            painttext.setAlpha(0xFF);
            painttext.setStrokeWidth(1);
            painttext.setTextSize(16);

            measure_w = (int)(measure_w * AppCommon.getTerminalDensity());

            fontmetrics = painttext.getFontMetrics();
        }

        public void setColor(int color)
        {
            paint.setColor(color);
            invalidate();
        }

        public void setWidth(int width)
        {
            paint.setStrokeWidth(width);
            this.width = width;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // Ends are inset by the padding plus half the width so the round caps stay inside.
            // Width 10 starts the line at x 15.
            canvas.drawLine(PADDIING+(width/2), this.getHeight()/2, this.getWidth()-(PADDIING+width/2), this.getHeight()/2, paint);
            float sx = (this.getWidth() - painttext.measureText(String.valueOf(width))) / 2;
            // top is negative in font metrics. Adding its magnitude back places the baseline so
            // the text box is vertically centred.
            float sy = (this.getHeight() - Math.abs(fontmetrics.top) - Math.abs(fontmetrics.bottom))/2 + Math.abs(fontmetrics.top);

            canvas.drawText(String.valueOf(width), sx, sy, painttext);
            super.onDraw(canvas);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // The height grows with the width past 20. Width 30 gives 50 pixels, and anything up
            // to 20 gives 40.
            setMeasuredDimension(measure_w * 2, Math.max(20, width) + (PADDIING * 2));
        }
    }
}
