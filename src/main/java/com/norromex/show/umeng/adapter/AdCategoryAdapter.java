/*
 * Binds AdCategory items to banner rows, showing a name and description split from appName and an
 * icon, with the category's own icon cache preferred over the image loader. Tapping the action
 * button records a click statistic, then either hands an APK link to UpdateService for download or
 * opens the link with another app. Tapping the banner prefetches the spot image into the category
 * cache, records a show statistic and opens the spot dialog. Rows are reused through a ViewHolder
 * kept in each row's tag.
 */
package com.norromex.show.umeng.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.norromex.show.R;
import com.norromex.show.SpotDialog;
import com.norromex.show.Util;
import com.norromex.show.dal.AdCategory;
import com.norromex.show.update.UpdateService;

import java.util.HashMap;

public class AdCategoryAdapter extends BaseAbsAdapter<AdCategory> {
	Context mContext;
	public AdCategoryAdapter(Context context) {
		super(context);
		mContext = context;
		// Uses the shared loader; the options cache loaded images both in memory and on disk.
		mLoader = ImageLoader.getInstance();
		mOptions =new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
	}

	ImageLoader mLoader;
	DisplayImageOptions mOptions;	
	/**
	 * Both click listeners are set again on every call, because a recycled row must act on the
	 * item now at this position, not the one it was built for.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final AdCategory adCategory = getItem(position);
		final ViewHolder holder;
		// Each row is inflated and its child views are looked up only once; recycled rows take the
		// holder back from their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.umeng_xp_container_banner,
					null);
			holder.umeng_xp_icon = (ImageView) convertView
					.findViewById(R.id.umeng_xp_icon);
			holder.umeng_xp_banner = (RelativeLayout) convertView
					.findViewById(R.id.umeng_xp_banner);
			holder.umeng_xp_name = (TextView) convertView
					.findViewById(R.id.umeng_xp_name);
			holder.umeng_xp_des = (TextView) convertView
					.findViewById(R.id.umeng_xp_des);
			holder.umeng_xp_ad_action_btn = (Button) convertView
					.findViewById(R.id.umeng_xp_ad_action_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.umeng_xp_ad_action_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				adCategory.markAdUsed();	
				HashMap<String, String> info = new HashMap<String, String>();
				info.put("item", adCategory.appName);
				info.put("from", "default");
				Util.Statistic(mContext,"tab_ad_click",info,0);
				// direct APK links are downloaded by the update service, anything else opens externally
				if (adCategory.appLink.endsWith("apk")) {
					Intent updateIntent = new Intent(mContext, UpdateService.class);
					updateIntent.putExtra("appName", adCategory.appName);
					updateIntent.putExtra("url", adCategory.appLink);
					updateIntent.putExtra("packageName", mContext.getPackageName());
					mContext.startService(updateIntent);
				}
				else {
					// Parse or launch failures are ignored, for example when no activity handles
					// the URI.
					try {
					Uri uri = Uri.parse(adCategory.appLink);
		            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		            mContext.startActivity(intent);
					}catch(Throwable e) {
						
					}
				}
			}
		});			
		
		// appName holds "name==description"
        String[] info = adCategory.appName.split("==");
        String name = info[0];
        // Only exactly two parts give a description, so "Foo" or "a==b==c" leave it empty; the
        // name is always the first part.
        if (info.length == 2) {
        	String desc = info[1];
        	holder.umeng_xp_des.setText(desc);
        } else {
        	holder.umeng_xp_des.setText("");
        }
        holder.umeng_xp_name.setText(name);

	
		
		if (adCategory.isCacheExist(AdCategory.AdCacheType.ICON)) {
			adCategory.loadImage(holder.umeng_xp_icon, AdCategory.AdCacheType.ICON);
		}
		else {
			// The recycled row's old icon is cleared before the asynchronous load, and the loaded
			// bitmap is saved as the ICON cache so that later binds take the first branch.
			holder.umeng_xp_icon.setImageBitmap(null);
			mLoader.displayImage(adCategory.iconURL, holder.umeng_xp_icon,mOptions,new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					adCategory.saveCache(loadedImage, AdCategory.AdCacheType.ICON);
				}
			});
		}

		
		holder.umeng_xp_banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("option",adCategory.appName+"======="+adCategory +"=="+(!adCategory.isCacheExist(AdCategory.AdCacheType.SPOT)));
				// The spot image loads asynchronously into the SPOT cache, and the dialog opens at
				// once without waiting for it.
				mLoader.loadImage(adCategory.imageURL, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						adCategory.saveCache(loadedImage, AdCategory.AdCacheType.SPOT);
					}
				});			

				// The same label is passed to both the statistic and the dialog.
				String fromWhere = "下载页面";
				HashMap<String, String> info = new HashMap<String, String>();
				info.put("item", adCategory.appName);
				info.put("from", fromWhere);
				Util.Statistic(mContext,"tab_ad_show",info,0);
				SpotDialog.ywqcSpot(mContext,adCategory,fromWhere);
			}
		});
		return convertView;
	}

	/**
	 * Holds the child views of one inflated row and is stored in that row's tag.
	 */
	private class ViewHolder {
		public ImageView umeng_xp_icon;
		public RelativeLayout umeng_xp_banner;		
		public TextView umeng_xp_name;
		public TextView umeng_xp_des;
		public Button umeng_xp_ad_action_btn;
	}
}
