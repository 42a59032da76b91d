package asia.proxure.shareserver;

import android.util.Xml;

import asia.proxure.keepdatatab.chat.ChatMemberModel;
import asia.proxure.keepdatatab.util.ChatFile;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads the storage server's answers and writes the request bodies (stubs/README.md, "Wire
 * formats"). An answer is XML; folder listings may come as CSV, and searches always do. An
 * instance keeps the position reached in a streamed search CSV.
 */
public class XmlAndCsvParser {

	/**
	 * Streamed CSV: bytes consumed so far.
	 */
	private int csvOffset = 0;
	/**
	 * Streamed CSV: column names from the first record; null until it is read.
	 */
	private List<String> csvHeader = null;

	/**
	 * @param body an error answer, e.g. &lt;Error&gt;&lt;code&gt;AlreadyExists&lt;/code&gt;&lt;/Error&gt;
	 * @param b not used: every caller passes false
	 * @return the error identifier, "" when the body has none
	 */
	public String xmlErrorParser(String body, boolean b) {
		return get(readRoot(body), "code").trim();
	}

	/**
	 * @return the File entries of a folder listing
	 */
	public List<CommFolderStatusHDP> xmlFileDataParser(String xml) {
		List<CommFolderStatusHDP> list = new ArrayList<CommFolderStatusHDP>();
		for (Map<String, String> record : readRecords(xml, "File")) {
			list.add(toFolderStatus(record));
		}
		return list;
	}

	/**
	 * @return the rows of a whole CSV folder listing
	 */
	public List<CommFolderStatusHDP> csvFileDataParser(byte[] body) {
		csvOffset = 0;
		csvHeader = null;
		List<CommFolderStatusHDP> list = currenttCsvDataParser(body);
		if (list == null) {
			list = new ArrayList<CommFolderStatusHDP>();
		}
		return list;
	}

	/**
	 * Streamed CSV of a search. Each call is given the whole body received so far and returns
	 * only the rows completed since the call before; a row is complete at its line feed.
	 *
	 * @return the new rows, null when there is none
	 */
	public List<CommFolderStatusHDP> currenttCsvDataParser(byte[] soFar) {
		List<CommFolderStatusHDP> list = new ArrayList<CommFolderStatusHDP>();
		int end;
		while ((end = csvRecordEnd(soFar, csvOffset)) != -1) {
			List<String> fields = csvFields(new String(soFar, csvOffset, end - csvOffset,
					StandardCharsets.UTF_8));
			csvOffset = end + 1;
			if (csvHeader == null) {
				csvHeader = fields;
			} else {
				Map<String, String> record = new HashMap<String, String>();
				for (int i = 0; i < fields.size() && i < csvHeader.size(); i++) {
					record.put(csvHeader.get(i), fields.get(i));
				}
				list.add(toFolderStatus(record));
			}
		}
		return list.isEmpty() ? null : list;
	}

