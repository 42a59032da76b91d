/*
 * Draws a year-and-month banner: the month image is the background, with four year-digit images
 * and a trailing image from the year table on top, starting at a fixed offset. Measuring always
 * uses the first month image's size. Every draw decodes the images from resources again. The text
 * fields and index are only stored and returned.
 */
package asia.proxure.keepdatatab.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.co.zalrotia.R;

/**
 * 年月を表示するカスタムView
 *
 */
public class CalYearMonthView extends ImageView
{

	private String subText = null;
	private String mainText = null;

	private int index;
	
	private int year = 2010;
	/**
	 * setMonth stores the value unchanged, so callers pass 0 for the first table entry; a value
	 * outside 0..11 would index past monthTable in onDraw.
	 */
	private int month = 1;		// monthTable の添字（0～11）
	
	// 年の各桁のY軸の位置
	private static final int Y_TOP = 10;
	// 年の各桁のX軸の開始位置
	private static final int Y_LEFT = 20;
	// 年の各桁の左右の間隔
	private static final int Y_WIDTH = 12;
	
	// 各桁の年を表示するリソース
	private static final int[] yearTable = {
		R.drawable.cal_year_00, R.drawable.cal_year_01, R.drawable.cal_year_02, R.drawable.cal_year_03, R.drawable.cal_year_04,
		R.drawable.cal_year_05, R.drawable.cal_year_06, R.drawable.cal_year_07, R.drawable.cal_year_08, R.drawable.cal_year_09,
		R.drawable.cal_year_11
	};
	// 月を表示するリソース
	private static final int[] monthTable = {
		R.drawable.cal_month_01, R.drawable.cal_month_02, R.drawable.cal_month_03, R.drawable.cal_month_04,
		R.drawable.cal_month_05, R.drawable.cal_month_06, R.drawable.cal_month_07, R.drawable.cal_month_08,
		R.drawable.cal_month_09, R.drawable.cal_month_10, R.drawable.cal_month_11, R.drawable.cal_month_12
	};
	
	public CalYearMonthView(Context con) {
		super(con);
	}
	
	public CalYearMonthView(Context con, AttributeSet attr) {
		super(con, attr);
		initAttribute(attr);
	}
	
	private void initAttribute(AttributeSet attr) {

		mainText = attr.getAttributeValue(null, "mainText");	// メインテキスト
		
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		// 表示する月に関係無く幅と高さは１月の画像と同じなので
		// 仮に１月のサイズで幅と高さを設定
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), monthTable[0]);
		// The measure specs are ignored, so the parent's constraints never change this view's
		// size.
		setMeasuredDimension(bmp.getWidth(), bmp.getHeight());
		// This bitmap is needed only for its size, so it is recycled at once.
		bmp.recycle();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Resources r = getResources();
		
		// 月の表示
		Bitmap bmp = BitmapFactory.decodeResource(r, monthTable[month]);
		canvas.drawBitmap(bmp, 0, 0, null);
		
		// 年の各桁を表示
		Bitmap bmp1 = BitmapFactory.decodeResource(r, yearTable[year / 1000]);
		// Each place value of year indexes yearTable by its digit: for 2010 the thousands,
		// hundreds, tens and units lookups give 2, 0, 1 and 0. A four-digit year keeps every index
		// in 0..9.
		Bitmap bmp2 = BitmapFactory.decodeResource(r, yearTable[(year % 1000) / 100]);
		Bitmap bmp3 = BitmapFactory.decodeResource(r, yearTable[(year % 100) / 10]);
		Bitmap bmp4 = BitmapFactory.decodeResource(r, yearTable[year % 10]);
		// This image is drawn after the units digit.
		Bitmap bmp5 = BitmapFactory.decodeResource(r, R.drawable.cal_year_11);

		// Every digit is spaced by the thousands image's width: with a width of 12 and Y_LEFT 20,
		// the digits land at x 20, 32, 44 and 56 and the trailing image at 68.
		int width = bmp1.getWidth();
		// 千の位を表示
		canvas.drawBitmap(bmp1, Y_LEFT, Y_TOP, null);
		// 百の位を表示
		canvas.drawBitmap(bmp2, Y_LEFT + width, Y_TOP, null);
		// 十の位を表示
		canvas.drawBitmap(bmp3, Y_LEFT + width * 2, Y_TOP, null);
		// １の位を表示
		canvas.drawBitmap(bmp4, Y_LEFT + width * 3, Y_TOP, null);
		// 「年」のイメージを表示
		canvas.drawBitmap(bmp5, Y_LEFT + width * 4, Y_TOP, null);
	}
	
	/**
	 * mainText, subText and index are stored and returned only; drawing uses none of them.
	 */
	public String getMainText() {
		return mainText;
	}
	
	public void setMainText(String str) {
		mainText = str;
	}
	
	public void setSubText(String str) {
		subText = str;
	}
	
	public String getSubText() {
		return subText;
	}
	
	public void setYear(int i) {
		// Neither setYear nor setMonth requests a redraw, so the new value shows on the next draw.
		year = i;
	}
	
	public int getYear() {
		return year;
	}
	
	public void setMonth(int i) {
		month = i;
	}
	
	public int getMonth() {
		return month;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int i) {
		index = i;
	}

}
