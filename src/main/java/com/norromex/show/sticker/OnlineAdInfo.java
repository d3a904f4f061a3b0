/*
 * Parses one ad entry from a map built from JSON.
 */
package com.norromex.show.sticker;

import java.util.Map;

/** An app advertised in the text maker's online list (text/online.json "ads_android"). */
public class OnlineAdInfo {
	public String appName;
	public String appLink;
	public String iconURL;

	/** Null without a link. */
	public static OnlineAdInfo adInfoWithDic(Map<String, ?> dic) {
		// appName and iconURL are cast without a type check; a missing one leaves its field null.
		if (!(dic.get("appLink") instanceof String))
			return null;
		OnlineAdInfo info = new OnlineAdInfo();
		info.appLink = (String) dic.get("appLink");
		info.appName = (String) dic.get("appName");
		info.iconURL = (String) dic.get("iconURL");
		return info;
	}
}
