/*
 * Feeds XmlAndCsvParser hand-written server bodies and checks what it reads. The cases are a
 * folder listing in XML and CSV, a CSV body read again and again as it grows, a schedule written
 * by ScheduleInfo.exportXML and read back, error codes with a lock conflict's details, and upload
 * resume offsets. No server is involved. Each test makes its own parser, and the streaming test
 * reuses one parser across calls.
 */
package asia.proxure.shareserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The wire formats of stubs/README.md as the client reads and writes them.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlAndCsvParserTest {

	/**
	 * RFC 1123 in GMT, the form Records.gmt writes for every date.
	 */
	private static final String DATE = "Tue, 03 Mar 2026 10:00:00 GMT";

	/**
	 * The header ends in CRLF and the rows in LF. The second name holds a comma and doubled
	 * quotes, and the third row's quoted fullPath holds a newline, so splitting on line ends alone
	 * cannot find the records.
	 */
	private static final String CSV = "name,fileType,fileSize,folderId,resourceName,fullPath,date\r\n"
			+ "docs,folder,0,f1,/FOLDER/docs,/docs,\"" + DATE + "\"\n"
			+ "\"a,\"\"b\"\".txt\",file,1500000,k1,/FILE/k1,\"/docs/a,\"\"b\"\".txt\",\"" + DATE + "\"\n"
			+ "日本語.txt,file,3,k2,/FILE/k2,\"/docs/日本語\n.txt\",\"" + DATE + "\"\n";

	/** A folder listing: the same entries from XML and from CSV. */
	@Test
	public void listingXmlAndCsv() {
		// The first entry has offlineflg and expiretime but no fileSize. The second uses a &quot;
		// entity, a CDATA section and an empty lockUserId.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FileList>"
				+ "<File><name>docs</name><fileType>folder</fileType><folderId>f1</folderId>"
				+ "<resourceName>/FOLDER/docs</resourceName><fullPath>/docs</fullPath><date>" + DATE + "</date>"
				+ "<offlineflg>2</offlineflg><expiretime>24</expiretime></File>\n"
				+ "<File><name>a,&quot;b&quot;.txt</name><fileType>file</fileType><fileSize>1500000</fileSize>"
				+ "<folderId>k1</folderId><resourceName><![CDATA[/FILE/k1]]></resourceName>"
				+ "<editPermission>1</editPermission><lockUserId/></File></FileList>";
		List<CommFolderStatusHDP> fromXml = new XmlAndCsvParser().xmlFileDataParser(xml);
		List<CommFolderStatusHDP> fromCsv = new XmlAndCsvParser().csvFileDataParser(CSV.getBytes(StandardCharsets.UTF_8));

		// Both parsers must agree on the fields the two bodies share.
		for (List<CommFolderStatusHDP> list : Arrays.asList(fromXml, fromCsv)) {
			assertTrue(list.get(0).isFolder());
			assertEquals("/FOLDER/docs", list.get(0).getResourceName());
			// Dates are compared as instants, since new Date(String) parses the same RFC 1123 text
			// the parser read.
			assertEquals(new Date(DATE), new Date(list.get(0).getDate()));
			assertFalse(list.get(1).isFolder());
			assertEquals("a,\"b\".txt", list.get(1).getName());
			assertEquals(1500000L, list.get(1).getFileSize());
			assertEquals("/FILE/k1", list.get(1).getResourceName());
		}
		// The CSV has a third row that the XML lacks, so the counts are 2 and 3.
		assertEquals(2, fromXml.size());
		assertEquals(2, fromXml.get(0).getOfflineflg());
		assertTrue(fromXml.get(1).isEditPermission());
		// An empty element reads as "", not null.
		assertEquals("", fromXml.get(1).getLockUserId());
		assertEquals(3, fromCsv.size());
		assertEquals("/docs/日本語\n.txt", fromCsv.get(2).getFullPath());
	}

	/** A streamed search: every row comes out once, whatever the cuts of the body. */
	@Test
	public void streamedRowsComeOutOnce() {
		byte[] body = CSV.getBytes(StandardCharsets.UTF_8);
		XmlAndCsvParser parser = new XmlAndCsvParser();
		List<String> names = new ArrayList<String>();
		// An empty body yields null, not an empty list.
		assertNull(parser.currenttCsvDataParser(new byte[0]));
		// The same parser gets every prefix of the body, from 1 byte up to all of it. Expecting
		// each name exactly once means each call returns only the rows completed since the last
		// call. No row may be cut inside its quoted newline or in the middle of a multi-byte
		// character.
		for (int len = 1; len <= body.length; len++) {
			List<CommFolderStatusHDP> rows = parser.currenttCsvDataParser(Arrays.copyOf(body, len));
			// null means the prefix completed no new row.
			if (rows != null) {
				for (CommFolderStatusHDP row : rows) {
					names.add(row.getName());
				}
			}
		}
		assertEquals(Arrays.asList("docs", "a,\"b\".txt", "日本語.txt"), names);
	}

	/** A schedule as the client sends it reads back the same. */
	@Test
	public void scheduleRoundTrip() {
		// Mixed padding ("3" beside "03", "0" for minutes) must still give equal start and end
		// times after export and parse.
		ScheduleInfo sch = new ScheduleInfo();
		sch.setStartYear("2026");
		sch.setStartMonth("3");
		sch.setStartDay("05");
		sch.setBeginHour("13");
		sch.setBeginMin("30");
		sch.setEndYear("2026");
		sch.setEndMonth("03");
		sch.setEndDay("06");
		sch.setEndHour("09");
		sch.setEndMin("0");
		sch.setIsAllDay("0");
		// exportXML must escape the markup characters in the detail, and the parser must restore
		// them.
		sch.setEventDetail("Review <draft> & \"notes\"");
		sch.setPosition("Room 2");
		sch.setShareRange("1");
		sch.setShareTarget2("dep2");
		sch.setEditPermission("1");
		sch.setCompanion(companion("u2", "Bob"));
		sch.setSelectCompanion(Arrays.asList(companion("u3", "Carol"), companion("u4", "Dan")));

		List<ScheduleInfo> list = new XmlAndCsvParser().xmlSchDataParser(sch.exportXML());

		assertEquals(1, list.size());
		ScheduleInfo back = list.get(0);
		assertEquals(sch.getStartDateTime(), back.getStartDateTime());
		assertEquals(sch.getEndDateTime(), back.getEndDateTime());
		assertFalse(back.isAllDay());
		assertEquals("Review <draft> & \"notes\"", back.getEventDetail());
		assertEquals("Room 2", back.getPosition());
		assertEquals("1", back.getShareRange());
		// shareTarget1 was never set, so it comes back as "".
		assertEquals("", back.getShareTarget1());
		assertEquals("dep2", back.getShareTarget2());
		assertTrue(back.isEditPermission());
		assertEquals("u2", back.getCompanion().getUser_id());
		assertEquals(2, back.getSelectCompanion().size());
		// The accompanying persons keep their order, so Dan is second.
		assertEquals("Dan", back.getSelectCompanion().get(1).getUser_name());
	}

	private static CompanionInfo companion(String id, String name) {
		CompanionInfo info = new CompanionInfo();
		info.setUser_id(id);
		info.setUser_name(name);
		return info;
	}

	/** Error identifiers, and the body of a lock conflict. */
	@Test
	public void errorIdentifiers() {
		XmlAndCsvParser parser = new XmlAndCsvParser();
		// The code element's text is returned with or without an XML declaration and line breaks.
		assertEquals("AlreadyExists", parser.xmlErrorParser("<Error><code>AlreadyExists</code></Error>\n", false));
		assertEquals("Device not authorized",
				parser.xmlErrorParser("<?xml version=\"1.0\"?>\n<Error>\n<code>Device not authorized</code>\n</Error>\n", false));
		// An empty body and a plain-text body both give "".
		assertEquals("", parser.xmlErrorParser("", false));
		assertEquals("", parser.xmlErrorParser("Internal error\n", false));

		String lock = "<Error><code>FileStatusError_locked</code><lockUserId>u2</lockUserId>"
				+ "<lockUserName>Bob</lockUserName></Error>\n";
		assertEquals("FileStatusError_locked", parser.xmlErrorParser(lock, false));
		// xmlSubDataParser reads the same lock body to find who holds the lock. Only the _locked
		// code counts as a lock.
		CommFolderStatusHDP info = parser.xmlSubDataParser(lock);
		assertTrue(info.isLockType());
		assertEquals("u2", info.getLockUserId());
		assertFalse(parser.xmlSubDataParser(lock.replace("_locked", "_updating")).isLockType());
	}

	/** The resume offset of an upload: 0 for a new file, -1 for an answer without one. */
	@Test
	public void uploadOffset() {
		XmlAndCsvParser parser = new XmlAndCsvParser();
		assertEquals(1048576L, parser.xmlOffsetParser("<Upload><offset>1048576</offset></Upload>"));
		assertEquals(0L, parser.xmlOffsetParser("<Upload><offset>0</offset></Upload>\n"));
		// -1 means an answer with no offset, whether it is XML without the element or not XML at
		// all. 0 is a real offset, the one for a new file.
		assertEquals(-1L, parser.xmlOffsetParser("<Upload></Upload>"));
		assertEquals(-1L, parser.xmlOffsetParser("404 Not Found"));
	}
}
