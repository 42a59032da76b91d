package stubs.storage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

import stubs.storage.StorageServer.Account;
import stubs.storage.StorageServer.Call;
import stubs.storage.StorageServer.Fault;

/**
 * Part of the storage server replacement (StorageServer): the folder tree, a personal area for
 * each user and the shared area, whose top folders are the departments; chat rooms are shared
 * folders holding a .CHAT. folder, binders the folders in a user's .MEMO. folder. The tree is kept
 * in memory, the bytes of each file in the data folder under the file's key.
 */
final class Tree {

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	/**
	 * Characters a name may not hold.
	 */
	private static final Pattern BAD_NAME = Pattern.compile("[\\\\/:*?\"<>|]");
	/**
	 * Folders an upload makes when they are missing on its way, besides date folders (digits) and
	 * binders (in .MEMO.): the app's own.
	 */
	private static final List<String> APP_FOLDERS = Arrays.asList("Photos", "Memo", "Recorder", ".Favorite.",
			".MEMO.", ".CHAT.");

	/**
	 * How entries are named in answers: folders by path under a prefix, files by key or by path.
	 */
	enum View {
		PERSONAL("/FOLDER", "/FILE/"), SHARE("/SHAREFOLDER", "/SHAREFILE/"), MEMO("/FOLDER", "/MEMOFILE"),
		CHAT("/SHAREFOLDER", "/CHATPLAIN");

		final String folders;
		/**
		 * Followed by a file's key when it ends with "/", else by its path.
		 */
		final String files;

		View(String folders, String files) {
			this.folders = folders;
			this.files = files;
		}

		boolean share() {
			return folders.equals("/SHAREFOLDER");
		}

		String resource(Node n, String fullPath) {
			return n.folder ? folders + fullPath : files.endsWith("/") ? files + n.key : files + fullPath;
		}
	}

	/**
	 * A folder or a file.
	 */
	static final class Node {
		String name;
		final boolean folder;
		Node parent;
		final TreeMap<String, Node> children = new TreeMap<String, Node>();
		final String key = Records.key();
		long created;
		long modified;
		long size;
		String ownerId = "";
		String ownerName = "";
		String updateId = "";
		String updateName = "";
		boolean editPermission;
		String lockUserId = "";
		String lockUserName = "";
		/**
		 * A department folder's offline setting: 0 no offline, 1 optional, 2 forced; the hours it
		 * may stay offline, 0 for no limit.
		 */
		int offlineflg = 1;
		int expiretime;

		Node(String name, boolean folder) {
			this.name = name;
			this.folder = folder;
		}
	}

	/**
	 * Where a request path points: an area's root, the path in it ("" for the root), the node
	 * there (null when there is none) and how the answer names entries.
	 */
	static final class Place {
		Node root;
		String path;
		Node node;
		View view;

		String name() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	/**
	 * An upload not yet complete: its bytes so far, and the file it overwrites (null for a new one).
	 */
	private static final class Pending {
		final File file;
		final String userId;
		final Node target;

		Pending(File file, String userId, Node target) {
			this.file = file;
			this.userId = userId;
			this.target = target;
		}
	}

	private final StorageServer server;
	private final File dataDir;
	private final Map<String, Node> keys = new HashMap<String, Node>();
	private final Map<String, Node> personal = new HashMap<String, Node>();
	private final Node share = new Node("", true);
	/**
	 * By user, path and MD5.
	 */
	private final Map<String, Pending> pending = new HashMap<String, Pending>();

	Tree(StorageServer server, File dataDir) {
		this.server = server;
		this.dataDir = dataDir;
	}

	void addAccount(Account a) {
		if (!personal.containsKey(a.userId)) {
			personal.put(a.userId, new Node("", true));
		}
		if (!share.children.containsKey(a.department)) {
			add(share, a.department, true, null);
		}
	}

