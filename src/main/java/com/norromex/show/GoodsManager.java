/*
 * Looks up one category's story link by reading and parsing online/data.json under the app path on
 * every call.
 */
package com.norromex.show;

import java.util.Map;

/** The story links of categories, from the online data.json ("links": {engName: {introLink, introName}}). */
public class GoodsManager {
	private static GoodsManager instance = null;

	public static GoodsManager sharedManager() {
		if (instance == null)
			instance = new GoodsManager();
		return instance;
	}

	/** Null when the category has no link or there is no online data. */
	@SuppressWarnings("unchecked")
	public LinkInfo linkInfoWith(String engName) {
		try {
			Map<String, Object> data = JsonHelper.toMap(FileHelper.readFileAsString(UIApplication.mAppPath + "online/data.json"));
			// A missing file, bad JSON, absent links or an unknown engName each throw before info
			// is returned, and all end in null.
			Map<String, Object> link = (Map<String, Object>) ((Map<String, Object>) data.get("links")).get(engName);
			LinkInfo info = new LinkInfo();
			info.introLink = (String) link.get("introLink");
			info.introName = (String) link.get("introName");
			return info;
		} catch (Exception e) {
			return null;
		}
	}
}
