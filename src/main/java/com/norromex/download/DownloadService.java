/*
 * Runs download jobs described by ActionData parcelables one at a time on a background
 * HandlerThread. onStartCommand queues each job, and ServiceHandler calls doAction and then
 * stopSelf with that job's start id. doAction picks a flow by mAction: a zip unpacked into pkgs/
 * with local.json updated (1), online/data.json (2), the index at mHotgifsPath (3), one GIF plus
 * its thumbnail (5), or zips carrying libsticker.so (6, 7). These flows are built from download,
 * unpackZip and JSON file updates. Progress goes out as broadcasts with action 4, and each job
 * ends with a broadcast carrying its own action code and result.
 */
package com.norromex.download;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.norromex.show.DownloadFragment;
import com.norromex.show.FileHelper;
import com.norromex.show.R;
import com.norromex.show.UIApplication;
import com.norromex.show.Util;
import com.norromex.show.dal.AdCategory;
import com.norromex.show.dal.StickerTemplateManager;
import com.norromex.show.dal.TipsManager;
import com.norromex.show.dal.WorldCupManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DownloadService extends Service {

	/**
	 * Set true in onCreate and false in onDestroy, so it tells whether an instance of this service
	 * currently exists in the process.
	 */
	public static boolean serviceState = false;
	/**
	 * Cleared by doAction when an action 6 job ends, whether it succeeds, fails or throws; this
	 * class never sets it to true.
	 */
	public static boolean mIsDownloadingStickerApp = false;
	/**
	 * Cleared by doAction when an action 7 job ends, whether it succeeds, fails or throws; this
	 * class never sets it to true.
	 */
	public static boolean mIsDownloadingWorldcup = false;

	public static final String BROADCAST_DOWNLOAD_FINISH_ACTION = "com.norromex.show.download-finished";

	public static final String SERVER_URL = "http://show.appserver.example/";
	/**
	 * The progress bar is split: downloading fills the first 60 points and unpacking the last 40.
	 */
	public static final float SHOW_PERCENT_PART_DOWNLOAD = 0.6f;
	public static final float SHOW_PERCENT_PART_UNZIP = 0.4f;

	/**
	 * Bound to the HandlerThread's looper, so jobs run serially off the main thread;
	 * stopSelf(startId) after each job lets the service stop only once the latest start request
	 * has been handled.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			DownloadService.this.doAction((ActionData) msg.obj);
			DownloadService.this.stopSelf(msg.arg1);
		}
	}

	private NotificationManager mNM;

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	SharedPreferences mPreferences;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		serviceState = true;
		mNM = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				1);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		mPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent (as on a sticky restart) or one without an "action" parcelable stops that
		// start id and returns NOT_STICKY; a queued job returns START_STICKY.
		int ret = START_NOT_STICKY;
		if (intent == null) {
			stopSelf(startId);
			return ret;
		}

		ActionData action = null;

		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			action = (ActionData) bundle.getParcelable("action");
		}
		if (action == null) {
			stopSelf(startId);
			return ret;
		}

		// arg1 carries the start id so the handler can pass it to stopSelf after doAction returns.
		Message m = mServiceHandler.obtainMessage();
		m.arg1 = startId;
		m.obj = action;
		mServiceHandler.sendMessage(m);

		ret = START_STICKY;

		return ret;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("SERVICE-DESTROY", "DESTORY");
		serviceState = false;
		// Quitting the looper ends the worker thread; messages still queued are dropped and never
		// run.
		mServiceLooper.quit();
	}

	void showNotification(String textToShow, String tickerText,
			ActionData action) {
		// No notification is posted here. For action 1 jobs the text is kept in mLastMessage,
		// which doAction's final broadcast sends as "msg"; other actions leave it untouched.
		if (action.mAction == 1) {
			action.mLastMessage = textToShow;
		}
	}

	/**
	 * Extracts every file entry of the zip at zipname under path, which must end with '/' because
	 * entry names are appended to it directly. Returns false on any IOException, leaving files
	 * already written in place. With a non-null service it broadcasts progress as action 4 with
	 * result -1, starting at 60 percent.
	 */
	public static boolean unpackZip(DownloadService service, String path,
			String zipname, ActionData action) {
		Intent intent;
		if (service != null) {
			intent = new Intent(BROADCAST_DOWNLOAD_FINISH_ACTION);
			intent.putExtra("action", 4);
			intent.putExtra("engName", action.mItemName);
			intent.putExtra("msg", "\u89e3\u538b\u4e2d");
			intent.putExtra("percent", (int) (0.6f * 100));
			intent.putExtra("result", -1);
			intent.putExtra("retry", 0);
			service.sendBroadcast(intent);
		}
		InputStream is;
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try {
			String filename;
			is = new FileInputStream(zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			long lenTotle = 0;
			long percent = 0;
			// available() on the freshly opened file stream gives the zip's compressed size, while
			// lenTotle counts uncompressed bytes, so the ratio can pass 100; the broadcast value
			// is capped at 99.
			int fileSize = is.available();
			long percent2 = 0;

			// The canonical base gets a trailing separator, so a sibling directory such as pkgs2
			// cannot pass the prefix test for pkgs.
			String basePath = new File(path).getCanonicalPath();
			String basePrefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;

			while ((ze = zis.getNextEntry()) != null) {
				// Directory entries are skipped; each file's parent directories are created from
				// its own path below.
				if (ze.isDirectory()) {
					zis.closeEntry();
					continue;
				}
				filename = path + ze.getName();
				String entryPath = new File(filename).getCanonicalPath();
				// An entry whose canonical path leaves the target directory, for example through
				// ../, aborts the whole extraction with an IOException, so the method returns
				// false.
				if (!entryPath.startsWith(basePrefix)) {
					zis.close();
					throw new IOException("Zip entry outside of target directory: "
							+ ze.getName());
				}
				
				String filePath = filename.substring(0,
						filename.lastIndexOf('/') + 1);
				File desFile = new File(filePath);
				desFile.mkdirs();

				fout = new FileOutputStream(filename);
				
				while ((count = zis.read(buffer)) != -1) {
					// Broadcasts are throttled. At 10% with percent 0 one fires and percent
					// becomes max(8, 10) = 10; the next fires at 11% and sets max(18, 11) = 18, so
					// later ones come at least 8 points apart.
					if (fileSize > 0 && lenTotle * 100 / fileSize > percent) {
						// This is to rate the current decompress progress. May
						// be useful in a UI
						if (service != null) {
							percent2 = Math.min(99, lenTotle * 100 / fileSize);
							intent = new Intent(BROADCAST_DOWNLOAD_FINISH_ACTION);
							intent.putExtra("action", 4);
							intent.putExtra("engName", action.mItemName);
							intent.putExtra("msg", "\u6b63\u5728\u89e3\u6790" + percent2
									+ "%");
							// Maps unpack progress into the 60 to 100 range; for example, percent2
							// = 25 gives 60 + 0.4 × 25 = 70.
							intent.putExtra("percent", (int) (SHOW_PERCENT_PART_DOWNLOAD * 100 + SHOW_PERCENT_PART_UNZIP * percent2));
							intent.putExtra("result", -1);
							intent.putExtra("retry", 0);
							service.sendBroadcast(intent);
						}

						percent = Math.max(percent + 8, lenTotle * 100
								/ fileSize);
					}
					fout.write(buffer, 0, count);
					lenTotle += count;
				}
				// Each entry's output stream is closed here; if an exception occurs, the finally
				// block closes the latest one.
				fout.close();
				zis.closeEntry();
			}
			zis.close();

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			FileHelper.close(fout);
			FileHelper.close(zis);
		}
		return true;
	}

	/**
	 * Streams currentURL into currentFile, retrying while action.mRetry stays at or below 3. The
	 * counter is not reset here, so an action whose mRetry is 0 gets up to four attempts. Returns
	 * true once a read loop ends, and false when the retries run out or storage is too small.
	 */
	public boolean download(String currentURL, String currentFile,
			ActionData action) {
		// Free bytes on external storage are available blocks × block size, with both cast to long
		// before multiplying so large volumes do not overflow int.
		StatFs stat_fs = new StatFs(
				Environment.getExternalStorageDirectory().getPath());
		long avail_sd_space = (long) stat_fs.getAvailableBlocks()
				* (long) stat_fs.getBlockSize();
		long B_Available = avail_sd_space;
		Log.d("CURRENT URL", currentURL);
		Log.d("CURRENT FILE", currentFile);
		Log.d("SPACE", "" + B_Available + "");

		// The parent directory of currentFile, up to and including the last '/', is created once
		// before the retry loop.
		String tmpFilePath = currentFile.substring(0,
				currentFile.lastIndexOf('/') + 1);
		File desFile = new File(tmpFilePath);
		desFile.mkdirs();

		boolean succ = false;
		while (action.mRetry <= 3 && !succ) {
			succ = false;
			FileOutputStream f = null;
			InputStream in = null;
			try {
				Intent intent;

				URL url = new URL(currentURL);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setConnectTimeout(4000);
				c.setReadTimeout(30000);
				c.setRequestMethod("GET");
				c.connect();

				// getContentLength is -1 when the server sends no length. The space check then
				// passes, and no progress broadcasts are sent, since they need fileSize > 0.
				long fileSize = c.getContentLength();
				Log.d("FILESIZE", "" + fileSize + "");

				if (B_Available > fileSize) {
					// Each attempt reopens currentFile from scratch, discarding bytes written by a
					// failed one.
					f = new FileOutputStream(new File(
							currentFile));
					in = c.getInputStream();

					byte[] buffer = new byte[10240];
					int len1 = 0;
					long lenTotle = 0;
					long percent = 0;
					while ((len1 = in.read(buffer)) > 0) {
						// Progress is broadcast only for actions 1, 6 and 7, at least 5 points
						// apart, and scaled into 0 to 60. For example, half downloaded sends 50 in
						// msg and 0.6 × 50 = 30 as percent. result is always -1 here because succ
						// is still false.
						if ((fileSize > 0) && (lenTotle * 100 / fileSize > percent)) {
							if (action.mAction == 1
									|| action.mAction == 6
									|| action.mAction == 7) {
								intent = new Intent(
										BROADCAST_DOWNLOAD_FINISH_ACTION);
								intent.putExtra("action", 4);
								intent.putExtra("engName", action.mItemName);
								intent.putExtra("msg",
										"\u4e0b\u8f7d\u4e2d" + (lenTotle * 100 / fileSize)
												+ "%");
								intent.putExtra("percent",
										(int) (SHOW_PERCENT_PART_DOWNLOAD * (lenTotle * 100) / fileSize));
								intent.putExtra("result", succ ? 0 : -1);
								intent.putExtra("retry", action.mRetry);
								if (action.mItemName != null)
									intent.putExtra("engName", action.mItemName);
								if (action.mItemNameZhCN != null)
									intent.putExtra("chName",
											action.mItemNameZhCN);
								this.sendBroadcast(intent);
							}
							percent = Math.max(percent + 5, lenTotle * 100
									/ (int) fileSize);
						}
						f.write(buffer, 0, len1);
						lenTotle = lenTotle + len1;
					}

					f.close();
					succ = true;

				} else {
					// Too little space is not retried: the loop ends at once and the method
					// returns false.
					showNotification(getResources().getString(
							R.string.notification_no_memory),
							getResources().getString(R.string.app_name),
							action);
					c.disconnect();
					succ = false;
					break;
				}
			} catch (Exception e) {
				// Any failure counts one retry and restarts the whole download: opening the
				// connection, the 4 s connect timeout, the 30 s read timeout, or a write.
				action.mRetry++;
			} finally {
				FileHelper.close(f);
				FileHelper.close(in);
			}
		}
		return succ;
	}

	/**
	 * Runs one job chosen by action.mAction, then broadcasts its outcome unless case 3 found
	 * nothing new. Exceptions thrown inside the switch land in the outer catch, which skips the
	 * deletion of tmp/cur.
	 */
	public void doAction(ActionData action) {
		boolean succ = false, needBroadcast = true;
		// Scratch file used by cases 1, 2, 6 and 7; cases 3 and 5 write elsewhere.
		String currentFile = UIApplication.mAppPath + "tmp/cur";
		String currentURL = "";
		try {
			Log.d("DownloadAction", "=============begin============="
					+ "(" + action.mAction + ")");
			switch (action.mAction) {
			case 1:
				// Download the *.zip
				currentURL = action.mDownloadUrl;
				succ = download(currentURL, currentFile, action);
				if (!succ) {
					throw new Exception("Download failed!");
				}

				// Unzip the *.zip
				if (unpackZip(this, UIApplication.mAppPath + "pkgs/", currentFile, action)) {
					String file = UIApplication.mAppPath + "pkgs/local.json";
					JSONArray object = null;
					try {
						String data = FileHelper.readFileAsString(file);
						JSONTokener jsonParser = new JSONTokener(data);
						// A missing or unparsable local.json, or one that is not an array, leaves
						// object null, and it is replaced by an empty array below.
						object = (JSONArray) jsonParser.nextValue();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (object == null) {
						object = new JSONArray();
					}

					// Entries are matched by exact name. A match is overwritten at its position
					// with a fresh object; otherwise the new entry is appended at the end.
					int updateIndex = -1;
					for (int i = 0; i < object.length(); ++i) {
						JSONObject item = (JSONObject) object.get(i);
						String name = item.getString("name");
						if (name.compareTo(action.mItemName) == 0) {
							updateIndex = i;
							break;
						}
					}

					if (updateIndex == -1) {
						JSONObject item = new JSONObject();
						item.put("name", action.mItemName);
						item.put("name-zh_CN", action.mItemNameZhCN);
						item.put("modifyDate", action.mItemModifyDate);
						item.put("num", action.mItemNum);
						object.put(item);
					} else {
						JSONObject item = new JSONObject();
						item.put("name", action.mItemName);
						item.put("name-zh_CN", action.mItemNameZhCN);
						item.put("modifyDate", action.mItemModifyDate);
						item.put("num", action.mItemNum);
						object.put(updateIndex, item);
					}

					String data = object.toString();
					FileHelper.writeFileAsString(file, data);
					DownloadFragment.setVisibility(action.mItemName, true);

					showNotification(
							getResources().getString(
									R.string.notification_catalog_downloaded),
							getResources().getString(R.string.app_name), action);
					succ = true;
				} else {
					showNotification(getResources().getString(
							R.string.notification_decompress_error),
							getResources().getString(R.string.app_name),
							action);
					succ = false;
				}

				break;
			case 2:
				currentURL = action.mDownloadUrl;
				succ = download(currentURL, currentFile, action);
				if (!succ) {
					throw new Exception("Download failed!");
				}

				{
					// The download is accepted only if it parses as an object with
					// thumbsModifyDate, thumbsUrl and state; otherwise succ becomes false and
					// online/data.json is left as is.
					String destFileName = UIApplication.mAppPath + "online/data.json";
					String tmpFilePath = destFileName.substring(0,
							destFileName.lastIndexOf('/') + 1);
					File desFile = new File(tmpFilePath);
					desFile.mkdirs();

					try {

						// Read before the new data is copied over; when thumbsModifyDate differs
						// from it, the AdCategory cache is refreshed.
						String lastModifyDate = TipsManager
								.getLastOnlineModifyDate();
						String data = FileHelper.readFileAsString(currentFile);
						JSONTokener jsonParser = new JSONTokener(data);
						JSONObject object = (JSONObject) jsonParser
								.nextValue();

						String thumbsModifyDate = object
								.getString("thumbsModifyDate");
						String newThumbUrl = object.getString("thumbsUrl");
						int state = object.getInt("state");
						TipsManager.getInstance().setOnlineState(state);
						FileHelper.copyFile(new File(currentFile), new File(
								destFileName));

						if (thumbsModifyDate.compareTo(lastModifyDate) != 0) {
							AdCategory.refreshCache();
						}

						succ = true;
					} catch (Exception e) {
						succ = false;
					}

				}
				break;

			case 3:
				// Downloaded to its own temp file rather than tmp/cur, and left there afterwards;
				// the cached copy lives at mHotgifsPath.
				String tmpDateFileString = UIApplication.mAppPath + "tmp/index.json";
				currentURL = action.mDownloadUrl;
				succ = download(currentURL, tmpDateFileString, action);
				if (!succ) {
					throw new Exception("Download failed!");
				}

				{
					String destFileName = UIApplication.mHotgifsPath;
					String tmpFilePath = destFileName.substring(0,
							destFileName.lastIndexOf('/') + 1);
					File desFile = new File(tmpFilePath);
					desFile.mkdirs();

					// A missing or unreadable cached index leaves this empty, so the downloaded
					// index is copied unless its ModifyDate is empty too.
					String lastModifyDate = "";
					try {

						String data = FileHelper
								.readFileAsString(destFileName);
						JSONTokener jsonParser = new JSONTokener(data);
						JSONObject object = (JSONObject) jsonParser
								.nextValue();

						String thumbsModifyDate = object
								.getString("ModifyDate");
						lastModifyDate = thumbsModifyDate;
					} catch (Exception e) {

					}

					String currentModifyDate = "";
					try {

						String data = FileHelper
								.readFileAsString(tmpDateFileString);
						JSONTokener jsonParser = new JSONTokener(data);
						JSONObject object = (JSONObject) jsonParser
								.nextValue();

						String thumbsModifyDate = object
								.getString("ModifyDate");
						currentModifyDate = thumbsModifyDate;
					} catch (Exception e) {
						// an index that can't be read neither replaces the cached one nor counts as done
						throw new Exception(e);
					}

					// Only a changed ModifyDate replaces the cache. An equal one sets
					// needBroadcast to false, so no completion broadcast is sent for this job.
					if (lastModifyDate.compareTo(currentModifyDate) != 0) {
						FileHelper.copyFile(new File(tmpDateFileString),
								new File(destFileName));
						needBroadcast = true;
					} else {
						needBroadcast = false;
					}

					succ = true;
				}
				break;

			case 5:

				{
					// Fetches the whole GIF into memory, trying up to four times (tryCount1 0
					// through 3); after the fourth failure, the exception goes to the outer catch.
					int tryCount1 = 0;
					ByteArrayOutputStream tempBaos = new ByteArrayOutputStream();
					succ = false;
					while (tryCount1 <= 3 && !succ) {
						InputStream in = null;
						HttpURLConnection c = null;
						try {
							// Drop partial data left by a failed attempt
							tempBaos.reset();
							URL url = new URL(action.mDownloadUrl);
							c = (HttpURLConnection) url.openConnection();
							c.setReadTimeout(30000);
							c.setRequestMethod("GET");
							c.connect();
							in = c.getInputStream();

							byte[] buffer = new byte[10240];
							int len = 0;

							while ((len = in.read(buffer)) > 0) {
								tempBaos.write(buffer, 0, len);
							}
							succ = true;
						} catch (Exception e) {
							e.printStackTrace();
							tryCount1++;
							if (tryCount1 > 3) {
								throw new Exception(e);
							}
						} finally {
							FileHelper.close(in);
							if (c != null)
								c.disconnect();
						}
					}
					// mRetry reports the number of failed attempts; for example, it is 1 when the
					// second attempt succeeded.
					action.mRetry = tryCount1;
					byte[] bytes = tempBaos.toByteArray();
					// The bytes pass through Util.encrypt with the application's mN and mEncKey
					// before being written. A null result skips the write and leaves succ false.
					bytes = Util.encrypt(UIApplication.mN, UIApplication.mEncKey, bytes);

					succ = false;
					if (bytes != null) {
						// Save the file to local directory
						{
							// Parent directories of mFilePath are created first; a write error is
							// rethrown to the outer catch.
							String filePath = action.mFilePath;
							String tmpFilePath = filePath.substring(0,
									filePath.lastIndexOf('/') + 1);
							File desFile = new File(tmpFilePath);
							desFile.mkdirs();

							FileOutputStream out = null;
							try {
								out = new FileOutputStream(filePath);
								BufferedOutputStream bis = new BufferedOutputStream(
										out);
								bis.write(bytes);
								bis.close();

								succ = true;
							} catch (Exception e) {
								e.printStackTrace();
								throw new Exception(e);
							}
						}
					}
					// The thumbnail path swaps every "Gifs" in mFilePath for "Thumbs", and its URL
					// swaps ".gif" for ".png". It is fetched only when that file does not exist
					// yet, and this also runs when encrypt returned null.
					String thumbPath = action.mFilePath.replace("Gifs",
							"Thumbs");
					File thumbFile = new File(thumbPath);
					if (!thumbFile.exists()) {
						InputStream input = null;
						FileOutputStream outputStream = null;
						try {
							URL url = new URL(action.mDownloadUrl.replace(
									".gif", ".png"));
							HttpURLConnection c = (HttpURLConnection) url.openConnection();
							c.setReadTimeout(30000);
							c.setRequestMethod("GET");
							c.connect();
							input = c.getInputStream();

							thumbFile.getParentFile().mkdirs();
							outputStream = new FileOutputStream(thumbPath);
							byte[] buffer = new byte[1024];
							do {
								int numread = input.read(buffer);

								if (numread == -1) {
									break;
								}
								outputStream.write(buffer, 0, numread);
							} while (true);
							outputStream.close();
							input.close();
						} catch (Exception e) {
							e.printStackTrace();
							throw new Exception(e);
						} finally {
							FileHelper.close(outputStream);
							FileHelper.close(input);
						}
					}
				}
				break;
			case 6: 
				// download the *.sticker zip
				currentURL = action.mDownloadUrl;
				// unzip the *sticker zip
				if (download(currentURL, currentFile, action) && unpackZip(this, UIApplication.mAppPath, currentFile, action)) {
					// The extracted libsticker.so is copied into the app's private files directory
					// and then deleted; succ is true only when that copy reports success.
					File oldFile = new File(UIApplication.mAppPath + "stickers/libs/libsticker.so");
					File newFile = new File(getFilesDir().getAbsolutePath() + "/libsticker.so");
					if (FileHelper.copyFile(oldFile, newFile)) {
						oldFile.delete();
						succ = true;
					}					
				}
				// The flag is cleared whatever the result, before init runs; the outer catch
				// clears it as well when this case throws.
				mIsDownloadingStickerApp = false;
				if (succ) {
					StickerTemplateManager.sharedManager().init();
					// Toast works here because doAction runs on the HandlerThread, which has a
					// Looper.
					Toast.makeText(this, "\u4e0b\u8f7d\u6210\u529f\uff01", Toast.LENGTH_SHORT).show();
					Map<String, String> mapValue = new HashMap<String, String>();
					Util.Statistic(this, "\u5236\u4f5c-\u5236\u4f5c\u6309\u94ae-\u4e0b\u8f7d\u6210\u529f", mapValue, 0);
				} else {
					Toast.makeText(this, "\u4e0b\u8f7d\u5931\u8d25", Toast.LENGTH_SHORT).show();
					Map<String, String> mapValue = new HashMap<String, String>();
					Util.Statistic(this, "\u5236\u4f5c-\u5236\u4f5c\u6309\u94ae-\u4e0b\u8f7d\u5931\u8d25", mapValue, 0);
				}
				break;
			case 7:
				// download the *.sticker zip
				currentURL = action.mDownloadUrl;
				// unzip the *sticker zip
				if (download(currentURL, currentFile, action) && unpackZip(this, UIApplication.mAppPath, currentFile, action)) {
					// Same flow as case 6, but the library comes from worldcup/libs, goes to the
					// same libsticker.so target, and WorldCupManager is reinitialised.
					File oldFile = new File(UIApplication.mAppPath + "worldcup/libs/libsticker.so");
					File newFile = new File(getFilesDir().getAbsolutePath() + "/libsticker.so");
					if (FileHelper.copyFile(oldFile, newFile)) {
						oldFile.delete();
						succ = true;
					}					
				}
				mIsDownloadingWorldcup = false;
				if (succ) {
					WorldCupManager.sharedManager().init();
					Toast.makeText(this, "\u4e0b\u8f7d\u6210\u529f\uff01", Toast.LENGTH_SHORT).show();
					Map<String, String> mapValue = new HashMap<String, String>();
					Util.Statistic(this, "\u5236\u4f5c-\u5236\u4f5c\u6309\u94ae-\u4e0b\u8f7d\u6210\u529f", mapValue, 0);
				} else {
					Toast.makeText(this, "\u4e0b\u8f7d\u5931\u8d25", Toast.LENGTH_SHORT).show();
					Map<String, String> mapValue = new HashMap<String, String>();
					Util.Statistic(this, "\u5236\u4f5c-\u5236\u4f5c\u6309\u94ae-\u4e0b\u8f7d\u5931\u8d25", mapValue, 0);
				}				
				break;
			default:
				break;
			}

			// Reached only when the switch finished without throwing; the scratch file is removed
			// whether or not this job used it.
			File f = new File(currentFile);

			f.delete();
			Log.d("DownloadAction", "=============done============="
					+ "(" + action.mAction + ")");
		} catch (Exception e) {
			// An exception leaves tmp/cur in place. showNotification stores the error text only
			// for action 1 jobs.
			if (action.mAction == 6)
				mIsDownloadingStickerApp = false;
			if (action.mAction == 7)
				mIsDownloadingWorldcup = false;
			showNotification(
					getResources().getString(R.string.notification_error),
					getResources().getString(R.string.app_name), action);
		}

		if (needBroadcast) {
			// Send broadcast of the action result.
			Intent intent = new Intent(BROADCAST_DOWNLOAD_FINISH_ACTION);
			// Progress broadcasts carry action 4, while this one carries the job's own code, so
			// receivers can tell completion from progress. result is 0 for success and -1
			// otherwise.
			intent.putExtra("action", action.mAction);
			intent.putExtra("msg", action.mLastMessage);
			intent.putExtra("url", action.mDownloadUrl);
			intent.putExtra("result", succ ? 0 : -1);
			intent.putExtra("retry", action.mRetry);
			if (action.mItemName != null)
				intent.putExtra("engName", action.mItemName);
			if (action.mItemNameZhCN != null)
				intent.putExtra("chName", action.mItemNameZhCN);
			this.sendBroadcast(intent);
		}

		// For action 1, a follow-up request to inc.php with the item name as cate is saved to
		// .inc.tmp, whether or not the job succeeded.
		if (action.mAction == 1) {
			String url = SERVER_URL + "online/android/pkgs/inc.php?cate=";
			FileHelper.download(url + action.mItemName, UIApplication.mAppPath
					+ ".inc.tmp");
		}
	}
}