	void addChatRoom(String fullPath) {
		Node n = share;
		for (String name : (fullPath + "/.CHAT.").substring(1).split("/")) {
			n = n.children.containsKey(name) ? n.children.get(name) : add(n, name, true, null);
		}
	}

	void setOffline(String department, int offlineflg, int expiretime) {
		Node n = share.children.get(department);
		n.offlineflg = offlineflg;
		n.expiretime = expiretime;
	}

	/**
	 * @return the bytes in the user's personal area
	 */
	long used(Account a) {
		return size(personal.get(a.userId));
	}

	private static long size(Node n) {
		long size = n.size;
		for (Node child : n.children.values()) {
			size += size(child);
		}
		return size;
	}

	/**
	 * @return the folderId of the user's department folder
	 */
	String departmentKey(Account a) {
		return share.children.get(a.department).key;
	}

	/**
	 * @return the name of the department folder with that folderId, null when there is none
	 */
	String departmentName(String key) {
		Node n = keys.get(key);
		return n != null && n.parent == share ? n.name : null;
	}

	View viewOf(Node n) {
		return areaOf(n) == share ? View.SHARE : View.PERSONAL;
	}

	/**
	 * Answers the requests on folders and files.
	 */
	void handle(Call c) throws Exception {
		String p = c.path;
		boolean pdf = StorageServer.under(p, "/PDF") || StorageServer.under(p, "/SHAREPDF");
		if (c.method.equals("GET")) {
			if (p.equals("/CHATROOMLIST")) {
				rooms(c);
			} else if (StorageServer.under(p, "/ACL")) {
				members(c, place(c, "/SHAREFOLDER" + p.substring(4)));
			} else if (pdf) {
				page(c, place(c, p.substring(p.indexOf('/', 1))));
			} else if (c.query.containsKey("md5")) {
				offset(c, place(c, p));
			} else {
				get(c, place(c, p));
			}
		} else if (c.method.equals("POST")) {
			if (pdf) {
				annotate(c, place(c, p));
			} else if (c.query.containsKey("md5")) {
				chunk(c, place(c, p), true);
			} else {
				mkdir(c, place(c, p));
			}
		} else if (c.method.equals("PUT")) {
			Place place = place(c, p);
			if (StorageServer.under(p, "/LOCKFILE") || StorageServer.under(p, "/LOCKSHAREFILE")) {
				lock(c, place);
			} else if (c.query.containsKey("md5")) {
				chunk(c, place, false);
			} else if (c.header("x-pps-copy-src") != null) {
				copy(c, place);
			} else if (c.header("x-pps-move-src") != null) {
				move(c, place, c.encodedHeader("x-pps-move-src"));
			} else if (c.header("x-pps-folder-rename-src") != null) {
				move(c, place, c.encodedHeader("x-pps-folder-rename-src"));
			} else {
				permission(c, place);
			}
		} else if (c.method.equals("DELETE")) {
			delete(c, place(c, p));
		} else {
			throw new Fault(405);
		}
	}

