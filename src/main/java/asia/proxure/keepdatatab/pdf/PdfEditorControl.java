/*
 * Holds the annotation layers drawn over a multi-page PDF, with per-page undo and redo, and turns
 * them into an XML document that is saved to app-private storage or uploaded to the server. Layers
 * live in one list covering every page and a second list for the page being shown.
 * drawingDisplayByPage rebuilds that second list and resets history, while add, remove, undo and
 * redo keep both lists in step and tell the listener. Pages are tracked in a map keyed by page
 * number, and its hasItems flag decides which pages are written. srcXmlDrawInfo holds the last
 * saved or loaded XML, and updatedDrawing compares it with a fresh serialization. Uploads run on a
 * worker thread and report back through a Handler, which then shows the dialogs.
 */
package asia.proxure.keepdatatab.pdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.CommShowDialog;
import asia.proxure.keepdatatab.DialogAdapter;
import asia.proxure.keepdatatab.DialogItemBean;
import asia.proxure.keepdatatab.PictureFolderStatus;
import asia.proxure.keepdatatab.pdf.DrawUtil.DRAW_MODE;
import asia.proxure.keepdatatab.util.PrivateUtility;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.shareserver.CommCoreSubUser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_BGCOLOR;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_COLOR;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_END;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_FONT;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_ITEM;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_ITEM_TYPE;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_LEFTBOTTOM;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_LEFTTOP;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_MIDDLE;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_PAGE;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_PAGE_HEIGHT;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_PAGE_NO;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_PAGE_WIDTH;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_PDF;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_RIGHTBOTTOM;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_RIGHTTOP;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_SPLIT;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_START;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_TEXT;
import static asia.proxure.keepdatatab.pdf.DrawUtil.XML_WEIGHT;

public class PdfEditorControl {
	/**
	 * Results of getFilePermission: read-only hides the server save option, not-edit allows a
	 * server save only under a new name, and edit also allows overwriting the source file.
	 */
	private static final int PERM_READONLY = -1;
	private static final int PERM_NOT_EDIT = 0;
	private static final int PERM_EDIT = 1;

	private Context context;
	private HashMap<String, PageInfo> mapPageInfo;
	private int curPageNo;
	private int color = Color.RED;
	private int bkgcolor = Color.WHITE;
	private Typeface fontType = Typeface.SANS_SERIF;
	private int fontSize = 20;
	private int strokeWidth = 3;
	private DRAW_MODE drawmode = DRAW_MODE.DRAG;
	/**
	 * Every layer loaded or drawn, on any page; listLayerShowing is the subset on the current
	 * page, and both lists must gain and lose the same layers.
	 */
	private ArrayList<DrawLayer> listLayerAll;
	private ArrayList<DrawLayer> listLayerShowing;
	private ArrayList<History> listHistory;
	/**
	 * Index into listLayerShowing of the layer the hit tests last found, or of the last one added;
	 * -1 or any out-of-range value means none, which currentLayer turns into null.
	 */
	private int curIndex = -1;
	/**
	 * Index of the last applied entry in listHistory; undo steps it back, redo steps it forward,
	 * and -1 means nothing is left to undo.
	 */
	private int curHistIndex = -1;
	/**
	 * Exact XML text of the last saved, loaded or uploaded state, compared character for character
	 * by updatedDrawing.
	 */
	private String srcXmlDrawInfo = "";

	/**
	 * Created together with the control, so runnables posted to it run on the looper of the
	 * constructing thread, not on the upload thread.
	 */
	final Handler m_notify_handler = new Handler();
	private ProgressDialog m_dlgProg = null;
	/**
	 * Status written by the upload thread before it posts the finish runnable, which reads it: 0
	 * is success, and 409, 4092 and 4093 each get their own handling.
	 */
	private int result = 0;

	private PictureFolderStatus pdfData = null;
	private String srcFileName = "";
	private String dstFullPath = null;
	/**
	 * Upload mode passed to the server: "1" for a new file, "0" for an overwrite; confOverWrite
	 * sets "0", and it is put back to "1" after each upload finishes.
	 */
	private String fileUpType = "1";

	private OnLayerChangedListener mOnLayerChangedListener = null;

	/**
	 * Receives removed layers (including undo and redo of an add), added and re-added layers, and
	 * pen color changes made through setColor.
	 */
	public interface OnLayerChangedListener {
		void layerDeleted(DrawLayer layer);
		void layerReAdded(DrawLayer layer);
		void colorChanged(int color);
	}

	/**
	 * Size and state of one page; hasItems decides whether getDrawXMLInfo writes the page, and
	 * pageno is only filled in for pages read from XML.
	 */
	private class PageInfo {
		public int width;
		public int height;
		public boolean hasItems;
		public int pageno = 0;

		PageInfo(int w, int h) {
			width = w;
			height = h;
			hasItems = false;
		}
	}

