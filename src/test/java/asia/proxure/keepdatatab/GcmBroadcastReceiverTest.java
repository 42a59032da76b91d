/*
 * Both tests sign in and then send the C2DM RECEIVE broadcast, addressed to the app's package, in
 * the way the push host delivers it. They then read the posted notifications through the
 * NotificationManager shadow. With a message extra, one notification must appear, and opening its
 * intent must start TabMain showing the same text in an alert. With only a message_type extra, no
 * notification may appear.
 */
package asia.proxure.keepdatatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

	@Rule
	public AppHost host = new AppHost();

	/** A push broadcast as the host delivers it becomes a notification of the shared file; opening it starts TabMain, which shows the message. */
	@Test
	public void pushShowsNotificationThatOpensTabMain() {
		host.signIn();
		// The message is four '#'-separated fields. The expected text puts the time, the sender
		// and the file name into the sentence, and "new" gives the wording "added the file".
		host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(host.app.getPackageName())
				.putExtra("message", "10:00#Sato#plan.pdf#new"));
		// Idling runs the receiver, and anything it posts, before the notifications are read.
		AppHost.idle();

		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("10:00: Sato added the file plan.pdf.",
				shadowOf(notification).getContentText().toString());

		// The saved intent is the one the PendingIntent wraps, so TabMain can be built from it
		// directly.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		Robolectric.buildActivity(TabMain.class, open).setup();
		AppHost.idle();
		List<String> shown = new ArrayList<String>();
		// Only alerts that are still showing count. The list also serves as the assertion message,
		// so a failure shows what was on screen.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				shown.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
			}
		}
		assertTrue(shown.toString(), shown.contains("10:00: Sato added the file plan.pdf."));
	}

	/** A push that carries no message, such as a server's delete notice, shows no notification and breaks nothing. */
	@Test
	public void pushWithoutMessageIsIgnored() {
		host.signIn();
		// This broadcast carries a message_type extra but no message extra.
		host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(host.app.getPackageName())
				.putExtra("message_type", "deleted_messages"));
		AppHost.idle();

		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}
}