	/**
	 * Resolves a request path: /FOLDER, /FILE, /OBJECT, /SEARCH, /LOCKFILE, /PDF are the personal
	 * area, /MEMOCAT, /MEMOFILE, /MEMOSEARCH too (named as memos), /SHAREFOLDER, /SHAREFILE,
	 * /SHAREOBJECT, /SHARESEARCH, /LOCKSHAREFILE, /SHAREPERMISSION, /SHAREPDF the shared area, and
	 * /CHATROOM, /CHATPLAIN, /CHATSEARCH too (named as chat); a single name that is a key is that
	 * node.
	 */
	Place place(Call c, String p) {
		int i = p.indexOf('/', 1);
		String rest = i < 0 ? "" : p.substring(i);
		Place place = new Place();
		switch (i < 0 ? p : p.substring(0, i)) {
		case "/FOLDER": case "/FILE": case "/OBJECT": case "/SEARCH": case "/LOCKFILE": case "/PDF":
			place.view = View.PERSONAL;
			break;
		case "/MEMOCAT": case "/MEMOFILE": case "/MEMOSEARCH":
			place.view = View.MEMO;
			break;
		case "/SHAREFOLDER": case "/SHAREFILE": case "/SHAREOBJECT": case "/SHARESEARCH": case "/LOCKSHAREFILE":
		case "/SHAREPERMISSION": case "/SHAREPDF":
			place.view = View.SHARE;
			break;
		case "/CHATROOM": case "/CHATPLAIN": case "/CHATSEARCH":
			place.view = View.CHAT;
			break;
		default:
			throw new Fault(404);
		}
		place.root = place.view.share() ? share : personal.get(c.account.userId);
		if (rest.endsWith("/")) {
			rest = rest.substring(0, rest.length() - 1);
		}
		Node byKey = rest.lastIndexOf('/') == 0 ? keys.get(rest.substring(1)) : null;
		if (byKey != null && areaOf(byKey) == place.root) {
			place.node = byKey;
			place.path = fullPath(byKey);
			return place;
		}
		place.path = rest;
		place.node = place.root;
		for (String name : rest.split("/")) {
			if (!name.isEmpty() && place.node != null) {
				place.node = place.node.children.get(name);
			}
		}
		return place;
	}

	/**
	 * GET of a folder (listing, XML or CSV), a search, an object's entry, a thumbnail, a file's
	 * bytes (ranged).
	 */
	private void get(Call c, Place place) throws Exception {
		Node n = place.node;
		if (n == null) {
			throw new Fault(404);
		}
		if (c.path.matches("/(SHARE|MEMO|CHAT)?SEARCH(/.*)?")) {
			search(c, place);
		} else if (n.folder) {
			list(c, place);
		} else if (c.query.containsKey("thumbnail")) {
			thumbnail(c, n, c.query.get("thumbnail"));
		} else if (c.path.matches("/(OBJECT|SHAREOBJECT|SHAREPERMISSION)/.*")) {
			c.send(200, Records.write(c.path.startsWith("/SHAREPERMISSION/") ? null : "FileList",
					Arrays.asList(entry(n, place.view, c.account))));
		} else {
			download(c, place);
		}
	}

	/**
	 * A folder's entries; under /CHATROOM only those changed after x-pps-last-access-time, and the
	 * time of this answer in x-pps-access-time.
	 */
	private void list(Call c, Place place) throws Exception {
		long since = -1;
		if (c.path.startsWith("/CHATROOM/")) {
			String last = c.header("x-pps-last-access-time");
			since = last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
			c.out.put("x-pps-access-time", String.valueOf(System.currentTimeMillis()));
		}
		List<Element> entries = new ArrayList<Element>();
		for (Node child : place.node.children.values()) {
			if (child.modified > since) {
				entries.add(entry(child, place.view, c.account));
			}
		}
		answer(c, entries);
	}

	/**
	 * GET /CHATROOMLIST: the rooms of the user's department, each dated by its last post.
	 */
	private void rooms(Call c) throws Exception {
		List<Element> rooms = new ArrayList<Element>();
		addRooms(share.children.get(c.account.department), rooms, c.account);
		answer(c, rooms);
	}

	private void addRooms(Node folder, List<Element> rooms, Account a) {
		for (Node child : folder.children.values()) {
			if (child.folder && !child.name.equals(".CHAT.")) {
				Node chat = child.children.get(".CHAT.");
				if (chat != null) {
					Element room = entry(child, View.SHARE, a);
					Records.set(room, "date", Records.gmt(latest(chat)));
					rooms.add(room);
				}
				addRooms(child, rooms, a);
			}
		}
	}

	private static long latest(Node n) {
		long time = n.modified;
		for (Node child : n.children.values()) {
			time = Math.max(time, latest(child));
		}
		return time;
	}

