package asia.proxure.keepdatatab.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	/** Request paths: UTF-8 percent-encoding, with the path and query separators kept. */
	@Test
	public void pathUrlEncodeKeepsSeparators() {
		assertEquals("/FILE/a%20b/%E8%B3%87%2B%25.txt?md5=x&size=3",
				Utility.pathUrlEncode("/FILE/a b/資+%.txt?md5=x&size=3"));
	}

	/** Memo and chat names carry encoded text that must decode back exactly; server headers decode too. */
	@Test
	public void encodeAndDecodeAreInverses() {
		String text = "メモ 1/2*\n+%";
		String encoded = Utility.encodeALLString(text);
		assertEquals(-1, encoded.indexOf('/'));
		assertEquals(-1, encoded.indexOf('*'));
		assertEquals(text, Utility.decodeALLString(encoded));
		assertEquals("2.0,2.1", Utility.decodeALLString("2.0%2C2.1"));
	}

	/** Chat paths: this month's chat folder, or the year/month folders below ".CHAT.". */
	@Test
	public void chatRequestPath() {
		assertEquals("/CHATROOM/team/room/.CHAT./" + Utility.getDatePath(false),
				Utility.getChatRequestPath("/CHATROOM", "/team/room"));
		assertEquals("/SHAREFOLDER/r/.CHAT.", Utility.getChatRequestPath("/SHAREFOLDER", "/r", null, null));
		assertEquals("/SHAREFOLDER/r/.CHAT./2023", Utility.getChatRequestPath("/SHAREFOLDER", "/r", "2023", null));
	}

	/** Dated folders: "yyyy/MM/dd" for album/memo/audio, "yyyy/MM" for binders and chat. */
	@Test
	public void datePathForms() {
		assertEquals(Utility.getDateStr("yyyy/MM/dd"), Utility.getDatePath());
		assertEquals(Utility.getDateStr("yyyy/MM"), Utility.getDatePath(false));
	}

	/** The stored password is not the plain text, and decrypt reads it back. */
	@Test
	public void encryptDecryptRoundTrip() {
		String stored = Utility.encrypt("p@ss 語");
		assertNotEquals("p@ss 語", stored);
		assertEquals("p@ss 語", Utility.decrypt(stored));
	}
}
