/*
 * Draws one calendar day cell as a picture: a day-number image picked by kind and day, with an
 * optional cursor and morning/afternoon event marks laid over it. The setters for year, month,
 * day, index and kind, and onSizeChanged, each try to decode the bitmaps once year, month, day,
 * width, height and kind have all left their -1 start value and no base bitmap exists yet. onDraw
 * then decodes them again on every pass, so it always uses the current day, kind and matrix. A
 * matrix given to setChangeSizeMatrix rescales all four bitmaps, and AppCommon.PROVIDE_CODE
 * decides where the overlays sit.
 */
package asia.proxure.keepdatatab.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import asia.proxure.keepdatatab.util.AppCommon;

import jp.co.zalrotia.R;

public class CalDateView extends ImageView {
	
	// カレンダーの日付の種類
	/** 通常 */
	public static final int KIND_NORMAL = 0;
	/** 土曜日 */
	public static final int KIND_SATURDAY = 1;
	/** 休日 */
	public static final int KIND_HOLIDAY = 2;
	/** 本日 */
	public static final int KIND_CURRENT = 3;
	/** その月でない日 */
	public static final int KIND_OTHER = 4;
	
	// 通常日の日付イメージ
	private static final int[] normalTable = {
		R.drawable.c01_weekday, R.drawable.c02_weekday, R.drawable.c03_weekday, R.drawable.c04_weekday,
		R.drawable.c05_weekday, R.drawable.c06_weekday, R.drawable.c07_weekday, R.drawable.c08_weekday,
		R.drawable.c09_weekday, R.drawable.c10_weekday, R.drawable.c11_weekday, R.drawable.c12_weekday,
		R.drawable.c13_weekday, R.drawable.c14_weekday, R.drawable.c15_weekday, R.drawable.c16_weekday,
		R.drawable.c17_weekday, R.drawable.c18_weekday, R.drawable.c19_weekday, R.drawable.c20_weekday,
		R.drawable.c21_weekday, R.drawable.c22_weekday, R.drawable.c23_weekday, R.drawable.c24_weekday,
		R.drawable.c25_weekday, R.drawable.c26_weekday, R.drawable.c27_weekday, R.drawable.c28_weekday,
		R.drawable.c29_weekday, R.drawable.c30_weekday, R.drawable.c31_weekday, };
	// 土曜日の日付イメージ
	private static final int[] saturdayTable = {
		R.drawable.c01_suturday, R.drawable.c02_suturday, R.drawable.c03_suturday, R.drawable.c04_suturday,
		R.drawable.c05_suturday, R.drawable.c06_suturday, R.drawable.c07_suturday, R.drawable.c08_suturday,
		R.drawable.c09_suturday, R.drawable.c10_suturday, R.drawable.c11_suturday, R.drawable.c12_suturday,
		R.drawable.c13_suturday, R.drawable.c14_suturday, R.drawable.c15_suturday, R.drawable.c16_suturday,
		R.drawable.c17_suturday, R.drawable.c18_suturday, R.drawable.c19_suturday, R.drawable.c20_suturday,
		R.drawable.c21_suturday, R.drawable.c22_suturday, R.drawable.c23_suturday, R.drawable.c24_suturday,
		R.drawable.c25_suturday, R.drawable.c26_suturday, R.drawable.c27_suturday, R.drawable.c28_suturday,
		R.drawable.c29_suturday, R.drawable.c30_suturday, R.drawable.c31_suturday, };
	// 休日の日付イメージ
	private static final int[] holidayTable = {
		R.drawable.c01_sunday, R.drawable.c02_sunday, R.drawable.c03_sunday, R.drawable.c04_sunday,
		R.drawable.c05_sunday, R.drawable.c06_sunday, R.drawable.c07_sunday, R.drawable.c08_sunday,
		R.drawable.c09_sunday, R.drawable.c10_sunday, R.drawable.c11_sunday, R.drawable.c12_sunday,
		R.drawable.c13_sunday, R.drawable.c14_sunday, R.drawable.c15_sunday, R.drawable.c16_sunday,
		R.drawable.c17_sunday, R.drawable.c18_sunday, R.drawable.c19_sunday, R.drawable.c20_sunday,
		R.drawable.c21_sunday, R.drawable.c22_sunday, R.drawable.c23_sunday, R.drawable.c24_sunday,
		R.drawable.c25_sunday, R.drawable.c26_sunday, R.drawable.c27_sunday, R.drawable.c28_sunday,
		R.drawable.c29_sunday, R.drawable.c30_sunday, R.drawable.c31_sunday, };
	// 今日の日付のイメージ
	private static final int[] currentTable = {
		R.drawable.c01_today, R.drawable.c02_today, R.drawable.c03_today, R.drawable.c04_today,
		R.drawable.c05_today, R.drawable.c06_today, R.drawable.c07_today, R.drawable.c08_today,
		R.drawable.c09_today, R.drawable.c10_today, R.drawable.c11_today, R.drawable.c12_today,
		R.drawable.c13_today, R.drawable.c14_today, R.drawable.c15_today, R.drawable.c16_today,
		R.drawable.c17_today, R.drawable.c18_today, R.drawable.c19_today, R.drawable.c20_today,
		R.drawable.c21_today, R.drawable.c22_today, R.drawable.c23_today, R.drawable.c24_today,
		R.drawable.c25_today, R.drawable.c26_today, R.drawable.c27_today, R.drawable.c28_today,
		R.drawable.c29_today, R.drawable.c30_today, R.drawable.c31_today, };
	// その月でない日のイメージ
	private static final int[] otherTable = {
		R.drawable.c01_otherday, R.drawable.c02_otherday, R.drawable.c03_otherday, R.drawable.c04_otherday,
		R.drawable.c05_otherday, R.drawable.c06_otherday, R.drawable.c07_otherday, R.drawable.c08_otherday,
		R.drawable.c09_otherday, R.drawable.c10_otherday, R.drawable.c11_otherday, R.drawable.c12_otherday,
		R.drawable.c13_otherday, R.drawable.c14_otherday, R.drawable.c15_otherday, R.drawable.c16_otherday,
		R.drawable.c17_otherday, R.drawable.c18_otherday, R.drawable.c19_otherday, R.drawable.c20_otherday,
		R.drawable.c21_otherday, R.drawable.c22_otherday, R.drawable.c23_otherday, R.drawable.c24_otherday,
		R.drawable.c25_otherday, R.drawable.c26_otherday, R.drawable.c27_otherday, R.drawable.c28_otherday,
		R.drawable.c29_otherday, R.drawable.c30_otherday, R.drawable.c31_otherday, };
	
