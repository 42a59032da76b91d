/*
 * Tests the phonebook list screen against the test server. Each test signs in and opens the screen
 * through PhonebookScreen.open, some with cards stored first. It then drives the create and edit
 * dialogs and the row menus. Results are checked in the list rows, the cards the server returns,
 * toasts, and the intents started. The cases are share ranges, editing, deleting, the blank-name
 * check, read-only cards of other users, trial accounts, and the mail, map and web page actions.
 */
package asia.proxure.keepdatatab.phone;

import static asia.proxure.keepdatatab.AppHost.choose;
import static asia.proxure.keepdatatab.AppHost.settle;
import static asia.proxure.keepdatatab.phone.PhonebookScreen.card;
import static asia.proxure.keepdatatab.phone.PhonebookScreen.menu;
import static asia.proxure.keepdatatab.phone.PhonebookScreen.open;
import static asia.proxure.keepdatatab.phone.PhonebookScreen.rows;
import static asia.proxure.keepdatatab.phone.PhonebookScreen.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import asia.proxure.keepdatatab.AppHost;
import asia.proxure.keepdatatab.host.ShadowPageWebView;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.PhonebookInfo;

import java.util.Arrays;
import java.util.List;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PbListViewTest {
	@Rule
	public AppHost host = new AppHost();

	/**
	 * Each call uses a new client, so the list is what the server holds at that moment.
	 */
	private List<PhonebookInfo> server() {
		return new CommCoreSubUser(host.app).getPhonebook("");
	}

	private static void type(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/** New card shared with the department, then edited and deleted: the server's cards follow. */
	@Test
	public void addEditDeleteContact() {
		host.signIn();
		PhonebookActivity pb = open(host);
		ListView list = (ListView) pb.findViewById(R.id.lvPhoneBook);

		pb.findViewById(R.id.btnCreate).performClick();
		// Item 1 of the range list leads to a department list that fills later. The test waits
		// until the list exists and its first item is "Sales" before choosing it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
				&& "Sales".equals(ShadowAlertDialog.getLatestAlertDialog().getListView().getItemAtPosition(0)));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog edit = showing(R.id.etLastName);
		type(edit, R.id.etLastName, "Adams");
		type(edit, R.id.etNumber1, "0311112222");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// rows joins the two text views of a row with "|" and ends each row with a newline, so one
		// card gives one line.
		assertEquals("Adams|0311112222\n", rows(list, R.id.toptext, R.id.bottomtext));
		PhonebookInfo card = server().get(0);
		// Share range "1" with the signed-in user's department as first target follows from
		// picking the department range.
		assertEquals(Arrays.asList("Adams", "1", host.departmentId()),
				Arrays.asList(card.getFullName(), card.getShareRange(), card.getShareTarget1()));

		// Tapping the row reopens the edit dialog, filled from the stored card, as the number
		// check shows.
		list.performItemClick(null, 0, 0);
		edit = showing(R.id.etLastName);
		assertEquals("0311112222", ((EditText) edit.findViewById(R.id.etNumber1)).getText().toString());
		type(edit, R.id.etFirstName, "Ann");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		card = server().get(0);
		// The full name joins last and first name with a space; range and target stay as created.
		assertEquals(Arrays.asList("Adams Ann", "1", host.departmentId()),
				Arrays.asList(card.getFullName(), card.getShareRange(), card.getShareTarget1()));

		list.performItemClick(null, 0, 0);
		// The neutral button deletes, which asks for confirmation; its positive button confirms.
		showing(R.id.etLastName).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, server().size());
	}

	/** A card without a name is refused before any request; the dialog stays open. */
	@Test
	public void emptyNameIsRefused() {
		host.signIn();
		PhonebookActivity pb = open(host);
		pb.findViewById(R.id.btnCreate).performClick();
		// Item 0 is the personal range, so no department list follows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog edit = showing(R.id.etLastName);
		// Two spaces count as no name: the toast shows, the dialog stays and the server gets no
		// card.
		type(edit, R.id.etLastName, "  ");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isShowing());
		assertEquals(0, server().size());
	}

	/** Another user's company card without edit permission: its menu only views it, and the dialog saves nothing. */
	@Test
	public void othersCardWithoutPermissionIsReadOnly() {
		host.signIn();
		// A company card (range "2") with edit permission "0", stored as user Bob, so the
		// signed-in user does not own it.
		PhonebookInfo card = card("Carter", "carter", "2", "");
		card.setEditPermission("0");
		host.asOtherUser("Bob", () -> new CommCoreSubUser(host.app).addPhoneBook(card, false));
		PhonebookActivity pb = open(host);
		ListView list = (ListView) pb.findViewById(R.id.lvPhoneBook);

		menu(list, 0);
		ListView menu = (ListView) shadowOf(host.app).getLatestPopupWindow().getContentView();
		// The row menu has a single entry, View.
		assertEquals(1, menu.getCount());
		choose("View");
		AlertDialog view = showing(R.id.etLastName);
		assertEquals("Carter", ((EditText) view.findViewById(R.id.etLastName)).getText().toString());
		// Save and delete are disabled, so the view dialog cannot change or remove the card.
		assertFalse(view.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		assertFalse(view.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
	}

	/** A trial account sees no department cards, and a new card may only be personal or company. */
	@Test
	public void trialAccountHasNoDepartmentRange() {
		// The trial flag is put in the stored settings before sign-in.
		host.storage.settings().put("x-pps-trial", "1");
		host.signIn();
		PhonebookActivity pb = open(host, card("Adams", "adams", "1", host.departmentId()), card("Baker", "Baker", "2", ""));
		// The department card Adams is hidden; only the company card Baker is listed.
		assertEquals("Baker\n", rows((ListView) pb.findViewById(R.id.lvPhoneBook), R.id.toptext));

		pb.findViewById(R.id.btnCreate).performClick();
		ListView ranges = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Without departments the range list holds only the personal and company ranges.
		assertEquals(Arrays.asList("Personal", "Company"),
				Arrays.asList(ranges.getItemAtPosition(0), ranges.getItemAtPosition(1)));
		assertEquals(2, ranges.getCount());
	}

	/** A card's menu hands its mail address to a mail app, its address to a map app and its web page to a browser. */
	@Test
	public void mailMapAndHomepage() throws Exception {
		host.signIn();
		PhonebookInfo adams = card("Adams", "adams", "0", "");
		adams.setMailAddress1("adams@example.com");
		adams.setAddress("35.68,139.76");
		adams.setUrl("https://example.com/adams");
		PhonebookActivity pb = open(host, adams);
		ListView list = (ListView) pb.findViewById(R.id.lvPhoneBook);

		menu(list, 0);
		choose("Send e-mail");
		// Item 0 of the address list picks the card's first mail address.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The started intent carries the mail intent in its EXTRA_INTENT extra.
		Intent mail = shadowOf(pb).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The mailto URI has no address; the address goes in EXTRA_EMAIL instead.
		assertEquals("mailto:", mail.getDataString());
		assertEquals("adams@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		menu(list, 0);
		choose("Show on map");
		WebView page = ShadowPageWebView.getLastLoaded();
		// The map is a page bundled as an asset; opening the asset proves it exists.
		assertEquals("file:///android_asset/address.html", shadowOf(page).getLastLoadedUrl());
		pb.getAssets().open("address.html").close();
		// the page's part: it reads the address and reports the position it found
		PbListView.JavaScriptInterface bridge = (PbListView.JavaScriptInterface) shadowOf(page).getJavascriptInterface("android");
		assertEquals("35.68,139.76", bridge.getAddress());
		// A "GPS:lat:lng" message from the page becomes a geo URI that queries lat,lng, here 35.68
		// and 139.76.
		bridge.runOnAndroid("GPS:35.68:139.76");
		AppHost.idle();
		assertEquals("geo:0,0?q=35.68,139.76", shadowOf(pb).getNextStartedActivity().getDataString());

		menu(list, 0);
		choose("Open web page");
		Intent browser = shadowOf(pb).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/adams", browser.getDataString());
	}

	/** An address the page finds no position for opens the map app without a query and says so. */
	@Test
	public void addressNotFound() {
		host.signIn();
		PhonebookInfo adams = card("Adams", "adams", "0", "");
		adams.setAddress("Main Street 1");
		PhonebookActivity pb = open(host, adams);

		menu((ListView) pb.findViewById(R.id.lvPhoneBook), 0);
		choose("Show on map");
		PbListView.JavaScriptInterface bridge = (PbListView.JavaScriptInterface) shadowOf(ShadowPageWebView.getLastLoaded())
				.getJavascriptInterface("android");
		// "ZERO_RESULTS" from the page still opens the map app, with an empty query.
		bridge.runOnAndroid("ZERO_RESULTS");
		AppHost.idle();
		assertEquals("geo:0,0?", shadowOf(pb).getNextStartedActivity().getDataString());
		// The toast names the address that could not be placed.
		assertEquals("No map position was found for Main Street 1.", ShadowToast.getTextOfLatestToast());
	}
}
