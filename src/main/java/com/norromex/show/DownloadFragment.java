/*
 * Lists removable gif categories in three tabs and lets the user download, update, delete or
 * preview each one. The first tab shows recommended categories, the second shows new ones, and the
 * third shows all of them sorted by a text key. Shared static state holds two things:
 * mVisibilityLocal maps each category engName to a shown flag, and mLatest lists recent item
 * paths. restoreSettings fills both from SharedPreferences and local.json, and saveSettings writes
 * them back, so a restore must run before any save. Downloads go to DownloadService as an
 * ActionData extra. A broadcast receiver, registered in onResume and unregistered in onPause,
 * turns its progress and finish broadcasts into row hints and visibility changes.
 */
package com.norromex.show;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.norromex.download.ActionData;
import com.norromex.download.DownloadService;
import com.norromex.show.dal.GifCategory;
import com.norromex.show.dal.GifManager;
import com.norromex.show.dal.TipsManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * onCreateView must run before setCurTab or refreshListView, because both use the tab buttons and
 * mAdapter that it creates.
 */
public class DownloadFragment extends Fragment {

	/**
	 * Tab index 0, 1 or 2, which picks the filter refreshListView applies. It is changed only
	 * through setCurTab.
	 */
	private int mCurTab = 0;
	private Button mBtnTab1 = null;
	private Button mBtnTab2 = null;
	private Button mBtnTab3 = null;

	/**
	 * Maps engName to a hint text that replaces a row's buttons while a download is queued or
	 * running. Confirming a download puts a waiting text here, progress broadcasts overwrite it,
	 * and a finish broadcast removes it. onResume clears the whole map.
	 */
	private HashMap<String, String> mPendingDownload = new HashMap<String, String>();
	private ListView mListView = null;
	private ItemAdapter mAdapter = null;

	/**
	 * Built in onCreateView with memory and disk caching and a corner radius of 5. Both the list
	 * thumbnails and the preview dialog use it.
	 */
	private DisplayImageOptions mOptions;
	private ImageLoader mImageLoader;

	/**
	 * Static, so it is shared by every instance of the fragment. The key is a category engName and
	 * the value says whether that category is shown. saveSettings persists each entry under
	 * "visibility_local_" plus the key.
	 */
	protected static HashMap<String, Boolean> mVisibilityLocal = new HashMap<String, Boolean>();

	/**
	 * A name with no entry counts as shown, so this returns true for categories the map has never
	 * seen.
	 */
	public static boolean getVisibilityLocal(String engName) {
		Boolean visible = mVisibilityLocal.get(engName);
		return visible == null ? true : visible;
	}

	// 热门能否隐藏见配置文件
	public static boolean getVisibilityHot(String engName) {
		// Reads the saved preference directly instead of mVisibilityLocal, so it reflects the last
		// saveSettings and not unsaved map changes. A null name gives false, and a name never
		// saved gives true.
		return engName == null ? false : UIApplication.getSharedPreferences()
				.getBoolean("visibility_local_" + engName, true);
	}

	final int LOCAL = 0;
	final int ONLINE = 1;
	final int NONE = 2;

