/*
 * Drives the phonebook tab through Robolectric as a user would. PhonebookScreen.open posts the
 * cards to the local server with the app's own client, opens TabMain's left tab host on the
 * phonebook tab and returns its activity. rows reads the texts of every adapter row into one
 * string to compare. Each test signs in first, so the cards are posted as that user, and calls
 * settle after each click so the list has reloaded before it is read.
 */
package asia.proxure.keepdatatab.phone;

import static asia.proxure.keepdatatab.AppHost.choose;
import static asia.proxure.keepdatatab.AppHost.settle;
import static asia.proxure.keepdatatab.phone.PhonebookScreen.card;
import static asia.proxure.keepdatatab.phone.PhonebookScreen.open;
import static asia.proxure.keepdatatab.phone.PhonebookScreen.rows;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import asia.proxure.keepdatatab.AppHost;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.PhonebookInfo;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhonebookActivityTest {
	@Rule
	public AppHost host = new AppHost();

	/** All cards sorted by reading; an index tab keeps those whose reading starts with its letter, "#" the rest; the search bar finds a name. */
	@Test
	public void indexTabsAndSearchFindContacts() {
		host.signIn();
		// Readings "adams", "Baker" and "9zed" are expected in the order Zed, Baker, Adams, which
		// is ordinal order: '9' (57) comes before 'B' (66), which comes before 'a' (97).
		PhonebookActivity pb = open(host, card("Adams", "adams", "2", ""), card("Baker", "Baker", "0", ""),
				card("Zed", "9zed", "0", ""));
		ListView list = (ListView) pb.findViewById(R.id.lvPhoneBook);
		assertEquals("Zed\nBaker\nAdams\n", rows(list, R.id.toptext));

		TabHost tabs = (TabHost) pb.findViewById(R.id.tabhosts);
		// Tab 1 keeps only the card read "adams". Tab 27, the "#" tab, keeps "9zed", whose reading
		// starts with no letter.
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		settle();
		assertEquals("Adams\n", rows(list, R.id.toptext));
		tabs.getTabWidget().getChildTabViewAt(27).performClick();
		settle();
		assertEquals("Zed\n", rows(list, R.id.toptext));

		// Going back to tab 0, the full list, makes the search cover every card and not just one
		// letter's cards.
		tabs.getTabWidget().getChildTabViewAt(0).performClick();
		pb.findViewById(R.id.btnSearch).performClick();
		((EditText) pb.findViewById(R.id.etSearch)).setText("Bak");
		pb.findViewById(R.id.btnSearchGo).performClick();
		settle();
		assertEquals("Baker\n", rows(list, R.id.toptext));
	}

	/** The group view lists company, personal and the shared folders' departments; a department shows its cards. */
	@Test
	public void departmentShowsItsContacts() {
		host.signIn();
		// Adams is shared with the signed-in user's department (range 1) and Baker with everyone
		// (range 2), so only Adams belongs in the department view.
		PhonebookActivity pb = open(host, card("Adams", "adams", "1", host.departmentId()), card("Baker", "Baker", "2", ""));

		pb.findViewById(R.id.btnChangeMenu).performClick();
		choose("Select group");
		settle();
		ListView groups = (ListView) pb.findViewById(R.id.lvPbGroupCtc);
		assertEquals(View.VISIBLE, groups.getVisibility());
		assertEquals("Company\nPersonal\nDepartment: Sales\n", rows(groups, R.id.bottomtext));

		// Position 2 is the third row: the department, after Company and Personal.
		groups.performItemClick(null, 2, 2);
		settle();
		assertEquals("Department: Sales", ((TextView) pb.findViewById(R.id.txtGroupName)).getText().toString());
		assertEquals("Adams\n", rows((ListView) pb.findViewById(R.id.lvPhoneBook), R.id.toptext));
	}

	/** A call log posted to the server shows in the outgoing history with the card's name; there is no incoming history. */
	@Test
	public void outgoingCallHistory() {
		host.signIn();
		PhonebookInfo adams = card("Adams", "adams", "0", "");
		adams.setPhoneNumber1("0311112222");
		CommCoreSubUser client = new CommCoreSubUser(host.app);
		// The card is posted before the calls because the server names a call log after the
		// visible card that holds the number. The incoming call's number is on no card.
		client.addPhoneBook(adams, false);
		client.regHistory("0311112222", "CALLOUT", 1);
		client.regHistory("0399998888", "CALLIN", 1);

		PhonebookActivity pb = open(host);
		// rows joins each row's name and number with "|", so exactly one outgoing row is expected.
		assertEquals("Adams|0311112222\n", rows((ListView) pb.findViewById(R.id.historyList), R.id.middletext, R.id.bottomtext));
		assertEquals(View.GONE, pb.findViewById(R.id.llHistoryButtons).getVisibility());
	}
}
