/*
 * Converts between JSON array text and ArrayLists of strings, logging any failure through
 * FileLogger and returning a fallback instead of throwing.
 */
package milero.activity.collage;

import java.util.ArrayList;

import org.json.JSONArray;

import com.camera.anim.FileLogger;

public class JsonUtil2 {

	public static ArrayList parseList(String arrayStr) {
		ArrayList result = new ArrayList();
		// Bad input stops the loop at the failure, so the result holds whatever was read before
		// it, often nothing.
		try {
			JSONArray array = new JSONArray(arrayStr);
			for (int i=0; i<array.length(); i++) {
				String str = array.getString(i);
				result.add(str);
			}
		} catch (Exception e) {
			FileLogger.warn("JSONUtil", e.getMessage());
		}
		return result;
	}

	public static String toJsonString(ArrayList list) {
		// Stays empty if building fails, for example on a null list.
		String resultArray = "";
		try {
			JSONArray array = new JSONArray();
			for (String s : (ArrayList<String>) list) {
				array.put(s);
			}
			resultArray = array.toString();
		} catch (Exception e) {
			FileLogger.warn("JSONUtil", e.getMessage());
		}
		
		return resultArray;
	}
}
