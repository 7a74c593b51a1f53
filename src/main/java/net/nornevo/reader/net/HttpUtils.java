package net.nornevo.reader.net;

import android.content.Context;

import net.nornevo.reader.socket.JavaxSSLSocketFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Server address of the comic API: host (host[:port], reached as "https://" + host) and API
 * version, set at start from res/raw/config.json or from the settings.
 */
public class HttpUtils {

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
			if (c == '\\' && i + 5 < str.length() && str.charAt(i + 1) == 'u' && isHex(str, i + 2, i + 6)) {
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
	 * certificates and host name check, like the app's Volley queue.
	 */
	public static HttpClient getNewHttpClient(Context context) {
		return HttpClientBuilder.create()
				.setSSLSocketFactory(new SSLConnectionSocketFactory(
						JavaxSSLSocketFactory.getSingleVerifyHttpsSocketFactory(context),
						SSLConnectionSocketFactory.getDefaultHostnameVerifier()))
				.build();
	}
}
