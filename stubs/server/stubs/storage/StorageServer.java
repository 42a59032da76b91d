package stubs.storage;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.licence.LicenceServer;

/**
 * A replacement for the storage server the app talks to (stubs/README.md): HTTPS on 127.0.0.1,
 * every request of the client's protocol that a reachable job sends, answered from the state the
 * requests build up. The folder tree and the bytes of the files are kept under the data folder
 * (Tree), schedules, phonebook, logs, links and push tokens in memory (Records).
 */
public class StorageServer {

	/**
	 * Password of the self-signed certificate's keystore stub.p12 (see stubs/README.md).
	 */
	private static final char[] KEYSTORE_PASS = "stubpass".toCharArray();

	/**
	 * A user the server knows, found by the Authorization header "PalID:VarID:KigyoID:UserKey".
	 */
	static final class Account {
		final String authorization;
		final String userId;
		final String userName;
		final String department;

		Account(String authorization, String userId, String userName, String department) {
			this.authorization = authorization;
			this.userId = userId;
			this.userName = userName;
			this.department = department;
		}
	}

	/**
	 * An error answer: its status, and its body (null for none), an Error element holding the
	 * fields given, e.g. "code", "AlreadyExists".
	 */
	static final class Fault extends RuntimeException {
		final int status;
		final String body;

		Fault(int status, String... fields) {
			super(String.valueOf(status));
			this.status = status;
			body = fields.length == 0 ? null : Records.xml("Error", fields);
		}
	}

	private final HttpsServer server;
	private final ExecutorService executor;
	/**
	 * The x-pps-* headers of every answer, in this order; x-pps-storage holds the bytes each user
	 * may store and goes out as "used/quota".
	 */
	private final Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Tree tree;
	final Records records;
	private volatile String lastDeviceId;

