/*
 * Builds the search page from three views: a list mixing section headers with matching categories,
 * a grid of the chosen category's GIF thumbnails, and a player for the chosen GIF. From
 * onCreateView until onDestroyView it listens on NotificationCenter for category, GIF list and
 * download-finished notifications, so data that arrives later redraws the lists or starts
 * playback. Choosing a GIF plays it at once if EGOLoader already has a local file, and otherwise
 * waits for the loader's finish notification for that URL.
 */
package com.norromex.show;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.norromex.download.EGOLoader;
import com.norromex.libgif.GifView;
import com.norromex.show.search.HotManager;
import com.norromex.show.search.OnlineCategoryInfo;
import com.norromex.show.search.SectionInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The search page: HotManager's sections and their categories (the search box filters them by
 * name), the chosen category's GIFs, and the chosen GIF playing, to be sent.
 */
public class SearchFragment extends SearchFragmentBase {
	private GifView mPlayer;
	/**
	 * Holds SectionInfo and OnlineCategoryInfo objects in display order, with each section
	 * followed by its matching categories; the adapter and the click handler tell them apart with
	 * instanceof.
	 */
	private final List<Object> mRows = new ArrayList<Object>();
	private ArrayAdapter<Object> mCategories;
	/**
	 * Null until a category is picked; while it is null the GIF grid has no cells.
	 */
	private OnlineCategoryInfo mCategory = null;
	private BaseAdapter mGifs;

	private final Observer mCategoriesUpdated = new Observer() {
		public void update(Observable o, Object data) {
			refreshCategories();
		}
	};

	private final Observer mGifsUpdated = new Observer() {
		public void update(Observable o, Object data) {
			// Compared by identity, so only notifications about the category on screen redraw the
			// grid.
			if (((Map<?, ?>) data).get("category") == mCategory)
				mGifs.notifyDataSetChanged();
		}
	};

	private final Observer mLoaded = new Observer() {
		public void update(Observable o, final Object data) {
			// The post can arrive on any thread and after the fragment is detached, so the work
			// moves to the UI thread only while an activity is attached.
			if (getActivity() != null)
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Map<?, ?> info = (Map<?, ?>) data;
						// Ignores finishes for URLs other than the last one chosen, so an older
						// download cannot replace the GIF picked now.
						if (!mCurUrl.equals(info.get("url")))
							return;
						// A true result means the file is now local, so loadImmediately is called
						// again to get its path.
						if (Boolean.TRUE.equals(info.get("result")))
							play(EGOLoader.sharedLoader().loadImmediately(mCurUrl));
						else
							Toast.makeText(getActivity(), "获取失败，请检查网络！", Toast.LENGTH_SHORT).show();
					}
				});
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_fragment, container, false);
		mPlayer = (GifView) view.findViewById(R.id.search_gif);
		mSearchEdit = (EditText) view.findViewById(R.id.search_edit);
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				refreshCategories();
			}
		});
		view.findViewById(R.id.search_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((HomeView) getActivity()).onClickSend();
			}
		});
		ListView categories = (ListView) view.findViewById(R.id.search_categories);
		mCategories = new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_list_item_1, mRows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// Section rows show their name in brackets as a header; category rows show their
				// plain name.
				Object item = mRows.get(position);
				((android.widget.TextView) row).setText(item instanceof SectionInfo ? "【" + ((SectionInfo) item).getSectionName() + "】"
						: ((OnlineCategoryInfo) item).strName);
				return row;
			}
		};
		categories.setAdapter(mCategories);
		categories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Clicks on section headers are ignored.
				if (mRows.get(position) instanceof OnlineCategoryInfo)
					chooseCategory((OnlineCategoryInfo) mRows.get(position));
			}
		});
		GridView gifs = (GridView) view.findViewById(R.id.search_gifs);
		mGifs = new BaseAdapter() {
			public int getCount() {
				return mCategory == null ? 0 : mCategory.getGifsURL().size();
			}

			public Object getItem(int position) {
				return mCategory.getGifsURL().get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView cell = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getActivity());
				cell.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 160));
				ImageLoader.getInstance().displayImage(mCategory.getGifsURL().get(position), cell);
				return cell;
			}
		};
		gifs.setAdapter(mGifs);
		gifs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				chooseGif(mCategory.getGifsURL().get(position));
			}
		});
		// These observers are removed in onDestroyView, so they live as long as the view. A later
		// onCreateView adds them again, and NotificationCenter ignores an observer that is already
		// listed.
		NotificationCenter.defaultCenter().addObserver(HotManager.kCategoriesUpdated, mCategoriesUpdated);
		NotificationCenter.defaultCenter().addObserver(OnlineCategoryInfo.kOnlineGifsUpdated, mGifsUpdated);
		NotificationCenter.defaultCenter().addObserver(EGOLoader.EGOLoaderFinished, mLoaded);
		// Fills the list once now, because the categories notification may have fired before this
		// registration.
		refreshCategories();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		NotificationCenter.defaultCenter().removeObserver(HotManager.kCategoriesUpdated, mCategoriesUpdated);
		NotificationCenter.defaultCenter().removeObserver(OnlineCategoryInfo.kOnlineGifsUpdated, mGifsUpdated);
		NotificationCenter.defaultCenter().removeObserver(EGOLoader.EGOLoaderFinished, mLoaded);
	}

	/** The sections with their categories whose name holds the search box's words. */
	private void refreshCategories() {
		// An empty box matches every named category, because every string contains the empty
		// string; categories with a null name never show.
		String words = mSearchEdit.getText().toString().trim();
		mRows.clear();
		for (SectionInfo section : HotManager.sharedManager().getSections()) {
			List<Object> found = new ArrayList<Object>();
			for (OnlineCategoryInfo cate : section.getChildren())
				if (cate.strName != null && cate.strName.contains(words))
					found.add(cate);
			// A section with no matches is left out, header included. For example, with the words
			// "cat", a section whose categories are "cat" and "dog" adds its header and then
			// "cat".
			if (!found.isEmpty()) {
				mRows.add(section);
				mRows.addAll(found);
			}
		}
		mCategories.notifyDataSetChanged();
	}

	private void chooseCategory(OnlineCategoryInfo cate) {
		mCategory = cate;
		mSearchCategory = cate.strName;
		// The grid first shows the GIFs the category already knows; the refreshed list arrives
		// later through mGifsUpdated.
		mGifs.notifyDataSetChanged();
		cate.updateGifs();
	}

	private void chooseGif(String url) {
		// Set before loading, so that mLoaded recognizes the finish notification for this URL.
		mCurUrl = url;
		String path = EGOLoader.sharedLoader().loadImmediately(url);
		// A null path means the file is not local yet; playback then starts from mLoaded.
		if (path != null)
			play(path);
	}

	private void play(String path) {
		try {
			// A missing file throws FileNotFoundException, which is dropped, and the player is
			// left unchanged.
			mPlayer.setGifImage(new FileInputStream(path));
			startPlay();
		} catch (FileNotFoundException e) {
		}
	}

	@Override
	public void startPlay() {
		mPlayer.playAnimation();
	}

	@Override
	public void stopPlay() {
		mPlayer.pauseAnimation();
	}
}
