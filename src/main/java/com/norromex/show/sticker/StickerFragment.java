/*
 * Builds the sticker screen's views and fills the hooks of StickerFragmentBase with them. The
 * base's mItems list feeds a grid, and the overrides play a GIF, redraw the grid, show download
 * progress, or swap the welcome and normal panels. Grid taps are routed by item type: the add cell
 * makes a sticker, the delete cell toggles delete mode, and a sticker cell is either deleted or
 * shown depending on that mode.
 */
package com.norromex.show.sticker;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norromex.libgif.GifView;
import com.norromex.show.HomeView;
import com.norromex.show.R;
import com.norromex.show.dal.GifInfo;

import java.io.InputStream;

/** The made face stickers: the chosen one plays above the list, between "add" and "delete". */
public class StickerFragment extends StickerFragmentBase {
	private GifView mPlayer;
	private View mWelcome, mProgress, mNormal;
	private ProgressBar mProgressBar;
	private TextView mProgressText;
	private BaseAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sticker_fragment, container, false);
		curFragment = this;
		mPlayer = (GifView) view.findViewById(R.id.sticker_gif);
		mWelcome = view.findViewById(R.id.sticker_welcome);
		mProgress = view.findViewById(R.id.sticker_progress);
		mNormal = view.findViewById(R.id.sticker_normal);
		mProgressBar = (ProgressBar) view.findViewById(R.id.sticker_progress_bar);
		mProgressText = (TextView) view.findViewById(R.id.sticker_progress_text);
		mMakeBtn = (Button) view.findViewById(R.id.sticker_make);
		mMakeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				makeSticker();
			}
		});
		view.findViewById(R.id.sticker_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends only when there is a current GIF. The channel comes from the hosting
				// activity's intent and is 0 when the extra is absent.
				GifInfo info = getCurrentGif(true);
				if (info != null)
					HomeView.sendGif(getActivity(), info, getActivity().getIntent().getIntExtra("channel", 0), null);
			}
		});
		GridView grid = (GridView) view.findViewById(R.id.sticker_grid);
		// The adapter reads the base's mItems directly, so any change to that list needs
		// refreshStickersList before the grid shows it.
		mAdapter = new BaseAdapter() {
			public int getCount() {
				return mItems.size();
			}

			public Object getItem(int position) {
				return mItems.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled ImageView when one is given. Each cell fills its column and is
				// 160 pixels tall.
				ImageView cell = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getActivity());
				cell.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 160));
				_StickerListItem item = mItems.get(position);
				// The add and delete cells use fixed icons; the delete icon becomes a finish icon
				// in delete mode. A sticker cell shows the thumbnail found by swapping "Gifs" for
				// "Thumbs" in its path, so x/Gifs/1.gif reads x/Thumbs/1.gif.
				if (item.type == _StickerListItemType.ACTION_ADD)
					cell.setImageResource(R.drawable.sticker_add);
				else if (item.type == _StickerListItemType.ACTION_DEL)
					cell.setImageResource(mDeleteMode ? R.drawable.sticker_finish : R.drawable.sticker_delete);
				else
					cell.setImageBitmap(BitmapFactory.decodeFile(item.gifPath.replace("Gifs", "Thumbs")));
				return cell;
			}
		};
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				_StickerListItem item = mItems.get(position);
				if (item.type == _StickerListItemType.ACTION_ADD) {
					makeSticker();
				} else if (item.type == _StickerListItemType.ACTION_DEL) {
					// The grid is redrawn after the toggle so the delete cell's icon follows the
					// mode.
					mDeleteMode = !mDeleteMode;
					refreshStickersList();
				} else if (mDeleteMode) {
					delSticker(item);
				} else {
					onCurFileChanged(item.gifPath);
				}
			}
		});
		// Runs last, so every view field it may touch is already assigned.
		onStickerChanged();
		return view;
	}

	@Override
	public void startPlay() {
		mPlayer.playAnimation();
	}

	@Override
	public void stopPlay() {
		mPlayer.pauseAnimation();
	}

	@Override
	public void onEmotionSwitched(InputStream gif) {
		// A newly switched GIF always starts playing at once.
		mPlayer.setGifImage(gif);
		startPlay();
	}

	@Override
	public void refreshStickersList() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void showDownloadingProgress(int percent) {
		mProgress.setVisibility(View.VISIBLE);
		mProgressBar.setProgress(percent);
		// The label ends with the percent value, so 45 shows as "45%".
		mProgressText.setText("下载中 " + percent + "%");
	}

	@Override
	protected void hideDownloadingProgress() {
		mProgress.setVisibility(View.GONE);
	}

	@Override
	protected void switchToWelcome() {
		// The welcome and normal panels are exclusive: each switch shows one and hides the other.
		mWelcome.setVisibility(View.VISIBLE);
		mNormal.setVisibility(View.GONE);
	}

	@Override
	protected void switchToNormal() {
		mWelcome.setVisibility(View.GONE);
		mNormal.setVisibility(View.VISIBLE);
	}
}
