/*
 * Stand-in for com.umeng.update.UmengUpdateAgent (Umeng update SDK, not served): a plain stand-in;
 * no update server, so the check finds nothing.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void update(Context context) {
	}
}
