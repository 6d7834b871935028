package com.sz.fspmobile.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient org.json accessors: a missing key gives a default instead of an exception.
 */
public class JSONHelper {

	private static boolean hasValue(JSONObject json, String key) {
		return json != null && json.has(key) && !json.isNull(key);
	}

	/**
	 * @return the value as text, "" if the key is missing or null
	 */
	public static String getJSONValue(JSONObject json, String key) {
		return getJSONValue(json, key, "");
	}

	/**
	 * @return the value as text, def if the key is missing or null
	 */
	public static String getJSONValue(JSONObject json, String key, String def) {
		return hasValue(json, key) ? json.optString(key) : def;
	}

	/**
	 * @return the value as text, null if the key is missing or null
	 */
	public static String getJsonStringNull(JSONObject json, String key) {
		return getJSONValue(json, key, null);
	}

	/**
	 * @return the JSON object, null if the key is missing or its value is not an object
	 */
	public static JSONObject getJSONObject(JSONObject json, String key) {
		return json == null ? null : json.optJSONObject(key);
	}

	/**
	 * @return the JSON array, null if the key is missing or its value is not an array
	 */
	public static JSONArray getJsonArray(JSONObject json, String key) {
		return json == null ? null : json.optJSONArray(key);
	}

	/**
	 * @return the JSON object at index, null if there is none
	 */
	public static JSONObject getJsonObject(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}

	/**
	 * @return true for JSON true (or the text "true"), false otherwise or if missing
	 */
	public static boolean getBoolean(JSONObject json, String key) {
		return json != null && json.optBoolean(key);
	}

	/**
	 * @return the value as int, 0 if missing or not a number
	 */
	public static int getJsonInt(JSONObject json, String key) {
		return json == null ? 0 : json.optInt(key);
	}

	/**
	 * Escapes text to sit inside a JSON string literal: backslash, double quote, LF, CR,
	 * U+2028 and U+2029.
	 */
	public static String replaceJsonString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '"') {
				sb.append("\\\"");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\u2028') {
				sb.append("\\u2028");
			} else if (c == '\u2029') {
				sb.append("\\u2029");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
