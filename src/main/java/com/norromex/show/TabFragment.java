/*
 * Builds the vertical category tab strip for the home screen: a list with one entry per loaded
 * category, then a "more" (shop) entry, then an optional ad entry. onCreateView reads a remote
 * state flag that can hide the ad entry and wires ItemAdapter to the shared mItems list. onResume,
 * 90 ms after the screen resumes, refreshes the tabs and may show a one-time hint dialog and
 * request a one-time launcher shortcut. While resumed, a receiver refreshes the tabs when a
 * download-finished broadcast arrives. Missing tab icons are fetched in the background and redrawn
 * when they arrive.
 */
package com.norromex.show;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.norromex.floatwindow.FloatWindowService;
import com.norromex.libview.CustomListView;
import com.norromex.show.dal.GifCategory;
import com.norromex.show.dal.Log_state;
import com.norromex.show.dal.TipsManager;
import com.norromex.show.settings.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TabFragment extends TabFragmentBase{
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	/**
	 * New-ad marker for the ad tab: -1 means nothing new and draws the plain gray icon; any other
	 * value draws the "new ad" gray icon. Clicking the ad tab resets it to -1.
	 */
	public int  umeng_ad_newtips_flag =-1;
	private View mRootView = null;
	private CustomListView mListView = null;
	private LinearLayout more_layout = null;
	/**
	 * Remote state string; the value "1" hides the ad entry in getView, and any other value leaves
	 * it visible.
	 */
	String showState = "0";
	private ItemAdapter mAdapter = null;
	/**
	 * Makes the automatic scroll to the selected tab happen only on the first resume.
	 */
	private boolean mShowSelected = false;
	/**
	 * In-flight icon downloads keyed by category engName, so each category has at most one
	 * download running; entries are removed in onPostExecute.
	 */
	public HashMap<String, AsyncTask> mTasks = new HashMap<String, AsyncTask>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.tabfragment_layout, container, false);
		// The query runs synchronously with find(). If it fails or returns nothing, showState
		// keeps its default "0".
		AVQuery<Log_state> query = AVQuery.getQuery(Log_state.class);      	
		query.whereEqualTo("Version", "3.9.6");
		try {
			List<Log_state> found = query.find();
			Log_state like = found.isEmpty() ? null : found.get(0);
			if(like != null)
			showState = like.getString("state");
			Log.d("option",showState+"==--==");
		} catch (AVException e) {
			e.printStackTrace();
		}
		// The last tab is restored before the list and adapter exist; mItems is then replaced with
		// a new empty list, which refreshTabs fills in later.
		restoreLastTab();
		mItems = new LinkedList<GifCategory>();
		mAdapter = new ItemAdapter(inflater, mItems);
		mListView = (CustomListView) mRootView.findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		more_layout = (LinearLayout) mRootView.findViewById(R.id.tabitem_more_layout);
		// Read once here; getCount and getView both depend on it to decide whether the extra ad
		// entry exists.
		mShowUmengApps = RemoteManager.sharedManager().showUmengApps(getActivity());
		return mRootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A HomeView host becomes the observer. Any other host falls back to the static
		// HomeView.mCurView.
		if(activity != null && activity instanceof HomeView) {
			try {
				mObserver = (HomeView)activity;
			} catch (ClassCastException e) {
				
			}
		}else{
			mObserver = HomeView.mCurView;
		}
	}

	public void onResume() {
		super.onResume();
		
		final Handler handler = new Handler(); // Android定时器
		// The work is delayed 90 ms after resume, so the fragment may already be detached when it
		// runs; the liveness check below covers that.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(getActivity() == null || getActivity().isFinishing()) return;
				
				// Decided before refreshTabs runs: a shortcut is wanted only if neither the
				// "short_cut" nor the "KEY_FOCUS_CATEGORY" preference key exists yet.
				boolean needshortcut = false;
				if(PreferenceManager.getDefaultSharedPreferences(getActivity()).contains("short_cut") == false
						&& PreferenceManager.getDefaultSharedPreferences(getActivity()).contains("KEY_FOCUS_CATEGORY") == false){
					needshortcut = true;
				}
				int pos = refreshTabs();
				// Scrolls only when the selected tab is past index 5; for example, pos 8 on the
				// first resume scrolls to 8, but pos 3 does not scroll.
				if(pos > 5 && mShowSelected == false) mListView.setSelection(pos);
				mShowSelected = true;

				if(getActivity() instanceof HomeView){
					HomeView homeview = (HomeView)getActivity();
					// The hint is shown only when the app was not opened from another app, Weibo
					// or WeChat, more than 10 categories are loaded, and it has never been shown
					// before.
					if(homeview.mFromApp == false && homeview.mFromWeibo == false 
							&& homeview.mFromWeixin == false
							&& mItems.size() > 10
							&& UIApplication.getSharedPreferences().contains("manage_hint_showed") == false){
						// The flag is written before the dialog appears, so the hint is never
						// shown again, even if the dialog is dismissed without a choice.
						UIApplication.getSharedPreferences().edit().putString("manage_hint_showed", "1").commit();
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("提示");
						builder.setMessage("亲，您的表情有点多，您可以到设置中删除不需要的表情。");
						builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Settings.switchActivity(getActivity(), new Intent(getActivity(), Settings.class));
							}
						});
						builder.setNegativeButton("暂不", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
					}
				}
				
				// The shortcut is requested only when needshortcut is true. Writing "short_cut"
				// first means the request is sent once; any failure while building or broadcasting
				// it is ignored.
				if(needshortcut == false) return;
				
				try {
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("short_cut", "1").commit();
					if(getActivity() == null) return;
					Intent shortcutintent = new Intent(ACTION_INSTALL_SHORTCUT);
					shortcutintent.putExtra("duplicate", false);
					shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "微信表情大全");  
				    Parcelable icon = Intent.ShortcutIconResource.fromContext(   
				    		getActivity().getApplicationContext(), R.drawable.icon);  
				    shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);  
				    Intent myIntent = new Intent(getActivity().getApplicationContext(),HomeView.class); 
				    myIntent.setAction(Intent.ACTION_MAIN);
				    myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				    shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);  
				    getActivity().sendBroadcast(shortcutintent);
				} catch (Throwable e) {
					
				}
			}
		}, 90);

		if(getActivity() != null){
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.norromex.show.download-finished");
			// Registered on every resume and unregistered in onPause, so the two calls stay
			// paired.
			getActivity().registerReceiver(receiver, filter);
		}
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			
			// Only the "action" extra drives behavior; value 3 refreshes the tabs, and the other
			// extras are read but unused.
			int act = intent.getExtras().getInt("action");
			intent.getExtras().getInt("result");
			intent.getExtras().getString("url");
			switch (act) {
			case 3:
				refreshTabs();
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	public void onPause() {
		super.onPause();
		if(getActivity() != null) getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Moves the list's focus marker and redraws every item, so icons switch between color and
	 * gray.
	 */
	@Override
	protected void setFocusIndex(int i){
		mListView.setFocusIndex(i);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Adapter positions run from 0 to mItems.size()-1 for categories, then the "more" entry, then
	 * the ad entry if it is enabled.
	 */
	public class ItemAdapter extends BaseAdapter{
		LayoutInflater mInflater;
		List<GifCategory> mItems;

		public ItemAdapter(LayoutInflater infalter, List<GifCategory> items) {
			mInflater = infalter;
			mItems = items;
		}
		@Override
		public int getCount() {
			// Counts the categories, plus one for "more" and one more for the ad entry; for
			// example, 5 categories with ads gives 7.
			int defaultNum = 1;
			if(mShowUmengApps) ++defaultNum;
			return defaultNum + ((mItems != null) ? mItems.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(mInflater == null) return null;
			
			int ad_index = 1;
			
			if(mShowUmengApps) ++ad_index;
			// ad_index is 2 with ads and 1 without, so "more" is always right after the last
			// category; with 7 entries it sits at position 5.
			if(position == (getCount() - ad_index)) {
				convertView = mInflater.inflate(R.layout.tabfragment_item, null);
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						switchTab("TAG_MORE");
					}
				});
				ImageView image = (ImageView)convertView.findViewById(R.id.item_img);
				if(image != null){
					// The icon is colored when "more" is the current tab. Otherwise it is gray,
					// with a variant when TipsManager reports new online resources.
					if(mCurTag.compareTo("TAG_MORE") == 0){
						image.setImageResource(R.drawable.shop_color);
					}else{
						if(TipsManager.getInstance().hasNewOnlineRes()){
							image.setImageResource(R.drawable.shop2_gray);
						}else{
							image.setImageResource(R.drawable.shop_gray);
						}
					}
				}
				// Each item's view id is its position plus 2; for example, position 0 gets id 2.
				convertView.setId(position + 2);
			}else if(mShowUmengApps&&position==getCount() - 1){
				final View adView = mInflater.inflate(R.layout.tabfragment_item, null);	
				Log.d("option", showState+"====---------------");
				// showState "1" hides the ad entry but keeps its slot in the count.
				if(showState.equals("1"))
					adView.setVisibility(View.GONE);
				adView.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						switchTab("TAG_AD");
						// On ad channel 2, clicking also grays the icon at once and calls
						// FloatWindowService.onKeyboardShow.
						if(RemoteManager.sharedManager().adWallChannel() == 2){
							ImageView image = (ImageView)adView.findViewById(R.id.item_img);
							if(image != null){
								image.setImageResource(R.drawable.umeng_ad_gray);
							}
							FloatWindowService.onKeyboardShow(getActivity());
						}
						umeng_ad_newtips_flag = -1;
					}
				});
				ImageView image = (ImageView)adView.findViewById(R.id.item_img);
				if(image != null){
					if(mCurTag.compareTo("TAG_AD") == 0){
						image.setImageResource(R.drawable.umeng_ad_color);
					}else{
						if(umeng_ad_newtips_flag!=-1){
							image.setImageResource(R.drawable.umeng_ad2_gray);//有新广告没看
							
						}else{
							image.setImageResource(R.drawable.umeng_ad_gray);//没新鲜广告
							
						}
					}
				}
				convertView = adView;
				adView.setId(position + 2);
			}
			else{
				if(mItems.size() == 0 || mItems.size() < position) return null;
				final GifCategory cate = mItems.get(position);
				// Sticker categories always get a fresh view with fixed sticker drawables. The
				// color one is used only when the current tag is "TAG_STICKER".
				if(cate.type == GifCategory.CategotyType.STICKER){
					convertView = mInflater.inflate(R.layout.tabfragment_item, null);
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switchTab(cate.engName);
						}
					});
					
					ImageView image = (ImageView)convertView.findViewById(R.id.item_img);
					if(image != null){
						if(mCurTag.compareTo("TAG_STICKER") == 0){
							image.setImageResource(R.drawable.sticker_color);
						}else{
							image.setImageResource(R.drawable.sticker_gray);
						}
					}
					convertView.setId(position + 2);
				}else{
					// A recycled view is reused only if it carries a ViewHolder tag, because the
					// other branches inflate views without a tag.
					if(convertView != null && (convertView.getTag() instanceof ViewHolder)){
						ViewHolder viewholder = (ViewHolder)convertView.getTag();
					}else{
						convertView = mInflater.inflate(R.layout.tabfragment_item, null);
						ViewHolder viewholder = new ViewHolder();
						viewholder.image = (ImageView)convertView.findViewById(R.id.item_img);
						convertView.setTag(viewholder);
					}
					
					if(convertView != null){
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switchTab(cate.engName);
							}
						});
						
						// Long-press asks for confirmation. Then DownloadFragment.setVisibility
						// hides the category, refreshTabs rebuilds the list, and a
						// "delete_longpress" statistic with the category name is recorded.
						convertView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View arg0) {
								new AlertDialog.Builder(getActivity())
								.setIcon(android.R.drawable.ic_dialog_alert).setMessage("您确定要删除 " + cate.chName + " 表情包吗?")
								.setPositiveButton("删除", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										DownloadFragment.setVisibility(cate.engName, false);
										refreshTabs();
										
										HashMap<String, String> info = new HashMap<String,String>();  
										info.put("category", cate.chName); 
										Util.Statistic(getActivity() ,"delete_longpress", info, 0);
									}
								})
								.setNegativeButton("取消", null).show();
								return true;
							}
						});
					}

					boolean ret = false;
					// The icon variant is chosen by whether this category's engName equals the
					// current tag: "_color" when it does, "_gray" otherwise.
					boolean checked =  mCurTag.compareTo(cate.engName) == 0;
					ImageView image = (ImageView)convertView.findViewById(R.id.item_img);
					if(image != null){
						try {
							if(cate.type == GifCategory.CategotyType.RECENT){
								image.setImageResource(checked ? R.drawable.recent_color : R.drawable.recent_gray);
								ret = true;
							}else if(cate.type == GifCategory.CategotyType.PACKAGED){
								// Packaged categories load from assets at
								// Thumbs/<engName>/<engName>_color.png or _gray.png.
								AssetManager am = getActivity().getAssets();
								InputStream input = am.open("Thumbs/" + cate.engName + "/" + cate.engName + 
									(checked ? "_color.png" : "_gray.png"));
								Bitmap bm = BitmapFactory.decodeStream(input);
								input.close();
								image.setImageBitmap(bm);
								ret = true;
							}else{
								String filePath1 = UIApplication.mAppPath + "Thumbs/" + cate.engName + "/" + cate.engName + "_color.png";
								String filePath2 = UIApplication.mAppPath + "Thumbs/" + cate.engName + "/" + cate.engName + "_gray.png";
								
								File file1 = new File(filePath1);
								File file2 = new File(filePath2);
								// Downloaded categories use per-category folders under the app
								// path, and both variants must exist before either is used.
								if(file1.exists() && file2.exists()){
									FileInputStream fis = new FileInputStream(checked ? filePath1 : filePath2);
									Bitmap bmp = BitmapFactory.decodeStream(fis);
									fis.close();
									if(bmp != null) {
										image.setImageBitmap(bmp);
										ret = true;
									}
								}
							}
							
							// Fallback: a flat file Thumbs/<engName>_color.png or _gray.png under
							// the app path. The folder is created first so later downloads can
							// write into it.
							if(!ret){
								String strFolder = UIApplication.mAppPath + "Thumbs/";
								File oriFolder = new File(strFolder);
								if (!oriFolder.exists()) oriFolder.mkdirs();
								
								final String filePath1 = strFolder + cate.engName + "_color.png";
								final String filePath2 = strFolder + cate.engName + "_gray.png";
								
								File file1 = new File(filePath1);
								File file2 = new File(filePath2);
								if(file1.exists() && file2.exists()){
									FileInputStream fis = new FileInputStream(checked ? filePath1 : filePath2);
									Bitmap bmp = BitmapFactory.decodeStream(fis);
									fis.close();
									if(bmp != null) {
										image.setImageBitmap(bmp);
										ret = true;
									}
								}
								
								// A default icon is shown at once while the real icons are
								// missing.
								if(!ret){
									image.setImageResource(checked ? R.drawable.default_color : R.drawable.default_gray);
								}
								
								if(!ret){
									// Starts a download only if none is in flight for this
									// category, so repeated getView calls during scrolling do not
									// start duplicates.
									if(mTasks.containsKey(cate.engName) == false){
										// fetch the missing tab icons in the background
										final String url1 = "http://tabs-cdn.example/GifShow/online/tabs/" + cate.engName + "_color.png"; 
										final String url2 = "http://tabs-cdn.example/GifShow/online/tabs/" +  cate.engName + "_gray.png";
										AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
											@Override
											protected Boolean doInBackground(Void... arg0) {
												boolean succ = false;
												try {
													// Both icons must download for success; if the color
													// icon fails, the gray one is not tried.
													succ = FileHelper.download(url1, filePath1)
															&& FileHelper.download(url2, filePath2);
												} catch (Exception e) {
													e.printStackTrace();
												}
												return succ;
											}
											@Override
											protected void onPostExecute(Boolean result) {
												// The key is cleared first so a later redraw can
												// retry after a failure. On success,
												// notifyDataSetChanged makes getView run again and
												// find the new files through the flat-file fallback.
												mTasks.remove(cate.engName);
												if(result == true) notifyDataSetChanged();
											}
										};					
										mTasks.put(cate.engName, task);
										task.execute();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}catch (Throwable e) {
							e.printStackTrace();
						}
					}
					convertView.setId(position + 2);
				}
			}
			return convertView;
		}
		
		private class ViewHolder{
			public ImageView image;
		}
	}
}
