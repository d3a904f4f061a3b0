/*
 * Describes a text-on-GIF sticker template built from a parsed map: its identifiers, URLs and a
 * list of TextGifDrawInfo text placements. The user's text list is read from and saved to a JSON
 * file under strStoragePath. makeFor renders a new GIF by decoding the template's frames, drawing
 * one rendered text bitmap per placement over them, and encoding the result to a cache file named
 * after the list's hash code. The isMaking flag limits an instance to one render at a time, and
 * the cache lookups return null while it is set. Every file path is strStoragePath + strID + a
 * suffix, so both should be set before those methods run.
 */
package com.norromex.show.sticker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;

import com.tencent.mm.opensdk.utils.Log;
import com.norromex.libgif.GifDecoder;
import com.norromex.libgif.GifFrame;
import com.norromex.libgif.NativeDecoder;
import com.norromex.show.FileHelper;
import com.norromex.show.JsonHelper;
import com.norromex.show.NotificationCenter;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class TextGifInfo {
	/**
	 * Notification name posted after makeFor has finished writing a GIF.
	 */
	static public String OnlineTextGifUpdated = "OnlineTextGifUpdated";
	public String strID;
	public String strDefaultInput;
	public String strThumbURL;
	public String strGifURL;
	public String strInput;
	public ArrayList<TextGifDrawInfo> drawInfos;
	public String strStoragePath;
	public boolean isMaking;

	private boolean arrayLoaded;
	public ArrayList<String> _textArray;

	/**
	 * Each optional string key is copied only when present; a value that is not a String throws
	 * ClassCastException. "texts" must be a List, and only its Map entries become draw infos while
	 * other entries are skipped, so drawInfos is empty, not null, when the key is missing.
	 */
	public TextGifInfo(Map<String, ?> dic) {
		if (dic.containsKey("thumb")) {
			this.strThumbURL = (String) dic.get("thumb");
		}

		if (dic.containsKey("gif")) {
			this.strGifURL = (String) dic.get("gif");
		}

		if (dic.containsKey("id")) {
			this.strID = (String) dic.get("id");
		}

		if (dic.containsKey("default_input")) {
			this.strDefaultInput = (String) dic.get("default_input");
		}

		this.arrayLoaded = false;
		this.drawInfos = new ArrayList();

		if ((!dic.containsKey("texts")) || (!(dic.get("texts") instanceof List))) {
			return;
		}
		List arr = (List) dic.get("texts");
		for (int i = 0; i < arr.size(); ++i) {
			Object v = arr.get(i);
			if (v instanceof Map) {
				Map info = (Map) v;
				TextGifDrawInfo drawInfo = new TextGifDrawInfo(info);
				this.drawInfos.add(drawInfo);
			}
		}
	}

	/**
	 * Returns the template's source GIF bytes from the cached "<id>_orig.gif" when it exists,
	 * otherwise downloads strGifURL to that path first; null when the download fails. This does
	 * network I/O, so makeFor calls it only from its background task.
	 */
	private byte[] gifData() {
		String strPath = this.strStoragePath + this.strID + "_orig.gif";
		File file = new File(strPath);
		if (file.exists()) {
			return FileHelper.getBytesFromFile(file);
		}
		if (FileHelper.download(this.strGifURL, strPath)) {
			return FileHelper.getBytesFromFile(new File(strPath));
		}
		return null;
	}

	/**
	 * Loads the list once per instance: after the first call, arrayLoaded returns the same list,
	 * even if it is null. A file with content is parsed as JSON, and if parsing yields null,
	 * _textArray stays null; a missing or empty file gives a list holding just strDefaultInput, or
	 * an empty list.
	 */
	public ArrayList<String> textArray() {
		if (this.arrayLoaded) {
			return this._textArray;
		}
		// A list already set through setTextArray is kept without reading the file.
		if (this._textArray == null) {
			String strPath = strStoragePath + strID + "_name.txt";
			String str = null;
			try {
				// Read errors are swallowed, leaving str null so the default list is built.
				if (FileHelper.fileExistAt(strPath))
					str = FileHelper.readFileAsString(strPath);
			} catch (Throwable throwable) {
			}
			if ((str != null) && (str.length() != 0)) {
				List arr = JsonHelper.toList(str);
				if (arr != null) {
					this._textArray = new ArrayList<String>();
					this._textArray.addAll(arr);
				}
			} else {
				this._textArray = new ArrayList<String>();
				if (this.strDefaultInput != null) {
					this._textArray.add(this.strDefaultInput);
				}
			}
		}
		this.arrayLoaded = true;
		return this._textArray;
	}

	/**
	 * Replaces the in-memory list and saves it as JSON to "<id>_name.txt". A null list is kept in
	 * memory but not written, and write errors are ignored, so the file may then still hold the
	 * previous list.
	 */
	public void setTextArray(ArrayList<String> arr) {
		this._textArray = arr;
		if (this._textArray != null) {
			String strPath = strStoragePath + strID + "_name.txt";
			try {
				String str = JsonHelper.toJSON(arr).toString();
				FileHelper.writeFileAsString(strPath, str);
			} catch (Throwable throwable) {
			}
		}
	}

	/**
	 * Returns the cached GIF path for this text list, or null while a render is running or when no
	 * file exists. Lists with equal contents in the same order share a hash code and so a file;
	 * ["a","b"] and ["b","a"] generally do not.
	 */
	public String exitGifPath(ArrayList<String> stringArray) {
		if (this.isMaking)
			return null;
		// generated GIFs are cached per text list, keyed by its hash code
		String strPath = this.strStoragePath + this.strID + "_"
				+ stringArray.hashCode() + ".gif";
		File file = new File(strPath);
		if (file.exists())
			return strPath;
		return null;
	}

	/**
	 * Same lookup as exitGifPath, but returns the file's bytes instead of its path.
	 */
	public byte[] existGifData(ArrayList<String> stringArray) {
		if (this.isMaking) {
			return null;
		}
		String strPath = this.strStoragePath + this.strID + "_"
				+ stringArray.hashCode() + ".gif";
		File file = new File(strPath);
		if (file.exists()) {
			return FileHelper.getBytesFromFile(file);
		}
		return null;
	}

	/**
	 * Returns the cached bytes at once when the GIF for this list exists; otherwise it starts a
	 * background render and returns null, and callers pick up the result through existGifData
	 * after OnlineTextGifUpdated. A null list maps to the "_0.gif" name, so it can still hit a
	 * cache file but never starts a render; an empty list is refused the same way.
	 */
	public byte[] makeFor(final ArrayList<String> stringArray) {
		final String strPath = this.strStoragePath + this.strID + "_"
				+ (stringArray == null ? 0 : stringArray.hashCode()) + ".gif";
		File file = new File(strPath);
		if (file.exists()) {
			return FileHelper.getBytesFromFile(file);
		}

		if ((stringArray == null) || (stringArray.size() == 0))
			return null;
		if (this.isMaking)
			return null;
		// Set before the task starts so that a second call and the cache lookups see the render in
		// progress; each failure path in doInBackground clears it again.
		this.isMaking = true;
		// the GIF is rendered in the background; listeners are notified when it is ready
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... paramArrayOfVoid) {
				byte[] imageData = TextGifInfo.this.gifData();
				if ((imageData == null) || (imageData.length == 0)) {
					TextGifInfo.this.isMaking = false;
					return false;
				}
				ArrayList<Bitmap> images = new ArrayList<Bitmap>();
				// Multi-frame GIFs are decoded frame by frame; any other format BitmapFactory can
				// read becomes a single frame.
				if (GifDecoder.isGifImage(imageData)) {
					GifDecoder gifDecoder = new GifDecoder();
					gifDecoder.setGifImage(imageData);
					gifDecoder.next();
					while (true) {
						Bitmap bitmap = gifDecoder.getCurrentBitmap();
						if (bitmap == null) {				
							break;
						}
						images.add(bitmap);
						GifFrame frame = gifDecoder.next();
						// stop at the end or when the decoder wraps around to the first frame
						if ((frame == null) || (frame.frameNo == 0)) {
							break;
						}
					}
				} else {
					Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0,imageData.length);
					if (bitmap != null) {
						images.add(bitmap);
					}
				}
				if (images.size() == 0) {
					TextGifInfo.this.isMaking = false;
					return false;
				}
		
				ArrayList<Bitmap> textArr = new ArrayList<Bitmap>();
				for (int i = 0; i < TextGifInfo.this.drawInfos.size(); ++i) {
					TextGifDrawInfo drawInfo = TextGifInfo.this.drawInfos.get(i);
					String str;
					// With more placements than strings, the last string is reused: three
					// placements and ["hi","yo"] give "hi", "yo", "yo".
					if (i < stringArray.size()) {
						str = stringArray.get(i);
					} else {
						str = stringArray.get(stringArray.size() - 1);
					}
					byte[] textImageData = drawInfo.renderTextFor(str);
					if (textImageData == null) {
						TextGifInfo.this.isMaking = false;
						return false;
					}
					Bitmap textImage = BitmapFactory.decodeByteArray(textImageData, 0, textImageData.length);
					if (textImage == null) {
						TextGifInfo.this.isMaking = false;
						return false;
					}
					textArr.add(textImage);
				}

				
				// The output size comes from the first frame; each later frame is drawn at the
				// origin of a canvas of that size.
				Bitmap image = images.get(0);
				int w = image.getWidth();
				int h = image.getHeight();
				int frameCount = images.size();

				NativeDecoder decoder = new NativeDecoder();
				// The returned handle identifies this encoder in every addFrame and finish call.
				long encoder = decoder.createEncoder(strPath, 160, 0);
				for (int i = 0; i < frameCount; ++i) {
					Bitmap bitmap = images.get(i);
					Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(newb);
					// A white fill makes transparent template pixels come out white.
					canvas.drawColor(Color.argb(255, 255, 255, 255));
					canvas.drawBitmap(bitmap, 0, 0, null);

					for (int j = 0; j < TextGifInfo.this.drawInfos.size(); ++j) {
						TextGifDrawInfo text = TextGifInfo.this.drawInfos.get(j);
						// Text j is drawn only on frames startFrame through endFrame, both
						// inclusive; without an end (-1), through the last frame. A text without
						// an area has no place and is left out.
						if ((j >= textArr.size()) || (text.startFrame > i) || (text.endFrame >= 0 && text.endFrame < i)
								|| (text.textArea == null)) {
							continue;
						}
						Bitmap textImage = textArr.get(j);
						canvas.drawBitmap(textImage, text.textArea.left,	text.textArea.top, null);
					}

					try {
						// Copies the ARGB_8888 pixels into a byte array of rowBytes × height, the
						// raw frame handed to the native encoder; flip resets the position to 0 so
						// that get reads from the start.
						ByteBuffer buffer = ByteBuffer.allocate(newb.getRowBytes() * h);
						newb.copyPixelsToBuffer(buffer);
						((Buffer) buffer).flip();
						byte[] imageBuffer = new byte[newb.getRowBytes() * h];
						buffer.get(imageBuffer);
						decoder.addFrame(encoder, imageBuffer,imageBuffer.length, w, h);
						newb.recycle();
					} catch (Throwable throwable) {
						Log.i("draw exception", throwable.getMessage());
					}
				}
				// isMaking clears only after finish, so this instance's cache lookups do not
				// return the file while it is still being written.
				decoder.finish(encoder);
				TextGifInfo.this.isMaking = false;
				return true;
			}

			@Override
			protected void onPostExecute(Boolean bool) {
				// Listeners hear only about successes; a failed render just clears isMaking.
				if (bool.booleanValue()) {
					NotificationCenter.defaultCenter().postNotification(
							TextGifInfo.OnlineTextGifUpdated, null);
				}
			}
		}.execute(new Void[0]);
		return null;
	}
}
