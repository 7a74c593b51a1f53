/*
 * Keeps the API host and version in static fields that request builders read, and offers helpers
 * for request paths, unicode escapes and an Apache HttpClient. getNewHttpClient registers a plain
 * socket factory for http and, for https, a layered factory that wraps a connected socket in TLS
 * from the app's SSLSocketFactory.
 */
package net.nornevo.reader.net;

import android.content.Context;

import net.nornevo.reader.socket.JavaxSSLSocketFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Server address of the comic API: host (host[:port], reached as "https://" + host) and API
 * version, set at start from res/raw/config.json or from the settings.
 */
public class HttpUtils {

	/**
	 * Null until set at start; readers get null if they run before that.
	 */
	private static String sHostName;
	private static String sVersionId;

	public static String getHostName() {
		return sHostName;
	}

	public static void setHostName(String hostName) {
		sHostName = hostName;
	}

	public static String getVersionID() {
		return sVersionId;
	}

	public static void setVersionId(String versionId) {
		sVersionId = versionId;
	}

	/** Ends a request path and asks for JSON; callers append further "&name=value" pairs. */
	public static String getReqTail() {
		return "/?format=json";
	}

	/** Replaces each "\\uXXXX" escape in str by its character. */
	public static String decodeUnicode(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length());
		int i = 0;
		while (i < str.length()) {
			char c = str.charAt(i);
			// The length check guarantees four characters after the backslash and u, so a
			// backslash, u, 0041 followed by b becomes "Ab", while a short or non-hex tail is
			// copied as is.
			if (c == '\\' && i + 5 < str.length() && str.charAt(i + 1) == 'u' && isHex(str, i + 2, i + 6)) {
				// Four hex digits fit one char, so the cast keeps the value whole.
				sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
				i += 6;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int from, int to) {
		for (int i = from; i < to; i++) {
			if (Character.digit(s.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An Apache HttpClient whose https connections verify the server with the platform's trusted
	 * certificates and host name check, like the app's Volley queue. Its TLS layer is its own:
	 * httpclient's SSLConnectionSocketFactory cannot load next to the platform's older
	 * org.apache.http.conn.ssl classes.
	 */
	public static HttpClient getNewHttpClient(Context context) {
		// Each call builds a new client with its own connection pool.
		return HttpClientBuilder.create().setConnectionManager(new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", tls(JavaxSSLSocketFactory.getSingleVerifyHttpsSocketFactory(context)))
						.build()))
				.build();
	}

	private static LayeredConnectionSocketFactory tls(final SSLSocketFactory factory) {
		return new LayeredConnectionSocketFactory() {
			@Override
			public Socket createSocket(HttpContext context) {
				// An unconnected plain socket; TLS is added only after connectSocket has reached
				// the host.
				return new Socket();
			}

			@Override
			public Socket connectSocket(int timeout, Socket sock, HttpHost host, InetSocketAddress remote,
					InetSocketAddress local, HttpContext context) throws IOException {
				if (local != null) {
					sock.bind(local);
				}
				sock.connect(remote, timeout);
				// Passes the host's name, not the resolved address, so the certificate is checked
				// against the name.
				return createLayeredSocket(sock, host.getHostName(), remote.getPort(), context);
			}

			@Override
			public Socket createLayeredSocket(Socket sock, String target, int port, HttpContext context)
					throws IOException {
				// autoClose is true: closing the TLS socket also closes the plain socket under it.
				SSLSocket ssl = (SSLSocket) factory.createSocket(sock, target, port, true);
				SSLParameters params = ssl.getSSLParameters();
				// With the "HTTPS" algorithm the handshake itself checks the certificate against
				// the host name and fails with an exception on a mismatch.
				params.setEndpointIdentificationAlgorithm("HTTPS");
				ssl.setSSLParameters(params);
				// Handshaking here makes certificate or name failures surface while connecting
				// rather than on the first read or write.
				ssl.startHandshake();
				return ssl;
			}
		};
	}
}
