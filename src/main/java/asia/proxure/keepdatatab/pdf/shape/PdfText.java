/*
 * Builds and draws a text annotation whose box is computed rather than dragged. setText splits the
 * text into lines, and measureSize builds an untransformed padded box and baseline from the start
 * point, the widest line and the font metrics, then reapplies the stored matrix through transform.
 * transform maps the corners, start point and baseline together, then rebuilds the baseline path
 * the text follows along with the inherited outline and control points. Each line is drawn along
 * that baseline, so rotated or scaled text stays aligned with its box. toXML writes out the
 * transformed geometry, colours and text.
 */
package asia.proxure.keepdatatab.pdf.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;

import asia.proxure.keepdatatab.pdf.DrawUtil;
import asia.proxure.keepdatatab.util.CommPreferences;

/**
 * 文字クラス
 * 
 */
public class PdfText extends PdfRect{

	/**
	 * Lines from the last setText; while null, measureSize measures text as a single line.
	 */
	private String[] lsttext = null;
	private static final float PADDING = 6.0f;
	private String text = "";
	private Paint paint = new Paint();
	private PointF baselineSt = new PointF();
	private PointF baselineEd = new PointF();
	private float offsetX;
	
	/**
	 * Straight path along the transformed baseline; draw writes every line onto it.
	 */
	private Path textPath = new Path();
	
	public PdfText(){
		super();
		// Hide six of the nine handles, leaving the middles of the left and right sides and the
		// centre; isOnCtrlPoint never reports the centre, so only the two side handles can be hit.
		undrawControlPoint(0);
		undrawControlPoint(1);
		undrawControlPoint(2);
		undrawControlPoint(4);
		undrawControlPoint(5);
		undrawControlPoint(6);
	}

	/**
	 * measureSize reads this paint, so the box is resized for the new font.
	 */
	public void setPaint(Paint paint){
		this.paint = paint;
		measureSize();
	}

	public String getText(){
		return text;
	}

	public void setText(String text){
		this.text = text;
		// An empty string still splits into one element, so the box keeps the height of one line.
		lsttext = text.split("\n");
		measureSize();
	}

	public void setBegin(float x , float y){
		begin.set(x, y);
		measureSize();
	}

	/**
	 * Ignored: the box size follows from the text and the paint, not from a dragged end point.
	 */
	public void setEnd(float x , float y){
	}
	
	public void draw(Canvas canvas, Paint paint){
		if(lsttext != null){
			for(int i = 0; i < lsttext.length;i++){
				// Line i is shifted down by i times the text size of the given paint, matching the
				// extra height measureSize adds per line with its own paint.
				canvas.drawTextOnPath(lsttext[i], textPath, offsetX, i * paint.getTextSize(), paint);
			}
		}
	}
	
	/**
	 * コントロールポイントを表示する
	 * @param canvas キャンバス
	 * @param paint ペン
	 */
	public void drawControlPoints(Canvas canvas, Paint paint){
		super.drawControlPoints(canvas, paint);
	}
	
	/**
	 * 背景図形を描く
	 * @param canvas キャンバス
	 * @param paint ペン
	 */
	public void drawBackGround(Canvas canvas, Paint paint){
		// Runs the inherited shape drawing as the background behind the text.
		super.draw(canvas, paint);
	}
	
	protected void rebuildPath(){
		// The text path is rebuilt before the parent recomputes the outline, bounds and handle
		// positions.
		textPath.reset();
		textPath.moveTo(baselineSt.x , baselineSt.y);
		textPath.lineTo(baselineEd.x, baselineEd.y);
		textPath.close();
		super.rebuildPath();
	}

	public void transform(Matrix matrix){
		subMatrix.set(matrix);
		
		float[] points = new float[] {  begin.x, begin.y,
										lefttop.x, lefttop.y,
										leftbottom.x, leftbottom.y,
										righttop.x, righttop.y,
										rightbottom.x, rightbottom.y,
										baselineSt.x, baselineSt.y,
										baselineEd.x, baselineEd.y
		};
		
		matrix.mapPoints(points);
		
		int i = 0;
		// Results come back in the order packed above: begin, the four corners, then the two
		// baseline ends.
		begin.set(points[i], points[1]);
		
		i+=2;
		lefttop.set(points[i], points[3]);
		i+=2;
		leftbottom.set(points[i], points[5]);
		i+=2;
		righttop.set(points[i], points[7]);
		i+=2;
		rightbottom.set(points[i], points[9]);
		i+=2;
		baselineSt.set(points[i], points[11]);
		i+=2;
		baselineEd.set(points[i], points[13]);
		
		offsetX = 0;
		rebuildPath();
	}		
	
