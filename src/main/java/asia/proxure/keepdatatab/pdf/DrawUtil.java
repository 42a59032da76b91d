/*
 * Maps draw-type strings and editor modes to shape classes, sends touch actions to the matching
 * shape setters, and builds the small XML strings that shapes are saved with. A DRAW_MODE becomes
 * a type string through getDrawType, that string picks a new shape in getShape, and setCurPoint
 * later casts the shape back by the same string, so shape and string must match. Anything not
 * recognised becomes a plain line in both lookups. The XML helpers only join tag names and values
 * into strings.
 */
package asia.proxure.keepdatatab.pdf;

import android.graphics.Color;
import android.view.MotionEvent;

import asia.proxure.keepdatatab.pdf.shape.PdfLine;
import asia.proxure.keepdatatab.pdf.shape.PdfLineCurve;
import asia.proxure.keepdatatab.pdf.shape.PdfLineStraight;
import asia.proxure.keepdatatab.pdf.shape.PdfRect;
import asia.proxure.keepdatatab.pdf.shape.PdfShape;
import asia.proxure.keepdatatab.pdf.shape.PdfText;

/**
 * The CTR handle codes run clockwise from the top-left corner, so handle k and handle k+4 are
 * opposite, which DrawLayer relies on; corner codes are even and middle codes odd.
 */
public class DrawUtil {

	/**
	 * 直線
	 */
	final static public String DRAW_TYPE_LINE = "line";
	/**
	 * 表示層・直線
	 */
	final static public String DRAW_TYPE_STRAIGHT = "straight";
	/**
	 * 曲線
	 */
	final static public String DRAW_TYPE_CURVE_LINE = "curvilinear";
	/**
	 * テキスト
	 */
	final static public String DRAW_TYPE_TEXT = "text";
	/**
	 * 矩形
	 */
	final static public String DRAW_TYPE_RECT = "rect";
	/**
	 * 標準
	 */
	final static public int OPER_DEFAULT = -1;
	/**
	 * 座標移動
	 */
	final static public int OPER_TRANSLATE = 0;
	/**
	 * 回転
	 */
	final static public int OPER_ROTATE = 1;
	/**
	 * 拡大縮小 X
	 */
	final static public int OPER_SCALE_X = 2;
	/**
	 * 拡大縮小 Y
	 */
	final static public int OPER_SCALE_Y = 3;
	/**
	 * 拡大縮小 XY
	 */
	final static public int OPER_SCALE_ALL = 4;
	/**
	 * 選択
	 */
	final static public int OPER_SELECTE = 5;
	/**
	 * なし
	 */
	final static public int CTR_NONE = -1;
	/**
	 * サイズ変更左上
	 */
	final static public int CTR_LEFT_TOP = 0;
	/**
	 * サイズ変更中央上
	 */
	final static public int CTR_MID_TOP = 1;
	/**
	 * サイズ変更右上
	 */
	final static public int CTR_RIGHT_TOP = 2;
	/**
	 * サイズ変更右中央
	 */
	final static public int CTR_RIGHT_MID = 3;
	/**
	 * サイズ変更右下
	 */
	final static public int CTR_RIGHT_BOTTOM = 4;
	/**
	 * サイズ変更中央下
	 */
	final static public int CTR_MID_BOTTOM = 5;
	/**
	 * サイズ変更左下
	 */
	final static public int CTR_LEFT_BOTTOM = 6;
	/**
	 * サイズ変更左中央
	 */
	final static public int CTR_LEFT_MID = 7;

	/**
	 * XML tag and attribute names used by the output helpers below; unlike the type constants,
	 * they are not final.
	 */
	static public String XML_PDF = "pdf";
	static public String XML_PAGE = "page";
	static public String XML_PAGE_NO = "pageno";
	static public String XML_PAGE_WIDTH = "width";
	static public String XML_PAGE_HEIGHT = "height";
	static public String XML_ITEM = "item";
	static public String XML_ITEM_TYPE = "type";
	static public String XML_COLOR = "color";
	static public String XML_FONT = "font";
	static public String XML_WEIGHT = "weight";
	static public String XML_START = "start";
	static public String XML_MIDDLE = "middle";
	static public String XML_END = "end";
	static public String XML_LEFTTOP = "lefttop";
	static public String XML_RIGHTTOP = "righttop";
	static public String XML_RIGHTBOTTOM = "rightbottom";
	static public String XML_LEFTBOTTOM = "leftbottom";
	static public String XML_TEXT = "text";
	static public String XML_BGCOLOR = "bgcolor";
	static public String XML_ALPHA = "alpha";
	static public String XML_PADDING = "padding";
	/**
	 * Separator inside multi-value tags such as colours and coordinate pairs.
	 */
	static public String XML_SPLIT = ",";

	/*
	 * 描画タイプに応じたシェイプ取得
	 * @param drawtype 描画型
	 */
	public static PdfShape getShape(String drawtype) {
		// equals is called on the constants, so a null or unknown type gets a plain line; each
		// call returns a new shape.
		return DRAW_TYPE_LINE.equals(drawtype) ? getLine()
			: DRAW_TYPE_STRAIGHT.equals(drawtype) ? getLineStraight()
			: DRAW_TYPE_CURVE_LINE.equals(drawtype) ? getLineCurve()
			: DRAW_TYPE_TEXT.equals(drawtype) ? getText()
			: DRAW_TYPE_RECT.equals(drawtype) ? getRect()
			: getLine();
	}

