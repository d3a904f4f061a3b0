/*
 * Tests the search panel. openSearch serves a categories list with one page and one section of two
 * children, cat and dog; cat's list has two GIF URLs of which only the first is served. It then
 * starts HomeView and opens search. choose taps the cat row, then GIF n in the result grid, and
 * waits for the fetch. The tests cover filtering by the search box, sending a found GIF so it is
 * saved and played from recents, and the failure toast for a GIF the server lacks.
 */
package com.norromex.show;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.norromex.download.EGOCache;
import com.norromex.libgif.GifViewTest;
import com.norromex.show.dal.GifCategory;
import com.norromex.show.search.HotManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTest {
	/**
	 * Server folder for the category lists; child URLs point at files under it.
	 */
	private static final String CATEGORIES = "categories.example/GifShow/online/categories/";
	/**
	 * The one GIF of cat's two that is served; its URL also names the saved copy.
	 */
	private static final String FOUND = "http://files.example/search/found.gif";

	private HomeView openSearch() throws Exception {
		serve(CATEGORIES + "categories.json", "{\"pages\":[{\"name\":\"热门\",\"url\":\"http://categories.example/p1\"}],"
				+ "\"sections\":[{\"name\":\"动物\",\"children\":[{\"id\":\"cat\",\"name\":\"猫咪\",\"url\":\"http://" + CATEGORIES
				+ "cat.json\"},{\"id\":\"dog\",\"name\":\"狗狗\",\"url\":\"http://" + CATEGORIES + "dog.json\"}]}]}");
		serve(CATEGORIES + "cat.json", "{\"gifs\":[\"" + FOUND + "\",\"http://files.example/search/lost.gif\"]}");
		serve("files.example/search/found.gif", GifViewTest.gif(0xffff0000, 0xff00ff00));
		HomeView home = Robolectric.buildActivity(HomeView.class).setup().get();
		settle(500);
		home.findViewById(R.id.search_btn).performClick();
		settle(100);
		return home;
	}

	private static String row(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
	}

	/** Chooses the cat category's GIF n. */
	private static void choose(HomeView home, int n) throws Exception {
		ListView categories = (ListView) home.findViewById(R.id.search_categories);
		// Row 0 is the section heading, so the cat child is row 1.
		categories.performItemClick(null, 1, 1);
		settle(300);
		GridView gifs = (GridView) home.findViewById(R.id.search_gifs);
		assertEquals(2, gifs.getAdapter().getCount());
		gifs.performItemClick(null, n, n);
		settle(500);
	}

	@Test
	public void theSearchBoxFiltersTheSectionsCategories() throws Exception {
		HomeView home = openSearch();
		assertEquals("热门", HotManager.sharedManager().getPages().get(0).strName);
		ListView categories = (ListView) home.findViewById(R.id.search_categories);
		// The section heading plus its two children. Filtering on 狗 keeps the heading and only the
		// matching child.
		assertEquals(3, categories.getAdapter().getCount());
		assertEquals("【动物】", row(categories, 0));
		((EditText) home.findViewById(R.id.search_edit)).setText("狗");
		assertEquals(2, categories.getAdapter().getCount());
		assertEquals("狗狗", row(categories, 1));
	}

	@Test
	public void aChosenGifIsSavedWhenSentAndPlaysFromRecent() throws Exception {
		installWeixin();
		HomeView home = openSearch();
		choose(home, 0);
		home.findViewById(R.id.search_send).performClick();
		assertEquals("com.tencent.mm", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
		// The sent GIF is saved under pkgs/search/Gifs, named by the MD5 of its URL, with a copy
		// under Thumbs. That full path becomes the first recent entry.
		String saved = UIApplication.mAppPath + "pkgs/search/Gifs/" + EGOCache.MD5(FOUND) + ".gif";
		assertTrue(new File(saved.replace("Gifs", "Thumbs")).exists());
		assertEquals(saved, DownloadFragment.mLatest.get(0));
		settle(100);
		GifCategory recent = home.mTabFragment.mItems.get(0);
		assertEquals(GifCategory.CategotyType.RECENT, recent.type);
		home.mTabFragment.switchTab(recent.engName);
		assertEquals(saved, EmotionFragmentBase.curFragment.mCurFile);
		assertArrayEquals(Files.readAllBytes(new File(saved).toPath()), EmotionFragmentBase.curFragment.getCurrentGif(false).gif);
		// The played bytes are exactly the served GIF's.
		assertArrayEquals(GifViewTest.gif(0xffff0000, 0xff00ff00), EmotionFragmentBase.curFragment.getCurrentGif(false).gif);
	}

	@Test
	public void aGifTheServerLacksIsReported() throws Exception {
		HomeView home = openSearch();
		choose(home, 1);
		// lost.gif is not served, so choosing it shows the network failure toast, and sending
		// afterwards adds nothing to recents.
		assertEquals("获取失败，请检查网络！", ShadowToast.getTextOfLatestToast());
		home.onClickSend();
		assertTrue(DownloadFragment.mLatest.isEmpty());
	}
}
