/*
 * The Application object stores itself in a static field on creation and sets up state that other
 * code reads statically. That state is the app folder on external storage, the hot GIF folder and
 * its index file, the image loader, and DownloadFragment's saved visibility.
 */
package com.norromex.show;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class UIApplication extends Application {
	public static String mAppPath;
	public static String mHotgifsResourcePathString;
	public static String mHotgifsPath;
	public static String mStickerAppURL = "http://show.appserver.example/online/android/stickers.zip";
	// The app's own GIF cipher is not written (see Util): no modulus, no key.
	public static String mN = null;
	public static String mEncKey = null;

	private static UIApplication sApp = null;

	public static UIApplication getApp() {
		// Null until onCreate runs, so the static helpers below need the application to exist
		// first.
		return sApp;
	}

	public static SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(sApp);
	}

	public static boolean isPackageInstalled(String packageName) {
		try {
			// A lookup that throws NameNotFoundException is the "not installed" answer.
			sApp.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sApp = this;
		mAppPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/117show/";
		mHotgifsResourcePathString = mAppPath + "hotGifs/";
		mHotgifsPath = mHotgifsResourcePathString + "index.json";
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		DownloadFragment.restoreVisibility(getSharedPreferences());
	}
}
