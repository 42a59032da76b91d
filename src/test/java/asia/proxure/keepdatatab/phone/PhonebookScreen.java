package asia.proxure.keepdatatab.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import asia.proxure.keepdatatab.AppHost;
import asia.proxure.keepdatatab.TabMain;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.PhonebookInfo;

import java.util.List;

import jp.co.zalrotia.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test side: the phonebook tab as its user reaches it from TabMain, cards put on the server through
 * the app's client, and the dialogs and menus the tab shows.
 */
final class PhonebookScreen {

	private PhonebookScreen() {
	}

	/**
	 * A card of the signed-in user: name, reading, share range (department: its folder id).
	 */
	static PhonebookInfo card(String nameSei, String nameKana, String shareRange, String shareTarget1) {
		PhonebookInfo card = new PhonebookInfo();
		card.setNameSei(nameSei);
		card.setNameKana(nameKana);
		card.setShareRange(shareRange);
		card.setShareTarget1(shareTarget1);
		return card;
	}

	/**
	 * Puts the cards on the server (signed in), opens TabMain, the left tab host and its phonebook
	 * tab, and waits for the list.
	 */
	static PhonebookActivity open(AppHost host, PhonebookInfo... cards) {
		for (PhonebookInfo card : cards) {
			new CommCoreSubUser(host.app).addPhoneBook(card, false);
		}
		Robolectric.buildActivity(TabMain.class).setup();
		TabMain.mLeftTabHost.getRootView().findViewById(R.id.ibIconLeft).performClick();
		TabMain.mLeftTabHost.setCurrentTabByTag("phonebook");
		PbListView list = (PbListView) TabMain.mLeftTabHost.getCurrentView().findViewById(R.id.lvPhoneBook);
		AppHost.settle();
		return (PhonebookActivity) list.getContext();
	}

	/**
	 * The newest dialog showing that holds the view, after the work before it is done.
	 */
	static AlertDialog showing(int viewId) {
		AppHost.waitFor(() -> find(viewId) != null);
		AppHost.settle();
		return find(viewId);
	}

	private static AlertDialog find(int viewId) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	/**
	 * Opens the drop-down menu of the list's row, once the row is laid out.
	 */
	static void menu(ListView list, int position) {
		AppHost.waitFor(() -> list.getChildCount() > position);
		list.getChildAt(position).findViewById(R.id.llDropMenu).performClick();
	}

	/**
	 * The texts of the list's rows, one string each, the row's visible texts joined by "|".
	 */
	static String rows(ListView list, int... textIds) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			for (int id : textIds) {
				rows.append(((TextView) row.findViewById(id)).getText()).append(id == textIds[textIds.length - 1] ? "\n" : "|");
			}
		}
		return rows.toString();
	}
}
