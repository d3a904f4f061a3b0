/*
 * Exercises HomeView as a user would. Covered: packaged categories and the first grid at start,
 * tapping to play a GIF, names fetched from the server, and sending to Weixin. Also covered:
 * answering a pick request or a Weixin request, delete mode in recents, story links, the manage
 * hint, splash and shortcut. start resumes an activity and waits so its loading work finishes.
 * page reads the static current EmotionFragmentBase, so it means the page shown by the latest
 * activity.
 */
package com.norromex.show;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norromex.libgif.GifView;
import com.norromex.libgif.GifViewTest;
import com.norromex.show.dal.GifCategory;
import com.norromex.show.settings.Settings;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class HomeViewTest extends AppTest {
	/**
	 * The type parameter lets subclasses such as HomeViewFromWeixin be started the same way.
	 */
	private <T extends HomeView> HomeView start(Class<T> type, Intent intent) throws Exception {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		settle(300);
		return controller.get();
	}

	private HomeView start() throws Exception {
		return start(HomeView.class, null);
	}

	private static EmotionFragmentBase page() {
		return EmotionFragmentBase.curFragment;
	}

	/** The cell view of item i in the emoticon grid. */
	private static View cell(HomeView home, int i) {
		ListView grid = (ListView) home.findViewById(R.id.gridview);
		// Grid rows hold three cells, so item i is row i/3 at cell i%3; for example, item 4 is row
		// 1, cell2.
		View row = grid.getAdapter().getView(i / 3, null, grid);
		return row.findViewById(new int[] { R.id.cell1, R.id.cell2, R.id.cell3 }[i % 3]);
	}

	private static void tapTab(HomeView home, int row) throws Exception {
		ListView tabs = (ListView) home.findViewById(R.id.listview);
		// Tab rows list the categories in order; index mItems.size() is the entry after them.
		tabs.getAdapter().getView(row, null, tabs).performClick();
		settle(100);
	}

	@Test
	public void startShowsThePackagedCategoriesAndTheFirstGrid() throws Exception {
		HomeView home = start();
		TabFragmentBase tabs = home.mTabFragment;
		// Four packaged categories on a fresh install, the first being the one shown at start.
		assertEquals(4, tabs.mItems.size());
		assertEquals("阿狸", tabs.mItems.get(1).chName);
		assertEquals(GifCategory.CategotyType.STICKER, tabs.mItems.get(3).type);
		assertEquals("麦拉风", tabs.categoryName);
		assertEquals(34, page().mItems.size());
		// 34 items at three per row fill 12 rows: 11 full rows plus one with a single item.
		assertEquals(12, ((ListView) home.findViewById(R.id.gridview)).getAdapter().getCount());
		// Packaged GIFs are named by their asset-relative path, and the first item is selected.
		assertEquals("Gifs/mailafeng/mailafeng00.gif", page().mCurFile);
		assertEquals("麦拉风", ((TextView) home.findViewById(R.id.emotion_name)).getText().toString());
	}

	@Test
	public void tappingATabAndAThumbnailPlaysThatGif() throws Exception {
		HomeView home = start();
		tapTab(home, 1);
		assertEquals("阿狸", home.mTabFragment.categoryName);
		assertEquals(40, page().mItems.size());
		cell(home, 4).performClick();
		assertEquals("Gifs/ali/ali04.gif", page().mCurFile);
		byte[] asset = Files.readAllBytes(new File("src/main/assets/Gifs/ali/ali04.gif").toPath());
		assertArrayEquals(asset, page().getCurrentGif(false).gif);
		// Choosing a tab stores its engName under KEY_FOCUS_CATEGORY.
		assertEquals("ali", UIApplication.getSharedPreferences().getString("KEY_FOCUS_CATEGORY", ""));
	}

	@Test
	public void aDownloadedMultiFrameGifPlays() throws Exception {
		// A single downloaded category, multi, holding one two-frame GIF, red then blue. Since it
		// is shown at start, downloaded categories come before the packaged ones.
		FileHelper.writeFileAsString(UIApplication.mAppPath + "pkgs/local.json",
				"[{\"name\":\"multi\",\"name-zh_CN\":\"动\",\"modifyDate\":\"2014-01-01\",\"num\":1}]");
		byte[] gif = GifViewTest.gif(0xffff0000, 0xff0000ff);
		Files.createDirectories(new File(UIApplication.mAppPath + "pkgs/Thumbs/multi").toPath());
		Files.write(new File(UIApplication.mAppPath + "pkgs/Thumbs/multi/multi00.gif").toPath(), gif);
		Files.createDirectories(new File(UIApplication.mAppPath + "pkgs/Gifs/multi").toPath());
		Files.write(new File(UIApplication.mAppPath + "pkgs/Gifs/multi/multi00.gif").toPath(), gif);
		HomeView home = start();
		assertEquals("动", home.mTabFragment.categoryName);
		GifView player = (GifView) home.findViewById(R.id.imageView1);
		int first = ((BitmapDrawable) player.getDrawable()).getBitmap().getPixel(1, 1);
		// Running the main looper 200 ms lets the player advance a frame, so the sampled pixel
		// changes.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertNotEquals(first, ((BitmapDrawable) player.getDrawable()).getBitmap().getPixel(1, 1));
	}

	@Test
	public void namesFromTheServerShowUnderTheThumbnails() throws Exception {
		StringBuilder names = new StringBuilder();
		// 34 names joined by a full-width comma, one per item in order, so item 2 is labelled 名字2.
		for (int i = 0; i < 34; i++)
			names.append(i == 0 ? "" : "，").append("名字").append(i);
		serve("files.sticker-app.example/GifShow/online/names/mailafeng.txt", names.toString());
		HomeView home = start();
		// The names arrive by a later fetch, so this extra wait is needed before reading them.
		settle(500);
		assertEquals(34, page().mNames.size());
		View cell = cell(home, 2);
		assertEquals("名字2", ((TextView) cell.findViewById(R.id.gif_name)).getText().toString());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.name_container).getVisibility());
	}

	@Test
	public void sendingGoesToWeixinAndPutsTheGifFirstInRecent() throws Exception {
		installWeixin();
		HomeView home = start();
		cell(home, 3).performClick();
		home.onClickSend();
		Intent sent = shadowOf(home).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
		// The sent GIF becomes the first recent entry; after a short wait a RECENT tab takes the
		// first place.
		assertEquals("Gifs/mailafeng/mailafeng03.gif", DownloadFragment.mLatest.get(0));
		settle(100);
		assertEquals(GifCategory.CategotyType.RECENT, home.mTabFragment.mItems.get(0).type);
	}

	@Test
	public void sendingWithoutWeixinSaysSo() throws Exception {
		HomeView home = start();
		home.onClickSend();
		assertEquals("您还没有安装微信哦~", ShadowToast.getTextOfLatestToast());
		// With no Weixin package, a toast is shown and no activity is started.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void anAppsPickRequestGetsTheGifInItsOutput() throws Exception {
		File output = folder.newFile("picked.gif");
		// A GET_CONTENT request with an output Uri: sending copies the chosen GIF's bytes into
		// that file, sets RESULT_OK and finishes. Cell 1 is mailafeng01.
		HomeView home = start(HomeView.class, new Intent(Intent.ACTION_GET_CONTENT).putExtra("output", Uri.fromFile(output)));
		cell(home, 1).performClick();
		home.onClickSend();
		assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
		assertTrue(home.isFinishing());
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Gifs/mailafeng/mailafeng01.gif").toPath()),
				Files.readAllBytes(output.toPath()));
	}

	@Test
	public void weixinsRequestIsAnsweredWithItsTransaction() throws Exception {
		installWeixin();
		GetMessageFromWX.Req req = new GetMessageFromWX.Req();
		req.transaction = "tx42";
		Bundle extras = new Bundle();
		// toBundle puts the transaction into the extras HomeViewFromWeixin reads. The answer sent
		// to Weixin must carry the same transaction, and the activity then finishes.
		req.toBundle(extras);
		HomeView home = start(HomeViewFromWeixin.class, new Intent().putExtras(extras));
		assertTrue(home.mFromWeixin);
		assertEquals("tx42", home.getTransaction());
		home.onClickSend();
		Intent answer = shadowOf(home).getNextStartedActivity();
		assertEquals("com.tencent.mm", answer.getComponent().getPackageName());
		assertEquals("tx42", new GetMessageFromWX.Resp(answer.getExtras()).transaction);
		assertTrue(home.isFinishing());
	}

	@Test
	public void recentsDeleteModeRemovesAGif() throws Exception {
		installWeixin();
		HomeView home = start();
		// Sending the selected first GIF puts it in recents, which then is tab 0.
		home.onClickSend();
		settle(100);
		tapTab(home, 0);
		// Two items although one GIF was sent: the sent GIF and, at index 1, the cell whose tap
		// turns on delete mode.
		assertEquals(2, page().mItems.size());
		cell(home, 1).performClick();
		assertTrue(page().mDeleteMode);
		View first = cell(home, 0).findViewById(R.id.btnDel);
		assertEquals(View.VISIBLE, first.getVisibility());
		// Deleting the only recent GIF empties mLatest; after a short wait the recent tab is gone
		// and the packaged first category leads.
		first.performClick();
		assertTrue(DownloadFragment.mLatest.isEmpty());
		settle(100);
		assertEquals("麦拉风", home.mTabFragment.mItems.get(0).chName);
	}

	@Test
	public void aCategoryWithAStoryLinkOpensItsPage() throws Exception {
		// A links entry keyed by the category's engName: introName replaces the name label, and
		// tapping it opens WebViewActivity with introLink as "url".
		FileHelper.writeFileAsString(UIApplication.mAppPath + "online/data.json",
				"{\"links\":{\"mailafeng\":{\"introLink\":\"http://static-host.example/story/mlf.html\",\"introName\":\"麦拉风的故事\"}}}");
		HomeView home = start();
		TextView name = (TextView) home.findViewById(R.id.emotion_name);
		assertEquals("麦拉风的故事", name.getText().toString());
		name.performClick();
		Intent story = shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), story.getComponent().getClassName());
		assertEquals("http://static-host.example/story/mlf.html", story.getStringExtra("url"));
	}

	@Test
	public void manyCategoriesBringTheManageHint() throws Exception {
		StringBuilder local = new StringBuilder("[");
		// Eight downloaded categories on top of the packaged ones bring up the manage hint at
		// start, and the hint records manage_hint_showed.
		for (int i = 0; i < 8; i++)
			local.append(i == 0 ? "" : ",").append("{\"name\":\"c" + i + "\",\"name-zh_CN\":\"分类" + i
					+ "\",\"modifyDate\":\"2014-01-01\",\"num\":1}");
		FileHelper.writeFileAsString(UIApplication.mAppPath + "pkgs/local.json", local.append("]").toString());
		HomeView home = start();
		android.app.AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(hint.isShowing());
		assertTrue(UIApplication.getSharedPreferences().contains("manage_hint_showed"));
		hint.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		Intent settings = shadowOf(home).getNextStartedActivity();
		assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
		// The started Settings activity must build its category list from the intent it was given.
		ListView categories = (ListView) Robolectric.buildActivity(Settings.class, settings).setup().get()
				.findViewById(R.id.settings_emotions_listview);
		assertNotNull(categories.getAdapter());
	}

	@Test
	public void aSplashFromTheServerShowsOnTheNextStart() throws Exception {
		serve("splash-cdn.example/online/splashs/splash_data.json", "{\"baseURL\":\"http://splash-cdn.example/online/splashs/\","
				+ "\"data\":[{\"name\":\"new year\",\"startDate\":\"2000-01-01\",\"endDate\":\"2999-12-31\",\"fileName\":\"s1.png\"}]}");
		serve("splash-cdn.example/online/splashs/s1.png", Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath()));
		// The first start fetches the splash data and image but shows no dialog; after it stops
		// and the work settles, the next start shows the splash.
		ActivityController<HomeView> first = Robolectric.buildActivity(HomeView.class).setup();
		settle(500);
		assertNull(ShadowDialog.getLatestDialog());
		first.pause().stop();
		settle(1000);
		Robolectric.buildActivity(HomeView.class).setup();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theFirstRunOffersAShortcut() throws Exception {
		HomeView home = start();
		// The first run broadcasts an install-shortcut intent; get() throws if none was sent.
		Intent shortcut = shadowOf(home.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
		assertEquals("微信表情大全", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertFalse(home.mFromApp);
	}
}
