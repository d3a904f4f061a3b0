/*
 * Singleton that drives the splash feature. init stores the context and name, configures the image
 * loader, fixes the cache folder and starts a background download of the data file. refreshSplashs
 * parses that file into the list of valid SplashItems that showSplash and refreshAndPreload use.
 * Per-entry show counts, and the time a count passed the limit, are kept in default
 * SharedPreferences under keys built from the file name. init must run before any other method,
 * since the context and paths it sets are used everywhere else.
 */
package com.pelmetro.custom.splash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SplashManager {
	/**
	 * Created lazily on first getInstance; SplashItem also reaches the context and folders through
	 * it.
	 */
	static SplashManager instance = null;
	public static SplashManager getInstance(){
		if(instance == null){
			instance = new SplashManager();
		}
		return instance;
	}
	
	Context mContext = null;
	boolean mShowSplash = false;
	String mSplashCacheFolder = null;
	String mSplashDataFile = null ; 
	String mName = null;
	String mBaseURL = null;
	ArrayList<SplashItem> mSplashs = null;
	
	public void init(Context context , final String name){
		mContext = context;
		mName = name;
		
		//初始化 ImageLoader
		initImageLoader(context);
		
		//缓存目录下创建子目录 cacheFolder 和 dataUrl
		mSplashCacheFolder = SplashConst.splashCacheRoot(context);
		mSplashDataFile = mSplashCacheFolder + SplashConst.SPLASH_FILE_NAME;
		
		updateDataFile();
	}
	
	public void initImageLoader(Context context){
		// getExternalCacheDir can return null when external storage is unavailable, so the folder
		// is only created when a path exists.
		File diskCachePath = context.getExternalCacheDir();
		if(diskCachePath != null && !diskCachePath.exists()){
			diskCachePath.mkdirs();
		}
		// A single worker with last-in-first-out order fetches the most recently requested image
		// first, with a 2 MB memory cache.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.memoryCacheSize(1024 * 1024 * 2)
        .threadPoolSize(1)
		.denyCacheImageMultipleSizesInMemory()
		.discCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		ImageLoader.getInstance().init(config);
	}
	
	//建议程序刚运行的时候在initLoser后preloadImage
	public void refreshAndPreload(){
		refreshSplashs();
		
		// refreshSplashs always assigns a new list, so mSplashs is not null here; each valid item
		// starts a background download if its file is not cached.
		for(int i = 0 ; i < mSplashs.size() ; i++){
			SplashItem ad = mSplashs.get(i);
			ad.preloadImage(mContext, SplashCacheType.SPLASH);
		}
	}
	
	public boolean showSplash(){
		boolean ret = false;
		List<SplashItem> splashs = getSplashs();
		// Only the first valid entry is used; if its image is not cached yet, the download starts
		// and false is returned, so it can be shown on a later call.
		if (splashs.size() != 0) {
			SplashItem splash = splashs.get(0);
			if (false == splash.isCacheExist(SplashCacheType.SPLASH)) {
				splash.preloadImage(mContext, SplashCacheType.SPLASH);
			} else {
				final SplashView splashView = new SplashView(mContext, splash);
				splashView.show();

				// 2 秒后关闭 splash
				new Handler().postDelayed(new Runnable() {
					public void run() {
						splashView.dismiss();
					}
				}, 2000);
				// The count rises when the splash is shown, not when it is dismissed.
				incSplashShowCount(splash.fileName);
				ret = true;
			}
		}
		return ret;
	}
	
	public List<SplashItem> getSplashs() {
		// Loads only once; later changes to the data file are picked up only through
		// refreshSplashs.
		if (mSplashs == null) {
			refreshSplashs();
		}
		return mSplashs;
	}

	public void updateDataFile() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Runs off the main thread, so a refresh right after init may still read the
				// previous file or find none.
				FileHelper.download(SplashConst.splashDataURL(mName), mSplashDataFile);
				return "";
			}
			@Override
			protected void onPostExecute(String response) {
				
			}
		};
		task.execute();
	}
	
	public void clearCache(){
		// Deletes only plain files directly in the folder, such as the data file; the splashs
		// subfolder and its images are kept.
		File folder = new File(mSplashCacheFolder);
		if (folder.exists() && folder.isDirectory()) {
			File[] childFiles = folder.listFiles();
			for (int i = 0; i < childFiles.length; i++) {
				if (childFiles[i].isFile()) {
					childFiles[i].delete();;
				}
			}
		}
	}
	
	public void refreshSplashs(){
		// The list is replaced first, so a missing or unreadable file leaves it empty, or holding
		// the items parsed before the error.
		mSplashs = new ArrayList<SplashItem>();
		File file = new File(mSplashDataFile);
		boolean exists = file.exists();
		try {
			if (exists) {
				String json = FileHelper.readFileAsString(mSplashDataFile);
				JSONTokener jsonParser = new JSONTokener(json);
				JSONObject objOnline = (JSONObject) jsonParser.nextValue();
				JSONArray tabAds = objOnline.getJSONArray("data");
				for (int i = 0; i < tabAds.length(); i++) {
					JSONObject obj = (JSONObject) tabAds.get(i);
					SplashItem ad = new SplashItem(obj);
					if (ad.valid) {
						mSplashs.add(ad);
					}
				}
				// Read after the items, so a missing baseURL key keeps the items but leaves
				// mBaseURL at its old value.
				mBaseURL = objOnline.getString("baseURL");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void incSplashShowCount(String fileName){
		String tag = String.format("splash_%s", fileName);
		SharedPreferences info = PreferenceManager.getDefaultSharedPreferences(mContext);
		int count = info.getInt(tag, 0) + 1;
		info.edit().putInt(tag, count).commit();
		// From the fourth show on (count 4 > 3), the time is stamped again on each show, so the
		// cool-down counts from the latest one.
		if (count > SplashConst.SPLASH_SHOW_TIME) {
			String lastTimeTag = String.format("splash_last_time_%s", fileName);
			long curTime = System.currentTimeMillis();
			info.edit().putLong(lastTimeTag, curTime).commit();
		}
	}
	
	public void warmSplashIfNeed(String fileName) {
		SharedPreferences info = PreferenceManager.getDefaultSharedPreferences(mContext);
		String lastTimeTag = String.format("splash_last_time_%s", fileName);
		long lastTime = info.getLong(lastTimeTag, 0);
		long curTime = System.currentTimeMillis();
		// A count stamped at time T is reset on the first check after T + 7,200,000 ms; with no
		// stored time the default 0 makes the gap huge, so the count is reset.
		if (curTime - lastTime > SplashConst.SPLASH_COLD_TIME) {
			String tag = String.format("splash_%s", fileName);
			info.edit().putInt(tag, 0).commit();
		}
	}
	
	public int splashShowCount(String fileName){
		String tag = String.format("splash_%s", fileName);
		SharedPreferences info = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The default of 0 gives an entry that was never shown a clean count.
		return info.getInt(tag, 0);
	}
}
