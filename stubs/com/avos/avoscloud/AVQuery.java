/*
 * Stand-in for LeanCloud's AVQuery (see AVObject): find() filters the rows of the table named after
 * the row class (e.g. Log_state) in the data file tables.json, or in the file that the system
 * property avoscloud.tables names.
 */
package com.avos.avoscloud;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AVQuery<T extends AVObject> {
	private final Class<T> clazz;
	private final Map<String, Object> conditions = new LinkedHashMap<String, Object>();

	private AVQuery(Class<T> clazz) {
		this.clazz = clazz;
	}

	public static <T extends AVObject> AVQuery<T> getQuery(Class<T> clazz) {
		return new AVQuery<T>(clazz);
	}

	public AVQuery<T> whereEqualTo(String key, Object value) {
		conditions.put(key, value);
		return this;
	}

	/**
	 * Rows come from a local JSON file instead of LeanCloud's servers, and a missing table gives
	 * an AVException carrying only a message.
	 */
	public List<T> find() throws AVException {
		List<T> result = new ArrayList<T>();
		try {
			JSONArray rows = readTables().optJSONArray(clazz.getSimpleName());
			if (rows == null)
				throw new AVException("Class or object doesn't exists.");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				if (matches(row)) {
					T object = clazz.newInstance();
					Iterator<String> keys = row.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						object.fields.put(key, row.get(key));
					}
					result.add(object);
				}
			}
		} catch (AVException e) {
			throw e;
		} catch (Exception e) {
			throw new AVException(e.toString());
		}
		return result;
	}

	private boolean matches(JSONObject row) {
		for (Map.Entry<String, Object> condition : conditions.entrySet()) {
			Object value = row.opt(condition.getKey());
			// Values are compared by their string forms, so 1 and "1" match here.
			if (value == null || !String.valueOf(value).equals(String.valueOf(condition.getValue())))
				return false;
		}
		return true;
	}

	private static JSONObject readTables() throws Exception {
		String path = System.getProperty("avoscloud.tables");
		InputStream in = path != null ? new FileInputStream(path) : AVQuery.class.getResourceAsStream("tables.json");
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			in.close();
		}
	}
}
