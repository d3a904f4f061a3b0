/* Stand-in (see AsyncHttpClient): request parameters, as a query string or a form body. */
package com.loopj.android.http.show;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {
	/**
	 * Keeps insertion order, unlike the library's ConcurrentHashMap, whose parameter order is
	 * unspecified.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		if (key != null && value != null)
			params.put(key, value);
	}

	String toQueryString() {
		return URLEncodedUtils.format(pairs(), StandardCharsets.UTF_8);
	}

	HttpEntity getEntity() {
		return new UrlEncodedFormEntity(pairs(), StandardCharsets.UTF_8);
	}

	private List<NameValuePair> pairs() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet())
			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		return list;
	}
}