	/**
	 * The baseline is the XML wrapper with no pages, exactly what getDrawXMLInfo produces while no
	 * page has items, so a fresh control reports no update.
	 */
	public PdfEditorControl(Context context) {
		this.context = context;
		mapPageInfo = new HashMap<String, PageInfo>();
		StringBuilder sb = new StringBuilder();
		srcXmlDrawInfo = getDrawXMLInfo(sb);

		curPageNo = -1;
		color = Color.RED;
		bkgcolor = Color.WHITE;
		fontSize = 20;
		strokeWidth = 3;
		drawmode = DRAW_MODE.DRAG;
		curIndex = -1;
		listLayerAll = new ArrayList<DrawLayer>();
		listLayerShowing = new ArrayList<DrawLayer>();
		listHistory = new ArrayList<History>();
		curHistIndex = -1;
	}

	public void setOnLayerChangedListener(OnLayerChangedListener listener) {
		mOnLayerChangedListener = listener;
	}

	/**
	 * Makes the page current and records its size only the first time; later calls for the same
	 * page keep the first width, height and hasItems.
	 */
	public void setPageInfo(int pageno, int w, int h) {
		curPageNo = pageno;
		if (mapPageInfo.containsKey(String.valueOf(pageno)) == false) {
			mapPageInfo.put(String.valueOf(pageno), new PageInfo(w, h));
		}
	}

	/**
	 * Sets hasItems on the current page only, from the count of showing layers; a page that was
	 * never passed to setPageInfo or loaded from XML is not in the map, so it is skipped.
	 */
	private void changePageInfo(int count) {
		Log.d("BizCube", "changePageInfo:" + curPageNo + " " + count);
		if (mapPageInfo.containsKey(String.valueOf(curPageNo))) {
			mapPageInfo.get(String.valueOf(curPageNo)).hasItems = (count > 0);
		}
	}

	/**
	 * Must run before any permission check, upload or local file call, since they all read
	 * pdfData.
	 */
	public void setPdfData(PictureFolderStatus data) {
		pdfData = data;
		srcFileName = pdfData.getName();
	}

	/**
	 * Edit needs a user who is not read-only, a folder that is not a backup, owner or edit rights,
	 * no lock or only the owner's own lock, and a file that is not a copy source. A user with no
	 * owner or edit rights gets not-edit; a user with rights who fails the lock or copy check gets
	 * read-only, like a read-only user.
	 */
	public int getFilePermission() {
		int retStatus = PERM_READONLY;
		if (pdfData.isReadOnlyUser() == false && pdfData.isBackUpFolder() == false) {
			if (pdfData.isOwner() || pdfData.isEditPermission()) {
				if (pdfData.isLocking() == false || pdfData.isOwnerLocking()) {
					if (pdfData.isCopySrcFile() == false) {
						retStatus = PERM_EDIT;	//edit ok
					}
				}
			} else {
				retStatus = PERM_NOT_EDIT;	//no permission (not save)
			}
		}
		return retStatus;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		if (mOnLayerChangedListener != null) {
			mOnLayerChangedListener.colorChanged(color);
		}
	}

	/**
	 * Color of the current layer, falling back to the background color rather than the pen color
	 * when no layer is current.
	 */
	public int getCurrentColor() {
		DrawLayer layer = currentLayer();
		return (layer != null)?layer.getColor():bkgcolor;
	}

	public void setBkgColor(int color) {
		bkgcolor = color;
	}

	public int getBkgColor() {
		return bkgcolor;
	}