	/**
	 * Width and height stay -1 until onSizeChanged reports the laid-out size, and isInputCompleted
	 * treats -1 as not yet known.
	 */
	private int width = -1;				// 幅
	private int height = -1;			// 高さ
	
	/**
	 * The text is only stored and returned; drawing never reads it.
	 */
	private String mainText = null;		// テキスト
	
	private int year = -1;				// 年
	private int month = -1;				// 月
	private int day = -1;				// 日
	/**
	 * Unlike the other date fields, index starts at 0 and is not part of the readiness check,
	 * though setting it runs the same check.
	 */
	private int index;					// インデックス
	
	/**
	 * The cursor and event flags only change what onDraw adds. Their setters neither rebuild
	 * bitmaps nor request a redraw, so a visible change waits for the next draw.
	 */
	private boolean active = false;		// カーソルの表示要否
	
	private boolean morning = false;	// 午前イベント
	private boolean afternoon = false;	// 午後イベント
	
	/**
	 * Must be one of the KIND_ constants; any other value makes getBitmapResourceId return 0, and
	 * onDraw then draws nothing.
	 */
	private int kind = -1;				// 日付の種類
	
	/**
	 * Null means the bitmaps are drawn at resource size. It is read each time createBaseBitmap
	 * runs, so a matrix set later applies from the next decode, including the one every onDraw
	 * does.
	 */
	private Matrix changeSizeMatrix = null;	// 拡大縮小用のマトリックス
	
	/**
	 * Every createBaseBitmap call replaces all four bitmaps; a non-null baseBitmap is what
	 * isNeedBitmapCreation treats as already built.
	 */
	private Bitmap baseBitmap;		// 基準となるイメージ
	private Bitmap cursorBitmap;	// カーソルのイメージ
	private Bitmap sceduleMorningBitmap;	// 午前のイベント
	private Bitmap sceduleAfternoonBitmap;	// 午後のイベント
	
	public CalDateView(Context context) {
		super(context);
	}
	
	public CalDateView(Context context, AttributeSet attr) {
		super(context, attr);
		// Only the inflation constructor reads layout attributes; the one-argument constructor
		// leaves mainText null.
		initAttribute(attr);
	}
	
	/**
	 * レイアウトリソースから属性を読み込む
	 * 
	 * @param attr
	 */
	private void initAttribute(AttributeSet attr) {

		// The attribute is read with no namespace, so the layout must write it as a plain mainText
		// attribute; when it is absent the field stays null.
		mainText = attr.getAttributeValue(null, "mainText");	// メインテキスト
		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The size is stored before the readiness check so isInputCompleted can see it; onDraw
		// also uses it to place the overlays.
		width = w;
		height = h;
		
		if (isInputCompleted() == true) {
			if (isNeedBitmapCreation() == true) {
				createBaseBitmap();
			}
		}
		
	}
	
