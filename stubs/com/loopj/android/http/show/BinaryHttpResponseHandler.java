/* Stand-in (see AsyncHttpClient): a response handler that hands on the body as bytes. */
package com.loopj.android.http.show;

public class BinaryHttpResponseHandler extends AsyncHttpResponseHandler {
	public void onSuccess(byte[] binaryData) {
	}

	public void onFailure(Throwable error, byte[] binaryData) {
	}

	/**
	 * Unlike the library's handler, no content-type check happens here.
	 */
	@Override
	protected void handleSuccessMessage(byte[] body) {
		onSuccess(body);
	}

	@Override
	protected void handleFailureMessage(Throwable error, byte[] body) {
		onFailure(error, body);
	}
}
