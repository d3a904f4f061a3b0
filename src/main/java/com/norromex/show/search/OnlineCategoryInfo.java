/*
 * Holds one category entry from categories.json (id, remote URL, name, hot flag) and caches its
 * gif URLs. Those URLs are stored in a file named after the id in the categories directory. The
 * constructor reads that cached file immediately. updateGifs downloads a fresh copy from strURL in
 * the background and reloads it. It then posts kOnlineGifsUpdated with this object under
 * "category" so listeners can tell which category changed.
 */
package com.norromex.show.search;

import android.os.AsyncTask;

import com.norromex.show.FileHelper;
import com.norromex.show.JsonHelper;
import com.norromex.show.NotificationCenter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlineCategoryInfo {
	public static String kOnlineGifsUpdated = "kOnlineGifsUpdated";
	public String strID = null;
	public String strURL = null;
	public String strName = null;
	public boolean isHot = false;
	
    // cache;
	private ArrayList<String> mGifsURL = new ArrayList<String>();
	
	/**
	 * Missing keys leave fields null, while a non-string value throws ClassCastException out of
	 * the constructor. isHot depends only on the key being present, so "hot": false still sets it
	 * to true.
	 */
	public OnlineCategoryInfo(Map<String, ?> dic) {
		if(dic.containsKey("id"))
			strID = (String)dic.get("id");
		if(dic.containsKey("url"))
			strURL = (String)dic.get("url");
		if(dic.containsKey("name"))
			strName = (String)dic.get("name");
		if(dic.containsKey("hot"))
			isHot = true;
		
		loadGifs();
	}
	
	public List<String> getGifsURL() {
		return mGifsURL;
	}
	
	/**
	 * Builds <dir><id>.json and returns null when the id resolves outside the directory: id "../x"
	 * canonicalises to a sibling of categories/ and fails the prefix test. Appending the separator
	 * to the base stops a sibling named, say, categoriesX from passing. getCanonicalPath may throw
	 * IOException, which callers catch.
	 */
	private String localFilePath() throws IOException {
		String dirName = HotManager.categoryPath();
		String fileName = dirName + strID + ".json";
		String basePath = new File(dirName).getCanonicalPath() + File.separator;
		String targetPath = new File(fileName).getCanonicalPath();
		if(!targetPath.startsWith(basePath)) return null;
		return fileName;
	}
	
	/**
	 * Replaces the list only when the file parses to a map whose "gifs" value is a list; otherwise
	 * the previous URLs stay. All errors are swallowed.
	 */
	public void loadGifs() {
		if(strID == null) return ;
		
    	try {
    		String fileName = localFilePath();
    		if(fileName == null) return ;
	    	File f = new File(fileName);
	    	if(f.exists()) {
	        	String jsonString = FileHelper.readFileAsString(fileName);
	        	if(jsonString != null) {
	        		Map<String, ?> jsonMap = JsonHelper.toMap(jsonString);
	        		if(jsonMap != null && jsonMap.containsKey("gifs") && jsonMap.get("gifs") instanceof List) {
	        			List<String> gifsURL = (List<String>)jsonMap.get("gifs");
	        			mGifsURL.clear();
	        			mGifsURL.addAll(gifsURL);
	        		} 
	        	}
	    	}
    	} catch (Exception ex) {
    	}
	}

	/**
	 * Needs both a non-empty URL and a non-empty id, since the id names the local file; otherwise
	 * nothing is scheduled.
	 */
	public void updateGifs() {
		if(strURL == null || strURL.length() <= 0) return ;
		if(strID == null || strID.length() <= 0) return ;
		
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {  
            @Override  
            protected Boolean doInBackground(Void... params) {  
                boolean ret;
            	try {
            		String localPath = localFilePath();
            		String remotePath = strURL;
            		// A rejected id is treated as a failed download, so nothing is written and no
            		// notification follows.
            		if(localPath == null) {
            			ret = false;
            		} else {
            			ret = FileHelper.download(remotePath, localPath);
            		}
                } catch (Exception e) {
                	e.printStackTrace();
                	ret = false;
                }
	            return ret;
            }
            
            @Override
            protected void onPostExecute(Boolean updated) { 
            	// Runs on the UI thread, so listeners receive the notification there after the
            	// list has been reloaded.
            	if(updated) {
	                loadGifs();
	                HashMap<String, OnlineCategoryInfo> userInfo = new HashMap<String, OnlineCategoryInfo>();
	                userInfo.put("category", OnlineCategoryInfo.this);
            		NotificationCenter.defaultCenter().postNotification(kOnlineGifsUpdated, userInfo);
            	}
            }
            
        };
        task.execute(); 
	}
}
