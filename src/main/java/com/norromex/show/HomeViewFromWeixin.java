/*
 * Adds one flag that lets a single trip to another activity pass without closing the screen.
 */
package com.norromex.show;

/**
 * WeChat's entry (the manifest's .wxapi.WXEntryActivity): the screen answers WeChat's request.
 * Left without an answer it closes, back to WeChat, unless an activity that will answer is pending.
 */
public class HomeViewFromWeixin extends HomeView {
	private boolean mPendingActivity = false;

	public void setPendingActivity() {
		mPendingActivity = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing here means setPendingActivity must be called again before each activity started
		// from this screen.
		mPendingActivity = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!mPendingActivity)
			finish();
	}
}
