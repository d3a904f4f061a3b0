/*
 * Parses the whole GIF once in setGifImage through one read cursor, pos. decode walks the blocks:
 * a control extension sets disposal, delay and transparency for the next image. Each image is
 * LZW-decoded, drawn onto one shared canvas and turned into a full-size GifFrame, which next()
 * then cycles through.
 */
package com.norromex.libgif;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes every frame of a GIF (LZW, local and global colour tables, transparency, interlacing
 * and disposal) into full-size bitmaps. next() steps through them and wraps to frame 0.
 */
public class GifDecoder {
	private static final int MAX_CODES = 4096;

	private byte[] data;
	private int pos;
	private int width, height;
	private final List<GifFrame> frames = new ArrayList<GifFrame>();
	/**
	 * Stays -1 until the first next(), which moves it to 0. With three frames it then goes 0, 1,
	 * 2, 0.
	 */
	private int current = -1;

	public static boolean isGifImage(byte[] data) {
		return data != null && data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8';
	}

	public void setGifImage(byte[] gif) {
		frames.clear();
		current = -1;
		data = gif;
		pos = 0;
		if (!isGifImage(gif))
			return;
		try {
			decode();
		} catch (RuntimeException e) {
			// a truncated or broken file keeps the frames read so far
		}
	}

	public GifFrame next() {
		if (frames.isEmpty())
			return null;
		current = (current + 1) % frames.size();
		return frames.get(current);
	}

	public Bitmap getCurrentBitmap() {
		return current < 0 || frames.isEmpty() ? null : frames.get(current).image;
	}

	private int u8() {
		return data[pos++] & 0xff;
	}

	private int u16() {
		// Little-endian: bytes 0x0A then 0x01 give 266.
		return u8() | (u8() << 8);
	}

	private int[] colorTable(int size) {
		int[] table = new int[size];
		for (int i = 0; i < size; i++)
			table[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
		return table;
	}

	private byte[] subBlocks() {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int size;
		// A length byte precedes each sub-block, and a zero length ends the run.
		while ((size = u8()) > 0) {
			out.write(data, pos, size);
			pos += size;
		}
		return out.toByteArray();
	}

	private void decode() {
		pos = 6;
		width = u16();
		height = u16();
		int packed = u8();
		u8(); // background colour index
		u8(); // pixel aspect ratio
		// Table size is 2 << n for the low three bits n, so n = 2 gives 8 colours.
		int[] globalTable = (packed & 0x80) != 0 ? colorTable(2 << (packed & 7)) : null;
		// The canvas carries over between images, so a partial image draws over what earlier
		// frames left.
		int[] canvas = new int[width * height];
		int delay = 0, disposal = 0, transparent = -1;
		while (pos < data.length) {
			int block = u8();
			if (block == 0x21) {
				int label = u8();
				if (label == 0xf9) {
					u8();
					int flags = u8();
					disposal = (flags >> 2) & 7;
					// Stored in hundredths of a second, so 5 becomes 50 ms; a zero delay plays as
					// 100 ms below.
					delay = u16() * 10;
					int index = u8();
					transparent = (flags & 1) != 0 ? index : -1;
					u8();
				} else {
					subBlocks();
				}
			} else if (block == 0x2c) {
				int left = u16(), top = u16(), w = u16(), h = u16();
				int flags = u8();
				int[] table = (flags & 0x80) != 0 ? colorTable(2 << (flags & 7)) : globalTable;
				boolean interlaced = (flags & 0x40) != 0;
				int minCodeSize = u8();
				byte[] pixels = lzw(subBlocks(), minCodeSize, w * h);
				// Disposal 3 restores the canvas as it was before this image, so it is saved
				// before drawing.
				int[] previous = disposal == 3 ? canvas.clone() : null;
				for (int row = 0; row < h; row++) {
					int y = top + (interlaced ? interlacedRow(row, h) : row);
					if (y >= height)
						continue;
					for (int col = 0; col < w; col++) {
						int x = left + col;
						int index = pixels[row * w + col] & 0xff;
						// Transparent, off-screen or out-of-table pixels keep the canvas value,
						// and with no table nothing is drawn.
						if (x < width && index != transparent && table != null && index < table.length)
							canvas[y * width + x] = table[index];
					}
				}
				frames.add(new GifFrame(frames.size(), Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888),
						delay > 0 ? delay : 100));
				if (disposal == 2) {
					for (int y = top; y < Math.min(top + h, height); y++)
						for (int x = left; x < Math.min(left + w, width); x++)
							canvas[y * width + x] = 0;
				} else if (previous != null) {
					canvas = previous;
				}
				// Control values apply only to the image right after them.
				delay = 0;
				disposal = 0;
				transparent = -1;
			} else {
				break;
			}
		}
	}

	/** Maps the n-th stored row of an interlaced image to its row on screen. */
	private static int interlacedRow(int n, int h) {
		int[] starts = { 0, 4, 2, 1 };
		int[] steps = { 8, 8, 4, 2 };
		for (int pass = 0; pass < 4; pass++) {
			// Ceiling division counts the pass's rows. For h = 10 the passes hold 2, 1, 2 and 5
			// rows, so n = 3 maps to row 2.
			int rows = (h - starts[pass] + steps[pass] - 1) / steps[pass];
			if (n < rows)
				return starts[pass] + n * steps[pass];
			n -= rows;
		}
		return 0;
	}

	private static byte[] lzw(byte[] block, int minCodeSize, int count) {
		byte[] out = new byte[count];
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		// With minCodeSize 2: clear is 4, end is 5, new codes start at 6, and codes begin 3 bits
		// wide.
		int clear = 1 << minCodeSize, end = clear + 1;
		for (int i = 0; i < clear; i++)
			suffix[i] = (byte) i;
		int codeSize = minCodeSize + 1, next = clear + 2, old = -1, first = 0;
		int bits = 0, datum = 0, op = 0;
		for (int b = 0; b < block.length && op < count; b++) {
			datum |= (block[b] & 0xff) << bits;
			bits += 8;
			while (bits >= codeSize && op < count) {
				int code = datum & ((1 << codeSize) - 1);
				datum >>>= codeSize;
				bits -= codeSize;
				if (code == clear) {
					codeSize = minCodeSize + 1;
					next = clear + 2;
					old = -1;
					continue;
				}
				if (code == end)
					return out;
				if (old == -1) {
					out[op++] = suffix[code];
					old = first = code;
					continue;
				}
				int in = code, sp = 0;
				// A code not yet defined means the previous string plus that string's own first
				// byte.
				if (code >= next) {
					stack[sp++] = (byte) first;
					code = old;
				}
				while (code >= clear) {
					stack[sp++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xff;
				stack[sp++] = (byte) first;
				if (next < MAX_CODES) {
					prefix[next] = (short) old;
					suffix[next] = (byte) first;
					next++;
					// Codes grow a bit wider each time the table fills the current width, up to 12
					// bits. At 4096 entries the table stops growing until a clear code.
					if (next == (1 << codeSize) && codeSize < 12)
						codeSize++;
				}
				old = in;
				while (sp > 0 && op < count)
					out[op++] = stack[--sp];
			}
		}
		return out;
	}
}
