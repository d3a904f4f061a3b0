/*
 * Starts each missing file's download at most once. loadImmediately either returns the cached
 * path, or queues an EGODownloadTask on a two-thread pool and returns null. The task reports back
 * through onDownloadComplete, which frees the URL and notifies observers.
 */
package com.norromex.download;

import com.norromex.show.NotificationCenter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads files from the web into EGOCache, one EGODownloadTask a URL at a time, and tells
 * EGOLoaderFinished's observers ({"url", "result"}) when a download ends.
 */
public class EGOLoader {
	public static final String EGOLoaderFinished = "EGOLoaderFinished";
	private static EGOLoader instance = null;
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Map<String, EGODownloadTask> running = new HashMap<String, EGODownloadTask>();

	public static synchronized EGOLoader sharedLoader() {
		if (instance == null)
			instance = new EGOLoader();
		return instance;
	}

	/** The cached file of url, or null while it is being fetched. */
	public synchronized String loadImmediately(String url) {
		String path = EGOCache.sharedCache().pathFor(EGOCache.MD5(url));
		// running keeps a second call for the same URL from queuing another task while the first
		// is still going.
		if (path == null && !running.containsKey(url)) {
			EGODownloadTask task = new EGODownloadTask(url);
			running.put(url, task);
			executor.execute(task);
		}
		return path;
	}

	public void onDownloadComplete(String url, EGODownloadTask task, boolean ok) {
		synchronized (this) {
			// Only the map change is locked and the notification goes out afterwards. Observers
			// that call loadImmediately then find the URL free, so a failed URL can be tried
			// again.
			running.remove(url);
		}
		Map<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("url", url);
		userInfo.put("result", ok);
		NotificationCenter.defaultCenter().postNotification(EGOLoaderFinished, userInfo);
	}
}