	/**
	 * Hiding a DOWNLOADED category deletes its gif and thumb directories and drops its entry from
	 * local.json. Hiding a HOTGIF category deletes its hotGifs directory. Every call, including
	 * showing or other types, then records the flag and saves all settings; showing never touches
	 * files.
	 */
	public static void setVisibility(String engName, boolean shown) {
		GifCategory category = GifManager.getInstance().getCategoryByName(
				engName);
		if (!shown
				&& category != null
				&& (category.type == GifCategory.CategotyType.DOWNLOADED || category.type == GifCategory.CategotyType.HOTGIF)) {
			if (category.type == GifCategory.CategotyType.DOWNLOADED) {
				String gifPath = UIApplication.mAppPath + "pkgs/Gifs/"
						+ engName;
				String thumbPath = UIApplication.mAppPath + "pkgs/Thumbs/"
						+ engName;
				FileHelper.deleteDirectory(new File(gifPath));
				FileHelper.deleteDirectory(new File(thumbPath));
				String local = UIApplication.mAppPath + "pkgs/local.json";
				// Rewrites local.json keeping every object whose name differs from engName. For
				// example, [{name:a},{name:b}] with engName b becomes [{name:a}]. A missing file
				// or bad JSON is printed and skips the rewrite.
				try {
					String json = FileHelper.readFileAsString(local);
					JSONTokener jsonParser = new JSONTokener(json);
					JSONArray arr = (JSONArray) jsonParser.nextValue();
					if (arr == null) {
						arr = new JSONArray();
					}
					JSONArray newArr = new JSONArray();
					for (int i = 0; i < arr.length(); ++i) {
						JSONObject obj = (JSONObject) arr.get(i);
						if (obj.getString("name").compareTo(engName) != 0) {
							newArr.put(obj);
						}
					}
					String localStr = newArr.toString();
					FileHelper.writeFileAsString(local, localStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after the try block, so the hidden flag is recorded and saved even when the
				// local.json step failed.
				mVisibilityLocal.put(engName, shown);
				// save config file ( file, isShown ).
				saveSettings(UIApplication.getSharedPreferences());
			} else {// HOTGIF
				String gifPath = UIApplication.mAppPath + "hotGifs/" + engName;
				FileHelper.deleteDirectory(new File(gifPath));
				mVisibilityLocal.put(engName, shown);
				// save config file ( file, isShown ).
				saveSettings(UIApplication.getSharedPreferences());
			}
		} else {
			mVisibilityLocal.put(engName, shown);
			// save config file ( file, isShown ).
			saveSettings(UIApplication.getSharedPreferences());
		}
	}

	/**
	 * Null until restoreSettings runs. saveSettings iterates it, so the order restore then save is
	 * required.
	 */
	public static List<String> mLatest = null;

	/**
	 * Joins at most the first 50 entries, each followed by a comma; ["a/b/c.gif","d"] becomes
	 * "a/b/c.gif,d,". The empty piece after the last comma is skipped on restore. Visibility flags
	 * are then committed one key at a time.
	 */
	public static void saveSettings(SharedPreferences preferences) {
		String latest = "";
		for (int i = 0; i < mLatest.size() && i < 50; ++i) {
			latest += mLatest.get(i) + ",";
		}
		preferences.edit().putString("latest", latest).commit();
		for (String it : mVisibilityLocal.keySet()) {
			String key = "visibility_local_" + it;
			preferences.edit()
					.putBoolean(key, mVisibilityLocal.get(it).booleanValue())
					.commit();
		}
	}

	/**
	 * Gives the sort key for the third tab. Three engNames map to fixed replacement keys and every
	 * other name sorts by its engName. For example, "piggy" sorts as "zhuzhuzhuiai", not as
	 * "piggy".
	 */
	public static String chineseToPinyin(GifCategory cate) {
		if (cate != null && cate.engName != null
				&& cate.engName.compareTo("bajie") == 0) {
			return "huachibajie";
		} else if (cate != null && cate.engName != null
				&& cate.engName.compareTo("piggy") == 0) {
			return "zhuzhuzhuiai";
		} else if (cate != null && cate.engName != null
				&& cate.engName.compareTo("zuoyou") == 0) {
			return "xiaozuoxiaoyou";
		}

		return cate.engName;
	}

	private static void restoreSettings(SharedPreferences preferences) {
		// A legacy single string where character i is the flag for oldNames[i], and '1' means
		// shown; "10" would show dandan and hide zhengshu. The key is removed first, so this
		// migration runs only once.
		String oldVisibility = preferences.getString("visibility", "");
		String[] oldNames = new String[] { "dandan", "zhengshu", "xige",
				"xiaoguang", "wandou", "tuzi", "ali", "paobing", "xiongmao",
				"baozi", "ccmao", "huochai", "jizai", "limao", "luca", "mina",
				"moumou", "sese", "xiaoha", "xiaohu", "xiaoxiong", "zuoyou",
				"zhenren" };
		String[] newNames = new String[] { "dandan", "moumou", "sese" };
		int i;
		if (oldVisibility.length() != 0) {
			// update from old version
			preferences.edit().remove("visibility").commit();
			for (i = 0; i < oldNames.length; ++i) {
				preferences
						.edit()
						.putBoolean(
								"visibility_local_" + oldNames[i],
								oldVisibility.charAt(i) == '1' ? true : false)
						.commit();
			}
		}
		// The marker is written before the work, so this block runs once per install. Because it
		// runs after the legacy migration, it wipes those migrated oldNames flags and leaves only
		// the three newNames explicitly shown.
		if (!preferences.contains("upgrade_1_7_0_visible")) {// 1.7.0升级：清除旧分类的显示设置，只保留newNames为显示
			preferences.edit().putBoolean("upgrade_1_7_0_visible", true)
					.commit();
			for (i = 0; i < oldNames.length; ++i) {
				preferences.edit().remove("visibility_local_" + oldNames[i])
						.commit();
			}
			for (i = 0; i < newNames.length; ++i) {
				preferences.edit()
						.putBoolean("visibility_local_" + newNames[i], true)
						.commit();
			}
		}
		// The set of engNames of categories present locally, used below to filter mLatest.
		HashMap<String, Boolean> localNames = new HashMap<String, Boolean>();
		List<GifCategory> existItems = GifManager.getInstance()
				.getLocalCategory(true, true);
		for (GifCategory category : existItems) {
			localNames.put(category.engName, true);
		}
		mLatest = new ArrayList<String>();

		String latest = preferences.getString("latest", "");
		String[] latestItems = latest.split(",");

		// The package name is the segment between the last two slashes: "pkgs/Gifs/dandan/3.gif"
		// gives "dandan", and "x/y" gives "x". An entry is kept only if that package is local,
		// unless it starts with "Sounds" or contains one of the listed words. An entry with no
		// slash makes substring(0, -1) throw; shouldAdd is still true then, so the entry is kept.
		for (i = 0; i < latestItems.length; ++i) {
			if (latestItems[i].length() > 0) {
				boolean shouldAdd = true;
				try {
					int rightSlash = latestItems[i].lastIndexOf('/');
					int leftSlash = latestItems[i].lastIndexOf('/',
							rightSlash - 1);
					String packageName = latestItems[i].substring(
							leftSlash + 1, rightSlash);
					shouldAdd = localNames.containsKey(packageName);
					if (latestItems[i].startsWith("Sounds")
							|| latestItems[i].contains("hotGifs")
							|| latestItems[i].contains("search")
							|| latestItems[i].contains("stickers")
							|| latestItems[i].contains("80xiaoan")) {
						shouldAdd = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (shouldAdd) {
					mLatest.add(latestItems[i]);
				}
			}
		}

		// 获取本地已下载的分类，初始化mVisibilityLocal
		mVisibilityLocal.clear();
		// mVisibilityLocal was just cleared and is rebuilt here. Each name in local.json gets its
		// saved flag, defaulting to shown, and a missing local.json leaves only the built-in
		// entries added below.
		try {
			String onlinePath = UIApplication.mAppPath + "pkgs/";
			String onlineDataFileName = onlinePath + "local.json";
			if (new File(onlineDataFileName).exists()) {
				String json = FileHelper.readFileAsString(onlineDataFileName);
				JSONTokener jsonParser = new JSONTokener(json);
				JSONArray arr = (JSONArray) jsonParser.nextValue();
				int n = arr.length();
				for (i = 0; i < n; ++i) {
					JSONObject obj = (JSONObject) arr.get(i);
					String name = obj.getString("name");

					Boolean value = preferences.getBoolean(
							"visibility_local_" + name, true);
					mVisibilityLocal.put(name, value);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 初始化内置分类的显示状态
		for (i = 0; i < GifCategory.categoryNames.length; ++i) {
			// The loop runs over categoryNames.length but reads prefixNames and categoryInitShow
			// at the same index, so those arrays must be at least as long. Built-in entries are
			// put last and override any local.json entry with the same name.
			String name = GifCategory.prefixNames[i];
			Boolean defaultShow = GifCategory.categoryInitShow[i] == 1;
			Boolean value = preferences.getBoolean("visibility_local_" + name,
					defaultShow);
			mVisibilityLocal.put(name, value);
		}
	}

	/**
	 * The public entry point for restoreSettings. It must be called before the first saveSettings,
	 * because mLatest starts null.
	 */
	public static void restoreVisibility(SharedPreferences p) {
		restoreSettings(p);
	}

	static int x = 0;

	@Override
	public void onResume() {
		// The second tab's background shows a "new" marker while TipsManager reports unseen online
		// resources; setCurTab(1) resets it.
		super.onResume();

		if (mBtnTab2 != null) {
			if (TipsManager.getInstance().hasNewOnlineRes()) {
				mBtnTab2.setBackgroundResource(R.drawable.selector_middle_tabnew);
			} else {
				mBtnTab2.setBackgroundResource(R.drawable.selector_middle_tab);
			}
		}

		Activity a = getActivity();
		if (a != null) {
			// Registered on every resume and paired with the unregister in onPause. Pending hints
			// are cleared because progress broadcasts sent while paused were missed, and the list
			// is then rebuilt after the download counts update.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.norromex.show.download-finished");
			a.registerReceiver(receiver, filter);

			GifManager.getInstance().updateDownloadTime();

			mPendingDownload.clear();
			refreshListView();
		}

		// Marks new online resources as seen only when the fragment is actually on screen.
		if (isVisible()) {
			TipsManager.getInstance().watchedNewOnlineRes();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Persists the visibility and recent-item state before the receiver is removed.
		saveSettings(PreferenceManager
				.getDefaultSharedPreferences(getActivity()
						.getApplicationContext()));
		Activity a = getActivity();
		if (a != null) {
			a.unregisterReceiver(receiver);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Rebuilds the list each time the fragment is shown again; becoming hidden does nothing.
		if (hidden == false) {
			refreshListView();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.downloadfragment_layout,
				container, false);

		// Corner radius 5, with memory and disk caching, shared by every image this fragment
		// loads.
		mOptions = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().displayer(new RoundedBitmapDisplayer(5)).build();

		mImageLoader = ImageLoader.getInstance();

		mBtnTab1 = (Button) view.findViewById(R.id.tab1);
		mBtnTab2 = (Button) view.findViewById(R.id.tab2);
		mBtnTab3 = (Button) view.findViewById(R.id.tab3);

		mBtnTab1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurTab(0);
			}
		});

		mBtnTab2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurTab(1);
			}
		});

		mBtnTab3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurTab(2);
			}
		});

		mListView = (ListView) view
				.findViewById(R.id.settings_emotions_listview);

		mListView.setDividerHeight(0);

		// Starts with the full removable list, which setCurTab(0) below immediately replaces with
		// the recommended subset.
		mAdapter = new ItemAdapter(getActivity(), GifManager.getInstance()
				.getAllCategoryRemovable());
		mListView.setAdapter(mAdapter);

		setCurTab(0);

		return view;
	}

