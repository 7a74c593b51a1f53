/*
 * Stand-in for com.umeng.fb.FeedbackAgent (Umeng feedback SDK, not served): no feedback server;
 * the feedback screen it opens is the app's own FeedBackActivity.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;

public class FeedbackAgent {
	private final Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context;
	}

	/** Would fetch replies from the feedback server; there is none. */
	public void sync() {
	}

	public void startFeedbackActivity() {
		mContext.startActivity(new Intent().setClassName(mContext, "net.nornevo.reader.feedback.FeedBackActivity"));
	}
}
