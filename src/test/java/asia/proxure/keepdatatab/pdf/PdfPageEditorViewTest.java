package asia.proxure.keepdatatab.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import asia.proxure.keepdatatab.AppHost;
import asia.proxure.keepdatatab.TabMain;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.zalrotia.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The PDF viewer opened from the Share tab: page images from the server, notes drawn by touch, kept
 * on the device and posted to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfPageEditorViewTest {

	@Rule
	public AppHost host = new AppHost();

	private ActivityController<TabMain> tabMain;
	/** Pages of the PDF uploaded last. */
	private int pages;
	private final List<ActivityController<PdfPageEditorView>> viewers = new ArrayList<ActivityController<PdfPageEditorView>>();

	@Before
	public void signIn() {
		tabMain = host.startTabMain();
	}

	@After
	public void closeViewers() {
		for (ActivityController<PdfPageEditorView> viewer : viewers) {
			if (!viewer.get().isDestroyed()) {
				viewer.pause().stop().destroy();
			}
		}
	}

	/** Pages of the given sizes in points, uploaded by the app's client to path. */
	private void upload(String path, float... sizes) throws Exception {
		File pdf = new File(host.app.getCacheDir(), "upload.pdf");
		PDDocument doc = new PDDocument();
		for (int i = 0; i < sizes.length; i += 2) {
			doc.addPage(new PDPage(new PDRectangle(sizes[i], sizes[i + 1])));
		}
		doc.save(pdf);
		pages = doc.getNumberOfPages();
		doc.close();
		host.upload(path, pdf);
	}

	/** Taps the rows named in the Share tab, the last a PDF, and opens the viewer the tap asks for. */
	private PdfPageEditorView open(String... rows) {
		TabMain.mRightTabHost.setCurrentTabByTag("share");
		ListView list = (ListView) TabMain.mRightTabHost.getCurrentView().findViewById(android.R.id.list);
		for (String name : rows) {
			AppHost.tap(AppHost.row(list, name));
		}
		ActivityController<PdfPageEditorView> viewer = Robolectric.buildActivity(PdfPageEditorView.class,
				AppHost.nextStarted());
		viewers.add(viewer);
		return viewer.setup().get();
	}

	/** The back key; the screen closes as the host closes a finished activity. */
	private void close(PdfPageEditorView viewer) {
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		closed(viewer);
	}

	private void closed(PdfPageEditorView viewer) {
		assertTrue(viewer.isFinishing());
		for (ActivityController<PdfPageEditorView> controller : viewers) {
			if (controller.get() == viewer) {
				controller.pause().stop().destroy();
			}
		}
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppHost.idle();
	}

	/** Save, then its item "save to the server": the dialog asking the new PDF's name. */
	private static AlertDialog nameDialog(PdfPageEditorView viewer) {
		viewer.findViewById(R.id.btnsave).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void awaitSaved() {
		AppHost.waitFor(() -> host.app.getString(R.string.pdf_save_success)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	/** Opens the notes of a one-page PDF of the personal folder and draws a line with the pen. */
	private PdfPageEditorView drawLine(String name) throws Exception {
		upload("/FILE/" + name, 612, 792);
		PdfPageEditorView viewer = open("Personal", name);
		page(viewer, 1);
		viewer.findViewById(R.id.btnNote).performClick();
		viewer.findViewById(R.id.btnline).performClick();
		stroke(viewer.findViewById(R.id.ivDisplayImage), 50, 100, 150, 100);
		return viewer;
	}

	private static DrawLayer layer(PdfPageEditorView viewer, int index) {
		return (DrawLayer) ((FrameLayout) viewer.findViewById(R.id.layerPanel)).getChildAt(index);
	}

	/** Waits for the page shown, of the pages uploaded, and returns the width of its image. */
	private int page(PdfPageEditorView viewer, int pageNo) {
		Button page = (Button) viewer.findViewById(R.id.btnSelectPage);
		AppHost.waitFor(() -> page.getText().toString().equals("Page " + pageNo + " / " + pages));
		ImageView image = (ImageView) viewer.findViewById(R.id.ivDisplayImage);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	private static void touch(View v, int action, long time, float x, float y) {
		long down = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(down, down + time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger put down at x1,y1, moved in steps to x2,y2 and lifted. */
	private static void stroke(View v, float x1, float y1, float x2, float y2) {
		touch(v, MotionEvent.ACTION_DOWN, 0, x1, y1);
		for (int i = 1; i <= 4; i++) {
			touch(v, MotionEvent.ACTION_MOVE, i * 10, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
		}
		touch(v, MotionEvent.ACTION_UP, 50, x2, y2);
	}

	/** Job: read a PDF page by page, the pages' images coming from the server. */
	@Test
	public void readsPageByPage() throws Exception {
		// letter, landscape letter, A5: their page images are 408, 528 and 280 wide, each sampled
		upload("/SHAREFILE/Sales/manual.pdf", 612, 792, 792, 612, 420, 595);
		PdfPageEditorView viewer = open("Shared", "Sales", "manual.pdf");
		assertEquals(408, page(viewer, 1));
		AppHost.waitFor(() -> DownLoadQueue.getPdfDlQueue().get(1).isDownloaded()
				&& DownLoadQueue.getPdfDlQueue().get(2).isDownloaded());
		Gallery thumbnails = (Gallery) viewer.findViewById(R.id.thumnialGallery);
		assertEquals(3, thumbnails.getAdapter().getCount());

		// a swipe to the left turns to the next page
		ImageView image = (ImageView) viewer.findViewById(R.id.ivDisplayImage);
		touch(image, MotionEvent.ACTION_DOWN, 0, 300, 200);
		touch(image, MotionEvent.ACTION_MOVE, 20, 200, 200);
		touch(image, MotionEvent.ACTION_UP, 40, 100, 200);
		assertEquals(528, page(viewer, 2));
		thumbnails.performItemClick(null, 2, 2);
		assertEquals(280, page(viewer, 3));
		AppHost.menu(viewer, R.string.page_head);
		assertEquals(408, page(viewer, 1));
		AppHost.menu(viewer, R.string.page_next);
		page(viewer, 2);
		AppHost.menu(viewer, R.string.page_last);
		page(viewer, 3);
		AppHost.menu(viewer, R.string.page_pre);
		page(viewer, 2);

		viewer.findViewById(R.id.btnSelectPage).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		page(viewer, 1);
		// with flick off, arrows turn the pages
		viewer.findViewById(R.id.btnFlick).performClick();
		viewer.findViewById(R.id.btnRight).performClick();
		page(viewer, 2);
		viewer.findViewById(R.id.btnLeft).performClick();
		page(viewer, 1);
	}

	/**
	 * Job: notes drawn by touch in the colour and width picked, each tool once, posted to the server
	 * as a new PDF whose page images show them.
	 */
	@Test
	public void drawsNotesAndPostsThem() throws Exception {
		// font choice needs the server's API 2.5
		host.storage.settings().put("x-pps-accept-api-version", "1.0%2C2.0%2C2.1%2C2.5");
		upload("/SHAREFILE/Sales/manual.pdf", 612, 792);
		PdfPageEditorView viewer = open("Shared", "Sales", "manual.pdf");
		page(viewer, 1);
		ImageView image = (ImageView) viewer.findViewById(R.id.ivDisplayImage);
		FrameLayout layers = (FrameLayout) viewer.findViewById(R.id.layerPanel);
		viewer.findViewById(R.id.btnNote).performClick();
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.DrawPanel).getVisibility());

		// blue from the bottom of the ring, width 5, confirmed in its centre
		viewer.findViewById(R.id.btncolor).performClick();
		ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content))
				.getChildAt(0);
		((SeekBar) picker.getChildAt(2)).setProgress(4);
		View ring = picker.getChildAt(0);
		touch(ring, MotionEvent.ACTION_DOWN, 0, 136, 136 + 115);
		touch(ring, MotionEvent.ACTION_DOWN, 0, 136, 136);
		touch(ring, MotionEvent.ACTION_UP, 0, 136, 136);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		viewer.findViewById(R.id.btnline).performClick();
		stroke(image, 50, 100, 150, 100);
		DrawLayer line = (DrawLayer) layers.getChildAt(0);
		assertEquals(0xff0000ff, line.getColor());
		assertEquals(10, line.getStrokeWidth());
		viewer.findViewById(R.id.btnstraight).performClick();
		stroke(image, 50, 150, 150, 160);
		viewer.findViewById(R.id.btnCurveline).performClick();
		stroke(image, 50, 200, 150, 250);
		viewer.findViewById(R.id.btnrect).performClick();
		stroke(image, 60, 300, 200, 380);
		viewer.findViewById(R.id.btnmoji).performClick();
		stroke(image, 60, 420, 60, 420);
		AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
		AppHost.idle();
		((EditText) text.findViewById(R.id.txtContent)).setText("Note");
		((Spinner) text.findViewById(R.id.spinnerFontList)).setSelection(1);
		text.findViewById(R.id.btnSizeBig).performClick();
		AppHost.idle();
		click(text, AlertDialog.BUTTON_POSITIVE);
		DrawLayer note = (DrawLayer) layers.getChildAt(4);
		assertEquals("Note", note.getText());
		assertEquals(Typeface.SERIF, note.getFontType());
		// 20 and one step up, kept doubled
		assertEquals(44, note.getTextSize());

		AlertDialog name = nameDialog(viewer);
		((EditText) name.findViewById(R.id.edtInput)).setText("notes");
		click(name, AlertDialog.BUTTON_POSITIVE);
		awaitSaved();
		close(viewer);

		PdfPageEditorView posted = open("..", "Sales", "notes.pdf");
		page(posted, 1);
		// the page image is twice the viewer's page: the line at 64..191,92, the rect's top at 347
		BufferedImage shown = ImageIO.read(new File(DownLoadQueue.getPdfDlQueue().get(0).getLocalPath()));
		assertColor(0x0000ff, shown.getRGB(255, 184));
		assertColor(0x0000ff, shown.getRGB(330, 694));
		assertColor(0xffffff, shown.getRGB(255, 120));
	}

	/** rgb within 60 of expected in each channel (the page image is a JPEG). */
	private static void assertColor(int expected, int rgb) {
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue(Integer.toHexString(rgb), Math.abs((rgb >> shift & 0xff) - (expected >> shift & 0xff)) < 60);
		}
	}

	/** A rubber band selects the line; it moves with the finger, is deleted, undone and redone. */
	@Test
	public void movesDeletesUndoesAndRedoes() throws Exception {
		PdfPageEditorView viewer = drawLine("manual.pdf");
		DrawLayer line = layer(viewer, 0);
		assertFalse(line.isSelected());
		// after a stroke the pen gives way to selection
		stroke(viewer.findViewById(R.id.ivDisplayImage), 40, 80, 160, 120);
		assertTrue(line.isSelected());
		stroke(viewer.findViewById(R.id.ivDisplayImage), 100, 100, 100, 150);
		assertTrue(line.saveToXML(), line.saveToXML().contains("<start>64,156</start><end>191,156</end>"));

		FrameLayout layers = (FrameLayout) viewer.findViewById(R.id.layerPanel);
		viewer.findViewById(R.id.btndelete).performClick();
		assertEquals(0, layers.getChildCount());
		viewer.findViewById(R.id.btnundo).performClick();
		assertEquals(line, layers.getChildAt(0));
		viewer.findViewById(R.id.btnredo).performClick();
		assertEquals(0, layers.getChildCount());
	}

	/** Notes left unsaved are kept on the device when the screen closes, and come back with it. */
	@Test
	public void keepsNotesOnTheDeviceUntilTheNextOpen() throws Exception {
		PdfPageEditorView viewer = drawLine("manual.pdf");
		String xml = layer(viewer, 0).saveToXML();
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(viewer.isFinishing());
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.pdf_local_save_success), shadowOf(saved).getMessage());
		click(saved, AlertDialog.BUTTON_POSITIVE);
		closed(viewer);

		viewer = open("manual.pdf");
		page(viewer, 1);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.DrawPanel).getVisibility());
		assertFalse(viewer.findViewById(R.id.btnFlick).isEnabled());
		assertEquals(xml, layer(viewer, 0).saveToXML());
	}

	/**
	 * The device keeps the notes of one PDF: with those of another kept, the tools open only once the
	 * user agrees, and a save here drops them.
	 */
	@Test
	public void notesOfAnotherPdfAskBeforeTheToolsOpen() throws Exception {
		host.app.openFileOutput("pdfdraw_k1.info", 0).close();
		upload("/FILE/manual.pdf", 612, 792);
		PdfPageEditorView viewer = open("Personal", "manual.pdf");
		page(viewer, 1);
		View note = viewer.findViewById(R.id.btnNote);
		note.performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(note.isSelected());
		assertEquals(View.GONE, viewer.findViewById(R.id.DrawPanel).getVisibility());

		note.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.pdf_open_confrim_msg), shadowOf(ask).getMessage());
		click(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.DrawPanel).getVisibility());
		viewer.findViewById(R.id.btnline).performClick();
		stroke(viewer.findViewById(R.id.ivDisplayImage), 50, 100, 150, 100);
		viewer.findViewById(R.id.btnsave).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(Arrays.asList(host.app.fileList()).contains("pdfdraw_k1.info"));
	}

	/** With x-pps-disablePDFNote 1 the note button is gone and notes kept on the device are deleted. */
	@Test
	public void noteToolsAreOffWhenTheServerTurnsThemOff() throws Exception {
		host.app.openFileOutput("pdfdraw_k1.info", 0).close();
		host.storage.settings().put("x-pps-disablePDFNote", "1");
		upload("/FILE/manual.pdf", 612, 792);
		PdfPageEditorView viewer = open("Personal", "manual.pdf");
		page(viewer, 1);
		assertEquals(View.GONE, viewer.findViewById(R.id.btnNote).getVisibility());
		assertFalse(Arrays.asList(host.app.fileList()).contains("pdfdraw_k1.info"));
	}

	/** An empty name is refused in the dialog; the PDF's own name asks before overwriting it. */
	@Test
	public void postingChecksTheName() throws Exception {
		PdfPageEditorView viewer = drawLine("manual.pdf");
		long size = new CommCoreSubUser(host.app).getFolderXML("/FOLDER", 1).getFileInfoList().get(0).getFileSize();
		AlertDialog name = nameDialog(viewer);
		EditText input = (EditText) name.findViewById(R.id.edtInput);
		input.setText("");
		click(name, AlertDialog.BUTTON_POSITIVE);
		assertTrue(name.isShowing());
		assertEquals(host.app.getString(ResouceValue.fileNameBlankInt()),
				((TextView) name.findViewById(R.id.txtErrMsg)).getText().toString());

		input.setText("manual");
		click(name, AlertDialog.BUTTON_POSITIVE);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		awaitSaved();
		List<CommFolderStatusHDP> files = new CommCoreSubUser(host.app).getFolderXML("/FOLDER", 1).getFileInfoList();
		assertEquals(1, files.size());
		assertNotEquals(size, files.get(0).getFileSize());
	}

	/** A file that is no PDF gets no page image: the viewer says so and closes with the error. */
	@Test
	public void fileThatIsNoPdfClosesTheViewer() throws Exception {
		host.upload("/FILE/broken.pdf", "no pdf");
		PdfPageEditorView viewer = open("Personal", "broken.pdf");
		AppHost.waitFor(() -> viewer.isFinishing());
		assertEquals(host.app.getString(R.string.pdf_file_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(404, shadowOf(viewer).getResultCode());
	}
}
