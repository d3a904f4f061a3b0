/*
 * Wraps the async client so that each get, put, post and delete runs on the calling thread and
 * returns the body bytes directly. sendRequest runs the request inline instead of queueing it. The
 * shared responseHandler then handles its messages at once, so onSuccess or onFailure has stored
 * the bytes in result before the public method reads it. result and responseCode are instance
 * fields shared by all calls, so they always describe the latest request on this client.
 */
package com.loopj.android.http.show;

import android.content.Context;
import android.os.Message;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public abstract class BinarySyncHttpClient extends AsyncHttpClient {
	private byte[] result = null;
	private int responseCode;

	public int getResponseCode() {
		return this.responseCode;
	}

	/**
	 * Shared by every byte-returning method below; its callbacks write into the enclosing
	 * instance's result and responseCode fields.
	 */
	BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler() {
		@Override
		void sendResponseMessage(final HttpResponse response) {
			// Records the status before passing the response to the superclass handling, so
			// getResponseCode matches the response whose body lands in result.
			responseCode = response.getStatusLine().getStatusCode();
			super.sendResponseMessage(response);
		}
		
		@Override
		protected void sendMessage(Message msg) {
			// Handling the message immediately, rather than queueing it, is what lets the
			// callbacks run before the public method returns; any error thrown while handling is
			// dropped.
			try {
				handleMessage(msg);
			} catch (Throwable t) {

			}
		}

		@Override
		public void onSuccess(byte[] binaryData) {
			result = binaryData;
		}

		@Override
		public void onFailure(Throwable error, byte[] binaryData){
			// A failed request makes the public methods return null even if error bytes were
			// received.
			result = null;
		}
	};

	@Override
	protected void sendRequest(DefaultHttpClient client,
			HttpContext httpContext, HttpUriRequest uriRequest,
			String contentType, AsyncHttpResponseHandler responseHandler,
			Context context) {
		if (contentType != null) {
			uriRequest.addHeader("Content-Type", contentType);
		}
		// run synchronously on the calling thread
		new AsyncHttpRequest(client, httpContext, uriRequest, responseHandler)
				.run();
	}

	/**
	 * Passes the caller's own handler, so the bytes go to that handler and are not captured in
	 * result.
	 */
	public void delete(String url, final RequestParams queryParams,
			final AsyncHttpResponseHandler responseHandler) {
		delete(getUrlWithQueryString(url, queryParams), responseHandler);
	}


	/**
	 * Relies on sendRequest running the request to completion on this thread, so result already
	 * holds the body, or null after failure, when it is read.
	 */
	public byte[] get(String url, RequestParams params) {
		get(url, params, responseHandler);
		return result;
	}

	public byte[] get(String url) {
		get(url, null, responseHandler);
		return result;
	}

	public byte[] put(String url, RequestParams params) {
		put(url, params, responseHandler);
		return result;
	}

	public byte[] put(String url) {
		put(url, null, responseHandler);
		return result;
	}

	public byte[] post(String url, RequestParams params) {
		post(url, params, responseHandler);
		return result;
	}

	public byte[] post(String url) {
		post(url, null, responseHandler);
		return result;
	}

	public byte[] delete(String url, RequestParams params) {
		delete(url, params, responseHandler);
		return result;
	}

	public byte[] delete(String url) {
		delete(url, null, responseHandler);
		return result;
	}

	abstract public String onRequestFailed(Throwable paramThrowable,
			String paramString);
}
