/*
 * Lists PhotoStickerManager's stickers with their thumbnails and captions, and keeps one selection
 * for the preview. To add a sticker, the user picks an image with ACTION_GET_CONTENT; it is turned
 * into a file path, and PhotoEditActivity opens with it. When the editor returns, the static
 * g_resultSticker is modified if its ID is already known and inserted otherwise. mStickers is
 * fetched once in onCreate, and on each PHOTO_STICKER_UPDATED notification the list is redrawn
 * from it and the payload picks the row to select.
 */
package com.norromex.show.sticker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norromex.show.FileHelper;
import com.norromex.show.HomeView;
import com.norromex.show.NotificationCenter;
import com.norromex.show.R;
import com.norromex.show.UIApplication;
import com.norromex.show.dal.GifInfo;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** The saved photo stickers: add one from a photo, edit its captions, delete or send it. */
public class PhotoStickerActivity extends Activity {
	/**
	 * Request codes that tell onActivityResult which started activity has returned.
	 */
	private static final int PICK_PHOTO = 1;
	private static final int EDIT_PHOTO = 2;

	private List<PhotoStickerInfo> mStickers;
	/**
	 * -1 means nothing is selected; edit, delete and send do nothing in that state.
	 */
	private int mSelected = -1;
	private BaseAdapter mAdapter;
	private ImageView mPreview;

	private final Observer mUpdated = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			mAdapter.notifyDataSetChanged();
			// The payload's index arrives as a string and is parsed; a null payload clears the
			// selection.
			if (data != null)
				select(Integer.parseInt((String) ((java.util.Map<?, ?>) data).get("index")));
			else
				select(-1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photosticker_layout);
		mStickers = PhotoStickerManager.sharedManager().savedStickers();
		mPreview = (ImageView) findViewById(R.id.photo_preview);
		ListView list = (ListView) findViewById(R.id.photo_list);
		mAdapter = new BaseAdapter() {
			public int getCount() {
				return mStickers.size();
			}

			public Object getItem(int position) {
				return mStickers.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(PhotoStickerActivity.this);
				PhotoStickerInfo sticker = mStickers.get(position);
				row.setText(sticker.strTopText + " / " + sticker.strBottomText);
				row.setCompoundDrawablesWithIntrinsicBounds(
						new BitmapDrawable(getResources(), BitmapFactory.decodeFile(sticker.thumbPath())), null, null, null);
				return row;
			}
		};
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(position);
			}
		});
		findViewById(R.id.photo_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
			}
		});
		findViewById(R.id.photo_edit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSelected >= 0)
					startActivityForResult(new Intent(PhotoStickerActivity.this, PhotoEditActivity.class).putExtra("index", mSelected), EDIT_PHOTO);
			}
		});
		findViewById(R.id.photo_delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only asks the manager; the row and the selection change when its update
				// notification arrives.
				if (mSelected >= 0)
					PhotoStickerManager.sharedManager().removeGif(mSelected);
			}
		});
		findViewById(R.id.photo_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSelected < 0)
					return;
				GifInfo info = new GifInfo();
				// Reads both files fully into memory; the send passes a null transaction.
				info.gif = FileHelper.getBytesFromFile(new File(mStickers.get(mSelected).gifPath()));
				info.thumb = FileHelper.getBytesFromFile(new File(mStickers.get(mSelected).thumbPath()));
				HomeView.sendGif(PhotoStickerActivity.this, info, getIntent().getIntExtra("channel", 0), null);
			}
		});
		NotificationCenter.defaultCenter().addObserver(PhotoStickerManager.PHOTO_STICKER_UPDATED, mUpdated);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NotificationCenter.defaultCenter().removeObserver(PhotoStickerManager.PHOTO_STICKER_UPDATED, mUpdated);
	}

	private void select(int index) {
		// Out-of-range indexes, such as one past the end of a shorter list, become -1 and clear
		// the preview.
		mSelected = index >= 0 && index < mStickers.size() ? index : -1;
		mPreview.setImageBitmap(mSelected < 0 ? null : BitmapFactory.decodeFile(mStickers.get(mSelected).gifPath()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or edit ends here with no change.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == PICK_PHOTO && data != null && data.getData() != null) {
			String path = photoPath(data.getData());
			if (path != null)
				startActivityForResult(new Intent(this, PhotoEditActivity.class).putExtra("path", path), EDIT_PHOTO);
		} else if (requestCode == EDIT_PHOTO && PhotoEditActivity.g_resultSticker != null) {
			PhotoStickerInfo sticker = PhotoEditActivity.g_resultSticker;
			// An ID the manager already knows means the user edited a saved sticker; otherwise the
			// result is a new sticker.
			if (PhotoStickerManager.sharedManager().indexFor(sticker.strID) >= 0)
				PhotoStickerManager.sharedManager().modifySticker(sticker);
			else
				PhotoStickerManager.sharedManager().insertGif(sticker);
		}
	}

	/** A picked photo as a file: its own, or a copy of what a content provider hands over. */
	private String photoPath(Uri uri) {
		// A file URI already names a path on disk and needs no copy.
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			// Every pick overwrites the same tmp/photo file under the app folder, so only the
			// latest picked photo is kept.
			String path = UIApplication.mAppPath + "tmp/photo";
			FileHelper.writeBytes(path, FileHelper.readStream(in));
			return path;
		} catch (Exception e) {
			// Any read or write failure returns null, and onActivityResult then opens no editor.
			return null;
		}
	}
}
