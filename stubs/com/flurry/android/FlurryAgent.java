/*
 * Stand-in for the Flurry analytics SDK: nothing is sent anywhere. With logging on, it writes
 * what it is told to the log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

	private static boolean logEnabled = true;

	public static void init(Context context, String apiKey) {
		if (logEnabled) {
			Log.i("FlurryAgent", "init " + apiKey);
		}
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}
}
