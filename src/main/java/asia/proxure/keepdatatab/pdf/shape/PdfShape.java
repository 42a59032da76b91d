package asia.proxure.keepdatatab.pdf.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * pdf図形抽象クラス
 * 
 */
public abstract class PdfShape {

	/**
	 * Handle half-size in screen pixels. setBaseMatrix converts it into shape coordinates.
	 */
	protected final int CTRL_SIZE = 15 ;
	
	private int cur_ctrl_size;				//基本MATRIX適用後のコントロールサイズ
	
	protected Path shapePath;				//図形path
	/**
	 * Holds nine x,y pairs set by rebuildPath: 0 left-top, 1 top-middle, 2 right-top, 3
	 * right-middle, 4 right-bottom, 5 bottom-middle, 6 left-bottom, 7 left-middle, 8 center. It is
	 * null until rebuildPath runs.
	 */
	private float[] controlPoints;			//コントロールポイント
	protected boolean isSelected = false;	//選択されているかどうか
	protected RectF innerRect = new RectF();		//図形を囲むrectangle
	/**
	 * One flag per control point. 0 shows the point, 1 hides it from both drawing and hit testing.
	 */
	private int[] controlPointsDrawFlg;	//コントロールポイント不表示フラグ
	
	public PdfShape(){
		shapePath = new Path();
		drawAllControlPoint();				//デフォルトでは全コントロール点を表示する
	}

	/**
	 * 基本MATRIXを設置する
	 * @param matrix 基本MATRIX
	 */
	public void setBaseMatrix(Matrix matrix){
		Matrix invertmat = new Matrix();
		matrix.invert(invertmat);
		// Mapping through the inverse keeps handles the same size on screen at any zoom. A base
		// scale of 2 gives 15 / 2 = 7.5, which truncates to 7. If the matrix cannot be inverted,
		// invertmat stays identity and the size stays 15.
		cur_ctrl_size = (int)invertmat.mapRadius(CTRL_SIZE);
	}
	
	/**
	 * 図形を描く
	 * @param canvas キャンバス
	 * @param paint ペン
	 */
	public void draw(Canvas canvas, Paint paint){
			canvas.drawPath(shapePath, paint);
	}
	
	/**
	 * 背景図形を描く
	 * @param canvas キャンバス
	 * @param paint ペン
	 */
	public void drawBackGround(Canvas canvas, Paint paint){
	}
	
	/**
	 * 枠を描画する
	 * @param canvas キャンバス
	 * @param paint ペン
	 */
	public void drawFrame(Canvas canvas, Paint paint){
		if(isSelected){
			Path path = new Path();
			// The frame joins only the four corners, points 0, 2, 4 and 6.
			path.moveTo(controlPoints[0],controlPoints[1]);
			path.lineTo(controlPoints[4],controlPoints[5]);
			path.lineTo(controlPoints[8],controlPoints[9]);
			path.lineTo(controlPoints[12],controlPoints[13]);
			path.lineTo(controlPoints[0],controlPoints[1]);
			path.close();
			canvas.drawPath(path, paint);
		}		
	}
	
	/**
	 * コントロールポイントを表示する
	 * @param canvas キャンバス
	 * @param paint ペン
	 */
	public void drawControlPoints(Canvas canvas, Paint paint){
		if(isSelected){
			for(int i=0 ; i<controlPoints.length ; i+=2){
				if(controlPointsDrawFlg[i/2]==0){	//表示フラグを判定する		
					canvas.drawRect(controlPoints[i]-cur_ctrl_size,
											controlPoints[i+1]-cur_ctrl_size,
											controlPoints[i]+cur_ctrl_size,
											controlPoints[i+1]+cur_ctrl_size, paint);
				}
			}
		}
	}
		
	/**
	 * 選択状態を設置する
	 * @param selected 選択状態
	 */
	public void setSelected(boolean selected){
		isSelected = selected;
	}
	
	/**
	 * 選択されているかを取得する
	 * @return 選択状態
	 */
	public boolean isSelected(){
		return isSelected;
	}
	
