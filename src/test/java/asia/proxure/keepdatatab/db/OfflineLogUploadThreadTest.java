/*
 * Checks that opening an offline copy while the network is off adds an entry to the local offline
 * log. Once the network is back and HandleService runs, the server's log gets the entry's full
 * path and the local log empties. A second test shows that the server setting
 * x-pps-disableOfflineLog at 1 leaves the local log empty.
 */
package asia.proxure.keepdatatab.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import asia.proxure.keepdatatab.AppHost;
import asia.proxure.keepdatatab.HandleService;
import asia.proxure.keepdatatab.OfflineService;
import asia.proxure.keepdatatab.OfflineViewTest;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The log of offline copies opened, sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class OfflineLogUploadThreadTest {

	@Rule
	public AppHost host = new AppHost();

	/** Opens docs/a.txt from the Local root as the Share tab does. */
	private int openOffline() throws Exception {
		// The resource name of the first done item of the first offline item is the key of
		// docs/a.txt, which offlineDocs prepared. A return of 0 is what the tests treat as
		// success.
		String key = OfflineService.offlineItems.get(0).doneList.get(0).getResourceName();
		return OfflineService.downOffLineFile(host.app, key, new File(host.app.getCacheDir(), "a.txt").getPath(),
				"/LOCALFOLDER/FOLDER/docs");
	}

	@Test
	public void offlineReadIsUploadedWhenBack() throws Exception {
		OfflineViewTest.offlineDocs(host);
		// With the network off, the read can only be logged locally, not sent.
		host.network(false);
		assertEquals(0, openOffline());

		host.network(true);
		host.app.startService(new Intent(host.app, HandleService.class));
		// The service started above runs here; the waits below then poll until its work has
		// reached the server.
		host.runStartedServices();
		AppHost.waitFor(() -> host.storage.offlineLogs(AppHost.USER_ID).equals(Arrays.asList("/LOCALFOLDER/FOLDER/docs/a.txt")));
		AppHost.waitFor(() -> new DataBaseConfig(host.app).getOfflineLogList().isEmpty());
	}

	/** x-pps-disableOfflineLog 1: nothing is logged. */
	@Test
	public void serverTurnsLogOff() throws Exception {
		// The setting is put in place before offlineDocs, so it holds while the copy is made and
		// opened.
		host.storage.settings().put("x-pps-disableOfflineLog", "1");
		OfflineViewTest.offlineDocs(host);
		assertEquals(0, openOffline());
		assertTrue(new DataBaseConfig(host.app).getOfflineLogList().isEmpty());
	}
}
