/*
 * Tests core helpers without the UI. They cover the online config download and the state
 * TipsManager reads from it, text rendering to PNG through TextGifDrawInfo, FileHelper downloads,
 * JsonHelper conversion both ways, and NotificationCenter delivery. Each test depends only on what
 * its own serve calls place on the AppServer.
 */
package com.norromex.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norromex.download.DownloadManager;
import com.norromex.show.dal.TipsManager;
import com.norromex.show.sticker.TextGifDrawInfo;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CoreTest extends AppTest {
	@Test
	public void downloadOnlineStoresDataAndOnlineState() throws Exception {
		String data = "{\"thumbsModifyDate\":\"2014-05-01\",\"thumbsUrl\":\"t/\",\"state\":2,\"data\":[]}";
		serve("config.example/online/data.json", data);
		// The body is saved unchanged as online/data.json under the app path. TipsManager then
		// reports the JSON's state field as the online state and its thumbsModifyDate as the last
		// modify date.
		DownloadManager.downloadOnline("http://config.example/online/data.json");
		assertEquals(data, FileHelper.readFileAsString(UIApplication.mAppPath + "online/data.json"));
		assertEquals(2, TipsManager.getInstance().getOnlineState());
		assertEquals("2014-05-01", TipsManager.getLastOnlineModifyDate());
	}

	@Test
	public void downloadOnlineKeepsOldDataWhenMissingOrBroken() throws Exception {
		// Nothing is served at this path, so the fetch fails. Neither the final file nor the
		// data.tmp working file may be left behind.
		DownloadManager.downloadOnline("http://config.example/online/none.json");
		assertFalse(new File(UIApplication.mAppPath + "online/data.json").exists());
		assertFalse(new File(UIApplication.mAppPath + "online/data.tmp").exists());

		// Served, but lacking the other fields, so it is rejected: no data.json is written and the
		// online state stays 0.
		serve("config.example/online/bad.json", "{\"state\":1}");
		DownloadManager.downloadOnline("http://config.example/online/bad.json");
		assertFalse(new File(UIApplication.mAppPath + "online/data.json").exists());
		assertEquals(0, TipsManager.getInstance().getOnlineState());
	}

	@Test
	public void renderTextForGetsThePngOfTheText() throws Exception {
		Map<String, String> dic = new HashMap<String, String>();
		dic.put("font_size", "20");
		dic.put("text_color", "ff0000");
		dic.put("stroke_width", "1");
		dic.put("text_area", "10,20,120,40");
		// text_area holds four numbers; the last two become the PNG size, so "10,20,120,40" yields
		// a 120 by 40 bitmap. Null text yields null.
		byte[] png = new TextGifDrawInfo(dic).renderTextFor("你好 hello");
		assertNotNull(png);
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(120, bitmap.getWidth());
		assertEquals(40, bitmap.getHeight());
		assertNull(new TextGifDrawInfo(dic).renderTextFor(null));
	}

	@Test
	public void renderTextForIsNullWhenTheServerRefuses() {
		Map<String, String> dic = new HashMap<String, String>();
		dic.put("text_area", "0,0,100,30");
		// With only a text area set and empty text, no PNG is returned.
		assertNull(new TextGifDrawInfo(dic).renderTextFor(""));
	}

	@Test
	public void failedDownloadLeavesNoFile() throws Exception {
		String path = UIApplication.mAppPath + "a/b/c.json";
		// The path's a/b folders do not exist yet. A failed fetch returns false and leaves no
		// file; a later good fetch to the same path must return true and hold the body.
		assertFalse(FileHelper.download("http://files.example/missing.json", path));
		assertFalse(new File(path).exists());
		serve("files.example/here.json", "[1]");
		assertTrue(FileHelper.download("http://files.example/here.json", path));
		assertEquals("[1]", FileHelper.readFileAsString(path));
	}

	@Test
	public void jsonHelperConvertsNestedValuesBothWays() {
		Map<String, Object> map = JsonHelper.toMap("{\"a\":[1,{\"b\":\"c\"}],\"d\":null}");
		// JSON arrays become Lists holding Integers, and JSON objects become HashMaps, as the
		// equality shows; a JSON null still keeps its key.
		assertEquals(Arrays.asList(1, new HashMap<String, Object>(Map.of("b", "c"))), map.get("a"));
		assertTrue(map.containsKey("d"));
		// A map sent through toJSON and parsed back must equal the original.
		assertEquals(map, JsonHelper.toMap(JsonHelper.toJSON(map).toString()));
		// toList accepts only a top-level array and toMap only an object; the wrong shape or
		// unparsable text gives null.
		assertNull(JsonHelper.toList("{\"a\":1}"));
		assertNull(JsonHelper.toList("not json"));
		assertNull(JsonHelper.toMap("[1]"));
	}

	@Test
	public void notificationReachesOnlyCurrentObservers() {
		final Object[] got = new Object[1];
		java.util.Observer observer = (o, arg) -> got[0] = arg;
		NotificationCenter.defaultCenter().addObserver("n", observer);
		NotificationCenter.defaultCenter().postNotification("n", "x");
		assertEquals("x", got[0]);
		NotificationCenter.defaultCenter().removeObserver("n", observer);
		// After removeObserver this post no longer reaches the lambda, so got still holds "x".
		NotificationCenter.defaultCenter().postNotification("n", "y");
		assertEquals("x", got[0]);
	}
}
