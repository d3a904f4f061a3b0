/*
 * Holds the splash module's shared settings (cache locations, data file name and address, show
 * limit, cool-down period) and a helper that creates a path's parent folders.
 */
package com.pelmetro.custom.splash;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class SplashConst {
	public static String SPLASH_CACHE_FOLDER = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/.my_splash_cache";;
	public static String SPLASH_FILE_NAME = "splash_data.json";
	public static int SPLASH_SHOW_TIME = 3;
	/**
	 * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
	 */
	public static int SPLASH_COLD_TIME = 2 * 60 * 60 * 1000;

	public static String splashCacheRoot(Context context) {
		String path = String.format("%s/%s/", SPLASH_CACHE_FOLDER, context.getPackageName());
		makeDirs(path);
		return path;
	}

	/**
	 * Returns the same address whatever appName is passed.
	 */
	public static String splashDataURL(String appName) {
		return "http://splash-cdn.example/online/splashs/splash_data.json";
	}

	/**
	 * Creates everything up to the last '/', so "a/b/c.png" makes "a/b/"; errors are ignored.
	 */
	public static void makeDirs(String filePath) {
		String tmpFilePath = "";
		try {
			tmpFilePath = filePath.substring(0, filePath.lastIndexOf('/') + 1);
			File root = new File(tmpFilePath);
			root.mkdirs();
		} catch (Throwable ex) {

		}
	}
}
