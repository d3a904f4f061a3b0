/*
 * Static helper for floating windows shared by four host apps keyed as show, showsound, xuan and
 * bubble. It adds and removes two overlay views through one cached WindowManager. It keeps the
 * small window's position and the last triggering package as serialized objects on external
 * storage. Lookup methods map the short app keys to package names, activity names, labels, install
 * hints and indices, and a fixed priority list picks which installed host should run the service.
 * Broadcast actions built from a shared prefix let one app tell the others to close their windows.
 * All state lives in static fields, so it is per process.
 */
package com.norromex.floatwindow;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * 浮窗管理器，用于控制浮窗的创建与移除。
 */
public class FloatWindowManager
{

	/**
	 * Tab index handed to the tab view when it is created; it stays -1 until some caller sets it.
	 */
	public static int currentTab = -1;
	public static String gSource = "";

	/**
	 * Each kill action is this prefix followed by a suffix; killOtherWindowExcept sends the show,
	 * showsound, xuan and bubble variants.
	 */
	public static String BROADCAST_KILL_WINDOW_PREFIX = "com.norromex.killwindow_";
	public static String BROADCAST_KILL_WINDOW_SHOW = BROADCAST_KILL_WINDOW_PREFIX + "show";
	public static String BROADCAST_KILL_WINDOW_SOUND = BROADCAST_KILL_WINDOW_PREFIX + "showsound";
	public static String BROADCAST_KILL_WINDOW_XUAN = BROADCAST_KILL_WINDOW_PREFIX + "xuan";
	public static String BROADCAST_KILL_WINDOW_BUBBLE = BROADCAST_KILL_WINDOW_PREFIX + "bubble";
	public static String BROADCAST_KILL_WINDOW_TAB = BROADCAST_KILL_WINDOW_PREFIX + "tab";
	public static String BROADCAST_KILL_WINDOW_SMALLVIEW = BROADCAST_KILL_WINDOW_PREFIX + "smallview";

	public static String BROADCAST_SHOW_WINDOW_INSTALL = "com.norromex.showwindow_install";
	
	public static String BROADCAST_KEYBOARD_SHOW = "com.norromex.floatwindow_keyboard.show";
	public static String BROADCAST_KEYBOARD_HIDE = "com.norromex.floatwindow_keyboard.hide";
	
	public static boolean isNoticeShowed = false;// 标志用户在本次运行环境内是否已经进行了提示通知
	
