package com.norromex.show.search;

import java.util.Map;

/** A page of categories.json: its name and link. */
public class PageInfo {
	public String strName = null;
	public String strURL = null;

	public PageInfo(Map<String, ?> dic) {
		if (dic.get("name") instanceof String)
			strName = (String) dic.get("name");
		if (dic.get("url") instanceof String)
			strURL = (String) dic.get("url");
	}
}
