/*
 * Holds the text-drawing settings of one template, parsed from a map of string values, and turns a
 * piece of text into image bytes by sending those settings to a remote render service. The
 * constructor fills the fields once, and renderTextFor only reads them while blocking on a
 * synchronous GET through BinarySyncHttpClient.
 */
package com.norromex.show.sticker;

import android.graphics.Rect;

import com.loopj.android.http.show.BinarySyncHttpClient;
import com.loopj.android.http.show.RequestParams;

import java.util.Map;

public class TextGifDrawInfo {
	public boolean needInput;
	public String strFontName;
	public String strFontSize;
	public String strInputHint;
	public String strDefaultInput;
	public Rect textArea;
	public String rotateAngle;
	public String textColor;
	public String strokeColor;
	public String strStrokeWidth;
	public int startFrame;
	public int endFrame;
	
	public TextGifDrawInfo(Map<String, ?> dic) {
		if (dic.containsKey("input_hint"))
			strInputHint = (String) dic.get("input_hint");
		if (dic.containsKey("input_default"))
			strDefaultInput = (String) dic.get("input_default");
		// True only when input_need equals true, ignoring case; any other value or a missing key
		// gives false.
		needInput = (dic.containsKey("input_need") && ((String) dic.get("input_need")).equalsIgnoreCase("true"));
		if (dic.containsKey("font_name"))
			strFontName = (String) dic.get("font_name");
		if (dic.containsKey("font_size"))
			strFontSize = (String) dic.get("font_size");
		if (dic.containsKey("text_color"))
			textColor = (String) dic.get("text_color");
		if (dic.containsKey("stroke_color"))
			strokeColor = (String) dic.get("stroke_color");
		else
			strokeColor = "000000";
		if (dic.containsKey("stroke_width"))
			strStrokeWidth = (String) dic.get("stroke_width");
		if (dic.containsKey("angle"))
			rotateAngle = (String) dic.get("angle");
		// text_area is x,y,width,height and becomes a Rect with right and bottom computed; e.g.
		// 10,20,100,50 gives Rect(10,20,110,70). Any other count leaves textArea null, and
		// non-numeric parts throw out of the constructor.
		if (dic.containsKey("text_area")) {
			String str = (String) dic.get("text_area");
			String[] arr = str.split(",");
			if (arr.length == 4) {
				textArea = new Rect(Integer.parseInt(arr[0]), Integer
						.parseInt(arr[1]), Integer.parseInt(arr[0])
						+ Integer.parseInt(arr[2]), Integer.parseInt(arr[1])
						+ Integer.parseInt(arr[3]));
			}
		}
		// -1 marks a missing frame bound.
		if (dic.containsKey("frame_start"))
			startFrame = Integer.parseInt((String) dic.get("frame_start"));
		else
			startFrame = -1;
		if (dic.containsKey("frame_end"))
			endFrame = Integer.parseInt((String) dic.get("frame_end"));
		else
			endFrame = -1;
	}
	
	// 同步方法，放在另一个线程调用
	public byte[] renderTextFor(String strText) {
		// Null text returns null without any request.
		if (strText == null) return null;
		
		RequestParams map = new RequestParams();
		
		if (strFontSize != null)
			map.put("font_size", strFontSize);
		if (strFontName != null)
			map.put("font_name", strFontName);
		if (textColor != null)
			map.put("text_color", textColor);
		if (rotateAngle != null)
			map.put("text_angle", rotateAngle);
		// Only the area's width and height are sent; its position stays on the client.
		if (textArea != null)
			map.put("text_area", "" + textArea.width() + "," + textArea.height());
		if (strText != null) {
			map.put("text", strText);
		}
		if (strStrokeWidth != null && strokeColor != null) {
			map.put("stroke_width", strStrokeWidth);
			map.put("stroke_color", strokeColor);
		}
		
		byte[] data = null;
        BinarySyncHttpClient client = new BinarySyncHttpClient() {
			@Override
			public String onRequestFailed(Throwable error, String content) {
				return "";
			}
        };
        // Callers get null when get throws, so the result must be checked; the overridden
        // onRequestFailed just returns an empty string.
        try {
        	data = client.get("http://render.example/make/text/index.php", map);
        } catch (Throwable t) {
        	
        }
        return data;
	}
}
