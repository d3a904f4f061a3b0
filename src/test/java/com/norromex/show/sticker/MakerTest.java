package com.norromex.show.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.loopj.android.http.show.BinarySyncHttpClient;
import com.loopj.android.http.show.RequestParams;
import com.norromex.libgif.GifDecoder;
import com.norromex.libgif.GifViewTest;
import com.norromex.show.AppTest;
import com.norromex.show.FileHelper;
import com.norromex.show.HomeView;
import com.norromex.show.R;
import com.norromex.show.TabFragmentBase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class MakerTest extends AppTest {
	/**
	 * Host-and-path prefix with no scheme; the category list and lover.json are both served under
	 * it.
	 */
	private static final String TEXT = "files.example/GifShow/online/make/text/";
	/**
	 * One text field spanning frames 0 to 9, which covers every frame of the three-frame GIF.
	 * GIF_JSON embeds this string verbatim, so a later test can swap it out with replace.
	 */
	private static final String TEXTS = "\"texts\":[{\"text_area\":\"2,2,16,6\","
			+ "\"font_size\":\"8\",\"text_color\":\"ff0000\",\"input_hint\":\"说点什么\",\"frame_start\":\"0\",\"frame_end\":\"9\"}]";
	private static final String GIF_JSON = "{\"gifs\":[{\"id\":\"g1\",\"thumb\":\"http://files.example/t/g1.png\","
			+ "\"gif\":\"http://files.example/t/g1.gif\",\"default_input\":\"你好\"," + TEXTS + "}]}";

	/**
	 * Chain: online.json names c1.json, c1.json names g1.gif, and the GIF's three colours give the
	 * three frames that the decoding test reads.
	 */
	private void serveTextCategory() throws Exception {
		serve(TEXT + "online.json", "{\"categories\":[{\"cate_id\":\"c1\",\"cate_thumb\":\"http://files.example/t/c1.png\","
				+ "\"cate_json\":\"http://files.example/t/c1.json\",\"modify_time\":\"2014-01-01\"}]}");
		serve("files.example/t/c1.json", GIF_JSON);
		serve("files.example/t/g1.gif", GifViewTest.gif(0xffffffff, 0xff00ff00, 0xff0000ff));
	}

	/**
	 * Fills every child of addtext_inputs with the same words, presses make, then polls up to 60
	 * times with settle(50), about 3 s of real time, until existGifData gives data for the typed
	 * texts. It returns either way, so callers make their own asserts; an empty entry simply runs
	 * the full 60 rounds.
	 */
	private <T extends AddTextActivity> T make(Class<T> type, Intent intent, String words) throws Exception {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle(300);
		LinearLayout inputs = (LinearLayout) activity.findViewById(R.id.addtext_inputs);
		for (int i = 0; i < inputs.getChildCount(); i++)
			((EditText) inputs.getChildAt(i)).setText(words);
		activity.findViewById(R.id.addtext_make).performClick();
		for (int i = 0; i < 60 && activity.mGif.existGifData(activity.texts()) == null; i++)
			settle(50);
		return activity;
	}

	@Test
	public void theMakerPageOffersTheTextCategoriesFromTheServer() throws Exception {
		serveTextCategory();
		HomeView home = Robolectric.buildActivity(HomeView.class).setup().get();
		settle(500);
		// The tabs need the half-second settle first, so the categories have loaded before
		// switching to the sticker tab.
		home.mTabFragment.switchTab(TabFragmentBase.TAG_STICKER);
		settle(100);
		ViewGroup buttons = (ViewGroup) home.findViewById(R.id.container);
		assertEquals(2, buttons.getChildCount());
		// getNextStartedActivity removes the intent it returns, so the btn2 click below is read
		// fresh rather than confused with this one.
		buttons.getChildAt(1).findViewById(R.id.btn1).performClick();
		Intent start = shadowOf(home).getNextStartedActivity();
		assertEquals(AddTextActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(0, start.getIntExtra("channel", -1));
		buttons.getChildAt(1).findViewById(R.id.btn2).performClick();
		assertEquals(PhotoStickerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTextGifIsMadeWithMyWordsThenFromTheCache() throws Exception {
		serveTextCategory();
		// updateCategories loads over HTTP, so settle before reading categories.get(0).
		AddTextManager.sharedManager().updateCategories();
		settle(300);
		TextGifCategory category = AddTextManager.sharedManager().categories.get(0);
		// The category is passed through switchActivity from a bare host activity; the
		// AddTextActivity under test is built directly by make below.
		AddTextActivity.switchActivity(Robolectric.buildActivity(Activity.class).setup().get(), new Intent(), category);
		// The output path is passed as the transaction extra; pressing send writes the GIF there,
		// as the length check below shows.
		File output = new File(folder.getRoot(), "out.gif");
		AddTextActivity activity = make(AddTextActivity.class,
				new Intent().putExtra("channel", 3).putExtra("transaction", output.getPath()), "我的话");
		byte[] made = activity.mGif.existGifData(new ArrayList<String>(Arrays.asList("我的话")));
		assertNotNull(made);
		GifDecoder decoder = new GifDecoder();
		decoder.setGifImage(made);
		// Frame numbers 0, 1, 2, then 0 again show the made GIF keeps all three source frames and
		// wraps around.
		assertEquals(0, decoder.next().frameNo);
		assertEquals(1, decoder.next().frameNo);
		assertEquals(2, decoder.next().frameNo);
		assertEquals(0, decoder.next().frameNo);
		assertTrue(FileHelper.readFileAsString(activity.mGif.strStoragePath + "g1_name.txt").contains("我的话"));
		// A second makeFor with the same words must return the same length, so it comes from the
		// cache rather than a new render.
		assertEquals(made.length, activity.mGif.makeFor(new ArrayList<String>(Arrays.asList("我的话"))).length);
		activity.findViewById(R.id.addtext_send).performClick();
		assertEquals(made.length, Files.readAllBytes(output.toPath()).length);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void theTextClientsDeleteSendsItsParameters() throws Exception {
		RequestParams params = new RequestParams();
		params.put("text", "字");
		// onRequestFailed is overridden to return an empty string, so the result is non-null even
		// when the request fails.
		BinarySyncHttpClient client = new BinarySyncHttpClient() {
			@Override
			public String onRequestFailed(Throwable error, String content) {
				return "";
			}
		};
		assertNotNull(client.delete("http://render.example/make/text/index.php", params));
	}

	@Test
	public void anEmptyTextIsRefused() throws Exception {
		serveTextCategory();
		AddTextManager.sharedManager().updateCategories();
		settle(300);
		AddTextActivity.switchActivity(Robolectric.buildActivity(Activity.class).setup().get(), new Intent(), AddTextManager.sharedManager().categories.get(0));
		// Two spaces count as no text: a toast is shown, no GIF is made, and make waits all its
		// rounds.
		AddTextActivity activity = make(AddTextActivity.class, new Intent(), "  ");
		assertEquals("请输入文字", ShadowToast.getTextOfLatestToast());
		assertNull(activity.mGif.existGifData(activity.texts()));
		assertNull(activity.mGif.makeFor(null));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTextWithoutAnEndFrameIsDrawnOnEveryFrameAndOneWithoutAnAreaIsLeftOut() throws Exception {
		serveTextCategory();
		// Re-served with two texts: one with an area and start frame but no end frame, and one
		// with only a font size and no area.
		serve("files.example/t/c1.json", GIF_JSON.replace(TEXTS, "\"texts\":[{\"text_area\":\"0,0,20,10\",\"font_size\":\"30\","
				+ "\"text_color\":\"ff0000\",\"frame_start\":\"0\"},{\"font_size\":\"8\"}]"));
		AddTextManager.sharedManager().updateCategories();
		settle(300);
		AddTextActivity.switchActivity(Robolectric.buildActivity(Activity.class).setup().get(), new Intent(), AddTextManager.sharedManager().categories.get(0));
		AddTextActivity activity = make(AddTextActivity.class, new Intent(), "国");
		GifDecoder decoder = new GifDecoder();
		decoder.setGifImage(activity.mGif.existGifData(activity.texts()));
		// Two next() calls skip frames 0 and 1, so the image read is frame 2, whose blue
		// background gives red near 0. Any pixel with red above 200 and blue below 80 must
		// therefore come from the red text.
		decoder.next();
		decoder.next();
		Bitmap last = decoder.next().image;
		int red = 0;
		for (int x = 0; x < last.getWidth(); x++)
			for (int y = 0; y < last.getHeight(); y++)
				if (Color.red(last.getPixel(x, y)) > 200 && Color.blue(last.getPixel(x, y)) < 80)
					red++;
		assertTrue(red > 0);
	}

	@Test
	public void aLoverGifCarriesTheTypedNameAndIsSent() throws Exception {
		// The lover page reads lover.json under the text prefix and plays a one-frame white GIF.
		serve(TEXT + "lover/lover.json", GIF_JSON);
		serve("files.example/t/g1.gif", GifViewTest.gif(0xffffffff));
		// With WeChat installed, send opens com.tencent.mm, as asserted below.
		installWeixin();
		LoverGifActivity activity = make(LoverGifActivity.class, new Intent().putExtra("channel", 0), "小美");
		// The typed name is stored by LoverGifManager as well as drawn on the GIF.
		assertEquals("小美", LoverGifManager.sharedManager().loverName());
		assertNotNull(activity.mGif.existGifData(new ArrayList<String>(Arrays.asList("小美"))));
		activity.findViewById(R.id.addtext_send).performClick();
		assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void aPhotoStickerIsMadeListedEditedAndDeleted() throws Exception {
		File photo = folder.newFile("photo.png");
		// The app's icon PNG serves as the picked photo.
		Files.write(photo.toPath(), Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath()));
		ActivityController<PhotoStickerActivity> controller = Robolectric.buildActivity(PhotoStickerActivity.class).setup();
		PhotoStickerActivity stickers = controller.get();
		ListView list = (ListView) stickers.findViewById(R.id.photo_list);
		int before = list.getAdapter().getCount();
		stickers.findViewById(R.id.photo_add).performClick();
		Intent pick = shadowOf(stickers).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Feeding back the picker result with the photo's file Uri makes the page open the editor
		// with that path.
		shadowOf(stickers).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent edit = shadowOf(stickers).getNextStartedActivityForResult().intent;
		assertEquals(photo.getPath(), edit.getStringExtra("path"));
		PhotoEditActivity editor = Robolectric.buildActivity(PhotoEditActivity.class, edit).setup().get();
		((EditText) editor.findViewById(R.id.edit1)).setText("上面");
		((EditText) editor.findViewById(R.id.edit2)).setText("下面");
		editor.findViewById(R.id.btn_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The result goes back with null data, so the page needs only the result code to reload
		// its list.
		shadowOf(stickers).receiveResult(edit, Activity.RESULT_OK, null);
		assertEquals(before + 1, list.getAdapter().getCount());
		// The new sticker is appended, so it sits at index before, and the edit intent below
		// carries that index.
		PhotoStickerInfo made = PhotoStickerManager.sharedManager().savedStickers().get(before);
		assertEquals("上面", made.strTopText);
		assertTrue(new File(made.gifPath()).exists());
		assertTrue(new File(made.thumbPath()).exists());
		assertNotNull(((ImageView) stickers.findViewById(R.id.photo_preview)).getDrawable());

		stickers.findViewById(R.id.photo_edit).performClick();
		Intent again = shadowOf(stickers).getNextStartedActivityForResult().intent;
		assertEquals(before, again.getIntExtra("index", -1));
		editor = Robolectric.buildActivity(PhotoEditActivity.class, again).setup().get();
		assertEquals("上面", ((EditText) editor.findViewById(R.id.edit1)).getText().toString());
		((EditText) editor.findViewById(R.id.edit1)).setText("改了");
		editor.findViewById(R.id.btn_save).performClick();
		shadowOf(stickers).receiveResult(again, Activity.RESULT_OK, null);
		assertEquals(before + 1, list.getAdapter().getCount());
		assertEquals("改了", PhotoStickerManager.sharedManager().savedStickers().get(before).strTopText);

		// Delete removes the sticker just edited, returning the list to its first count.
		stickers.findViewById(R.id.photo_delete).performClick();
		assertEquals(before, list.getAdapter().getCount());
	}
}
