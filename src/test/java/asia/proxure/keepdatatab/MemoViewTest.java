package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Text memos: a new memo named in the Memo tab, or a text file opened from it, edited and saved for upload. */
@RunWith(RobolectricTestRunner.class)
public class MemoViewTest {

	@Rule
	public AppHost host = new AppHost();

	private TabMain tabMain;

	private AlbumPictureFolderView memoTab() {
		tabMain = host.startTabMain().get();
		host.runStartedServices();
		return (AlbumPictureFolderView) AppHost.showTab(TabMain.TAB_MEMO_ID);
	}

	/** Types the name into the new-memo dialog of the Memo tab and confirms it. */
	private static AlertDialog name(AlertDialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.edtInput)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	/** The named memo is written, uploaded to Memo/<date> with the ".txt" the dialog adds, and the editor closes. */
	@Test
	public void newMemoSavedAndUploaded() throws Exception {
		memoTab().findViewById(R.id.memo_create).performClick();
		AlertDialog dialog = name((AlertDialog) ShadowAlertDialog.getLatestDialog(), "shopping");
		assertFalse(dialog.isShowing());
		Intent started = shadowOf(tabMain).getNextStartedActivity();
		assertEquals(0, started.getIntExtra("OPEN_MODE", -1));
		assertEquals("shopping.txt", started.getStringExtra("FILE_NAME"));

		MemoView memo = Robolectric.buildActivity(MemoView.class, started).setup().get();
		((EditText) memo.findViewById(R.id.edtLite)).setText("milk\neggs");
		String today = "/FOLDER/Memo/" + Utility.getDatePath();
		AppHost.menu(memo, R.string.btn_com_save);
		AppHost.waitFor(memo::isFinishing);
		AppHost.waitFor(() -> host.serverFolder(today).size() == 1);
		assertEquals("shopping.txt", host.serverFolder(today).get(0).getName());
		assertEquals("milk\neggs", AppHost.read(host.download(host.serverFolder(today).get(0)).getPath()));
	}

	/** An empty name, or one with a character file names can't hold, is refused in the dialog; no editor opens. */
	@Test
	public void emptyOrBadNameRefused() {
		memoTab().findViewById(R.id.memo_create).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		TextView error = (TextView) dialog.findViewById(R.id.txtErrMsg);
		name(dialog, " ");
		assertEquals(tabMain.getString(ResouceValue.fileNameBlankInt()), error.getText().toString());
		name(dialog, "a:b");
		assertEquals(ResouceValue.fileNameCheckMsg(tabMain), error.getText().toString());
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(tabMain).getNextStartedActivity());
	}

	/** A text file of the Memo tab opens in the editor with its text; saving replaces it on the server and the editor stays. */
	@Test
	public void existingTextEditedAndSavedBack() throws Exception {
		host.signIn();
		String day = Utility.getDatePath();
		String today = "/FOLDER/Memo/" + day;
		host.upload("/FILE/Memo/" + day + "/todo.txt", "call Ann");
		AlbumPictureFolderView tab = memoTab();
		AppHost.row(tab.getListView(), tab.getString(R.string.current_upload)).performClick();
		AppHost.row(tab.getListView(), "todo.txt").performClick();
		MemoView memo = Robolectric.buildActivity(MemoView.class, AppHost.nextStarted()).setup().get();
		final EditText text = (EditText) memo.findViewById(R.id.edtLite);
		AppHost.waitFor(() -> "call Ann".equals(text.getText().toString()));
		text.append(" and Bob");
		AppHost.menu(memo, R.string.btn_com_save);
		AppHost.waitFor(() -> host.serverFolder(today).get(0).getFileSize() == "call Ann and Bob".length());
		assertEquals("call Ann and Bob", AppHost.read(host.download(host.serverFolder(today).get(0)).getPath()));
		assertEquals(1, host.serverFolder(today).size());
		assertFalse(memo.isFinishing());
	}
}
