/* Stand-in (see AsyncHttpClient): runs one request and hands its response to the handler. */
package com.loopj.android.http.show;

import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

class AsyncHttpRequest implements Runnable {
	private final AbstractHttpClient client;
	private final HttpContext context;
	private final HttpUriRequest request;
	private final AsyncHttpResponseHandler responseHandler;

	public AsyncHttpRequest(AbstractHttpClient client, HttpContext context, HttpUriRequest request,
			AsyncHttpResponseHandler responseHandler) {
		this.client = client;
		this.context = context;
		this.request = request;
		this.responseHandler = responseHandler;
	}

	@Override
	public void run() {
		try {
			// Runs the request once, with no retry on IOException and no start or finish messages,
			// unlike loopj's request.
			responseHandler.sendResponseMessage(client.execute(request, context));
		} catch (IOException e) {
			responseHandler.sendFailureMessage(e, null);
		}
	}
}
