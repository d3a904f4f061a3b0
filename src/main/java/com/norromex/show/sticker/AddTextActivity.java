/*
 * Shows a text category's GIF thumbnails and lets the user pick one, type one text per drawing
 * slot, and make and play the result. switchActivity hands over the category in a static field,
 * and onCreate reads it through category(). Subclasses override category() together with
 * defaultTexts, inputCount and onTextsEntered. Two NotificationCenter observers, added in onCreate
 * and removed in onDestroy, refresh the list when the category's GIFs arrive and show a GIF once
 * it is made.
 */
package com.norromex.show.sticker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.norromex.libgif.GifView;
import com.norromex.show.HomeView;
import com.norromex.show.NotificationCenter;
import com.norromex.show.R;
import com.norromex.show.dal.GifInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * A text category's GIFs: one is chosen, its texts typed, and makeFor draws them on its frames.
 * What is made is sent by the "channel" and "transaction" that MakeFragment passed.
 */
public class AddTextActivity extends Activity {
	/**
	 * Static so that it lasts from switchActivity until onCreate; it holds the last category
	 * passed.
	 */
	private static TextGifCategory sCategory = null;

	protected TextGifCategory mCategory;
	protected TextGifInfo mGif = null;
	private GifView mPlayer;
	private LinearLayout mInputs;
	private ListView mList;
	/**
	 * Bytes of the made GIF now on screen; send refuses to run while this is null.
	 */
	private byte[] mMade = null;

	public static void switchActivity(Activity activity, Intent intent, TextGifCategory category) {
		sCategory = category;
		activity.startActivity(intent);
	}

	protected TextGifCategory category() {
		return sCategory;
	}

	/** The texts shown for a GIF before any are typed. */
	protected ArrayList<String> defaultTexts() {
		ArrayList<String> texts = mGif.textArray();
		return texts == null ? new ArrayList<String>() : texts;
	}

	protected int inputCount() {
		// There is always at least one input box, even for a GIF with no draw info; for example,
		// three draw infos give three boxes.
		return Math.max(1, mGif.drawInfos.size());
	}

	protected void onTextsEntered(ArrayList<String> texts) {
	}

	private final Observer mGifsUpdated = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			((BaseAdapter) mList.getAdapter()).notifyDataSetChanged();
			// Picks the first GIF automatically only when none is chosen yet, so a refresh does
			// not replace the user's pick.
			if (mGif == null && mCategory.gifs != null && mCategory.gifs.size() > 0)
				choose(0);
		}
	};

	private final Observer mGifMade = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// show ignores null, so the player changes only when existGifData returns bytes for
			// the texts typed now.
			if (mGif != null)
				show(mGif.existGifData(texts()));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addtext_layout);
		mCategory = category();
		mPlayer = (GifView) findViewById(R.id.addtext_gif);
		mInputs = (LinearLayout) findViewById(R.id.addtext_inputs);
		mList = (ListView) findViewById(R.id.addtext_list);
		mList.setAdapter(new BaseAdapter() {
			public int getCount() {
				return mCategory.gifs == null ? 0 : mCategory.gifs.size();
			}

			public Object getItem(int position) {
				return mCategory.gifs.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView thumb = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(AddTextActivity.this);
				thumb.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 160));
				ImageLoader.getInstance().displayImage(mCategory.gifs.get(position).strThumbURL, thumb);
				return thumb;
			}
		});
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				choose(position);
			}
		});
		findViewById(R.id.addtext_make).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				make();
			}
		});
		findViewById(R.id.addtext_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
		NotificationCenter.defaultCenter().addObserver(TextGifCategory.OnlineTextCategoryUpdated, mGifsUpdated);
		NotificationCenter.defaultCenter().addObserver(TextGifInfo.OnlineTextGifUpdated, mGifMade);
		// GIFs that are already loaded show at once; updateGifs then asks for a fresh list, which
		// is reported through mGifsUpdated.
		if (mCategory.gifs != null && mCategory.gifs.size() > 0)
			choose(0);
		mCategory.updateGifs();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NotificationCenter.defaultCenter().removeObserver(TextGifCategory.OnlineTextCategoryUpdated, mGifsUpdated);
		NotificationCenter.defaultCenter().removeObserver(TextGifInfo.OnlineTextGifUpdated, mGifMade);
	}

	protected void choose(int index) {
		mGif = mCategory.gifs.get(index);
		ArrayList<String> texts = defaultTexts();
		mInputs.removeAllViews();
		// Texts fill the boxes in order, and each hint comes from the matching draw info. Texts
		// beyond the last box are dropped, and boxes with no text stay empty.
		for (int i = 0; i < inputCount(); i++) {
			EditText input = new EditText(this);
			if (i < texts.size())
				input.setText(texts.get(i));
			if (i < mGif.drawInfos.size())
				input.setHint(mGif.drawInfos.get(i).strInputHint);
			mInputs.addView(input);
		}
		// Cleared first, so the thumbnail is shown unless show finds a GIF already made for the
		// default texts.
		mMade = null;
		if (texts.size() > 0)
			show(mGif.existGifData(texts));
		if (mMade == null)
			ImageLoader.getInstance().displayImage(mGif.strThumbURL, mPlayer);
	}

	protected ArrayList<String> texts() {
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; i < mInputs.getChildCount(); i++)
			texts.add(((EditText) mInputs.getChildAt(i)).getText().toString().trim());
		return texts;
	}

	private void make() {
		if (mGif == null)
			return;
		ArrayList<String> texts = texts();
		// Every box must be filled; a single blank or spaces-only box stops the make and shows a
		// toast.
		if (texts.contains("")) {
			Toast.makeText(this, "请输入文字", Toast.LENGTH_SHORT).show();
			return;
		}
		onTextsEntered(texts);
		mGif.setTextArray(texts);
		byte[] data = mGif.makeFor(texts);
		// A null result only shows a toast; mGifMade shows the GIF if a made notification follows.
		if (data != null)
			show(data);
		else
			Toast.makeText(this, "制作中…", Toast.LENGTH_SHORT).show();
	}

	private void show(byte[] gif) {
		if (gif == null)
			return;
		mMade = gif;
		mPlayer.setGifImage(new ByteArrayInputStream(gif));
		mPlayer.playAnimation();
	}

	private void send() {
		if (mMade == null) {
			Toast.makeText(this, "请先制作", Toast.LENGTH_SHORT).show();
			return;
		}
		GifInfo info = new GifInfo();
		info.gif = mMade;
		// The made GIF is also used as its own thumbnail.
		info.thumb = mMade;
		// The channel defaults to 0, and the transaction to null, when the intent lacks them.
		HomeView.sendGif(this, info, getIntent().getIntExtra("channel", 0), getIntent().getStringExtra("transaction"));
	}
}
