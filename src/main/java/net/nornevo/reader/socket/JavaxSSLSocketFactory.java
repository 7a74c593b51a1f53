package net.nornevo.reader.socket;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS socket factory for one-way ("single") verification: the client checks the server's
 * certificate against the platform's trusted certificates and presents none of its own.
 */
public class JavaxSSLSocketFactory {

	private static SSLSocketFactory sFactory;

	/** The shared factory, or null if TLS cannot be set up (callers then use the default). */
	public static synchronized SSLSocketFactory getSingleVerifyHttpsSocketFactory(Context context) {
		if (sFactory == null) {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, tmf.getTrustManagers(), null);
				sFactory = sslContext.getSocketFactory();
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
		}
		return sFactory;
	}
}
