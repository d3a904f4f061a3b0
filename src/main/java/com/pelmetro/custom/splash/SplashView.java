/*
 * Wraps a full-screen dialog with no title bar, whose only content is the splash item's image,
 * cropped to fill the screen.
 */
package com.pelmetro.custom.splash;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

/** The splash image over the whole screen until it is dismissed. */
public class SplashView {
	private final Dialog dialog;

	public SplashView(Context context, SplashItem item) {
		dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		item.loadImage(image, SplashCacheType.SPLASH);
		dialog.setContentView(image);
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		// Dismissing only while the dialog shows makes repeated calls harmless.
		if (dialog.isShowing())
			dialog.dismiss();
	}
}
