/*
 * Caches the pages and sections parsed from categories.json in the app's categories directory and
 * refreshes that file from a remote copy. Construction parses whatever local file exists.
 * updateCategories downloads in the background and, on success, reparses on the main thread. Each
 * reparse posts kCategoriesUpdated so listeners can re-read getPages and getSections. Building the
 * sections also builds their OnlineCategoryInfo children, which read their own cached gif files
 * from the same directory.
 */
package com.norromex.show.search;

import android.os.AsyncTask;

import com.norromex.show.FileHelper;
import com.norromex.show.JsonHelper;
import com.norromex.show.NotificationCenter;
import com.norromex.show.UIApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HotManager {
	static HotManager _instance = null;
	/**
	 * Created lazily on the first call; the constructor has already parsed the local file by the
	 * time it returns.
	 */
	public static HotManager sharedManager() {
		if(_instance == null) {
			_instance = new HotManager();
		}
		return _instance;
	}
	
	public static String kCategoriesUpdated = "kCategoriesUpdated";
	
	// cache;
	ArrayList<PageInfo> mPages = new ArrayList<PageInfo>();
	/**
	 * getPages and getSections hand out these same lists, so callers see later reloads in place
	 * rather than a copy.
	 */
	ArrayList<SectionInfo> mSections = new ArrayList<SectionInfo>();
	
	public HotManager() {
		loadCategories();
	}
	
	/**
	 * Any exception during the download counts as failure and leaves the cached lists untouched.
	 * onPostExecute runs on the UI thread, so the reparse and the notification happen there.
	 */
	public void updateCategories() {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {  
            @Override  
            protected Boolean doInBackground(Void... params) {  
                boolean ret;
            	try {
            		String localPath = HotManager.categoryPath();
            		localPath += "categories.json";
            		String remotePath = "http://categories.example/GifShow/online/categories/categories.json";
                	ret = FileHelper.download(remotePath, localPath);
                } catch (Exception e) {
                	e.printStackTrace();
                	ret = false;
                }
	            return ret;
            }
            
            @Override
            protected void onPostExecute(Boolean updated) { 
            	if(updated) {
	                loadCategories();
            	}
            }
            
        };
        task.execute(); 
	}
	
	public List<PageInfo> getPages() {
		return mPages;
	}
	
	public List<SectionInfo> getSections() {
		return mSections;
	}

	/**
	 * Pages and sections are each cleared only when their key holds a list, so a missing key keeps
	 * the old entries. The notification goes out whenever the file text is non-null, even if
	 * neither key is present. Any exception, such as a non-map entry, ends parsing silently and
	 * can leave a list partly filled.
	 */
	private void loadCategories() {
		String fileName = HotManager.categoryPath();
		fileName += "categories.json";
    	try {
	    	File f = new File(fileName);
	    	// With no file yet, for example before the first download, the caches stay empty and
	    	// no notification is posted.
	    	if(f.exists()) {
	        	String jsonString = FileHelper.readFileAsString(fileName);
	        	if(jsonString != null) {
	        		Map<String, ?> jsonMap = JsonHelper.toMap(jsonString);
	        		if(jsonMap.containsKey("pages") && jsonMap.get("pages") instanceof List) {
	        			List<?> dicList = (List<?>)jsonMap.get("pages");
	        			mPages.clear();
	        			for(int i=0; i<dicList.size(); ++i) {
	        				Map<String, ?> dic = (Map<String, ?>)dicList.get(i);
	        				mPages.add(new PageInfo(dic));
	        			}
	        		}
	        		if(jsonMap.containsKey("sections") && jsonMap.get("sections") instanceof List) {
	        			List<?> dicList = (List<?>)jsonMap.get("sections");
	        			mSections.clear();
	        			for(int i=0; i<dicList.size(); ++i) {
	        				Map<String, ?> dic = (Map<String, ?>)dicList.get(i);
	        				mSections.add(new SectionInfo(dic));
	        			}
	        		}
            		NotificationCenter.defaultCenter().postNotification(kCategoriesUpdated, null);
	        	}
	    	}
    	} catch (Exception ex) {
    	}
	}

	/**
	 * Creates the directory if needed so downloads can write into it. It returns the path with a
	 * trailing slash so callers can append file names directly.
	 */
	public static String categoryPath() {
		String dirName = UIApplication.mAppPath + "categories/";
    	File f = new File(dirName);
    	if(!f.exists()) {
    		f.mkdirs();
    	}
    	return dirName;
	}

}
