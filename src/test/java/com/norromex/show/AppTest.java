/*
 * Base class for the app's Robolectric tests. Before each test an AppServer is started over a
 * fresh temporary folder and set as the proxy, so HTTP fetches the app makes are answered from
 * files that tests place there with serve. Setup also refreshes the GifManager tab ads and reports
 * external storage as mounted with space; the server is stopped after each test. Helpers drain
 * started services, wait on background work and register a Weixin package.
 */
package com.norromex.show;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;

import com.norromex.show.dal.GifManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

import standin.AppServer;

/** The app under Robolectric with the stand-in servers serving a fresh folder. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected AppServer server;

	@Before
	public void startServer() throws Exception {
		// A new server per test, over that test's own temporary folder, so files served in one
		// test are never seen by another.
		server = new AppServer(folder.getRoot(), 0);
		server.useAsProxy();
		GifManager.getInstance().refreshTabAds();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is marked mounted and given non-zero StatFs block counts, so the app's storage
		// checks see a usable volume.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Puts a file on the stand-in server: "host/path". */
	protected void serve(String hostAndPath, String content) throws Exception {
		serve(hostAndPath, content.getBytes("UTF-8"));
	}

	protected void serve(String hostAndPath, byte[] content) throws Exception {
		// The first path segment acts as the host: serve("files.example/hot/b.gif", …) writes
		// root/files.example/hot/b.gif, which tests then fetch over http with that host and path.
		File file = new File(folder.getRoot(), hostAndPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	protected static void settle(long millis) throws InterruptedException {
		Start.settle(millis);
	}

	/** The service the app asked for last. */
	protected static Intent lastStartedService(Activity activity) {
		Intent last = null, next;
		// getNextStartedService consumes the queue, so this drains every pending request; later
		// calls see only services started after this one. Returns null when nothing was started.
		while ((next = shadowOf(activity).getNextStartedService()) != null)
			last = next;
		return last;
	}

	/** A package entry for WeChat, as its SDK looks for it. */
	protected static void installWeixin() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "com.tencent.mm";
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
		// Tests that send to Weixin call this first; without it, the send path shows a "not
		// installed" toast instead.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
