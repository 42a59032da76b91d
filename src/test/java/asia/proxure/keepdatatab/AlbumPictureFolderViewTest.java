package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;

import asia.proxure.keepdatatab.db.DTBean;
import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Album, Memo and Audio tabs: their dated folders on the server and the item actions on them. */
@RunWith(RobolectricTestRunner.class)
public class AlbumPictureFolderViewTest {

	@Rule
	public AppHost host = new AppHost();

	private void upload(String folder, String name) throws Exception {
		host.upload("/FILE/" + folder + "/" + Utility.getDatePath() + "/" + name, name);
	}

	private static void open(AlbumPictureFolderView tab, String... path) {
		for (String name : path) {
			AppHost.tap(AppHost.row(tab.getListView(), name));
		}
	}

	/** Each tab starts at its upload folder and its own folder, whose dated folders lead to its files; each shows its own button. */
	@Test
	public void datedFoldersOfEachTab() throws Exception {
		host.signIn();
		upload("Photos", "p.jpg");
		upload("Memo", "m.txt");
		upload("Recorder", "r.3gp");
		host.startTabMain();
		String[] day = Utility.getDatePath().split("/");

		AlbumPictureFolderView album = (AlbumPictureFolderView) AppHost.showTab(TabMain.TAB_ALBUM_ID);
		open(album, album.getString(R.string.entrance_name_album), day[0], day[1], day[2], "p.jpg");
		assertEquals(View.VISIBLE, album.findViewById(R.id.btn_camera_image).getVisibility());
		assertEquals(View.GONE, album.findViewById(R.id.record).getVisibility());

		AlbumPictureFolderView memo = (AlbumPictureFolderView) AppHost.showTab(TabMain.TAB_MEMO_ID);
		open(memo, memo.getString(R.string.entrance_name_memo), day[0], day[1], day[2], "m.txt");
		assertEquals(View.VISIBLE, memo.findViewById(R.id.memo_create).getVisibility());
		assertEquals(View.GONE, memo.findViewById(R.id.btn_camera_image).getVisibility());

		AlbumPictureFolderView audio = (AlbumPictureFolderView) AppHost.showTab(TabMain.TAB_AUDIO_ID);
		open(audio, audio.getString(R.string.current_upload), "r.3gp");
		assertEquals(View.VISIBLE, audio.findViewById(R.id.record).getVisibility());
		assertEquals(View.GONE, audio.findViewById(R.id.memo_create).getVisibility());
	}

	/** The item menu offers the Share tab's actions; delete removes the file from the server. */
	@Test
	public void itemMenuDeletes() throws Exception {
		host.signIn();
		upload("Photos", "p.jpg");
		upload("Photos", "q.jpg");
		host.startTabMain();
		AlbumPictureFolderView album = (AlbumPictureFolderView) AppHost.showTab(TabMain.TAB_ALBUM_ID);
		open(album, album.getString(R.string.current_upload));

		AppHost.row(album.getListView(), "p.jpg").findViewById(R.id.llDropMenu).performClick();
		AppHost.choose(ResouceValue.popMenuDelete(album));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final String today = "/FOLDER/Photos/" + Utility.getDatePath();
		AppHost.waitFor(() -> host.serverFolder(today).size() == 1);
		assertEquals("q.jpg", host.serverFolder(today).get(0).getName());
	}

	/** With an upload folder chosen, the tab's upload folder entry opens that folder in the Share tab. */
	@Test
	public void chosenUploadFolderOpensShareTab() {
		host.signIn();
		host.chooseUploadFolder(DTBean.UP_MEMO, "/FOLDER/Notes");
		host.startTabMain();

		AlbumPictureFolderView memo = (AlbumPictureFolderView) AppHost.showTab(TabMain.TAB_MEMO_ID);
		open(memo, memo.getString(R.string.current_upload));
		assertEquals(TabMain.TAB_SHARE_ID, TabMain.mRightTabHost.getCurrentTabTag());
	}
}
