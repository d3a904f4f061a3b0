/*
 * Reads the "name" entry from a parsed map; a missing or non-string value leaves strName null.
 */
package com.norromex.show.search;

import java.util.Map;

/** A page of categories.json: its name. */
public class PageInfo {
	public String strName = null;

	public PageInfo(Map<String, ?> dic) {
		if (dic.get("name") instanceof String)
			strName = (String) dic.get("name");
	}
}