	/**
	 * @return the index of the line feed that ends the record starting at from (one inside
	 *         double quotes belongs to the field), -1 while the record is incomplete
	 */
	private static int csvRecordEnd(byte[] bytes, int from) {
		boolean quoted = false;
		for (int i = from; i < bytes.length; i++) {
			if (bytes[i] == '"') {
				quoted = !quoted;
			} else if (bytes[i] == '\n' && !quoted) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Fields of one record, separated by commas. A field in double quotes may hold commas and line
	 * feeds, and "" for a double quote. A carriage return before the line feed is dropped.
	 */
	private static List<String> csvFields(String line) {
		if (line.endsWith("\r")) {
			line = line.substring(0, line.length() - 1);
		}
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c != '"') {
					field.append(c);
				} else if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append(c);
					i++;
				} else {
					quoted = false;
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}

	/**
	 * @return the bytes of an upload the server already holds, -1 when the answer has no number
	 */
	public long xmlOffsetParser(String xml) {
		try {
			return Long.parseLong(get(readRoot(xml), "offset").trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * A permission answer (a File element), or the body of a lock conflict (an Error element,
	 * locked for FileStatusError_locked, being updated for FileStatusError_updating).
	 */
	public CommFolderStatusHDP xmlSubDataParser(String xml) {
		Map<String, String> record = readRoot(xml);
		CommFolderStatusHDP info = toFolderStatus(record);
		info.setLockType("FileStatusError_locked".equals(get(record, "code")));
		return info;
	}

	/**
	 * @param xml a short-cut file (FavoriteInfo, FileRenameThread.creatFvrtXml)
	 */
	public ShortCutFileInfo xmlShortcutParser(String xml) {
		Map<String, String> record = readRoot(xml);
		ShortCutFileInfo info = new ShortCutFileInfo();
		info.setLinkType(get(record, "linkType"));
		info.setOwner(get(record, "owner"));
		info.setFullPath(get(record, "linkFullPath"));
		info.setResourcename(get(record, "resourceUrl"));
		return info;
	}

	/**
	 * @return the Schedule entries of a day, each with its substitute owner (companion) and
	 *         accompanying persons (selectCompanion)
	 */
	public List<ScheduleInfo> xmlSchDataParser(String xml) {
		List<ScheduleInfo> list = new ArrayList<ScheduleInfo>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			Map<String, String> record = null;
			Map<String, String> companionRecord = null;
			CompanionInfo companion = null;
			List<CompanionInfo> selectCompanion = null;
			boolean inSelect = false;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if ("Schedule".equals(name)) {
						record = new HashMap<String, String>();
						companion = null;
						selectCompanion = null;
					} else if ("selectCompanion".equals(name)) {
						selectCompanion = new ArrayList<CompanionInfo>();
						inSelect = true;
					} else if ("companion".equals(name)) {
						companionRecord = new HashMap<String, String>();
					} else if (companionRecord != null) {
						companionRecord.put(name, parser.nextText());
					} else if (record != null) {
						record.put(name, parser.nextText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if ("companion".equals(name) && companionRecord != null) {
						if (inSelect) {
							selectCompanion.add(toCompanion(companionRecord));
						} else {
							companion = toCompanion(companionRecord);
						}
						companionRecord = null;
					} else if ("selectCompanion".equals(name)) {
						inSelect = false;
					} else if ("Schedule".equals(name) && record != null) {
						ScheduleInfo sch = toSchedule(record);
						sch.setCompanion(companion);
						sch.setSelectCompanion(selectCompanion);
						list.add(sch);
						record = null;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * @return the Day entries of a month: the days with schedules in the morning or afternoon
	 */
	public List<ScheduleInfo> xmlSchAmPmDataParser(String xml) {
		List<ScheduleInfo> list = new ArrayList<ScheduleInfo>();
		for (Map<String, String> record : readRecords(xml, "Day")) {
			ScheduleInfo sch = new ScheduleInfo();
			sch.setDayOfMonth(Integer.parseInt(get(record, "dayOfMonth", "0")));
			sch.setAm("1".equals(get(record, "am")));
			sch.setPm("1".equals(get(record, "pm")));
			list.add(sch);
		}
		return list;
	}

	/**
	 * @return the members (companion entries) of a department
	 */
	public List<CompanionInfo> xmlCompanionDataParser(String xml) {
		List<CompanionInfo> list = new ArrayList<CompanionInfo>();
		for (Map<String, String> record : readRecords(xml, "companion")) {
			list.add(toCompanion(record));
		}
		return list;
	}

	/**
	 * @return the Phonebook entries (cards)
	 */
	public List<PhonebookInfo> xmlPbDataParser(String xml) {
		List<PhonebookInfo> list = new ArrayList<PhonebookInfo>();
		for (Map<String, String> record : readRecords(xml, "Phonebook")) {
			PhonebookInfo pb = new PhonebookInfo();
			pb.setKeyID(get(record, "keyID"));
			pb.setUserId(get(record, "userId"));
			pb.setUserName(get(record, "userName"));
			pb.setNameSei(get(record, "nameSei"));
			pb.setNameMei(get(record, "nameMei"));
			pb.setNameKana(get(record, "nameKana"));
			pb.setCompany(get(record, "company"));
			pb.setOrganize(get(record, "organize"));
			pb.setPosition(get(record, "position"));
			pb.setPhoneNumber1(get(record, "phoneNumber1"));
			pb.setPhoneNumber2(get(record, "phoneNumber2"));
			pb.setPhoneNumber3(get(record, "phoneNumber3"));
			pb.setMailAddress1(get(record, "mailAddress1"));
			pb.setMailAddress2(get(record, "mailAddress2"));
			pb.setMailAddress3(get(record, "mailAddress3"));
			pb.setZipNumber(get(record, "zipNumber"));
			pb.setAddress(get(record, "address"));
			pb.setUrl(get(record, "url"));
			pb.setMemo(get(record, "memo"));
			pb.setImage(get(record, "image"));
			pb.setGroupIndex(get(record, "groupIndex"));
			pb.setShareRange(get(record, "shareRange", "0"));
			pb.setShareTarget1(get(record, "shareTarget1"));
			pb.setEditPermission(get(record, "editPermission"));
			list.add(pb);
		}
		return list;
	}

	/**
	 * @return the PhonebookGroup entries
	 */
	public List<PhonebookGroupInfo> xmlPbgDataParser(String xml) {
		List<PhonebookGroupInfo> list = new ArrayList<PhonebookGroupInfo>();
		for (Map<String, String> record : readRecords(xml, "PhonebookGroup")) {
			PhonebookGroupInfo group = new PhonebookGroupInfo();
			group.setKeyID(get(record, "keyID"));
			group.setUserId(get(record, "userId"));
			group.setUserName(get(record, "userName"));
			group.setGroupName(get(record, "groupName"));
			group.setGroupDetail(get(record, "groupDetail"));
			group.setShareRange(get(record, "shareRange", "0"));
			group.setShareTarget1(get(record, "shareTarget1"));
			group.setEditPermission(get(record, "editPermission"));
			group.setNoDelete("1".equals(get(record, "noDelete")));
			list.add(group);
		}
		return list;
	}

	/**
	 * @return the Log entries of the activity log or of the call history
	 */
	public List<CommLogStatus> xmlLogDataParser(String xml) {
		List<CommLogStatus> list = new ArrayList<CommLogStatus>();
		for (Map<String, String> record : readRecords(xml, "Log")) {
			CommLogStatus log = new CommLogStatus();
			for (CommLogStatus.Type type : CommLogStatus.Type.values()) {
				if (type.name().equals(get(record, "logType"))) {
					log.setLogType(type);
				}
			}
			log.setAct(get(record, "act"));
			log.setActTime(get(record, "actTime"));
			log.setName(get(record, "name"));
			log.setDispMiddName(get(record, "dispMiddName"));
			log.setResourceName(get(record, "resourceName"));
			log.setFullPath(get(record, "fullPath"));
			log.setSize(Long.parseLong(get(record, "size", "0")));
			log.setTimeStamp(get(record, "timeStamp"));
			log.setOwnerID(get(record, "ownerID"));
			log.setAuthorName(get(record, "authorName"));
			log.setPosition(get(record, "position"));
			log.setPhoneNumber1(get(record, "phoneNumber1"));
			log.setTelDate(get(record, "telDate"));
			log.setTelName(get(record, "telName"));
			log.setTelNumber(get(record, "telNumber"));
			list.add(log);
		}
		return list;
	}

	public CommWebShareStatus xmlWebURLDataParser(String xml) {
		Map<String, String> record = readRoot(xml);
		CommWebShareStatus status = new CommWebShareStatus();
		status.setUrl(get(record, "url"));
		status.setPassword(get(record, "password"));
		status.setExpireDate(get(record, "expireDate"));
		status.setDownLimit(get(record, "downLimit"));
		return status;
	}

	public CommNetPrintStatus xmlNetPrintParser(String xml) {
		Map<String, String> record = readRoot(xml);
		CommNetPrintStatus status = new CommNetPrintStatus();
		status.setDetail(get(record, "detail"));
		status.setFaultDetail(get(record, "faultDetail"));
		return status;
	}

	/**
	 * A licence (login) or a notice of the licence server: the elements palID, varID, kigyoID,
	 * userKey, userName, usedSpaceSize, spaceSize, informationSeq, informationDate, information.
	 */
	public LisenceInfo xmlLisenceParser(String xml) {
		Map<String, String> record = readRoot(xml);
		LisenceInfo info = new LisenceInfo();
		info.setPalID(get(record, "palID"));
		info.setVarID(get(record, "varID"));
		info.setKigyoID(get(record, "kigyoID"));
		info.setUserKey(get(record, "userKey"));
		info.setUserName(get(record, "userName"));
		info.setUsedSpaceSize(get(record, "usedSpaceSize", "0"));
		info.setSpaceSize(get(record, "spaceSize", "0"));
		info.setInformationSeq(get(record, "informationSeq"));
		info.setInformationDate(get(record, "informationDate"));
		info.setInformation(get(record, "information"));
		return info;
	}

	/**
	 * @return the Member entries of a chat room's access list
	 */
	public List<ChatMemberModel> xmlChatMemberDataParser(String xml) {
		List<ChatMemberModel> list = new ArrayList<ChatMemberModel>();
		for (Map<String, String> record : readRecords(xml, "Member")) {
			ChatMemberModel member = new ChatMemberModel();
			member.setUserName(get(record, "userName"));
			member.setUserFlg("1".equals(get(record, "userFlg")));
			list.add(member);
		}
		return list;
	}

	/**
	 * A chat message file.
	 *
	 * @param fileName attachment name, "F" for none
	 * @param attachPath attachment path, "F" for none
	 */
	public static String createChatXml(String text, String fileName, String attachPath) {
		return writeBody("Chat", new String[][] { { "chatdetail", text }, { "filename", fileName },
				{ "attach", attachPath } }, null, null);
	}

	/**
	 * @param xml a chat message file made by createChatXml
	 */
	public static ChatFile xmlChatFileParse(String xml) {
		Map<String, String> record = readRoot(xml);
		ChatFile chatFile = new ChatFile();
		chatFile.setChatdetail(get(record, "chatdetail"));
		chatFile.setFilename(get(record, "filename", "F"));
		chatFile.setAttach(get(record, "attach", "F"));
		return chatFile;
	}

	/**
	 * A request body: the root element holding one element per name and text, then a schedule's
	 * substitute owner and accompanying persons when given. Returns "" if the serializer throws.
	 */
	static String writeBody(String rootTag, String[][] fields, CompanionInfo companion,
			List<CompanionInfo> selectCompanion) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.startTag("", rootTag);
			for (String[] field : fields) {
				addTag(serializer, field[0], field[1]);
			}
			if (companion != null) {
				addCompanion(serializer, companion);
			}
			if (selectCompanion != null) {
				serializer.startTag("", "selectCompanion");
				for (CompanionInfo info : selectCompanion) {
					addCompanion(serializer, info);
				}
				serializer.endTag("", "selectCompanion");
			}
			serializer.endTag("", rootTag);
			serializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return writer.toString();
	}

	private static void addCompanion(XmlSerializer serializer, CompanionInfo info) throws IOException {
		serializer.startTag("", "companion");
		addTag(serializer, "user_id", info.getUser_id());
		addTag(serializer, "user_name", info.getUser_name());
		serializer.endTag("", "companion");
	}

	private static void addTag(XmlSerializer serializer, String tag, String text) throws IOException {
		serializer.startTag("", tag);
		serializer.text(text);
		serializer.endTag("", tag);
	}

	/**
	 * Every element named recordTag (null: the root element), as a map of the names of the
	 * elements in it to their texts. The records read before a fault in the body are kept.
	 */
	private static List<Map<String, String>> readRecords(String xml, String recordTag) {
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			Map<String, String> record = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (isRecord(parser, recordTag)) {
						record = new HashMap<String, String>();
					} else if (record != null) {
						record.put(parser.getName(), parser.nextText());
					}
				} else if (eventType == XmlPullParser.END_TAG && record != null
						&& isRecord(parser, recordTag)) {
					records.add(record);
					record = null;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return records;
	}

	private static boolean isRecord(XmlPullParser parser, String recordTag) {
		return recordTag == null ? parser.getDepth() == 1 : recordTag.equals(parser.getName());
	}

	/**
	 * @return the elements in the root element, empty when the body is no XML
	 */
	private static Map<String, String> readRoot(String xml) {
		List<Map<String, String>> records = readRecords(xml, null);
		return records.isEmpty() ? new HashMap<String, String>() : records.get(0);
	}

	/**
	 * @return the text of an element, "" when it is missing or empty
	 */
	private static String get(Map<String, String> record, String name) {
		return get(record, name, "");
	}

	/**
	 * @return the text of an element, empty when it is missing or empty
	 */
	private static String get(Map<String, String> record, String name, String empty) {
		String value = record.get(name);
		return (value == null || "".equals(value)) ? empty : value;
	}

	/**
	 * A listing entry, from XML or CSV alike.
	 */
	private static CommFolderStatusHDP toFolderStatus(Map<String, String> record) {
		CommFolderStatusHDP info = new CommFolderStatusHDP();
		info.setName(get(record, "name"));
		info.setFileType(get(record, "fileType"));
		info.setFileSize(get(record, "fileSize", "0"));
		info.setFolderId(get(record, "folderId"));
		info.setResourceName(get(record, "resourceName"));
		info.setFullPath(get(record, "fullPath"));
		info.setDate(get(record, "date"));
		info.setCreationDate(get(record, "creationDate"));
		info.setTimeStamp(get(record, "timeStamp"));
		info.setOwnerID(get(record, "ownerID"));
		info.setOwnerName(get(record, "ownerName"));
		info.setUpdateID(get(record, "updateID"));
		info.setUpdateName(get(record, "updateName"));
		info.setConfidential(get(record, "confidential"));
		info.setEditPermission("1".equals(get(record, "editPermission")));
		info.setReadOnlyUser("1".equals(get(record, "readOnlyUser")));
		info.setLockUserId(get(record, "lockUserId"));
		info.setLockUserName(get(record, "lockUserName"));
		info.setActionType(get(record, "actionType"));
		info.setActionProgress(get(record, "actionProgress"));
		info.setActionFileType(get(record, "actionFileType"));
		info.setOfflineflg(Integer.parseInt(get(record, "offlineflg", "1")));
		info.setExpiretime(Integer.parseInt(get(record, "expiretime", "0")));
		return info;
	}

	private static ScheduleInfo toSchedule(Map<String, String> record) {
		ScheduleInfo sch = new ScheduleInfo();
		sch.setKeyID(get(record, "keyID"));
		sch.setUserId(get(record, "userId"));
		sch.setUserName(get(record, "userName"));
		sch.setStartYear(get(record, "startYear"));
		sch.setStartMonth(get(record, "startMonth"));
		sch.setStartDay(get(record, "startDay"));
		sch.setBeginHour(get(record, "beginHour"));
		sch.setBeginMin(get(record, "beginMin"));
		sch.setEndYear(get(record, "endYear"));
		sch.setEndMonth(get(record, "endMonth"));
		sch.setEndDay(get(record, "endDay"));
		sch.setEndHour(get(record, "endHour"));
		sch.setEndMin(get(record, "endMin"));
		sch.setIsAllDay(get(record, "isAllDay"));
		sch.setEventDetail(get(record, "eventDetail"));
		sch.setPosition(get(record, "position"));
		sch.setShareRange(get(record, "shareRange", "0"));
		sch.setShareTarget1(get(record, "shareTarget1"));
		sch.setShareTarget2(get(record, "shareTarget2"));
		sch.setShareTarget3(get(record, "shareTarget3"));
		sch.setShareRangeDetail(get(record, "shareRangeDetail"));
		sch.setEditPermission(get(record, "editPermission"));
		return sch;
	}

	private static CompanionInfo toCompanion(Map<String, String> record) {
		CompanionInfo info = new CompanionInfo();
		info.setUser_id(get(record, "user_id"));
		info.setUser_name(get(record, "user_name"));
		return info;
	}
}
