/*
 * A ListView that scrolls to a given row when asked.
 */
package com.norromex.libview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The tab list: the focused row is scrolled into view. */
public class CustomListView extends ListView {
	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFocusIndex(int index) {
		// Negative indexes and rows already on screen are left alone.
		if (index >= 0 && (index < getFirstVisiblePosition() || index > getLastVisiblePosition()))
			setSelection(index);
	}
}
