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
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.UploadFile;

import java.io.File;
import java.nio.file.Files;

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

	private static final String TODAY = "/FOLDER/Memo/" + Utility.getDatePath();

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

	private static void save(MemoView memo) {
		memo.getWindow().getDecorView().findViewById(R.id.itemMenu).performClick();
		AppHost.choose(memo.getString(R.string.btn_com_save));
	}

	private String text(CommFolderStatusHDP entry) throws Exception {
		return new String(Files.readAllBytes(host.download(entry).toPath()), "UTF-8");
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
		save(memo);
		AppHost.waitFor(memo::isFinishing);
		AppHost.waitFor(() -> host.serverFolder(TODAY).size() == 1);
		assertEquals("shopping.txt", host.serverFolder(TODAY).get(0).getName());
		assertEquals("milk\neggs", text(host.serverFolder(TODAY).get(0)));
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
		File todo = new File(host.app.getCacheDir(), "todo.txt");
		Files.write(todo.toPath(), "call Ann".getBytes("UTF-8"));
		assertEquals(0, new CommCoreSubUser(host.app).sharedDivideUpload("/FILE/Memo/" + Utility.getDatePath() + "/todo.txt",
				"0", "2", "0", new UploadFile(todo.getPath()), true));
		AlbumPictureFolderView tab = memoTab();
		AppHost.row(tab.getListView(), tab.getString(R.string.current_upload)).performClick();
		AppHost.row(tab.getListView(), "todo.txt").performClick();
		AppHost.waitFor(() -> shadowOf(tabMain).peekNextStartedActivity() != null);

		MemoView memo = Robolectric.buildActivity(MemoView.class, shadowOf(tabMain).getNextStartedActivity()).setup().get();
		final EditText text = (EditText) memo.findViewById(R.id.edtLite);
		AppHost.waitFor(() -> "call Ann".equals(text.getText().toString()));
		text.append(" and Bob");
		save(memo);
		AppHost.waitFor(() -> host.serverFolder(TODAY).get(0).getFileSize() == "call Ann and Bob".length());
		assertEquals("call Ann and Bob", text(host.serverFolder(TODAY).get(0)));
		assertEquals(1, host.serverFolder(TODAY).size());
		assertFalse(memo.isFinishing());
	}
}
