/*
 * Stand-in for LeanCloud's AVObject (com.avos.avoscloud), which the app can't reach here: one row
 * of a table that AVQuery reads from the data file tables.json beside it.
 */
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;

public class AVObject {
	final Map<String, Object> fields = new HashMap<String, Object>();

	public String getString(String key) {
		Object value = fields.get(key);
		return value == null ? null : value.toString();
	}
}
