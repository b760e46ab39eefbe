/*
 * Stand-in for the Baidu feedback SDK (the feedback chat): its stored settings (one preferences
 * file per name) and the time shown above a message.
 */
package com.baidu.android.feedback.prefs;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

	/**
	 * The stored value, or null when none is stored.
	 */
	public static String getString(Context context, String file, String key) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
	}

	public static boolean putString(Context context, String file, String key, String value) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * "HH:mm" for a time of today, else "yyyy-MM-dd HH:mm".
	 */
	public static String formatTime(long time) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date date = new Date(time);
		if (day.format(date).equals(day.format(new Date()))) {
			return new SimpleDateFormat("HH:mm", Locale.US).format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
	}
}
