/*
 * Builds a toolbar of drawing buttons, inflated from pdf_draw_panel, that forward clicks to one
 * PdfEditorControl held in a static field. Every button reference is static too, so all panels
 * share them, and the last panel inflated from XML owns them. Mode buttons set the editor's draw
 * mode and then call resetDrawImageButton, which repaints the seven mode buttons so only the
 * active mode looks selected. Colour, undo, redo, save and delete call the editor directly. For a
 * panel to use a given editor, setPdfeditor must run before XML inflation, because the constructor
 * creates its own editor only when none is set.
 */
package asia.proxure.keepdatatab.pdf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.co.zalrotia.R;

public class PdfDrawPanel extends LinearLayout {
	
	/**
	 * Public and static so other code can reach the colour swatch; it is assigned when a panel is
	 * inflated from XML.
	 */
	public static ColorButton btnColor = null;
	private static ImageButton btnDrag = null;
	private static ImageButton btnSelect = null;
	private static ImageButton btnMoji = null;
	private static ImageButton btnStraight = null;
	private static ImageButton btnLine = null;
	private static ImageButton btnCurveline = null;
	private static ImageButton btnRect = null;
	private static ImageButton btnUndo = null;
	private static ImageButton btnRedo = null;
	private static ImageButton btnSave = null;
	private static ImageButton btnDelete = null;
	/**
	 * Shared by all panels; each click listener reads it at click time, so a later setPdfeditor
	 * call redirects buttons that already exist.
	 */
	private static PdfEditorControl pdfeditor = null;
	
	/**
	 * パネルから操作制御するエディターコントローラをセットする
	 * @param aPdfeditor
	 */
	public static void setPdfeditor(final PdfEditorControl aPdfeditor) {
		PdfDrawPanel.pdfeditor = aPdfeditor;
	}

	/**
	 * コードから生成する場合のコンストラクタ
	 * superとして呼び出すのみ
	 */
	public PdfDrawPanel(final Context context) {
		// Neither inflates the layout nor wires any buttons, so the static button fields keep
		// whatever an XML-built panel assigned.
		super(context);
	}

	/**
	 * XMLレイアウトからインスタンス化するときに呼び出す
	 * 画像ボタン等の操作対象になる各種定義
	 */
	public PdfDrawPanel(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Attaches the inflated children to this panel, so the findViewById calls in
		// doButtonAction can reach the buttons.
		LayoutInflater.from(context).inflate(R.layout.pdf_draw_panel, this, true);
		// 操作対象のpdfeditorが未定義の場合は新たに生成する
		if (pdfeditor == null) {
			pdfeditor = new PdfEditorControl(context);
		}
		// Runs after the editor is ensured, because its first step reads the editor's colour.
		doButtonAction();
	}

	/**
	 * 画像ボタン等の操作対象になる各種定義
	 */
	private void doButtonAction() {
		
		btnColor = (ColorButton)findViewById(R.id.btncolor);
		// The swatch starts at the editor's current colour.
		btnColor.setColor(pdfeditor.getColor());
		btnColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pdfeditor.changeColor();
			}});
		
		btnDrag = (ImageButton)findViewById(R.id.btndrag);
		btnDrag.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				pdfeditor.setDrawMode(DrawUtil.DRAW_MODE.DRAG);
				// Drag mode also clears any selection, unlike the other mode buttons.
				pdfeditor.unSelectAll();
				resetDrawImageButton();
			}
		});
		
		btnSelect = (ImageButton)findViewById(R.id.btnselect);
		btnSelect.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				pdfeditor.setDrawMode(DrawUtil.DRAW_MODE.SELECT);
				resetDrawImageButton();
			}
		});
		btnMoji = (ImageButton)findViewById(R.id.btnmoji);
		btnMoji.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				pdfeditor.setDrawMode(DrawUtil.DRAW_MODE.TEXT);
				resetDrawImageButton();
			}
		});
		btnStraight = (ImageButton)findViewById(R.id.btnstraight);
		btnStraight.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				pdfeditor.setDrawMode(DrawUtil.DRAW_MODE.STRAIGHT);
				resetDrawImageButton();
			}
		});
		btnLine = (ImageButton)findViewById(R.id.btnline);
		btnLine.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				pdfeditor.setDrawMode(DrawUtil.DRAW_MODE.LINE);
				resetDrawImageButton();
			}
		});
		btnCurveline = (ImageButton)findViewById(R.id.btnCurveline);
		btnCurveline.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				pdfeditor.setDrawMode(DrawUtil.DRAW_MODE.CURVE_LINE);
				resetDrawImageButton();
			}
		});
		btnRect = (ImageButton)findViewById(R.id.btnrect);
		btnRect.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				pdfeditor.setDrawMode(DrawUtil.DRAW_MODE.RECT);
				resetDrawImageButton();
			}
		});
		btnUndo = (ImageButton)findViewById(R.id.btnundo);
		btnUndo.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				// Undo, redo, save and delete leave the draw mode unchanged, so they do not call
				// resetDrawImageButton.
				pdfeditor.undo();
			}
		});
		btnRedo = (ImageButton)findViewById(R.id.btnredo);
		btnRedo.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				pdfeditor.redo();
			}
		});
		btnSave = (ImageButton)findViewById(R.id.btnsave);
		btnSave.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				pdfeditor.saveAndUpload();
			}
		});
		btnDelete = (ImageButton)findViewById(R.id.btndelete);
		btnDelete.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				pdfeditor.removeSelectedLayer();
			}
		});
	}
	
	/**
	 * ImageButtonのリソースをセットする
	 */
	public static void resetDrawImageButton(){
		// Needs a panel built from XML first, since these static fields are null until then. All
		// seven mode buttons are set to their normal image first, so exactly one ends up selected
		// after the switch below.
		btnDrag.setBackgroundResource(R.drawable.drag_nor);
		btnSelect.setBackgroundResource(R.drawable.select_nor);
		btnMoji.setBackgroundResource(R.drawable.moji_nor);
		btnStraight.setBackgroundResource(R.drawable.straight_nor);
		btnLine.setBackgroundResource(R.drawable.line_nor);
		btnCurveline.setBackgroundResource(R.drawable.curve_nor);
		btnRect.setBackgroundResource(R.drawable.rect_nor);
		switch(pdfeditor.getDrawMode()){
		case DRAG:
			btnDrag.setBackgroundResource(R.drawable.drag_sel);
			break;
		case SELECT:
			btnSelect.setBackgroundResource(R.drawable.select_sel);
			break;
		case LINE:
			btnLine.setBackgroundResource(R.drawable.line_sel);
			break;
		case STRAIGHT:
			btnStraight.setBackgroundResource(R.drawable.straight_sel);
			break;
		case CURVE_LINE:
			btnCurveline.setBackgroundResource(R.drawable.curve_sel);
			break;
		case TEXT:
			btnMoji.setBackgroundResource(R.drawable.moji_sel);
			break;
		case RECT:
			btnRect.setBackgroundResource(R.drawable.rect_sel);
			break;
		// Any mode not listed above highlights the drag button.
		default:
			btnDrag.setBackgroundResource(R.drawable.drag_sel);
			break;
		}
	}

}
