/*
 * A LinearLayout that only forwards its context and attributes to the platform constructor.
 */
package com.norromex.libview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The name label container of a grid cell. */
public class AspectKeptLinearLayout extends LinearLayout {
	public AspectKeptLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
