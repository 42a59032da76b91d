package stubs.licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.storage.StorageServer;

/**
 * A stand-in for the licence server: HTTPS on 127.0.0.1, and every request (POST /LOGIN, PUT
 * /PASSWORD, GET /INFORMATION/&lt;seq&gt;, any other) refused with 403 and the error PE001, which the
 * app takes for its licence error.
 */
public class LicenceServer {

	private static final byte[] REFUSAL = "<Error><code>PE001</code></Error>".getBytes(StandardCharsets.UTF_8);

	private final HttpsServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private LicenceServer(int port) throws IOException {
		server = StorageServer.https(port, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getRequestBody().readAllBytes();
				exchange.sendResponseHeaders(403, REFUSAL.length);
				OutputStream out = exchange.getResponseBody();
				out.write(REFUSAL);
				out.close();
			}
		}, executor);
	}

	/**
	 * @param port 0 for a free one (see port())
	 */
	public static LicenceServer start(int port) throws IOException {
		return new LicenceServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}
}
