/*
 * Records a freehand stroke: setBegin starts a fresh path, setMiddle adds a smoothed quadratic
 * segment for each sample far enough from the last one, and setEnd finishes with a straight
 * segment. midPointList keeps the raw accepted samples for transformation and XML output, while
 * the path holds the smoothed curve, so transform maps both.
 */
package asia.proxure.keepdatatab.pdf.shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import asia.proxure.keepdatatab.pdf.DrawUtil;

import java.util.ArrayList;
import java.util.List;

public class PdfLineCurve extends PdfShape {

	/** 許容値の範囲 */
	private static final float TOUCH_TOLERANCE = 4;

	/**
	 * Only the samples accepted by setMiddle, in order; begin and end are kept separately.
	 */
	private List<PointF> midPointList = null;

	/** ベジェ曲線の始点、終点 */
	private PointF begin = new PointF();
	private PointF end = new PointF();
	/** 直線の終点(ベジエ曲線の制御点として使用) */
	private PointF middle = new PointF();

	public PdfLineCurve() {
		super();
		midPointList = new ArrayList<PointF>();
	}

	/**
	 * ベジェ曲線の始点を設定する
	 * @param x
	 * @param y
	 */
	public void setBegin(final float x, final float y) {
		begin.set(x, y);
		shapePath.reset();
		shapePath.moveTo(begin.x, begin.y);
		// Seeds the last accepted point with the start, so the first setMiddle measures its
		// distance from begin.
		middle.set(x, y);
		rebuildPath();
	}

	/**
	 * 直線の終点（＝ベジエ曲線の制御点）を設定する
	 * @param x
	 * @param y
	 */	
	public void setMiddle(final float x, final float y) {
		float dx = Math.abs(x - middle.x);
		float dy = Math.abs(y - middle.y);
		// A sample is dropped when it is closer than TOUCH_TOLERANCE on both axes. Example: last
		// point (0, 0) and touch (10, 2) pass because dx is 10, giving quadTo(0, 0, 5, 1), with
		// the control at the last point and the end at the midpoint; a following touch at (12, 3)
		// has dx 2 and dy 1 and is ignored.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			float ctrlX = middle.x;
			float ctrlY = middle.y;
			float newX = (ctrlX + x) / 2;
			float newY = (ctrlY + y) / 2;
			shapePath.quadTo(ctrlX, ctrlY, newX, newY);
			middle.set(x, y);
			midPointList.add(new PointF(x, y));
		}
		rebuildPath();
	}

	/**
	 * ベジエ曲線の終点を設定する
	 * @param x
	 * @param y
	 */
	public void setEnd(final float x, final float y) {
		end.set(x, y);
		// Joins the last smoothed midpoint to the end point with a straight segment.
		shapePath.lineTo(end.x, end.y);
		rebuildPath();
	}

	/**
	 * Matrixにより図形を移動、拡大、縮小する
	 * @param matrix
	 */
	public void transform(final Matrix matrix) {
		// 座標変換
		float[] pts = new float[midPointList.size() * 2 + 4];
		// Points are packed as begin, then each midpoint, then end; with two midpoints the array
		// has 8 floats, and end sits at indices 6 and 7.
		pts[0] = begin.x;
		pts[1] = begin.y;
		for (int i = 0; i < midPointList.size(); i++) {
			pts[i * 2 + 2] = midPointList.get(i).x;
			pts[i * 2 + 3] = midPointList.get(i).y;
		}
		pts[pts.length - 2] = end.x;
		pts[pts.length - 1] = end.y;
		matrix.mapPoints(pts);
		// 始点、中点、終点を設定し直す
		begin.set(pts[0], pts[1]);
		// The list is rebuilt from the mapped values, so the stored samples match the transformed
		// path.
		midPointList = new ArrayList<PointF>();
		for (int i = 2; i < pts.length - 2; i = i + 2) {
			midPointList.add(new PointF(pts[i], pts[i + 1]));
		}
		end.set(pts[pts.length - 2], pts[pts.length - 1]);
		// パスの座標も変換
		shapePath.transform(matrix);
		// パスを再作成する
		rebuildPath();
	}

	/**
	 * 図形の属性（大きさ、色など）を文字列へシリアライズする
	 * @param context
	 * @param paintmain 線色、線種、大きさ等
	 * @param paintbg
	 * @return 文字列化された属性値
	 */
	public String toXML(final Context context, final Paint paintmain, final Paint paintbg) {
		StringBuilder sb = new StringBuilder();
		sb.append(DrawUtil.outputStartXmlTag(DrawUtil.XML_ITEM, DrawUtil.XML_ITEM_TYPE, "curvilinear"));
		sb.append(DrawUtil.outputXmlTagColor(DrawUtil.XML_COLOR, paintmain.getColor()));
		sb.append(DrawUtil.outputXmlTag(DrawUtil.XML_WEIGHT, paintmain.getStrokeWidth()));
		sb.append(DrawUtil.outputXmlTag(DrawUtil.XML_START, begin.x, begin.y));
		// The raw samples are written here, not the smoothed midpoints the path curves through.
		for (int m = 0; m < midPointList.size(); m++) {
			PointF middle = midPointList.get(m);
			sb.append(DrawUtil.outputXmlTag(DrawUtil.XML_MIDDLE, middle.x, middle.y));
		}
		sb.append(DrawUtil.outputXmlTag(DrawUtil.XML_END, end.x, end.y));
		sb.append(DrawUtil.outputEndXmlTag(DrawUtil.XML_ITEM));
		return sb.toString();
	}

}