	@Override
	public void measureSize(){
		Paint.FontMetrics fm = paint.getFontMetrics();
		
		float fonttop = Math.abs(fm.top);
		float fontbottom = Math.abs(fm.bottom);
		float width = 0;
		if(lsttext == null){
			width = paint.measureText(text);
		}
		else{
			for(int i = 0;i < lsttext.length;i++){
				float tmp = paint.measureText(lsttext[i]);
				if(tmp > width){
					width = tmp;
				}
			}
		}
		
		// begin already carries the stored transform, so measure from its untransformed position.
		Matrix inverse = new Matrix();
		subMatrix.invert(inverse);
		float[] origin = new float[] { begin.x, begin.y };
		inverse.mapPoints(origin);
		begin.set(origin[0], origin[1]);
		
		lefttop.x = begin.x - PADDING;
		lefttop.y = begin.y - fonttop - PADDING;
		leftbottom.x = lefttop.x;
		leftbottom.y = begin.y + fontbottom + PADDING;
		righttop.x = begin.x + width + PADDING;
		righttop.y = lefttop.y;
		rightbottom.x = righttop.x;
		rightbottom.y = leftbottom.y;
		
		if(lsttext != null){
			leftbottom.y += (lsttext.length-1) * paint.getTextSize();
			rightbottom.y += (lsttext.length-1) * paint.getTextSize();
		}
		
		baselineSt.x = begin.x;
		baselineSt.y = begin.y;
		baselineEd.x = begin.x + width;
		baselineEd.y = begin.y;
		// Maps the box and begin back into transformed space and rebuilds the paths; subMatrix
		// stays the same because it is passed to itself.
		transform(subMatrix);
	}
	
	/**
	 * スタイルを除く図形だけをXMLとして書き出す
	 * 
	 * @return XMLの文字列
	 */
	public String toXML(Context context, Paint paintmain,Paint paintbg){
		StringBuilder build = new StringBuilder();
		build.append(DrawUtil.outputStartXmlTag(DrawUtil.XML_ITEM, DrawUtil.XML_ITEM_TYPE, "text"));
		build.append(DrawUtil.outputXmlTagColor(DrawUtil.XML_COLOR, paintmain.getColor()));
		// The text size is stored under the weight tag.
		build.append(DrawUtil.outputXmlTag(DrawUtil.XML_WEIGHT, paintmain.getTextSize()));
		// CDATA終端がテキスト内にあっても壊れないよう分割する
		build.append(DrawUtil.outputXmlTag(DrawUtil.XML_TEXT, "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>"));
		build.append(DrawUtil.outputXmlTag(DrawUtil.XML_START, baselineSt.x, baselineSt.y));
		build.append(DrawUtil.outputXmlTag(DrawUtil.XML_LEFTTOP, lefttop.x, lefttop.y));
		build.append(DrawUtil.outputXmlTag(DrawUtil.XML_RIGHTTOP, righttop.x, righttop.y));
		build.append(DrawUtil.outputXmlTag(DrawUtil.XML_RIGHTBOTTOM, rightbottom.x, rightbottom.y));
		build.append(DrawUtil.outputXmlTag(DrawUtil.XML_LEFTBOTTOM, leftbottom.x, leftbottom.y));
		build.append(DrawUtil.outputXmlTagColor(DrawUtil.XML_BGCOLOR, paintbg.getColor()));
		final CommPreferences sharePrefs = new CommPreferences(context);
		if(sharePrefs.checkRestApi2_5()){
			// Written only when the preference check passes: 0 when the main paint's typeface is
			// the SANS_SERIF instance itself, 1 for any other typeface or null.
			build.append(DrawUtil.outputXmlTag(DrawUtil.XML_FONT, (paintmain.getTypeface() == Typeface.SANS_SERIF) ? 0 : 1));
		}
		build.append(DrawUtil.outputEndXmlTag(DrawUtil.XML_ITEM));
		
		return build.toString();
	}
}
