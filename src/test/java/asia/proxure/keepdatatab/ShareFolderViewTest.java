/*
 * Drives the share tab end to end under Robolectric: each test starts TabMain through the host
 * rule, shows the share tab, then taps rows, drop menus, options-menu entries and dialogs while
 * the host rule supplies the server's files. Listings reload in the background, so every step that
 * changes what is shown first keeps the current adapter and then waits for a different adapter
 * object. Results are checked on screen (row names, toasts, dialogs, started Intents) and on the
 * server, read back through the app's own client. The after hook closes TabMain and resets the
 * static display mode, so state from one test does not reach the next.
 */
package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.db.DataBaseConfig;
import asia.proxure.keepdatatab.host.ShadowSearchUi;
import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;
import asia.proxure.shareserver.CommLogStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.zalrotia.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The share tab: personal, shared, favourite and local folders, from TabMain behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class ShareFolderViewTest {

	/**
	 * Every test goes through this rule to start TabMain, put files on the server and read them
	 * back, and to tap, wait and read started Intents.
	 */
	@Rule
	public AppHost host = new AppHost();

	/**
	 * Holds the file another app shares, outside the app's own folders; only pasteFromOtherApp
	 * uses it.
	 */
	@Rule
	public TemporaryFolder otherApp = new TemporaryFolder();

	/**
	 * Set only by start(), so it stays null for a test that fails before reaching it.
	 */
	private ActivityController<TabMain> tabMain;
	/**
	 * Read again in tests that show the tab a second time, so the helpers act on the view now
	 * shown.
	 */
	private ShareFolderView view;

	@After
	public void closeTabMain() {
		// Guards against a test that failed before start() created TabMain.
		if (tabMain != null) {
			// Runs the rest of the lifecycle so the activity is released before the next test.
			tabMain.pause().stop().destroy();
		}
		// The display mode lives in CommHandler, outside the activity; setting it back to 0 keeps
		// a mode left by one test, such as the grid, out of the next.
		CommHandler.setDisplayMode(0);
	}

	/** TabMain just behind the licence check, its services running, the share tab's top level listed. */
	private void start() {
		// TabMain must exist before its services can be run and before any tab can be shown.
		tabMain = host.startTabMain();
		// Lets the services TabMain started finish their work before the tab is shown.
		host.runStartedServices();
		view = (ShareFolderView) AppHost.showTab("share");
		// With null as the old adapter, any adapter counts, so this returns once the top level has
		// loaded for the first time.
		waitList(null);
	}

	private ListView list() {
		return view.getListView();
	}

	/** Waits for the list the screen shows after the one it showed (a new adapter each time). */
	private void waitList(Object old) {
		// Compares identity, not contents: a reload that lists the same names still brings a new
		// adapter, so this tells the fresh list from the previous one.
		AppHost.waitFor(() -> list().getAdapter() != null && list().getAdapter() != old);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// Reads the adapter rather than the child views, so rows scrolled off screen are counted
		// too.
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			names.add(((PictureFolderStatus) list().getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** Taps the row and waits for the folder it opens. */
	private void open(String name) {
		// Kept before the tap, because the tap may start the reload at once.
		Object old = list().getAdapter();
		tap(name);
		waitList(old);
	}

	/** Opens the rows one after the other and checks what the last folder lists. */
	private void listed(String names, String... path) {
		for (String name : path) {
			open(name);
		}
		assertEquals(names, names().toString());
	}

	/** An app of another package that views xls files. */
	private void installViewer(String app) throws Exception {
		// The activity name is the package plus ".View"; the name itself does not matter, only
		// that the package manager knows it.
		ComponentName viewer = new ComponentName(app, app + ".View");
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// Implicit ACTION_VIEW starts only match filters that also hold the DEFAULT category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		filter.addDataType("application/vnd.ms-excel");
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	/** Taps the row as a person would. */
	private void tap(String name) {
		// Asks the adapter for a fresh row view at that position and taps it, so the row need not
		// be laid out on screen.
		AppHost.tap(list().getAdapter().getView(names().indexOf(name), null, list()));
	}

	/** Drop menu of a row, the entry with that label. */
	private void itemMenu(String name, String label) {
		int pos = names().indexOf(name);
		// A ListView holds only its laid-out children, so the child index is the position minus
		// the first visible one; with row 3 and first visible 0 it is child 3, and the row must be
		// on screen.
		AppHost.tap(list().getChildAt(pos - list().getFirstVisiblePosition()).findViewById(R.id.llDropMenu));
		AppHost.choose(label);
		// Lets the work the chosen entry posted run before the test reads the result.
		AppHost.idle();
	}

	/** The four roots; into personal and shared folders and back; favourites and local. */
	@Test
	public void browse() throws Exception {
		start();
		// The four roots, in this order, are the whole top level before anything is uploaded.
		assertEquals("[Personal, Shared, Shortcuts, On device]", names().toString());
		// makeFolder returns 0 when the folder is made; the folder must exist before a file is
		// uploaded into it.
		assertEquals(0, new CommCoreSubUser(host.app).makeFolder("/FOLDER/docs", "folder"));
		// Personal folders are addressed under /FOLDER and their files under /FILE; shared ones
		// use /SHAREFOLDER and /SHAREFILE.
		host.upload("/FILE/docs/a.txt", "aaa");
		host.upload("/SHAREFILE/Sales/b.txt", "bb");
		// Each listed call starts from the folder now on screen, so its path is relative.
		listed("[.., docs]", "Personal");
		listed("[.., a.txt]", "docs");
		// Two ".." rows climb from docs back to the roots.
		listed("[Personal, Shared, Shortcuts, On device]", "..", "..");
		listed("[.., b.txt]", "Shared", "Sales");
		// From Sales two ".." rows reach the roots; Shortcuts holds only ".." while nothing has
		// been added to favourites.
		listed("[..]", "..", "..", "Shortcuts");
		open("..");
		// The device root is opened only after an offline sign-in.
		host.offlineSignIn();
		open("On device");
		// The device root lists ".." and the three server roots, but not itself.
		assertEquals("[.., Personal, Shared, Shortcuts]", names().toString());
	}

	/** Each type opens in the app's viewer for it, downloaded first but pictures. */
	@Test
	public void openInViewer() throws Exception {
		start();
		// Each pair is a file name and the activity its extension should open.
		String[][] types = { { "a.jpg", AlbumPageView.class.getName() }, { "a.txt", MemoView.class.getName() },
				{ "a.html", HelpView.class.getName() }, { "a.mp3", AudioPlayer.class.getName() },
				{ "a.mp4", VideoPlayerActivity.class.getName() } };
		for (String[] type : types) {
			// Every file holds the same "x", so only the extension chooses the viewer.
			host.upload("/FILE/" + type[0], "x");
		}
		open("Personal");
		for (String[] type : types) {
			tap(type[0]);
			Intent intent = AppHost.nextStarted();
			// The file name is the failure message, so a failed case names its type.
			assertEquals(type[0], type[1], intent.getComponent().getClassName());
		}
		tap("a.txt");
		// LOCAL_PATH points at the downloaded copy, which holds the uploaded "x".
		assertEquals("x", AppHost.read(AppHost.nextStarted().getStringExtra("LOCAL_PATH")));
	}

	/** Another app's type goes to the one app that views it, through the chooser, as a file:// Intent. */
	@Test
	public void openInOtherApp() throws Exception {
		start();
		host.upload("/FILE/plan.xls", "cells");
		// Registered before the folder opens; with a single matching app the tap goes straight to
		// the system chooser, unlike otherAppRemembered with two.
		installViewer("com.example.sheets");
		open("Personal");
		tap("plan.xls");
		Intent chooser = AppHost.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.ms-excel", intent.getType());
		// The data path is a local file holding the uploaded text, so the file was downloaded
		// before the Intent was sent.
		assertEquals("cells", AppHost.read(intent.getData().getPath()));
	}

	/** Mail: the file is downloaded under send/<yyyyMMddHH> of that hour and the send Intent carries it. */
	@Test
	public void sendByMail() throws Exception {
		start();
		host.upload("/FILE/memo.txt", "for you");
		open("Personal");
		// The hour is read before and after the send, because the download may cross the turn of
		// an hour; then the folder is named after either one.
		String before = Utility.getDateStr("yyyyMMddHH");
		itemMenu("memo.txt", view.getString(R.string.popMenu_sendmail));
		Intent chooser = AppHost.nextStarted();
		String after = Utility.getDateStr("yyyyMMddHH");
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String path = ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
		// the hour the download read, which is that before or after it
		String folder = ((AppBean) host.app).getPathSend() + "/";
		assertTrue(path, path.equals(folder + before + "/memo.txt") || path.equals(folder + after + "/memo.txt"));
		// The attachment holds the downloaded content, not only a matching name.
		assertEquals("for you", AppHost.read(path));
	}

	/** A copied file pasted into a shared folder, with edit permission: the server holds the copy. */
	@Test
	public void copyAndPaste() throws Exception {
		start();
		host.upload("/FILE/a.txt", "original");
		open("Personal");
		// Copy keeps the file as pending for a later paste; the listing does not change, so
		// nothing is awaited.
		itemMenu("a.txt", view.getString(R.string.popMenu_copy));
		open("..");
		open("Shared");
		open("Sales");
		Button paste = (Button) view.findViewById(R.id.btnPaste);
		// The paste button shows in the target folder while a copy is pending.
		assertEquals(View.VISIBLE, paste.getVisibility());
		Object old = list().getAdapter();
		paste.performClick();
		// Accepting the paste dialog's positive button here gives the copy edit permission, as
		// asserted below.
		confirm();
		waitList(old);
		assertEquals("[.., a.txt]", names().toString());
		// The paste button hides again once the pending copy is used.
		assertEquals(View.GONE, paste.getVisibility());
		// Sales holds only the pasted file, so entry 0 is the copy.
		CommFolderStatusHDP copy = host.serverFolder("/SHAREFOLDER/Sales").get(0);
		assertTrue(copy.isEditPermission());
		assertEquals("original", AppHost.read(host.download(copy).getPath()));
	}

	/** Name typed into the open name dialog, then its OK. */
	private void enterName(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edtInput)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private void check(String name) {
		int pos = names().indexOf(name);
		// performClick rather than setChecked, so the row's click listener runs and records the
		// selection.
		list().getChildAt(pos - list().getFirstVisiblePosition()).findViewById(R.id.cbFileSelect).performClick();
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work that OK posted run before the test goes on.
		AppHost.idle();
	}

	/** Create a folder, rename a file, delete checked files, delete the empty folder. */
	@Test
	public void renameDeleteFolders() throws Exception {
		start();
		host.upload("/FILE/a.txt", "a");
		host.upload("/FILE/c.txt", "c");
		open("Personal");
		Object old = list().getAdapter();
		// Folder creation is an entry of TabMain's options menu, not of the row menu.
		AppHost.menu(tabMain.get(), R.string.popMenu_create_folder);
		enterName("plans");
		waitList(old);
		// Folders are listed before files.
		assertEquals("[.., plans, a.txt, c.txt]", names().toString());

		old = list().getAdapter();
		itemMenu("a.txt", view.getString(R.string.popMenu_rename));
		// Typing "b" gives b.txt, so rename keeps the extension.
		enterName("b");
		waitList(old);
		assertEquals("[.., plans, b.txt, c.txt]", names().toString());

		check("b.txt");
		check("c.txt");
		old = list().getAdapter();
		// Delete acts on the rows checked above.
		AppHost.menu(tabMain.get(), R.string.action_del);
		confirm();
		waitList(old);
		assertEquals("[.., plans]", names().toString());

		open("plans");
		old = list().getAdapter();
		AppHost.menu(tabMain.get(), R.string.popMenu_del_folder);
		confirm();
		waitList(old);
		assertEquals("[..]", names().toString());
		// The server's /FOLDER is empty, so the deletes reached the server and not only the
		// screen.
		assertEquals(0, host.serverFolder("/FOLDER").size());
	}

	/** The server's entry of the one file in Sales, read through the app's client. */
	private CommFolderStatusHDP salesFile() {
		// Read again on each call, so it shows the server's state at that moment, such as a new
		// lock.
		return host.serverFolder("/SHAREFOLDER/Sales").get(0);
	}

	/** Bob, another user of Sales, locks its one file through the app's client with his licence. */
	private void lockAsBob() {
		// The result code 0 is asserted inside the other user's block, so the lock is in place
		// before the test goes on.
		host.asOtherUser("Bob", () -> assertEquals(0, new CommCoreSubUser(host.app)
				.changeFileInfo(salesFile().getResourceName(), 10, false).getResCode()));
	}

	/** Edit permission on, lock and unlock a shared file; a file another user locked opens read-only once confirmed. */
	@Test
	public void lockPermissionReadOnly() throws Exception {
		start();
		host.upload("/SHAREFILE/Sales/doc.txt", "text");
		open("Shared");
		open("Sales");
		Object old = list().getAdapter();
		// The file starts without edit permission; this entry turns it on, as the server read
		// below shows.
		itemMenu("doc.txt", view.getString(R.string.popMenu_nopermission));
		waitList(old);
		assertTrue(salesFile().isEditPermission());

		old = list().getAdapter();
		itemMenu("doc.txt", view.getString(R.string.popMenu_lock));
		waitList(old);
		assertEquals(view.getString(R.string.file_lock_ok), ShadowToast.getTextOfLatestToast());
		// The lock belongs to this app's signed-in user.
		assertEquals(AppHost.USER_ID, salesFile().getLockUserId());
		old = list().getAdapter();
		itemMenu("doc.txt", view.getString(R.string.popMenu_unlock));
		waitList(old);
		// Unlocking leaves an empty lock id, not null.
		assertEquals("", salesFile().getLockUserId());

		lockAsBob();
		old = list().getAdapter();
		// Refreshes because the list still holds the state read before the other user's lock.
		TabMain.mRightTabHost.getCurrentTabView().findViewById(R.id.btnRefresh).performClick();
		waitList(old);
		tap("doc.txt");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation names the user who holds the lock.
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Bob"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent memo = AppHost.nextStarted();
		assertEquals(MemoView.class.getName(), memo.getComponent().getClassName());
		// OPEN_MODE must be exactly the value this confirmed path passes; -1 would mean the extra
		// was missing.
		assertEquals(4, memo.getIntExtra("OPEN_MODE", -1));
	}

	/** A file added to Favourites opens from there, and its position is its folder. */
	@Test
	public void favourites() throws Exception {
		start();
		assertEquals(0, new CommCoreSubUser(host.app).makeFolder("/FOLDER/docs", "folder"));
		host.upload("/FILE/docs/a.txt", "fav");
		open("Personal");
		open("docs");
		itemMenu("a.txt", view.getString(R.string.popMenu_favorite));
		// Adding a favourite completes in the background; this waits until the server's favourites
		// folder holds the one entry.
		AppHost.waitFor(() -> host.serverFolder("/FOLDER/.Favorite.").size() == 1);
		open("..");
		open("..");
		open("Shortcuts");
		// The shortcut's listed name is compared literally.
		String shortcut = "Shortcut to a.txt.txt.fvrt";
		assertEquals("[.., " + shortcut + "]", names().toString());
		tap(shortcut);
		Intent memo = AppHost.nextStarted();
		assertEquals(MemoView.class.getName(), memo.getComponent().getClassName());
		// Opening the shortcut downloads and opens the target file itself.
		assertEquals("fav", AppHost.read(memo.getStringExtra("LOCAL_PATH")));

		Object old = list().getAdapter();
		// File position opens the folder that holds the target, docs, which lists a.txt.
		itemMenu(shortcut, view.getString(R.string.popMenu_file_position));
		waitList(old);
		assertEquals("[.., a.txt]", names().toString());
	}

	/** A folder chosen as the memo upload folder; the memo tab's "current upload folder" opens it here. */
	@Test
	public void uploadFolder() throws Exception {
		start();
		assertEquals(0, new CommCoreSubUser(host.app).makeFolder("/FOLDER/docs", "folder"));
		host.upload("/FILE/docs/a.txt", "a");
		open("Personal");
		itemMenu("docs", view.getString(R.string.popMenu_upfolder));
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists upload slots; row 1 is ticked, so docs goes to slot 1 and slot 0 keeps
		// the today folder.
		ListView rows = (ListView) choose.findViewById(R.id.applist);
		rows.getChildAt(1).findViewById(R.id.checkBox).performClick();
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A second confirmation follows the dialog's OK.
		confirm();
		DataBaseConfig dbConfig = new DataBaseConfig(host.app);
		assertEquals("/FOLDER/docs", dbConfig.getUploadFolder(1).getSpecifiedFolderId());
		assertTrue(dbConfig.getUploadFolder(0).isTodayFolder());
		// The config database is closed here, after both reads.
		dbConfig.dbClose();

		ListActivity memo = (ListActivity) AppHost.showTab("memo");
		AppHost.waitFor(() -> memo.getListAdapter() != null);
		// Row 0 of the memo tab is its current upload folder; clicking it switches to the share
		// tab.
		memo.getListAdapter().getView(0, null, memo.getListView()).performClick();
		assertEquals("share", TabMain.mRightTabHost.getCurrentTabTag());
		// The tab is shown again and the view read again; its list opens at docs.
		view = (ShareFolderView) AppHost.showTab("share");
		waitList(null);
		assertEquals("[.., a.txt]", names().toString());
	}

	/**
	 * Search by file name in personal folders, by author in a shared one: the search UI gets the
	 * folder and type, its ACTION_SEARCH lists what the server finds, and a found file opens.
	 */
	@Test
	public void search() throws Exception {
		start();
		host.upload("/SHAREFILE/Sales/plan.txt", "plan");
		open("Personal");
		AppHost.menu(tabMain.get(), R.string.search_label);
		// The search UI is started with a bundle that ShadowSearchUi keeps; the path is the
		// current folder.
		assertEquals("/FOLDER", ShadowSearchUi.appSearchData.getString("SEACH_PATH"));
		// In a personal folder the search type is set to file name without a question.
		assertEquals("filename", ShadowSearchUi.appSearchData.getString("SEACH_TYPE"));
		listed("[.., Sales]", "..", "Shared");
		open("Sales");
		AppHost.menu(tabMain.get(), R.string.search_label);
		// In a shared folder a type dialog appears first; item 1 picks search by author.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Bundle appData = ShadowSearchUi.appSearchData;
		assertEquals("/SHAREFOLDER/Sales", appData.getString("SEACH_PATH"));
		assertEquals("authname", appData.getString("SEACH_TYPE"));

		// Built directly with ACTION_SEARCH, the query and the captured bundle, the Intent the
		// system would deliver to the results screen.
		SearchResultView search = Robolectric.buildActivity(SearchResultView.class, new Intent(Intent.ACTION_SEARCH)
				.putExtra(SearchManager.QUERY, "one").putExtra(SearchManager.APP_DATA, appData)).setup().get();
		// Results arrive in the background, so the list is awaited.
		AppHost.waitFor(() -> search.getListView().getAdapter().getCount() > 0);
		ListView found = search.getListView();
		assertEquals("plan.txt", ((PictureFolderStatus) found.getAdapter().getItem(0)).getName());
		AppHost.tap(found.getAdapter().getView(0, null, found));
		// Tapping a result downloads the file and opens it with its content.
		assertEquals("plan", AppHost.read(AppHost.nextStarted().getStringExtra("LOCAL_PATH")));
	}

	/** A long press shows the file's name, folder, dates, size and author. */
	@Test
	public void fileDetails() throws Exception {
		start();
		host.upload("/SHAREFILE/Sales/plan.txt", "plan");
		open("Shared");
		open("Sales");
		// Long press on a fresh row view from the adapter opens the details dialog.
		list().getAdapter().getView(names().indexOf("plan.txt"), null, list()).performLongClick();
		ListView details = ShadowAlertDialog.getLatestAlertDialog().getListView();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < details.getAdapter().getCount(); i++) {
			DialogItemBean row = (DialogItemBean) details.getAdapter().getItem(i);
			// Each row becomes "name=detail;", so the whole dialog is matched in one string.
			rows.append(row.getItemName()).append('=').append(row.getItemDetail()).append(';');
		}
		// Dates match a pattern because they depend on upload time; "Size=4 B" is the four bytes
		// of "plan".
		assertTrue(rows.toString(), rows.toString().matches("File name=plan.txt;Location=/Sales;"
				+ "Created=\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d;Modified=\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d;"
				+ "Size=4 B;Owner=User One;Modified by=User One;"));
	}

	/** Web link for two checked files: validity, count, password; the server makes it and the mail carries it. */
	@Test
	public void webLink() throws Exception {
		start();
		host.upload("/FILE/a.txt", "a");
		host.upload("/FILE/b.txt", "b");
		open("Personal");
		check("a.txt");
		check("b.txt");
		AppHost.menu(tabMain.get(), R.string.popMenu_weblink);
		Intent ask = AppHost.nextStarted();
		assertEquals(ShareWebLinkDialog.class.getName(), ask.getComponent().getClassName());
		// FILES_KEY joins the checked files with commas; two checked files give two parts.
		assertEquals(2, ask.getStringExtra("FILES_KEY").split(",").length);

		// The dialog is built from the Intent the tab started, since Robolectric records that
		// start without launching it.
		ShareWebLinkDialog dialog = Robolectric.buildActivity(ShareWebLinkDialog.class, ask).setup().get();
		((CheckBox) dialog.findViewById(R.id.cbLinkPass)).setChecked(true);
		((EditText) dialog.findViewById(R.id.etLimit)).setText("3");
		// With password on and a limit of 3 downloads, the link request is made.
		dialog.findViewById(R.id.btnDoShareLink).performClick();
		// The URL view appears only after the server answers.
		AppHost.waitFor(() -> dialog.findViewById(R.id.txtWebUrl) != null);
		String link = ((TextView) dialog.findViewById(R.id.txtWebUrl)).getText().toString();
		dialog.findViewById(R.id.btnSendmail).performClick();
		// The send button starts a chooser; the mail Intent is its EXTRA_INTENT.
		Intent mail = shadowOf(dialog).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith("Download URL: " + link + "\n"));
		// The limit of 3 entered above ends the body.
		assertTrue(body, body.endsWith("Downloads allowed: 3"));
		List<String> linked = new ArrayList<String>();
		// The server's log holds one weblink entry per linked file; the names are sorted because
		// their order is not fixed.
		for (CommLogStatus log : new CommCoreSubUser(host.app).getLog(-1, -1, -1)) {
			if ("weblink".equals(log.getAct())) {
				linked.add(log.getName());
			}
		}
		Collections.sort(linked);
		assertEquals("[a.txt, b.txt]", linked.toString());
	}

	/** A file shared by another app, staged before the licence check, pasted into Personal and uploaded. */
	@Test
	public void pasteFromOtherApp() throws Exception {
		File shared = otherApp.newFile("report.txt");
		Files.write(shared.toPath(), "from mail".getBytes(StandardCharsets.UTF_8));
		// Creating LoginOtherAppLink before start stages the shared file for a paste, as
		// SplashActivityTest shows.
		Robolectric.buildActivity(LoginOtherAppLink.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))).create();
		start();
		open("Personal");
		Button paste = (Button) view.findViewById(R.id.btnPaste);
		// Paste is offered in Personal with no copy made inside the app.
		assertEquals(View.VISIBLE, paste.getVisibility());
		paste.performClick();
		confirm();
		assertEquals(View.GONE, paste.getVisibility());
		// The upload finishes in the background after the paste dialog closes.
		AppHost.waitFor(() -> host.serverFolder("/FOLDER").size() == 1);
		CommFolderStatusHDP uploaded = host.serverFolder("/FOLDER").get(0);
		assertEquals("report.txt", uploaded.getName());
		// 9 is the byte count of "from mail" in UTF-8.
		assertEquals(9, uploaded.getFileSize());
	}

	/** Outside shared folders a paste has no edit choice; a name already there is overwritten once confirmed. */
	@Test
	public void pasteOverSameName() throws Exception {
		start();
		assertEquals(0, new CommCoreSubUser(host.app).makeFolder("/FOLDER/docs", "folder"));
		host.upload("/FILE/docs/a.txt", "old");
		host.upload("/FILE/a.txt", "new");
		open("Personal");
		itemMenu("a.txt", view.getString(R.string.popMenu_copy));
		open("docs");
		view.findViewById(R.id.btnPaste).performClick();
		// Outside shared folders the neutral edit-permission choice is hidden.
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		confirm();
		// After the first OK a second dialog appears, titled with the copy label, when the name
		// already exists.
		AppHost.waitFor(() -> view.getString(R.string.popMenu_copy).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("a.txt"));
		Object old = list().getAdapter();
		// Confirming overwrites the file already in docs.
		confirm();
		waitList(old);
		CommFolderStatusHDP copy = host.serverFolder("/FOLDER/docs").get(0);
		// docs holds the pasted content "new" in place of "old".
		assertEquals("new", AppHost.read(host.download(copy).getPath()));
		// A paste outside shared folders gives no edit permission.
		assertFalse(copy.isEditPermission());
	}

	/** An empty name and a name already in the folder are refused in the dialog, which stays open. */
	@Test
	public void nameMistakes() throws Exception {
		start();
		host.upload("/FILE/a.txt", "a");
		host.upload("/FILE/b.txt", "b");
		open("Personal");
		AppHost.menu(tabMain.get(), R.string.popMenu_create_folder);
		enterName("");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An empty name leaves the dialog showing with the blank-name message.
		assertTrue(dialog.isShowing());
		assertEquals(view.getString(R.string.fileNameBlankMsg), ((TextView) dialog.findViewById(R.id.txtErrMsg)).getText().toString());

		itemMenu("a.txt", view.getString(R.string.popMenu_rename));
		// "b" for a.txt becomes b.txt, which already exists.
		enterName("b");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(view.getString(R.string.file_existed), ((TextView) dialog.findViewById(R.id.txtErrMsg)).getText().toString());
		// The server still holds the two files, so neither the folder nor the rename was made.
		assertEquals(2, host.serverFolder("/FOLDER").size());
	}

	/** More than 100 files, or a file past the server's size limit, make no link. */
	@Test
	public void webLinkLimits() throws Exception {
		start();
		// 101 files, f100 to f200; starting at 100 keeps every name three digits long, so they
		// sort in number order.
		for (int i = 0; i < 101; i++) {
			host.upload("/FILE/f" + (100 + i) + ".txt", "x");
		}
		open("Personal");
		// Checks all 101 files, one past the 100 a link may hold.
		AppHost.menu(tabMain.get(), R.string.all_on);
		AppHost.menu(tabMain.get(), R.string.popMenu_weblink);
		assertEquals(view.getString(R.string.weblink_maxCount_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A server maximum of 0 makes even the 1-byte file too large.
		host.storage.settings().put("x-pps-file-web-publish-max-file-size", "0");
		Object old = list().getAdapter();
		// Unchecks all before the refresh, so only f100 is checked afterwards.
		AppHost.menu(tabMain.get(), R.string.all_off);
		TabMain.mRightTabHost.getCurrentTabView().findViewById(R.id.btnRefresh).performClick();
		waitList(old);
		check("f100.txt");
		AppHost.menu(tabMain.get(), R.string.popMenu_weblink);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The message states the limit of 0 and ends with the name of the file that exceeds it.
		assertTrue(message, message.startsWith("A web link can hold at most 0") && message.endsWith("\nf100.txt"));
		// No activity starts, so no link dialog opens.
		assertNull(shadowOf(tabMain.get()).getNextStartedActivity());
	}

	/** Locking a file another user locked since the list was read names that user, and leaves the lock. */
	@Test
	public void lockTakenMeanwhile() throws Exception {
		start();
		host.upload("/SHAREFILE/Sales/doc.txt", "text");
		open("Shared");
		open("Sales");
		// The other user locks after this list was read, and the list is not refreshed.
		lockAsBob();
		itemMenu("doc.txt", view.getString(R.string.popMenu_lock));
		// The lock attempt answers with a toast, which arrives in the background.
		AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(view.getString(R.string.otheruser_locked, "Bob"), ShadowToast.getTextOfLatestToast());
		// The lock owner is unchanged, so the earlier lock was left in place.
		assertEquals("u2", salesFile().getLockUserId());
	}

	/** With several apps for a type, the one chosen with "remember" opens that type at once the next time. */
	@Test
	public void otherAppRemembered() throws Exception {
		start();
		host.upload("/FILE/plan.xls", "cells");
		installViewer("com.example.sheets");
		installViewer("com.example.calc");
		open("Personal");
		tap("plan.xls");
		// With two matching apps the app's own choice dialog opens before any chooser.
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.applist) != null);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) choose.findViewById(R.id.checkApp)).setChecked(true);
		ListView apps = (ListView) choose.findViewById(R.id.applist);
		int calc = 0;
		// Finds the row by its package in the detail column instead of assuming an order.
		while (!"com.example.calc".equals(((DialogItemBean) apps.getAdapter().getItem(calc)).getItemDetail())) {
			calc++;
		}
		apps.performItemClick(null, calc, calc);
		Intent first = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.calc", first.getPackage());

		// The second tap skips the choice dialog and targets the remembered package.
		tap("plan.xls");
		Intent second = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.calc", second.getPackage());
		assertEquals("application/vnd.ms-excel", second.getType());
	}

	/** In the grid a long press offers the item menu, also when the tab was opened again in the grid. */
	@Test
	public void gridItemMenu() throws Exception {
		start();
		host.upload("/FILE/a.txt", "a");
		// Switches to the grid, then leaves and shows the tab again, so it reopens in the grid.
		tabMain.get().findViewById(R.id.iBtnIconList).performClick();
		AppHost.showTab("info");
		view = (ShareFolderView) AppHost.showTab("share");
		GridView grid = (GridView) view.findViewById(R.id.albummGridview);
		AppHost.waitFor(() -> grid.getAdapter() != null);
		// Item 0 of the top level is Personal; opening it brings a new adapter.
		grid.getAdapter().getView(0, null, grid).performClick();
		Object old = grid.getAdapter();
		AppHost.waitFor(() -> grid.getAdapter() != old);
		// Inside Personal item 0 is "..", so item 1 is a.txt.
		grid.getAdapter().getView(1, null, grid).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("a.txt", shadowOf(menu).getTitle().toString());
		// The second entry of the long-press menu is rename.
		assertEquals(view.getString(R.string.popMenu_rename), ((DialogItemBean) menu.getListView().getAdapter().getItem(1)).getItemName());
	}

	/** Pages of 50, grid, sort by size, refresh. */
	@Test
	public void listPagesSortRefresh() throws Exception {
		start();
		CommCoreSubUser netSubUser = new CommCoreSubUser(host.app);
		// 51 folders and 2 files make 53 entries; page 2 shows 4 of them, so page 1 holds ".."
		// with the other 49 folders.
		for (int i = 0; i < 51; i++) {
			assertEquals(0, netSubUser.makeFolder("/FOLDER/f" + (100 + i), "folder"));
		}
		host.upload("/FILE/small.txt", "1");
		host.upload("/FILE/big.txt", "12345");
		open("Personal");
		TextView pageInfo = (TextView) view.findViewById(R.id.txtPageInfo);
		assertEquals("Page 1 / 2", pageInfo.getText().toString());
		Object old = list().getAdapter();
		view.findViewById(R.id.ibtnNextPage).performClick();
		waitList(old);
		assertEquals("Page 2 / 2", pageInfo.getText().toString());
		// Folders come first, then files by name, so big.txt precedes small.txt.
		assertEquals("[f149, f150, big.txt, small.txt]", names().toString());

		old = list().getAdapter();
		AppHost.menu(tabMain.get(), R.string.sort);
		// Item 2 sorts by size: small.txt at 1 byte comes before big.txt at 5.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitList(old);
		assertEquals("[f149, f150, small.txt, big.txt]", names().toString());

		host.upload("/FILE/new.txt", "12");
		old = list().getAdapter();
		View refresh = TabMain.mRightTabHost.getCurrentTabView().findViewById(R.id.btnRefresh);
		refresh.performClick();
		waitList(old);
		// new.txt at 2 bytes falls between them after the refresh.
		assertEquals("[f149, f150, small.txt, new.txt, big.txt]", names().toString());

		tabMain.get().findViewById(R.id.iBtnIconList).performClick();
		AppHost.idle();
		GridView grid = (GridView) view.findViewById(R.id.albummGridview);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// The grid holds the five entries of this page, with no "..".
		assertEquals(5, grid.getAdapter().getCount());
	}
}