	/**
	 * 存在範囲を取得する
	 * @return 存在範囲
	 */
	public RectF getRect(){
		return new RectF(innerRect);
	}

	/**
	 * 変形する
	 * @param matrix 変形行列
	 */
	public abstract void transform(Matrix matrix); 

	/**
	 * スタイルを除く図形だけをXMLとして書き出す
	 * 
	 * @return XMLの文字列
	 */
	public abstract String toXML(Context context, Paint paintmain, Paint paintbg);
	
	/**
	 * 図形を再構成する
	 */
	protected void rebuildPath(){
		if(shapePath != null){
			shapePath.computeBounds(innerRect, true);
			controlPoints = new float[]{	//コントロールポイントの位置を更新する
					innerRect.left,innerRect.top,	
					(innerRect.right+innerRect.left)/2,innerRect.top,
					innerRect.right,innerRect.top,
					innerRect.right,(innerRect.top+innerRect.bottom)/2,
					innerRect.right,innerRect.bottom,
					(innerRect.right+innerRect.left)/2,innerRect.bottom,
					innerRect.left,innerRect.bottom,
					innerRect.left,(innerRect.top+innerRect.bottom)/2,
					(innerRect.right+innerRect.left)/2,(innerRect.top+innerRect.bottom)/2
			};
		}
	}
	
	/**
	 * 全コントロールポイントを表示する
	 */
	protected void drawAllControlPoint(){
		controlPointsDrawFlg = new int[]{
				0,0,0,0,0,0,0,0,0,
		};
	}
	
	/**
	 * 指定位置のコントロールポイントを表示しない(直線用)
	 * @param i コントロールポイント検索用インデックス
	 */
	protected void undrawControlPoint(int i){
		// Indexes outside 0..8 are ignored.
		if(i>=0 && i<=8){
			controlPointsDrawFlg[i] = 1;
		}
	}
	
	/**
	 * コントロールポイントの位置を返す
	 * @return コントロールポイント位置
	 */
	public float[] getControlPoints(){
		return controlPoints.clone();
	}

	/**
	 * コントロールポイントとの当たり判定を行う
	 * 
	 * @param x x座標
	 * @param y y座標
	 * @return 当たったコントロールポイントのインデックス　-1の場合は当たったコントロールポイントがない
	 */
	public int isOnCtrlPoint(int x, int y){
		// Square around the touch, so a hit must land within cur_ctrl_size of a point on both
		// axes.
		Rect rect = new Rect(x - cur_ctrl_size, y - cur_ctrl_size,
				x + cur_ctrl_size, y + cur_ctrl_size);
		int k = 0;
		for(int i=0 ; i<controlPoints.length ; i+=2){
			if (controlPointsDrawFlg[i/2] == 0
				&& rect.contains((int)controlPoints[i], (int)controlPoints[i + 1])) {
				// The first matching point wins. k counts hidden points too, so it equals the
				// point number. The center point 8 reports -1 and can never be grabbed.
				return (k==8)?-1:k;
			}else{
				k++;
			}
		}
		return -1;
	}

	/**
	 * 図形上の座標かどうかを判定する
	 * <p>二次コントロール領域まで見る
	 * 
	 * @param x x座標
	 * @param y y座標
	 * @return true: 座標は図形の上 false: 座標は図形の上ない
	 */
	public boolean isOnShape(int x, int y){
		RectF rect = new RectF(innerRect);
		// Grows the bounds by the handle size on every side, so touches on the outer handles still
		// count.
		rect.inset(-cur_ctrl_size, -cur_ctrl_size);
		return rect.contains(x, y);
	}
	
	/**
	 * 図形が指定の範囲に含まれるかどうかを返す
	 * @param rect 指定範囲
	 * @return true: 範囲内 false: 範囲外
	 */
	public  boolean isInterSect(RectF rect){
		// True only when the bounds lie wholly inside rect. Partial overlap returns false.
		return rect.contains(innerRect);
	}
	
}