	/**
	 * 将当前小悬浮窗的坐标保存到外部存储的文件中。
	 * 
	 * @param x
	 *            小悬浮窗的横坐标
	 * @param y
	 *            小悬浮窗的纵坐标
	 */
	public static void saveViewPosition(int x, int y)
	{
		// Stored as a two-element Integer array, which is the exact shape loadViewPosition casts
		// back to.
		Integer[] point = new Integer[2];// 保存小悬浮窗的坐标
		point[0] = x;// 横坐标
		point[1] = y;// 纵坐标

		// 保存小悬浮窗坐标
		try
		{
			// Any failure, including unavailable storage, is swallowed; the next load then returns
			// null and the default position applies.
			FileHelper.saveObject(Environment.getExternalStorageDirectory() + "/floatwindow.pos", point);
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * 获取上一次悬浮窗的坐标以决定这次的悬浮窗显示位置
	 * 
	 * @return 保存的坐标，读取失败时为null
	 */
	public static Point loadViewPosition()
	{
		Point point = null;// 需要显示的小悬浮窗的坐标
		// A missing file, an object of another type, an array shorter than two or a null element
		// all throw inside the try and are swallowed, leaving null.
		try
		{
			// 载入整数坐标点
			Integer[] point_saved = (Integer[]) FileHelper.loadObject(Environment.getExternalStorageDirectory() + "/floatwindow.pos");
			// 生成坐标点
			point = new Point(point_saved[0], point_saved[1]);
		}
		catch (Throwable e)
		{
		}
		return point;
	}

	/**
	 * 保存上一次在哪个界面触发了悬浮窗
	 * 
	 * @param lastPackage
	 *            上一次触发悬浮窗的app名字
	 */
	public static void saveLastPackage(String lastPackage)
	{
		// 保存上一次激活悬浮窗的app
		try
		{
			FileHelper.saveObject(Environment.getExternalStorageDirectory() + "/floatwindow.lst", lastPackage);// 保存上一次激活悬浮窗的app
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * 获取上一次触发悬浮窗的app名字
	 * 
	 * @return 保存的app名字，读取失败时为null
	 */
	public static String loadLastPackage()
	{
		String lastPackage = null;// 激活悬浮窗的app
		// A missing file or a stored object that is not a String ends up as null.
		try
		{
			// 载入上一次激活悬浮窗的app
			lastPackage = (String) FileHelper.loadObject(Environment.getExternalStorageDirectory() + "/floatwindow.lst");
		}
		catch (Throwable e)
		{
		}
		return lastPackage;
	}

	/**
	 * Null means the small window is not on screen; isWindowShowing and removeSmallWindow rely on
	 * that.
	 */
	public static FloatWindowSmallView smallWindow;// 小悬浮窗View的实例

	/**
	 * Kept after removeSmallWindow, so a recreated window reuses this params object instead of
	 * rereading the saved position.
	 */
	public static LayoutParams smallWindowParams;// 小悬浮窗View的参数

	public static FloatWindowTabView tabWindow;// tabBar View的实例

	public static LayoutParams tabWindowParams;// tabBar View的参数

	/**
	 * 创建一个小悬浮窗。初始位置为上次保存的位置，没有时为屏幕右侧三分之一高度处。
	 * 
	 * @param context
	 *            用于获取WindowManager的Context
	 */
	public static void createSmallWindow(Context context)
	{
		WindowManager windowManager = getWindowManager(context);// 获取WindowManager
		// Screen size and the saved point are read on every call but only matter the first time
		// the params are built.
		int screenWidth = windowManager.getDefaultDisplay().getWidth();// 设备屏幕宽度
		int screenHeight = windowManager.getDefaultDisplay().getHeight();// 设备屏幕高度
		Point point = loadViewPosition();// 读取到的需要显示的坐标点,可能是null
		// Nothing happens while a small window is already on screen, so a second view is never
		// added.
		if (smallWindow == null)
		{
			smallWindow = new FloatWindowSmallView(context);// 实例化一个小悬浮窗View
			if (smallWindowParams == null)
			{
				smallWindowParams = new LayoutParams();// 实例化小悬浮窗的参数实例
				smallWindowParams.type = LayoutParams.TYPE_PHONE;
				smallWindowParams.format = PixelFormat.RGBA_8888;
				smallWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL // 窗口范围外部的触屏传递给后方窗口
						| LayoutParams.FLAG_NOT_FOCUSABLE // 此Flag使得本窗口不能获得焦点
				;

				smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
				smallWindowParams.width = FloatWindowSmallView.viewWidth;
				smallWindowParams.height = FloatWindowSmallView.viewHeight;

				// With gravity LEFT|TOP, x and y are offsets from the top-left corner. On a
				// 1080x1920 screen with nothing saved this gives x=1080 and y=640.
				smallWindowParams.x = point != null ? point.x : screenWidth;// 若没有上次保存的位置则放到右侧三分之一高度处
				smallWindowParams.y = point != null ? point.y : screenHeight / 3;
			}
			// The view is given its params before being added, and it is the same instance passed
			// to addView.
			smallWindow.setParams(smallWindowParams);
			windowManager.addView(smallWindow, smallWindowParams);

		}
	}

	/**
	 * 创建应用用户能操作的悬浮窗，位于屏幕底部
	 * 
	 * @param context
	 */
	public static void createTabWindow(Context context)
	{
		WindowManager windowManager = getWindowManager(context);// 获取WindowManager
		int screenWidth = windowManager.getDefaultDisplay().getWidth();// 设备屏幕宽度
		int screenHeight = windowManager.getDefaultDisplay().getHeight();// 设备屏幕高度
		// As with the small window, a second tab bar is never added while one is showing.
		if (tabWindow == null)
		{
			tabWindow = new FloatWindowTabView(context);// 实例化一个tab悬浮栏View
			if (tabWindowParams == null)
			{
				tabWindowParams = new LayoutParams();// 实例化tab悬浮栏的参数实例
				tabWindowParams.type = LayoutParams.TYPE_PHONE;
				tabWindowParams.format = PixelFormat.RGBA_8888;
				tabWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL // 窗口范围外部的触屏传递给后方窗口
						| LayoutParams.FLAG_NOT_FOCUSABLE // 此Flag使得本窗口不能获得焦点
				;

				tabWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
				tabWindowParams.width = FloatWindowTabView.viewWidth;
				tabWindowParams.height = FloatWindowTabView.viewHeight;

				// Pinned to the left edge with its bottom on the screen bottom. For a
				// 1920-pixel-tall screen and a view height of 150 this gives y=1770.
				tabWindowParams.x = 0;
				tabWindowParams.y = screenHeight - FloatWindowTabView.viewHeight;
			}
			tabWindow.setParams(tabWindowParams);
			windowManager.addView(tabWindow, tabWindowParams);
			// Selection is applied after addView, using whatever currentTab holds at that moment,
			// which is -1 by default.
			tabWindow.setIconSelected(currentTab);
			Log.e("currentTab=", "" + currentTab);
		}
	}

	/**
	 * Fixed class names that currentActivity and getAppFloatActivityName compare against.
	 */
	public static String getShowFloatActivityName()
	{
		return "com.norromex.show.HomeViewFloat";
	}

	public static String getSoundFloatActivityName()
	{
		return "com.norromex.showsound.HomeViewFloat";
	}

	public static String getXuanFloatActivityName()
	{
		return "com.norromex.xuan.HomeViewFloat";
	}

	public static String getBubbleFloatActivityName()
	{
		return "com.norromex.bubble.UI.MainActivityFloat";
	}

	/**
	 * This lookup and the three after it compare case-insensitively and return an empty string for
	 * an unknown key; a null key throws from equalsIgnoreCase.
	 */
	public static String getChsName(String appname)
	{
		if (appname.equalsIgnoreCase("show"))
		{
			return "表情大全";
		}
		else if (appname.equalsIgnoreCase("showsound"))
		{
			return "语音表情";
		}
		else if (appname.equalsIgnoreCase("xuan"))
		{
			return "炫字体";
		}
		else if (appname.equalsIgnoreCase("bubble"))
		{
			return "聊天泡泡";
		}
		return "";
	}

	public static String getPackageName(String appname)
	{
		if (appname.equalsIgnoreCase("show"))
		{
			return "com.norromex.show";
		}
		else if (appname.equalsIgnoreCase("showsound"))
		{
			return "com.norromex.showsound";
		}
		else if (appname.equalsIgnoreCase("xuan"))
		{
			return "com.norromex.xuan";
		}
		else if (appname.equalsIgnoreCase("bubble"))
		{
			return "com.norromex.bubble";
		}
		return "";
	}

	public static String getInstallHint(String appname)
	{
		if (appname.equalsIgnoreCase("show"))
		{
			return "安装表情大全最新版本后，您就可以使用这个功能了。\n安装包大小:7.0M";
		}
		else if (appname.equalsIgnoreCase("showsound"))
		{
			return "安装语音表情最新版本后，您就可以使用这个功能了。";
		}
		else if (appname.equalsIgnoreCase("xuan"))
		{
			return "安装炫字体最新版本后，您就可以使用这个功能了。";
		}
		else if (appname.equalsIgnoreCase("bubble"))
		{
			return "安装聊天泡泡最新版本后，您就可以使用这个功能了。";
		}
		return "";
	}

	/**
	 * Each key gets a fixed redirect address that differs only in its final f parameter, which
	 * carries the key.
	 */
	public static String getInstallURL(String appname)
	{
		if (appname.equalsIgnoreCase("show"))
		{
			return "http://app-redirect.example/service/redirect/query?p=com.norromex.floatwindow&pt=android&f=show";
		}
		else if (appname.equalsIgnoreCase("showsound"))
		{
			return "http://app-redirect.example/service/redirect/query?p=com.norromex.floatwindow&pt=android&f=showsound";
		}
		else if (appname.equalsIgnoreCase("xuan"))
		{
			return "http://app-redirect.example/service/redirect/query?p=com.norromex.floatwindow&pt=android&f=xuan";
		}
		else if (appname.equalsIgnoreCase("bubble"))
		{
			return "http://app-redirect.example/service/redirect/query?p=com.norromex.floatwindow&pt=android&f=bubble";
		}
		return "";
	}

	public static int getInstallImageRes(String appname)
	{
		return 0;
	}

	/**
	 * Unlike getPackageName, this match is case-sensitive, and an unknown key throws
	 * NullPointerException instead of returning an empty string.
	 */
	public static String getPackageNameForApp(String app)
	{
		if (app.compareTo("show") == 0)
		{
			return "com.norromex.show";
		}
		else if (app.compareTo("showsound") == 0)
		{
			return "com.norromex.showsound";
		}
		else if (app.compareTo("xuan") == 0)
		{
			return "com.norromex.xuan";
		}
		else if (app.compareTo("bubble") == 0)
		{
			return "com.norromex.bubble";
		}
		else
		{
			throw new NullPointerException("不支持的Host应用");
		}
	}

	/**
	 * Maps a host package to its float activity class name; any other package throws
	 * NullPointerException.
	 */
	public static String getAppFloatActivityName(String packageName)
	{
		if (packageName.compareTo("com.norromex.show") == 0)
		{
			return getShowFloatActivityName();
		}
		else if (packageName.compareTo("com.norromex.showsound") == 0)
		{
			return getSoundFloatActivityName();
		}
		else if (packageName.compareTo("com.norromex.xuan") == 0)
		{
			return getXuanFloatActivityName();
		}
		else if (packageName.compareTo("com.norromex.bubble") == 0)
		{
			return getBubbleFloatActivityName();
		}
		else
		{
			throw new NullPointerException("不支持的Host应用");
		}
	}

	/**
	 * The indices 0 to 3 follow the same order as the kill broadcasts in killOtherWindowExcept,
	 * which depends on that pairing.
	 */
	public static int getAppIndex(String packageName)
	{
		if (packageName.compareTo("com.norromex.show") == 0)
		{
			return 0;
		}
		else if (packageName.compareTo("com.norromex.showsound") == 0)
		{
			return 1;
		}
		else if (packageName.compareTo("com.norromex.xuan") == 0)
		{
			return 2;
		}
		else if (packageName.compareTo("com.norromex.bubble") == 0)
		{
			return 3;
		}
		else
		{
			throw new NullPointerException("不支持的Host应用");
		}
	}

	/**
	 * Looks only at the top activity of the most recent task and turns its class name back into an
	 * app key; any other activity gives an empty string.
	 */
	public static String currentActivity(Context context)
	{

		String activityname = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getClassName();
		if (activityname != null)
		{
			if (activityname.equalsIgnoreCase(getShowFloatActivityName()))
			{
				return "show";
			}
			else if (activityname.equalsIgnoreCase(getSoundFloatActivityName()))
			{
				return "showsound";
			}
			else if (activityname.equalsIgnoreCase(getXuanFloatActivityName()))
			{
				return "xuan";
			}
			else if (activityname.equalsIgnoreCase(getBubbleFloatActivityName()))
			{
				return "bubble";
			}
		}
		return "";
	}

	/**
	 * Walks the hosts in a fixed priority order, each with its own minimum versionCode, and
	 * returns the first installed one that qualifies, otherwise the caller's own package. For
	 * example, show at versionCode 47 and showsound at 31 yields showsound.
	 */
	public static String getRunServicePackage(Context context)
	{
		String hostPackage;
		// 1.优先启动表情大全
		try
		{
			hostPackage = "com.norromex.show";
			PackageInfo pi = context.getPackageManager().getPackageInfo(hostPackage, 0);
			if (pi.versionCode >= 48)
			{
				return hostPackage;
			}
		}
		catch (NameNotFoundException e)
		{
			// A host that is not installed moves the search on to the next one; only this first
			// lookup logs the exception.
			e.printStackTrace();
		}
		// 2.语音表情
		try
		{
			hostPackage = "com.norromex.showsound";
			PackageInfo pi = context.getPackageManager().getPackageInfo(hostPackage, 0);
			if (pi.versionCode >= 30)
			{
				return hostPackage;
			}
		}
		catch (NameNotFoundException e)
		{
		}
		// 3.炫字体
		try
		{
			hostPackage = "com.norromex.xuan";
			PackageInfo pi = context.getPackageManager().getPackageInfo(hostPackage, 0);
			if (pi.versionCode >= 20)
			{
				return hostPackage;
			}
		}
		catch (NameNotFoundException e)
		{
		}
		// 4.泡泡
		try
		{
			hostPackage = "com.norromex.bubble";
			PackageInfo pi = context.getPackageManager().getPackageInfo(hostPackage, 0);
			if (pi.versionCode >= 10)
			{
				return hostPackage;
			}
		}
		catch (NameNotFoundException e)
		{
		}
		// Fallback when none of the four hosts is installed at a high enough version.
		hostPackage = context.getPackageName();
		return hostPackage;
	}

	
	/**
	 * 尝试提示用户去开启HOST服务，如果不需要提示则返回false
	 */
	public static boolean showFloatNotice(Context context)
	{
		// True only when the dialog was actually shown on this call.
		boolean result = false;
		if (!isNoticeShowed)
		{
			// The flag is set before the checks, so for the rest of the process later calls return
			// false at once, even if this call showed nothing.
			isNoticeShowed = true;
			// 若用户上次点过设置了，就算不需要显示了。
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// This preference is written only when the user presses the go button, so the dialog
			// can come back in a new process until then.
			boolean showed = preferences.getBoolean("float_notice_showed", false);
			if(FloatWindowService.isMiuiInstalled(context) && !showed){
				// 如果能进来这里说明MIUI已被安装，且还未有提示用户去开启。
				{
					final AlertDialog dialog = new AlertDialog.Builder(context).create();
					// Not cancelable, so the button is the only way to close the dialog.
					dialog.setCancelable(false);
					dialog.show();
					Window window = dialog.getWindow();
					window.setContentView(R.layout.alert_float_window_notice);
					// Final copy so the click listener can reach the context.
					final Context _context = context;
					Button goBtn = (Button) window.findViewById(R.id.btn_go_now);
					goBtn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// 不再提醒了
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());
							// commit() writes synchronously, before the settings page is opened.
							preferences.edit().putBoolean("float_notice_showed", true).commit();
							// Opens the details page of the app running this code, not of the host
							// chosen by getRunServicePackage.
							String _hostApp = _context.getApplicationInfo().packageName;
							showInstalledAppDetails(_context, _hostApp); // 显示InstalledAppDetails
							// Toast 提示
							Toast.makeText(_context, _context.getResources().getString(R.string.float_notice_open), Toast.LENGTH_LONG).show();
							dialog.cancel();
						}
					});
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * 打开系统设置中该应用的详情页面。
	 * @param packageName 应用的包名
	 */
	public static void showInstalledAppDetails(Context context, String packageName)
	{
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		// From API 9 the public details action with a package URI is used; before that an explicit
		// settings component is started with the package name in an extra.
		if (apiLevel >= 9)
		{ // above 2.3
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts(SCHEME, packageName, null);
			intent.setData(uri);
		}
		else
		{ // 2.1 and 2.2
			// API 8 reads the package from the extra named pkg; lower levels use the longer key.
			final String appPkgName = (apiLevel == 8 ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
			intent.putExtra(appPkgName, packageName);
		}
		context.startActivity(intent);
	}

	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";

	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";

	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";

	private static final String APP_PKG_NAME_22 = "pkg";

	private static final String SCHEME = "package";

	/**
	 * 根据当前Activity所在的包名返回聊天应用标识
	 * 
	 * @param context
	 * @return 微信为"weixin"，QQ为"qq"，其它为空串
	 */
	public static String currentPackage(Context context)
	{

		String packagename = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getPackageName();
		if (packagename != null && packagename.equalsIgnoreCase("com.tencent.mm"))
		{
			return "weixin";
		}
		else if (packagename != null && packagename.equalsIgnoreCase("com.tencent.mobileqq"))
		{
			return "qq";
		}
		return "";
	}

	/**
	 * 将小悬浮窗从屏幕上移除。
	 * 
	 * @param context
	 *            用于获取WindowManager的Context
	 */
	public static void removeSmallWindow(Context context)
	{
		// Clearing the field after removeView lets createSmallWindow add a new view later;
		// smallWindowParams is kept.
		if (smallWindow != null)
		{
			WindowManager windowManager = getWindowManager(context);
			windowManager.removeView(smallWindow);
			smallWindow = null;
		}
	}

	/**
	 * 将tab悬浮栏从屏幕上移除
	 * 
	 * @param context
	 */
	public static void removeTabWindow(Context context)
	{
		// Same pattern as removeSmallWindow; tabWindowParams is kept for the next createTabWindow.
		if (tabWindow != null)
		{
			WindowManager windowManager = getWindowManager(context);
			windowManager.removeView(tabWindow);
			tabWindow = null;
		}
	}

	/**
	 * 是否有悬浮窗显示在屏幕上。
	 * 
	 * @return 有悬浮窗显示在桌面上返回true，没有的话返回false。
	 */
	public static boolean isWindowShowing()
	{
		return smallWindow != null;
	}

	/**
	 * 是否有悬浮栏显示在屏幕上
	 * 
	 * @return 有悬浮栏显示在桌面上返回true，没有的话返回false。
	 */
	public static boolean isTabWindowShowing()
	{
		return tabWindow != null;
	}

	/**
	 * Cached from the first context passed in and reused for every later add and remove, so views
	 * are removed through the same manager that added them.
	 */
	private static WindowManager mWindowManager;

	/**
	 * 如果WindowManager还未创建，则创建一个新的WindowManager返回。否则返回当前已创建的WindowManager。
	 * 
	 * @param context
	 *            用于获取系统服务的Context
	 * @return WindowManager的实例，用于控制在屏幕上添加或移除悬浮窗。
	 */
	private static WindowManager getWindowManager(Context context)
	{
		if (mWindowManager == null)
		{
			mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}
		return mWindowManager;
	}

	private static ActivityManager mActivityManager;

	private static ActivityManager getActivityManager(Context context)
	{
		if (mActivityManager == null)
		{
			mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		}
		return mActivityManager;
	}

	// 判断一个服务是否运行
	public static boolean isServiceWorked(Context context, String serviceName)
	{
		ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// Only the first 30 running services returned by the system are checked, matched on their
		// exact class name.
		ArrayList<RunningServiceInfo> runningService = (ArrayList<RunningServiceInfo>) myManager.getRunningServices(30);
		for (int i = 0; i < runningService.size(); i++)
		{
			if (runningService.get(i).service.getClassName().toString().equals(serviceName))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 除了自己的悬浮窗外，杀掉其它应用的悬浮窗
	 * @param context
	 */
	public static void killOtherWindowExcept(Context context)
	{
		// Throws NullPointerException if this app's package is not one of the four hosts. For
		// bubble, index 3, the show, showsound and xuan kill broadcasts are sent.
		int index = FloatWindowManager.getAppIndex(context.getApplicationInfo().packageName);
		if (index != 0)
		{
			Intent intent = new Intent(FloatWindowManager.BROADCAST_KILL_WINDOW_SHOW);
			context.sendBroadcast(intent);
		}
		if (index != 1)
		{
			Intent intent = new Intent(
					FloatWindowManager.BROADCAST_KILL_WINDOW_SOUND);
			context.sendBroadcast(intent);
		}
		if (index != 2)
		{
			Intent intent = new Intent(
					FloatWindowManager.BROADCAST_KILL_WINDOW_XUAN);
			context.sendBroadcast(intent);
		}
		if (index != 3)
		{
			Intent intent = new Intent(
					FloatWindowManager.BROADCAST_KILL_WINDOW_BUBBLE);
			context.sendBroadcast(intent);
		}
	}

}