	/**
	 * シェイプ取得
	 *
	 * @return 線
	 */
	public static PdfLine getLine() {
		PdfLine shape = new PdfLine();
		return shape;
	}

	/**
	 * シェイプ取得
	 *
	 * @return 直線
	 */
	public static PdfLineStraight getLineStraight() {
		PdfLineStraight shape = new PdfLineStraight();
		return shape;
	}

	/**
	 * シェイプ取得
	 *
	 * @return 曲線
	 */
	public static PdfLineCurve getLineCurve() {
		PdfLineCurve shape = new PdfLineCurve();
		return shape;
	}

	/**
	 * シェイプ取得
	 *
	 * @return テキスト
	 */
	public static PdfText getText() {
		PdfText shape = new PdfText();
		return shape;
	}

	/**
	 * シェイプ取得
	 *
	 * @return レクタングル
	 */
	public static PdfRect getRect() {
		PdfRect shape = new PdfRect();
		return shape;
	}

	/**
	 * 描写モードによって、ドラッグモードか判定する
	 *
	 * @param drawmode 描写モード
	 * @return 判定結果
	 */
	public static boolean isDragMode(DRAW_MODE drawmode) {
		return drawmode == DRAW_MODE.DRAG;
	}

	/**
	 * 描写モードによって、選択モードか判定する
	 *
	 * @param drawmode 描写モード
	 * @return 判定結果
	 */
	public static boolean isSelectMode(DRAW_MODE drawmode) {
		return drawmode == DRAW_MODE.SELECT;
	}

	/**
	 * 描写モードによって、シェイプを作るか判定する
	 *
	 * @param drawmode 描写モード
	 * @return 判定結果
	 */
	public static boolean isDrawMode(DRAW_MODE drawmode) {
		// True for the five modes that create shapes; DRAG and SELECT give false.
		return drawmode == DRAW_MODE.LINE
				|| drawmode == DRAW_MODE.STRAIGHT
				|| drawmode == DRAW_MODE.CURVE_LINE
				|| drawmode == DRAW_MODE.TEXT
				|| drawmode == DRAW_MODE.RECT;
	}

	/**
	 * 描画指定タイプによって、座標を設定する
	 *
	 * @param shape シェイプ
	 * @param drawtype 描写型
	 * @param x 横座標
	 * @param y 縦座標
	 * @param action　処理アクション
	 */
	public static void setCurPoint(PdfShape shape, String drawtype, float x, float y, int action) {
		// Line, straight and rect shapes start on ACTION_DOWN and move their end on each
		// ACTION_MOVE, ignoring ACTION_UP, so the last move point becomes the end.
		if (DRAW_TYPE_LINE.equals(drawtype)) {
			// The cast assumes the shape came from getShape with the same type; a mismatch throws
			// ClassCastException.
			PdfLine line = (PdfLine) shape;
			if (action == MotionEvent.ACTION_DOWN) {
				line.setBegin(x, y);
			} else if (action == MotionEvent.ACTION_MOVE) {
				line.setEnd(x, y);
			}
		} else if (DRAW_TYPE_STRAIGHT.equals(drawtype)) {
			PdfLineStraight line = (PdfLineStraight) shape;
			if (action == MotionEvent.ACTION_DOWN) {
				line.setBegin(x, y);
			} else if (action == MotionEvent.ACTION_MOVE) {
				line.setEnd(x, y);
			}
		} else if (DRAW_TYPE_CURVE_LINE.equals(drawtype)) {
			// A curve differs: each move sets its middle, and only ACTION_UP sets the end.
			PdfLineCurve line = (PdfLineCurve) shape;
			if (action == MotionEvent.ACTION_DOWN) {
				line.setBegin(x, y);
			} else if (action == MotionEvent.ACTION_UP) {
				line.setEnd(x, y);
			} else if (action == MotionEvent.ACTION_MOVE) {
				line.setMiddle(x, y);
			}
		} else if (DRAW_TYPE_TEXT.equals(drawtype)) {
			// Text takes only its anchor, on ACTION_DOWN.
			PdfText text = (PdfText) shape;
			if (action == MotionEvent.ACTION_DOWN) {
				text.setBegin(x, y);
			}
		} else if (DRAW_TYPE_RECT.equals(drawtype)) {
			PdfRect rect = (PdfRect) shape;
			if (action == MotionEvent.ACTION_DOWN) {
				rect.setBegin(x, y);
			} else if (action == MotionEvent.ACTION_MOVE) {
				rect.setEnd(x, y);
			}
		}
	}

	/**
	 * 描写モード種別
	 */
	public enum DRAW_MODE {
		/** ドラッグ */
		DRAG,
		/** 選択 */
		SELECT,
		/** シェイプ・線 */
		LINE,
		/** シェイプ・直線 */
		STRAIGHT,
		/** シェイプ・曲線 */
		CURVE_LINE,
		/** シェイプ・テキスト */
		TEXT,
		/** シェイプ・矩形 */
		RECT
	}

