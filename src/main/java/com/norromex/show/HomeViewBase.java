/*
 * Gives pages one way to rebuild the tab list, skipped until the tab fragment exists and has its
 * items.
 */
package com.norromex.show;

import android.support.v4.app.FragmentActivity;

/** What the pages ask of the screen that holds the tab list. */
public abstract class HomeViewBase extends FragmentActivity {
	public TabFragmentBase mTabFragment = null;
	public boolean mGlobalGifEnabled = true;

	public void refreshTabs() {
		if (mTabFragment != null && mTabFragment.mItems != null)
			mTabFragment.refreshTabs();
	}
}
