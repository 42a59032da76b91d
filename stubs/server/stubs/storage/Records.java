package stubs.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import stubs.storage.StorageServer.Account;
import stubs.storage.StorageServer.Call;
import stubs.storage.StorageServer.Fault;

/**
 * Part of the storage server replacement (StorageServer): the records kept in memory, schedules,
 * phonebook cards and groups (each the element the client posted, with the key and creator the
 * server gives), the activity and call logs, web links and push tokens; and the XML and CSV
 * writing of every answer.
 */
final class Records {

	private static final DateTimeFormatter GMT = DateTimeFormatter
			.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A log entry, with who may see it: its author, and for the shared area the department's users.
	 */
	private static final class Log {
		final Element entry;
		final String userId;
		final String department;
		/**
		 * An access to an offline copy, as the client reports them (except=local).
		 */
		final boolean local;
		final long time;

		Log(Element entry, String userId, String department, boolean local, long time) {
			this.entry = entry;
			this.userId = userId;
			this.department = department;
			this.local = local;
			this.time = time;
		}
	}

	private final StorageServer server;
	private final Document doc;
	private final List<Element> schedules = new ArrayList<Element>();
	private final List<Element> cards = new ArrayList<Element>();
	private final List<Element> groups = new ArrayList<Element>();
	/**
	 * Oldest first.
	 */
	private final List<Log> logs = new ArrayList<Log>();
	private final List<Element> links = new ArrayList<Element>();
	private final Map<String, Set<String>> tokens = new HashMap<String, Set<String>>();
	private int lastKey = 0;