	/**
	 * 基準となるビットマップを生成
	 */
	private void createBaseBitmap() {

		// Zero means day is outside 1..31 or kind is unknown; the bitmaps are then left as they
		// were, possibly null.
		int resId = getBitmapResourceId();
		if (resId == 0) {
			return;
		}
		baseBitmap = BitmapFactory.decodeResource(getResources(), resId);
		// The cursor and event images are fixed resources, the same for every kind.
		cursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cal_cursol);
		
		sceduleMorningBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cal_event_morning);
		sceduleAfternoonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cal_event_afternoon);
		
		// All four bitmaps go through the same matrix with filtering, so the overlays keep their
		// proportion to the base image; for example, a matrix scaling by 0.5 turns a 100x80 image
		// into 50x40.
		if (changeSizeMatrix != null) {
			
			baseBitmap = Bitmap.createBitmap(baseBitmap, 0, 0, baseBitmap.getWidth(), baseBitmap.getHeight(), changeSizeMatrix, true);
			cursorBitmap = Bitmap.createBitmap(cursorBitmap, 0, 0, cursorBitmap.getWidth(), cursorBitmap.getHeight(), changeSizeMatrix, true);

			sceduleMorningBitmap = Bitmap.createBitmap(sceduleMorningBitmap, 0, 0, sceduleMorningBitmap.getWidth(), sceduleMorningBitmap.getHeight(), changeSizeMatrix, true);
			sceduleAfternoonBitmap = Bitmap.createBitmap(sceduleAfternoonBitmap, 0, 0, sceduleAfternoonBitmap.getWidth(), sceduleAfternoonBitmap.getHeight(), changeSizeMatrix, true);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		// Checking the resource id first keeps onDraw from drawing null bitmaps. Decoding on each
		// draw lets a day or kind changed after the first build still show, since the setters
		// rebuild only while baseBitmap is null.
		if (getBitmapResourceId() == 0) {
			return;
		}
		createBaseBitmap();
		
		
		// 基準となるイメージを表示
		canvas.drawBitmap(baseBitmap, 0, 0, null);
		
		// カーソルを表示する場合にはカーソルイメージを表示
		if (active) {
			// Outside ENET the cursor sits in the bottom-right corner: in a 60x60 cell a 20x20
			// cursor is drawn at (40, 40). Under ENET it is drawn at the top-left.
			if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET)
			{
				canvas.drawBitmap(cursorBitmap, width - cursorBitmap.getWidth(), height - cursorBitmap.getHeight(), null);
			} else {
				canvas.drawBitmap(cursorBitmap, 0, 0, null);
			}
		}
		
		// 午前にスケジュールが登録されていればそのイメージ
		if (morning)
		{
			// Outside ENET the morning mark is right-aligned with its bottom edge on the vertical
			// middle: for a height of 60 and a mark 10 high, y is 30 - 10 = 20.
			if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET)
			{
				canvas.drawBitmap(sceduleMorningBitmap, width - sceduleMorningBitmap.getWidth(), (height / 2) - sceduleMorningBitmap.getHeight(), null);
			} else {
				canvas.drawBitmap(sceduleMorningBitmap, 0, 0, null);
			}
		}
		
		// 午後にスケジュールが登録されていればそのイメージ
		if (afternoon)
		{
			// Outside ENET the afternoon mark sits on the right side, starting at the vertical
			// middle (y = 30 for a height of 60).
			if (AppCommon.PROVIDE_CODE != AppCommon.PrivideId.ENET)
			{
				canvas.drawBitmap(sceduleAfternoonBitmap, width - sceduleMorningBitmap.getWidth(), height / 2, null);
			} else {
				canvas.drawBitmap(sceduleAfternoonBitmap, 0, 0, null);
			}
		}
	}
	
	/**
	 * 基準となるビットマップを生成可能か判定する
	 * 
	 * @return 生成可能ならtrue そうでなければfalse
	 */
	private boolean isInputCompleted() {
		// All six values only have to differ from -1, so day 0 passes here, but
		// getBitmapResourceId then returns 0 and nothing is built.
		if (year != -1 && month != -1 && day != -1 && width != -1 && height != -1 && kind != -1) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * ビットマップの生成が必要か判定する
	 * @return ビットマップ生成が必要ならtrue そうでなければfalse
	 */
	private boolean isNeedBitmapCreation() {
		// Only a missing base bitmap counts, so a later change of day or kind does not force a
		// rebuild through the setters.
		if (baseBitmap == null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 基準イメージに対して表示するイメージのリソースIDを取得
	 * 
	 * @return イメージのリソースID
	 */
	private int getBitmapResourceId() {

		int ret = 0;
		
		// The 1..31 check keeps the table index in range; day 15 with KIND_SATURDAY yields
		// saturdayTable[14]. Month length is not checked, so day 31 is accepted for any month.
		if ((0 < day) && (day <= 31))
		{
			switch (kind) {
			case KIND_NORMAL:
				
				ret = normalTable[day - 1];
				
				break;
				
			case KIND_SATURDAY:
				
				ret = saturdayTable[day - 1];
				
				break;
				
			case KIND_HOLIDAY:
				
				ret = holidayTable[day - 1];
				
				break;
				
			case KIND_CURRENT:

				ret = currentTable[day - 1];
				
				break;

			case KIND_OTHER:

				ret = otherTable[day - 1];
				
				break;
			}
		}
		
		// Zero is also returned when day is in range but kind matches no case.
		return ret;
	}
	
	/**
	 * カーソルの表示を設定する
	 * 
	 * @param bln 表示する場合はtrue 表示しない場合はfalse
	 */
	public void setActive(boolean bln) {
		active = bln;
	}
	
	/**
	 * テキストを取得する
	 * 
	 * @return テキスト
	 */
	public String getText() {
		return mainText;
	}
	
	/**
	 * テキストを設定する
	 * 
	 * @param str テキスト
	 */
	public void setText(String str) {
		mainText = str;
	}
	
	/**
	 * 年を取得する
	 * 
	 * @return 年
	 */
	public int getYear() {
		return year;
	}
	
	/**
	 * 年を設定する
	 * 
	 * @param i 年
	 */
	public void setYear(int i) {
		// Each of these setters runs the same gate as onSizeChanged, so the first build happens on
		// whichever of the size change or the last of year, month, day and kind arrives.
		year = i;
		
		if (isInputCompleted() == true) {
			if (isNeedBitmapCreation() == true) {
				createBaseBitmap();
			}
		}
	}
	
	/**
	 * 月を取得する
	 * 
	 * @return 月
	 */
	public int getMonth() {
		return month;
	}
	
	/**
	 * 月を設定する
	 * 
	 * @param i 月
	 */
	public void setMonth(int i) {
		month = i;
		
		if (isInputCompleted() == true) {
			if (isNeedBitmapCreation() == true) {
				createBaseBitmap();
			}
		}
	}
	
	/**
	 * 日を取得する
	 * 
	 * @return 日
	 */
	public int getDay() {
		return day;
	}
	
	/**
	 * 日を設定する
	 * 
	 * @param i 日
	 */
	public void setDay(int i) {
		day = i;
		
		if (isInputCompleted() == true) {
			if (isNeedBitmapCreation() == true) {
				createBaseBitmap();
			}
		}
	}
	
	/**
	 * インデックスを取得する
	 * 
	 * @return インデックス
	 */
	public int getIndex() {
		return index;
	}
	
	/**
	 * インデックスを設定する
	 * 
	 * @param i インデックス
	 */
	public void setIndex(int i) {
		index = i;
		
		if (isInputCompleted() == true) {
			if (isNeedBitmapCreation() == true) {
				createBaseBitmap();
			}
		}
	}
	
	/**
	 * 午前のイベントを表示する場合はtrue
	 * 
	 * @param b
	 */
	public void setMorning(boolean b) {
		morning = b;
	}
	
	/**
	 * 午前のイベントが表示される場合はtrue
	 */
	public boolean isMorning() {
		return morning;
	}
	
	/**
	 * 午後のイベントを表示する場合はtrue
	 * 
	 * @param b
	 */
	public void setAfternoon(boolean b) {
		afternoon = b;
	}
	
	/**
	 * 午後のイベントが表示される場合はtrue
	 */
	public boolean isAfternoon() {
		return afternoon;
	}
	
	/**
	 * 日付の種類を設定する
	 * 
	 * @param k
	 */
	public void setKind(int k) {

		// Changing kind after the base bitmap exists does not rebuild here; onDraw picks up the
		// new kind on its own decode.
		kind = k;
		
		if (isInputCompleted() == true) {
			if (isNeedBitmapCreation() == true) {
				createBaseBitmap();
			}
		}
	}
	
	/**
	 * 日付の種類を取得する
	 * 
	 * @return 日付の種類
	 */
	public int getKind() {
		return kind;
	}
	
	/**
	 * 拡大縮小用マトリックスを設定する
	 * 
	 * @param m
	 */
	public void setChangeSizeMatrix(Matrix m) {
		// Only stored; it takes effect at the next createBaseBitmap call.
		changeSizeMatrix = m;
	}
}
