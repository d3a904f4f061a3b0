/*
 * Keeps one shared list of text GIF categories and ad entries. Both are parsed from an online.json
 * file cached under the app's text folder. The constructor parses whatever copy is already on
 * disk. updateCategories downloads a fresh copy on a background thread and reparses on the main
 * thread only when the download reports success, replacing categories, ads and showNewFlag. Each
 * category gets its own subfolder named by its cate_id, and that folder must resolve inside the
 * text folder.
 */
package com.norromex.show.sticker;

import android.os.AsyncTask;

import com.norromex.show.FileHelper;
import com.norromex.show.JsonHelper;
import com.norromex.show.UIApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddTextManager {

	/**
	 * Created lazily by sharedManager on the first call; every later call returns this same
	 * instance.
	 */
	private static AddTextManager _instance = null;

	public static AddTextManager sharedManager() {
		if (_instance == null) {
			_instance = new AddTextManager();
		}

		return _instance;
	}

	public ArrayList<TextGifCategory> categories = new ArrayList<TextGifCategory>();
	public ArrayList<OnlineAdInfo> ads = new ArrayList<OnlineAdInfo>();
	/**
	 * True when at least one loaded category reports it has not been watched; reset to false at
	 * the start of every load.
	 */
	public boolean showNewFlag;

	public static String OnlineTextCategoriesUpdated = "OnlineTextCategoriesUpdated";

	public AddTextManager() {
		loadCategories();
	}

	private void loadCategories() {
		// Cleared before the file check, so a missing online.json leaves the flag false while the
		// previously loaded lists stay as they were.
		showNewFlag = false;
		// load categories
		String strDir = stickerPath();
		String strPath = strDir + "online.json";
		if (!FileHelper.fileExistAt(strPath))
			return;

		// Emptied only once the file is known to exist, so a reload replaces the lists rather than
		// appending to them.
		categories.clear();
		ads.clear();

		// Any exception, such as a failed cast on an unexpected JSON shape, ends parsing; entries
		// added before it stay in the lists.
		try
		{
			String strJSON = FileHelper.readFileAsString(strPath);
			Map<String, ?> dic = JsonHelper.toMap(strJSON);

			if (dic.containsKey("categories") && dic.get("categories") instanceof List<?>) {
				List<Map<String, ?>> arr = (List<Map<String, ?>>) dic.get("categories");
				for (int i = 0; i < arr.size(); ++i) {
					Map<String, ?> item = (Map<String, ?>)arr.get(i);
					if (item.containsKey("cate_id")) {
						String cateID = (String)item.get("cate_id");
						// For example, cate_id "abc" gives the folder "<text folder>abc/", which
						// is handed to the category as its storage path.
						strPath = strDir + cateID + "/";
						// A cate_id that resolves outside the text folder, for example one
						// containing "..", fails the canonical check and the entry is skipped.
						if (!isInsideDir(strDir, strPath))
							continue;

						TextGifCategory cate = new TextGifCategory(item, strPath);
						categories.add(cate);

						// Once any category is unwatched the flag stays true for the rest of this
						// load.
						if (!showNewFlag && !cate.watched()) {
							showNewFlag = true;
						}
					}
				}
			}

			if (dic.containsKey("ads_android") && dic.get("ads_android") instanceof List<?>) {
				List<Map<String, ?>> arr = (List<Map<String, ?>>) dic.get("ads_android");
				for (int i = 0; i < arr.size(); ++i) {
					Map<String, ?> item = (Map<String, ?>)arr.get(i);
					// Entries for which adInfoWithDic returns null are dropped.
					OnlineAdInfo adInfo = OnlineAdInfo.adInfoWithDic(item);
					if (adInfo != null) {
						ads.add(adInfo);
					}
				}
			}
		}
		catch (Throwable e)
		{
		}
	}

	public void updateCategories() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				String strDir = stickerPath();
				String strPath = strDir + "online.json";
				// doInBackground runs off the main thread and overwrites online.json in place.
				boolean bRet = FileHelper.download("http://files.example/GifShow/online/make/text/online.json", strPath);
				return bRet;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// onPostExecute runs on the main thread, so the lists are rebuilt there; a failed
				// download keeps the current lists.
				if (result == true) {
					loadCategories();
				}
			}

		};
		task.execute();
	}

	/**
	 * Resolves both paths canonically and requires the target to start with the base plus a
	 * separator. With base "/a/text", the target "/a/text/x" passes, while "/a/textx" and
	 * "/a/text" itself fail. An IOException during resolution counts as outside.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the text folder path with a trailing slash, creating the folder if it does not exist
	 * yet.
	 */
	public static String stickerPath() {
		String strPath = UIApplication.mAppPath + "text/";
		File file = new File(strPath);
		if(!file.exists())
			file.mkdirs();
		return strPath;
	}

	/**
	 * Builds the same per-category folder path that loadCategories uses, creating it if missing.
	 */
	public static String stickerPathFor(String cateID) {
		String strPath = UIApplication.mAppPath + "text/" + cateID + "/";
		File file = new File(strPath);
		if(!file.exists())
			file.mkdirs();
		return strPath;
	}
}
