package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.shareserver.CommCoreSubUser;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoViewTest {

	@Rule
	public AppHost host = new AppHost();

	private static String text(View info, int id) {
		return ((TextView) info.findViewById(id)).getText().toString();
	}

	/** The info tab shows the account, the storage of the server's x-pps-storage, the device id and the version. */
	@Test
	public void showsAccountStorageDeviceAndVersion() {
		host.storage.settings().put("x-pps-storage", String.valueOf(3 * 1024 * 1024));
		host.startTabMain();
		CommPreferences prefs = new CommPreferences(host.app);
		// the answers set the quota and the automatic device id, which the next request creates
		AppHost.waitFor(() -> prefs.getSpaceSize() > 0 && !"".equals(prefs.getDeviceId()));
		TabMain.mRightTabHost.setCurrentTabByTag(TabMain.TAB_INFO_ID);
		AppHost.idle();
		View info = TabMain.mRightTabHost.getCurrentView();

		assertEquals(AppHost.KIGYO_ID, text(info, R.id.EditTextCorp));
		assertEquals(AppHost.USER_ID, text(info, R.id.EditTextID));
		assertEquals("0 B / 3.0 MB", text(info, R.id.etStorageCapcity));
		assertEquals(View.VISIBLE, info.findViewById(R.id.trDeviceId).getVisibility());
		assertEquals(prefs.getDeviceId(), text(info, R.id.etDeviceId));
		assertEquals(host.app.getString(R.string.set_ver) + " 1.0", text(info, R.id.appVersion));
	}

	/** A server answer that turns the automatic device id off hides its row on the open info tab. */
	@Test
	public void deviceIdRowFollowsTheServer() {
		host.startTabMain();
		TabMain.mRightTabHost.setCurrentTabByTag(TabMain.TAB_INFO_ID);
		AppHost.idle();
		View info = TabMain.mRightTabHost.getCurrentView();
		CommPreferences prefs = new CommPreferences(host.app);
		AppHost.waitFor(() -> prefs.autoDeviceId());
		AppHost.idle();
		assertEquals(View.VISIBLE, info.findViewById(R.id.trDeviceId).getVisibility());

		host.storage.settings().put("x-pps-autodevice-regist", "0");
		new CommCoreSubUser(host.app).getFolderXML("/FOLDER", 1);
		AppHost.idle();
		assertEquals(View.GONE, info.findViewById(R.id.trDeviceId).getVisibility());
	}
}
