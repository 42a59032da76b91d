package asia.proxure.keepdatatab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.util.Utility;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.CommFolderStatusHDP;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.zalrotia.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The share tab: personal, shared, favourite and local folders, from TabMain behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class ShareFolderViewTest {

	@Rule
	public AppHost host = new AppHost();

	private ActivityController<TabMain> tabMain;
	private ShareFolderView view;

	@After
	public void closeTabMain() {
		if (tabMain != null) {
			tabMain.pause().stop().destroy();
		}
		FilesCopyThread.setCopyList(new ArrayList<PictureFolderStatus>());
		CommHandler.setDisplayMode(0);
	}

	/** TabMain just behind the licence check, its services running, the share tab's top level listed. */
	private ShareFolderView start() {
		tabMain = host.startTabMain();
		host.runStartedServices();
		view = (ShareFolderView) AppHost.tab(tabMain.get(), "share");
		waitList(null);
		return view;
	}

	private ListView list() {
		return view.getListView();
	}

	/** Waits for the list the screen shows after the one it showed (a new adapter each time). */
	private void waitList(Object old) {
		AppHost.waitFor(() -> list().getAdapter() != null && list().getAdapter() != old);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			names.add(((PictureFolderStatus) list().getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** Taps the row and waits for the folder it opens. */
	private void open(String name) {
		Object old = list().getAdapter();
		tap(name);
		waitList(old);
	}

	private void tap(String name) {
		int pos = names().indexOf(name);
		ReflectionHelpers.setStaticField(Utility.class, "lastClickTime", 0L);
		list().getAdapter().getView(pos, null, list()).performClick();
	}

	private static String text(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/** What the app started from TabMain (the tab's parent), once its download is done. */
	private Intent started() {
		AppHost.waitFor(() -> shadowOf(tabMain.get()).peekNextStartedActivity() != null);
		return shadowOf(tabMain.get()).getNextStartedActivity();
	}

	/** Option menu of the action bar, the entry with that label. */
	private void menu(int label) {
		tabMain.get().findViewById(R.id.itemMenu).performClick();
		AppHost.idle();
		pick(view.getString(label));
	}

	/** Drop menu of a row, the entry with that label. */
	private void itemMenu(String name, String label) {
		ReflectionHelpers.setStaticField(Utility.class, "lastClickTime", 0L);
		int pos = names().indexOf(name);
		list().getChildAt(pos - list().getFirstVisiblePosition()).findViewById(R.id.llDropMenu).performClick();
		pick(label);
	}

	private void pick(String text) {
		ListView menu = (ListView) shadowOf(host.app).getLatestPopupWindow().getContentView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (text.equals(((DialogItemBean) menu.getAdapter().getItem(i)).getItemName())) {
				menu.performItemClick(null, i, i);
				AppHost.idle();
				return;
			}
		}
		fail("no " + text);
	}

	/** The four roots; into personal and shared folders and back; favourites and local. */
	@Test
	public void browse() throws Exception {
		start();
		assertEquals("[Personal, Shared, Shortcuts, On device]", names().toString());
		assertEquals(0, new CommCoreSubUser(host.app).makeFolder("/FOLDER/docs", "folder"));
		host.upload("/FILE/docs/a.txt", "aaa");
		host.upload("/SHAREFILE/Sales/b.txt", "bb");
		open("Personal");
		assertEquals("[.., docs]", names().toString());
		open("docs");
		assertEquals("[.., a.txt]", names().toString());
		open("..");
		open("..");
		assertEquals("[Personal, Shared, Shortcuts, On device]", names().toString());
		open("Shared");
		assertEquals("[.., Sales]", names().toString());
		open("Sales");
		assertEquals("[.., b.txt]", names().toString());
		open("..");
		open("..");
		open("Shortcuts");
		assertEquals("[..]", names().toString());
		open("..");
		new CommCoreSubUser(host.app).getFolderXML("/FOLDER", 8);
		open("On device");
		assertEquals("[.., Personal, Shared, Shortcuts]", names().toString());
	}

	/** Each type opens in the app's viewer for it, downloaded first but pictures. */
	@Test
	public void openInViewer() throws Exception {
		start();
		String[][] types = { { "a.jpg", AlbumPageView.class.getName() }, { "a.txt", MemoView.class.getName() },
				{ "a.html", HelpView.class.getName() }, { "a.mp3", AudioPlayer.class.getName() },
				{ "a.mp4", VideoPlayerActivity.class.getName() } };
		for (String[] type : types) {
			host.upload("/FILE/" + type[0], "x");
		}
		open("Personal");
		for (String[] type : types) {
			tap(type[0]);
			Intent intent = started();
			assertEquals(type[0], type[1], intent.getComponent().getClassName());
		}
		tap("a.txt");
		assertEquals("x", text(started().getStringExtra("LOCAL_PATH")));
	}

	/** Another app's type goes to the one app that views it, through the chooser, as a file:// Intent. */
	@Test
	public void openInOtherApp() throws Exception {
		start();
		host.upload("/FILE/plan.xls", "cells");
		ComponentName viewer = new ComponentName("com.example.sheets", "com.example.sheets.View");
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		filter.addDataType("application/vnd.ms-excel");
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		open("Personal");
		tap("plan.xls");
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.ms-excel", intent.getType());
		assertEquals("cells", text(intent.getData().getPath()));
	}

	/** Mail: the file is downloaded under send/<yyyyMMddHH> and the send Intent carries it. */
	@Test
	public void sendByMail() throws Exception {
		start();
		host.upload("/FILE/memo.txt", "for you");
		open("Personal");
		itemMenu("memo.txt", view.getString(R.string.popMenu_sendmail));
		Intent chooser = started();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String path = ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
		assertEquals(((AppBean) host.app).getPathSend() + "/" + Utility.getDateStr("yyyyMMddHH") + "/memo.txt", path);
		assertEquals("for you", text(path));
	}

	/** A copied file pasted into a shared folder, with edit permission: the server holds the copy. */
	@Test
	public void copyAndPaste() throws Exception {
		start();
		host.upload("/FILE/a.txt", "original");
		open("Personal");
		itemMenu("a.txt", view.getString(R.string.popMenu_copy));
		open("..");
		open("Shared");
		open("Sales");
		Button paste = (Button) view.findViewById(R.id.btnPaste);
		assertEquals(View.VISIBLE, paste.getVisibility());
		Object old = list().getAdapter();
		paste.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitList(old);
		assertEquals("[.., a.txt]", names().toString());
		assertEquals(View.GONE, paste.getVisibility());
		CommFolderStatusHDP copy = new CommCoreSubUser(host.app).getFolderXML("/SHAREFOLDER/Sales", 1).getFileInfoList().get(0);
		assertTrue(copy.isEditPermission());
		File local = new File(host.app.getCacheDir(), "copy.txt");
		new CommCoreSubUser(host.app).sharedDivideDown(copy.getResourceName(), local.getPath(), copy.getName(), copy.getFileSize(), copy.getTimeStamp(), 1);
		assertEquals("original", text(local.getPath()));
	}

	/** Name typed into the open name dialog, then its OK. */
	private void enterName(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edtInput)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private void check(String name) {
		int pos = names().indexOf(name);
		list().getChildAt(pos - list().getFirstVisiblePosition()).findViewById(R.id.cbFileSelect).performClick();
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Create a folder, rename a file, delete checked files, delete the empty folder. */
	@Test
	public void renameDeleteFolders() throws Exception {
		start();
		host.upload("/FILE/a.txt", "a");
		host.upload("/FILE/c.txt", "c");
		open("Personal");
		Object old = list().getAdapter();
		menu(R.string.popMenu_create_folder);
		enterName("plans");
		waitList(old);
		assertEquals("[.., plans, a.txt, c.txt]", names().toString());

		old = list().getAdapter();
		itemMenu("a.txt", view.getString(R.string.popMenu_rename));
		enterName("b");
		waitList(old);
		assertEquals("[.., plans, b.txt, c.txt]", names().toString());

		check("b.txt");
		check("c.txt");
		old = list().getAdapter();
		menu(R.string.action_del);
		confirm();
		waitList(old);
		assertEquals("[.., plans]", names().toString());

		open("plans");
		old = list().getAdapter();
		menu(R.string.popMenu_del_folder);
		confirm();
		waitList(old);
		assertEquals("[..]", names().toString());
		assertEquals(0, new CommCoreSubUser(host.app).getFolderXML("/FOLDER", 1).getFileInfoList().size());
	}

	/** Pages of 50, grid, sort by size, refresh. */
	@Test
	public void listPagesSortRefresh() throws Exception {
		start();
		CommCoreSubUser netSubUser = new CommCoreSubUser(host.app);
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
		assertEquals("[f149, f150, big.txt, small.txt]", names().toString());

		old = list().getAdapter();
		menu(R.string.sort);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitList(old);
		assertEquals("[f149, f150, small.txt, big.txt]", names().toString());

		host.upload("/FILE/new.txt", "12");
		old = list().getAdapter();
		View refresh = TabMain.mRightTabHost.getCurrentTabView().findViewById(R.id.btnRefresh);
		refresh.performClick();
		waitList(old);
		assertEquals("[f149, f150, small.txt, new.txt, big.txt]", names().toString());

		tabMain.get().findViewById(R.id.iBtnIconList).performClick();
		AppHost.idle();
		GridView grid = (GridView) view.findViewById(R.id.albummGridview);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(5, grid.getAdapter().getCount());
	}
}
