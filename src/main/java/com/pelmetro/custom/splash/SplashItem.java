/*
 * Models one splash entry from the downloaded data list and manages its image. The constructor
 * reads the entry and rejects file names that resolve outside the splashs cache folder. It then
 * checks the date window and show count, clearing valid when either fails. Images are cached as
 * files: preloadImage downloads one in the background when absent, and loadImage shows the cached
 * file or falls back to a network load that also writes the cache. Paths, base URL and show counts
 * all come from the SplashManager singleton, so it must be initialised first.
 */
package com.pelmetro.custom.splash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SplashItem {
	public String descName;
	public String startDate;
	public String endDate;
	public String fileName;
	public boolean valid = true;

	/**
	 * A missing key or any other exception leaves valid false, which refreshSplashs uses to drop
	 * the item.
	 */
	public SplashItem(JSONObject obj) {
		try {
			descName = obj.getString("name");
			startDate = obj.getString("startDate");
			endDate = obj.getString("endDate");
			fileName = obj.getString("fileName");
			if (!isInsideFolder(SplashManager.getInstance().mSplashCacheFolder + "splashs/", fileName)) {
				valid = false;
				return;
			}
			checkValid();
		} catch (Exception e) {
			valid = false;
		}
	}
	
	/**
	 * Canonical paths make names like "../x" or absolute paths fail; the added separator also
	 * rejects a sibling such as "splashs2/x" and the folder itself.
	 */
	private static boolean isInsideFolder(String folder, String name) throws IOException {
		File base = new File(folder).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		return target.getPath().startsWith(base.getPath() + File.separator);
	}

	/**
	 * When the entry is inside its date window but over the show limit, asks the manager to reset
	 * the count if the cool-down has passed. valid was already cleared by checkShowCountVaild, so
	 * a reset only lets the entry back in on a later refresh.
	 */
	public void checkValid(){
		if (checkDateValid() && !checkShowCountVaild()) {
			SplashManager.getInstance().warmSplashIfNeed( fileName);
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public boolean checkDateValid() {
		boolean ret = false;
		// Plain string comparison works because zero-padded yyyy-MM-dd strings sort in date order;
		// both ends are inclusive, so an entry starting or ending today is valid.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String curDate = sdf.format(new Date());
		int result1 = startDate.compareTo(curDate);
		int result2 = endDate.compareTo(curDate);
		if (result1 <= 0 && result2 >= 0) {
			ret = true;
		} else {
			valid = false;
		}
		return ret;
	}
	
	public boolean checkShowCountVaild(){
		boolean ret = false;
		// With a limit of 3, counts 0 to 3 pass, so an entry is shown four times before its count
		// reaches 4 and excludes it.
		if (SplashManager.getInstance().splashShowCount( fileName) > SplashConst.SPLASH_SHOW_TIME) {
			valid = false;
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Also creates the splashs folder as a side effect, so callers can write the file straight
	 * away.
	 */
	public String cacheSplashPath() {
		String path = SplashManager.getInstance().mSplashCacheFolder
				+ "splashs/" + fileName;
		SplashConst.makeDirs(path);
		return path;
	}

	public String getCachePath(SplashCacheType type) {
		// Other types give an empty path, which isCacheExist treats as no file.
		String filePath = "";
		if (type == SplashCacheType.SPLASH) {
			filePath = cacheSplashPath();
		}
		return filePath;
	}

	public String getOnlineURL(SplashCacheType type) {
		String imageURL = null;
		if (type == SplashCacheType.SPLASH) {
			// Reads the manager's base URL at call time; refreshSplashs assigns it after the items
			// are built.
			imageURL = SplashManager.getInstance().mBaseURL + fileName;
		}
		return imageURL;
	}
	
	public boolean isCacheExist(SplashCacheType type) {
		String filePath = getCachePath(type);
		File file = new File(filePath);
		return file.exists();
	}

	public void saveCache(Bitmap loadedImage, SplashCacheType type) {
		FileOutputStream foStream = null;
		try {
			String filePath = getCachePath(type);
			File file = new File(filePath);
			// createNewFile does nothing if the file exists; the stream then overwrites it.
			file.createNewFile();
			foStream = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 20 has no effect.
			loadedImage.compress(Bitmap.CompressFormat.PNG, 20, foStream);
			foStream.flush();
			foStream.close();
		} catch (Exception e) {
			// a part-written image is no cache
			FileHelper.close(foStream);
			new File(getCachePath(type)).delete();
			e.printStackTrace();
		}
	}

	public void preloadImage(Context context, final SplashCacheType type) {
		// Skips the download when a cache file is present; the save happens later in the loader's
		// callback.
		if (isCacheExist(type) == false) {
			String imageURL = getOnlineURL(type);
			if(imageURL != null){
				ImageLoader.getInstance().loadImage(imageURL, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						saveCache(loadedImage, type);
					}
				});
			}
		}
	}

	public void loadImage(ImageView imageView, final SplashCacheType type) {
		if (isCacheExist(type)) {
			String filePath = getCachePath(type);
			File file = new File(filePath);
			try {
				InputStream fins = new FileInputStream(filePath);
				Bitmap bm = BitmapFactory.decodeStream(fins);
				fins.close();
				imageView.setImageBitmap(bm);
			} catch (Exception e) {
				// Deleting an unreadable file makes the next call fetch the image again.
				file.delete();
				e.printStackTrace();
			}
		} else {
			String imageURL = getOnlineURL(type);
			// The network fallback keeps the image in memory and writes it to the file cache on
			// completion, so the next call takes the file branch.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().build();
			ImageLoader.getInstance().displayImage(imageURL, imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					saveCache(loadedImage, type);
			  }
			});
		}
	}
}
