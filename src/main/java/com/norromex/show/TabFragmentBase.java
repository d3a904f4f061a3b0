/*
 * Keeps the tab list's data and current tab for the subclasses that draw it. refreshTabs rebuilds
 * mItems and reselects a tab. switchTab records a tab, saves its tag in shared preferences, and
 * notifies mObserver; subclasses only move the focus, through setFocusIndex. The "more" and ad
 * tags map to positions after the last category row.
 */
package com.norromex.show;

import android.support.v4.app.Fragment;

import com.norromex.show.dal.GifCategory;
import com.norromex.show.dal.GifManager;

import java.util.List;

/**
 * The tab list's state: its categories, the current tab (restored from "KEY_FOCUS_CATEGORY") and
 * the HomeView that shows each tab's page.
 */
public abstract class TabFragmentBase extends Fragment {
	public static final String TAG_RECENT = "TAG_RECENT";
	public static final String TAG_STICKER = "TAG_STICKER";
	public static final String TAG_MORE = "TAG_MORE";
	public static final String TAG_AD = "TAG_AD";
	private static final String KEY_FOCUS_CATEGORY = "KEY_FOCUS_CATEGORY";

	/**
	 * Null until a subclass assigns a list; refreshTabs clears and refills it in place.
	 */
	protected List<GifCategory> mItems = null;
	protected String mCurTag = "";
	protected boolean mShowUmengApps = false;
	public String categoryName = null;
	protected HomeView mObserver = null;
	/**
	 * The tag last passed to switchTab. refreshTabs compares against it, so an unchanged tab only
	 * moves the focus and does not notify again.
	 */
	private String mShownTag = null;

	protected void restoreLastTab() {
		mCurTag = UIApplication.getSharedPreferences().getString(KEY_FOCUS_CATEGORY, "");
	}

	protected abstract void setFocusIndex(int i);

	/**
	 * Rebuilds the tabs: recent while it has entries, the shown local categories, the sticker row.
	 * A current tab that is gone falls back to the first. Returns the current tab's index.
	 */
	public int refreshTabs() {
		mItems.clear();
		if (DownloadFragment.mLatest != null && DownloadFragment.mLatest.size() > 0) {
			GifCategory recent = new GifCategory();
			recent.type = GifCategory.CategotyType.RECENT;
			recent.engName = TAG_RECENT;
			recent.chName = "收藏";
			mItems.add(recent);
		}
		mItems.addAll(GifManager.getInstance().getLocalCategory(false, false));
		GifCategory sticker = new GifCategory();
		sticker.type = GifCategory.CategotyType.STICKER;
		sticker.engName = TAG_STICKER;
		sticker.chName = "制作";
		mItems.add(sticker);

		// For example, a saved tag for a category that has since been removed gives -1, so the
		// first row becomes current; that is the recent row when it is present.
		int index = indexOf(mCurTag);
		if (index < 0) {
			// The sticker row is always added, so mItems holds at least one item here.
			mCurTag = mItems.get(0).engName;
			index = 0;
		}
		if (mCurTag.equals(mShownTag))
			setFocusIndex(index);
		else
			switchTab(mCurTag);
		return index;
	}

	public void switchTab(String tag) {
		mCurTag = tag;
		mShownTag = tag;
		UIApplication.getSharedPreferences().edit().putString(KEY_FOCUS_CATEGORY, tag).commit();
		int index = indexOf(tag);
		// The "more" and ad rows have indexes past mItems, so onTabSwitched receives a null
		// category for them.
		GifCategory cate = index >= 0 && index < mItems.size() ? mItems.get(index) : null;
		categoryName = cate != null ? cate.chName : null;
		setFocusIndex(index);
		if (mObserver != null)
			mObserver.onTabSwitched(tag, cate);
	}

	/** The row of a tag: a category's, then "more", then the ad row. */
	private int indexOf(String tag) {
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).engName.equals(tag))
				return i;
		}
		if (TAG_MORE.equals(tag))
			return mItems.size();
		// The ad row counts only while mShowUmengApps is set; otherwise its tag maps to -1.
		if (TAG_AD.equals(tag) && mShowUmengApps)
			return mItems.size() + 1;
		return -1;
	}
}
