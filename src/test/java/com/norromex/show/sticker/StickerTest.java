/*
 * Tests the photo-sticker page's package handling and made-sticker list. A zip served at the
 * stickers.zip path is downloaded by DownloadService, which loads its template and checks the
 * library file. After a failed or malformed package, the download can be started again. Made GIFs
 * in the Gifs folder are listed newest first, played, sent and deleted, and a world-cup zip fed
 * through the same service fills WorldCupManager. runService drives the service and waits for its
 * broadcast.
 */
package com.norromex.show.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.norromex.download.ActionData;
import com.norromex.download.DownloadService;
import com.norromex.show.AppTest;
import com.norromex.show.DownloadFragment;
import com.norromex.show.R;
import com.norromex.show.UIApplication;
import com.norromex.show.dal.StickerTemplateManager;
import com.norromex.show.dal.WorldCupManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StickerTest extends AppTest {
	/**
	 * One template named 猫耳 with a single frame and one step that places cat.png relative to the
	 * face.
	 */
	private static final String TEMPLATES = "{\"stickers\":[{\"name\":\"猫耳\",\"thumb\":\"cat.png\",\"frames\":[{\"steps\":"
			+ "[{\"from_center\":\"0,-40\",\"image_path\":\"cat.png\",\"target\":\"face\"}]}]}]}";
	private String gifs;

	@Before
	public void paths() {
		// The library path points into the app's files folder; the first test checks that checkLib
		// then passes while no copy stays in the unpacked package.
		DetectionBasedTracker.LibPath = RuntimeEnvironment.getApplication().getFilesDir() + "/libsticker.so";
		// Made sticker GIFs go here; their thumbnails go in a sibling folder, got by replacing
		// Gifs with Thumbs.
		gifs = UIApplication.mAppPath + "pkgs/stickers/Gifs/";
	}

	/**
	 * Builds a package laid out as name/template/name.json, name/template/cat.png and
	 * name/libs/libsticker.so, with the icon PNG bytes as the image.
	 */
	private static byte[] zip(String folder, String json) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(folder + "/template/" + folder + ".json"));
		zip.write(json.getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry(folder + "/template/cat.png"));
		zip.write(Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath()));
		zip.putNextEntry(new ZipEntry(folder + "/libs/libsticker.so"));
		zip.write(new byte[2048]);
		zip.close();
		return out.toByteArray();
	}

	/**
	 * Broadcasts are cleared first so an earlier one carrying the same action is not taken as this
	 * run's. The service is started with startId 1, then polled up to 100 times with settle(50)
	 * for a broadcast whose action extra matches the request. On timeout it returns quietly and
	 * leaves the asserts to fail.
	 */
	private void runService(Intent request) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		Robolectric.buildService(DownloadService.class, request).create().startCommand(0, 1);
		int action = ((ActionData) request.getParcelableExtra("action")).mAction;
		for (int i = 0; i < 100; i++) {
			settle(50);
			for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
				if (sent.getIntExtra("action", 0) == action)
					return;
		}
	}

	private void putSticker(long seconds) throws Exception {
		// The last digit picks the asset: for example, 1003 uses ali03.gif and is written as
		// stickers1003.gif to both the Gifs and Thumbs folders.
		byte[] gif = Files.readAllBytes(new File("src/main/assets/Gifs/ali/ali0" + (seconds % 10) + ".gif").toPath());
		new File(gifs.replace("Gifs", "Thumbs")).mkdirs();
		new File(gifs).mkdirs();
		Files.write(new File(gifs + "stickers" + seconds + ".gif").toPath(), gif);
		Files.write(new File(gifs.replace("Gifs", "Thumbs") + "stickers" + seconds + ".gif").toPath(), gif);
	}

	private StickerActivity open() throws Exception {
		StickerActivity activity = Robolectric.buildActivity(StickerActivity.class, new Intent().putExtra("channel", 0)).setup().get();
		settle(100);
		return activity;
	}

	@Test
	public void theStickerPackageDownloadsThenTheCameraRefusesCleanly() throws Exception {
		serve("show.appserver.example/online/android/stickers.zip", zip("stickers", TEMPLATES));
		StickerActivity activity = open();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sticker_welcome).getVisibility());
		activity.findViewById(R.id.sticker_make).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		// The make button stays disabled while the package download runs.
		assertFalse(activity.findViewById(R.id.sticker_make).isEnabled());
		runService(lastStartedService(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sticker_progress).getVisibility());
		assertTrue(((ProgressBar) activity.findViewById(R.id.sticker_progress_bar)).getProgress() > 0);
		assertEquals(1, StickerTemplateManager.sharedManager().allTemplates.size());
		assertEquals("猫耳", StickerTemplateManager.sharedManager().allTemplates.get(0).desc);
		assertTrue(DetectionBasedTracker.checkLib());
		assertFalse(new File(UIApplication.mAppPath + "stickers/libs/libsticker.so").exists());

		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(StickerCameraActivity.class.getName(), camera.getComponent().getClassName());
		assertTrue(camera.getStringExtra("thumbPath").contains("/pkgs/stickers/Thumbs/stickers"));
		// Built from the intent the page started; the recorder finishes at once with a toast
		// instead of opening a camera.
		StickerCameraActivity recorder = Robolectric.buildActivity(StickerCameraActivity.class, camera).setup().get();
		assertTrue(recorder.isFinishing());
		assertEquals("您的手机无法运行表情制作包~_~", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedPackageDownloadCanBeTriedAgain() throws Exception {
		StickerActivity activity = open();
		activity.findViewById(R.id.sticker_make).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		runService(lastStartedService(activity));
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		// a package zipped with Chinese names in GBK
		ByteArrayOutputStream gbk = new ByteArrayOutputStream();
		// The charset makes the entry name be written in GBK rather than UTF-8.
		ZipOutputStream zip = new ZipOutputStream(gbk, Charset.forName("GBK"));
		zip.putNextEntry(new ZipEntry("stickers/表情.png"));
		zip.close();
		serve("show.appserver.example/online/android/stickers.zip", gbk.toByteArray());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		runService(lastStartedService(activity));
		// The download flag is cleared after the GBK package too, so the next confirm can start
		// another download.
		assertFalse(DownloadService.mIsDownloadingStickerApp);
		serve("show.appserver.example/online/android/stickers.zip", zip("stickers", TEMPLATES));
		// the finished download makes again, which offers the download anew
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		runService(lastStartedService(activity));
		assertEquals(1, StickerTemplateManager.sharedManager().allTemplates.size());
	}

	@Test
	public void madeStickersAreListedNewestFirstPlayedDeletedAndSent() throws Exception {
		// Written out of order on purpose, so the listing must sort by number, not by file
		// creation.
		putSticker(1001);
		putSticker(1003);
		putSticker(1002);
		installWeixin();
		StickerActivity activity = open();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sticker_normal).getVisibility());
		GridView grid = (GridView) activity.findViewById(R.id.sticker_grid);
		// Five cells hold three stickers: position 1 is the newest (1003), and position 3 is the
		// oldest (1001), as the clicks below show.
		assertEquals(5, grid.getAdapter().getCount());
		StickerFragment list = (StickerFragment) StickerFragmentBase.curFragment;
		assertTrue(list.mCurFile.endsWith("stickers1003.gif"));
		grid.performItemClick(null, 3, 3);
		assertTrue(list.mCurFile.endsWith("stickers1001.gif"));
		activity.findViewById(R.id.sticker_send).performClick();
		assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		// The sent file is put at the front of DownloadFragment.mLatest.
		assertTrue(DownloadFragment.mLatest.get(0).endsWith("stickers1001.gif"));
		// Position 4 and then the newest sticker's cell delete stickers1003.gif, which drops the
		// grid to four cells.
		grid.performItemClick(null, 4, 4);
		grid.performItemClick(null, 1, 1);
		assertFalse(new File(gifs + "stickers1003.gif").exists());
		assertEquals(4, grid.getAdapter().getCount());
	}

	@Test
	public void theWorldCupPackageLoadsItsTemplates() throws Exception {
		serve("files.example/worldcup.zip", zip("worldcup", TEMPLATES));
		ActionData action = new ActionData();
		// The same service path handles this package through its own action code and URL;
		// runService waits for a broadcast carrying that code.
		action.mAction = 7;
		action.mDownloadUrl = "http://files.example/worldcup.zip";
		runService(new Intent(RuntimeEnvironment.getApplication(), DownloadService.class).putExtra("action", action));
		assertEquals(1, WorldCupManager.sharedManager().allTemplates.size());
		assertTrue(DetectionBasedTracker.checkLib());
	}
}
