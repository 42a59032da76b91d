/*
 * A line whose end snaps to horizontal or vertical through the begin point.
 */
package asia.proxure.keepdatatab.pdf.shape;

public class PdfLineStraight extends PdfLine {
	
	/**
	 * 直線の終点を設定する（水平または垂直に補正）
	 * @param x
	 * @param y
	 */
	@Override
	public void setEnd(float x, float y) {
		// Ties go horizontal: begin (0, 0) with touch (10, 3) gives end (10, 0), and touch (3, 10)
		// gives (0, 10).
		if(Math.abs(begin.x - x) >= Math.abs(begin.y - y)){
			end.set(x, begin.y);
			drawAllControlPoint();
			undrawControlPoint(0);
			undrawControlPoint(2);
			undrawControlPoint(4);
			undrawControlPoint(6);
			undrawControlPoint(1);
			undrawControlPoint(5);
		}else{
			end.set(begin.x, y);
			drawAllControlPoint();
			undrawControlPoint(0);
			undrawControlPoint(2);
			undrawControlPoint(4);
			undrawControlPoint(6);
			undrawControlPoint(3);
			undrawControlPoint(7);
		}
		rebuildPath();
	}
	
}
