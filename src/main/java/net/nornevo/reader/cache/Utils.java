/*
 * Small static helpers for closing several streams quietly and for setting the keep-alive system
 * property.
 */
package net.nornevo.reader.cache;

import android.os.Build;

import java.io.Closeable;
import java.io.IOException;

public class Utils {

	/** Closes each non-null argument, ignoring failures. */
	public static void close(Closeable... closeables) {
		// A failing close is printed and the loop goes on, so later arguments are still closed;
		// null entries are skipped.
		for (Closeable c : closeables) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** HTTP connection reuse was buggy before Froyo, so keep-alive is switched off there. */
	public static void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}
}
