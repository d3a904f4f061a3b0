/*
 * Converts between JSON text and plain Java values: objects become HashMaps, arrays become
 * ArrayLists and JSON null becomes null, and toJSON goes the other way. toMap, toList and fromJSON
 * call one another to handle nesting.
 */
package com.norromex.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonHelper {
	/** Null when the text is not a JSON object. */
	public static Map<String, Object> toMap(String json) {
		try {
			Object value = new JSONTokener(json).nextValue();
			// Only a top-level object gives a map: "[1,2]" returns null here, while toList gives
			// [1, 2].
			return value instanceof JSONObject ? toMap((JSONObject) value) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	/** Null when the text is not a JSON list. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List toList(String json) {
		try {
			Object value = new JSONTokener(json).nextValue();
			return value instanceof JSONArray ? toList((JSONArray) value) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List toList(JSONArray array) {
		List list = new ArrayList();
		for (int i = 0; i < array.length(); i++)
			list.add(fromJSON(array.opt(i)));
		return list;
	}

	/** Map and List become JSONObject and JSONArray, nested; other values stay as they are. */
	public static Object toJSON(Object value) {
		if (value instanceof Map) {
			JSONObject obj = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				try {
					// Keys are turned into strings with String.valueOf, and an entry that put
					// rejects is left out rather than failing the whole object.
					obj.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
				} catch (JSONException e) {
				}
			}
			return obj;
		}
		if (value instanceof List) {
			JSONArray arr = new JSONArray();
			for (Object item : (List<?>) value)
				arr.put(toJSON(item));
			return arr;
		}
		// Java null becomes JSONObject.NULL, the reverse of fromJSON, so a map read by toMap
		// converts back.
		return value == null ? JSONObject.NULL : value;
	}

	private static Map<String, Object> toMap(JSONObject obj) {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, fromJSON(obj.opt(key)));
		}
		return map;
	}

	private static Object fromJSON(Object value) {
		if (value instanceof JSONObject)
			return toMap((JSONObject) value);
		if (value instanceof JSONArray)
			return toList((JSONArray) value);
		// Numbers, strings and booleans pass through as org.json produced them.
		return value == JSONObject.NULL ? null : value;
	}
}
