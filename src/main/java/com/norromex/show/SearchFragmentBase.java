/*
 * Base fragment for search screens that can export the GIF currently shown. getCurrentGif resolves
 * mCurUrl through the loader to a local file. It writes a thumbnail scaled to 150 and a copy of
 * that file into two folders on external storage, both named by the MD5 of the URL. It then reads
 * the pair back into a GifInfo. It can also move the saved path to the front of the shared recent
 * list in DownloadFragment and persist that list.
 */
package com.norromex.show;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.norromex.download.EGOCache;
import com.norromex.download.EGOLoader;
import com.norromex.libgif.BitmapUtil;
import com.norromex.show.dal.GifInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public abstract class SearchFragmentBase extends Fragment {	
	protected String mCurUrl = "";
	protected String mCurFileLocalPath = null;

	protected EditText mSearchEdit = null;
	protected String mSearchCategory = null;
	public String getSearchCategory() {
		// Falls back to a fixed default label when the category is null or empty.
		return (mSearchCategory!=null && mSearchCategory.length()!=0?mSearchCategory:"搜索");
	}
	
	public abstract void startPlay();
	public abstract void stopPlay();
	/**
	 * By default the back key is not consumed; subclasses return true when they handle it.
	 */
	public boolean onBackKey() {
		return false;
	}	
	public GifInfo getCurrentGif(boolean addToRecent) {
		StringBuffer path = new StringBuffer();
		StringBuffer thumbPath = new StringBuffer();
		// The buffers are filled only on success, so a false result means no GifInfo.
		if (!saveCurrentToLocal(path, thumbPath)) return null;
		GifInfo info = new GifInfo();
		info.gif = FileHelper.getBytesFromFile(new File(path.toString()));
		info.thumb = FileHelper.getBytesFromFile(new File(thumbPath.toString()));
		info.recentPath = path.toString();
		try {
			// The catch covers a null mSearchEdit, leaving extSearchWords unset.
			info.extSearchWords = mSearchEdit.getText().toString();
		} catch (Exception e) {
		}
		if (addToRecent) {
			// the tabs only need rebuilding when the recent list was empty before
			boolean needRefresh = DownloadFragment.mLatest.size()==0;
			// remove returns true while a copy remains, so every duplicate is dropped first;
			// [a,b,a] with a becomes [b], then [a,b] after the add.
			while (DownloadFragment.mLatest.remove(path.toString())) {}
			DownloadFragment.mLatest.add(0, path.toString());
			DownloadFragment.saveSettings(UIApplication.getSharedPreferences());
			if (needRefresh) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof HomeViewBase)
					((HomeViewBase)activity).refreshTabs();
			}
		}
		return info;
	}

	private boolean saveCurrentToLocal(StringBuffer path, StringBuffer thumbPath) {
		boolean ret = false;
		try {
			String p = null;
			if (mCurUrl != null)
				p = EGOLoader.sharedLoader().loadImmediately(mCurUrl);
			// A null path ends the call before any folder or file is written.
			if (p == null) return false;
			// Naming both files by the URL hash makes a repeated save overwrite the same pair.
			String t = EGOCache.MD5(mCurUrl);
			if (t==null || t.length()==0) return false;
			Bitmap b = BitmapUtil.scaleImage(p, 150);
			String savePath1 = Environment.getExternalStorageDirectory() + "/117show/pkgs/search/Gifs/";
			String savePath2 = Environment.getExternalStorageDirectory() + "/117show/pkgs/search/Thumbs/";
			String newPath = savePath1 + t + ".gif";
			String newPath2 = savePath2 + t + ".gif";
			File localPath = new File(savePath1);
			localPath.mkdirs();
			localPath = new File(savePath2);
			localPath.mkdirs();
			// If scaling fails, nothing is written and false is returned; the GIF is copied only
			// after its thumbnail exists.
			if (b!=null) {
				FileOutputStream out = new FileOutputStream(new File(newPath2));
				try {
					b.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.flush();
				} finally {
					out.close();
				}
				if (copyFile(p, newPath)) {
					path.append(newPath);
					thumbPath.append(newPath2);
					ret = true;
				}
			}
		} catch (Exception e) {}
		return ret;
	}

	private boolean copyFile(String oldPath, String newPath) { 
		boolean ret = false;
		InputStream inStream = null;
		FileOutputStream fs = null;
		try { 
			int byteread = 0; 
			File oldfile = new File(oldPath); 
			// A missing source returns false without creating the destination.
			if (oldfile.exists()) {
				inStream = new FileInputStream(oldPath);
				fs = new FileOutputStream(newPath); 
				byte[] buffer = new byte[1024]; 
				while ((byteread = inStream.read(buffer)) > 0) { 
					fs.write(buffer, 0, byteread); 
				}
				// ret becomes true only after both closes succeed; finally closes the streams on
				// error paths.
				inStream.close(); 
				fs.close();
				ret = true;
			} 
		} catch (Exception e) { 
		} finally {
			FileHelper.close(inStream);
			FileHelper.close(fs);
		}
		return ret;
	}
	
	public void focusEdit() {
		if (mSearchEdit != null)
			mSearchEdit.requestFocus();
	}		
}
