/*
 * Hosts one editable annotation shape on a PDF page as a full-size Android view, drawing it
 * through a base matrix that maps the shape's own coordinates onto the view and turning touch
 * input into edits. Touches that build a new shape are mapped back into shape coordinates and
 * handed to DrawUtil.setCurPoint. Touches on an existing shape go first through isOnShape, which
 * picks an operation from the handle that was hit, and then through dispatchTouchMove, which adds
 * translate, rotate or scale steps to subMatrix. reset folds subMatrix into the shape and clears
 * it, and the Paint objects carry the style that onDraw uses and saveToXML exports.
 */
package asia.proxure.keepdatatab.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import asia.proxure.keepdatatab.pdf.shape.PdfShape;
import asia.proxure.keepdatatab.pdf.shape.PdfText;

/**
 * Selection state lives in the shape rather than the view, so isSelected and setSelected delegate
 * to it.
 */
public class DrawLayer extends View {
	private Paint paint;
	private Paint paintFrame;
	private Paint paintCtrPnt;
	private Paint paintBg;
	private PdfShape shape;
	/**
	 * Maps shape coordinates to view coordinates, filled by Matrix.set from the matrix given to
	 * the constructor or to setBaseMatrix.
	 */
	private Matrix baseMatrix = new Matrix();
	/**
	 * Pending transform of the gesture in progress, applied in shape coordinates before
	 * baseMatrix; it is identity again once reset has run.
	 */
	private Matrix subMatrix = new Matrix();
	/**
	 * baseMatrix combined with subMatrix and rebuilt on every onDraw; isOnShape and
	 * setOperationType invert it, so hit tests follow the last drawn state.
	 */
	private Matrix dispMatrix = new Matrix();
	/**
	 * Page this layer belongs to; it is -1 until the constructor sets it.
	 */
	private int pageno = -1;

	/**
	 * Handle under the touch, set by setOperationType and cleared by reset; it indexes the point
	 * pairs in the shape's control point array.
	 */
	private int cur_ctrl_type;
	/**
	 * Operation for the current drag; until isOnShape or reset first sets it, it holds 0, which
	 * equals DrawUtil.OPER_TRANSLATE.
	 */
	private int cur_Oper_Type;
	private String drawtype;

	/**
	 * コンストラクタ
	 *
	 * @param context 	アプリケーションコンテキスト
	 * @param drawtype 	描画タイプ
	 * @param matrix	ベースマトリックス
	 * @param pageno	ページ番号
	 */
	public DrawLayer(Context context, String drawtype, Matrix matrix, int pageno) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(3);
		paint.setTextSize(24);
		paint.setColor(Color.BLACK);

		paintFrame = new Paint();
		paintFrame.setDither(true);
		paintFrame.setAntiAlias(true);
		paintFrame.setStyle(Paint.Style.FILL);
		paintFrame.setStrokeJoin(Paint.Join.ROUND);
		paintFrame.setStrokeCap(Paint.Cap.ROUND);
		paintFrame.setColor(Color.GRAY);
		paintFrame.setAlpha(50);

		paintCtrPnt = new Paint();
		paintCtrPnt.setDither(true);
		paintCtrPnt.setAntiAlias(true);
		paintCtrPnt.setStyle(Paint.Style.STROKE);
		paintCtrPnt.setStrokeJoin(Paint.Join.ROUND);
		paintCtrPnt.setStrokeCap(Paint.Cap.ROUND);
		paintCtrPnt.setColor(Color.GRAY);

		paintBg = new Paint();
		paintBg.setDither(true);
		paintBg.setAntiAlias(true);
		paintBg.setStyle(Paint.Style.FILL);
		paintBg.setStrokeJoin(Paint.Join.ROUND);
		paintBg.setStrokeCap(Paint.Cap.ROUND);
		paintBg.setColor(Color.WHITE);

