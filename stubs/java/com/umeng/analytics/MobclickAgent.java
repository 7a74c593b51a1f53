/*
 * Stand-in for com.umeng.analytics.MobclickAgent (Umeng analytics SDK): a plain analytics
 * stand-in; no service, nothing is recorded or sent. com.umeng.sdk:analytics:7.5.3 with
 * com.umeng.sdk:common:1.5.3 is served, but that common jar fails the JVM's bytecode verifier
 * under Robolectric (VerifyError: Expected stackmap frame in UMConfigure).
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
