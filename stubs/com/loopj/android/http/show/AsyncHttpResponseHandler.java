/*
 * Stand-in (see AsyncHttpClient): turns a response into a success or failure message, handled on
 * the creating thread's looper when it has one, else at once.
 */
package com.loopj.android.http.show;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

public abstract class AsyncHttpResponseHandler {
	protected static final int SUCCESS_MESSAGE = 0;
	protected static final int FAILURE_MESSAGE = 1;

	private final Handler handler;

	public AsyncHttpResponseHandler() {
		handler = Looper.myLooper() == null ? null : new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AsyncHttpResponseHandler.this.handleMessage(msg);
			}
		};
	}

	protected abstract void handleSuccessMessage(byte[] body);

	protected abstract void handleFailureMessage(Throwable error, byte[] body);

	void sendResponseMessage(HttpResponse response) {
		StatusLine status = response.getStatusLine();
		byte[] body = null;
		try {
			if (response.getEntity() != null)
				body = EntityUtils.toByteArray(response.getEntity());
		} catch (IOException e) {
			sendFailureMessage(e, null);
			return;
		}
		if (status.getStatusCode() >= 300) {
			sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), body);
		} else {
			// Only success and failure messages are delivered; loopj's handler also delivers start
			// and finish messages around them.
			sendMessage(Message.obtain(handler, SUCCESS_MESSAGE, body));
		}
	}

	void sendFailureMessage(Throwable error, byte[] body) {
		sendMessage(Message.obtain(handler, FAILURE_MESSAGE, new Object[] { error, body }));
	}

	protected void sendMessage(Message msg) {
		if (handler == null)
			handleMessage(msg);
		else
			handler.sendMessage(msg);
	}

	protected void handleMessage(Message msg) {
		if (msg.what == SUCCESS_MESSAGE) {
			handleSuccessMessage((byte[]) msg.obj);
		} else {
			Object[] failure = (Object[]) msg.obj;
			handleFailureMessage((Throwable) failure[0], (byte[]) failure[1]);
		}
	}
}