	/**
	 * For a current text layer, returns its text background; with withAlpha false the color is
	 * rebuilt from red, green and blue only, which makes it fully opaque.
	 */
	public int getCurrentBkgColor(boolean withAlpha) {
		int retColor = bkgcolor;
		DrawLayer layer = currentLayer();
		if (layer != null && layer.isText()) {
			if (withAlpha) {
				retColor = layer.getTextBgColor();
			} else {
				int calc_rgb = layer.getTextBgColor();
				retColor = Color.rgb(Color.red(calc_rgb), Color.green(calc_rgb), Color.blue(calc_rgb));
			}
		}
		return retColor;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	/**
	 * Returns twice the stored value, so the default 3 gives 6; changeSelectedColorAndStroke
	 * applies the same doubling to layers.
	 */
	public int getStrokeWidth() {
		return strokeWidth * 2;
	}

	/**
	 * Takes the width of the last selected showing layer in list order, or else the doubled pen
	 * width.
	 */
	public int getSelectedStrokeWidth() {
		int retWidth = getStrokeWidth();
		for (int i = listLayerShowing.size() - 1; i >= 0; i--) {
			if (listLayerShowing.get(i).isSelected()) {
				retWidth = listLayerShowing.get(i).getStrokeWidth();
				break;
			}
		}
		return retWidth;
	}

	public Typeface getFontType() {
		return fontType;
	}

	public Typeface getCurrentFontType() {
		Typeface retType = getFontType();
		DrawLayer layer = currentLayer();
		if (layer != null && layer.isText()) {
			retType = layer.getFontType();
		}
		return retType;
	}

	public void setFontType(Typeface font) {
		this.fontType = font;
	}

	/**
	 * Doubled like getStrokeWidth: the default 20 gives 40.
	 */
	public int getFontSize() {
		return fontSize * 2;
	}

	/**
	 * A current text layer's own size wins over the default; for any other layer, or none, the
	 * doubled default is returned.
	 */
	public int getCurrentTextSize() {
		int fontSize = getFontSize();
		DrawLayer layer = currentLayer();
		if (layer != null && layer.isText()) {
			fontSize = layer.getTextSize();
		}
		return fontSize;
	}

	public void setFontSize(int size) {
		this.fontSize = size;
	}

	public DRAW_MODE getDrawMode() {
		return drawmode;
	}

	public void setDrawMode(DRAW_MODE mode) {
		drawmode = mode;
	}

	/**
	 * Only layers on the current page get the matrix; layers on other pages keep whatever they
	 * had.
	 */
	public void setBaseMatrix(Matrix matrix) {
		for (int i = 0; i < listLayerShowing.size(); i++) {
			listLayerShowing.get(i).setBaseMatrix(matrix);
		}
	}

	/**
	 * Appends to both lists, makes the new layer current and marks the page as having items. With
	 * isForceAdd the add is recorded, and redo entries past curHistIndex are dropped first: after
	 * undoing two of five adds, a new add leaves four entries with the index at 3. Undo and redo
	 * pass false, so history is left alone.
	 */
	public void add(DrawLayer layer, boolean isForceAdd) {
		listLayerAll.add(layer);
		listLayerShowing.add(layer);
		changePageInfo(listLayerShowing.size() );
		curIndex = listLayerShowing.size() - 1;
		if (mOnLayerChangedListener != null) {
			mOnLayerChangedListener.layerReAdded(layer);
		}

		if (isForceAdd) {
			//clear from last
			for (int i = listHistory.size() - 1; i > curHistIndex; i--) {
				listHistory.remove(i);
			}
			listHistory.add(new History(layer, true));
			curHistIndex = listHistory.size() - 1;
		}
	}

	/**
	 * Removes whatever curIndex points to; nothing happens when no layer is current.
	 */
	public void removeCurrentLayer(boolean isForceDel) {
		remove(curIndex, isForceDel);
	}

	/**
	 * With isForceDel the removal is a user erase: the redo tail is cut and a new history entry is
	 * added. Otherwise any history entry for the layer is dropped, and curHistIndex moves back
	 * when that entry sat at or before it, so the index keeps pointing at the last applied entry
	 * that remains.
	 */
	private void remove(int index, boolean isForceDel) {
		Log.d("BizCube", "remove:" + index + isForceDel);
		if (index < 0 || index >= listLayerShowing.size()) {
			return;
		}

		DrawLayer layer = listLayerShowing.remove(index);
		// The count is taken after the removal, so the page loses hasItems when its last layer
		// goes.
		changePageInfo(listLayerShowing.size() );
		listLayerAll.remove(layer);
		// Deselected here because a later re-add through add does not change selection.
		layer.setSelected(false);
		if (mOnLayerChangedListener != null) {
			mOnLayerChangedListener.layerDeleted(layer);
		}

		if (isForceDel) {
			//clear from last
			for (int i = listHistory.size() - 1; i > curHistIndex; i--) {
				listHistory.remove(i);
			}
			listHistory.add(new History(layer, false));
			curHistIndex = listHistory.size() - 1;
		} else {
			int idx = indexOfHistory(layer);
			if (idx >= 0 && idx < listHistory.size()) {
				listHistory.remove(idx);
				if (idx <= curHistIndex) {
					curHistIndex--;
				}
			}
		}
		return;
	}

	/**
	 * True when the current serialization differs in any character from the baseline.
	 */
	public boolean updatedDrawing() {
		boolean ret = (srcXmlDrawInfo.equals(getDrawXMLInfo()) == false);
		return ret;
	}

	/**
	 * Hit tests scan from the end, so the most recently added layer under the point wins; each
	 * test sets curIndex as a side effect, to -1 on a miss.
	 */
	public boolean isOnSelectedTextShape(float fx, float fy) {
		curIndex = -1;
		for (int i = listLayerShowing.size() - 1; i >= 0; i--) {
			if (listLayerShowing.get(i).isSelected() && listLayerShowing.get(i).isText()) {
				if (listLayerShowing.get(i).isOnShape(fx, fy)) {
					curIndex = i;
					break;
				}
			}
		}
		return (curIndex >= 0);
	}
	public boolean isOnTextShape(float fx, float fy) {
		curIndex = -1;
		for (int i = listLayerShowing.size() - 1; i >= 0; i--) {
			if (listLayerShowing.get(i).isText()) {
				if (listLayerShowing.get(i).isOnShape(fx, fy)) {
					curIndex = i;
					break;
				}
			}
		}
		return (curIndex >= 0);
	}
	public boolean isOnSelectedShape(float fx, float fy) {
		curIndex = -1;
		for (int i = listLayerShowing.size() - 1; i >= 0; i--) {
			if (listLayerShowing.get(i).isSelected()) {
				if (listLayerShowing.get(i).isOnShape(fx, fy)) {
					curIndex = i;
					break;
				}
			}
		}
		Log.d("BizCube", "isOnSelectedShape:" + curIndex);
		return (curIndex >= 0);
	}
	/**
	 * True only when at least one layer is selected and every selected layer is text; an empty
	 * selection gives false.
	 */
	public boolean isOnlyTextSelected() {
		boolean ret = false;
		for (int i = listLayerShowing.size() - 1; i >= 0; i--) {
			if (listLayerShowing.get(i).isSelected()) {
				if (listLayerShowing.get(i).isText()) {
					ret = true;
				} else {
					ret = false;
					break;
				}
			}
		}
		return ret;
	}
	public DrawLayer currentLayer() {
		DrawLayer layer = null;
		if (curIndex >= 0 && curIndex < listLayerShowing.size()) {
			layer = listLayerShowing.get(curIndex);
		}
		return layer;
	}

	/**
	 * The picker callback updates the pen color and width and also applies both to every selected
	 * layer.
	 */
	public void changeColor() {
		ColorPickerDialog colorPicker = new ColorPickerDialog(context, new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int color, int weight) {
				setColor(color);
				setStrokeWidth(weight);
				changeSelectedColorAndStroke(color, weight);
			}
		}, getColor(), getSelectedStrokeWidth());
		colorPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
		colorPicker.setOnlyShowColor(isOnlyTextSelected());
		colorPicker.show();
	}

	/**
	 * Only the pen color changes here; selected layers keep their color and width.
	 */
	public void changeTextColor() {
		ColorPickerDialog colorPicker = new ColorPickerDialog(context, new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int color, int weight) {
				setColor(color);
			}
		}, getColor(), getSelectedStrokeWidth());
		colorPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
		colorPicker.setOnlyShowColor(isOnlyTextSelected());
		colorPicker.show();
	}

	/**
	 * Reverts the entry at curHistIndex: an added layer is taken out of both lists, and an erased
	 * one is appended again through add without recording history.
	 */
	public void undo() {
		if (curHistIndex < 0 || curHistIndex >= listHistory.size()) {
			return;
		}

		History history = listHistory.get(curHistIndex);
		if (history.isAdded) {
			//inkdraw mode
			listLayerShowing.remove(history.layer);
			changePageInfo(listLayerShowing.size() );
			listLayerAll.remove(history.layer);
			if (mOnLayerChangedListener != null) {
				mOnLayerChangedListener.layerDeleted(history.layer);
			}
		} else {
			//eraser
			add(history.layer, false);
		}
		curHistIndex--;
	}

	/**
	 * Reapplies the entry just after curHistIndex, the mirror of undo; does nothing when no undone
	 * entry remains.
	 */
	public void redo() {
		if (curHistIndex + 1 < 0 || curHistIndex + 1 >= listHistory.size()) {
			return;
		}

		History history = listHistory.get(curHistIndex + 1);
		if (history.isAdded) {
			//inkdraw mode
			add(history.layer, false);
		} else {
			//eraser
			listLayerShowing.remove(history.layer);
			changePageInfo(listLayerShowing.size() );
			listLayerAll.remove(history.layer);
			if (mOnLayerChangedListener != null) {
				mOnLayerChangedListener.layerDeleted(history.layer);
			}
		}
		curHistIndex++;
	}

	public void changeSelectedColor(int new_color) {
		for (int i = listLayerShowing.size() - 1; i >= 0; i--) {
			if (listLayerShowing.get(i).isSelected()) {
				listLayerShowing.get(i).setColor(new_color);
			}
		}
	}

	/**
	 * new_pen is doubled to match getStrokeWidth, so a picker weight of 4 gives layers a width of
	 * 8.
	 */
	public void changeSelectedColorAndStroke(int new_color, int new_pen) {
		for (int i = listLayerShowing.size() - 1; i >= 0; i--) {
			if (listLayerShowing.get(i).isSelected()) {
				listLayerShowing.get(i).setColor(new_color);
				listLayerShowing.get(i).setStrokeWidth(new_pen * 2);//pen width * 2
			}
		}
	}

	/**
	 * Walks backwards so removing index i does not shift the layers still to visit; each removal
	 * becomes its own history entry, so undo restores them one at a time.
	 */
	public void removeSelectedLayer() {
		for (int i = listLayerShowing.size() - 1; i >= 0; i--) {
			if (listLayerShowing.get(i).isSelected()) {
				remove(i, true);
			}
		}
	}

	/**
	 * Each showing layer decides through changeSelect how the given shape affects its own
	 * selection.
	 */
	public void convertSelected(DrawLayer shape) {
		for (int i = 0; i < listLayerShowing.size(); i++) {
			listLayerShowing.get(i).changeSelect(shape);
		}
	}

	public void unSelectAll() {
		for (int i = 0; i < listLayerShowing.size(); i++) {
			listLayerShowing.get(i).setSelected(false);
		}
	}

	/**
	 * Switching page detaches every layer view from the layout and reattaches only those on the
	 * new page, in list order. History is cleared, so undo never reaches drawing done on another
	 * page. The last layer on the page becomes current, or none if the page is empty.
	 */
	public void drawingDisplayByPage(FrameLayout mainLayout, int pageno) {
		curPageNo = pageno;
		listLayerShowing.clear();
		listHistory.clear();
		curHistIndex = -1;
		for (int i = 0; i < listLayerAll.size(); i++) {
			DrawLayer layer = listLayerAll.get(i);
			mainLayout.removeView(layer);
			if (layer.isShowingOnPage(pageno)) {
				mainLayout.addView(layer);
				listLayerShowing.add(layer);
				layer.setSelected(false);
			}
		}
		curIndex = listLayerShowing.size() - 1;

		changePageInfo(listLayerShowing.size() );
	}

	/**
	 * Matches by identity and returns the first entry holding this exact layer object, or -1.
	 */
	private int indexOfHistory(DrawLayer layer) {
		for (int i = 0 ; i < listHistory.size(); i++) {
			if (listHistory.get(i).layer == layer) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * isAdded true records a drawn layer, false an erased one.
	 */
	private class History {
		public DrawLayer layer;
		public boolean isAdded;
		public History(DrawLayer layer, boolean isAdded) {
			this.layer = layer;
			this.isAdded = isAdded;
		}
	}

	/**
	 * Nothing is offered when the drawing is unchanged and there are no layers. Local save is
	 * always listed; server save is listed only when the user is not read-only.
	 */
	public void saveAndUpload() {
		//Save
		if (updatedDrawing() == false && listLayerAll.size() == 0) {
			return;
		}
		
		final List<DialogItemBean> dialogList = new ArrayList<DialogItemBean>();
		
		//add SaveLocal
		DialogItemBean dialogItem = new DialogItemBean();
		dialogItem.setIndex(0);
		dialogItem.setItemName(ResouceValue.popMenuPdfLocalSave(context));
		dialogList.add(dialogItem);
		
		//Permission check
		int curPermit = getFilePermission();
		if (curPermit != PERM_READONLY) {
			// add SaveWeb
			DialogItemBean dialogItem1 = new DialogItemBean();
			dialogItem1.setIndex(1);
			dialogItem1.setItemName(ResouceValue.popMenuPdfSave(context));
			dialogList.add(dialogItem1);
		}
		
		final AlertDialog.Builder listPopMenu = new AlertDialog.Builder(context);
		// DialogのTitle
		listPopMenu.setTitle(ResouceValue.btnComSave());
		
		// DialogにAdapterをセット
		DialogAdapter dlgAdapter = new DialogAdapter(context, dialogList);
		listPopMenu.setAdapter(dlgAdapter, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {//WhichでListで選択が変わる
			      // Items are dispatched by their stored index, not by list position, so the
			      // switch stays correct when the server item is left out.
			      int action = dialogList.get(which).getIndex();
				  switch(action) {
					  // SaveLocal
					  case 0:
						  //OverWrite ~~.info
						  int result = pdfSaveToLocalFile();
						  CommShowDialog commDlg = new CommShowDialog(context);
						  commDlg.showAlertDialog( (result == 0)?
								  ResouceValue.pdfLocalSaveSuccess():
								  ResouceValue.pdfpdfLocalSaveFaild());
						  break;

					  // SaveWeb
					  case 1:
						  pdfUpload();
						  break;

					  default:
						  break;
				  }
			  }
		});
		
		// Create
		AlertDialog listPopDialog = listPopMenu.create();
		listPopDialog.show();
	}

	/**
	 * SAX handler that rebuilds pages and layers from saved XML. Text is collected between tags
	 * and reset at every start tag, so endElement sees only the text of the leaf element just
	 * closed. An item element must sit inside a page element, since the layer takes its page
	 * number from the page read before it.
	 */
	private class SAXParserHandler extends DefaultHandler2 {
		StringBuilder sb = null;
		PageInfo pageinfo = null;
		DrawLayer layer = null;

		public void startDocument() throws SAXException {
			try {
				sb = new StringBuilder();
			} catch (Exception e) {
				throw new SAXException(e);
			}
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
			sb.setLength(0);
			if (XML_PAGE.equalsIgnoreCase(qName)) {
				// Pages read from XML are marked as having items, so they are written again on the
				// next save.
				int width = Integer.valueOf(attributes.getValue(XML_PAGE_WIDTH));
				int height = Integer.valueOf(attributes.getValue(XML_PAGE_HEIGHT));
				pageinfo = new PageInfo(width, height);
				pageinfo.pageno = Integer.valueOf(attributes.getValue(XML_PAGE_NO));
				pageinfo.hasItems = true;
			} else if (XML_ITEM.equalsIgnoreCase(qName)) {
				String drawtype = attributes.getValue(XML_ITEM_TYPE);
				layer = new DrawLayer(context, drawtype, new Matrix(), pageinfo.pageno);
			}
		}

		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			String[] pt;
			// Color text holds four numbers in alpha, red, green, blue order, separated by
			// XML_SPLIT.
			if (XML_COLOR.equalsIgnoreCase(qName)) {
				pt = sb.toString().split(XML_SPLIT);
				layer.setColor(Color.argb(Integer.valueOf(pt[0]), Integer.valueOf(pt[1]), Integer.valueOf(pt[2]), Integer.valueOf(pt[3])));
			} else if (XML_FONT.equalsIgnoreCase(qName)) {
				layer.setFontType(Integer.valueOf(sb.toString()));
			} else if (XML_WEIGHT.equalsIgnoreCase(qName)) {
				// A text layer stores its text size in the weight element; other layers store
				// their stroke width there.
				if ("text".equalsIgnoreCase(layer.getDrawType())) {
					layer.setTextSize(Integer.valueOf(sb.toString()));
				} else {
					layer.setStrokeWidth(Integer.valueOf(sb.toString()));
				}
			} else if (XML_START.equalsIgnoreCase(qName)) {
				pt = sb.toString().split(XML_SPLIT);
				layer.setCurPoint(Float.valueOf(pt[0]), Float.valueOf(pt[1]), MotionEvent.ACTION_DOWN);
			} else if (XML_MIDDLE.equalsIgnoreCase(qName)) {
				pt = sb.toString().split(XML_SPLIT);
				layer.setCurPoint(Float.valueOf(pt[0]), Float.valueOf(pt[1]), MotionEvent.ACTION_MOVE);
			} else if (XML_END.equalsIgnoreCase(qName)) {
				pt = sb.toString().split(XML_SPLIT);
				if ("curvilinear".equals(layer.getDrawType())) {
					layer.setCurPoint(Float.valueOf(pt[0]), Float.valueOf(pt[1]), MotionEvent.ACTION_UP);
				} else {
					layer.setCurPoint(Float.valueOf(pt[0]), Float.valueOf(pt[1]), MotionEvent.ACTION_MOVE);
				}
			} else if (XML_LEFTTOP.equalsIgnoreCase(qName)) {
				// A rect is rebuilt from two corners, left-top as a down and right-bottom as a
				// move; the other two corners are ignored.
				if ("rect".equalsIgnoreCase(layer.getDrawType())) {
					pt = sb.toString().split(XML_SPLIT);
					layer.setCurPoint(Float.valueOf(pt[0]), Float.valueOf(pt[1]), MotionEvent.ACTION_DOWN);
				}
			} else if (XML_RIGHTTOP.equalsIgnoreCase(qName)) {
				// not used for drawing
			} else if (XML_RIGHTBOTTOM.equalsIgnoreCase(qName)) {
				if ("rect".equalsIgnoreCase(layer.getDrawType())) {
					pt = sb.toString().split(XML_SPLIT);
					layer.setCurPoint(Float.valueOf(pt[0]), Float.valueOf(pt[1]), MotionEvent.ACTION_MOVE);
				}
			} else if (XML_LEFTBOTTOM.equalsIgnoreCase(qName)) {
				// not used for drawing
			} else if (XML_TEXT.equalsIgnoreCase(qName)) {
				layer.setText(sb.toString());
			} else if (XML_BGCOLOR.equalsIgnoreCase(qName)) {
				pt = sb.toString().split(XML_SPLIT);
				layer.setTextBgColor(Color.argb(Integer.valueOf(pt[0]), Integer.valueOf(pt[1]), Integer.valueOf(pt[2]), Integer.valueOf(pt[3])));
			} else if (XML_PAGE.equalsIgnoreCase(qName)) {
				mapPageInfo.put(String.valueOf(pageinfo.pageno), pageinfo);
			} else if (XML_ITEM.equalsIgnoreCase(qName)) {
				// Loaded layers go only into listLayerAll; drawingDisplayByPage later puts the
				// ones for a page on screen.
				listLayerAll.add(layer);
			}
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			sb.append(ch, start, length);
		}
	}

	/**
	 * Keys are strings, so they are converted to integers and sorted numerically: pages 10, 2, 1
	 * come out as 1, 2, 10, where a string sort would put 10 before 2. Pages without items are
	 * skipped, and every layer on a page is written inside that page's element.
	 */
	private String getDrawXMLInfo() {
		StringBuilder sbAll = new StringBuilder();
		//sort
		Iterator<String> keys = mapPageInfo.keySet().iterator();
		ArrayList<Integer> sortedkeys = new ArrayList<Integer>();
		while (keys.hasNext()) {
			sortedkeys.add(Integer.decode(keys.next()));
		}
		Collections.sort(sortedkeys);

		for (int i = 0; i < sortedkeys.size(); i++ ) {
			Integer key = sortedkeys.get(i);
			Log.d("BizCube", "PdfEditorControl.save:" + key);
			int pageno = key;
			PageInfo pageinfo = mapPageInfo.get(String.valueOf(pageno));
			if (pageinfo.hasItems == false) {
				continue;
			}

			sbAll.append("<");
			sbAll.append(XML_PAGE).append(" ");
			sbAll.append(XML_PAGE_NO).append("=\"").append(key).append("\" ");
			sbAll.append(XML_PAGE_WIDTH).append("=\"").append(pageinfo.width).append("\" ");
			sbAll.append(XML_PAGE_HEIGHT).append("=\"").append(pageinfo.height).append("\"");
			sbAll.append(">");
			for (int j = 0; j < listLayerAll.size(); j++) {
				if (listLayerAll.get(j).isShowingOnPage(pageno)) {
					sbAll.append(listLayerAll.get(j).saveToXML());
				}
			}
			sbAll.append(DrawUtil.outputEndXmlTag(XML_PAGE));
		}
		return getDrawXMLInfo(sbAll);
	}

	/**
	 * Wraps page content in the XML declaration and root element; with empty content this gives
	 * the baseline the constructor stores.
	 */
	private String getDrawXMLInfo(StringBuilder sbDrawInfo) {
		StringBuilder sball = new StringBuilder();
		sball.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
		sball.append(DrawUtil.outputStartXmlTag(XML_PDF));
		sball.append(sbDrawInfo);
		sball.append(DrawUtil.outputEndXmlTag(XML_PDF));
		return sball.toString();
	}

	/**
	 * deletePdfWrite is called first. With layers present, their XML is written to the private
	 * file and becomes the baseline; on an IOException -1 is returned and the baseline is kept.
	 * With no layers nothing is written, but the baseline is still reset, so updatedDrawing
	 * becomes false.
	 */
	public int pdfSaveToLocalFile() {
		//info削除
		PrivateUtility pUtility = new PrivateUtility(context);
		pUtility.deletePdfWrite();

		int retStatus = 0;

		if(listLayerAll.size() > 0 ) {
			try {
				FileOutputStream fos = context.openFileOutput(getLocalDrawInfoFileName(), Context.MODE_PRIVATE);
				final String drawXmlInfo = getDrawXMLInfo();
				try {
					fos.write(drawXmlInfo.getBytes());
				} finally {
					fos.close();
				}
				srcXmlDrawInfo = drawXmlInfo;
			} catch (IOException e) {
				retStatus = -1;
			} 
		} else {
			srcXmlDrawInfo = getDrawXMLInfo();
		}

		return retStatus;
	}

	/**
	 * Choosing overwrite switches to mode "0", shows the progress dialog if none is showing, and
	 * starts the upload; cancel does nothing.
	 */
	private void confOverWrite() {
		//confirm dialog
		final AlertDialog.Builder retDlg = new AlertDialog.Builder(context);
		retDlg.setTitle(ResouceValue.confrimTitle());
		retDlg.setMessage(ResouceValue.confOverWriteMsg(context, srcFileName));
		retDlg.setPositiveButton(ResouceValue.btnOverWrite(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//upload overwrite mode
				fileUpType = "0";

				//progress
				if (m_dlgProg == null) {
					m_dlgProg = CommShowDialog.showProgDialog(context);
				}
				DrawInfoUploadThread dlgThread = new DrawInfoUploadThread();
				dlgThread.start();
			}
		});
		retDlg.setNegativeButton(ResouceValue.btnComCancel(), null);
		retDlg.show();
	}

	/**
	 * The target path is the source's folder plus the typed name: full path /docs/a.pdf and name
	 * b.pdf give /docs/b.pdf. A full path without a slash is used whole as the folder.
	 */
	private void pdfUpload() {
		srcFileName = pdfData.getName();//選択されたファイル

		//get file name. dialog
		CommShowDialog dialog = new CommShowDialog(context);
		final AlertDialog inputDialog = dialog.fnInputDialog(srcFileName, CommShowDialog.AlertShowId.SAVE_PDF);
		dialog.setOnDialogConfListener(new CommShowDialog.OnDialogConfListener() {
			@Override
			public void OnClickListener(String strText, boolean isOK, TextView txtErrMsg) {
				if (isOK) {
					//pdf file existed check
					if (getFilePermission() != PERM_EDIT && strText.equals(srcFileName)) {//非編集権の時、同じファイル名だったらエラー
						txtErrMsg.setText(ResouceValue.pdfFileExisted());						
						isOK = false;
					}
				}
				if (isOK) {
					inputDialog.dismiss();
					int pos = pdfData.getFullPath().lastIndexOf("/");
					if (pos == -1) {
						dstFullPath = pdfData.getFullPath();
					} else {
						dstFullPath = pdfData.getFullPath().substring(0, pos);
					}
					dstFullPath = dstFullPath + "/" + strText;
					// Reusing the source name asks for overwrite confirmation first; a new name
					// uploads straight away as a new file and becomes srcFileName.
					if (strText.equals(srcFileName)) {
						confOverWrite ();
					} else {
						srcFileName = strText;

						//upload new file mode
						fileUpType = "1";

						//progress
						if (m_dlgProg == null) {
							m_dlgProg = CommShowDialog.showProgDialog(context);
						}
						DrawInfoUploadThread dlgThread = new DrawInfoUploadThread();
						dlgThread.start();
					}
				}
			}
			@Override
			public void OnClickListener(AlertDialog alertDlg, int index) {}	// 選択ダイアログ選択時

			@Override
			public void OnClickListener(int index, boolean isChecked) {}	// 選択ダイアログのチェックボックス選択時
		});
	}

	//upload ProgDialog thread
	private class DrawInfoUploadThread extends Thread {
		/**
		 * Runs off the UI thread. The folder id prefix picks the server path root: an id starting
		 * with /SHAREFILE/ uploads under /SHAREPDF with that prefix removed from the id, and any
		 * other id uploads under /PDF with /FILE/ removed.
		 */
		public void run() {
			//net connect
			result = 0;
			String select_id = pdfData.getFolderId();
			String uploadPath;
			if (select_id.startsWith("/SHAREFILE/")) {
				select_id = select_id.replace("/SHAREFILE/", "");
				uploadPath = "/SHAREPDF" + dstFullPath;
			} else {
				select_id = select_id.replace("/FILE/", "");
				uploadPath = "/PDF" + dstFullPath;
			}

			boolean permissionCheck = false;
			if (fileUpType == "0") {
				permissionCheck = pdfData.isEditPermission();
			}
			CommCoreSubUser netSubUser = new CommCoreSubUser(context);
			// The drawing is serialized on this thread, and the result is handed to the UI through
			// the handler.
			result = netSubUser.doUploadPdfDrawInfo(uploadPath, select_id, fileUpType, permissionCheck, getDrawXMLInfo());
			//progress finished ui thread
			m_notify_handler.post(run_procDrawInfoUploadFinished);
		}
	}

	//progress finished ui
	final Runnable run_procDrawInfoUploadFinished = new Runnable() {
		// Runs on the handler's thread: closes the progress dialog and resets the upload mode. A
		// 409 result asks again about overwriting, 4092 and 4093 show a copy-conflict toast, and
		// other failures show an error toast. On success a fresh serialization becomes the
		// baseline and deletePdfWrite is called.
		@Override
		public void run() {
			//progress finished
			if (m_dlgProg != null) {
				m_dlgProg.dismiss();
				m_dlgProg = null;
			}

			fileUpType = "1";	//restore

			//error
			final CommShowDialog dialog = new CommShowDialog(context);
			if (result != 0 ) {
				if (result == 409) {//Existed
					confOverWrite ();	//Retry
				} else
				if (result == 4092 || result == 4093) {
					Toast.makeText(context, ResouceValue.copyingConflict(context, false), Toast.LENGTH_LONG).show();
				} else {
					dialog.comErrorToast(result);
				}
			} else {
				srcXmlDrawInfo = getDrawXMLInfo();	// pdf upload success. reset currentInfo

				// remove from internal storage during saving process.
				PrivateUtility pUtility = new PrivateUtility(context);
				pUtility.deletePdfWrite();

				dialog.showAlertDialog(ResouceValue.pdfSaveSuccess());
			}
		}
	};

	/**
	 * Derived from the folder id, with /SHAREFILE/ or /FILE/ removed wherever it appears, so the
	 * id /FILE/123 gives pdfdraw_123.info.
	 */
	private String getLocalDrawInfoFileName() {
		String ret = pdfData.getFolderId();
		if (ret.startsWith("/SHAREFILE/")) {
			ret = ret.replace("/SHAREFILE/", "");
		} else {
			ret = ret.replace("/FILE/", "");
		}
		ret = "pdfdraw_" + ret + ".info";
		return ret;
	}

	/**
	 * Returns 1 when this document's file exists, with names compared ignoring case. Otherwise it
	 * returns minus the number of other pdfdraw_ files, so two unrelated drafts give -2 and no
	 * drafts give 0.
	 */
	public int checkLocalDrawInfoFile() {
		int retCount = 0;
		String[] fileList =  context.fileList();
		for(String fileName : fileList) {
			if (fileName.equalsIgnoreCase(getLocalDrawInfoFileName())) {
				retCount = 1;
				break;
			} else if (fileName.startsWith("pdfdraw_")) {
				retCount--;
			}
		}
		return retCount;
	}

	/**
	 * Reads the file twice: first whole into the baseline string, then through the SAX handler to
	 * rebuild pages and layers. Any failure, including a parse error, is only logged, so parsing
	 * can stop partway and items completed before the error stay in listLayerAll.
	 */
	public void readFromFile() {
		try {
			FileInputStream sFis =  context.openFileInput(getLocalDrawInfoFileName());		
			byte[] retByte = new byte[sFis.available()];
			sFis.read(retByte);
			srcXmlDrawInfo  = new String( retByte );
			sFis.close();

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			SAXParserHandler handler = new SAXParserHandler();
			FileInputStream fis = context.openFileInput(getLocalDrawInfoFileName());
			parser.parse(fis, handler);
		} catch(Exception e) {
			Log.d("BizCube", "Error in readFromFile():" + e.toString());
		}
	}
}