		baseMatrix.set(matrix);
		this.drawtype = drawtype;
		shape = DrawUtil.getShape(drawtype);
		shape.setBaseMatrix(matrix);
		// Text is filled rather than stroked, and the text shape gets this same Paint object, so
		// later font and size changes made on paint reach its measureSize.
		if (DrawUtil.DRAW_TYPE_TEXT.equals(drawtype)) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTypeface(Typeface.SANS_SERIF);
			PdfText text = (PdfText)shape;
			text.setPaint(paint);
		}
		this.pageno = pageno;
	}

	/**
	 * インスタンス初期化
	 *
	 * @param pdfEditor 一時保持用のエディタ情報
	 */
	public void init(PdfEditorControl pdfEditor) {
		// Copies the editor's current style into the paints, replacing the constructor defaults.
		paint.setColor(pdfEditor.getColor());
		paint.setTypeface(pdfEditor.getFontType());
		paint.setTextSize(pdfEditor.getFontSize());
		paint.setStrokeWidth(pdfEditor.getStrokeWidth());
		paintBg.setColor(pdfEditor.getBkgColor());
	}

	/**
	 * レイヤーが自身のページのものか判定する
	 * @param pageno 比較するページ番号
	 * @return 自身のページであるか
	 */
	public boolean isShowingOnPage(int pageno) {
		return this.pageno == pageno;
	}

	/**
	 * シェイプを取得する
	 *
	 * @return シェイプオブジェクト
	 */
	public PdfShape getShape() {
		return shape;
	}

	/**
	 * 選択されているか分かる
	 *
	 * @return isSelected 選択されているか
	 */
	@Override
	public boolean isSelected() {
		return shape.isSelected();
	}

	/**
	 * 選択状態を設定する
	 *
	 * @param select 選択状態
	 */
	@Override
	public void setSelected(boolean select) {
		// Redraws only when the state really changes.
		if (shape.isSelected() != select) {
			shape.setSelected(select);
			invalidate();
		}
	}

	/**
	 * 描画のタイプを取得する
	 *
	 * @return type 描画タイプ
	 */
	public String getDrawType() {
		return drawtype;
	}

	/**
	 * 描画色を取得する
	 *
	 * @return 描画色
	 */
	public int getColor() {
		return paint.getColor();
	}

	/**
	 * 描画色を設定する
	 *
	 * @param c 設定する色
	 */
	public void setColor(int c) {
		paint.setColor(c);
		invalidate();
	}

	/**
	 * 線幅を取得する
	 *
	 * @return 線幅
	 */
	public int getStrokeWidth() {
		return (int) paint.getStrokeWidth();
	}

	/**
	 * 線幅を設定する
	 *
	 * @param w 線幅
	 */
	public void setStrokeWidth(int w) {
		paint.setStrokeWidth(w);
		invalidate();
	}

	/**
	 * 線が曲線か判定する
	 *
	 * @return 検定結果
	 */
	public boolean isCurveLine() {
		return DrawUtil.DRAW_TYPE_CURVE_LINE.equals(drawtype);
	}

	/**
	 * テキストを処理しているか判定する
	 *
	 * @return 検定結果
	 */
	public boolean isText() {
		return DrawUtil.DRAW_TYPE_TEXT.equals(drawtype);
	}

	/**
	 * テキストタイプの場合描画文字列を取得する、他は空を返す。
	 *
	 * @return テキスト文字列
	 */
	public String getText() {
		// Non-text layers get an empty string rather than null.
		return isText() ? ((PdfText) shape).getText() : "";
	}

	/**
	 * テキストタイプの場合、描画文字列を設定する。
	 *
	 * @param text 設定する文字列
	 */
	public void setText(String text) {
		if (isText()) {
			((PdfText) shape).setText(text);
		}
	}

	/**
	 * 描画用フォントの取得
	 *
	 * @return フォント種類
	 */
	public Typeface getFontType() {
		return paint.getTypeface();
	}

	/**
	 * 描画用フォントの設定
	 *
	 * @param fontType フォント種類（1 の時セリフ体、それ以外はサンセリフ体）
	 */
	public void setFontType(int fontType) {
		// Code 1 picks serif and any other value sans-serif; text bounds are measured again
		// because glyph widths change.
		paint.setTypeface(fontType == 1 ? Typeface.SERIF : Typeface.SANS_SERIF);
		if (isText()) {
			((PdfText) shape).measureSize();
		}
		invalidate();
	}

	/**
	 * フォントサイズの取得
	 *
	 * @return サイズ
	 */
	public int getTextSize() {
		return (int) paint.getTextSize();
	}

	/**
	 * フォントサイズの設定
	 *
	 * @param textSize フォントサイズ
	 */
	public void setTextSize(int textSize) {
		// The text box size depends on the paint's text size, so it is measured again before the
		// redraw.
		paint.setTextSize(textSize);
		if (isText()) {
			((PdfText) shape).measureSize();
		}
		invalidate();
	}

	/**
	 * テキスト背景色の取得
	 *
	 * @return 背景色
	 */
	public int getTextBgColor() {
		return paintBg.getColor();
	}

	/**
	 * テキスト背景色の設定
	 *
	 * @param bgcolor 背景色
	 */
	public void setTextBgColor(int bgcolor) {
		paintBg.setColor(bgcolor);
		invalidate();
	}

	/**
	 * ベースマトリックスを設定する
	 *
	 * @param basematrix ベースマトリックス
	 */
	public void setBaseMatrix(Matrix basematrix) {
		// The view's copy and the shape's matrix are set together, so drawing and the mapping of
		// touch input agree.
		baseMatrix.set(basematrix);
		shape.setBaseMatrix(basematrix);
	}

	/**
	 * タッチイベントに来た座標を描画更新する
	 *
	 * @param x 横座標
	 * @param y 縦座標
	 * @param action 処理アクション
	 */
	public void setCurPoint(float x, float y, int action) {
		// Inverting baseMatrix turns a view touch into shape coordinates; with a base scale of 2,
		// the touch (200,100) becomes (100,50).
		float[] dts = new float[] { x, y };
		Matrix matrix = new Matrix();
		baseMatrix.invert(matrix);
		matrix.mapPoints(dts);
		DrawUtil.setCurPoint(shape, drawtype, dts[0], dts[1], action);
	}

	/**
	 * 描画処理
	 *
	 * @param canvas キャンバス
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (shape != null) {
			// preConcat applies subMatrix first, in shape coordinates, and then baseMatrix, so the
			// pending gesture is shown before reset bakes it into the shape.
			dispMatrix.set(baseMatrix);
			dispMatrix.preConcat(subMatrix);
			canvas.setMatrix(dispMatrix);
			// The order sets the layering: background first, then the handles and the frame, and
			// the shape itself on top.
			shape.drawBackGround(canvas, paintBg);
			shape.drawControlPoints(canvas, paintCtrPnt);
			shape.drawFrame(canvas, paintFrame);
			shape.draw(canvas, paint);
		}
	}
	
	/**
	 * 範囲判定
	 *
	 * @param fx 横座標
	 * @param fy 縦座標
	 * @return 判定結果
	 */
	public boolean isOnShape(float fx, float fy) {
		boolean isOnShape = false;
		float[] dts = new float[] { fx, fy };
		Matrix matrix = new Matrix();
		// Uses the inverse of the displayed matrix, so a shape in mid-gesture is hit where it now
		// appears.
		dispMatrix.invert(matrix);
		matrix.mapPoints(dts);

		if (isOnCtrlPoint(dts[0], dts[1]) || isOnFrame(dts[0], dts[1])) {
			isOnShape = true;
		}
		if (isOnShape) {
			// A hit also fixes the operation for the dispatchTouchMove calls that follow; view
			// coordinates are passed because setOperationType maps them again itself.
			setOperationType(fx, fy);
		}
		return isOnShape;
	}

	/**
	 * 座標からコントロールポイントの種類を取得する。
	 *
	 * @param x 横座標
	 * @param y 縦座標
	 * @return コントロールタイプ(該当がない時、 DrawUtil.CTR_NONE を返す）
	 */
	private int getCtrlType(float x, float y) {
		// Coordinates are cut to int before the shape's test.
		return shape.isOnCtrlPoint ((int) x, (int) y);
	}

	/**
	 * 座標がコントロールポイント上なのか判定する
	 *
	 * @param x 横座標
	 * @param y 縦座標
	 * @return 判定結果
	 */
	private boolean isOnCtrlPoint(float x, float y) {
		return getCtrlType(x, y) != DrawUtil.CTR_NONE;
	}

	/**
	 * 座標がフレーム上なのか判定する
	 *
	 * @param x 横座標
	 * @param y 縦座標
	 * @return 判定結果
	 */
	private boolean isOnFrame(float x, float y) {
		return shape.isOnShape((int) x, (int) y);
	}
	
	/**
	 * 大きさの範囲判定結果によって選択状態を設定する
	 *
	 * @param layer 範囲を作っているレイヤー
	 */
	public void changeSelect(DrawLayer layer) {
		RectF bounds = layer.getShape().getRect();
		Matrix matrix = new Matrix();
		subMatrix.invert(matrix);
		matrix.mapRect(bounds);
		// 重なってたなら選択状態をかえる
		if (shape.isInterSect(bounds)) {
			// Toggles rather than sets, so a shape caught by two selection rectangles in a row
			// ends up unselected.
			shape.setSelected(!shape.isSelected());
			invalidate();
		}
	}

	/**
	 * 回転、拡大縮小をリセットする
	 */
	public void reset() {
		// Ends a gesture: with the operation back at OPER_DEFAULT, dispatchTouchMove does nothing
		// until isOnShape picks a new operation, and subMatrix is applied to the shape before it
		// is cleared so the edit stays in place.
		cur_ctrl_type = DrawUtil.CTR_NONE;
		cur_Oper_Type = DrawUtil.OPER_DEFAULT;
		shape.transform(subMatrix);
		subMatrix.reset();
		invalidate();
	}

	/**
	 * 座標からオペレーション種別を設定する
	 * 
	 * @param fx 横座標
	 * @param fy 縦座標
	 */
	private void setOperationType(float fx, float fy) {
		float[] dts = new float[] { fx, fy };
		Matrix matrix = new Matrix();
		dispMatrix.invert(matrix);
		matrix.mapPoints(dts);

		// Text gets no resize or rotate handles here; it always reaches the default branch and can
		// only be moved.
		if (this.isText()) {
			cur_ctrl_type = DrawUtil.CTR_NONE;
		} else {
			cur_ctrl_type = getCtrlType(dts[0], dts[1]);
		}

		// Corners rotate, the top and bottom middles scale vertically and the side middles scale
		// horizontally; no handle, which includes a frame hit, means translate.
		switch (cur_ctrl_type) {
			case DrawUtil.CTR_LEFT_TOP:
				cur_Oper_Type = DrawUtil.OPER_ROTATE;
				break;
			case DrawUtil.CTR_RIGHT_TOP:
				cur_Oper_Type = DrawUtil.OPER_ROTATE;
				break;
			case DrawUtil.CTR_RIGHT_BOTTOM:
				cur_Oper_Type = DrawUtil.OPER_ROTATE;
				break;
			case DrawUtil.CTR_LEFT_BOTTOM:
				cur_Oper_Type = DrawUtil.OPER_ROTATE;
				break;
			case DrawUtil.CTR_MID_TOP:
				cur_Oper_Type = DrawUtil.OPER_SCALE_Y;
				break;
			case DrawUtil.CTR_MID_BOTTOM:
				cur_Oper_Type = DrawUtil.OPER_SCALE_Y;
				break;
			case DrawUtil.CTR_RIGHT_MID:
				cur_Oper_Type = DrawUtil.OPER_SCALE_X;
				break;
			case DrawUtil.CTR_LEFT_MID:
				cur_Oper_Type = DrawUtil.OPER_SCALE_X;
				break;
			default:
				cur_Oper_Type = DrawUtil.OPER_TRANSLATE;
		}
	}

	/**
	 * 座標移動による操作
	 *
	 * @param x1 横座標(前座標)
	 * @param y1 縦座標(前座標)
	 * @param x 横座標(後座標)
	 * @param y 縦座標(後座標)
	 */
	public void dispatchTouchMove(float x1, float y1, float x, float y) {
		// Any other operation, including OPER_DEFAULT after reset, returns without a redraw; a
		// corner drag both rotates and scales evenly about the opposite corner.
		switch (cur_Oper_Type) {
			case DrawUtil.OPER_TRANSLATE:
				translate(x1, y1, x, y);
				break;
			case DrawUtil.OPER_ROTATE:
				rotate(x, y);
				scaleForSameXY(x, y);
				break;
			case DrawUtil.OPER_SCALE_X:
				scaleForDiffXY(x, y);
				break;
			case DrawUtil.OPER_SCALE_Y:
				scaleForDiffXY(x, y);
				break;
			case DrawUtil.OPER_SCALE_ALL:
				scaleForSameXY(x, y);
				break;
			default:
				return;
		}
		invalidate();
	}

	/**
	 * 座標移動による操作 2点が必要の為、分離
	 *
	 * @param x 横座標(前座標)
	 * @param y 縦座標(前座標)
	 * @param x1 横座標(後座標)
	 * @param y1 縦座標(後座標)
	 */
	private void translate(float x, float y, float x1, float y1) {
		// Both points go through the inverse of baseMatrix so the shift is in shape units; with a
		// base scale of 2, a move from (100,100) to (110,100) adds a translation of (5,0).
		float[] dts = new float[] { x, y, x1, y1 };
		Matrix matrix = new Matrix();
		baseMatrix.invert(matrix);
		matrix.mapPoints(dts);

		float dx = dts[2] - dts[0];
		float dy = dts[3] - dts[1];
		subMatrix.postTranslate(dx, dy);
	}

	/**
	 * 拡大縮小による操作
	 *
	 * @param x 横座標
	 * @param y 縦座標
	 */
	private void scaleForDiffXY(float x, float y) {
		// 現在表示されている座標をローカル座標に変換する。
		float[] dts = new float[] { x, y };
		Matrix matrix = new Matrix();
		baseMatrix.invert(matrix);
		matrix.mapPoints(dts);

		// Handle k sits at indexes 2k and 2k+1; its opposite is handle k+4 for k below 4 and k-4
		// otherwise, so handle 3 at 6,7 pairs with handle 7 at 14,15.
		int n = cur_ctrl_type * 2;
		// Handles are read after the current gesture transform, so each move scales from where the
		// handle is now and the steps build on each other.
		float[] manPts = shape.getControlPoints();
		// 現在の変換状態に合わせて変換する。
		subMatrix.mapPoints(manPts);
		// 実際にタッチしているポイントの座標と、その対角座標を取得します。base点の参照・縦軸・横軸の設定。
		float[] ptPushDown = new float[] { manPts[n], manPts[n + 1] };
		float basePointX, basePointY;
		// A negative handle (CTR_NONE) leaves the matrix as it is.
		if (cur_ctrl_type < 4 && cur_ctrl_type >= 0) {
			basePointX = manPts[n + 8];
			basePointY = manPts[n + 9];
		} else if (cur_ctrl_type >= 4) {
			basePointX = manPts[n - 8];
			basePointY = manPts[n - 7];
		} else {
			return;
		}
		// Pinning the other coordinate to the handle's own keeps that axis at a factor of 1.
		if (cur_Oper_Type == DrawUtil.OPER_SCALE_X) {
			dts[1] = ptPushDown[1];
		} else if (cur_Oper_Type == DrawUtil.OPER_SCALE_Y) {
			dts[0] = ptPushDown[0];
		} else {
			return;
		}

		float scaleX = 1;
		float scaleY = 1;

		if (ptPushDown[0] == basePointX) {
			scaleX = 1;
		} else {
			// The factor is the finger's distance from the fixed opposite handle over the handle's
			// own: opposite x 0, handle x 100 and finger x 150 give 1.5. An axis where handle and
			// opposite coincide keeps 1.
			scaleX = (dts[0] - basePointX) / (ptPushDown[0] - basePointX);
		}

		if (ptPushDown[1] == basePointY) {
			scaleY = 1;
		} else {
			scaleY = (dts[1] - basePointY) / (ptPushDown[1] - basePointY);
		}
		subMatrix.postScale(scaleX, scaleY, basePointX, basePointY);
	}

	/**
	 * 縦横等倍率での拡大縮小による操作
	 *
	 * @param x 横座標
	 * @param y 縦座標
	 */
	private void scaleForSameXY(float x, float y) {
		// タッチによる座標をローカル座標へ変換します。
		float[] dts = new float[] { x, y };
		Matrix matrix = new Matrix();
		baseMatrix.invert(matrix);
		matrix.mapPoints(dts);

		int n = cur_ctrl_type * 2;
		float[] manPts = shape.getControlPoints();
		subMatrix.mapPoints(manPts);
		// 実際にタッチしているポイントの座標と、その対角座標を取得します。
		float ptPushDown0 = manPts[n];
		float ptPushDown1 = manPts[n + 1];
		// base点の参照。
		float centorX, centorY;
		// The opposite handle is the fixed centre, and the even factor is the finger's distance to
		// it over the handle's: 100 before and 120 now gives 1.2 on both axes.
		if (cur_ctrl_type < 4 && cur_ctrl_type >= 0) {
			centorX = manPts[n + 8];
			centorY = manPts[n + 9];
		} else if (cur_ctrl_type >= 4) {
			centorX = manPts[n - 8];
			centorY = manPts[n - 7];
		} else {
			return;
		}
		// 押下ポイントと軸ポイントの距離。
		float hold = getDistanceOfTwoPoints(ptPushDown0, ptPushDown1, centorX, centorY);
		// 現在のポイントと軸ポイントの距離。
		float current = getDistanceOfTwoPoints(dts[0], dts[1], centorX, centorY);
		// 伸びの係数
		float sclAll = current / hold;
		// scale変換。
		subMatrix.postScale(sclAll, sclAll, centorX, centorY);
	}

	/**
	 * 回転による操作
	 *
	 * @param x 横座標
	 * @param y 縦座標
	 */
	private void rotate(float x, float y) {
		int n = cur_ctrl_type * 2;
		float[] dts = new float[] { x, y };
		Matrix matrix = new Matrix();
		baseMatrix.invert(matrix);
		matrix.mapPoints(dts);
		// 現在の変換状態でのコントロールポイントを取得する
		float[] manPts = shape.getControlPoints();
		subMatrix.mapPoints(manPts);
		// 回転の中心となる対角点を設定。
		float centorX, centorY;
		if (cur_ctrl_type < 4 && cur_ctrl_type >= 0) {
			centorX = manPts[n + 8];
			centorY = manPts[n + 9];
		} else if (cur_ctrl_type >= 4) {
			centorX = manPts[n - 8];
			centorY = manPts[n - 7];
		} else {
			return;
		}

		// The handle's angle around the opposite handle, before and now, in whole degrees since
		// both are cut to int; 90 and then 100 rotates by 10.
		int old_Degree = (int) computeDegree(manPts[n], manPts[n + 1], centorX, centorY);
		int now_Degree = (int) computeDegree(dts[0], dts[1], centorX, centorY);
		int rtt_Degree = now_Degree - old_Degree;

		// 中心点を軸に、前回との角度差だけ回転する。
		subMatrix.postRotate(rtt_Degree, centorX, centorY);
	}

	/**
	 * 基準点から見た対象点の角度の計算
	 *
	 * @param x 横座標(対象点)
	 * @param y 縦座標(対象点)
	 * @param x1 横座標(基準点)
	 * @param y1 縦座標(基準点)
	 * @return 角度
	 */
	private float computeDegree(float x, float y, float x1, float y1) {
		// Measures the offset's angle from straight up (negative y) towards positive x. asin(dx/r)
		// covers the upper half directly, and the lower half is folded to 180 - a or -180 - a,
		// giving -180 to 180; a point to the right is 90, and one straight below is -180.
		float tran_x = x - x1;
		float tran_y = y - y1;
		float angle = 0.0f;
		float angel2 = 0.0f;

		angel2 = (float) ((Math.asin(tran_x / Math.sqrt(tran_x * tran_x + tran_y * tran_y)) * 180) / Math.PI);
		// A zero offset gives 0/0, so the NaN is caught and 0 is returned.
		if (Float.isNaN(angel2)) {
			return angle;
		} else {
			// 象限ごとに角度を補正する
			if (tran_x >= 0 && tran_y <= 0) {
				angle = angel2;
			} else if (tran_x <= 0 && tran_y <= 0) {
				angle = angel2;
			} else if (tran_x <= 0 && tran_y >= 0) {
				angle = -180 - angel2;
			} else if (tran_x >= 0 && tran_y >= 0) {
				angle = 180 - angel2;
			}
		}
		return angle;
	}

	/**
	 * 2点間の距離の計算
	 *
	 * @param x  横座標1
	 * @param y  縦座標1
	 * @param x1 横座標2
	 * @param y1 縦座標2
	 * @return 距離
	 */
	private float getDistanceOfTwoPoints(float x, float y, float x1, float y1) {
		return (float) Math.sqrt((x - x1) * (x - x1) + (y - y1) * (y - y1));
	}

	/**
	 * XMLでシェイプフォーマットを出力する
	 * 
	 * @return XMLテキスト
	 */
	public String saveToXML() {
		// The paints are passed so the export can use the current style.
		return shape.toXML(this.getContext(), paint, paintBg);
	}

}