	Records(StorageServer server) {
		this.server = server;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Answers the requests of the records.
	 *
	 * @return false when the request is not one of them
	 */
	boolean handle(Call c) throws Exception {
		String p = c.path;
		String m = c.method;
		if (StorageServer.under(p, "/SCHEDULE")) {
			schedule(c);
		} else if (StorageServer.under(p, "/PHONEBOOK")) {
			cards(c, "Phonebook", cards, "PHONEBOOK");
		} else if (StorageServer.under(p, "/PHONEBOOKGROUP")) {
			cards(c, "PhonebookGroup", groups, "PBGROUP");
		} else if (m.equals("GET") && StorageServer.under(p, "/LOG")) {
			logs(c);
		} else if (m.equals("POST") && (p.equals("/CALLIN") || p.equals("/CALLOUT") || p.equals("/OFFLINE_LOG"))) {
			history(c);
		} else if (m.equals("POST") && p.startsWith("/TOKENREGIST/AndroidTab/")) {
			tokens(c.account.userId).add(p.substring(p.lastIndexOf('/') + 1));
			c.ok();
		} else if (m.equals("DELETE") && p.startsWith("/UNTOKENREGIST/AndroidTab/")) {
			tokens(c.account.userId).remove(p.substring(p.lastIndexOf('/') + 1));
			c.ok();
		} else if (m.equals("POST") && p.equals("/MAKEURL")) {
			makeUrl(c);
		} else {
			return false;
		}
		return true;
	}

	List<String> offlineLogs(String userId) {
		List<String> paths = new ArrayList<String>();
		for (Log log : logs) {
			if (log.local && log.userId.equals(userId)) {
				paths.add(text(log.entry, "fullPath"));
			}
		}
		return paths;
	}

	Set<String> tokens(String userId) {
		Set<String> set = tokens.get(userId);
		if (set == null) {
			set = new HashSet<String>();
			tokens.put(userId, set);
		}
		return set;
	}

	/**
	 * GET /SCHEDULE/yyyy/MM (days with schedules) and /SCHEDULE/yyyy/MM/dd (the day's), POST
	 * /SCHEDULE/y/M/d/AM|PM, PUT and DELETE /SCHEDULE/yyyy/MM/dd/AM|PM/keyID.
	 */
	private void schedule(Call c) throws Exception {
		String[] s = c.path.split("/");
		Account a = c.account;
		if (c.method.equals("GET")) {
			int year = Integer.parseInt(s[2]);
			int month = Integer.parseInt(s[3]);
			List<Element> found = new ArrayList<Element>();
			TreeMap<Integer, boolean[]> days = new TreeMap<Integer, boolean[]>();
			for (Element e : schedules) {
				int day = number(text(e, "startDay"));
				if (visible(e, a) && number(text(e, "startYear")) == year && number(text(e, "startMonth")) == month
						&& (s.length < 5 || day == Integer.parseInt(s[4]))) {
					found.add(e);
					if (!days.containsKey(day)) {
						days.put(day, new boolean[2]);
					}
					days.get(day)[number(text(e, "beginHour")) < 12 ? 0 : 1] = true;
				}
			}
			if (s.length >= 5) {
				c.send(200, write("ScheduleList", found));
				return;
			}
			List<Element> marks = new ArrayList<Element>();
			for (Map.Entry<Integer, boolean[]> day : days.entrySet()) {
				marks.add(element("Day", "dayOfMonth", String.valueOf(day.getKey()), "am",
						day.getValue()[0] ? "1" : "0", "pm", day.getValue()[1] ? "1" : "0"));
			}
			c.send(200, write("ScheduleMonth", marks));
			return;
		}
		Element old = null;
		if (!c.method.equals("POST")) {
			old = find(schedules, s.length > 6 ? s[6] : "");
		}
		String act = replace(c, schedules, old);
		Element e = old;
		if (!act.equals("del")) {
			e = schedules.get(schedules.size() - 1);
			set(e, "shareRangeDetail", rangeDetail(e));
		}
		log(a, null, false, System.currentTimeMillis(), "SCHEDULE", act, "name", text(e, "eventDetail"),
				"dispMiddName", text(e, "eventDetail"), "position", text(e, "position"));
		c.ok();
	}

	/**
	 * Cards of the phonebook or its groups: GET of all the user may see (cards without their
	 * picture) or of one by key, POST, PUT and DELETE by key.
	 */
	private void cards(Call c, String tag, List<Element> list, String logType) throws Exception {
		String[] s = c.path.split("/");
		String key = s.length > 2 ? s[2] : "";
		Element old = null;
		if (!c.method.equals("POST") && !key.isEmpty()) {
			old = find(list, key);
			if (!visible(old, c.account)) {
				throw new Fault(404);
			}
		}
		if (c.method.equals("GET")) {
			List<Element> found = new ArrayList<Element>();
			if (old != null) {
				found.add(old);
			} else {
				for (Element e : list) {
					if (visible(e, c.account)) {
						Element copy = (Element) e.cloneNode(true);
						for (Node image : elements(copy, "image")) {
							copy.removeChild(image);
						}
						found.add(copy);
					}
				}
			}
			c.send(200, write(tag + "List", found));
			return;
		}
		String act = replace(c, list, old);
		Element e = act.equals("del") ? old : list.get(list.size() - 1);
		String name = tag.equals("Phonebook") ? (text(e, "nameSei") + " " + text(e, "nameMei")).trim()
				: text(e, "groupName");
		log(c.account, null, false, System.currentTimeMillis(), logType, act, "name", name, "dispMiddName", name,
				"phoneNumber1", text(e, "phoneNumber1"));
		c.ok();
	}

	/**
	 * POST adds the body as a new record, PUT puts it in place of old (moved to the end), DELETE
	 * removes old. The key and the creator stay the server's.
	 *
	 * @return the act for the log: add, mod or del
	 */
	private String replace(Call c, List<Element> list, Element old) throws Exception {
		if (c.method.equals("DELETE")) {
			list.remove(old);
			return "del";
		}
		Element e = parse(c.body());
		if (old == null) {
			set(e, "keyID", String.valueOf(++lastKey));
			set(e, "userId", c.account.userId);
			set(e, "userName", c.account.userName);
		} else {
			for (String name : new String[] { "keyID", "userId", "userName" }) {
				set(e, name, text(old, name));
			}
			list.remove(old);
		}
		list.add(e);
		return old == null ? "add" : "mod";
	}

	private static Element find(List<Element> list, String key) {
		for (Element e : list) {
			if (text(e, "keyID").equals(key)) {
				return e;
			}
		}
		throw new Fault(404);
	}

	/**
	 * A record is seen by its creator, by all (share range 2), by the departments it is shared
	 * with (range 1), and by the users it names (substitute owner, accompanying persons).
	 */
	private boolean visible(Element e, Account a) {
		String range = text(e, "shareRange");
		if (text(e, "userId").equals(a.userId) || range.equals("2")) {
			return true;
		}
		if (range.equals("1")) {
			String department = server.tree.departmentKey(a);
			for (String target : new String[] { "shareTarget1", "shareTarget2", "shareTarget3" }) {
				if (text(e, target).equals(department)) {
					return true;
				}
			}
		}
		for (Node id : elements(e, "user_id")) {
			if (id.getTextContent().equals(a.userId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The share range as shown: the creator, the departments, or everyone.
	 */
	private String rangeDetail(Element e) {
		String range = text(e, "shareRange");
		if (range.equals("2")) {
			return "All";
		} else if (!range.equals("1")) {
			return text(e, "userName");
		}
		StringBuilder names = new StringBuilder();
		for (String target : new String[] { "shareTarget1", "shareTarget2", "shareTarget3" }) {
			String name = server.tree.departmentName(text(e, target));
			if (name != null) {
				names.append(names.length() == 0 ? "" : ", ").append(name);
			}
		}
		return names.toString();
	}

	/**
	 * GET /LOG/CALLIN and /LOG/CALLOUT: the user's call history; GET /LOG[/yyyy[/MM[/dd]]]?max=N&amp;except=a|b:
	 * the activity log of that time, newest first, without the kinds named (get: downloads, local:
	 * offline accesses, binder, chat, call).
	 */
	private void logs(Call c) throws Exception {
		String[] s = c.path.split("/");
		Account a = c.account;
		boolean calls = s.length == 3 && (s[2].equals("CALLIN") || s[2].equals("CALLOUT"));
		List<String> except = Arrays.asList(c.query.getOrDefault("except", "").split("\\|"));
		int max = Integer.parseInt(c.query.getOrDefault("max", String.valueOf(Integer.MAX_VALUE)));
		List<Element> found = new ArrayList<Element>();
		for (int i = logs.size() - 1; i >= 0 && found.size() < max; i--) {
			Log log = logs.get(i);
			String type = text(log.entry, "logType");
			boolean call = type.startsWith("CALL");
			if (calls) {
				if (type.equals(s[2]) && log.userId.equals(a.userId)) {
					found.add(log.entry);
				}
				continue;
			}
			LocalDate date = Instant.ofEpochMilli(log.time).atZone(ZoneId.systemDefault()).toLocalDate();
			String act = text(log.entry, "act");
			String path = text(log.entry, "fullPath");
			boolean mine = log.userId.equals(a.userId) || a.department.equals(log.department);
			if (mine && (s.length < 3 || date.getYear() == Integer.parseInt(s[2]))
					&& (s.length < 4 || date.getMonthValue() == Integer.parseInt(s[3]))
					&& (s.length < 5 || date.getDayOfMonth() == Integer.parseInt(s[4]))
					&& !(except.contains("get") && act.endsWith("download")) && !(except.contains("local") && log.local)
					&& !(except.contains("binder") && path.contains("/.MEMO."))
					&& !(except.contains("chat") && path.contains("/.CHAT.")) && !(except.contains("call") && call)) {
				found.add(log.entry);
			}
		}
		c.send(200, write("LogList", found));
	}

	/**
	 * POST /CALLIN and /CALLOUT (body: the phone number; the name is the card's that has it) and
	 * /OFFLINE_LOG (body: the client's JSON of an access to an offline copy).
	 */
	private void history(Call c) throws Exception {
		String body = new String(c.body(), StandardCharsets.UTF_8).trim();
		String type = c.path.substring(1);
		long now = System.currentTimeMillis();
		if (type.equals("OFFLINE_LOG")) {
			String path = json(body, "FP");
			String name = path.substring(path.lastIndexOf('/') + 1);
			log(c.account, null, true, date(json(body, "LAT"), now), json(body, "Type"), json(body, "Act"), "name",
					name, "dispMiddName", name, "fullPath", path);
		} else {
			String name = "";
			for (Element card : cards) {
				for (String phone : new String[] { "phoneNumber1", "phoneNumber2", "phoneNumber3" }) {
					if (visible(card, c.account) && !body.isEmpty() && text(card, phone).equals(body)) {
						name = (text(card, "nameSei") + " " + text(card, "nameMei")).trim();
					}
				}
			}
			log(c.account, null, false, now, type, "add", "name", name, "dispMiddName", name, "telDate", gmt(now),
					"telName", name, "telNumber", body);
		}
		c.ok();
	}

	/**
	 * POST /MAKEURL: a download link of the files and folders named in x-pps-makeurl-file and
	 * -folder, valid for x-pps-makeurl-valid-day days and x-pps-makeurl-download-limit downloads,
	 * with a password when x-pps-makeurl-needpass is 1.
	 */
	private void makeUrl(Call c) throws Exception {
		long days = Long.parseLong(c.header("x-pps-makeurl-valid-day"));
		String limit = Integer.valueOf(c.header("x-pps-makeurl-download-limit")).toString();
		List<Tree.Node> items = new ArrayList<Tree.Node>();
		for (String list : new String[] { c.header("x-pps-makeurl-file"), c.header("x-pps-makeurl-folder") }) {
			for (String resource : list == null ? new String[0] : list.split(",")) {
				if (!resource.isEmpty()) {
					Tree.Node n = server.tree.place(c, resource).node;
					if (n == null) {
						throw new Fault(404);
					}
					items.add(n);
				}
			}
		}
		String password = "1".equals(c.header("x-pps-makeurl-needpass")) ? key().substring(0, 8) : "";
		Element link = element("WebShare", "url", "https://" + c.header("Host") + "/LINK/" + key(), "password",
				password, "expireDate", gmt(System.currentTimeMillis() + days * 24 * 3600 * 1000), "downLimit", limit);
		links.add(link);
		for (Tree.Node n : items) {
			set(link, n.folder ? "folder" : "file", n.key);
			server.tree.log(c, "weblink", n, server.tree.viewOf(n));
		}
		c.send(200, write(null, Arrays.asList(element("WebShare", "url", text(link, "url"), "password", password,
				"expireDate", text(link, "expireDate"), "downLimit", limit))));
	}

	/**
	 * Adds a log entry of what the user did.
	 *
	 * @param department the department whose shared area it happened in, or null
	 * @param fields more field names and texts
	 */
	void log(Account a, String department, boolean local, long time, String logType, String act, String... fields) {
		Element e = element("Log", fields);
		for (String[] field : new String[][] { { "logType", logType }, { "act", act }, { "actTime", gmt(time) },
				{ "ownerID", a.userId }, { "authorName", a.userName } }) {
			set(e, field[0], field[1]);
		}
		logs.add(new Log(e, a.userId, department, local, time));
	}

	/**
	 * An element with a child element for each name and text given.
	 */
	Element element(String tag, String... fields) {
		Element e = doc.createElement(tag);
		for (int i = 0; i + 1 < fields.length; i += 2) {
			set(e, fields[i], fields[i + 1]);
		}
		return e;
	}

	/**
	 * The text of the first element of that name in e, "" when there is none.
	 */
	static String text(Element e, String name) {
		NodeList list = e.getElementsByTagName(name);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent();
	}

	/**
	 * Sets the text of e's child element of that name, added when missing.
	 */
	static void set(Element e, String name, String value) {
		for (Node child : elements(e, name)) {
			if (child.getParentNode() == e) {
				child.setTextContent(value);
				return;
			}
		}
		Element child = e.getOwnerDocument().createElement(name);
		child.setTextContent(value);
		e.appendChild(child);
	}

	private static List<Node> elements(Element e, String name) {
		List<Node> list = new ArrayList<Node>();
		NodeList nodes = e.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(nodes.item(i));
		}
		return list;
	}

	/**
	 * @return the root element of a request body, in the records' document
	 */
	Element parse(byte[] body) throws Exception {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(body)).getDocumentElement();
			return (Element) doc.importNode(root, true);
		} catch (org.xml.sax.SAXException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * An XML answer: the elements in a root element of that name (null: the one element alone).
	 */
	static byte[] write(String rootTag, List<Element> items) throws Exception {
		Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Node root = rootTag == null ? out : out.appendChild(out.createElement(rootTag));
		for (Element e : items) {
			root.appendChild(out.importNode(e, true));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(out), new StreamResult(bytes));
		return bytes.toByteArray();
	}

	/**
	 * A small XML body: a root element holding an element for each name and text.
	 */
	static String xml(String rootTag, String... fields) {
		StringBuilder sb = new StringBuilder("<").append(rootTag).append('>');
		for (int i = 0; i + 1 < fields.length; i += 2) {
			sb.append('<').append(fields[i]).append('>').append(fields[i + 1].replace("&", "&amp;").replace("<", "&lt;"))
					.append("</").append(fields[i]).append('>');
		}
		return sb.append("</").append(rootTag).append('>').toString();
	}

	/**
	 * One CSV record of the entry's field names (header) or texts, RFC 4180 quoting, ending with LF.
	 */
	static String csv(Element e, boolean header) {
		StringBuilder sb = new StringBuilder();
		for (Node f = e.getFirstChild(); f != null; f = f.getNextSibling()) {
			String v = header ? f.getNodeName() : f.getTextContent();
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(v.matches("(?s).*[,\"\r\n].*") ? "\"" + v.replace("\"", "\"\"") + "\"" : v);
		}
		return sb.append('\n').toString();
	}

	/**
	 * A date as every answer gives it: RFC 1123 in GMT, e.g. "Tue, 03 Mar 2026 10:00:00 GMT".
	 */
	static String gmt(long millis) {
		return GMT.format(Instant.ofEpochMilli(millis));
	}

	/**
	 * @return the time of a date in that form, or otherwise when it is missing or not in it
	 */
	static long date(String gmt, long otherwise) {
		try {
			return ZonedDateTime.parse(gmt, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	/**
	 * @return 32 random hex digits
	 */
	static String key() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return hex(bytes);
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	private static int number(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * @return a string value of the flat JSON object the client sends, "" when it has none
	 */
	private static String json(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		if (!m.find()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		String v = m.group(1);
		for (int i = 0; i < v.length(); i++) {
			char ch = v.charAt(i);
			if (ch == '\\' && v.charAt(i + 1) == 'u') {
				sb.append((char) Integer.parseInt(v.substring(i + 2, i + 6), 16));
				i += 5;
			} else if (ch == '\\') {
				char next = v.charAt(++i);
				sb.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
