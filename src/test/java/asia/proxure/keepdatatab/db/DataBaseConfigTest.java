/*
 * Exercises DataBaseConfig through the Robolectric application. It covers the upload queue, the
 * upload-folder rows that decide cloud paths, the settings row and the download cache table. Each
 * test writes with the add and update methods, then reads back through the getters. A new
 * DataBaseConfig is made before every test. The cache test also creates a file on disk, to show
 * that a cache row counts as a cached file only while its file exists.
 */
package asia.proxure.keepdatatab.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import asia.proxure.keepdatatab.util.Utility;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseConfigTest {

	private DataBaseConfig db;

	@Before
	public void setUp() {
		// The helper opens its database with Robolectric's application context, and each test gets
		// a new instance here.
		db = new DataBaseConfig(RuntimeEnvironment.getApplication());
	}

	/** The queue UploadThread drains: added rows come back in order, are updated and deleted by rowid, -1 empties it. */
	@Test
	public void uploadQueueRoundTrip() {
		// The last argument is false here and true for the second row; the second row's true comes
		// back as getPermission "1" below.
		db.addUploadData("/sd/a.jpg", "/FILE/Photos/a.jpg", "picture", "0", "2", false);
		db.addUploadData("/sd/b.txt", "PUT:/FILE/k1:/FILE/Memo/b.txt", "memo", "7", "0", true);
		List<DTBean.UploadTb> list = db.getUploadList();
		// Rows come back in the order they were added, so index 0 is a.jpg and index 1 is b.txt.
		assertEquals(2, list.size());
		assertEquals("/sd/a.jpg", list.get(0).getLocalpath());
		assertEquals("2", list.get(0).getUpType());
		assertEquals("0", list.get(1).getUpType());
		assertEquals("1", list.get(1).getPermission());

		// The bean from the list carries its rowid, so updateUploadData on the changed bean
		// rewrites that same row's cloud path rather than adding one.
		DTBean.UploadTb second = list.get(1);
		second.setCloudpath("/FILE/Memo/2024/b.txt");
		db.updateUploadData(second);
		// Deleting the first row by its rowid leaves only the updated b.txt row, hence a size of 1
		// with the new cloud path.
		db.deleteUploadData(list.get(0).getRowid());
		list = db.getUploadList();
		assertEquals(1, list.size());
		assertEquals("/FILE/Memo/2024/b.txt", list.get(0).getCloudpath());

		db.addUploadData("/sd/c.3gp", "/FILE/Recorder/c.3gp", "audio", "0", "2", false);
		// -1 is not a rowid here but the value that clears the whole queue, including the c.3gp
		// row just added.
		db.deleteUploadData(-1);
		assertEquals(0, db.getUploadList().size());
		db.dbClose();
	}

	/** Upload targets: today's dated folder by default, the specified folder once set, back after initUploadFolder. */
	@Test
	public void uploadFoldersDecideTheCloudPath() {
		assertFalse(db.hasSpecified());
		// The album path ends in today's folder from Utility.getDatePath and a slash, so the
		// expected string is built the same way instead of being written out.
		assertEquals("/FILE/Photos/" + Utility.getDatePath() + "/", db.getCloudPath(DTBean.UP_AULBUM));
		// Favorite uploads get a fixed folder with no date part.
		assertEquals("/FILE/.Favorite./", db.getCloudPath(DTBean.UP_FAVORITE));

		DTBean.UploadFolderTb folder = new DTBean.UploadFolderTb();
		folder.setUpType(DTBean.UP_MEMO);
		// setTodayFolder(0) with a specified id moves memo uploads off the dated folder, which is
		// what makes hasSpecified turn true.
		folder.setTodayFolder(0);
		folder.setSpecifiedFolderId("/SHAREFOLDER/team/docs");
		db.updateUploadFolder(folder);
		assertTrue(db.hasSpecified());
		// The specified id's /SHAREFOLDER/ prefix comes back as /SHAREFILE/ with a trailing slash:
		// "/SHAREFOLDER/team/docs" gives "/SHAREFILE/team/docs/".
		assertEquals("/SHAREFILE/team/docs/", db.getCloudPath(DTBean.UP_MEMO));
		assertEquals(4, db.getAllUploadFolder().size());
		// The static getCloudPath joins PUT:, the key and the target path. Key "/FILE/k1", file
		// "b.txt" and folder "/FOLDER/a" give "PUT:/FILE/k1:/FILE/a/b.txt", with /FOLDER/ turned
		// into /FILE/. This is the same form as the queued cloud path in uploadQueueRoundTrip.
		assertEquals("PUT:/FILE/k1:/FILE/a/b.txt", DataBaseConfig.getCloudPath("/FILE/k1", "b.txt", "/FOLDER/a"));

		db.initUploadFolder();
		assertFalse(db.hasSpecified());
	}

	/** The single settings row: default servers, credentials saved, cleared on sign-out as the save flags allow. */
	@Test
	public void settingsRowKeepsCredentialsAsAllowed() {
		// The settings row already exists before anything is saved, with 443 as its port.
		assertEquals(443, db.getSettingInfo().getServerPort());
		DTBean.SettingTb setting = new DTBean.SettingTb();
		setting.setCorpId("corp");
		setting.setUserId("user");
		setting.setPassword(Utility.encrypt("secret"));
		db.updateUserInfo(setting, 1, false, false);
		setting.setServerIp("127.0.0.1");
		setting.setServerPort(8443);
		// updateServer writes the address and port apart from the credentials that updateUserInfo
		// saved.
		db.updateServer(setting, true);

		// A null setting with true as the third argument clears the saved password to "". The user
		// id and the server written by updateServer are kept, as the asserts below check.
		db.updateUserInfo(null, 1, true, false);
		DTBean.SettingTb saved = db.getSettingInfo();
		assertEquals("user", saved.getUserId());
		assertEquals("", saved.getPassword());
		assertEquals("127.0.0.1", saved.getServerIp());
		assertEquals(8443, saved.getServerPort());
	}

	/** Download cache: a conditional request only while the row and its file exist; the original name is found by path. */
	@Test
	public void cacheRowsFollowTheirFiles() throws Exception {
		// The file is only named here, not created, so the test can first check the case where it
		// is absent.
		File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "k1.pdf");
		assertNull(db.getCacheInfo("/FILE/k1", cached.getPath()));
		db.addCacheInfo("/FILE/k1", cached.getPath(), "report.pdf", 2048, "1700000000000", true);
		DTBean.CacheInfoTb info = db.getCacheInfo("/FILE/k1", cached.getPath());
		// The size passed as 2048 comes back as getFileSizeL from the stored row.
		assertEquals(2048, info.getFileSizeL());
		// The row exists but its file does not yet, so hasCacheFile is false. After createNewFile
		// the same call turns true.
		assertFalse(db.hasCacheFile("/FILE/k1", info.getPdfPage()));
		assertTrue(cached.createNewFile());
		assertTrue(db.hasCacheFile("/FILE/k1", info.getPdfPage()));
		// The original name "report.pdf" is found from the cached file's path alone.
		assertEquals("report.pdf", db.getCacheFileName(cached.getPath()));
	}
}
