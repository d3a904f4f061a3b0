/*
 * Drives the online category store end to end. HomeView starts and its data refresh runs; the More
 * tab lists the categories in DATA with counter figures; download, update, delete, preview, hot
 * GIF and broken package flows are then exercised through the real rows and dialogs. Robolectric
 * records service starts but does not run them, so runService builds DownloadService for each
 * request. It then polls broadcasts until the finish broadcast for that request's action arrives.
 * Category zips are built in memory from the packaged loading.gif.
 */
package com.norromex.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norromex.download.ActionData;
import com.norromex.download.DownloadService;
import com.norromex.show.dal.GifCategory;
import com.norromex.show.dal.TipsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTest {
	/**
	 * Server folder for category packages; a download of category name fetches name.zip from here.
	 */
	private static final String PKGS = "files.sticker-app.example/GifShow/online/android/pkgs/";
	/**
	 * Three categories: tuzi marked recommand, baozi marked new, and ali with 40 items. Local
	 * files on an older date than these get an update button.
	 */
	private static final String DATA = "{\"thumbsModifyDate\":\"2014-06-01\",\"thumbsUrl\":\"t\",\"state\":1,\"urlBase\":\"u\",\"data\":["
			+ "{\"name\":\"tuzi\",\"name-zh_CN\":\"兔子\",\"modifyDate\":\"2014-05-01\",\"num\":2,\"size\":\"1.2M\",\"recommand\":\"true\"},"
			+ "{\"name\":\"baozi\",\"name-zh_CN\":\"包子\",\"modifyDate\":\"2014-05-20\",\"num\":3,\"size\":\"2.0M\",\"new\":\"true\"},"
			+ "{\"name\":\"ali\",\"name-zh_CN\":\"阿狸\",\"modifyDate\":\"2014-05-20\",\"num\":40,\"size\":\"3.0M\"}]}";
	private HomeView home;

	@Before
	public void serveData() throws Exception {
		serve("show.appserver.example/online/android/data.json", DATA);
		// Download counts per category. tuzi's count is a string and baozi's a number, so both
		// forms are read; tuzi's shows as 1234.
		serve("stats.sticker-app.example/online/manage/counter.php", "{\"tuzi\":\"1234\",\"baozi\":88}");
		// Only tuzi and ali have packages; baozi is never downloaded here.
		serve(PKGS + "tuzi.zip", zip("tuzi", 2));
		serve(PKGS + "ali.zip", zip("ali", 40));
	}

	private static byte[] zip(String name, int count) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		// Each of count items gets two entries holding the same GIF bytes, named dir/name/name
		// plus a two-digit index. For example, zip("tuzi", 2) gives Gifs/tuzi/tuzi00.gif,
		// Thumbs/tuzi/tuzi00.gif, Gifs/tuzi/tuzi01.gif and Thumbs/tuzi/tuzi01.gif.
		byte[] gif = Files.readAllBytes(new File("src/main/assets/loading.gif").toPath());
		for (int i = 0; i < count; i++) {
			for (String dir : new String[] { "Gifs", "Thumbs" }) {
				zip.putNextEntry(new ZipEntry(String.format("%s/%s/%s%02d.gif", dir, name, name, i)));
				zip.write(gif);
			}
		}
		zip.close();
		return out.toByteArray();
	}

	/** Runs what the app asked DownloadService to do, as the system would. */
	private void runService(Intent request) throws Exception {
		assertEquals(DownloadService.class.getName(), request.getComponent().getClassName());
		// The ActionData in the "action" extra says which job this is; finished matches the
		// broadcast by that code.
		int action = ((ActionData) request.getParcelableExtra("action")).mAction;
		// Old broadcasts are cleared first, so a finish broadcast from an earlier run of the same
		// action cannot end the wait at once.
		shadowOf(home.getApplication()).clearBroadcastIntents();
		Robolectric.buildService(DownloadService.class, request).create().startCommand(0, 1);
		// At most 100 waits of 50 ms, about 5 seconds. The extra 100 ms lets work queued after the
		// finish broadcast, such as list refreshes and toasts, run. A run that never finishes does
		// not fail here; later assertions do.
		for (int i = 0; i < 100 && !finished(action); i++)
			settle(50);
		settle(100);
	}

	private boolean finished(int action) {
		for (Intent sent : shadowOf(home.getApplication()).getBroadcastIntents())
			if (DownloadService.BROADCAST_DOWNLOAD_FINISH_ACTION.equals(sent.getAction()) && sent.getIntExtra("action", 0) == action)
				return true;
		return false;
	}

	/** Starts HomeView and runs its data refresh (actions 2 and 3). */
	private void startHome() throws Exception {
		// setup takes the activity to resumed, and the settle lets its startup work queue its
		// service requests.
		home = Robolectric.buildActivity(HomeView.class).setup().get();
		settle(200);
		Intent request;
		// Only DownloadService requests are run; any other started service is drained and skipped.
		while ((request = shadowOf(home).getNextStartedService()) != null) {
			if (request.getComponent().getClassName().equals(DownloadService.class.getName()))
				runService(request);
		}
	}

	private ListView openMore() throws Exception {
		home.mTabFragment.switchTab(TabFragmentBase.TAG_MORE);
		settle(300);
		return (ListView) home.findViewById(R.id.settings_emotions_listview);
	}

	/** Downloads the first recommended category, tuzi, as the user would. */
	private void downloadTuzi(ListView list) throws Exception {
		// Row 0 of the first tab is tuzi. The download button opens a confirm dialog, and its
		// positive button queues the request that is then run.
		row(list, 0).findViewById(R.id.settings_emotion_btn_download).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		runService(shadowOf(home).getNextStartedService());
	}

	private static View row(ListView list, int i) {
		// A null convertView makes the adapter inflate a fresh row from its current data, so rows
		// reflect clicks without a layout pass.
		return list.getAdapter().getView(i, null, list);
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.item_title)).getText().toString();
	}

	@Test
	public void moreListsTheCategoriesUnderThreeTabsWithCounts() throws Exception {
		startHome();
		ListView list = openMore();
		// Two rows on the first tab: tuzi, and a row that starts a weixin scheme activity once
		// Weixin is installed.
		assertEquals(2, list.getAdapter().getCount());
		installWeixin();
		row(list, 1).performClick();
		assertEquals("weixin", shadowOf(home).getNextStartedActivity().getData().getScheme());
		View tuzi = row(list, 0);
		assertEquals("兔子", title(tuzi));
		assertEquals("下载量: 1234", ((TextView) tuzi.findViewById(R.id.item_info)).getText().toString());
		assertEquals(View.VISIBLE, tuzi.findViewById(R.id.settings_emotion_btn_download).getVisibility());
		((Button) home.findViewById(R.id.tab2)).performClick();
		assertEquals("包子", title(row(list, 0)));
		((Button) home.findViewById(R.id.tab3)).performClick();
		// Six rows although DATA has three categories; the third row's name is not in DATA, so
		// this tab lists more than the served categories.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("阿狸", title(row(list, 0)));
		assertEquals("包子", title(row(list, 1)));
		assertEquals("蛋蛋", title(row(list, 2)));
	}

	@Test
	public void downloadingACategoryAddsItsTab() throws Exception {
		startHome();
		ListView list = openMore();
		row(list, 0).findViewById(R.id.settings_emotion_btn_download).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		Intent request = shadowOf(home).getNextStartedService();
		// Between queuing and running the request, the row shows the waiting hint.
		assertEquals("等待下载", ((TextView) row(list, 0).findViewById(R.id.settings_download_hint)).getText().toString());
		runService(request);
		// After the run: files are unpacked under pkgs/Gifs/tuzi, local.json lists tuzi, a toast
		// names the category, and tuzi becomes the first tab.
		assertTrue(new File(UIApplication.mAppPath + "pkgs/Gifs/tuzi/tuzi01.gif").exists());
		assertTrue(FileHelper.readFileAsString(UIApplication.mAppPath + "pkgs/local.json").contains("\"tuzi\""));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("兔子表情"));
		GifCategory tab = home.mTabFragment.mItems.get(0);
		assertEquals("兔子", tab.chName);
		home.mTabFragment.switchTab("tuzi");
		// Downloaded GIFs are addressed by their full path under the app path, the first item
		// being selected.
		assertEquals(UIApplication.mAppPath + "pkgs/Gifs/tuzi/tuzi00.gif", EmotionFragmentBase.curFragment.mCurFile);
		assertNotNull(EmotionFragmentBase.curFragment.getCurrentGif(false));
	}

	@Test
	public void anExpiredCategoryOffersAnUpdate() throws Exception {
		// local.json holds ali with an older modify date than DATA's, so its row shows the update
		// button.
		FileHelper.writeFileAsString(UIApplication.mAppPath + "pkgs/local.json",
				"[{\"name\":\"ali\",\"name-zh_CN\":\"阿狸\",\"modifyDate\":\"2013-01-01\",\"num\":40}]");
		startHome();
		ListView list = openMore();
		((Button) home.findViewById(R.id.tab3)).performClick();
		View ali = row(list, 0);
		assertEquals(View.VISIBLE, ali.findViewById(R.id.settings_emotion_btn_update).getVisibility());
		ali.findViewById(R.id.settings_emotion_btn_update).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		Intent request = shadowOf(home).getNextStartedService();
		ActionData action = request.getParcelableExtra("action");
		// The update request carries ali's zip URL and the server's newer date. After the run that
		// date is in local.json, and the row offers delete instead of update.
		assertEquals("http://" + PKGS + "ali.zip", action.mDownloadUrl);
		assertEquals("2014-05-20", action.mItemModifyDate);
		runService(request);
		assertTrue(FileHelper.readFileAsString(UIApplication.mAppPath + "pkgs/local.json").contains("2014-05-20"));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.settings_emotion_btn_delete).getVisibility());
	}

	@Test
	public void deletingACategoryRemovesItsFilesAndTab() throws Exception {
		startHome();
		ListView list = openMore();
		downloadTuzi(list);
		((Button) home.findViewById(R.id.tab3)).performClick();
		// After tuzi is downloaded it is the fifth row on the third tab.
		View tuzi = row(list, 4);
		assertEquals("兔子", title(tuzi));
		tuzi.findViewById(R.id.settings_emotion_btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		assertFalse(new File(UIApplication.mAppPath + "pkgs/Gifs/tuzi").exists());
		assertFalse(FileHelper.readFileAsString(UIApplication.mAppPath + "pkgs/local.json").contains("tuzi"));
		// With tuzi gone, the packaged first category is the first tab again.
		assertEquals("麦拉风", home.mTabFragment.mItems.get(0).chName);
	}

	@Test
	public void aRowOpensItsPreviewWithTheDescriptionFetchedOnce() throws Exception {
		serve("static-host.example/GifShow/online/preview/tuzi.json", "{\"desc\":\"一只兔子\"}");
		startHome();
		ListView list = openMore();
		row(list, 0).performClick();
		// The row tap opens the preview and fetches its description; the wait lets that fetch
		// finish before the dialog is read.
		settle(500);
		AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("兔子", ((TextView) preview.findViewById(R.id.preview_title)).getText().toString());
		assertEquals("一只兔子", ((TextView) preview.findViewById(R.id.preview_desc)).getText().toString());
		// The fetched description is also saved under preview on local storage.
		assertTrue(new File(UIApplication.mAppPath + "preview/tuzi.json").exists());
		preview.findViewById(R.id.close_btn).performClick();
		assertFalse(preview.isShowing());
	}

	@Test
	public void aHotGifIsFetchedWhenTappedThenPlayed() throws Exception {
		// One hot category, hot1, listing GIFs a and b; only b's GIF and thumbnail are served.
		serve("show.appserver.example/online/android/hotgifs/index.json", "{\"ModifyDate\":\"2014-06-02\",\"data\":[{\"name\":\"热门\","
				+ "\"prefix\":\"hot1\",\"gifCount\":2,\"gifURL\":\"http://files.example/hot/hot1/\",\"gifs\":[\"a\",\"b\"]}]}");
		byte[] gif = Files.readAllBytes(new File("src/main/assets/Gifs/ali/ali00.gif").toPath());
		serve("files.example/hot/hot1/b.gif", gif);
		serve("files.example/hot/hot1/b.png", Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath()));
		startHome();
		assertTrue(new File(UIApplication.mHotgifsPath).exists());
		assertEquals("热门", home.mTabFragment.mItems.get(0).chName);
		home.mTabFragment.switchTab("hot1");
		EmotionFragmentBase page = EmotionFragmentBase.curFragment;
		ListView grid = (ListView) home.findViewById(R.id.gridview);
		// Tapping a queues a fetch that will fail; it is kept in missing and run last.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.cell1).performClick();
		Intent missing = lastStartedService(home);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.cell2).performClick();
		// b is not local yet, so nothing is shown until its action 5 request runs.
		assertEquals(null, page.getCurrentGif(false));
		Intent request = lastStartedService(home);
		assertEquals(5, ((ActionData) request.getParcelableExtra("action")).mAction);
		runService(request);
		// The run stores the GIF under the hot resource path and a thumbnail under hotThumbs, and
		// the page shows it.
		assertTrue(new File(UIApplication.mHotgifsResourcePathString + "hot1/b.gif").exists());
		assertTrue(new File(UIApplication.mAppPath + "hotThumbs/hot1/b.gif").exists());
		assertEquals(gif.length, page.getCurrentGif(false).gif.length);
		// the earlier tap's gif, which the server lacks, fails later and leaves b shown
		runService(missing);
		assertEquals(gif.length, page.getCurrentGif(false).gif.length);
		// The failed fetch for a shows no toast and does not replace b.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theNewContentMarkerGoesOnceSeen() throws Exception {
		startHome();
		// The served DATA makes new online content flagged after startup.
		assertTrue(TipsManager.getInstance().hasNewOnlineRes());
		ListView tabs = (ListView) home.findViewById(R.id.listview);
		// The tab list holds the categories first, so index mItems.size() is the entry just after
		// them; tapping it and waiting clears the flag.
		int more = home.mTabFragment.mItems.size();
		tabs.getAdapter().getView(more, null, tabs).performClick();
		settle(300);
		assertFalse(TipsManager.getInstance().hasNewOnlineRes());
	}

	@Test
	public void aBrokenPackageIsDroppedWithAToast() throws Exception {
		startHome();
		ListView list = openMore();
		downloadTuzi(list);
		// Removing one thumbnail breaks the package. Building the first grid row, which covers
		// items 0 to 2, finds this, shows the toast and drops tuzi from local.json.
		new File(UIApplication.mAppPath + "pkgs/Thumbs/tuzi/tuzi01.gif").delete();
		home.mTabFragment.switchTab("tuzi");
		ListView grid = (ListView) home.findViewById(R.id.gridview);
		grid.getAdapter().getView(0, null, grid);
		assertEquals("表情包“兔子”已损坏，请重新下载", ShadowToast.getTextOfLatestToast());
		assertFalse(FileHelper.readFileAsString(UIApplication.mAppPath + "pkgs/local.json").contains("tuzi"));
	}
}
