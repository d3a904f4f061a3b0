/*
 * Starts an AppServer on a folder (the first argument, else target/server) and makes it the proxy.
 * It then runs the nested FirstScreen test through JUnitCore, which launches HomeView, waits for
 * its loading and prints the tabs, current category, grid cells and playing file. The exit code is
 * 0 only when that test passed.
 */
package com.norromex.show;

import android.widget.ListView;

import com.norromex.show.dal.GifCategory;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.AppServer;

/**
 * The app's start (not a test): HomeView launched under Robolectric, its host here, with the
 * stand-in servers serving the folder given (default target/server) and the proxy setting
 * pointing the app's hosts at them. Prints what the first screen shows.
 */
public class Start {
	public static void main(String[] args) throws Exception {
		// mkdirs lets a first run, before the folder exists, still serve an empty one.
		File root = new File(args.length > 0 ? args[0] : "target/server");
		root.mkdirs();
		AppServer server = new AppServer(root, 0);
		server.useAsProxy();
		// Robolectric gives Android classes only inside its runner, so the screen is driven as a
		// JUnit test rather than straight from main.
		Result result = new JUnitCore().run(FirstScreen.class);
		server.stop();
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Lets the main looper run, with time for the background work that posts to it. */
	static void settle(long millis) throws InterruptedException {
		// Each round idles the looper, then sleeps 50 ms so worker threads can post to it. For
		// example, settle(1500) makes 30 rounds, then one last idle that moves the looper clock a
		// second on for delayed posts.
		for (long waited = 0; waited < millis; waited += 50) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	@RunWith(AppTestRunner.class)
	public static class FirstScreen {
		@Test
		public void launch() throws Exception {
			ActivityController<HomeView> controller = Robolectric.buildActivity(HomeView.class).setup();
			settle(1500);
			HomeView home = controller.get();
			TabFragmentBase tabs = home.mTabFragment;
			StringBuilder out = new StringBuilder("Tabs:");
			// The current tab is bracketed: with tabs A and B, and B current, this prints "Tabs: A
			// [B]".
			for (GifCategory cate : tabs.mItems)
				out.append(cate.engName.equals(tabs.mCurTag) ? " [" : " ").append(cate.chName)
						.append(cate.engName.equals(tabs.mCurTag) ? "]" : "");
			out.append(" | 更多").append(tabs.mShowUmengApps ? " | 推荐" : "");
			System.out.println(out);
			System.out.println("Current category: " + tabs.categoryName + " (" + tabs.mCurTag + ")");
			// curFragment is static and can be null or not visible, so cells are printed only when
			// a page is showing.
			EmotionFragmentBase page = EmotionFragmentBase.curFragment;
			if (page != null && page.isVisible()) {
				ListView grid = (ListView) home.findViewById(R.id.gridview);
				System.out.println("Cells (" + page.mItems.size() + ", " + grid.getAdapter().getCount() + " rows of 3):");
				for (int i = 0; i < page.mItems.size(); i++) {
					// mNames can be null or shorter than mItems; a cell without a name prints its
					// path alone.
					String name = page.mNames != null && i < page.mNames.size() ? " " + page.mNames.get(i) : "";
					System.out.println("  " + page.mItems.get(i).gifPath + name);
				}
				System.out.println("Playing: " + page.mCurFile);
			}
			controller.pause().stop().destroy();
		}
	}
}
