package asia.proxure.shareserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.HttpClientError;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * SSL sockets that take the server's certificate as it is, for a storage server whose
 * certificate is not checked (Utility.isCheckSsl).
 */
public class MySSLSocketFactory implements SecureProtocolSocketFactory {

	private SSLSocketFactory socketFactory = null;

	private SSLSocketFactory getSocketFactory() {
		if (socketFactory == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				socketFactory = context.getSocketFactory();
			} catch (Exception e) {
				throw new HttpClientError(e.toString());
			}
		}
		return socketFactory;
	}

	public Socket createSocket(String host, int port) throws IOException {
		return getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	/**
	 * Connects within the connection timeout of params (0: no limit).
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		Socket socket = getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return socket;
	}

	/**
	 * SSL over a connection already made, e.g. a proxy tunnel.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		return getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	/**
	 * All instances are equal: a new one is registered for every request.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass().equals(MySSLSocketFactory.class);
	}

	@Override
	public int hashCode() {
		return MySSLSocketFactory.class.hashCode();
	}
}
