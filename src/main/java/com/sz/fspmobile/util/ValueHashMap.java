package com.sz.fspmobile.util;

import java.util.HashMap;

/**
 * Value cache with typed getters.
 */
public class ValueHashMap extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public ValueHashMap(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * @return the Integer stored under key, def if there is none
	 */
	public int getInt(String key, int def) {
		Object value = get(key);
		return value instanceof Integer ? ((Integer) value).intValue() : def;
	}

	/**
	 * @return the String stored under key, null if there is none
	 */
	public String getString(String key) {
		Object value = get(key);
		return value instanceof String ? (String) value : null;
	}
}
