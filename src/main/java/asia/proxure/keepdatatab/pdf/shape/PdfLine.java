/*
 * Stores a straight segment as begin and end points, keeps the shape path in step with them, moves
 * both points by a matrix and writes them as an XML line item.
 */
package asia.proxure.keepdatatab.pdf.shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import asia.proxure.keepdatatab.pdf.DrawUtil;

public class PdfLine extends PdfShape {

	protected PointF begin = new PointF();
	protected PointF end = new PointF();

	public PdfLine() {
		super();
	}
	
	/**
	 * Returns the stored PointF itself, so changing it changes the line without rebuilding the
	 * path.
	 */
	public PointF getBegin(){
		return begin;
	}
	
	public PointF getEnd(){
		return end;
	}

	/**
	 * Does not rebuild the path; setEnd must follow for the path to match.
	 */
	public void setBegin(float x, float y) {
		begin.set(x,y);
	}
	
	public void setEnd(float x, float y){
		end.set(x,y);
		rebuildPath();
	}

	/**
	 * The path runs from begin to end and is closed back, and the base class's rebuild runs only
	 * after the new path is in place.
	 */
	@Override
	protected void rebuildPath() {
		shapePath.reset();
		shapePath.moveTo(begin.x, begin.y);
		shapePath.lineTo(end.x, end.y);
		shapePath.close();
		super.rebuildPath();
	}

	@Override
	public void transform(Matrix matrix) {
		float[] pts = new float[4];
		pts[0] = begin.x;
		pts[1] = begin.y;
		pts[2] = end.x;
		pts[3] = end.y;
		// Both points are mapped in one call; for example, a translation by (10, 5) moves begin
		// (0, 0) to (10, 5).
		matrix.mapPoints(pts);
		begin.set(pts[0], pts[1]);
		end.set(pts[2], pts[3]);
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
		sb.append(DrawUtil.outputStartXmlTag(DrawUtil.XML_ITEM, DrawUtil.XML_ITEM_TYPE, "line"));
		sb.append(DrawUtil.outputXmlTagColor(DrawUtil.XML_COLOR, paintmain.getColor()));
		sb.append(DrawUtil.outputXmlTag(DrawUtil.XML_WEIGHT, paintmain.getStrokeWidth()));
		sb.append(DrawUtil.outputXmlTag(DrawUtil.XML_START, begin.x, begin.y));
		sb.append(DrawUtil.outputXmlTag(DrawUtil.XML_END, end.x, end.y));
		sb.append(DrawUtil.outputEndXmlTag(DrawUtil.XML_ITEM));
		return sb.toString();
	}

}
