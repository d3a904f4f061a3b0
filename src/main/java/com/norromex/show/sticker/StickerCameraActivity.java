/*
 * Opens the highest-numbered camera and feeds each NV21 preview frame, with an RGBA copy, to the
 * tracker until the tracker reports the template done, then finishes with RESULT_OK. onCreate must
 * build the tracker and load the first template's Mats before the surface appears, because
 * surfaceCreated sizes the frame buffers, starts the preview and starts the tracker. release is
 * reached from completion or from surface teardown, frees the camera and the tracker once, and
 * clears the template's Mats.
 */
package com.norromex.show.sticker;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.norromex.show.UIApplication;
import com.norromex.show.dal.StickerTemplateInfo;
import com.norromex.show.dal.StickerTemplateManager;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.imgproc.Imgproc;

/**
 * Records a face sticker: camera preview frames go through DetectionBasedTracker with a template
 * from StickerTemplateManager, which writes the GIF and its thumbnail at the paths given. Where the
 * downloaded library can't be loaded, it says so and returns.
 */
public class StickerCameraActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
	/**
	 * Delay value handed to detect with every recorded frame.
	 */
	private static final int FRAME_DELAY = 160;

	private DetectionBasedTracker mTracker;
	private StickerTemplateInfo mTemplate;
	private Camera mCamera;
	/**
	 * mYuv holds the raw preview bytes as NV21 lays them out: height rows of luma, then height/2
	 * rows of interleaved chroma, each width bytes long.
	 */
	private Mat mYuv, mRgba, mOutput;
	private MatOfRect mFaces;
	private int mWidth, mHeight;

	/**
	 * Starts this screen with the output paths as extras, which onCreate hands to the tracker's
	 * constructor.
	 */
	public static void init(Activity activity, String gifPath, String thumbPath, boolean fromWeixin) {
		activity.startActivity(new Intent(activity, StickerCameraActivity.class).putExtra("gifPath", gifPath)
				.putExtra("thumbPath", thumbPath).putExtra("fromWeixin", fromWeixin));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String dir = UIApplication.mAppPath + "stickers/cascades/";
		try {
			// The face, eye and mouth cascades are read from the app's stickers/cascades folder.
			// Catching Throwable rather than Exception also covers Errors, such as a native
			// library that fails to load.
			mTracker = new DetectionBasedTracker(dir + "face.xml", dir + "eye.xml", dir + "mouth.xml", 80,
					getIntent().getStringExtra("gifPath"), getIntent().getStringExtra("thumbPath"));
		} catch (Throwable e) {
			Toast.makeText(this, "您的手机无法运行表情制作包~_~", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			// Returning here skips the template and the surface, so no camera is ever opened.
			return;
		}
		// Always uses the first template in the manager's list. Its Mats are loaded here and
		// cleared in release.
		mTemplate = StickerTemplateManager.sharedManager().allTemplates.get(0);
		StickerTemplateManager.sharedManager().loadMatForTemplateInfo(mTemplate);
		mTracker.setStickerTemplate(mTemplate);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The preview size read next fixes the buffer sizes for the whole session.
			mCamera = Camera.open(Camera.getNumberOfCameras() - 1);
			Camera.Size size = mCamera.getParameters().getPreviewSize();
			mWidth = size.width;
			mHeight = size.height;
			// Example: a 640x480 preview gives a Mat of 720 rows by 640 columns, exactly the
			// 460800 bytes of one NV21 frame.
			mYuv = new Mat(mHeight * 3 / 2, mWidth, CvType.CV_8UC1);
			mRgba = new Mat();
			mOutput = new Mat();
			mFaces = new MatOfRect();
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
			// The tracker starts only after the preview runs. Any failure in this block closes the
			// screen.
			mTracker.start();
		} catch (Exception e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		release();
	}

	/** The tracker records each frame; it answers non-zero once the template has played out. */
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The copy fits only while the preview size matches the one read in surfaceCreated.
		mYuv.put(0, 0, data);
		Imgproc.cvtColor(mYuv, mRgba, Imgproc.COLOR_YUV2RGBA_NV21);
		// The top mHeight rows of mYuv are the grey luma plane, passed alongside the colour frame.
		// A non-zero answer ends recording in order: stop, close the file, free the camera, and
		// only then report OK.
		if (mTracker.detect(mYuv.submat(0, mHeight, 0, mWidth), mRgba, mOutput, mFaces, FRAME_DELAY) != 0) {
			mTracker.stop();
			mTracker.closeFile();
			release();
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Each resource is nulled after it is freed, so the second call, from surfaceDestroyed after
	 * completion, does nothing.
	 */
	private void release() {
		if (mCamera != null) {
			// The callback is cleared first, so onPreviewFrame can't run against a camera or
			// tracker that is being freed.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		if (mTracker != null) {
			mTracker.release();
			// The template's Mats are cleared only together with the tracker. A failed onCreate
			// leaves mTracker null and never loaded them.
			StickerTemplateManager.sharedManager().clearMatForTemplateInfo(mTemplate);
			mTracker = null;
		}
	}
}
