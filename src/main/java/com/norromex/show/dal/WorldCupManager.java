/*
 * Keeps one shared list of sticker templates read from worldcup.json in the app's
 * worldcup/template directory, and loads or frees the OpenCV images of each template's frames on
 * demand. sharedManager fills the list once, on first use. hasDownloaded treats the content as
 * present only when at least one template parsed and the tracker library check passes. setBroken
 * empties the list and deletes the json, so that check fails at once. loadMatForTemplateInfo and
 * clearMatForTemplateInfo work as a pair on the same info.
 */
package com.norromex.show.dal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.norromex.show.FileHelper;
import com.norromex.show.JsonHelper;
import com.norromex.show.UIApplication;
import com.norromex.show.dal.StickerTemplateInfo.FrameInfo;
import com.norromex.show.sticker.DetectionBasedTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class WorldCupManager {
	static WorldCupManager _instance = null;
	public static WorldCupManager sharedManager() {
		if(_instance == null) {
			_instance = new WorldCupManager();
			_instance.init();
		}
		return _instance;
	}
	
	public List<StickerTemplateInfo> allTemplates;
	
	/**
	 * Starts a fresh list and adds a template for each entry under "stickers", dropping entries
	 * for which initWithDic returns null. A missing file or malformed JSON is only printed and
	 * leaves the list empty, so hasDownloaded then returns false.
	 */
	public void init() {
		allTemplates = new LinkedList<StickerTemplateInfo>();
		
		// read worldcup.json
		try {
			String fileName = UIApplication.mAppPath + "worldcup/template/worldcup.json";
			InputStream is = new FileInputStream(new File(fileName));
	    	String strJson = FileHelper.readStreamAsString(is);
	    	JSONObject jo = new JSONObject(strJson);
	    	JSONArray stickerList = jo.getJSONArray("stickers");
	    	List<Map<String, Object>> stickList = JsonHelper.toList(stickerList);
	    	
	    	for (Map<String, Object> dic : stickList) {
	    		StickerTemplateInfo ts = StickerTemplateInfo.initWithDic(dic);
	    		if(ts != null) allTemplates.add(ts);
	    	}
	    	
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean hasDownloaded() {
		return (allTemplates.size() > 0) && DetectionBasedTracker.checkLib();
	}
	
	/**
	 * init runs only once per instance, so clearing the in-memory list is what makes hasDownloaded
	 * false right away; deleting the file keeps later launches from reading it.
	 */
	public void setBroken() {
		allTemplates.clear();
		File data = new File(UIApplication.mAppPath + "worldcup/template/worldcup.json");
		data.delete();
	}
	
	/**
	 * inScaled is false so each bitmap keeps the pixel size stored in the file. Every frame in
	 * every frame group gets a new Mat filled from its image, with imgName resolved against the
	 * template directory.
	 */
	public void loadMatForTemplateInfo(StickerTemplateInfo info) {
		Options options = new BitmapFactory.Options();
		options.inScaled = false;
		for (List<FrameInfo> fis : info.frames) {
			for (FrameInfo fi : fis) {
				try {
					Bitmap bmp = BitmapFactory.decodeFile(UIApplication.mAppPath + "worldcup/template/" + fi.imgName, options);
			        fi.img = new Mat();
			        Utils.bitmapToMat(bmp, fi.img);
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Releases each frame's native Mat memory and sets img to null, so repeated calls skip frames
	 * already cleared.
	 */
	public void clearMatForTemplateInfo(StickerTemplateInfo info) {
		for (List<FrameInfo> fis : info.frames) {
			for (FrameInfo fi : fis) {
				if(fi.img != null) {
					fi.img.release();
					fi.img = null;
				}
			}
		}
	}
}
