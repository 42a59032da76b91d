/*
 * Drives the binder tab, and the memo screens it opens, against the AppHost test server. Memos are
 * server files under a binder and a year/month path. The tests browse, search, rename, delete,
 * create and edit them through the UI, then check the server's folders with CommCoreSubUser. Much
 * of the loading ends asynchronously, so each test waits on a list adapter's count or type before
 * it clicks. In the binder list, row 0 starts a new memo and binders follow from row 1. In a
 * binder's list, a leading row and a trailing row surround this month's memos.
 */
package asia.proxure.keepdatatab.memo;

import static asia.proxure.keepdatatab.AppHost.row;
import static asia.proxure.keepdatatab.AppHost.started;
import static asia.proxure.keepdatatab.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.AppHost;
import asia.proxure.keepdatatab.PictureFolderStatus;
import asia.proxure.keepdatatab.TabMain;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;

import java.util.List;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BinderListActivityTest {

	@Rule
	public AppHost host = new AppHost();

	private void memo(String binder, String datePath, String text) throws Exception {
		// The file name is a new createUUID("mem") id followed by the encoded text, and the text
		// is also the content.
		host.upload("/MEMOFILE/.MEMO./" + binder + "/" + datePath + "/" + Utility.createUUID("mem")
				+ Utility.encodeALLString(text), text);
	}

	private BinderListActivity openBinderTab() {
		// The setting is put before the tab host starts, so that the binder tab is available.
		host.storage.settings().put("x-pps-disableBinder", "0");
		host.startTabMain();
		return (BinderListActivity) AppHost.showTab(TabMain.TAB_BINDER_ID);
	}

	/** The binders, a binder's memos of this month, then by year, month and day. */
	@Test
	public void browseByYearMonthDay() throws Exception {
		host.signIn();
		memo("Work", Utility.getDatePath(false), "Agenda");
		// One memo falls in the current month and one in May 2024, so the month view lists only
		// Agenda.
		memo("Work", "2024/05", "Old plan");
		BinderListActivity binders = openBinderTab();
		ListView lv = binders.getListView();
		AppHost.waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals("Work", text(lv, 1, R.id.toptext));

		row(lv, 1).performClick();
		ListView lv2 = binders.getLv2();
		// Three rows: the leading row, this month's single memo at index 1, and the last row that
		// opens older memos.
		AppHost.waitFor(() -> lv2.getAdapter() != null && lv2.getAdapter().getCount() == 3);
		assertEquals("Agenda", text(lv2, 1, R.id.bottomtext));

		// the memo search covers the whole binder
		binders.findViewById(R.id.actionbar2).findViewById(R.id.itemSearch).performClick();
		EditText search = (EditText) binders.findViewById(R.id.searchEditText2);
		// "PLAN" in capitals finds "Old plan" from 2024, so the search ignores case and is not
		// limited to this month.
		search.setText("PLAN");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHost.waitFor(() -> lv2.getAdapter().getCount() == 3 && text(lv2, 1, R.id.bottomtext).equals("Old plan"));
		// Cancelling the search restores this month's list.
		binders.findViewById(R.id.btnCancel2).performClick();
		AppHost.waitFor(() -> text(lv2, 1, R.id.bottomtext).equals("Agenda"));

		row(lv2, 2).performClick();
		AppHost.waitFor(() -> lv2.getAdapter() instanceof BinderMemoListYearAdapter && lv2.getAdapter().getCount() == 2);
		// The test does not rely on the order of the two years, so it finds the 2024 row by its
		// text.
		int year = text(lv2, 0, R.id.middletext).contains("2024") ? 0 : 1;
		row(lv2, year).performClick();
		AppHost.waitFor(() -> lv2.getAdapter() instanceof BinderMemoListMonthAdapter && lv2.getAdapter().getCount() == 1);
		// 2024 holds only May, and that month's day view holds only Old plan.
		row(lv2, 0).performClick();
		AppHost.waitFor(() -> lv2.getAdapter() instanceof BinderMemoListDayAdapter && lv2.getAdapter().getCount() == 1);
		assertEquals("Old plan", text(lv2, 0, R.id.bottomtext));
		// Back goes up one level, from the day view to the month view.
		binders.findViewById(R.id.actionbar2).findViewById(R.id.itemBack).performClick();
		assertTrue(lv2.getAdapter() instanceof BinderMemoListMonthAdapter);
	}

	/** A binder renamed from its menu, then deleted with its memos. */
	@Test
	public void renameAndDeleteBinder() throws Exception {
		host.signIn();
		memo("Work", Utility.getDatePath(false), "Agenda");
		BinderListActivity binders = openBinderTab();
		ListView lv = binders.getListView();
		AppHost.waitFor(() -> lv.getAdapter().getCount() == 2);

		// Item 0 of the row's drop menu renames the binder and item 1 deletes it, as the steps
		// below use them.
		row(lv, 1).findViewById(R.id.ivDropMenu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.edtInput)).setText("Home");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> text(lv, 1, R.id.toptext).equals("Home"));
		// The rename moves the memo too: the new binder's folder for this month holds it.
		assertEquals(1, new CommCoreSubUser(host.app).getFolderXML("/MEMOCAT/.MEMO./Home/" + Utility.getDatePath(false), 2)
				.getFileInfoList().size());

		row(lv, 1).findViewById(R.id.ivDropMenu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> lv.getAdapter().getCount() == 1);
		// Deleting the binder leaves no binder folder on the server.
		assertEquals(0, new CommCoreSubUser(host.app).getFolderXML("/MEMOCAT/.MEMO./", 2).getFileInfoList().size());
	}

	/** A new memo into a binder made on the way, with a server file's path, the date and the time. */
	@Test
	public void createMemo() throws Exception {
		host.signIn();
		// A server file to be picked later as the memo's link.
		host.upload("/FILE/report.pdf", "report");
		BinderListActivity binders = openBinderTab();
		ListView lv = binders.getListView();
		// The loading dialog must close before the list can be clicked.
		AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		row(lv, 0).performClick();
		ActivityController<BinderMemoViewActivity> memoCtl = started(BinderMemoViewActivity.class);
		BinderMemoViewActivity memo = memoCtl.get();

		memo.findViewById(R.id.btnSelectBinder).performClick();
		BinderSelectListActivity select = started(BinderSelectListActivity.class).get();
		AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Row 0 of the binder picker asks for a new name; confirming "Trips" creates the binder
		// and finishes the picker.
		shadowOf(select.getListView()).performItemClick(0);
		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(create).getView()).setText("Trips");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> select.isFinishing());
		// Pausing and resuming lets the memo screen show the binder chosen in the picker as "Trips
		// >".
		memoCtl.pause().resume();
		assertEquals("Trips >", ((TextView) memo.findViewById(R.id.btnSelectBinder)).getText().toString());

		EditText edit = (EditText) memo.findViewById(R.id.textView);
		edit.setText("Visit ");
		// The cursor sits after "Visit ", so the date, time and file path are inserted there in
		// that order.
		edit.setSelection(6);
		memo.findViewById(R.id.btnDateDay).performClick();
		memo.findViewById(R.id.btnTime).performClick();
		memo.findViewById(R.id.btnFile).performClick();
		BinderMemoShareFolderView files = started(BinderMemoShareFolderView.class).get();
		ListView fileList = files.getListView();
		AppHost.waitFor(() -> fileList.getAdapter().getCount() == 2);
		// Row 0 of the file picker opens a folder whose second row is report.pdf, and picking that
		// row finishes the picker.
		row(fileList, 0).performClick();
		AppHost.waitFor(() -> fileList.getAdapter().getCount() == 2 && ((PictureFolderStatus) fileList.getAdapter().getItem(1)).getName().equals("report.pdf"));
		row(fileList, 1).performClick();
		assertTrue(files.isFinishing());
		memoCtl.pause().resume();
		String text = edit.getText().toString();
		// The date and time text lies between "Visit " and the path; the pattern does not fix its
		// form.
		assertTrue(text, text.matches("Visit .+Personal/report.pdf"));

		AppHost.menu(memo, R.string.btn_com_save);
		AppHost.waitFor(() -> memo.isFinishing());
		AppHost.waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals("Trips", text(lv, 1, R.id.toptext));
		List<CommFolderStatusHDP> saved = new CommCoreSubUser(host.app).getFolderXML("/MEMOCAT/.MEMO./Trips/"
				+ Utility.getDatePath(false), 2).getFileInfoList();
		assertEquals(1, saved.size());
		// The saved memo's text is read back from its file name, past the first 35 characters, and
		// decoded.
		assertEquals(text, Utility.decodeALLString(saved.get(0).getName().substring(35)));
		row(lv, 1).performClick();
		AppHost.waitFor(() -> binders.getLv2().getAdapter() != null && binders.getLv2().getAdapter().getCount() == 3);
		assertEquals(text, text(binders.getLv2(), 1, R.id.bottomtext));
	}

	/** A new memo from an open binder's list shows in that list once saved. */
	@Test
	public void newMemoListsInOpenBinder() throws Exception {
		host.signIn();
		// createBinder returns 0 on success.
		assertEquals(0, new CommCoreSubUser(host.app).createBinder("Work"));
		BinderListActivity binders = openBinderTab();
		ListView lv2 = binders.getLv2();
		AppHost.waitFor(() -> binders.getListView().getAdapter().getCount() == 2);
		row(binders.getListView(), 1).performClick();
		AppHost.waitFor(() -> lv2.getAdapter() != null && lv2.getAdapter().getCount() == 2);
		// Row 0 of an open binder's list starts a new memo in that binder.
		row(lv2, 0).performClick();
		BinderMemoViewActivity memo = started(BinderMemoViewActivity.class).get();
		((EditText) memo.findViewById(R.id.textView)).setText("Call back");
		AppHost.menu(memo, R.string.btn_com_save);
		// After saving, the open list grows from 2 to 3 rows without being reopened.
		AppHost.waitFor(() -> lv2.getAdapter().getCount() == 3);
		assertEquals("Call back", text(lv2, 1, R.id.bottomtext));
	}

	/** A memo opened from its binder, edited and saved back, then opened again and deleted. */
	@Test
	public void editAndDeleteMemo() throws Exception {
		host.signIn();
		memo("Work", Utility.getDatePath(false), "Agenda");
		BinderListActivity binders = openBinderTab();
		ListView lv2 = binders.getLv2();
		AppHost.waitFor(() -> binders.getListView().getAdapter().getCount() == 2);
		row(binders.getListView(), 1).performClick();
		AppHost.waitFor(() -> lv2.getAdapter() != null && lv2.getAdapter().getCount() == 3);

		row(lv2, 1).performClick();
		BinderMemoViewActivity memo = started(BinderMemoViewActivity.class).get();
		EditText edit = (EditText) memo.findViewById(R.id.textView);
		AppHost.waitFor(() -> edit.getText().toString().equals("Agenda"));
		// The memo opens read-only until btnEdit is pressed. Saving replaces the memo, so the
		// count stays at 3.
		memo.findViewById(R.id.btnEdit).performClick();
		edit.append(" v2");
		AppHost.menu(memo, R.string.btn_com_save);
		AppHost.waitFor(() -> memo.isFinishing() && text(lv2, 1, R.id.bottomtext).equals("Agenda v2"));
		assertEquals(3, lv2.getAdapter().getCount());

		row(lv2, 1).performClick();
		BinderMemoViewActivity again = started(BinderMemoViewActivity.class).get();
		AppHost.waitFor(() -> ((EditText) again.findViewById(R.id.textView)).getText().toString().equals("Agenda v2"));
		again.findViewById(R.id.btnDelete).performClick();
		// Deleting needs confirmation; afterwards the list is back to 2 rows and the server folder
		// is empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> again.isFinishing() && lv2.getAdapter().getCount() == 2);
		assertEquals(0, new CommCoreSubUser(host.app).getFolderXML("/MEMOCAT/.MEMO./Work/" + Utility.getDatePath(false), 2)
				.getFileInfoList().size());
	}

	/** Renaming keeps the dialog open for an empty name or the name of another binder. */
	@Test
	public void renameRefusesEmptyOrTakenName() {
		host.signIn();
		CommCoreSubUser net = new CommCoreSubUser(host.app);
		assertEquals(0, net.createBinder("Work"));
		assertEquals(0, net.createBinder("Home"));
		// Built directly rather than through TabMain, so renameBinder can be called on it.
		BinderListActivity binders = Robolectric.buildActivity(BinderListActivity.class).setup().get();
		AppHost.waitFor(() -> binders.getListView().getAdapter().getCount() == 3);

		binders.renameBinder("Work");
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) rename.findViewById(R.id.edtInput);
		TextView error = (TextView) rename.findViewById(R.id.txtErrMsg);
		name.setText("");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An empty name puts the enter-new-name message in txtErrMsg.
		assertEquals(binders.getString(R.string.binder_rename_binder_enter_new_name), error.getText().toString());
		name.setText("Home");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(binders.getString(R.string.bindermemo_same_binder_error), error.getText().toString());
		// The dialog stays open, and the server still holds both binders with neither renamed.
		assertTrue(rename.isShowing());
		assertEquals(2, net.getFolderXML("/MEMOCAT/.MEMO./", 2).getFileInfoList().size());
	}

	/** A failed read of a binder ends in the error message. */
	@Test
	public void readErrorShowsMessage() {
		host.signIn();
		BinderListActivity binders = Robolectric.buildActivity(BinderListActivity.class).setup().get();
		// The first load must finish before the server is stopped.
		AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Stopping the storage makes the next read of a binder fail.
		host.storage.stop();
		binders.goToBinder("Work");
		AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// That failure shows as the 400 message in a toast.
		assertEquals(binders.getString(R.string.error_bad_requst_400), ShadowToast.getTextOfLatestToast());
	}
}
