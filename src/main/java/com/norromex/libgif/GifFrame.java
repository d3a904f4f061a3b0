/*
 * Holds one frame from GifDecoder; frameNo is its position in decoding order, counted from 0.
 */
package com.norromex.libgif;

import android.graphics.Bitmap;

/** One decoded frame of a GIF: its number, its full image and its delay in milliseconds. */
public class GifFrame {
	public int frameNo;
	public Bitmap image;
	public int delay;

	public GifFrame(int frameNo, Bitmap image, int delay) {
		this.frameNo = frameNo;
		this.image = image;
		this.delay = delay;
	}
}
