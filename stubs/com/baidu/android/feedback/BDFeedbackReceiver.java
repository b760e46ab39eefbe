/*
 * Stand-in for the Baidu feedback SDK (the feedback chat): the receiver of a new reply. The SDK
 * broadcasts ACTION_MESSAGE to the app's package with the reply's text in EXTRA_MESSAGE; the app's
 * subclass handles it in a(Context, String).
 */
package com.baidu.android.feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BDFeedbackReceiver extends BroadcastReceiver {

	public static final String ACTION_MESSAGE = "com.baidu.android.feedback.action.MESSAGE";
	public static final String EXTRA_MESSAGE = "message";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_MESSAGE.equals(intent.getAction())) {
			a(context, intent.getStringExtra(EXTRA_MESSAGE));
		}
	}

	/**
	 * Called with the text of each new reply.
	 */
	public abstract void a(Context context, String message);
}
