/*
 * Turns a TelephonyManager network type constant into a coarse generation class, and passes the
 * platform's bar level of a SignalStrength through unchanged; both methods are static and keep no
 * state.
 */
package net.nornevo.reader.utils;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Mobile network generation and signal level for the reader's status bar.
 */
public class SimOpratorUtil {

	/** 1 for 2G, 2 for 3G, 3 for 4G and 0 for an unknown network type. */
	public static int getNetworkClass(int networkType) {
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return 1;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return 2;
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_IWLAN:
		// NR and IWLAN fall into the same class 3 as LTE, so a caller cannot tell them apart by
		// this result.
		case TelephonyManager.NETWORK_TYPE_NR:
			return 3;
		// Every constant not listed above, NETWORK_TYPE_UNKNOWN included, lands here.
		default:
			return 0;
		}
	}

	/** Signal level from 0 (none) to 4 (great). */
	public static int getLevel(SignalStrength signalStrength) {
		// The range comes from the platform; this method neither clamps nor rescales it.
		return signalStrength.getLevel();
	}
}
