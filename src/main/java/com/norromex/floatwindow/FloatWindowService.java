/*
 * Background service that keeps the floating windows in step with what is on screen. A timer fires
 * every 500 ms, and RefreshTask decides whether the small draggable icon and the tab bar should be
 * created or removed, posting each change to the main-thread handler. Other code steers the
 * service through broadcasts that the static helpers send and that four receivers, registered in
 * onStartCommand, handle. Keyboard show and hide toggle isKeyboardShown, while the kill requests
 * drop the tab bar, or drop the small window and stop the service. State is shared with
 * FloatWindowManager through its static currentTab and gSource, which onStartCommand fills from
 * the start intent and updateFloatWindow forwards.
 */
package com.norromex.floatwindow;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FloatWindowService extends Service {
	
	public static String launchActivityName = "";
	public FloatWindowService() {}
	/**
	 * Returns true as soon as any activity that resolves the main home intent belongs to the one
	 * hard-coded launcher package, comparing names case-insensitively. It returns false when no
	 * home activity resolves at all.
	 */
	public static boolean isMiuiInstalled(Context pContext)
	{
		PackageManager pm = pContext.getPackageManager();
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> res = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		boolean hasMiuiHome = false;
		for (ResolveInfo ri : res)
        {
			if (ri.activityInfo.packageName.equalsIgnoreCase("com.miui.home"))
			{
				hasMiuiHome = true;
	            break;
			}
        }
		return hasMiuiHome;
	}

	/**
	 * Collects the package name of every activity matching the default home intent, in the order
	 * the package manager returns them. A package with several home activities appears once per
	 * activity.
	 */
	private List<String> getHomes() {
	    List<String> names = new ArrayList<String>();
	    PackageManager pm = this.getPackageManager();
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    for (ResolveInfo ri : resolveInfo) {
	        names.add(ri.activityInfo.packageName);
	    }
	    return names;
	}
	
	/**
	 * Returning null means no client can bind, so the service only runs in started mode.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Non-null exactly while the refresh schedule runs. onStartCommand creates it only when it is
	 * null, so repeated starts do not stack timers, and onDestroy cancels and clears it.
	 */
	private Timer timer;
	/**
	 * Written by the keyboard receivers on the main thread and read by RefreshTask on the timer
	 * thread. While it is true, the tab bar is removed rather than shown.
	 */
	private	boolean isKeyboardShown = false;
	/**
	 * Built together with the service on the main thread, so every runnable posted here runs where
	 * window changes are made.
	 */
	private Handler handler = new Handler();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first start, or the first start after onDestroy, schedules the refresh and
		// reads the extras. Later starts while the timer runs leave currentTab and gSource
		// untouched.
		if (timer== null) {
			timer= new Timer();
			// Runs RefreshTask at once and then every 500 ms on the timer's own thread.
			timer.scheduleAtFixedRate(new RefreshTask(), 0, 500);
			isKeyboardShown = false;
		
			if (intent != null && intent.getExtras() != null)
			{
				Bundle b = intent.getExtras();
				// A start intent that has extras but no currentTab key resets the tab to -1, which
				// updateFloatWindow treats as unset.
				FloatWindowManager.currentTab = intent.getIntExtra("currentTab", -1);
				// gSource is overwritten only when the key is present, so an earlier source
				// survives a start without it.
				if (b.containsKey("gSource"))
				{
					FloatWindowManager.gSource = intent.getStringExtra("gSource");
				}
			}
		}
		
		super.onStartCommand(intent, flags, startId);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(FloatWindowManager.BROADCAST_KILL_WINDOW_TAB);
		// Unregistering first keeps each receiver registered once across repeated starts. On the
		// very first start nothing is registered yet, so the call throws and the empty catch
		// swallows it.
		try {
			this.unregisterReceiver(receiverKillTab);
		} catch (Throwable e)
		{
		}
		this.registerReceiver(receiverKillTab, filter);

		IntentFilter filter1 = new IntentFilter();
		filter1.addAction(FloatWindowManager.BROADCAST_KEYBOARD_SHOW);
		try {
			this.unregisterReceiver(receiverKeyboardShow);
		} catch (Throwable e)
		{
		}
		this.registerReceiver(receiverKeyboardShow, filter1);

		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(FloatWindowManager.BROADCAST_KEYBOARD_HIDE);
		try {
			this.unregisterReceiver(receiverKeyboardHide);
		} catch (Throwable e)
		{
		}
		this.registerReceiver(receiverKeyboardHide, filter2);

		IntentFilter filter3 = new IntentFilter();
		filter3.addAction(FloatWindowManager.BROADCAST_KILL_WINDOW_SMALLVIEW);
		try {
			this.unregisterReceiver(receiverKillSmallView);
		} catch (Throwable e)
		{
		}
		this.registerReceiver(receiverKillSmallView, filter3);

		// START_STICKY lets the system recreate the service after it is killed, and the restart
		// may then deliver a null intent, which the null check above allows for.
		return START_STICKY; 
	}
	
	/**
	 * Removes the tab bar only when one is showing, so a repeated kill broadcast does nothing.
	 */
	private BroadcastReceiver receiverKillTab = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) {
			if (FloatWindowManager.isTabWindowShowing())
			{
				FloatWindowManager.removeTabWindow(FloatWindowService.this);
			}
		}
	};


	private BroadcastReceiver receiverKeyboardShow = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) {
			isKeyboardShown = true;
		}
	};

	private BroadcastReceiver receiverKeyboardHide = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) {
			isKeyboardShown = false;
		}
	};
	
	/**
	 * Keeps everything in place when getRunServicePackage names this app and the float is allowed.
	 * Otherwise it drops the small window and stops the service, whose onDestroy then cancels the
	 * timer and removes the tab bar.
	 */
	private BroadcastReceiver receiverKillSmallView = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) {
			String pkg = FloatWindowManager.getRunServicePackage(context);
			if (pkg.compareTo(context.getPackageName()) == 0 && isFloatAllowed(context))
			{
				return;
			}

			FloatWindowManager.removeSmallWindow(context);
			Intent i = new Intent(context, FloatWindowService.class);
			context.stopService(i);
		}
	};

	@Override
	public void onDestroy() {
		// Cancelling the timer first stops RefreshTask from recreating windows after they are
		// removed here.
		super.onDestroy();
        timer.cancel();
        timer = null;
        if (FloatWindowManager.isTabWindowShowing())
        {
        	FloatWindowManager.removeTabWindow(this);
        }
        this.unregisterReceiver(receiverKillTab);
        this.unregisterReceiver(receiverKeyboardShow);
        this.unregisterReceiver(receiverKeyboardHide);
        this.unregisterReceiver(receiverKillSmallView);
	}

	/**
	 * Reads the stored Boolean from floatwindow.allowed on external storage. Any failure to load
	 * or cast leaves the default true, so a missing file counts as allowed.
	 */
	public static boolean isFloatAllowed(Context context)
	{
		Boolean ret = true;
		try {
			ret = (boolean) FileHelper.loadObject(Environment.getExternalStorageDirectory()+ "/floatwindow.allowed");
		} catch (Throwable e)
		{
		}
		return ret;
	}

	/**
	 * Writes the flag through FileHelper to the same file that isFloatAllowed reads. Write
	 * failures are ignored, so the stored value may stay as it was.
	 */
	public static void setFloatAllowed(Context context, boolean flag)
	{
		Boolean tmp = new Boolean(flag);
		try {
			FileHelper.saveObject(Environment.getExternalStorageDirectory() + "/floatwindow.allowed", tmp);
		} catch (Throwable e)
		{
		}
	}
	
	/**
	 * Reaches receiverKeyboardShow in a running instance, and the tab bar then disappears on the
	 * next refresh tick, up to 500 ms later.
	 */
	public static void onKeyboardShow(Context context)
	{
		Intent intent = new Intent(FloatWindowManager.BROADCAST_KEYBOARD_SHOW);
		context.sendBroadcast(intent);
	}

	public static void onKeyboardHide(Context context)
	{
		Intent intent = new Intent(FloatWindowManager.BROADCAST_KEYBOARD_HIDE);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Asks a running instance to remove its tab bar; if no instance has the receiver registered,
	 * the broadcast has no effect.
	 */
	public static void killTabWindow(Context context)
	{
		Intent intent = new Intent(FloatWindowManager.BROADCAST_KILL_WINDOW_TAB);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Restarts the float cycle. It first asks any running instance to drop its small window, which
	 * may stop that instance, and clears the keyboard state. Then, when the float is allowed, it
	 * starts the service in the package chosen by getRunServicePackage, passing the tab and source
	 * to restore.
	 */
	public static void updateFloatWindow(Context context)
	{
		Intent intent = new Intent(FloatWindowManager.BROADCAST_KILL_WINDOW_SMALLVIEW);
		context.sendBroadcast(intent);
		onKeyboardHide(context);

		boolean bFloatWindowAllowed = FloatWindowService.isFloatAllowed(context);
		try {
			if (bFloatWindowAllowed)
			{
				intent = new Intent();
				String srcActivity = null;
				// Example: with currentTab at -1, as a start intent without the extra leaves it,
				// the tab sent is this app's own index from getAppIndex.
				if (FloatWindowManager.currentTab != -1)
				{
					intent.putExtra("currentTab", FloatWindowManager.currentTab);
				} else {
					intent.putExtra("currentTab", FloatWindowManager.getAppIndex(context.getPackageName()));
				}
				if (context instanceof Activity && ((Activity)context).getIntent().getExtras() != null && ((Activity)context).getIntent().getExtras().containsKey("float_src"))
				{
					srcActivity = ((Activity)context).getIntent().getStringExtra("float_src");
				}
				// A stored gSource wins over the calling activity's float_src extra. When neither
				// is non-empty, no gSource extra is sent and the started service keeps its
				// previous value.
				if (FloatWindowManager.gSource.length() > 0)
				{
					intent.putExtra("gSource", FloatWindowManager.gSource);
				} else if (srcActivity!= null && srcActivity.length() > 0) {
					intent.putExtra("gSource", srcActivity);
				}
				// Giving an explicit package and class lets one app's call start the service
				// instance in whichever package getRunServicePackage selected.
				intent.setClassName(FloatWindowManager.getRunServicePackage(context), "com.norromex.floatwindow.FloatWindowService");
				context.startService(intent);
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the timer thread and only decides; every create or remove is posted to the handler
	 * so the window work happens on the main thread. Its two decisions are independent: the small
	 * icon follows currentPackage, and the tab bar follows currentActivity and isKeyboardShown.
	 */
	class RefreshTask extends TimerTask {
		@Override
		public void run() {
			// 当前界面是非桌面，且没有悬浮窗显示，则创建悬浮窗。
			if (FloatWindowManager.currentPackage(FloatWindowService.this).length() > 0
					&& !FloatWindowManager.isWindowShowing()) {
				// A non-empty currentPackage with no small window showing leads to creation. The
				// showing check keeps later ticks from adding a second window.
				handler.post(new Runnable() {
					@Override
					public void run() {
						FloatWindowManager
								.createSmallWindow(getApplicationContext());
					}
				});
			}
			// 当前界面是桌面，且有悬浮窗显示，则移除悬浮窗。
			else if (FloatWindowManager.currentPackage(FloatWindowService.this).length() <= 0
					&& FloatWindowManager.isWindowShowing()) {
				// An empty currentPackage removes a small window that is showing.
				handler.post(new Runnable() {
					@Override
					public void run() {
						FloatWindowManager
								.removeSmallWindow(getApplicationContext());
					}
				});
			} else if (FloatWindowManager.currentPackage(FloatWindowService.this).length() > 0
					&& FloatWindowManager.isWindowShowing()) {
			}
			// 是否在程序内的页面
			if (FloatWindowManager.currentActivity(FloatWindowService.this).length() > 0
					&& !isKeyboardShown
					&& !FloatWindowManager.isTabWindowShowing()) {
				// Example: currentActivity is non-empty, the keyboard is hidden and no tab bar is
				// showing, so the tab bar is created on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						FloatWindowManager
								.createTabWindow(getApplicationContext());
					}
				});
			}
			// 是否在其他页面
			else if ((FloatWindowManager.currentActivity(FloatWindowService.this).length() <= 0 || isKeyboardShown)
					&& FloatWindowManager.isTabWindowShowing()) {
				// An empty currentActivity, or a keyboard that is shown, removes a tab bar that is
				// showing.
				handler.post(new Runnable() {
					@Override
					public void run() {
						FloatWindowManager
								.removeTabWindow(getApplicationContext());
					}
				});
			} else if (FloatWindowManager.currentPackage(FloatWindowService.this).length() > 0
					&& FloatWindowManager.isTabWindowShowing()) {
			}
		}
	}
}
