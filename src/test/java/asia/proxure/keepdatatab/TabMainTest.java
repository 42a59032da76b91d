package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import asia.proxure.keepdatatab.db.UploadThread;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.shareserver.LisenceInfo;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** TabMain: its menu, and the function limiter that hides the tabs the server turns off. */
@RunWith(RobolectricTestRunner.class)
public class TabMainTest {

	@Rule
	public AppHost host = new AppHost();

	/** The menu stops and restarts the background upload, opens the help in the browser, and exits. */
	@Test
	public void menuUploadHelpExit() {
		TabMain tabMain = host.startTabMain().get();
		host.runStartedServices();
		TabMain.mRightTabHost.setCurrentTabByTag(TabMain.TAB_SEND_ID);
		AppHost.idle();
		assertFalse(UploadThread.IS_UPLOAD_STOP);

		AppHost.menu(tabMain, R.string.top_upload_stop);
		assertTrue(UploadThread.IS_UPLOAD_STOP);
		AppHost.menu(tabMain, R.string.top_upload_start);
		assertFalse(UploadThread.IS_UPLOAD_STOP);

		AppHost.menu(tabMain, R.string.top_help);
		Intent help = shadowOf(tabMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://www.help-portal.example/help/", help.getDataString());

		AppHost.menu(tabMain, R.string.top_end);
		assertTrue(tabMain.isFinishing());
	}

	/** The administrator notice: HandleService's receiver notifies it, and the menu's cloud message shows it and clears the notification. */
	@Test
	public void menuShowsAdministratorNotice() {
		TabMain tabMain = host.startTabMain().get();
		host.runStartedServices();
		// a notice as the licence server's answer to GET /INFORMATION leaves it
		LisenceInfo notice = new LisenceInfo();
		notice.setInformationSeq("3");
		notice.setInformationDate("Tue, 03 Mar 2026 10:00:00 GMT");
		notice.setInformation("Maintenance on Sunday");
		new CommPreferences(host.app).saveInfomation(notice);
		host.app.sendBroadcast(new Intent(HandleBootReceiver.ACTION_CLOUD_NOTIFICATION));
		AppHost.idle();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(HandleBootReceiver.ID_MSG_NOTIFY));

		TabMain.mRightTabHost.setCurrentTabByTag(TabMain.TAB_INFO_ID);
		AppHost.menu(tabMain, R.string.top_cloudmssage);
		Intent intent = shadowOf(tabMain).getNextStartedActivity();
		CloudMessageActivity message = Robolectric.buildActivity(CloudMessageActivity.class, intent).setup().get();
		assertEquals("Maintenance on Sunday", ((TextView) message.findViewById(R.id.tv_cloud_message)).getText().toString());
		assertNull(shadowOf(nm).getNotification(HandleBootReceiver.ID_MSG_NOTIFY));
	}

	/** x-pps-disable… headers of a server answer hide the matching tabs; chat and binder are off by default. */
	@Test
	public void limiterHidesDisabledTabs() {
		host.storage.settings().put("x-pps-disableAlbum", "1");
		host.storage.settings().put("x-pps-disableCalendar", "1");
		host.startTabMain();
		TabWidget right = TabMain.mRightTabHost.getTabWidget();
		AppHost.waitFor(() -> right.getChildAt(2).getVisibility() == View.GONE);
		String shown = "";
		for (int i = 0; i < right.getChildCount(); i++) {
			shown += right.getChildAt(i).getVisibility() == View.VISIBLE ? "1" : "0";
		}
		assertEquals("100011111", shown);
		assertEquals(View.GONE, TabMain.mLeftTabHost.getTabWidget().getChildAt(0).getVisibility());
		assertEquals("phonebook", TabMain.mLeftTabHost.getCurrentTabTag());
	}
}