	/**
	 * GET /ACL&lt;room&gt;: the room's members, its department and the department's users.
	 */
	private void members(Call c, Place place) throws Exception {
		if (place.node == null) {
			throw new Fault(404);
		}
		String department = place.path.split("/")[1];
		List<Element> members = new ArrayList<Element>();
		members.add(server.records.element("Member", "userName", department, "userFlg", "0"));
		for (Account a : server.accounts.values()) {
			if (a.department.equals(department)) {
				members.add(server.records.element("Member", "userName", a.userName, "userFlg", "1"));
			}
		}
		c.send(200, Records.write("MemberList", members));
	}

	/**
	 * Streams the CSV of the entries below the folder whose name holds ?filename= or whose owner
	 * or updater's name holds ?authname= (no case); memo and chat names are matched decoded.
	 */
	private void search(Call c, Place place) throws IOException {
		if (!place.node.folder) {
			throw new Fault(404);
		}
		List<Node> hits = new ArrayList<Node>();
		find(place.node, c.query.get("filename"), c.query.get("authname"), !place.view.files.endsWith("/"), hits);
		OutputStream out = c.stream(200);
		boolean header = true;
		for (Node n : hits) {
			Element e = entry(n, place.view, c.account);
			out.write(((header ? Records.csv(e, true) : "") + Records.csv(e, false)).getBytes(StandardCharsets.UTF_8));
			out.flush();
			header = false;
		}
		out.close();
	}

	private static void find(Node folder, String name, String author, boolean decode, List<Node> hits) {
		for (Node n : folder.children.values()) {
			String text = name != null ? n.name : n.ownerName + "\n" + n.updateName;
			if (decode) {
				try {
					text = URLDecoder.decode(text, StandardCharsets.UTF_8);
				} catch (IllegalArgumentException e) {
					// not encoded
				}
			}
			String key = name != null ? name : author;
			if (key != null && text.toLowerCase().contains(key.toLowerCase())) {
				hits.add(n);
			}
			find(n, name, author, decode, hits);
		}
	}