	private StorageServer(int port, File dataDir) throws IOException {
		String[][] defaults = { { "x-pps-storage", String.valueOf(1L << 30) }, { "x-pps-usecache", "1" },
				{ "x-pps-autodevice-regist", "1" }, { "x-pps-auto-logout", "0" },
				{ "x-pps-use-save-password", "1" }, { "x-pps-use-change-password", "1" },
				{ "x-pps-enable-mail", "1" }, { "x-pps-file-web-publish-max-file-size", "512" },
				{ "x-pps-file-web-publish-max-day", "90" }, { "x-pps-file-web-publish-init-day", "7" },
				{ "x-pps-file-web-publish-max-count", "100" }, { "x-pps-file-web-publish-init-count", "1" },
				{ "x-pps-enable-pdf-viewer", "1" }, { "x-pps-disableOfflineLog", "0" },
				{ "x-pps-disableSendFileToOtherApp", "0" }, { "x-pps-disableKingSoftOfficeSmartBiz", "1" },
				{ "x-pps-disableAcceptFileFromOtherApp", "0" }, { "x-pps-disableWebDownload", "0" },
				{ "x-pps-disableCalendar", "0" }, { "x-pps-disablePhoneBookAndGroup", "0" },
				{ "x-pps-disableAlbum", "0" }, { "x-pps-disableBinder", "1" }, { "x-pps-disableMemo", "0" },
				{ "x-pps-disableRecord", "0" }, { "x-pps-disableShare", "0" }, { "x-pps-disableChat", "1" },
				{ "x-pps-disableCallLog", "0" }, { "x-pps-disablePDFNote", "0" }, { "x-pps-trial", "0" },
				{ "x-pps-notification", "1" }, { "x-pps-accept-api-version", "1.0%2C2.0%2C2.1" },
				{ "x-pps-password-policy", "0%2C0%2C0%2C0%2C0%2C0" }, { "x-pps-disableOffline", "0" },
				{ "x-pps-usecache-expire", "168" }, { "x-pps-use-offline-myfolder", "1" },
				{ "x-pps-use-offline-sharefolder", "1" } };
		for (String[] setting : defaults) {
			settings.put(setting[0], setting[1]);
		}
		dataDir.mkdirs();
		tree = new Tree(this, dataDir);
		records = new Records(this);
		executor = Executors.newCachedThreadPool();
		server = https(port, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				StorageServer.this.handle(exchange);
			}
		}, executor);
	}

	/**
	 * @param port 0 for a free one (see port())
	 * @param dataDir where the files are kept; made if missing
	 */
	public static StorageServer start(int port, File dataDir) throws IOException {
		return new StorageServer(port, dataDir);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/**
	 * The x-pps-* headers sent on every answer (names as the client matches them), e.g. put
	 * "x-pps-disableChat" "0" to turn chat on; "x-pps-storage" is the quota in bytes.
	 */
	public Map<String, String> settings() {
		return settings;
	}

	/**
	 * Adds a user, with a personal folder and the shared folder of the department.
	 */
	public synchronized void addAccount(String palId, String varId, String kigyoId, String userKey,
			String userId, String userName, String department) {
		Account account = new Account(palId + ":" + varId + ":" + kigyoId + ":" + userKey, userId,
				userName, department);
		accounts.put(account.authorization, account);
		tree.addAccount(account);
	}

	/**
	 * Makes a chat room: a shared folder with its .CHAT. folder, e.g. "/Sales/Team"; its members are
	 * the department's users.
	 */
	public synchronized void addChatRoom(String fullPath) {
		tree.addChatRoom(fullPath);
	}

	/**
	 * Sets the offline setting of a department's shared folder, e.g. "Sales": offlineflg 0 no
	 * offline, 1 optional (the default), 2 forced; expiretime the hours it may stay offline, 0 (the
	 * default) for no limit.
	 */
	public synchronized void setOffline(String department, int offlineflg, int expiretime) {
		tree.setOffline(department, offlineflg, expiretime);
	}

	/**
	 * @return the push tokens the user has registered
	 */
	public synchronized Set<String> tokens(String userId) {
		return records.tokens(userId);
	}

	/**
	 * @return the X-Device-Id header of the last request
	 */
	public String lastDeviceId() {
		return lastDeviceId;
	}

	/**
	 * @return the full paths of the offline accesses the user's client has reported
	 *         (POST /OFFLINE_LOG), oldest first
	 */
	public synchronized List<String> offlineLogs(String userId) {
		return records.offlineLogs(userId);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Starts both servers: dataDir storagePort licencePort
	 * [PalID:VarID:KigyoID:UserKey:userId:userName:department ...]
	 */
	public static void main(String[] args) throws IOException {
		StorageServer storage = start(Integer.parseInt(args[1]), new File(args[0]));
		for (int i = 3; i < args.length; i++) {
			String[] a = args[i].split(":", 7);
			storage.addAccount(a[0], a[1], a[2], a[3], a[4], a[5], a[6]);
		}
		LicenceServer licence = LicenceServer.start(Integer.parseInt(args[2]));
		System.out.println("storage server https://127.0.0.1:" + storage.port() + ", licence server https://127.0.0.1:"
				+ licence.port());
	}

	/**
	 * An HTTPS server on 127.0.0.1 with the self-signed certificate of stub.p12.
	 */
	public static HttpsServer https(int port, HttpHandler handler, ExecutorService executor) throws IOException {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			InputStream in = StorageServer.class.getResourceAsStream("stub.p12");
			try {
				keyStore.load(in, KEYSTORE_PASS);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, KEYSTORE_PASS);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", handler);
			server.setExecutor(executor);
			server.start();
			return server;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Call call = new Call(exchange);
		lastDeviceId = call.header("X-Device-Id");
		try {
			synchronized (this) {
				call.account = accounts.get(call.header("Authorization"));
				if (call.account == null) {
					throw new Fault(401);
				}
				if (!records.handle(call)) {
					tree.handle(call);
				}
			}
		} catch (Fault f) {
			call.error(f.status, f.body);
		} catch (IllegalArgumentException e) {
			call.error(400, Records.xml("Error", "code", "InvalidArgument"));
		} catch (Exception e) {
			e.printStackTrace();
			call.error(500, null);
		} finally {
			exchange.close();
		}
	}

	/**
	 * @return path is prefix or below it
	 */
	static boolean under(String path, String prefix) {
		return path.equals(prefix) || path.startsWith(prefix + "/");
	}

	/**
	 * Percent-decoding in UTF-8; "+" stays as it is (the client encodes its own "+").
	 */
	static String decode(String s) {
		return s == null ? null : URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/**
	 * One request: what it asks and the means to answer it.
	 */
	final class Call {
		final HttpExchange exchange;
		final String method;
		/**
		 * Decoded path, "//" made "/".
		 */
		final String path;
		final Map<String, String> query = new HashMap<String, String>();
		Account account;
		/**
		 * x-pps-* headers of this answer besides the settings.
		 */
		final Map<String, String> out = new LinkedHashMap<String, String>();
		private boolean answered = false;

		Call(HttpExchange exchange) {
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			path = decode(exchange.getRequestURI().getRawPath()).replaceAll("/{2,}", "/");
			String raw = exchange.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		/**
		 * @return a header the client sends URL-encoded, decoded
		 */
		String encodedHeader(String name) {
			return decode(header(name));
		}

		byte[] body() throws IOException {
			return exchange.getRequestBody().readAllBytes();
		}

		void send(int status, byte[] body) throws IOException {
			sendHeaders(status, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
		}

		void ok() throws IOException {
			send(200, new byte[0]);
		}

		/**
		 * Starts an answer whose body is written as it comes (chunked).
		 */
		OutputStream stream(int status) throws IOException {
			sendHeaders(status, 0);
			return exchange.getResponseBody();
		}

		void error(int status, String body) throws IOException {
			if (!answered) {
				send(status, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
			}
		}

		/**
		 * HttpServer writes every header name with a capital first letter, but the client matches
		 * the x-pps-* names by case (x-pps-storage, x-pps-disableChat): so these go as lines of their
		 * own in the value of one header, which it writes as it is.
		 */
		private void sendHeaders(int status, long length) throws IOException {
			answered = true;
			StringBuilder lines = new StringBuilder("stub");
			Map<String, String> all = new LinkedHashMap<String, String>();
			if (account != null) {
				synchronized (settings) {
					all.putAll(settings);
				}
				synchronized (StorageServer.this) {
					all.put("x-pps-storage", tree.used(account) + "/" + all.get("x-pps-storage"));
				}
			}
			all.putAll(out);
			for (Map.Entry<String, String> e : all.entrySet()) {
				lines.append("\r\n").append(e.getKey()).append(": ").append(e.getValue());
			}
			Headers headers = exchange.getResponseHeaders();
			List<String> value = new ArrayList<String>();
			value.add("stub");
			headers.put("Server", value);
			value.set(0, lines.toString());
			exchange.sendResponseHeaders(status, length);
		}
	}
}
