/*
 * Builds sticker templates from parsed JSON maps. A template holds a list of frames, and each
 * frame is a list of steps parsed into FrameInfo. A parse failure returns null rather than
 * throwing.
 */
package com.norromex.show.dal;

import android.graphics.Point;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;

public class StickerTemplateInfo {
	public static class FrameInfo
	{
		public Point fromCenter;
		public Mat img;
		public String imgName;
		public String target;
		/**
		 * from_center must hold two comma-separated integers, e.g. " 12, -5" gives (12, -5). A
		 * missing key, a bad number or fewer than two parts returns null. img is not set here but
		 * filled in later.
		 */
		public static FrameInfo initWithDic(Map<String,Object> dic)
		{
			FrameInfo self = new FrameInfo();
			try {
				self.fromCenter = new Point();
				String[] centerData = ((String)dic.get("from_center")).split(",");
				self.fromCenter.x = Integer.parseInt(centerData[0].trim());
				self.fromCenter.y = Integer.parseInt(centerData[1].trim());
				self.imgName = (String)dic.get("image_path");
				self.target = (String)dic.get("target");
			} catch (Throwable e) {
				self = null;
			}
			return self;
		}
	}
	public static StickerTemplateInfo initWithDic(Map<String,Object> dic)
	{
		StickerTemplateInfo self = new StickerTemplateInfo();
		try {
			self.desc = (String)dic.get("name");
			self.strThumbName = (String)dic.get("thumb");
			self.frames = new LinkedList<List<StickerTemplateInfo.FrameInfo>>();
			@SuppressWarnings("unchecked")
			List<Map<String,Object>> frames = (List<Map<String,Object>>)dic.get("frames");
			// A missing frames key gives an empty list, but a frame without steps throws inside
			// the loop and turns the whole template into null. Invalid steps are dropped, and so
			// are frames left with no valid step.
			if (frames != null) {
				for (Map<String,Object> frame : frames)
				{
					List<FrameInfo> frameInfos = new LinkedList<FrameInfo>();
					@SuppressWarnings("unchecked")
					List<Map<String,Object>> steps = (List<Map<String,Object>>)frame.get("steps");
					for (Map<String,Object> step : steps)
					{
						FrameInfo frameInfo = FrameInfo.initWithDic(step);
						if (frameInfo != null)
						{
							frameInfos.add(frameInfo);
						}
					}
					if (frameInfos.size() > 0)
					{
						self.frames.add(frameInfos);
					}
				}
			}
		} catch (Throwable e) {
			self = null;
		}
		return self;
	}
	public String desc;
	public String strThumbName;
	public List<List<FrameInfo>> frames;
	/**
	 * Neither field is set by initWithDic.
	 */
	String preprocess; 
	int interval;
	
}
