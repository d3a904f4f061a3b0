/*
 * Builds the "make" tab as rows of two image buttons inside a container. refreshBtns removes its
 * earlier rows and adds a fixed first row for the sticker and lover screens. It then adds one row
 * per pair of AddTextManager categories, a photo button and, when available, an ad button. The
 * photo and ad buttons each take the free right slot of the last row, or a new row when that row
 * is full. position counts the used slots of the current last row and drives that choice. Each
 * start method maps the hosting HomeView's source flags to a channel number passed to the launched
 * activity.
 */
package com.norromex.show.sticker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.norromex.show.HomeView;
import com.norromex.show.NotificationCenter;
import com.norromex.show.R;
import com.norromex.show.Util;
import com.norromex.show.dal.AdCategory;
import com.norromex.show.dal.GifManager;

import java.util.ArrayList;
import java.util.HashMap;

public class MakeFragment extends Fragment {
	/**
	 * Set in onCreateView; until then refreshBtns returns without doing anything.
	 */
	public LinearLayout buttonContainer;
	/**
	 * Images shown with these options are cached in memory and on disk and drawn with a corner
	 * radius of 5.
	 */
	private DisplayImageOptions mOptions;
	/**
	 * Rows added by refreshBtns are tracked here so the next call removes only those rows and not
	 * other children of the container.
	 */
	public ArrayList<View> lines = new ArrayList<View>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.makefragment_layout, container, false);

		buttonContainer = (LinearLayout) view.findViewById(R.id.container);

		mOptions = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.displayer(new RoundedBitmapDisplayer(5))
		.build();

		refreshBtns();

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Rebuilds all rows from scratch each time it is called; getActivity must be non-null here, so
	 * the fragment has to be attached.
	 */
	public void refreshBtns() {
		if (buttonContainer == null)
			return;

		for (int i = 0; i < lines.size(); ++i) {
			View line = lines.get(i);
			buttonContainer.removeView(line);
		}
		lines.clear();

		LinearLayout lastLine = null;
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// number of buttons used in the last line
		int position = 0;

		// zhuanshu
		lastLine = (LinearLayout) inflater.inflate(R.layout.makefragment_line, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonContainer.addView(lastLine, lp);
		lines.add(lastLine);

		ImageView addWidgetButton = (ImageView) lastLine.findViewById(R.id.btn1);	
		addWidgetButton.setImageResource(R.drawable.make_zhuanshu);
		addWidgetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startStickerActivity();
			}
		});

		++position;

		ImageView photoButton = (ImageView) lastLine.findViewById(R.id.btn2);	
		photoButton.setImageResource(R.drawable.make_lover);
		photoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startLoverActivity();
			}
		});

		// After the fixed row, position is 2, so with no categories the photo button starts a new
		// row.
		++position;

		// user
		ArrayList<TextGifCategory> categories = AddTextManager.sharedManager().categories;
		// i advances by two per row: three categories give rows [0,1] and [2, hidden], which
		// leaves position at 1.
		for (int i=0; i<categories.size(); i+=2) {
			lastLine = (LinearLayout) inflater.inflate(R.layout.makefragment_line, null);
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonContainer.addView(lastLine, lp);
			lines.add(lastLine);

			// Reset for each new row, so only the last category row's count survives the loop.
			position = 0;

			addWidgetButton = (ImageView) lastLine.findViewById(R.id.btn1);
			if (i < categories.size()) {
				final TextGifCategory cate = categories.get(i);
				ImageLoader.getInstance().displayImage(cate.strThumbURL, addWidgetButton, mOptions);
				addWidgetButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startAddTextActivity(cate);
					}
				});

				++position;
			} else {
				addWidgetButton.setVisibility(View.INVISIBLE);
			}

			addWidgetButton = (ImageView) lastLine.findViewById(R.id.btn2);
			if (i+1 < categories.size()) {
				final TextGifCategory cate = categories.get(i+1);
				ImageLoader.getInstance().displayImage(cate.strThumbURL, addWidgetButton, mOptions);
				addWidgetButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startAddTextActivity(cate);
					}
				});

				++position;
			} 
			else {
				// INVISIBLE rather than GONE keeps the slot's space, so the left button keeps its
				// half of the row width.
				addWidgetButton.setVisibility(View.INVISIBLE);
			}
		}

		// photo
		if (position >= 2) {
			lastLine = (LinearLayout) inflater.inflate(R.layout.makefragment_line, null);
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonContainer.addView(lastLine, lp);
			lines.add(lastLine);

			position = 0;

			addWidgetButton = (ImageView) lastLine.findViewById(R.id.btn1);
			++position;
			ImageView emptyButton = (ImageView) lastLine.findViewById(R.id.btn2);
			// The right slot of the new row starts hidden; a following ad button can take it.
			emptyButton.setVisibility(View.INVISIBLE);
		} 
		else {
			// This right slot was hidden during the category loop; it is made visible again below.
			addWidgetButton = (ImageView) lastLine.findViewById(R.id.btn2);
			++position;
		}
		
		if (addWidgetButton != null) {
			addWidgetButton.setVisibility(View.VISIBLE);
			addWidgetButton.setImageResource(R.drawable.photo_icon);
			addWidgetButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startPhotoActivity();
				}
			});
		}

		// ad
		final AdCategory ad = GifManager.getInstance().getMakeStickerAd();
		if (ad != null) {
			if (lastLine != null) {
				// The same placement rule as the photo button: a new row when the last row is
				// full, otherwise its right slot.
				if (position >= 2) {
					lastLine = (LinearLayout) inflater.inflate(R.layout.makefragment_line, null);
					lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					buttonContainer.addView(lastLine, lp);
					lines.add(lastLine);

					position = 0;

					addWidgetButton = (ImageView) lastLine.findViewById(R.id.btn1);
					++position;
					ImageView emptyButton = (ImageView) lastLine.findViewById(R.id.btn2);
					emptyButton.setVisibility(View.INVISIBLE);
				} 
				else {
					addWidgetButton = (ImageView) lastLine.findViewById(R.id.btn2);
					++position;
				}

				if (addWidgetButton != null) {
					addWidgetButton.setVisibility(View.VISIBLE);
					// Uses the cached round icon when one exists; otherwise the button is cleared,
					// the icon is downloaded, and the loaded bitmap is saved to the cache for next
					// time.
					if (ad.isCacheExist(AdCategory.AdCacheType.ROUND_ICON)) {
						ad.loadImage(addWidgetButton, AdCategory.AdCacheType.ROUND_ICON);
					}
					else {
						addWidgetButton.setImageBitmap(null);
						ImageLoader.getInstance().displayImage(ad.roundIconURL, addWidgetButton, mOptions, new SimpleImageLoadingListener(){
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								ad.saveCache(loadedImage, AdCategory.AdCacheType.ROUND_ICON);
							}
						});
					}

					// Preloads the full spot image into the cache so it is already stored before
					// the button is tapped.
					if (!ad.isCacheExist(AdCategory.AdCacheType.SPOT)) {
						ImageLoader.getInstance().loadImage(ad.imageURL, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								ad.saveCache(loadedImage, AdCategory.AdCacheType.SPOT);
							}
						});

					}

					addWidgetButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Source label used both in the statistics event and in the
							// notification.
							String from = "制作表情";

							HashMap<String, String> eventMap = new HashMap<String, String>();
							eventMap.put("item", ad.appName);
							eventMap.put("from", from);
							Util.Statistic(getActivity(), "tab_ad_show", eventMap, 0);

							HashMap<String, Object> userInfo = new HashMap<String, Object>();
							userInfo.put("showYwqcSpot", ad);
							userInfo.put("spotFrom", from);
							// The tap only records statistics and posts an update_ui notification
							// carrying the ad; whatever listens for that notification decides how
							// the ad is shown.
							NotificationCenter.defaultCenter().postNotification("update_ui", userInfo);
						}
					});
				}
			}
		}
	}

	/**
	 * The first true flag wins, in the order Weixin 1, Weibo 2, App 3, FloatQQ 4, FloatWeixin 5;
	 * the channel is 0 when no flag is set or the host is not a HomeView.
	 */
	private void startPhotoActivity() {
		int channel = 0;
		Activity act = getActivity();
		if (act instanceof HomeView) {
			HomeView hv = (HomeView)act;
			if (hv.mFromWeixin) {
				channel = 1; 
			}
			else if (hv.mFromWeibo) {
				channel = 2;
			}
			else if (hv.mFromApp) {
				channel = 3;
			}
			else if (hv.mFromFloatQQ) {
				channel = 4;
			}
			else if (hv.mFromFloatWeixin) {
				channel = 5;
			}
		}

		Intent intent = new Intent(getActivity(), PhotoStickerActivity.class);
		intent.putExtra("channel", channel);
		getActivity().startActivity(intent);
	}
	
	/**
	 * Uses the same channel mapping as startPhotoActivity.
	 */
	private void startStickerActivity() {
		int channel = 0;
		Activity act = getActivity();
		if (act instanceof HomeView) {
			HomeView hv = (HomeView)act;
			if (hv.mFromWeixin) {
				channel = 1; 
			}
			else if (hv.mFromWeibo) {
				channel = 2;
			}
			else if (hv.mFromApp) {
				channel = 3;
			}
			else if (hv.mFromFloatQQ) {
				channel = 4;
			}
			else if (hv.mFromFloatWeixin) {
				channel = 5;
			}
		}

		Intent intent = new Intent(getActivity(), StickerActivity.class);
		intent.putExtra("channel", channel);
		getActivity().startActivity(intent);
	}
	
	/**
	 * Uses the same channel mapping as startPhotoActivity.
	 */
	private void startLoverActivity() {
		int channel = 0;
		Activity act = getActivity();
		if (act instanceof HomeView) {
			HomeView hv = (HomeView)act;
			if (hv.mFromWeixin) {
				channel = 1; 
			}
			else if (hv.mFromWeibo) {
				channel = 2;
			}
			else if (hv.mFromApp) {
				channel = 3;
			}
			else if (hv.mFromFloatQQ) {
				channel = 4;
			}
			else if (hv.mFromFloatWeixin) {
				channel = 5;
			}
		}

		Intent intent = new Intent(getActivity(), LoverGifActivity.class);
		intent.putExtra("channel", channel);
		getActivity().startActivity(intent);
	}

	/**
	 * Besides the channel, this passes a transaction string: the HomeView's transaction for
	 * Weixin, the path of an "output" Uri in the host's bundle for App, and empty otherwise. The
	 * launch itself goes through AddTextActivity.switchActivity together with the category.
	 */
	private void startAddTextActivity(TextGifCategory category) {
		int channel = 0;
		String transaction = "";
		Activity act = getActivity();
		if (act instanceof HomeView) {
			HomeView hv = (HomeView)act;
			if (hv.mFromWeixin) {
				channel = 1; 
				transaction = hv.getTransaction();
			}
			else if (hv.mFromWeibo) {
				channel = 2;
			}
			else if (hv.mFromApp) {
				try {
					Object obj = hv.bundle.get("output");
					if (obj instanceof Uri) {
						Uri extra = (Uri)obj;
						transaction = extra.getPath();
					}
					// If "output" is not a Uri the channel is still 3 with an empty transaction;
					// an exception while reading the bundle leaves channel at 0.
					channel = 3;
				}
				catch (Throwable e) {
				}
			}
			else if (hv.mFromFloatQQ) {
				channel = 4;
			}
			else if (hv.mFromFloatWeixin) {
				channel = 5;
			}
		}

		Intent intent = new Intent(getActivity(), AddTextActivity.class);
		intent.putExtra("channel", channel);
		intent.putExtra("transaction", transaction);
		AddTextActivity.switchActivity(getActivity(), intent, category);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