	/**
	 * A listing as XML, or as CSV when ?output=csv.
	 */
	private void answer(Call c, List<Element> entries) throws Exception {
		if (!"csv".equals(c.query.get("output"))) {
			c.send(200, Records.write("FileList", entries));
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (Element e : entries) {
			sb.append(sb.length() == 0 ? Records.csv(e, true) : "").append(Records.csv(e, false));
		}
		c.send(200, sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * An entry of an answer (stubs/README.md, "Entry fields").
	 */
	private Element entry(Node n, View view, Account a) {
		String fullPath = fullPath(n);
		boolean readOnly = n.parent == share && !n.name.equals(a.department);
		return server.records.element("File", "name", n.name, "fileType", n.folder ? "folder" : "file", "fileSize",
				String.valueOf(n.size), "folderId", n.key, "resourceName", view.resource(n, fullPath), "fullPath",
				fullPath, "date", Records.gmt(n.modified), "creationDate", Records.gmt(n.created), "timeStamp",
				String.valueOf(n.modified), "ownerID", n.ownerId, "ownerName", n.ownerName, "updateID", n.updateId,
				"updateName", n.updateName, "editPermission", n.editPermission ? "1" : "0", "readOnlyUser",
				readOnly ? "1" : "0", "lockUserId", n.lockUserId, "lockUserName", n.lockUserName, "offlineflg",
				String.valueOf(n.offlineflg), "expiretime", String.valueOf(n.expiretime));
	}

	/**
	 * The bytes of a file, all or the Range asked (206); 304 when not changed since
	 * If-Modified-Since.
	 */
	private void download(Call c, Place place) throws IOException {
		Node n = place.node;
		notModified(c, n);
		long from = 0;
		long to = n.size - 1;
		int status = 200;
		Matcher m = RANGE.matcher(String.valueOf(c.header("Range")));
		if (m.matches()) {
			from = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) {
				to = Math.min(to, Long.parseLong(m.group(2)));
			}
			status = 206;
		}
		byte[] bytes = new byte[(int) Math.max(0, to - from + 1)];
		RandomAccessFile file = new RandomAccessFile(content(n), "r");
		try {
			file.seek(from);
			file.readFully(bytes);
		} finally {
			file.close();
		}
		if (from == 0) {
			log(c, "download", n, place.view);
		}
		c.send(status, bytes);
	}

	private static void notModified(Call c, Node n) {
		long since = Records.date(c.header("If-Modified-Since"), -1);
		if (since >= 0 && n.modified / 1000 <= since / 1000) {
			throw new Fault(304);
		}
	}

	/**
	 * An image scaled to fit in "WxH", as JPEG; 404 for a file that is no image.
	 */
	private void thumbnail(Call c, Node n, String size) throws IOException {
		String[] wh = size.split("x");
		BufferedImage image = ImageIO.read(content(n));
		if (image == null) {
			throw new Fault(404);
		}
		double scale = Math.min(1, Math.min(Double.parseDouble(wh[0]) / image.getWidth(),
				Double.parseDouble(wh[1]) / image.getHeight()));
		int w = (int) Math.max(1, Math.round(image.getWidth() * scale));
		int h = (int) Math.max(1, Math.round(image.getHeight() * scale));
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, Color.WHITE, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		c.send(200, out.toByteArray());
	}

	/**
	 * GET /PDF&lt;file&gt;?pageno=N: the page as JPEG, with the page count in x-pps-pdf-page-count.
	 */
	private void page(Call c, Place place) throws IOException {
		Node n = place.node;
		if (n == null || n.folder) {
			throw new Fault(404);
		}
		notModified(c, n);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int count = Pdf.page(content(n), Integer.parseInt(c.query.getOrDefault("pageno", "1")), out);
		c.out.put("x-pps-pdf-page-count", String.valueOf(count));
		c.send(200, out.toByteArray());
	}

	/**
	 * POST /PDF&lt;path&gt;?srcid=key: the PDF of key with the drawings of the body on its pages, saved
	 * at path (x-pps-uptype 1: a new file, 409 if there is one; 0: over it).
	 */
	private void annotate(Call c, Place place) throws Exception {
		Node source = keys.get(c.query.get("srcid"));
		if (source == null || source.folder || areaOf(source) != place.root) {
			throw new Fault(404);
		}
		byte[] drawings = c.body();
		Node target = place.node;
		Node parent = parentFor(c, place);
		if (target != null && (target.folder || !"0".equals(c.header("x-pps-uptype")))) {
			throw new Fault(409, "code", "AlreadyExists");
		} else if (parent == null) {
			throw new Fault(404);
		} else if (target != null) {
			checkUnlocked(target, c.account, 410);
		}
		File file = temporary();
		Pdf.annotate(content(source), server.records.parse(drawings), file);
		boolean created = target == null;
		if (created) {
			target = add(parent, place.name(), false, c);
		}
		store(c, target, place.view, file, created);
		c.ok();
	}

	/**
	 * GET &lt;upload path&gt;?md5=: the bytes stored so far of that upload, all of them when the file
	 * there has that content already.
	 */
	private void offset(Call c, Place place) throws Exception {
		String md5 = c.query.get("md5");
		Pending p = pending.get(c.account.userId + "\n" + c.path + "\n" + md5);
		long offset = 0;
		if (p != null) {
			offset = p.file.length();
		} else if (place.node != null && !place.node.folder && md5.equals(md5(content(place.node)))) {
			offset = place.node.size;
		}
		c.send(200, Records.xml("Upload", "offset", String.valueOf(offset)).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * POST (a new file) or PUT (over a file) of a chunk, at x-pps-file-write-range of the whole,
	 * ?size= bytes with ?md5=. The file is made when the last byte is in. A new file where one is
	 * already: 409, or over it for x-pps-uptype 0, or under a free name for 2.
	 */
	private void chunk(Call c, Place place, boolean isNew) throws Exception {
		Account a = c.account;
		String md5 = c.query.get("md5");
		long size = Long.parseLong(c.query.get("size"));
		String upType = c.header("x-pps-uptype");
		Node target = place.node;
		Node parent = null;
		if (isNew) {
			if (target != null && (target.folder || !("0".equals(upType) || "2".equals(upType)))) {
				throw new Fault(409, "code", "AlreadyExists");
			}
			parent = parentFor(c, place);
			if (parent == null) {
				throw new Fault(410);
			}
		} else if (target == null || target.folder) {
			throw new Fault(410);
		}
		if (target != null) {
			checkUnlocked(target, a, 410);
		}
		if (!place.view.share() && used(a) - (target == null ? 0 : target.size) + size > Long
				.parseLong(server.settings().get("x-pps-storage"))) {
			throw new Fault(507);
		}
		String id = a.userId + "\n" + c.path + "\n" + md5;
		Pending p = pending.get(id);
		if (p == null) {
			p = new Pending(temporary(), a.userId, isNew ? null : target);
			pending.put(id, p);
		}
		byte[] data = c.body();
		String range = c.header("x-pps-file-write-range");
		long from = range == null ? 0 : Long.parseLong(range.split("-")[0]);
		if (range != null && Long.parseLong(range.split("-")[1]) - from + 1 != data.length) {
			throw new IllegalArgumentException(range);
		}
		if (from != p.file.length()) {
			c.out.put("x-pps-offset-in-database", String.valueOf(p.file.length()));
			throw new Fault(416);
		}
		OutputStream out = new FileOutputStream(p.file, true);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		if (p.file.length() >= size) {
			pending.remove(id);
			if (!md5.equals(md5(p.file))) {
				p.file.delete();
				throw new Fault(400, "code", "InvalidArgument");
			}
			String name = place.name();
			if (isNew && target != null && "2".equals(upType)) {
				int dot = name.lastIndexOf('.');
				String base = dot > 0 ? name.substring(0, dot) : name;
				for (int i = 1; parent.children.containsKey(name); i++) {
					name = base + "(" + i + ")" + (dot > 0 ? place.name().substring(dot) : "");
				}
				target = null;
			}
			boolean created = target == null;
			if (created) {
				target = add(parent, name, false, c);
			}
			store(c, target, place.view, p.file, created);
		}
		c.ok();
	}

	/**
	 * Puts the bytes of file in n, made or changed by the request's user; a new file takes its
	 * owner, creation date and edit permission from the request (x-pps-owner, -ownername,
	 * -creationdate, -editpermission).
	 */
	private void store(Call c, Node n, View view, File file, boolean created) throws IOException {
		Files.move(file.toPath(), content(n).toPath(), StandardCopyOption.REPLACE_EXISTING);
		n.size = content(n).length();
		n.modified = System.currentTimeMillis();
		n.updateId = c.account.userId;
		n.updateName = c.account.userName;
		if (created) {
			takeHeaders(c, n);
		}
		log(c, created ? "upload" : "mod", n, view);
	}

	private static void takeHeaders(Call c, Node n) {
		if (c.header("x-pps-owner") != null) {
			n.ownerId = c.header("x-pps-owner");
			n.ownerName = c.encodedHeader("x-pps-ownername");
		}
		n.created = Records.date(c.header("x-pps-creationdate"), n.created);
		n.editPermission = "1".equals(c.header("x-pps-editpermission"));
	}

	/**
	 * POST &lt;folder path&gt;: a new folder (x-pps-app-type folder or sharefolder; a binder with none).
	 */
	private void mkdir(Call c, Place place) throws Exception {
		if (place.node != null) {
			throw new Fault(409, "code", "AlreadyExists");
		}
		Node parent = parentFor(c, place);
		if (parent == null) {
			throw new Fault(404);
		}
		log(c, "add", add(parent, place.name(), true, c), place.view);
		c.ok();
	}

	/**
	 * PUT &lt;folder&gt; with x-pps-copy-src: a copy of that file or folder in it; one of the same
	 * name is replaced for x-pps-uptype 0, else 409.
	 */
	private void copy(Call c, Place place) throws Exception {
		Node source = place(c, c.encodedHeader("x-pps-copy-src")).node;
		Node folder = place.node;
		if (source == null || folder == null || !folder.folder) {
			throw new Fault(404);
		}
		for (Node n = folder; n != null; n = n.parent) {
			if (n == source) {
				throw new Fault(409, "code", "FileStatusError_isCopyDest");
			}
		}
		Node old = folder.children.get(source.name);
		if (old != null) {
			if (!"0".equals(c.header("x-pps-uptype"))) {
				throw new Fault(409, "code", "AlreadyExists");
			} else if (old == source) {
				throw new Fault(409, "code", "FileStatusError_isCopySource");
			}
			checkUnlocked(old, c.account, 410);
			remove(old);
		}
		log(c, "copy", copy(c, source, folder), place.view);
		c.ok();
	}

	private Node copy(Call c, Node source, Node folder) throws IOException {
		Node n = add(folder, source.name, source.folder, c);
		n.ownerId = source.ownerId;
		n.ownerName = source.ownerName;
		n.created = source.created;
		takeHeaders(c, n);
		if (!source.folder) {
			Files.copy(content(source).toPath(), content(n).toPath());
			n.size = source.size;
		}
		for (Node child : source.children.values()) {
			copy(c, child, n);
		}
		return n;
	}

	/**
	 * PUT &lt;new path&gt; with x-pps-move-src or x-pps-folder-rename-src: that file or folder moved
	 * there (rename, or move to another folder).
	 */
	private void move(Call c, Place place, String from) throws Exception {
		Node n = place(c, from).node;
		if (n == null || n.parent == null) {
			throw new Fault(404);
		}
		checkUnlocked(n, c.account, 410);
		if (place.node != null && place.node != n) {
			throw new Fault(409, "code", "AlreadyExists");
		}
		Node parent = parentFor(c, place);
		if (parent == null) {
			throw new Fault(404);
		}
		for (Node p = parent; p != null; p = p.parent) {
			if (p == n) {
				throw new Fault(409);
			}
		}
		boolean rename = parent == n.parent;
		n.parent.children.remove(n.name);
		n.name = place.name();
		n.parent = parent;
		parent.children.put(n.name, n);
		n.modified = System.currentTimeMillis();
		n.updateId = c.account.userId;
		n.updateName = c.account.userName;
		log(c, rename ? "rename" : "move", n, place.view);
		c.ok();
	}

	/**
	 * PUT /LOCKFILE/key, /LOCKSHAREFILE/key with x-pps-lock-flg 1 (lock) or 0 (unlock); 409 with the
	 * holder when another user holds the lock or is writing the file.
	 */
	private void lock(Call c, Place place) throws IOException {
		Node n = place.node;
		Account a = c.account;
		if (n == null || n.folder) {
			throw new Fault(404);
		}
		if (!n.lockUserId.isEmpty() && !n.lockUserId.equals(a.userId)) {
			throw new Fault(409, "code", "FileStatusError_locked", "lockUserId", n.lockUserId, "lockUserName",
					n.lockUserName);
		}
		for (Pending p : pending.values()) {
			if (p.target == n && !p.userId.equals(a.userId)) {
				Account writer = null;
				for (Account other : server.accounts.values()) {
					writer = other.userId.equals(p.userId) ? other : writer;
				}
				throw new Fault(409, "code", "FileStatusError_updating", "lockUserId", p.userId, "lockUserName",
						writer == null ? "" : writer.userName);
			}
		}
		boolean locking = "1".equals(c.header("x-pps-lock-flg"));
		n.lockUserId = locking ? a.userId : "";
		n.lockUserName = locking ? a.userName : "";
		log(c, locking ? "lock" : "unlock", n, place.view);
		c.ok();
	}

	/**
	 * PUT &lt;file&gt; with x-pps-editpermission 1 or 0: whether others may edit it.
	 */
	private void permission(Call c, Place place) throws IOException {
		String permission = c.header("x-pps-editpermission");
		if (place.node == null) {
			throw new Fault(404);
		} else if (permission == null) {
			throw new Fault(400);
		}
		place.node.editPermission = "1".equals(permission);
		log(c, "mode", place.node, place.view);
		c.ok();
	}

	/**
	 * DELETE &lt;file or folder&gt;, with all in it; a file locked by another user: 410, a folder
	 * holding one: 409.
	 */
	private void delete(Call c, Place place) throws IOException {
		Node n = place.node;
		if (n == null || n.parent == null) {
			throw new Fault(404);
		}
		checkUnlocked(n, c.account, n.folder ? 409 : 410);
		log(c, "del", n, place.view);
		remove(n);
		c.ok();
	}

	private void checkUnlocked(Node n, Account a, int status) {
		if (!n.lockUserId.isEmpty() && !n.lockUserId.equals(a.userId)) {
			throw new Fault(status);
		}
		for (Node child : n.children.values()) {
			checkUnlocked(child, a, status);
		}
	}

	/**
	 * The folder a new entry at the place goes in, with the missing folders on the way made when
	 * they are date folders, binders or the app's own (APP_FOLDERS); null when another is missing.
	 * 406 for a name that may not be.
	 */
	private Node parentFor(Call c, Place place) {
		String name = place.name();
		if (name.isEmpty() || BAD_NAME.matcher(name).find()) {
			throw new Fault(406);
		}
		Node n = place.root;
		String[] names = place.path.split("/");
		for (int i = 1; i < names.length - 1 && n != null; i++) {
			Node next = n.children.get(names[i]);
			if (next == null && (names[i].matches("\\d+") || APP_FOLDERS.contains(names[i]) || n.name.equals(".MEMO."))) {
				next = add(n, names[i], true, c);
			}
			n = next != null && next.folder ? next : null;
		}
		return n;
	}

	private Node add(Node parent, String name, boolean folder, Call c) {
		Node n = new Node(name, folder);
		n.parent = parent;
		parent.children.put(name, n);
		keys.put(n.key, n);
		n.created = System.currentTimeMillis();
		n.modified = n.created;
		if (c != null) {
			n.ownerId = c.account.userId;
			n.ownerName = c.account.userName;
			n.updateId = n.ownerId;
			n.updateName = n.ownerName;
		}
		return n;
	}

	private void remove(Node n) {
		for (Node child : new ArrayList<Node>(n.children.values())) {
			remove(child);
		}
		n.parent.children.remove(n.name);
		keys.remove(n.key);
		content(n).delete();
	}

	/**
	 * Logs what the request's user did to n.
	 */
	void log(Call c, String act, Node n, View view) {
		String fullPath = fullPath(n);
		server.records.log(c.account, view.share() ? fullPath.split("/")[1] : null, false, System.currentTimeMillis(),
				n.folder ? "FOLDER" : "FILE", act, "name", n.name, "dispMiddName", n.name, "resourceName",
				view.resource(n, fullPath), "fullPath", fullPath, "size", String.valueOf(n.size), "timeStamp",
				String.valueOf(n.modified));
	}

	/**
	 * @return the path from the area's root, with the node's own name, e.g. "/docs/a.txt"
	 */
	static String fullPath(Node n) {
		return n.parent == null ? "" : fullPath(n.parent) + "/" + n.name;
	}

	private static Node areaOf(Node n) {
		return n.parent == null ? n : areaOf(n.parent);
	}

	private File content(Node n) {
		return new File(dataDir, n.key);
	}

	private File temporary() {
		return new File(dataDir, "upload-" + Records.key());
	}

	private static String md5(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = Files.newInputStream(file.toPath());
		try {
			byte[] buffer = new byte[65536];
			for (int len; (len = in.read(buffer)) > 0;) {
				digest.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return Records.hex(digest.digest());
	}
}
