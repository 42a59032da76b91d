/*
 * Tests the phonebook's picture screen, reached from a card's edit dialog. editCard builds that
 * screen from the intent the photo click started and keeps it in screen. The edit dialog it
 * returns is then confirmed so the card, with its new or removed picture, is saved. serverImage
 * reads the saved picture back from the server as a Bitmap. One test picks a PNG from the device
 * through the folder screen and turns it. The other deletes a stored picture.
 */
package asia.proxure.keepdatatab.phone;

import static asia.proxure.keepdatatab.AppHost.settle;
import static asia.proxure.keepdatatab.phone.PhonebookScreen.card;
import static asia.proxure.keepdatatab.phone.PhonebookScreen.open;
import static asia.proxure.keepdatatab.phone.PhonebookScreen.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;

import asia.proxure.keepdatatab.AppHost;
import asia.proxure.keepdatatab.SelectFolderView;
import asia.proxure.keepdatatab.util.Base64Coder;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.PhonebookInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import jp.co.zalrotia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PbImageActivityTest {
	@Rule
	public AppHost host = new AppHost();
	/** The picture screen editCard opened. */
	private PbImageActivity screen;

	/**
	 * The image is 60 wide and 30 high, so a quarter turn gives 30 by 60, which the ratio check in
	 * the first test relies on.
	 */
	private static Bitmap landscape() {
		return Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
	}

	/** The card's picture on the server. */
	private Bitmap serverImage() {
		// Looks up the first card's key in the full list, then fetches that card alone to read its
		// image. Newlines are removed so the text decodes as plain Base64 into PNG bytes.
		CommCoreSubUser client = new CommCoreSubUser(host.app);
		String image = client.getPhonebook(client.getPhonebook("").get(0).getKeyID()).get(0).getImage();
		byte[] png = Base64Coder.decode(image.replace("\n", ""));
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	/** Opens the first card's edit dialog and, from its picture, the picture screen. */
	private AlertDialog editCard(PhonebookActivity pb) {
		((ListView) pb.findViewById(R.id.lvPhoneBook)).performItemClick(null, 0, 0);
		AlertDialog edit = showing(R.id.etLastName);
		edit.findViewById(R.id.ivPhoneBookPhoto).performClick();
		// Robolectric does not launch the started activity, so the picture screen is built here
		// from the intent the photo click started.
		screen = Robolectric.buildActivity(PbImageActivity.class, shadowOf(pb).getNextStartedActivity()).setup().get();
		return edit;
	}

	/** A picture picked from the device's folders and turned a quarter is saved with the card. */
	@Test
	public void pickedAndRotatedPhotoGoesToServer() throws Exception {
		// The PNG is written under the external storage's DCIM folder, where the folder screen
		// below lists it as row 1.
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png");
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			landscape().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		host.signIn();
		AlertDialog edit = editCard(open(host, card("Adams", "adams", "0", "")));

		screen.findViewById(R.id.btnAction2).performClick();
		// The pick button asks SelectFolderView for a result, with MODE 2.
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(SelectFolderView.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(2, pick.intent.getIntExtra("MODE", 0));
		SelectFolderView album = Robolectric.buildActivity(SelectFolderView.class, pick.intent).setup().get();
		settle();
		ListView files = album.getListView();
		// Clicking row 1's view sets the folder screen's result, whose FILE_PATH must be the photo
		// written above.
		files.getAdapter().getView(1, null, files).performClick();
		Intent picked = shadowOf(album).getResultIntent();
		assertEquals(photo.getPath(), picked.getStringExtra("FILE_PATH"));
		// The folder screen's result is passed back by hand, as Robolectric does not return it on
		// its own.
		shadowOf(screen).receiveResult(pick.intent, shadowOf(album).getResultCode(), picked);
		// This button turns the picture a quarter; the height-to-width check at the end shows the
		// turn was kept.
		screen.findViewById(R.id.btnAction1).performClick();
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.waitFor(screen::isFinishing);

		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Bitmap saved = serverImage();
		// A 30 by 60 image gives 60 / 30 = 2. An unturned 60 by 30 one gives 0 under integer
		// division.
		assertEquals(2, saved.getHeight() / saved.getWidth());
	}

	/** Deleting the picture removes it from the server; the card image is only shown in its place. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void deletedPhotoIsRemovedFromTheServer() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		landscape().compress(Bitmap.CompressFormat.PNG, 100, png);
		host.signIn();
		PhonebookInfo adams = card("Adams", "adams", "0", "");
		// The card goes to the server with this picture as Base64, so the screen opens with a
		// picture to delete.
		adams.setImage(String.valueOf(Base64Coder.encode(png.toByteArray())));
		AlertDialog edit = editCard(open(host, adams));

		screen.findViewById(R.id.btnDeleteImage).performClick();
		// Delete closes the picture screen at once, with no confirmation.
		assertTrue(screen.isFinishing());
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		CommCoreSubUser client = new CommCoreSubUser(host.app);
		// After saving, the server's card has an empty image field.
		assertEquals("", client.getPhonebook(client.getPhonebook("").get(0).getKeyID()).get(0).getImage());
	}
}
