/*
 * Keeps a rectangle as a begin and end drag corner, four derived corners, and a matrix applied on
 * top of them. measureSize lays the corners out axis-aligned from begin and end, then maps them
 * through subMatrix. rebuildPath traces the corners into the shape path, and toXML writes them
 * out. transform stores its matrix as the new subMatrix, so each later setBegin or setEnd applies
 * that last matrix again to freshly laid-out corners.
 */
package asia.proxure.keepdatatab.pdf.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import asia.proxure.keepdatatab.pdf.DrawUtil;

/**
 * 長方形の図形情報を保持するクラス
 */
public class PdfRect extends PdfShape {

	/**
	 * Drag corners in untransformed coordinates; the four corners below are what gets drawn and
	 * saved.
	 */
	protected PointF begin = new PointF();
	protected PointF end = new PointF();

	protected PointF lefttop = new PointF();
	protected PointF leftbottom = new PointF();
	protected PointF righttop = new PointF();
	protected PointF rightbottom = new PointF();

	/**
	 * Starts as identity, so the corners equal the begin/end layout until transform is called.
	 */
	protected Matrix subMatrix = new Matrix();

	public PdfRect() {
		super();
	}

	@Override
	public void draw(final Canvas canvas, final Paint paint) {
		super.draw(canvas, paint);
	}

	public void setBegin(final float x, final float y) {
		// End is set to begin as well, which gives a zero-size rectangle until setEnd.
		begin.set(x, y);
		end.set(x, y);
		measureSize();
	}

	public void setEnd(final float x, final float y) {
		end.set(x, y);
		measureSize();
	}

	/**
	 * 長方形図形のシェイプパスを構築する
	 */
	@Override
	protected void rebuildPath() {
		shapePath.reset();
		shapePath.moveTo(lefttop.x, lefttop.y);
		shapePath.lineTo(righttop.x, righttop.y);
		shapePath.lineTo(rightbottom.x, rightbottom.y);
		shapePath.lineTo(leftbottom.x, leftbottom.y);
		// Returns to the first corner so the outline is closed on all four sides.
		shapePath.lineTo(lefttop.x, lefttop.y);
		shapePath.close();
		super.rebuildPath();
	}

	/**
	 * 長方形を移動、拡大、縮小する
	 * @param matrix 変換マトリックス
	 */
	@Override
	public void transform(final Matrix matrix) {
		// 行列計算し、その結果座標を得る
		subMatrix.set(matrix);
		// This array order (left-top, left-bottom, right-top, right-bottom) only pairs values with
		// corners here; it differs from the outline and XML order.
		float[] pts = new float[8];
		pts[0] = lefttop.x;
		pts[1] = lefttop.y;
		pts[2] = leftbottom.x;
		pts[3] = leftbottom.y;
		pts[4] = righttop.x;
		pts[5] = righttop.y;
		pts[6] = rightbottom.x;
		pts[7] = rightbottom.y;
		// Maps the current corners, not begin and end, so two transform calls compound both
		// matrices on the corners, while subMatrix keeps only the second.
		matrix.mapPoints(pts);
		lefttop.set(pts[0], pts[1]);
		leftbottom.set(pts[2], pts[3]);
		righttop.set(pts[4], pts[5]);
		rightbottom.set(pts[6], pts[7]);
		// シェイプパスを作成しなおす
		rebuildPath();
	}

	/**
	 * 長方形の始点、終点から４角の座標を再度算出しなおす。
	 */
	public void measureSize() {
		// 各頂点の初期位置を設定
		lefttop.x = begin.x;
		// Example: begin (0, 0) and end (4, 2) give left-top (0, 0), right-top (4, 0),
		// right-bottom (4, 2) and left-bottom (0, 2) before subMatrix is applied.
		lefttop.y = begin.y;
		leftbottom.x = begin.x;
		leftbottom.y = end.y;
		righttop.x = end.x;
		righttop.y = begin.y;
		rightbottom.x = end.x;
		rightbottom.y = end.y;
		// Passing subMatrix to transform sets it to itself, so this call only maps the fresh
		// corners and rebuilds the path.
		transform(subMatrix);
	}

	/**
	 * 図形の属性（大きさ、色など）を文字列へシリアライズする
	 * @param context
	 * @param paintmain 線色、線種、大きさ等
	 * @param paintbg
	 * @return 文字列化された属性値
	 */
	public String toXML(Context context, final Paint paintmain, final Paint paintbg) {
		StringBuilder sb = new StringBuilder();
		sb.append(DrawUtil.outputStartXmlTag(DrawUtil.XML_ITEM, DrawUtil.XML_ITEM_TYPE, "rect"));
		sb.append(DrawUtil.outputXmlTagColor(DrawUtil.XML_COLOR, paintmain.getColor()));
		sb.append(DrawUtil.outputXmlTag(DrawUtil.XML_WEIGHT, paintmain.getStrokeWidth()));
		// Corners are written in the same order rebuildPath traces them.
		sb.append(DrawUtil.outputXmlTag(DrawUtil.XML_LEFTTOP, lefttop.x, lefttop.y));
		sb.append(DrawUtil.outputXmlTag(DrawUtil.XML_RIGHTTOP, righttop.x, righttop.y));
		sb.append(DrawUtil.outputXmlTag(DrawUtil.XML_RIGHTBOTTOM, rightbottom.x, rightbottom.y));
		sb.append(DrawUtil.outputXmlTag(DrawUtil.XML_LEFTBOTTOM, leftbottom.x, leftbottom.y));
		sb.append(DrawUtil.outputEndXmlTag(DrawUtil.XML_ITEM));
		return sb.toString();
	}

}
