/*
 * Tests the ad paths starting from a seeded online data file. Setup writes two ads, a game with an
 * APK link and a news item with a web link, then refreshes GifManager and opens HomeView. The
 * tests cover the ad cell in the grid and the ad row in the tab list, and the ad list with its
 * spot dialog leading to UpdateService and the installer. They also cover the web link opening and
 * PackageAddedReceiver marking an ad installed.
 */
package com.norromex.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norromex.show.dal.AdCategory;
import com.norromex.show.dal.GifManager;
import com.norromex.show.update.PackageAddedReceiver;
import com.norromex.show.update.UpdateService;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AdTest extends AppTest {
	/**
	 * appName holds two parts split by "==". The list shows the part after it ("好玩的游戏"), and the
	 * spot dialog shows the part before it ("游戏").
	 */
	private static final String ADS = "{\"tab_ads\":["
			+ "{\"packageName\":\"com.example.game\",\"appName\":\"游戏==好玩的游戏\",\"appLink\":\"http://files.example/apk/game.apk\","
			+ "\"iconURL\":\"http://static-host.example/ads/game.png\",\"imageURL\":\"http://static-host.example/ads/game_spot.png\"},"
			+ "{\"packageName\":\"com.example.news\",\"appName\":\"新闻==每日新闻\",\"appLink\":\"http://static-host.example/news.html\","
			+ "\"iconURL\":\"http://static-host.example/ads/news.png\",\"imageURL\":\"http://static-host.example/ads/news_spot.png\"}],"
			+ "\"spot_own_ad\":\"1\"}";
	private HomeView home;

	@Before
	public void startWithAds() throws Exception {
		// The data file is written before refreshTabAds, and both happen before HomeView is built,
		// so the activity starts with the ads already loaded.
		FileHelper.writeFileAsString(UIApplication.mAppPath + "online/data.json", ADS);
		GifManager.getInstance().refreshTabAds();
		home = Robolectric.buildActivity(HomeView.class).setup().get();
		settle(300);
	}

	@After
	public void shippedTable() {
		// Clears the property that some tests set, so later tests don't read their tables file.
		System.clearProperty("avoscloud.tables");
	}

	private View tabRow(HomeView home, int row) {
		ListView tabs = (ListView) home.findViewById(R.id.listview);
		// Builds a fresh row view for the index with no recycled view, so its visibility reflects
		// the current state.
		return tabs.getAdapter().getView(row, null, tabs);
	}

	private ListView openAdList() throws Exception {
		// Switching to the ad tab shows the ad list under android.R.id.list.
		home.mTabFragment.switchTab(TabFragmentBase.TAG_AD);
		settle(100);
		return (ListView) home.findViewById(android.R.id.list);
	}

	@Test
	public void theAdCellAndTheAdRowShowWhileTheTableAllowsThem() throws Exception {
		ListView grid = (ListView) home.findViewById(R.id.gridview);
		// Position 11 of the grid is where the ad cell is expected.
		View adCell = grid.getAdapter().getView(11, null, grid).findViewById(R.id.cell2);
		assertEquals(View.VISIBLE, adCell.getVisibility());
		assertEquals(View.VISIBLE, adCell.findViewById(R.id.ad_image).getVisibility());
		int items = home.mTabFragment.mItems.size();
		// The tab list has two rows beyond the fragment's items; the last one, at items + 1, is
		// the ad row.
		assertEquals(items + 2, ((ListView) home.findViewById(R.id.listview)).getAdapter().getCount());
		assertEquals(View.VISIBLE, tabRow(home, items + 1).getVisibility());

		// With a Log_state row for version 3.9.6 at state 1, a freshly built HomeView hides the ad
		// row.
		File table = folder.newFile("tables.json");
		Files.write(table.toPath(), "{\"Log_state\":[{\"Version\":\"3.9.6\",\"state\":\"1\"}]}".getBytes("UTF-8"));
		// The property points the table lookup at this file. It is cleared after each test.
		System.setProperty("avoscloud.tables", table.getPath());
		HomeView again = Robolectric.buildActivity(HomeView.class).setup().get();
		settle(200);
		assertEquals(View.GONE, tabRow(again, items + 1).getVisibility());
		// a table without this version's row leaves them shown
		Files.write(table.toPath(), "{\"Log_state\":[{\"Version\":\"3.9.5\",\"state\":\"1\"}]}".getBytes("UTF-8"));
		again = Robolectric.buildActivity(HomeView.class).setup().get();
		settle(200);
		assertEquals(View.VISIBLE, tabRow(again, items + 1).getVisibility());
	}

	@Test
	public void theListsSpotButtonFetchesTheApkForTheInstaller() throws Exception {
		// The APK URL answers with the text "PK apk", which later turns up as the saved file's
		// content.
		serve("files.example/apk/game.apk", "PK apk");
		ListView list = openAdList();
		assertEquals(2, list.getAdapter().getCount());
		View game = list.getAdapter().getView(0, null, list);
		assertEquals("好玩的游戏", ((TextView) game.findViewById(R.id.umeng_xp_des)).getText().toString());
		// The banner opens the spot dialog, titled with the name part before "==".
		game.findViewById(R.id.umeng_xp_banner).performClick();
		Dialog spot = ShadowDialog.getLatestDialog();
		assertEquals("游戏", ((TextView) spot.findViewById(R.id.spot_name)).getText().toString());
		// The spot's action marks the ad used and starts UpdateService with the APK link.
		spot.findViewById(R.id.spot_action).performClick();
		assertTrue(GifManager.getInstance().getTabAds().get(0).isAdUsed());
		Intent update = lastStartedService(home);
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		// The started service is run by hand, because Robolectric doesn't run started services by
		// itself.
		Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
		Intent install = null;
		// The download runs on its own thread, so the test polls up to 100 times at 20 ms each,
		// about 2 s in all, for the installer intent.
		for (int i = 0; i < 100 && install == null; i++) {
			Thread.sleep(20);
			install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer's URI points at the saved file, whose content is the served body.
		assertEquals("PK apk", FileHelper.readFileAsString(install.getData().getPath()));
	}

	@Test
	public void aWebLinkOpens() throws Exception {
		ListView list = openAdList();
		// The news item's action button opens its web link with ACTION_VIEW.
		list.getAdapter().getView(1, null, list).findViewById(R.id.umeng_xp_ad_action_btn).performClick();
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://static-host.example/news.html"), view.getData());
	}

	@Test
	public void theAdCellAndADownloadShowASpot() throws Exception {
		ListView grid = (ListView) home.findViewById(R.id.gridview);
		// Tapping the ad cell shows a spot dialog; after it is closed, showSpotAds shows one
		// again.
		grid.getAdapter().getView(11, null, grid).findViewById(R.id.cell2).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.spot_close).performClick();
		home.showSpotAds();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void anInstalledPackageMarksItsAd() throws Exception {
		AdCategory game = GifManager.getInstance().getTabAds().get(0);
		// The package: URI names com.example.game, which is the first ad's package.
		new PackageAddedReceiver().onReceive(home, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
		assertTrue(game.isAdInstalled());
	}
}
