/*
 * Stand-in for the app's analytics service (sessions, events, screen switches): nothing is sent
 * anywhere. Each call is written to the log at verbose level.
 */
package com.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AnalyticsUtil {

	private static final String TAG = "Analytics";

	public static void startSession(Context context) {
		Log.v(TAG, "session start " + context.getClass().getSimpleName());
	}

	public static void endSession(Context context) {
		Log.v(TAG, "session end " + context.getClass().getSimpleName());
	}

	public static void logAnalyticsEvent(String eventName, Map params) {
		Log.v(TAG, "event " + eventName + " " + params);
	}

	public static void logSwtichViewEvent(String fromView, String toView) {
		Log.v(TAG, "switch " + fromView + " -> " + toView);
	}

	/**
	 * A null label logs the group alone.
	 */
	public static void logAnalyticsGroupEvent(String group, String label) {
		Log.v(TAG, "group " + group + (label == null ? "" : " " + label));
	}
}
