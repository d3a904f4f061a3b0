/*
 * Shows one selected animated emotion in a GifView above a ListView whose rows each hold three
 * thumbnail cells, all drawn from the item list, name list, category and delete-mode flag that
 * this class uses but does not declare. The base class's switch callbacks refresh the adapter, the
 * caption label and the GIF player; ThumbAdapter maps each row to three item indexes and setGrid
 * fills every cell according to the category type. A cell at index mItems.size() can hold an
 * advertisement instead of an emotion. Taps on cells report back through onCurFileChanged for
 * local files or onCurUrlChanged for online GIFs, and onHiddenChanged, startPlay and stopPlay
 * pause or resume the player.
 */
package com.norromex.show;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.norromex.libgif.GifView;
import com.norromex.libview.AspectKeptLinearLayout;
import com.norromex.show.dal.AdCategory;
import com.norromex.show.dal.GifCategory;
import com.norromex.show.dal.GifManager;
import com.norromex.show.dal.TipsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class EmotionFragment extends EmotionFragmentBase {
	
	/**
	 * Plays the selected emotion; it stays null until onCreateView runs, which is why startPlay
	 * and stopPlay check it before use.
	 */
	private GifView mImageView = null;
    private ListView mGridView = null;
	private TextView mNameView = null;
	
	/**
	 * Holds the same mItems list object as this fragment, so a later change to the list only needs
	 * notifyDataSetChanged rather than a new adapter.
	 */
	private ThumbAdapter mAdapter = null;

    public EmotionFragment () {
    }

    @Override
    public void onEmotionGroupSwitched(GifCategory cate) {
        // When the adapter already exists it redraws the new contents of the shared list, and
        // setSelection(0) scrolls back to the first row so a short category is not shown from a
        // stale scroll offset.
        if (mAdapter == null) {
            mAdapter = new ThumbAdapter(getActivity(), mItems, new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build());
            mGridView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
            mGridView.setSelection(0);
        }

		if (mNameView != null) {
			// The favourites category always gets the fixed label; any other category shows its
			// chName, with null turned into an empty caption.
			if (cate.type == GifCategory.CategotyType.RECENT) {
				mNameView.setText("收藏");
			} else {
				String name = cate.chName;
				if (name == null) {
					name = "";
				}
				mNameView.setText(name);
			}
		}

		// When a link entry with both introLink and introName exists for the category's engName,
		// the caption is replaced by introName and styled as a link; otherwise the else branch
		// restores plain styling, which is needed because the same TextView is reused across
		// switches and would keep the previous link look and click handling.
		if (cate != null && cate.engName != null && cate.engName.length() > 0) {
			final LinkInfo info = GoodsManager.sharedManager().linkInfoWith(cate.engName);
			if (info != null && info.introLink != null && info.introName != null) {
				mNameView.setClickable(true);
				mNameView.setText(info.introName);

				// 设置颜色
				mNameView.setTextColor(Color.BLUE);
				// 设置下划线
				mNameView.getPaint().setFlags(mNameView.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
				// 设置是否是斜体
				mNameView.setTypeface(null ,Typeface.ITALIC);
				mNameView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The listener reads mCategory at tap time while info is captured at
						// switch time. The icon is looked up first in a per-category folder and
						// then beside it, for example engName "abc" tries Thumbs/abc/abc_color.png
						// and then Thumbs/abc_color.png under mAppPath, and stays null when
						// neither exists.
						if (mCategory != null && mCategory.chName != null) {
							Map<String, String> infoMap = new HashMap<String, String>();
							infoMap.put("gif", mCategory.chName);
							Util.Statistic(UIApplication.getApp(), "go_story", infoMap, 0);
							String iconPath = UIApplication.mAppPath + "Thumbs/" + mCategory.engName + "/" + mCategory.engName + "_color.png"; // app's path
							File tmpFile = new File(iconPath);
							if (!tmpFile.exists()) {
								iconPath = null;
							}
							if (iconPath == null) {
								String color_name = UIApplication.mAppPath + "Thumbs/" + mCategory.engName + "_color.png";
								File color_file = new File(color_name);
								if (color_file.exists()) {
									iconPath = color_name;
								} else {
									iconPath = null;
								}
								
							}
							// Opens the intro page with the link and its title, the story_title
							// drawable and the found icon path, which may be null.
							WebViewActivity.switchActivity(getActivity(), new Intent(getActivity(), WebViewActivity.class), 
									info.introLink, info.introName, R.drawable.story_title, iconPath);
						}
					}
				});
			} else {
				// Undoes the link styling: a dark grey colour, the underline bit masked off the
				// paint flags, and a normal typeface.
				mNameView.setClickable(false);
				// 设置颜色
				mNameView.setTextColor(0xff413c40);
				// 清除下划线
				mNameView.getPaint().setFlags(mNameView.getPaint().getFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
				// 设置是否是斜体
				mNameView.setTypeface(null ,Typeface.NORMAL);
			}
		}
    }

	/**
	 * Only the names shown under thumbnails changed, so a redraw of the current rows is enough.
	 */
	@Override
	public void onEmotionsNameChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

    @Override
    public void onEmotionSwitched(InputStream data) {
        // A null stream clears the player and pauses it; otherwise the new GIF is loaded and
        // started.
        if (data == null) {
            mImageView.setGifImage(null);
			mImageView.pauseAnimation();
        } else {
            mImageView.setGifImage(data);
			mImageView.playAnimation();
        }
    }

    @Override
    public void onEmotionSwitchedGifOrJpeg (InputStream data) {
        // Swaps the image data but leaves the play or pause state as it was.
        mImageView.setGifImage(data);
    }

    @Override
    public void onEmotionDownloadDone(String fullpath) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.emotionfragment_layout, container, false);
        // Stores this instance in curFragment as soon as its view exists.
        curFragment = this;

        mGridView = (ListView)view.findViewById(R.id.gridview);
		RemoteManager.sharedManager().showBanner1();
        // A fresh adapter is bound each time the view is created, because the ListView itself is
        // new.
        mAdapter = new ThumbAdapter(getActivity(), mItems, new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build());
        mGridView.setAdapter(mAdapter);
        
        Button send_btn = (Button) view.findViewById(R.id.btn_sharing);
		send_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Activity activity = getActivity();
                // The send button only does something when the host activity is a HomeView; under
                // any other host the tap is ignored.
                if (activity != null && (activity instanceof HomeView)) {
                    HomeView homeview = (HomeView) activity;
                    homeview.onClickSend();
                }
			}
		});
        
        mImageView = (GifView)view.findViewById(R.id.imageView1);
		mNameView = (TextView)view.findViewById(R.id.emotion_name);
		if (mNameView != null) {
			Activity activity = getActivity();
			// In a floating host the caption's top margin is set to 2 pixels; the params object is
			// changed in place before the first layout, so no extra setLayoutParams call is made.
			if (activity != null && (activity instanceof HomeViewFloat)) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mNameView.getLayoutParams();
				params.setMargins(0, 2, 0, 0);//4个参数按顺序分别是左上右下
			}
		}
		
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
    
    @Override
	public void onDestroy() {
    	super.onDestroy();
    }

    /**
     * Playback follows visibility, so a hidden fragment does not keep animating.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            stopPlay();
        } else {
            startPlay();
        }
    }

    @Override
    public void startPlay() {
        // The host activity must be a HomeViewBase or this cast throws. Playing only happens while
        // its mGlobalGifEnabled flag is set; otherwise the player is paused and hidden.
        if (((HomeViewBase)getActivity()).mGlobalGifEnabled) {
            if (mImageView != null) {
                mImageView.playAnimation();
                mImageView.setVisibility(View.VISIBLE);
            }
        } else {
            stopPlay();
        }
    }

    @Override
    public void stopPlay() {
        if (mImageView != null) {
            mImageView.pauseAnimation();
            // INVISIBLE rather than GONE keeps the player's space, so the layout does not shift
            // when playback is turned off.
            mImageView.setVisibility(View.INVISIBLE);
        }
    }

    interface Operator {
        void work();
    }

    /**
     * Presents the flat item list as rows of three cells; row p shows items 3p, 3p+1 and 3p+2.
     */
    private class ThumbAdapter extends BaseAdapter {
        Activity mActivity = null;
        DisplayImageOptions mOptions = null;
        LinkedList<_EmotionItem> mItems = null;
        ImageLoader mLoader = ImageLoader.getInstance();

        public ThumbAdapter (Activity a, LinkedList<_EmotionItem> items, DisplayImageOptions o) {
            mActivity = a;
            mItems = items;
            mOptions = o;
        }

        /**
         * Holds the three cells of one row and is stored as the row view's tag so recycled rows
         * skip the inflation work.
         */
        private class LineHolder {
            public ViewHolder[] cells = new ViewHolder[3];
        }

        private class ViewHolder {
            public FrameLayout gridroot = null;
            public ImageView image = null;
            public ImageView adImage = null;
            public AspectKeptLinearLayout textContainer = null;
            public TextView nameText = null;
            public ImageButton btnDel = null;
        }

        /**
         * Rows are never selectable as list items; every tap is handled by the click listener set
         * on an individual cell.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            if (mItems != null) {
                // Rows are the item count divided by three, rounded up, with one extra slot for an
                // ad when ads exist and the category is HOTGIF, PACKAGED or DOWNLOADED. For
                // example 9 items with an ad give (9+1+2)/3 = 4 rows, the last holding the ad at
                // index 9 and two empty cells; without an ad (9+2)/3 = 3.
                if (mCategory != null && GifManager.getInstance().getTabAds().size() > 0 && (mCategory.type == GifCategory.CategotyType.HOTGIF || mCategory.type == GifCategory.CategotyType.PACKAGED || mCategory.type == GifCategory.CategotyType.DOWNLOADED)) {
                    return (mItems.size() + 1 + 2) / 3;
                }
                return (mItems.size() + 2) / 3;
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // The row index serves as both the item and its id.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private void setGrid(ViewHolder holder, int position) {
            // Indexes past the ad slot are padding cells in the last row and are hidden but keep
            // their width. Index mItems.size() is the ad slot, shown only when a random ad is
            // returned and the category type matches the set used in getCount; a null ad leaves
            // the counted slot blank.
            if (position > mItems.size()) {
                holder.gridroot.setVisibility(View.INVISIBLE);
            } else if (position == mItems.size()) {
                final AdCategory ad = GifManager.getInstance().getRandomTabAd();
                if (ad != null && mCategory != null && (mCategory.type == GifCategory.CategotyType.HOTGIF || mCategory.type == GifCategory.CategotyType.PACKAGED || mCategory.type == GifCategory.CategotyType.DOWNLOADED)) {
                    holder.gridroot.setVisibility(View.VISIBLE);
                    // Clears the item background that regular cells set, since the same cell may
                    // have been a regular one before recycling.
                    holder.gridroot.setBackgroundColor(0);
                    holder.image.setVisibility(View.GONE);
                    holder.textContainer.setVisibility(View.GONE);
                    holder.adImage.setVisibility(View.VISIBLE);
                    holder.btnDel.setVisibility(View.INVISIBLE);

                    // Clears the old bitmap first so a recycled cell does not show another image
                    // while this icon loads.
                    holder.adImage.setImageBitmap(null);
                    // Uses the cached icon when present; otherwise downloads it and writes it to
                    // the ICON cache on completion, so later binds take the cached path.
                    if (ad.isCacheExist(AdCategory.AdCacheType.ICON)) {
                        ad.loadImage(holder.adImage, AdCategory.AdCacheType.ICON);
                    } else {
                        holder.adImage.setImageBitmap(null);
                        mLoader.displayImage(ad.iconURL, holder.adImage, mOptions, new SimpleImageLoadingListener () {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                ad.saveCache(bitmap, AdCategory.AdCacheType.ICON);
                            }
                        });
                    } 

                    // Prefetches the SPOT image into the ad's cache without displaying it here.
                    if (!ad.isCacheExist(AdCategory.AdCacheType.SPOT)) {
                        mLoader.loadImage(ad.imageURL, new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                ad.saveCache(bitmap, AdCategory.AdCacheType.SPOT);
                            }

                        });
                    }

                    // A tap records a tab_ad_show statistic with the app name and source, then
                    // posts an update_ui notification carrying the ad under showYwqcSpot and the
                    // source under spotFrom.
                    holder.gridroot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String fromWhere = "普通表情";
                            HashMap<String, String> info = new HashMap<String, String>();
                            info.put("item", ad.appName);
                            info.put("from", fromWhere);
                            Util.Statistic(getActivity(), "tab_ad_show", info, 0);
                            HashMap<String, Object> userInfo = new HashMap<String, Object>();
                            userInfo.put("showYwqcSpot", ad);
                            userInfo.put("spotFrom", fromWhere);
                            NotificationCenter.defaultCenter().postNotification("update_ui", userInfo);
                        }
                    });
                } else {
                    holder.gridroot.setVisibility(View.INVISIBLE);
                }
            } else {
                // Regular cells restore the background, visibility and hidden ad image, undoing
                // what an ad or padding layout may have left on a recycled cell.
                holder.gridroot.setBackgroundResource(R.drawable.emotion_item_bg);
                holder.gridroot.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);
                holder.adImage.setVisibility(View.GONE);

                final _EmotionItem item = mItems.get(position);
                // The delete button appears only in delete mode, only for GIF items and only in
                // the favourites category; it removes exactly the item captured for this cell.
                if (mDeleteMode && item.type == _EmotionItemType.GIF && mCategory.type == GifCategory.CategotyType.RECENT) {
                    holder.btnDel.setVisibility(View.VISIBLE);
                    holder.btnDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            delRecent(item);
                        }
                    });
                } else {
                    holder.btnDel.setVisibility(View.INVISIBLE);
                }

                // Favourites cells show no name. The thumbnail source depends on the stored path:
                // an absolute path is read from disk with every "Gifs" replaced by "Thumbs", a
                // path starting with "Sounds" is opened from assets as is, and any other asset
                // path is rebuilt from its first slash, so "Gifs/pkg/a.gif" becomes
                // "Thumbs/pkg/a.gif".
                if (mCategory.type == GifCategory.CategotyType.RECENT) {
                    holder.textContainer.setVisibility(View.INVISIBLE);
                    holder.image.setPadding(0, 0, 0, 0);
                    if (mItems.size() > position) {
                        AssetManager am = getActivity().getAssets();
                        final String file = item.gifPath;
                        if (item.type == _EmotionItemType.GIF) {

                            try {
                                InputStream fins = null;
                                if (file.startsWith("/")) {
                                    fins = new FileInputStream(file.replace("Gifs", "Thumbs"));
                                } else {
                                    if (file.startsWith("Sounds")) {
                                        fins = am.open(file);
                                    } else {
                                        fins = am.open("Thumbs" + file.substring(file.indexOf('/')));
                                    }
                                }

                                // decodeStream returns null for data it cannot decode, and the
                                // bitmap is only replaced when decoding succeeded.
                                Bitmap bm = BitmapFactory.decodeStream(fins);
                                fins.close();
                                if (bm != null) holder.image.setImageBitmap(bm);

                                holder.gridroot.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onCurFileChanged(file);
                                    }
                                });
                            } catch (IOException e) {
                                // The package name is the parent folder of the file: for
                                // "/x/Gifs/pkg/a.gif" rsp points at the last slash and the
                                // substring between the two last slashes is "pkg", which is then
                                // marked dead.
                                int rsp = file.lastIndexOf("/");
                                String name = file.substring(file.lastIndexOf("/", rsp - 1) + 1, rsp);
                                TipsManager.getInstance().setPackageDead(name);
                                // a recycled cell keeps neither the image nor the tap of its last item
                                holder.image.setImageBitmap(null);
                                holder.gridroot.setOnClickListener(null);
                            } catch (Exception e) {
                                Log.i("error", e.toString());
                            }
                        } else if (item.type == _EmotionItemType.ACTION_DEL) {
                            // The action item toggles delete mode; its icon shows the finish image
                            // while deleting and the delete image otherwise, and the whole list is
                            // redrawn so every delete button appears or disappears together.
                            if (mDeleteMode) {
                                holder.image.setImageResource(R.drawable.sticker_finish);
                            } else {
                                holder.image.setImageResource(R.drawable.sticker_delete);
                            }
                            holder.gridroot.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mDeleteMode = !mDeleteMode;
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                } else if (mCategory.type == GifCategory.CategotyType.DOWNLOADED) {
                    // Names are matched to items by the same index; a shown name gets 10 pixels of
                    // bottom padding on the image to leave room for the label, and a missing name
                    // removes both.
                    if (mNames != null && mNames.size() > position) {
                        holder.textContainer.setVisibility(View.VISIBLE);
                        holder.nameText.setText(mNames.get(position));
                        holder.image.setPadding(0, 0, 0, 10);
                    } else {
                        holder.textContainer.setVisibility(View.INVISIBLE);
                        holder.image.setPadding(0, 0, 0, 0);
                    }
                    if (mItems.size() > position) {
                        final String file = item.gifPath;
                        try {
                            // Downloaded thumbnails live on disk beside the GIFs, in the path with
                            // "Gifs" replaced by "Thumbs".
                            InputStream fins = new FileInputStream(file.replace("Gifs", "Thumbs"));
                            Bitmap bm = BitmapFactory.decodeStream(fins);
                            fins.close();
                            if (bm != null) holder.image.setImageBitmap(bm);
                            holder.gridroot.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onCurFileChanged(file);
                                }
                            });
                        } catch (IOException e) {
                            // Same parent-folder extraction as for favourites: a missing thumbnail
                            // marks its package dead.
                            int rsp = file.lastIndexOf("/");
                            String name = file.substring(file.lastIndexOf("/", rsp - 1) + 1, rsp);
                            TipsManager.getInstance().setPackageDead(name);
                        } catch (Exception e) {
                            Log.i("error", e.toString());
                        }
                    }
                } else if (mCategory.type == GifCategory.CategotyType.PACKAGED) {
                    if (mNames != null && mNames.size() > position) {
                        holder.textContainer.setVisibility(View.VISIBLE);
                        holder.nameText.setText(mNames.get(position));
                        holder.image.setPadding(0, 0, 0, 10);
                    } else {
                        holder.textContainer.setVisibility(View.INVISIBLE);
                        holder.image.setPadding(0, 0, 0, 0);
                    }
                    if (mItems.size() > position) {
                        AssetManager am = getActivity().getAssets();
                        final String file = item.gifPath;
                        try {
                            // Packaged thumbnails are read from assets; any failure is only logged
                            // and does not mark the package dead.
                            InputStream fins = am.open(file.replace("Gifs", "Thumbs"));
                            Bitmap bm = BitmapFactory.decodeStream(fins);
                            fins.close();
                            if (bm != null) holder.image.setImageBitmap(bm);
                            holder.gridroot.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onCurFileChanged(file);
                                }
                            });
                        } catch (Exception e) {
                            Log.i("error", e.toString());
                        }
                    }
                } else if (mCategory.type == GifCategory.CategotyType.HOTGIF) {
                    if (mNames != null && mNames.size() > position) {
                        holder.textContainer.setVisibility(View.VISIBLE);
                        holder.nameText.setText(mNames.get(position));
                        holder.image.setPadding(0, 0, 0, 10);
                    } else {
                        holder.textContainer.setVisibility(View.INVISIBLE);
                        holder.image.setPadding(0, 0, 0, 0);
                    }
                    // The online URL is the package URL plus this item's string; postfixString
                    // keeps its last two path segments, so a URL ending in "/dir/name" yields
                    // "dir/name" and the local GIF path mHotgifsResourcePathString +
                    // "dir/name.gif", whose thumbnail path swaps "Gifs" for "Thumbs".
                    final String gifUrlString = mCategory.onlinePkgUrl + mCategory.gifStrings.get(position);
                    String postfixString = gifUrlString.substring(gifUrlString.substring(0, gifUrlString.lastIndexOf("/")).lastIndexOf("/") + 1, gifUrlString.length());
                    String gifFilePath = UIApplication.mHotgifsResourcePathString + postfixString + ".gif";
                    final String thumbFilePath = gifFilePath.replace("Gifs", "Thumbs");
                    final File thumbFile = new File(thumbFilePath);

                    // A cached thumbnail that decodes to null or throws is deleted, so the next
                    // bind falls through to a fresh download.
                    if (thumbFile.exists()) {
                        try {
                            InputStream fins = new FileInputStream(thumbFilePath);
                            Bitmap bm = BitmapFactory.decodeStream(fins);
                            fins.close();
                            holder.image.setImageBitmap(bm);
                            if (bm == null) thumbFile.delete();
                        } catch (Exception e) {
                            thumbFile.delete();
                            e.printStackTrace();
                        }
                    } else {
                        holder.image.setImageBitmap(null);
                        // Downloads the thumbnail from the URL plus ".png" and, once loaded,
                        // creates the parent folders and writes it to the thumbnail path; the
                        // quality value of 20 is ignored for PNG, which is lossless.
                        mLoader.displayImage(gifUrlString + ".png", holder.image, mOptions, new SimpleImageLoadingListener () {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                try {
                                    String tmpFilePath = thumbFilePath.substring(0, thumbFilePath.lastIndexOf('/') + 1);
                                    File filePerent = new File(tmpFilePath);
                                    filePerent.mkdirs();
                                    thumbFile.createNewFile();
                                    FileOutputStream foStream = new FileOutputStream(thumbFile);
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 20, foStream);
                                    foStream.flush();
                                    foStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // Online cells report the remote GIF URL, not a local file path.
                    holder.gridroot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCurUrlChanged(gifUrlString + ".gif");
                        }
                    });
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only when its tag is a LineHolder; otherwise a row is
            // inflated and one grid item is added into each of the cell1, cell2 and cell3 frames.
            // Each cell's gridroot is the enclosing FrameLayout, so visibility, background and
            // clicks set in setGrid cover the whole cell.
            View v = convertView;
            LineHolder holder = null;
            if (convertView == null || !(v.getTag() instanceof LineHolder)) {

                v = mActivity.getLayoutInflater().inflate(R.layout.emotion_line, null);

                holder = new LineHolder();
                v.setTag(holder);

                ViewGroup gridRoot = (ViewGroup)mActivity.getLayoutInflater().inflate(R.layout.emotiongrid_item2, null);
                FrameLayout gridContainer = (FrameLayout) v.findViewById(R.id.cell1);
                gridContainer.addView(gridRoot);
                holder.cells[0] = new ViewHolder();
                holder.cells[1] = new ViewHolder();
                holder.cells[2] = new ViewHolder();

                holder.cells[0].gridroot = gridContainer;
                holder.cells[0].adImage = (ImageView)gridRoot.findViewById(R.id.ad_image);
                holder.cells[0].image = (ImageView)gridRoot.findViewById(R.id.image);
                holder.cells[0].textContainer = (AspectKeptLinearLayout)gridRoot.findViewById(R.id.name_container);
                holder.cells[0].nameText = (TextView)gridRoot.findViewById(R.id.gif_name);
                holder.cells[0].btnDel = (ImageButton)gridRoot.findViewById(R.id.btnDel);
               
                gridRoot = (ViewGroup)mActivity.getLayoutInflater().inflate(R.layout.emotiongrid_item2, null);
                gridContainer = (FrameLayout) v.findViewById(R.id.cell2);
                gridContainer.addView(gridRoot);
                holder.cells[1].gridroot = gridContainer;
                holder.cells[1].adImage = (ImageView)gridRoot.findViewById(R.id.ad_image);
                holder.cells[1].image = (ImageView)gridRoot.findViewById(R.id.image);
                holder.cells[1].textContainer = (AspectKeptLinearLayout)gridRoot.findViewById(R.id.name_container);
                holder.cells[1].nameText = (TextView)gridRoot.findViewById(R.id.gif_name);
                holder.cells[1].btnDel = (ImageButton)gridRoot.findViewById(R.id.btnDel);

                gridRoot = (ViewGroup)mActivity.getLayoutInflater().inflate(R.layout.emotiongrid_item2, null);
                gridContainer = (FrameLayout) v.findViewById(R.id.cell3);
                gridContainer.addView(gridRoot);
                holder.cells[2].gridroot = gridContainer;
                holder.cells[2].adImage = (ImageView)gridRoot.findViewById(R.id.ad_image);
                holder.cells[2].image = (ImageView)gridRoot.findViewById(R.id.image);
                holder.cells[2].textContainer = (AspectKeptLinearLayout)gridRoot.findViewById(R.id.name_container);
                holder.cells[2].nameText = (TextView)gridRoot.findViewById(R.id.gif_name);
                holder.cells[2].btnDel = (ImageButton)gridRoot.findViewById(R.id.btnDel);
            } else {
                holder = (LineHolder)v.getTag();
            }

            // Cell i of row position gets item index position*3+i, so row 2 binds items 6, 7 and
            // 8.
            for (int i = 0; i < 3; i++) {
                ViewHolder cell = holder.cells[i];
                setGrid(cell, position * 3 + i);
            }

            return v;
        }
    }
}
