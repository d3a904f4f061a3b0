/*
 * Stand-in for the app's own copy of an HTTP library (com.loopj.android.http.show), of which only
 * BinarySyncHttpClient is in the project: the members that it calls. The HTTP work is
 * httpclient's, through a client that honours the JVM's proxy settings.
 */
package com.loopj.android.http.show;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class AsyncHttpClient {
	private static final ExecutorService threadPool = Executors.newCachedThreadPool();
	private final DefaultHttpClient httpClient = new SystemDefaultHttpClient();
	private final HttpContext httpContext = new BasicHttpContext();

	public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		sendRequest(httpClient, httpContext, new HttpGet(getUrlWithQueryString(url, params)), null, responseHandler, null);
	}

	public void put(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		sendRequest(httpClient, httpContext, withEntity(new HttpPut(url), params), null, responseHandler, null);
	}

	public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		sendRequest(httpClient, httpContext, withEntity(new HttpPost(url), params), null, responseHandler, null);
	}

	public void delete(String url, AsyncHttpResponseHandler responseHandler) {
		sendRequest(httpClient, httpContext, new HttpDelete(url), null, responseHandler, null);
	}

	protected void sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
			String contentType, AsyncHttpResponseHandler responseHandler, Context context) {
		if (contentType != null) {
			uriRequest.addHeader("Content-Type", contentType);
		}
		// The Context argument is ignored, so requests are not tracked for cancelRequests the way
		// loopj's client tracks them.
		threadPool.submit(new AsyncHttpRequest(client, httpContext, uriRequest, responseHandler));
	}

	public static String getUrlWithQueryString(String url, RequestParams params) {
		if (params == null)
			return url;
		return url + (url.contains("?") ? "&" : "?") + params.toQueryString();
	}

	private static HttpUriRequest withEntity(HttpEntityEnclosingRequestBase request, RequestParams params) {
		if (params != null)
			request.setEntity(params.getEntity());
		return request;
	}
}
