/*
 * Stand-in for com.umeng.analytics.MobclickAgent (Umeng analytics SDK, not served): a plain
 * analytics stand-in; no service, nothing is recorded or sent.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}
}
