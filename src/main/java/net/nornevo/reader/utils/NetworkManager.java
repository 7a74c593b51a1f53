package net.nornevo.reader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network connection.
 */
public class NetworkManager {

	private static NetworkInfo getActiveInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isAvailable(Context context) {
		NetworkInfo info = getActiveInfo(context);
		return info != null && info.isConnected();
	}

	/** ConnectivityManager.TYPE_* of the connected network, or -1 when there is none. */
	public static int getType(Context context) {
		NetworkInfo info = getActiveInfo(context);
		return (info != null && info.isConnected()) ? info.getType() : -1;
	}

	public static boolean isWifi(Context context) {
		return getType(context) == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobile(Context context) {
		return getType(context) == ConnectivityManager.TYPE_MOBILE;
	}
}
