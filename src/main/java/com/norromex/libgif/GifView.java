/*
 * Reads a stream into bytes and either plays them as a GIF on the main thread or decodes them once
 * as a still bitmap. nextFrame shows a frame and, while playing, schedules itself after that
 * frame's delay. playAnimation and pauseAnimation start and stop that loop.
 */
package com.norromex.libgif;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norromex.show.FileHelper;

import java.io.IOException;
import java.io.InputStream;

/** Plays a GIF frame by frame; any other image (a JPEG) shows as a still. */
public class GifView extends ImageView {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final GifDecoder decoder = new GifDecoder();
	private boolean playing = false;
	private boolean animated = false;
	/**
	 * Delay of the frame on screen, so playAnimation resumes after the right wait.
	 */
	private int shownDelay = 0;

	private final Runnable nextFrame = new Runnable() {
		@Override
		public void run() {
			GifFrame frame = decoder.next();
			if (frame == null)
				return;
			setImageBitmap(frame.image);
			shownDelay = frame.delay;
			if (playing)
				handler.postDelayed(this, frame.delay);
		}
	};

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** A null stream clears the view. */
	public void setGifImage(InputStream in) {
		// Drops any queued step first so it doesn't advance the new image early.
		handler.removeCallbacks(nextFrame);
		animated = false;
		if (in == null) {
			decoder.setGifImage(null);
			setImageBitmap(null);
			return;
		}
		byte[] bytes;
		try {
			bytes = FileHelper.readStream(in);
		} catch (IOException e) {
			// An unreadable stream becomes empty bytes, which fail isGifImage and take the
			// still-image path.
			bytes = new byte[0];
		}
		if (GifDecoder.isGifImage(bytes)) {
			decoder.setGifImage(bytes);
			animated = true;
			// Shows frame 0 at once; it keeps moving only while playing is set.
			nextFrame.run();
		} else {
			decoder.setGifImage(null);
			setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
		}
	}

	public void playAnimation() {
		playing = true;
		handler.removeCallbacks(nextFrame);
		if (animated)
			handler.postDelayed(nextFrame, shownDelay);
	}

	public void pauseAnimation() {
		playing = false;
		handler.removeCallbacks(nextFrame);
	}
}
