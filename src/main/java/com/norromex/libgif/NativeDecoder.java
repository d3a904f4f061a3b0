/*
 * Turns raw pixel frames into a GIF file through handles. createEncoder opens the file and returns
 * a handle. addFrame converts each frame to ARGB ints and passes it to gifencoder, and finish
 * writes the end and closes the file. For one handle the calls must come in that order, and a
 * static map ties handles to their open encoders.
 */
package com.norromex.libgif;

import android.graphics.Bitmap;
import android.os.Build;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The GIF encoder of the maker: frames of a bitmap's pixel bytes go into a GIF file. The
 * encoding is gifencoder's. isArmV7 tells whether the device can run the face-sticker library.
 */
public class NativeDecoder {
	private static final Map<Long, Encoder> encoders = new HashMap<Long, Encoder>();
	/**
	 * Handles count up from 1, so 0 is free to mean failure.
	 */
	private static long lastHandle = 0;

	private static class Encoder {
		OutputStream out;
		GifEncoder gif;
		int delay;
		int loop;
	}

	public static int isArmV7() {
		return Arrays.asList(Build.SUPPORTED_ABIS).contains("armeabi-v7a") ? 1 : 0;
	}

	/** A handle for addFrame and finish, or 0 when the file can't be written. */
	public long createEncoder(String path, int delayMillis, int loopCount) {
		Encoder encoder = new Encoder();
		try {
			encoder.out = new BufferedOutputStream(new FileOutputStream(path));
		} catch (IOException e) {
			return 0;
		}
		encoder.delay = delayMillis;
		encoder.loop = loopCount;
		synchronized (encoders) {
			encoders.put(++lastHandle, encoder);
			return lastHandle;
		}
	}

	public void addFrame(long handle, byte[] rgba, int length, int width, int height) throws IOException {
		Encoder encoder;
		synchronized (encoders) {
			encoder = encoders.get(handle);
		}
		// An unknown or finished handle drops the frame silently.
		if (encoder == null)
			return;
		// the bytes are in the bitmap's own order, so a bitmap reads them back
		Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// length must cover width * height * 4 bytes, four per ARGB_8888 pixel.
		frame.copyPixelsFromBuffer(ByteBuffer.wrap(rgba, 0, length));
		int[] rgb = new int[width * height];
		frame.getPixels(rgb, 0, width, 0, 0, width, height);
		frame.recycle();
		// The GifEncoder is made on the first frame, taking that frame's width and height, since
		// the size only arrives with the frames.
		if (encoder.gif == null)
			encoder.gif = new GifEncoder(encoder.out, width, height, encoder.loop);
		encoder.gif.addImage(rgb, width, new ImageOptions().setDelay(encoder.delay, TimeUnit.MILLISECONDS));
	}

	public void finish(long handle) {
		Encoder encoder;
		synchronized (encoders) {
			encoder = encoders.remove(handle);
		}
		if (encoder == null)
			return;
		try {
			// With no frame added, only the stream is closed; close errors are ignored.
			if (encoder.gif != null)
				encoder.gif.finishEncoding();
			encoder.out.close();
		} catch (IOException e) {
		}
	}
}