	/**
	 * 描写モードから、描写型文字列を取得する
	 *
	 * @param drawmode 描写モード
	 * @return 型文字列
	 */
	public static String getDrawType(DRAW_MODE drawmode) {
		String drawtype;
		// DRAG and SELECT have no shape of their own and fall to the default, a plain line.
		switch (drawmode) {
			case LINE:
				drawtype = DRAW_TYPE_LINE;
				break;
			case STRAIGHT:
				drawtype = DRAW_TYPE_STRAIGHT;
				break;
			case CURVE_LINE:
				drawtype = DRAW_TYPE_CURVE_LINE;
				break;
			case TEXT:
				drawtype = DRAW_TYPE_TEXT;
				break;
			case RECT:
				drawtype = DRAW_TYPE_RECT;
				break;
			default:
				drawtype = DRAW_TYPE_LINE;
				break;
		}
		return drawtype;
	}

	/**
	 * 開始タグ出力
	 *
	 * @param tagname タグ名称
	 * @return タグフォーマット
	 */
	public static String outputStartXmlTag(String tagname) {
		StringBuilder sb = new StringBuilder();
		sb.append("<").append(tagname).append(">");
		return sb.toString();
	}

	/**
	 * キープロパティ付き開始タグ出力
	 *
	 * @param tagname タグ名称
	 * @param propertyname プロパティ名称
	 * @param propertyvalue プロパティ値
	 * @return タグフォーマット
	 */
	public static String outputStartXmlTag(String tagname, String propertyname, String propertyvalue) {
		StringBuilder sb = new StringBuilder();
		sb.append("<").append(tagname).append(" ");
		// For XML_PAGE, XML_PAGE_NO and "3", this gives <page pageno="3">.
		sb.append(propertyname).append("=\"").append(propertyvalue).append("\"");
		sb.append(">");
		return sb.toString();
	}

	/**
	 * テキスト付きタグ出力
	 *
	 * @param tagname タグ名称
	 * @param value テキスト値
	 * @return タグフォーマット
	 */
	public static String outputXmlTag(String tagname, String value) {
		StringBuilder sb = new StringBuilder();
		sb.append("<").append(tagname).append(">");
		// The value is placed between the tags just as given.
		sb.append(value);
		sb.append("</").append(tagname).append(">");
		return sb.toString();
	}

	/**
	 * テキスト整数付きタグ出力
	 *
	 * @param tagname タグ名称
	 * @param value テキスト値
	 * @return タグフォーマット
	 */
	public static String outputXmlTag(String tagname, int value) {
		return outputXmlTag(tagname, String.valueOf(value));
	}

	/**
	 * テキスト色付きタグ出力
	 *
	 * @param tagname タグ名称
	 * @param color 色
	 * @return タグフォーマット
	 */
	public static String outputXmlTagColor(String tagname, int color) {
		// Parts go out as decimals in alpha, red, green, blue order, so opaque red gives
		// 255,255,0,0.
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(a)).append(XML_SPLIT).append(String.valueOf(r)).append(XML_SPLIT);
		sb.append(String.valueOf(g)).append(XML_SPLIT).append(String.valueOf(b));

		return outputXmlTag(tagname, String.valueOf(sb));
	}

	/**
	 * 浮動小数テキスト付きタグ出力
	 *
	 * @param tagname タグ名称
	 * @param value テキスト値
	 * @return タグフォーマット
	 */
	public static String outputXmlTag(String tagname, float value) {
		// Math.round of a float returns an int, so the int overload is used: 2.5 becomes 3 and
		// -2.5 becomes -2.
		return outputXmlTag(tagname, Math.round(value));
	}

	/**
	 * テキスト整数座標付きタグ出力
	 *
	 * @param tagname タグ名称
	 * @param x 横座標
	 * @param y 縦座標
	 * @return タグフォーマット
	 */
	public static String outputXmlTag(String tagname, int x, int y) {
		StringBuilder sb = new StringBuilder();
		// The pair format is x,y, such as 10,21.
		sb.append(String.valueOf(x)).append(XML_SPLIT).append(String.valueOf(y));
		return outputXmlTag(tagname, String.valueOf(sb));
	}

	/**
	 * テキスト浮動小数座標付きタグ出力
	 *
	 * @param tagname タグ名称
	 * @param x 横座標
	 * @param y 縦座標
	 * @return タグフォーマット
	 */
	public static String outputXmlTag(String tagname, float x, float y) {
		// Each part is rounded on its own, so (10.4, 20.6) gives 10,21.
		return outputXmlTag(tagname, Math.round(x), Math.round(y));
	}

	/**
	 * 終了タグ出力
	 *
	 * @param tagname タグ名称
	 * @return タグフォーマット
	 */
	public static String outputEndXmlTag(String tagname) {
		StringBuilder sb = new StringBuilder();
		sb.append("</").append(tagname).append(">");
		return sb.toString();
	}
}
