/*
 * Decodes an image file and scales it, keeping its aspect ratio, to fit a square.
 */
package com.norromex.libgif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {
	/** The image at path scaled to fit size by size, or null when it can't be read. */
	public static Bitmap scaleImage(String path, int size) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null)
			return null;
		// Example: 400 by 200 with size 100 gives scale 0.25 and 100 by 50, and max(1) keeps a
		// thin side from rounding to zero pixels.
		float scale = Math.min((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}
}
