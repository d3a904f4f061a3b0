/*
 * Java wrapper around a native face-detection and sticker object loaded from a library file in the
 * app's files folder. The constructor loads that library and creates the native object from three
 * cascade file paths, a minimum face size and two output file paths, keeping its handle in
 * mNativeObj. Every other instance method forwards to a native call with that handle. Each does
 * nothing, or returns 0, once the handle is 0. release destroys the native object, so it must be
 * the last call. OpenCV Mats are passed to native code by their native addresses.
 */
package com.norromex.show.sticker;

import android.graphics.Bitmap;
import android.util.Log;

import com.norromex.show.UIApplication;
import com.norromex.show.dal.StickerTemplateInfo;
import com.norromex.show.dal.StickerTemplateManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;

public class DetectionBasedTracker
{

	/**
	 * Set once System.load succeeds; being static, it stays true for later instances, although
	 * each constructor still calls System.load again.
	 */
	static boolean _soLoaded = false;
	/**
	 * Computed when the class is initialized, so UIApplication must already be available at that
	 * point.
	 */
	public static String LibPath = UIApplication.getApp().getFilesDir().getAbsolutePath() + "/libsticker.so";

	public static boolean checkLib() {
		File lib = new File(LibPath);
		return lib.isFile();
	}

	public DetectionBasedTracker(String FaceXmlFile, String EyeXmlFile, String MouthXmlFile, int min_face_size, String videoFile, String strThumbFile) throws Exception
	{
		// A missing library file marks the sticker template manager as broken before the
		// constructor fails.
		if (!checkLib()) {
			StickerTemplateManager.sharedManager().setBroken();
			throw new FileNotFoundException("Library not exist");
		}
		try {
			System.load(LibPath);
			_soLoaded = true;
		} catch(Throwable e) {
			e.printStackTrace();
		}

		// System.load errors are only printed above; this check turns them into an exception,
		// unless an earlier instance already set the flag.
		if (!_soLoaded)
			throw new Exception("loadLibrary failed");

		mNativeObj = nativeCreateObject(FaceXmlFile, EyeXmlFile, MouthXmlFile, min_face_size, videoFile, strThumbFile);
	}

	public void start()
	{
		if (mNativeObj != 0)
			nativeStart(mNativeObj);
	}

	public void stop()
	{
		if (mNativeObj != 0)
			nativeStop(mNativeObj);
	}

	public void closeFile()
	{
		if (mNativeObj != 0) {
			nativeCloseFile(mNativeObj);
		}
	}

	public void setMinFaceSize(int minDetectFaceSize)
	{
		if (mNativeObj != 0)
			nativeSetFaceSize(mNativeObj, minDetectFaceSize);
	}

	public void setOrientation(int orien)
	{
		if (mNativeObj != 0)
			nativeSetOrientation(mNativeObj, orien);
	}

	/**
	 * Rebuilds the native template from scratch: clear, then for each frame list add one step from
	 * the first entry's target and fromCenter, followed by the image of every entry whose img is
	 * not null. For frames [[a,b],[],[c]] the calls are step(a), frame(a), frame(b), step(c),
	 * frame(c); the empty list adds nothing.
	 */
	public void setStickerTemplate(StickerTemplateInfo featureInfo) {
		if (mNativeObj != 0) {
			nativeTemplateClear(mNativeObj);
			for (List<StickerTemplateInfo.FrameInfo> frame : featureInfo.frames)
			{
				if (frame.size() > 0)
				{
					StickerTemplateInfo.FrameInfo firstFrame = frame.get(0);
					nativeTemplateAddStep(mNativeObj, firstFrame.target, firstFrame.fromCenter.x, firstFrame.fromCenter.y);
					for (StickerTemplateInfo.FrameInfo step : frame)
					{
						if (step.img != null)
						{
							nativeTemplateAddFrame(mNativeObj, step.img.nativeObj);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the native result, or 0 when there is no native object; the Mats must stay alive for
	 * the duration of the call since only their addresses are passed.
	 */
	public int detect(Mat imageGray, Mat imageRgba, Mat imageOutput, MatOfRect faces, int delay)
	{
		if (mNativeObj != 0)
			return nativeDetect(mNativeObj, imageGray.getNativeObjAddr(), imageRgba.getNativeObjAddr(), imageOutput.getNativeObjAddr(), faces.getNativeObjAddr(), delay);
		return 0;
	}

	public void release()
	{
		if (mNativeObj != 0)
			nativeDestroyObject(mNativeObj);
		// Zeroing the handle makes a second release or any later call a no-op instead of reaching
		// a destroyed object.
		mNativeObj = 0;
	}

	/**
	 * Wraps the Mat at the given native address, converts it to an ARGB_8888 bitmap of the same
	 * size and writes it as a JPEG at quality 80; conversion and file errors are logged, not
	 * thrown.
	 */
	public static void helperSaveJpeg(String fileName, long addr)
	{
		Mat m = new Mat(addr);
		Bitmap bitmap = Bitmap.createBitmap((int)m.size().width, (int)m.size().height, Bitmap.Config.ARGB_8888);
		try {
			Utils.matToBitmap(m, bitmap);
			try {
				FileOutputStream out = new FileOutputStream(fileName);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.flush();
				} finally {
					// Closed in finally so the stream is released even when compress or flush
					// throws.
					out.close();
				}
			} catch (IOException e) {
				Log.e("sticker", "saving " + fileName + " failed: " + e.getMessage());
			}
		}
		catch (Exception e) {
			Log.e("sticker", "Utils.matToBitmap() throws an exception: " + e.getMessage());
		}
	}

	/**
	 * Handle of the native object; 0 means none exists, and every method checks it before calling
	 * native code.
	 */
	private long mNativeObj = 0L;

	private static native long nativeCreateObject(String cascadeNameAdd, String cascadeNameL, String cascadeNameM, int minDetectFaceSize, String videoFile, String strThumbFile);
	private static native void nativeStart(long thiz);
	private static native void nativeStop(long thiz);
	private static native void nativeCloseFile(long thiz);

	private static native void nativeTemplateClear(long nativeObj);
	private static native void nativeTemplateAddStep(long nativeObj, String target, int fromX, int fromY);
	private static native void nativeTemplateAddFrame(long nativeObj, long imgAddr);

	private static native void nativeSetFaceSize(long thiz, int size);
	private static native void nativeSetOrientation(long thiz, int orien);
	private static native int nativeDetect(long thiz, long faceAddr, long imgRgba, long inputAddr, long outputAddr, long delayMS);
	private static native void nativeDestroyObject(long thiz);
}
