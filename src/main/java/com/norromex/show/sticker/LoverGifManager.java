/*
 * Holds a saved "lover" name and one fixed TextGifCategory for lover text GIFs, both stored in the
 * text/lover/ folder. The constructor reads the name from name.txt if present and builds the
 * category from a fixed cate_id and a remote JSON address. setLoverName writes the name back to
 * the same file.
 */
package com.norromex.show.sticker;

import com.norromex.show.FileHelper;
import com.norromex.show.UIApplication;

import java.io.File;
import java.util.HashMap;

public class LoverGifManager {

	private static LoverGifManager _instance = null;

	public static LoverGifManager sharedManager() {
		if (_instance == null) {
			_instance = new LoverGifManager();
		}

		return _instance;
	}

	public TextGifCategory category;
	private String _loverName;

	public String loverName() {
		return _loverName;
	}
	
	public void setLoverName(String name) {
		_loverName = name;
		
		// A null name is kept in memory but not written, so the old file contents come back on the
		// next construction; write errors are ignored.
		if (_loverName != null) {
			// save the name
			String strDir = stickerPath();
			String strPath = strDir + "name.txt";
			try {
				FileHelper.writeFileAsString(strPath, _loverName);
			} catch (Throwable e) {
			}
		}
	}

	public LoverGifManager() {
		// load the saved name
		String strDir = stickerPath();
		String strPath = strDir + "name.txt";
		try {
			if (FileHelper.fileExistAt(strPath)) {
				_loverName = FileHelper.readFileAsString(strPath);
			}
		} catch (Throwable e) {
		}

		HashMap<String, String> dic = new HashMap<String, String>();
		dic.put("cate_id", "lover");
		dic.put("cate_json", "http://files.example/GifShow/online/make/text/lover/lover.json");

		// strDir already ends in "lover/", which serves as this category's storage folder.
		category = new TextGifCategory(dic, strDir);
	}

	public static String stickerPath() {
		String strPath = UIApplication.mAppPath + "text/lover/";
		File file = new File(strPath);
		if(!file.exists())
			file.mkdirs();
		return strPath;
	}
}
