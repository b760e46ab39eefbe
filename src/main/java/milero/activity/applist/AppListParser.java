/*
 * Turns a JSON document into a list of AppItem for one locale. parseAppList strips a leading BOM,
 * takes the "applications_all" array, appends either the "applications_zh" entries (for
 * Locale.CHINA) or the "applications_en" entries, then hands the combined array to parseAppItems.
 * parseAppItems reads the matching localized name and description fields of each object. Parse
 * errors are printed and skipped, never thrown.
 */
package milero.activity.applist;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListParser {
	/**
	 * Returns null for null input, for a parse failure before "applications_all" is read, or when
	 * the combined array is empty. A failure while reading the locale-specific array keeps
	 * whatever entries were already in the combined array.
	 */
	public static ArrayList<AppItem> parseAppList(String json, Locale loc) {
		if(null == json) return null;
		
		String str = json;
	    if(str.startsWith("\ufeff")) str = str.substring(1);  //string could contain additional BOM character that needs skipping
	    
	    JSONArray array = null;
	    try {
	    	JSONObject object = new JSONObject(str);
			array = object.getJSONArray("applications_all");
			
			// Only an exact match with Locale.CHINA (zh_CN) selects Chinese; every other locale,
			// including other Chinese ones, gets the English entries.
			if (loc.equals(Locale.CHINA)) {
				JSONArray zhArray = object.getJSONArray("applications_zh");
				int len = zhArray.length();
				for (int i = 0; i < len; i++) {
					array.put(zhArray.getJSONObject(i));
				}
			}
			else {
				JSONArray enArray = object.getJSONArray("applications_en");
				int len = enArray.length();
				for (int i = 0; i < len; i++) {
					array.put(enArray.getJSONObject(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    if (null != array && array.length() > 0) {
	    	return parseAppItems(array, loc);
	    }
	    
	    return null;
	}
	
	private static ArrayList<AppItem> parseAppItems(JSONArray ary, Locale loc) {
		ArrayList<AppItem> items = new ArrayList<AppItem>();
		int len = ary.length();
		for (int i = 0; i < len; i++) {
			JSONObject obj = null;
			try {
				obj = ary.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (null != obj) {
				String appName = null, appDesc = null, appLogoPath = null, appUrl = null;
				if (loc.equals(Locale.CHINA)) {
					try {
						appName = obj.getString("app_name_zh");
						appDesc = obj.getString("app_desc_zh");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					try {
						appName = obj.getString("app_name_en");
						appDesc = obj.getString("app_desc_en");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// A missing localized name or description leaves those fields null, but the item
				// is still added; an item is dropped only when its logo path or URL is missing.
				try {
					appLogoPath = obj.getString("app_logo_path");
					appUrl = obj.getString("app_url");
					items.add(new AppItem(appName, appDesc, appLogoPath, appUrl));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return items;
	}
}
