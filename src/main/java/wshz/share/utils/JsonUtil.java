/*
 * Reads values from JSON text with org.json: it looks up one string or int on the top-level
 * object, or copies the members of a flat object, or of its "response" object, into a Bundle of
 * strings.
 */
package wshz.share.utils;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * Returns null if the text is not an object or the key is missing; getString turns numbers and
	 * booleans into their text form.
	 */
	public static String parseStringFromOneLevelJson(String json, String key) {
		String value = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			value = jsonObject.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Integer.MIN_VALUE marks failure; getInt accepts numbers and numeric strings such as "42".
	 */
	public static int parseIntFromOneLevelJson(String json, String key) {
		int value = Integer.MIN_VALUE;
		try {
			JSONObject jsonObject = new JSONObject(json);
			value = jsonObject.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Each value is stored as its string form, so a nested object is kept as its JSON text.
	 * Returns null on a parse error and also for an empty object "{}".
	 */
	public static Bundle parseBundleFromOneLevelJson(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			Bundle bundle = new Bundle();
			Iterator<String> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = jsonObject.getString(key);
				bundle.putString(key, value);
			}
			if (!bundle.isEmpty()) {
				return bundle;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Works like parseBundleFromOneLevelJson but on the object under "response"; if that key is
	 * missing or not an object, the result is null.
	 */
	public static Bundle parseRenRenBundleFromJson(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject resObject = jsonObject.getJSONObject("response");
			Bundle bundle = new Bundle();

			Iterator<String> iterator = resObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = resObject.getString(key);
				bundle.putString(key, value);
			}
			if (!bundle.isEmpty()) {
				return bundle;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
