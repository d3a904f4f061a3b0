/*
 * Tests the GIF pipeline. gif builds small solid-colour GIFs with an encoder library, GifDecoder
 * steps through their frames, and NativeDecoder writes a GIF from raw bitmap bytes that the
 * decoder reads back. GifView plays, pauses and clears frames on the main looper. shownColor
 * samples the view's current bitmap at (5,5), which lies inside every 20x10 frame.
 */
package com.norromex.libgif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.norromex.show.AppTestRunner;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class GifViewTest {
	private static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00;

	/** A GIF of one solid colour a frame, 200 ms each. */
	public static byte[] gif(int... colors) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GifEncoder encoder = new GifEncoder(out, 20, 10, 0);
		for (int color : colors) {
			// Rows by columns: 10 rows of 20 pixels, matching the 20x10 screen given to the
			// encoder.
			int[][] pixels = new int[10][20];
			for (int[] row : pixels)
				java.util.Arrays.fill(row, color & 0xffffff);
			encoder.addImage(pixels, new ImageOptions().setDelay(200, TimeUnit.MILLISECONDS));
		}
		encoder.finishEncoding();
		return out.toByteArray();
	}

	private static int shownColor(GifView view) {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(5, 5);
	}

	@Test
	public void decoderStepsThroughTheFramesAndWrapsToTheFirst() throws Exception {
		GifDecoder decoder = new GifDecoder();
		decoder.setGifImage(gif(RED, BLUE, GREEN));
		// No frame exists until the first call to next.
		assertNull(decoder.getCurrentBitmap());
		assertEquals(0, decoder.next().frameNo);
		// (19,9) is the bottom-right pixel, so the colour is checked out to the frame's edge.
		assertEquals(RED, decoder.getCurrentBitmap().getPixel(19, 9));
		GifFrame second = decoder.next();
		assertEquals(1, second.frameNo);
		// The 200 ms set on each frame comes back as that frame's delay.
		assertEquals(200, second.delay);
		assertEquals(BLUE, second.image.getPixel(0, 0));
		assertEquals(GREEN, decoder.next().image.getPixel(3, 7));
		// After the third frame, next wraps back to frame 0.
		assertEquals(0, decoder.next().frameNo);
	}

	@Test
	public void encoderKeepsTheColoursOfTheBitmapsBytes() throws Exception {
		// Six pixels laid out 3 wide by 2 high: index i sits at column i%3, row i/3, so 0xffffffff
		// at index 4 is at (1,1).
		int[] colors = { RED, 0xffffff00, BLUE, GREEN, 0xffffffff, RED };
		Bitmap frame = Bitmap.createBitmap(colors, 3, 2, Bitmap.Config.ARGB_8888);
		// Room for exactly two rows of the ARGB_8888 bitmap, using the row size the bitmap
		// reports.
		ByteBuffer buffer = ByteBuffer.allocate(frame.getRowBytes() * 2);
		frame.copyPixelsToBuffer(buffer);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "made.gif");
		NativeDecoder encoder = new NativeDecoder();
		// The returned handle must go to addFrame and then to finish before the file is read back.
		long handle = encoder.createEncoder(file.getPath(), 160, 0);
		// The whole buffer and the 3x2 frame size are passed in, and every colour must survive the
		// round trip exactly.
		encoder.addFrame(handle, buffer.array(), buffer.array().length, 3, 2);
		encoder.finish(handle);
		GifDecoder decoder = new GifDecoder();
		decoder.setGifImage(Files.readAllBytes(file.toPath()));
		Bitmap made = decoder.next().image;
		for (int i = 0; i < colors.length; i++)
			assertEquals(colors[i], made.getPixel(i % 3, i / 3));
	}

	@Test
	public void onlyGifBytesAreGifs() throws Exception {
		assertTrue(GifDecoder.isGifImage(gif(RED)));
		// Six bytes without the GIF signature, and null, are both rejected.
		assertFalse(GifDecoder.isGifImage(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, 0, 0, 0 }));
		assertFalse(GifDecoder.isGifImage(null));
		GifDecoder decoder = new GifDecoder();
		// A header with almost nothing after it is accepted by setGifImage but yields no frame.
		decoder.setGifImage(new byte[] { 'G', 'I', 'F', '8', '9', 'a', 1 });
		assertNull(decoder.next());
	}

	@Test
	public void viewPlaysTheFramesAndPauses() throws Exception {
		GifView view = new GifView(RuntimeEnvironment.getApplication());
		view.setGifImage(new ByteArrayInputStream(gif(RED, BLUE)));
		// Setting an image shows its first frame before play starts.
		assertEquals(RED, shownColor(view));
		view.playAnimation();
		// A first idle, then 200 ms (one frame's delay), moves the view from red to blue.
		ShadowLooper.idleMainLooper();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(BLUE, shownColor(view));
		// While paused, another second of main-looper time still leaves blue showing.
		view.pauseAnimation();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(BLUE, shownColor(view));
		// Null clears the image: the drawable remains but holds no bitmap.
		view.setGifImage(null);
		assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	@Test
	public void viewShowsAJpegAsAStill() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(30, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		GifView view = new GifView(RuntimeEnvironment.getApplication());
		view.setGifImage(new ByteArrayInputStream(jpeg.toByteArray()));
		view.playAnimation();
		assertEquals(30, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}
}
