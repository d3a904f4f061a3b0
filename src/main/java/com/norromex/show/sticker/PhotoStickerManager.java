/*
 * Keeps the list of saved photo stickers in memory, backed by photos.json in the stickers folder.
 * A single shared instance creates the Gifs, Thumbs and Orig folders on construction, and
 * savedStickers loads the list on first call and caches it. Mutators rewrite the whole file
 * through save and then post PHOTO_STICKER_UPDATED. They use the cached list directly, so
 * savedStickers must be called before them.
 */
package com.norromex.show.sticker;

import com.norromex.show.FileHelper;
import com.norromex.show.JsonHelper;
import com.norromex.show.NotificationCenter;
import com.norromex.show.UIApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PhotoStickerManager {
	static private PhotoStickerManager _instance = null;
	private LinkedList<PhotoStickerInfo> _savedStickers = null;
	static public String PHOTO_STICKER_UPDATED = "PHOTO_STICKER_UPDATED";
	
	
	public static PhotoStickerManager sharedManager()
	{
		if(_instance==null)
		{
			_instance = new PhotoStickerManager();
		}
		return _instance;
	}

	/**
	 * 得到贴图存放路径
	 */
	public static String stickersPath() {
		return UIApplication.mAppPath+"pkgs/photo/";
	}

	public PhotoStickerManager(){
		String strPath = PhotoStickerManager.stickersPath();
		
		File f1 = new File(strPath+"Gifs");
		if(f1.exists()==false){
			f1.mkdirs();
		}		
		
		File f2 = new File(strPath+"Thumbs");
		if(f2.exists()==false){
			f2.mkdirs();
		}				

		File f3 = new File(strPath+"Orig");
		if(f3.exists()==false){
			f3.mkdirs();
		}				
	}
	
	/**
	 * 返回已经制作的动态贴图
	 */
	public List<PhotoStickerInfo> savedStickers(){
		// Loaded only once; later calls return the same list, including any changes made since.
		if(_savedStickers==null){
			_savedStickers = new LinkedList<PhotoStickerInfo>();
			
			String strPath = stickersPath();
			strPath += "photos.json";
			// Any read or parse error ends loading silently, leaving an empty list or the entries
			// added before the failure.
			try{
				String str = FileHelper.readFileAsString(strPath);
				// Expects an object whose photos array holds sticker maps; non-map entries are
				// skipped.
				Map<String,?> dic = (Map<String,?>)JsonHelper.toMap(str);
				if(dic!=null&&dic.containsKey("photos")){
					List<?> arr = (List<?>)dic.get("photos");
					for(int i=0; i<arr.size(); i++){
						Object obj = arr.get(i);
						if(obj instanceof Map<?, ?>){
							@SuppressWarnings("unchecked")
							Map<String,Object> itemDic = (Map<String,Object>)obj;
							PhotoStickerInfo sticker = new PhotoStickerInfo(itemDic);
							_savedStickers.add(sticker);
						}
					}
				}
				
			}catch(Throwable e){
				
			}
		}
		return _savedStickers;
	}
	
	
	/**
	 * 保存信息
	 */
	public void save()
	{		
		HashMap<String, Object> rDic = new HashMap<String, Object>();
		ArrayList<Object> arr = new ArrayList<Object>();
		for(int i=0;i<_savedStickers.size();i++)
		{
			PhotoStickerInfo sticker = _savedStickers.get(i);
			HashMap<String,?> dic = sticker.encodeAsDic();
			if(dic!=null){
				arr.add(dic);
			}
		}
		rDic.put("photos", arr);
		String strPath = PhotoStickerManager.stickersPath();
		strPath += "photos.json";

		try
		{
			String str = JsonHelper.toJSON(rDic).toString();
			FileHelper.writeFileAsString(strPath,str);
		}
		catch(Throwable e)
		{
		}

	}
	
	/**
	 * 增加动态贴图
	 */
	public void insertGif(PhotoStickerInfo sticker){
		_savedStickers.add(sticker);
		save();
		HashMap<String, Object> userInfo = new HashMap<String, Object>();
		// The new sticker's index is sent as a string in the notification's index entry.
		userInfo.put("index", ""+(_savedStickers.size()-1));
		NotificationCenter.defaultCenter().postNotification(PHOTO_STICKER_UPDATED, userInfo);
	}
	
	public int indexFor(String strID){
		for(int i=0;i<_savedStickers.size();i++)
		{
			PhotoStickerInfo sticker = _savedStickers.get(i);
			// Assumes every stored sticker has an ID; matching ignores case and returns the first
			// hit, or -1.
			if(sticker.strID.equalsIgnoreCase(strID))
			{
				return i;
			}
		}
		return -1;
	}	
	
	/**
	 * 修改文字
	 */
	public void modifySticker(PhotoStickerInfo sticker){
		// Stays -1 if no ID matches; the list is then left unchanged, but it is still saved and
		// the notification carries -1.
		int nIndex = -1;
		for(int i=0;i<_savedStickers.size();i++)
		{
			PhotoStickerInfo sticker0 = _savedStickers.get(i);
			if(sticker0.strID.equalsIgnoreCase(sticker.strID))
			{
				_savedStickers.set(i,sticker);
				nIndex = i;
				break;
			}
		}		
		save();
		HashMap<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("index", ""+nIndex);
		NotificationCenter.defaultCenter().postNotification(PHOTO_STICKER_UPDATED, userInfo);
	}
	
	/**
	 * 删除动态贴图
	 */
	public void removeGif(String strID){
		if(strID!=null){
			// Walks backwards so removing an entry does not shift the ones still to check, and
			// removes every entry with that ID.
			for(int i=_savedStickers.size()-1;i>=0;i--)
			{
				PhotoStickerInfo sticker = _savedStickers.get(i);
				if(sticker.strID.equalsIgnoreCase(strID))
				{
					_savedStickers.remove(i);
				}
			}
			save();
			// Removals post a null userInfo, so listeners get no index.
			NotificationCenter.defaultCenter().postNotification(PHOTO_STICKER_UPDATED, null);
		}	
	}
	
	/**
	 * 把动态贴图删除了
	 */
	public void removeGif(int nIndex){
		// An out-of-range index does nothing, with no save or notification.
		if(nIndex>=0&&nIndex<_savedStickers.size()){
			_savedStickers.remove(nIndex);
			save();
			NotificationCenter.defaultCenter().postNotification(PHOTO_STICKER_UPDATED, null);
		}
	}
}
