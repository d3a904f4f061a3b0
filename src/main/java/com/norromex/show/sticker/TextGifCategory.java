/*
 * Describes one category of text GIF templates, built from a map with cate_id, cate_thumb,
 * cate_json and modify_time keys. Its GIF list is cached in a file named from the category id plus
 * .json under strStoragePath. The constructor loads that cache at once, and updateGifs downloads a
 * fresh copy in the background, reloads it, marks the category watched and posts
 * OnlineTextCategoryUpdated. watched and watch read and write the modify time in watch.txt to
 * track whether the current version has been seen.
 */
package com.norromex.show.sticker;

import android.os.AsyncTask;

import com.norromex.show.FileHelper;
import com.norromex.show.JsonHelper;
import com.norromex.show.NotificationCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextGifCategory {
	public String strCategoryID;
	public String strThumbURL;
	public String strJsonURL;
	public String strModifyDate;
	public String strStoragePath;
	public String strInputHint;
	public ArrayList<TextGifInfo> gifs;
	private String _strInput;

	/**
	 * strBasePath is joined to file names without adding a separator, so it must end with one.
	 */
	public TextGifCategory(Map<String, ?> dic, String strBasePath) {
		this.strStoragePath = strBasePath;
		if (dic.containsKey("cate_id"))
			strCategoryID = (String) dic.get("cate_id");
		if (dic.containsKey("cate_thumb"))
			strThumbURL = (String) dic.get("cate_thumb");
		if (dic.containsKey("cate_json"))
			strJsonURL = (String) dic.get("cate_json");
		if (dic.containsKey("modify_time"))
			strModifyDate = (String) dic.get("modify_time");
		loadGifs();
	}

	/**
	 * Replaces gifs entirely; a missing or non-list gifs entry leaves it empty. Each info gets the
	 * category's storage path, and a non-empty input.txt in that folder becomes every gif's
	 * strInput.
	 */
	private void loadDic(Map<String, ?> dic) {
		gifs = new ArrayList<TextGifInfo>();
		if (dic.containsKey("gifs")
				&& dic.get("gifs") instanceof List) {
			List<Map<String, ?>> arr = (List<Map<String, ?>>) dic
					.get("gifs");
			for (int i = 0; i < arr.size(); ++i) {
				TextGifInfo info = new TextGifInfo(arr.get(i));
				info.strStoragePath = this.strStoragePath;
				gifs.add(info);
			}
		}

		try {
			String strPath = strStoragePath + "input.txt";
			_strInput = FileHelper.readFileAsString(strPath);
			if (_strInput != null && _strInput.length() > 0) {
				for (int i = 0; i < gifs.size(); ++i) {
					TextGifInfo info = gifs.get(i);
					info.strInput = _strInput;
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * When the cache file is absent or unreadable, gifs stays null because loadDic is never
	 * reached.
	 */
	private void loadGifs() {
		String strPath = strStoragePath;
		String strJsonPath = strPath + strCategoryID + ".json";
		File file = new File(strJsonPath);
		if (file.exists()) {
			try {
				String content = FileHelper.readFileAsString(strJsonPath);
				if (content != null) {
					loadDic(JsonHelper.toMap(content));
				}
			} catch (Throwable e) {
			}
		}
	}

	public void updateGifs() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params) {
				String strJsonPath = strStoragePath + strCategoryID + ".json";
				return FileHelper.download(strJsonURL, strJsonPath);
			}
			
			@Override
			protected void onPostExecute(Boolean updated) {
				// Only a successful download reloads the list, marks it watched and notifies
				// listeners.
				if (updated) {
					loadGifs();
					TextGifCategory.this.watch();
					NotificationCenter.defaultCenter().postNotification(OnlineTextCategoryUpdated, null);
				}
			}
		};
		task.execute();
	}

	public static String OnlineTextCategoryUpdated = "OnlineTextCategoryUpdated";
	
	/**
	 * Compares the saved text with strModifyDate as strings: watched only when the saved value
	 * sorts at or after it. A missing or empty file means unwatched, and any exception, such as a
	 * null strModifyDate, also yields false.
	 */
	public boolean watched() {
		boolean ret = false;
		String strPath = strStoragePath + "watch.txt";
		try {
			String content = FileHelper.readFileAsString(strPath);
			if (content == null || content.length() == 0) {
				ret = false;
			} else if (content.compareTo(strModifyDate) < 0) {
				ret = false;
			} else {
				ret = true;
			}
		} catch (Throwable t) {
		}
		return ret;
	}

	public void watch() {
		// The folder is created first so the write works for a category never stored before;
		// nothing is written when strModifyDate is null.
		File dir = new File(strStoragePath);
		dir.mkdirs();
		try {
			String strPath = strStoragePath + "watch.txt";
			if (strModifyDate != null)
				FileHelper.writeFileAsString(strPath, strModifyDate);
		} catch (Throwable t) {
		}
	}
}
