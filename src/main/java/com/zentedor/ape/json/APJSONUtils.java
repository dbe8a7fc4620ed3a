/*
 * Reads typed values from org.json objects without throwing: every getter returns the caller's
 * default when the object, the value or the expected shape is missing. One overload walks a chain
 * of nested objects, and the others read one key as a scalar or as a list.
 */
package com.zentedor.ape.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APJSONUtils {
	
	/**
	 * Follows the keys one level at a time, and if any step is absent or not an object the walk
	 * ends with null and the default is returned. With an empty key array the input object itself
	 * comes back.
	 */
	public static JSONObject getValue(JSONObject jsonData, String[] keys, JSONObject defaultValue) {
		if (jsonData == null || keys == null) {
			return defaultValue;
		} 
		
		JSONObject obj = jsonData;
		for (String key : keys) {
			if (obj == null) {
				break;
			}
			obj = obj.optJSONObject(key);
		}
		
		return (obj != null) ? obj : defaultValue;
	}
	
	/**
	 * isNull is true both for a missing key and for an explicit JSON null, so either gives the
	 * default; otherwise the opt call converts the stored value and falls back to the default when
	 * it cannot, and the overloads below follow the same rule.
	 */
	public static String getValue(JSONObject jsonData, String key, String defaultValue) {
		return (jsonData != null && !jsonData.isNull(key)) ? jsonData.optString(key, defaultValue) : defaultValue;
	}
	
	public static long getValue(JSONObject jsonData, String key, long defaultValue) {
		return (jsonData != null && !jsonData.isNull(key)) ? jsonData.optLong(key, defaultValue) : defaultValue;
	}
	
	public static int getValue(JSONObject jsonData, String key, int defaultValue) {
		return (jsonData != null && !jsonData.isNull(key)) ? jsonData.optInt(key, defaultValue) : defaultValue;
	}

	public static float getValue(JSONObject jsonData, String key, float defaultValue) {
		return (jsonData != null && !jsonData.isNull(key)) ? (float) jsonData.optDouble(key, defaultValue) : defaultValue;
	}

	public static double getValue(JSONObject jsonData, String key, double defaultValue) {
		return (jsonData != null && !jsonData.isNull(key)) ? jsonData.optDouble(key, defaultValue) : defaultValue;
	}

	public static boolean getValue(JSONObject jsonData, String key, boolean defaultValue) {
		return (jsonData != null && !jsonData.isNull(key)) ? jsonData.optBoolean(key, defaultValue) : defaultValue;
	}
	
	/**
	 * A missing key, a non-array value or any element that getString rejects makes the whole call
	 * return the default, never a partial list.
	 */
	public static List<String> getValues(JSONObject jsonData, String key, List<String> defaultValue) {
		if (jsonData == null || key == null) {
			return defaultValue;
		}
		
		try {
			JSONArray jsonArray = jsonData.getJSONArray(key);
			List<String> result = new ArrayList<String>();
			for (int i = 0; i < jsonArray.length(); i++) {
				result.add(jsonArray.getString(i));
			}
			return result;
		} catch (JSONException e) {
			return defaultValue;
		}
	}
	
	/**
	 * Same rule for integers: for example, [1, "x"] fails on "x" in getInt and returns the
	 * default.
	 */
	public static List<Integer> getIntegerValues(JSONObject jsonData, String key, List<Integer> defaultValue) {
		if (jsonData == null || key == null) {
			return defaultValue;
		}
		
		try {
			JSONArray jsonArray = jsonData.getJSONArray(key);
			List<Integer> result = new ArrayList<Integer>();
			for (int i = 0; i < jsonArray.length(); i++) {
				result.add(jsonArray.getInt(i));
			}
			return result;
		} catch (JSONException e) {
			return defaultValue;
		}
	}

}
