/*
 * Answers questions about ad display by reading other managers' state: the tab ad row depends on
 * GifManager's tab ads, and the channel value comes from TipsManager's online state.
 */
package com.norromex.show;

import android.app.Activity;

import com.norromex.show.dal.GifManager;
import com.norromex.show.dal.TipsManager;

/** What the online data says about the ads the app shows. */
public class RemoteManager {
	private static RemoteManager instance = null;

	public static RemoteManager sharedManager() {
		if (instance == null)
			instance = new RemoteManager();
		return instance;
	}

	/**
	 * Stand-in: the banner was a third-party ad network's, which is not rebuilt here; it shows
	 * nothing.
	 */
	public void showBanner1() {
	}

	/** The tab list shows its ad row when there are tab ads to show. */
	public boolean showUmengApps(Activity activity) {
		// The activity argument is not used; the answer depends only on the tab ad list being
		// non-empty.
		return GifManager.getInstance().getTabAds().size() > 0;
	}

	/** The online state that DownloadService stores. */
	public int adWallChannel() {
		return TipsManager.getInstance().getOnlineState();
	}
}