	/**
	 * Selecting tab 1 first resets its background to the plain selector, which drops the "new"
	 * marker set in onResume. The method then updates selection, colours and the list.
	 */
	protected void setCurTab(int t) {
		mCurTab = t;

		if (t == 1) {
			mBtnTab2.setBackgroundResource(R.drawable.selector_middle_tab);
		}

		mBtnTab1.setSelected(t == 0);
		mBtnTab2.setSelected(t == 1);
		mBtnTab3.setSelected(t == 2 ? true : false);

		int selectedColor = 0xffffffff;
		int normalColor = 0xff1c93c5;
		mBtnTab1.setTextColor(t == 0 ? selectedColor : normalColor);
		mBtnTab2.setTextColor(t == 1 ? selectedColor : normalColor);
		mBtnTab3.setTextColor(t == 2 ? selectedColor : normalColor);

		refreshListView();
	}

	/**
	 * Tab 0 keeps categories flagged isRecommand, tab 1 keeps those flagged isNew, and tab 2 sorts
	 * a copy by chineseToPinyin. The copy keeps the sort from reordering the manager's list. Any
	 * other mCurTab leaves the adapter untouched.
	 */
	protected void refreshListView() {
		// 0: 推荐
		// 1: 最新
		// 2: 列表
		List<GifCategory> cates = null;

		if (mCurTab == 0) {
			List<GifCategory> allCates = GifManager.getInstance()
					.getAllCategoryRemovable();
			List<GifCategory> hotCates = new ArrayList<GifCategory>();
			for (int i = 0; i < allCates.size(); ++i) {
				GifCategory cate = allCates.get(i);
				if (cate.isRecommand) {
					hotCates.add(cate);
				}
			}
			cates = hotCates;
		} else if (mCurTab == 1) {
			List<GifCategory> allCates = GifManager.getInstance()
					.getAllCategoryRemovable();
			List<GifCategory> newCates = new ArrayList<GifCategory>();
			for (int i = 0; i < allCates.size(); ++i) {
				GifCategory cate = allCates.get(i);
				if (cate.isNew) {
					newCates.add(cate);
				}
			}
			cates = newCates;
		} else if (mCurTab == 2) {
			cates = GifManager.getInstance().getAllCategoryRemovable();
			ArrayList<GifCategory> allCates = new ArrayList<GifCategory>();
			if (cates != null && cates.size() > 0) {
				allCates.addAll(cates);
			}
			Collections.sort(allCates, new Comparator<GifCategory>() {
				public int compare(GifCategory s1, GifCategory s2) {
					String pinyin1 = chineseToPinyin(s1);
					String pinyin2 = chineseToPinyin(s2);
					return pinyin1.compareTo(pinyin2);
				}
			});
			cates = allCates;
		}

		if (cates != null) {
			mAdapter.updateItems(cates);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Holds its own copy of the category list and adds one extra row after the last category.
	 */
	public class ItemAdapter extends BaseAdapter {
		ArrayList<GifCategory> mAllItems = new ArrayList<GifCategory>();
		Activity activity;

		public ItemAdapter(Activity a, List<GifCategory> items) {
			activity = a;
			updateItems(items);
		}

		/**
		 * Copies the items into mAllItems; callers must call notifyDataSetChanged afterwards for
		 * the list to redraw.
		 */
		public void updateItems(List<GifCategory> items) {
			mAllItems.clear();
			mAllItems.addAll(items);
		}

		/**
		 * The categories, then the WeChat row.
		 */
		@Override
		public int getCount() {
			// With 3 categories there are 4 rows: positions 0 to 2 are categories and position 3
			// is the extra row. An empty list still yields 1 row.
			return (mAllItems != null ? mAllItems.size() : 0) + 1;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the category.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			public ImageView image;
			public ImageButton downloadButton;
			public TextView title;
			public TextView desc;
			public ImageButton deleteButton;
			public ImageButton updateButton;
			public TextView hintText;
		}

		/**
		 * A recycled view is reused only if its tag is a ViewHolder. The extra row is inflated
		 * without a tag, so when it is recycled into a category slot a fresh item layout is
		 * inflated instead.
		 */
		private View getView(View convertView, ViewGroup parent,
				final GifCategory cate) {
			View view = convertView;
			final ViewHolder holder;
			if (convertView != null && view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				view = activity.getLayoutInflater().inflate(
						R.layout.settings_emotions_item2, null);

				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.item_title);
				holder.desc = (TextView) view.findViewById(R.id.item_info);
				holder.image = (ImageView) view.findViewById(R.id.item_img);
				holder.downloadButton = (ImageButton) view
						.findViewById(R.id.settings_emotion_btn_download);
				holder.deleteButton = (ImageButton) view
						.findViewById(R.id.settings_emotion_btn_delete);
				holder.updateButton = (ImageButton) view
						.findViewById(R.id.settings_emotion_btn_update);
				holder.hintText = (TextView) view
						.findViewById(R.id.settings_download_hint);

				view.setTag(holder);
			}

			if (cate == null) {
				view = null;
			} else {
				holder.title.setText(cate.chName);
				Map<String, String> map = GifManager.getInstance()
						.getCategoryDownloadTimes();
				// The download count appears only when the map has an entry; INVISIBLE keeps the
				// row's layout space.
				if (map.containsKey(cate.engName)) {
					holder.desc.setVisibility(View.VISIBLE);
					holder.desc.setText("下载量: " + map.get(cate.engName));
				} else {
					holder.desc.setVisibility(View.INVISIBLE);
				}

				// Cleared before the asynchronous load, so a recycled row does not briefly show
				// the previous category's image.
				holder.image.setImageBitmap(null);
				if (cate.engName != null) {
					mImageLoader.displayImage(
							"http://static-host.example/GifShow/online/tabs/"
									+ cate.engName + "_color.png",
							holder.image, mOptions);
				}

				// Buttons follow a fixed order of cases. A pending download shows only the hint.
				// An ONLINE category, or one explicitly flagged hidden, shows download. An expired
				// category shows update, and anything else shows delete.
				if (mPendingDownload.containsKey(cate.engName)) {
					holder.hintText.setVisibility(View.VISIBLE);
					holder.hintText.setText(mPendingDownload.get(cate.engName));
					holder.downloadButton.setVisibility(View.INVISIBLE);
					holder.deleteButton.setVisibility(View.INVISIBLE);
					holder.updateButton.setVisibility(View.INVISIBLE);
				} else {
					holder.hintText.setVisibility(View.INVISIBLE);

					if (cate.type == GifCategory.CategotyType.ONLINE
							|| (mVisibilityLocal.containsKey(cate.engName)
							&& mVisibilityLocal.get(cate.engName) == false)) {
						holder.downloadButton.setVisibility(View.VISIBLE);
						holder.deleteButton.setVisibility(View.INVISIBLE);
						holder.updateButton.setVisibility(View.INVISIBLE);
					} else {
						if (cate.isExpired) {
							holder.downloadButton.setVisibility(View.INVISIBLE);
							holder.updateButton.setVisibility(View.VISIBLE);
							holder.deleteButton.setVisibility(View.INVISIBLE);
						} else {
							holder.downloadButton.setVisibility(View.INVISIBLE);
							holder.updateButton.setVisibility(View.INVISIBLE);
							holder.deleteButton.setVisibility(View.VISIBLE);
						}
					}
				}

				// For HOTGIF, and for local categories that are neither ONLINE nor expired, the
				// button just marks the category shown, saves, and refreshes the list and the
				// activity tabs. Otherwise it asks for confirmation, with the package size in the
				// message, before downloading.
				holder.downloadButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (cate.type == GifCategory.CategotyType.HOTGIF) {
									mVisibilityLocal.put(cate.engName, true);
									saveSettings(PreferenceManager
											.getDefaultSharedPreferences(getActivity()
													.getApplicationContext()));
									refreshListView();

									Activity activity = getActivity();
									if (activity instanceof HomeViewBase) {
										((HomeViewBase) activity).refreshTabs();
									}

								} else if (cate.type != GifCategory.CategotyType.ONLINE
										&& !cate.isExpired) {
									if (cate.type != GifCategory.CategotyType.HOTGIF) {
										mVisibilityLocal.put(cate.engName,
												true);
										saveSettings(PreferenceManager
												.getDefaultSharedPreferences(getActivity()
														.getApplicationContext()));
										refreshListView();

										Activity activity = getActivity();
										if (activity instanceof HomeViewBase) {
											((HomeViewBase) activity)
													.refreshTabs();
										}
									}
								} else {
									new AlertDialog.Builder(activity)
											.setIcon(
													android.R.drawable.ic_dialog_alert)
											.setTitle(
													getResources()
															.getString(
																	R.string.online_download_title,
																	cate.chName))
											.setMessage(
													getResources().getString(R.string.online_download_comfirm,
																	cate.onlinePkgSize))
											.setPositiveButton(
													getResources()
															.getString(
																	R.string.online_download_ok),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															// Type and expiry are checked again when the user
															// confirms. The pending entry is written before the
															// service starts, so the row switches to the waiting
															// hint on the notifyDataSetChanged below.
															if (cate.type == GifCategory.CategotyType.ONLINE
																	|| cate.isExpired) {
																Map<String, String> purchase = new HashMap<String, String>();
																purchase.put("name", cate.chName);
																Util.Statistic(getActivity(),
																		"download_category",
																		purchase, 0);

																mPendingDownload
																		.put(cate.engName,
																				"等待下载");

																Intent down = new Intent(
																		activity,
																		DownloadService.class);
																// The item name, Chinese name, count and package URL
																// travel to DownloadService in this object. The
																// modify date is formatted with GifManager's shared
																// format, or left empty when the category has none.
																ActionData data = new ActionData();
																data.mAction = 1;
																data.mDownloadUrl = cate.onlinePkgUrl;
																if (cate.modifyDate != null) {
																	data.mItemModifyDate = GifManager.mDateFormat
																			.format(cate.modifyDate);
																} else {
																	data.mItemModifyDate = "";
																}
																data.mItemName = cate.engName;
																data.mItemNameZhCN = cate.chName;
																data.mItemNum = cate.count;
																down.putExtra(
																		"action",
																		data);
																activity.startService(down);

																// Only the download path shows ads; the update
																// button's otherwise identical confirmation does
																// not.
																if (activity instanceof HomeView) {
																	((HomeView) activity)
																			.showSpotAds();
																}

																notifyDataSetChanged();
															}
														}
													})
											.setNegativeButton(
													getResources()
															.getString(
																	R.string.online_download_cancel),
													null).show();
								}
							}
						});

				// Behaves the same as the download button, including the confirmation and service
				// start, but without the ads call.
				holder.updateButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (cate.type == GifCategory.CategotyType.HOTGIF) {
									mVisibilityLocal.put(cate.engName, true);
									saveSettings(PreferenceManager
											.getDefaultSharedPreferences(getActivity()
													.getApplicationContext()));
									refreshListView();

									Activity activity = getActivity();
									if (activity instanceof HomeViewBase) {
										((HomeViewBase) activity).refreshTabs();
									}
								} else if (cate.type != GifCategory.CategotyType.ONLINE
										&& !cate.isExpired) {
									if (cate.type != GifCategory.CategotyType.HOTGIF) {
										mVisibilityLocal.put(cate.engName,
												true);
										saveSettings(PreferenceManager
												.getDefaultSharedPreferences(getActivity()
														.getApplicationContext()));
										refreshListView();

										Activity activity = getActivity();
										if (activity instanceof HomeViewBase) {
											((HomeViewBase) activity)
													.refreshTabs();
										}
									}
								} else {
									new AlertDialog.Builder(activity)
											.setIcon(
													android.R.drawable.ic_dialog_alert)
											.setTitle(
													getResources()
															.getString(
																	R.string.online_download_title,
																	cate.chName))
											.setMessage(
													getResources().getString(R.string.online_download_comfirm,
																	cate.onlinePkgSize))
											.setPositiveButton(
													getResources()
															.getString(
																	R.string.online_download_ok),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															if (cate.type == GifCategory.CategotyType.ONLINE
																	|| cate.isExpired) {
																Map<String, String> purchase = new HashMap<String, String>();
																purchase.put("name", cate.chName);
																Util.Statistic(getActivity(),
																		"download_category",
																		purchase, 0);

																mPendingDownload
																		.put(cate.engName,
																				"等待下载");

																Intent down = new Intent(
																		activity,
																		DownloadService.class);
																ActionData data = new ActionData();
																data.mAction = 1;
																data.mDownloadUrl = cate.onlinePkgUrl;
																if (cate.modifyDate != null) {
																	data.mItemModifyDate = GifManager.mDateFormat
																			.format(cate.modifyDate);
																} else {
																	data.mItemModifyDate = "";
																}
																data.mItemName = cate.engName;
																data.mItemNameZhCN = cate.chName;
																data.mItemNum = cate.count;
																down.putExtra(
																		"action",
																		data);
																activity.startService(down);

																notifyDataSetChanged();
															}
														}
													})
											.setNegativeButton(
													getResources()
															.getString(
																	R.string.online_download_cancel),
													null).show();
								}
							}
						});

				// After confirmation, setVisibility(false) hides the category and, for downloaded
				// or hot categories, deletes their files; then the list and activity tabs refresh.
				holder.deleteButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								new AlertDialog.Builder(activity)
										.setIcon(
												android.R.drawable.ic_dialog_alert)
										.setMessage(
												"确认要删除 " + cate.chName
														+ " 表情包吗?")
										.setPositiveButton(
												"删除",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														setVisibility(
																cate.engName,
																false);
														refreshListView();

														Activity activity = getActivity();
														if (activity instanceof HomeViewBase) {
															((HomeViewBase) activity)
																	.refreshTabs();
														}
													}
												}).setNegativeButton("取消", null)
										.show();
							}
						});

				if (view != null && cate != null) {
					// Tapping anywhere else on the row opens the preview dialog for that category.
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showPreview(cate);
						}
					});
				}
			}

			return view;
		}

		/**
		 * A position inside mAllItems gets a category row. Any other position gets the extra row,
		 * inflated fresh each time. Its click shows a toast if the messaging app is missing, and
		 * otherwise opens a link in it, ignoring any error from startActivity.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			if (mAllItems != null && mAllItems.size() > 0
					&& position < mAllItems.size()) {
				GifCategory cate = mAllItems.get(position);

				view = getView(convertView, parent, cate);
			} else {
				view = activity.getLayoutInflater().inflate(
						R.layout.settings_emotions_weixin, null);
				// 微信二维码
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!WeixinManager.sharedManager().isWeixinInstalled()) {
							Toast.makeText(getActivity(), "您还没有安装微信哦~",
									Toast.LENGTH_SHORT).show();
						} else {
							try {
								String url = "weixin://qr/EXAMPLE0000000000000";
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(url));
								startActivity(intent);
							} catch (Throwable e) {
							}
						}
					}
				});
			}

			return view;
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getExtras must be non-null here. Missing int extras read as 0, so a broadcast
			// without an action matches no case and is ignored.
			final int action = intent.getExtras().getInt("action");
			final int result = intent.getExtras().getInt("result");
			final int retry = intent.getExtras().getInt("retry");
			final String msg = intent.getExtras().getString("msg");
			String engName = intent.getExtras().getString("engName");
			if (engName == null) {
				engName = "";
			}

			String chName = intent.getExtras().getString("chName");
			if (chName == null) {
				chName = "";
			}

			switch (action) {
			// Action 4 stores msg as the row's hint text and redraws, so the row shows progress in
			// place of its buttons.
			case 4:
				// download progress
				if (mPendingDownload != null && mAdapter != null) {
					mPendingDownload.put(engName, msg);
					mAdapter.notifyDataSetChanged();
				}
				break;
			// On action 1 the pending hint is cleared and the category is forced to shown and
			// saved. The list and tabs are then refreshed, and a toast shows chName followed by
			// msg. Nothing happens if the fragment is detached.
			case 1:
				Activity a = getActivity();
				if (a != null) {
					TipsManager.getInstance().gotNewLocalRes();

					if (mPendingDownload.containsKey(engName)) {
						mPendingDownload.remove(engName);
					}

					if (engName != null && engName.length() > 0) {
						// The loop removes the existing entry exactly once whatever its value,
						// since the key is gone after one removal; put then writes true.
						while (mVisibilityLocal.containsKey(engName)) {
							Boolean oldVal = mVisibilityLocal.remove(engName);
							if (oldVal != true) {
								break;
							}
						}
						mVisibilityLocal.put(engName, true);
						// save config file ( file, isShown ).
						saveSettings(PreferenceManager
								.getDefaultSharedPreferences(getActivity()
										.getApplicationContext()));

					}
					refreshListView();

					Activity activity = getActivity();
					if (activity instanceof HomeViewBase) {
						((HomeViewBase) activity).refreshTabs();
					}
					Toast.makeText(a, chName + "表情 " + msg, Toast.LENGTH_SHORT)
							.show();
				}

				break;
			}
		}
	};

	/**
	 * The dialog is shown first and its window content is then replaced with the preview layout.
	 * The findViewById calls below search that layout, and each view is null-checked.
	 */
	protected void showPreview(final GifCategory cate) {
		final AlertDialog previewDialog = new AlertDialog.Builder(getActivity())
				.create();

		previewDialog.show();
		previewDialog.getWindow().setContentView(
				R.layout.alert_dialog_preview_layout);

		ImageButton closeBtn = (ImageButton) previewDialog
				.findViewById(R.id.close_btn);

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previewDialog.cancel();
			}
		});

		ImageView image = (ImageView) previewDialog
				.findViewById(R.id.thumb_img);
		if (image != null) {
			try {
				String tabImageUrl = "http://static-host.example/GifShow/online/tabs/"
						+ cate.engName + "_color.png";
				mImageLoader.displayImage(tabImageUrl, image, mOptions);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		TextView titleView = (TextView) previewDialog
				.findViewById(R.id.preview_title);
		if (titleView != null) {
			titleView.setText(cate.chName);
		}

		ImageView previewImage = (ImageView) previewDialog
				.findViewById(R.id.preview_img);
		if (previewImage != null) {
			try {
				String previewImageUrl = "http://static-host.example/GifShow/online/preview/"
						+ cate.engName + ".png";
				mImageLoader.displayImage(previewImageUrl, previewImage,
						mOptions);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		final TextView text = (TextView) previewDialog
				.findViewById(R.id.preview_desc);
		// The description is cached as preview/<engName>.json under the app path. A cached file is
		// parsed at once. Otherwise the file is downloaded in the background and parsed only if
		// the dialog is still showing. A failed download parses to "", leaving the text empty.
		if (text != null) {
			String str = UIApplication.mAppPath;
			str += "preview/";
			File f = new File(str);
			f.mkdirs();
			str += cate.engName + ".json";
			boolean isExist = new File(str).exists();
			if (isExist) {
				String desc = parseDesc(str);
				if (desc != null) {
					text.setText(desc);
				}
			} else {
				String url = "http://static-host.example/GifShow/online/preview/"
						+ cate.engName + ".json";
				final String localPath = str;
				AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						Boolean b;
						try {
							b = FileHelper.download(url, localPath);
						} catch (Exception e) {
							e.printStackTrace();
							b = false;
						}
						return b;
					}

					protected void onPostExecute(Boolean succ) {
						if (previewDialog.isShowing()) {
							String desc = parseDesc(localPath);
							if (desc != null) {
								text.setText(desc);
							}
						}
						return;
					}
				};
				task.execute();
			}
		}
	}

	/**
	 * Returns the string form of the "desc" value, so {"desc":"abc"} gives "abc". It returns ""
	 * for null content, a missing key or any thrown error, and so never returns null.
	 */
	private String parseDesc(String path) {
		try {
			String content = FileHelper.readFileAsString(path);
			if (content == null) {
				return "";
			}
			Map<String, Object> dic = JsonHelper.toMap(content);
			if (dic != null && dic.containsKey("desc")) {
				return dic.get("desc").toString();
			}
		} catch (Throwable t) {
		}

		return "";
	}
}
