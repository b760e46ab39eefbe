package com.camera.anim;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * An utility for shared preferences. Preferences are stored in the
 * "SharePrefs" file.
 */

public class PrefsUtil {

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Until initialize runs, every put does nothing and every get returns the caller's default.
	 */
	private static PrefsUtil instance;

	private PrefsUtil(Application application) {
		openPrefs(application);
	}

	private void openPrefs(Application context) {

		this.prefs = context.getSharedPreferences("SharePrefs",
				Context.MODE_PRIVATE);
		// One editor is shared by all writes, and each put commits synchronously right away.
		this.editor = prefs.edit();
	}

	/**
	 * 初始化SharedPreference instance
	 */
	public static void initialize(Application context) {

		// Later calls are ignored, even with another Application.
		if (instance == null) {
			instance = new PrefsUtil(context);
		}
	}

	/**
	 * Save the "Key-Value" pair for the preference, all putxxx take two arguments: "Key" and "Value"
	 * 
	 * @param key
	 *            preference key
	 * @param value
	 *            preference value
	 */
	public static void putBoolean(String key, boolean value) {

		if (instance != null) {
			instance.editor.putBoolean(key, value);
			instance.editor.commit();
		}
	}

	/**
	 * Return the boolean value according to the key, or the given default
	 * value if it cannot be read. A value of another type is removed.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {

		boolean value = defaultValue;

		if (instance != null) {
			try {
				// ClassCastException means the key holds another type. The key is removed, so the
				// next read returns the default instead of throwing again.
				value = instance.prefs.getBoolean(key, value);
			} catch (ClassCastException e) {
				instance.editor.remove(key);
				instance.editor.commit();
				// This is logged only once FileLogger's directory has been set.
				FileLogger.verbose("SharedPrefsUtil", e.getMessage());
			}
		}

		return value;
	}

	/**
	 * Save a string "Key-Value" pair.
	 */
	public static void putString(String key, String value) {

		if (instance != null) {
			instance.editor.putString(key, value);
			instance.editor.commit();
		}
	}

	/**
	 * Return a string according to the key, or the given default value.
	 */
	public static String getString(String key, String defaultValue) {

		String value = defaultValue;

		if (instance != null) {
			try {
				value = instance.prefs.getString(key, defaultValue);
			} catch (ClassCastException e) {
				instance.editor.remove(key);
				instance.editor.commit();
				FileLogger.verbose("SharedPrefsUtil", e.getMessage());
			}
		}
		return value;
	}

	/**
	 * Store an integer "Key-Value" pair.
	 * 
	 */
	public static void putInt(String key, int value) {

		if (instance != null) {
			instance.editor.putInt(key, value);
			instance.editor.commit();
		}
	}

	/**
	 * Store an float "Key-Value" pair.
	 * 
	 */
	public static void putFloat(String key, float value) {

		if (instance != null) {
			instance.editor.putFloat(key, value);
			instance.editor.commit();
		}
	}

	/**
	 * Return an integer according to the key, or the given default value.
	 */
	public static int getInt(String key, int defaultValue) {

		int value = defaultValue;

		if (instance != null) {
			try {
				value = instance.prefs.getInt(key, defaultValue);
			} catch (ClassCastException e) {
				instance.editor.remove(key);
				instance.editor.commit();
				FileLogger.verbose("SharedPrefsUtil", e.getMessage());
			}
		}
		return value;
	}

	/**
	 * Delete a key-value pair.
	 */
	public static void remove(String key) {

		if (instance != null) {
			instance.editor.remove(key);
			instance.editor.commit();
		}
	}

	/**
	 * Clean up all data in SharePreferences except the "is_new" flag.
	 */
	public static void clearPreservingIsNew() {

		// The flag is read before the clear. Without an instance, nothing is cleared and the put
		// does nothing.
		boolean isNew = PrefsUtil.getBoolean("is_new", false);

		if (instance != null) {
			instance.editor.clear().commit();
		}

		PrefsUtil.putBoolean("is_new", isNew);
	}

}
