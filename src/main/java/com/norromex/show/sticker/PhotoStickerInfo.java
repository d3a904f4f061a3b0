/*
 * Holds one photo sticker's ID and captions, converts them to and from a string map for JSON
 * storage, and derives its three file paths from the ID.
 */
package com.norromex.show.sticker;

import java.util.HashMap;
import java.util.Map;

public class PhotoStickerInfo {
	public String strID;
	public String strTopText;
	public String strBottomText;
	
	public PhotoStickerInfo(){		
	}
	
	/**
	 * Missing keys leave the field null.
	 */
	public PhotoStickerInfo(Map<String,?> dic)
	{
		if(dic.containsKey("id")){
			strID = (String)dic.get("id");
		}
		if(dic.containsKey("top")){
			strTopText = (String)dic.get("top");
		}
		if(dic.containsKey("bottom")){
			strBottomText = (String)dic.get("bottom");
		}
	}
	
	/**
	 * Null fields are left out, so a round trip through the map constructor restores them as null.
	 */
	public HashMap<String, ?> encodeAsDic() {
		HashMap<String,String> dic = new HashMap<String,String>();
		
		if(strID!=null){
			dic.put("id", strID);
		}
		if(strTopText!=null){
			dic.put("top", strTopText);
		}
		if(strBottomText!=null){
			dic.put("bottom", strBottomText);
		}
		return dic;
	}
	
	public String gifPath() {
		String strPath = PhotoStickerManager.stickersPath();
		// With no ID the path is just the stickers folder itself.
		if(strID!=null){
			strPath += "Gifs/"+strID+".gif";
		}
		return strPath;
	}

	public String thumbPath() {
		String strPath = PhotoStickerManager.stickersPath();
		if(strID!=null){
			strPath += "Thumbs/"+strID+".gif";
		}
		return strPath;
	}

	public String origPath() {
		String strPath = PhotoStickerManager.stickersPath();
		if(strID!=null){
			strPath += "Orig/"+strID+".gif";
		}
		return strPath;
	}
}
