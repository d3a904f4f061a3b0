/*
 * Robolectric tests for the floating window. They fake the foreground task, start
 * FloatWindowService, then drive the small icon's touch events and the tab bar. They check
 * FloatWindowManager's static fields along with started activities, dialogs and broadcasts.
 * Because the manager keeps its windows and flags in statics, each test starts by clearing them
 * and allowing floating windows, and the service is destroyed afterwards. Steps that post work are
 * followed by settle with a wait in milliseconds.
 */
package com.norromex.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;

import com.norromex.show.AppTest;
import com.norromex.show.HomeView;
import com.norromex.show.HomeViewFloat;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FloatWindowTest extends AppTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private ServiceController<FloatWindowService> service;

	@Before
	public void noWindows() {
		// Statics outlive a test, so they are reset here. Otherwise a window left over from one
		// test would satisfy the next test's asserts.
		FloatWindowManager.smallWindow = null;
		FloatWindowManager.tabWindow = null;
		FloatWindowManager.smallWindowParams = null;
		FloatWindowManager.tabWindowParams = null;
		FloatWindowManager.currentTab = -1;
		FloatWindowManager.gSource = "";
		FloatWindowManager.isNoticeShowed = false;
		// Allowed by default; turningTheFlagOffRemovesTheIcon switches it off itself.
		FloatWindowService.setFloatAllowed(app, true);
	}

	@After
	public void stopService() {
		if (service != null)
			service.destroy();
	}

	/**
	 * Makes pkg/activity the top of the only running task that the shadow ActivityManager reports,
	 * as the app in front.
	 */
	private void inFront(String pkg, String activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, activity);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	private void startService() throws Exception {
		// Creates the service and sends one start command with flags 0 and startId 1, then settles
		// for 700 ms.
		service = Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 1);
		settle(700);
	}

	private static void touch(int action, float x, float y) {
		// Down time, event time and meta state are all 0. The event goes straight to the small
		// window's onTouchEvent, so that window must exist.
		FloatWindowManager.smallWindow.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void theIconOverWeixinDragsAndOpensTheFloatScreenWithItsTabBar() throws Exception {
		inFront("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
		startService();
		assertNotNull(FloatWindowManager.smallWindow);
		assertNull(FloatWindowManager.tabWindow);

		// Drag: down at (10,10), then move to (200,300). Both the saved and the live x end at 190,
		// which is 200 minus the 10-pixel grab offset.
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 200, 300);
		touch(MotionEvent.ACTION_UP, 200, 300);
		assertEquals(190, FloatWindowManager.loadViewPosition().x);
		assertEquals(190, FloatWindowManager.smallWindowParams.x);

		// A down and an up at the same point with no move counts as a tap.
		touch(MotionEvent.ACTION_DOWN, 20, 20);
		touch(MotionEvent.ACTION_UP, 20, 20);
		// The tap replaces the icon with the tab bar, selects the first tab, and opens the float
		// activity marked as coming from weixin.
		assertNull(FloatWindowManager.smallWindow);
		assertTrue(FloatWindowManager.tabWindow.findViewById(R.id.icon).isSelected());
		assertFalse(FloatWindowManager.tabWindow.findViewById(R.id.icon2).isSelected());
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FloatWindowManager.getShowFloatActivityName(), opened.getComponent().getClassName());
		assertEquals("weixin", opened.getStringExtra("float_src"));
		// Building HomeViewFloat from that intent checks that the extra reaches the activity's
		// flag.
		HomeView home = Robolectric.buildActivity(HomeViewFloat.class, opened).setup().get();
		assertTrue(home.mFromFloatWeixin);

		// The second tab shows the install hint for showsound. Confirming it opens the install URL
		// from the home activity.
		FloatWindowManager.tabWindow.findViewById(R.id.icon2).performClick();
		settle(50);
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(FloatWindowManager.getInstallHint("showsound"), shadowOf(hint).getMessage().toString());
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		assertEquals(FloatWindowManager.getInstallURL("showsound"), shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void aTapAwayFromWeixinOpensOnlyTheTabBar() throws Exception {
		inFront("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
		startService();
		// The foreground changes after the service starts, so the tap sees a non-Weixin app: the
		// tab bar still opens, but no activity starts.
		inFront("com.android.launcher", "com.android.launcher.Launcher");
		touch(MotionEvent.ACTION_DOWN, 20, 20);
		touch(MotionEvent.ACTION_UP, 20, 20);
		assertNull(FloatWindowManager.smallWindow);
		assertNotNull(FloatWindowManager.tabWindow);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theTabBarHidesWhileTheKeyboardShows() throws Exception {
		// With the app's own float activity in front, the tab bar appears right away.
		inFront(app.getPackageName(), FloatWindowManager.getShowFloatActivityName());
		startService();
		assertNotNull(FloatWindowManager.tabWindow);
		// Each keyboard event is followed by a 700 ms settle. The bar goes while the keyboard
		// shows and comes back when it hides.
		FloatWindowService.onKeyboardShow(app);
		settle(700);
		assertNull(FloatWindowManager.tabWindow);
		FloatWindowService.onKeyboardHide(app);
		settle(700);
		assertNotNull(FloatWindowManager.tabWindow);
	}

	@Test
	public void turningTheFlagOffRemovesTheIcon() throws Exception {
		// QQ in front also brings up the icon.
		inFront("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity");
		startService();
		assertNotNull(FloatWindowManager.smallWindow);
		// The flag is cleared first, then updateFloatWindow is asked to apply it.
		FloatWindowService.setFloatAllowed(app, false);
		FloatWindowService.updateFloatWindow(app);
		settle(50);
		assertNull(FloatWindowManager.smallWindow);
		assertFalse(FloatWindowService.isFloatAllowed(app));
	}

	@Test
	public void theMiuiNoticeShowsOnce() throws Exception {
		// Registers a MIUI launcher as the home app, so opening HomeView shows the float notice
		// dialog.
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.miui.home";
		home.activityInfo.name = "com.miui.home.launcher.Launcher";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		HomeView activity = Robolectric.buildActivity(HomeView.class).setup().get();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		// The "go now" button closes the notice, shows the open-permission toast and starts an
		// activity.
		notice.findViewById(R.id.btn_go_now).performClick();
		assertFalse(notice.isShowing());
		assertEquals(app.getString(R.string.float_notice_open), ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		// Even with the in-memory flag cleared, showFloatNotice answers false, so a second showing
		// is refused by a record that is kept beyond this static.
		FloatWindowManager.isNoticeShowed = false;
		assertFalse(FloatWindowManager.showFloatNotice(activity));
	}

	@Test
	public void theOtherAppsAreToldToCloseTheirWindows() {
		// Only broadcasts with the kill prefix are compared, and in order: sound, xuan, then
		// bubble.
		FloatWindowManager.killOtherWindowExcept(app);
		assertEquals(Arrays.asList(FloatWindowManager.BROADCAST_KILL_WINDOW_SOUND, FloatWindowManager.BROADCAST_KILL_WINDOW_XUAN,
				FloatWindowManager.BROADCAST_KILL_WINDOW_BUBBLE),
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().map(Intent::getAction)
						.filter(a -> a.startsWith(FloatWindowManager.BROADCAST_KILL_WINDOW_PREFIX)).toList());
	}
}
