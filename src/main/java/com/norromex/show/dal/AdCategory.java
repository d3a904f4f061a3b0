/*
 * Parses one ad entry from JSON and decides in the constructor whether the ad may be shown. It
 * also caches the ad's images as PNG files under the app path. The constructor clears valid if a
 * required field is missing, if weight is not positive, if the package is installed, or if the ad
 * was marked as shown before. markAdUsed stores that last flag in shared preferences, so an ad
 * built after the call comes out invalid. saveCache, isCacheExist and loadImage all get their file
 * from getCachePath.
 */
package com.norromex.show.dal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.norromex.show.UIApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class AdCategory {
	public enum AdCacheType {
		ICON, SPOT, ROUND_ICON
	}
	public String appName;
	public String appLink;
	public String iconURL;
	public String imageURL;
	public String packageName;
	public int weight;
	public boolean hasRoundIcon = false;
	public int ceil;
	public String roundIconURL;
	// 是否是推荐应用
	public boolean isRecommend = false;
	public boolean valid = true;
	
	public AdCategory(JSONObject obj) {
		
		// The five required fields share one try, so the first missing key stops the later ones
		// from being read and leaves them null. It also clears valid, but parsing still goes on
		// below.
		try {
			packageName = obj.getString("packageName");
			appName = obj.getString("appName");
			appLink = obj.getString("appLink");
			iconURL = obj.getString("iconURL");
			imageURL = obj.getString("imageURL");
		} catch (Exception e) {
			valid = false;
		}
		try {
			roundIconURL = obj.getString("roundIconURL");
			hasRoundIcon = true;
		} catch (Exception e) {
			hasRoundIcon = false;
		}
		
		// A missing or non-numeric weight defaults to 1, but an explicit 0 or negative value marks
		// the ad invalid.
		try {
			weight = obj.getInt("weight");
			if (weight <= 0) {
				valid = false;
			}
		} catch (Exception e) {
			weight = 1;
		}
		
		try {
			isRecommend = obj.getString("isRecommend").equals("true");
		} catch (Exception e) {
			isRecommend = false;
		}
		
		// An installed package makes the ad invalid without reading preferences; otherwise an
		// earlier markAdUsed has the same effect.
		if (UIApplication.isPackageInstalled(packageName)) {
			valid = false;
		} else {
			if (isAdUsed()) {
				valid = false;
			}
		}
	}
	public String cacheSpotPath() {
		return UIApplication.mAppPath + "tabAds/spots/" + packageName + ".png";
	}
	public String cacheIconPath() {
		return UIApplication.mAppPath + "tabAds/icons/" + packageName + ".png";
	}
	public String cacheRoundIconPath() {
		return UIApplication.mAppPath + "tabAds/icons/" + packageName + "_round" + ".png";
	}
	/**
	 * ICON and ROUND_ICON share the icons folder and differ only by the _round suffix, e.g.
	 * package a.b gives icons/a.b.png and icons/a.b_round.png; a null type matches no branch.
	 */
	public String getCachePath(AdCacheType type) {
		String filePath = "";
		if (type == AdCacheType.ICON) {
			filePath = cacheIconPath();
		} else if (type == AdCacheType.ROUND_ICON) {
			filePath = cacheRoundIconPath();
		} else if (type == AdCacheType.SPOT) {
			filePath = cacheSpotPath();
		}
		
		return filePath;
	}
	public boolean isCacheExist(AdCacheType type) {
		
		String filePath = getCachePath(type);
		File file = new File(filePath);
		
		return file.exists();
	}
	public void saveCache(Bitmap loadedImage, AdCacheType type) {
		try {
			String filePath = getCachePath(type);

			File file = new File(filePath);
			File tmpDir;

			// 创建目录
			String tmpFilePath = filePath.substring(0,
					filePath.lastIndexOf('/') + 1);
			// The substring keeps everything up to and including the last slash, e.g.
			// .../tabAds/icons/a.b.png gives .../tabAds/icons/, and mkdirs creates that folder if
			// it is absent.
			tmpDir = new File(tmpFilePath);
			tmpDir.mkdirs();

			file.createNewFile();

			FileOutputStream foStream = new FileOutputStream(file);
			// PNG is lossless, so the quality argument 20 does not change the output.
			loadedImage.compress(Bitmap.CompressFormat.PNG, 20, foStream);

			foStream.flush();
			foStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void loadImage(ImageView imageView, AdCacheType type) {
			
		String filePath = getCachePath(type);
		File file = new File(filePath);
		try {
			InputStream fins = new FileInputStream(filePath);  
			Bitmap bm = BitmapFactory.decodeStream(fins);
			fins.close();
			imageView.setImageBitmap(bm);
		} catch (Exception e) {
			// Any read or decode exception deletes the cached file, so isCacheExist then reports
			// it missing and the image can be saved again.
			file.delete();
			e.printStackTrace();
		}
	}
	/**
	 * Deletes only the plain files directly inside spots and icons, which covers both icon kinds;
	 * subfolders are left.
	 */
	public static void refreshCache() {
		String folderPath = UIApplication.mAppPath + "tabAds/spots/";
		File folder = new File(folderPath);
		if (folder.exists() && folder.isDirectory()) {
			File[] childFiles = folder.listFiles();
			for (int i = 0; i < childFiles.length; i++) {
				if (childFiles[i].isFile()) {
					childFiles[i].delete();
				}
			}
		}
		
		folderPath = UIApplication.mAppPath + "tabAds/icons/";
		folder = new File(folderPath);
		if (folder.exists() && folder.isDirectory()) {
			File[] childFiles = folder.listFiles();
			for (int i = 0; i < childFiles.length; i++) {
				if (childFiles[i].isFile()) {
					childFiles[i].delete();
				}
			}			
		} 
	}
	/**
	 * The key is ad_showed_ plus the package name, committed synchronously; the constructor reads
	 * it through isAdUsed.
	 */
	public void markAdUsed() {
		String tag = String.format("ad_showed_%s", packageName);
		UIApplication.getSharedPreferences().edit().putBoolean(tag, true).commit();
	}
	public boolean isAdUsed() {
		String tag = String.format("ad_showed_%s", packageName);
		return UIApplication.getSharedPreferences().getBoolean(tag, false);
	}
	/**
	 * Uses a separate ad_installed_ key, which the constructor does not read.
	 */
	public void markAdInstalled() {
		String tag = String.format("ad_installed_%s", packageName);
		UIApplication.getSharedPreferences().edit().putBoolean(tag, true).commit();
	}
	public boolean isAdInstalled() {
		String tag = String.format("ad_installed_%s", packageName);
		return UIApplication.getSharedPreferences().getBoolean(tag, false);
	}
}
