/*
 * Holds the one list of sticker templates read from stickers/template/stickers.json under the app
 * path, loaded on the first sharedManager call. loadMatForTemplateInfo decodes each step image
 * into an OpenCV Mat, and clearMatForTemplateInfo releases those Mats. Callers pair the two around
 * each use of a template.
 */
package com.norromex.show.dal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norromex.show.FileHelper;
import com.norromex.show.JsonHelper;
import com.norromex.show.UIApplication;
import com.norromex.show.sticker.DetectionBasedTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class StickerTemplateManager {
	public List<StickerTemplateInfo> allTemplates;

	static StickerTemplateManager _instance = null;

	public static StickerTemplateManager sharedManager() {
		if (_instance == null) {
			_instance = new StickerTemplateManager();
			_instance.init();
		}
		return _instance;
	}

	/**
	 * A missing file or bad JSON is printed and leaves the list empty; entries that fail to parse
	 * are skipped.
	 */
	public void init() {
		allTemplates = new LinkedList<StickerTemplateInfo>();
		try {
			InputStream inputStream = new FileInputStream(new File(
					UIApplication.mAppPath + "stickers/template/stickers.json"));
			String strJson = FileHelper.readStreamAsString(inputStream);
			JSONObject json = new JSONObject(strJson);
			List<Map<String, Object>> list = JsonHelper.toList(json
					.getJSONArray("stickers"));
			for (Map<String, Object> dic : list) {
				StickerTemplateInfo info = StickerTemplateInfo.initWithDic(dic);
				if (info != null) {
					allTemplates.add(info);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when at least one template was loaded and the native tracker library check passes.
	 */
	public boolean hasDownloaded() {
		return allTemplates.size() > 0 && DetectionBasedTracker.checkLib();
	}

	/**
	 * Clears the list so hasDownloaded returns false, and deletes stickers.json so a later init
	 * also finds nothing.
	 */
	public void setBroken() {
		allTemplates.clear();
		File jsonFile = new File(UIApplication.mAppPath
				+ "stickers/template/stickers.json");
		jsonFile.delete();
	}

	public void loadMatForTemplateInfo(StickerTemplateInfo info) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false keeps the decoded bitmap at the file's own pixel size, with no scaling
		// for screen density.
		options.inScaled = false;
		for (List<StickerTemplateInfo.FrameInfo> frames : info.frames) {
			for (StickerTemplateInfo.FrameInfo frame : frames) {
				try {
					Bitmap bmp = BitmapFactory.decodeFile(UIApplication.mAppPath
							+ "stickers/template/" + frame.imgName, options);
					frame.img = new Mat();
					Utils.bitmapToMat(bmp, frame.img);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void clearMatForTemplateInfo(StickerTemplateInfo info) {
		for (List<StickerTemplateInfo.FrameInfo> frames : info.frames) {
			for (StickerTemplateInfo.FrameInfo frame : frames) {
				if (frame.img != null) {
					// release frees the Mat's native memory; nulling the field makes a second call
					// skip this frame.
					frame.img.release();
					frame.img = null;
				}
			}
		}
	}
}
