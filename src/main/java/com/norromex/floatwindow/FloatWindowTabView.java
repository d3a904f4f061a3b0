/*
 * Tab bar window with four icons, each launching the float activity of one app named by a short
 * key, when that app is installed and is not already the current activity. A click first passes
 * through prepareReplaceWindow, which checks installation and broadcasts an install hint when the
 * app is missing. switchTo then builds the launch intent, highlights the tab, and records the
 * package in FloatWindowManager as currentTab and as the last package. The window's layout params
 * come in through setParams.
 */
package com.norromex.floatwindow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 悬浮窗标签栏。
 * 可以处理点击事件
 *
 */
public class FloatWindowTabView extends LinearLayout {
	
	/**
	 * 记录悬浮窗的宽度
	 */
	public static int viewWidth;
	
	/**
	 * 记录悬浮窗的高度
	 */
	public static int viewHeight;
	
	/**
	 * 记录系统状态栏的高度
	 */
	private static int statusBarHeight;
	
	/**
	 * 窗口管理器
	 */
	private WindowManager windowManager;
	
	/**
	 * 悬浮窗的参数
	 */
	private WindowManager.LayoutParams mParams;
	
	private View mRootView;
	
	private Context mContext;

	private ImageView imageView = null;
	
	static int i = 0;


	/**
	 * 标签悬浮窗的构造函数
	 * 
	 * @param context
	 *            必须为应用程序的Context.
	 */
	public FloatWindowTabView(Context context) {
		super(context);
		mContext = context;
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.float_window_tab, this);
		View view = findViewById(R.id.small_window_layout);
		mRootView = view;
		imageView = (ImageView) mRootView.findViewById(R.id.icon);
		// The static sizes come from the declared layout params and are shared by every instance.
		viewWidth = mRootView.getLayoutParams().width;
		viewHeight = mRootView.getLayoutParams().height;

		{
			View t = mRootView.findViewById(R.id.icon);
			t.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// setIconSelected treats icon as position 0, icon2 as 1, icon3 as 2 and icon4
					// as 3.
					switchTo("show");
				}
			});
		}

		{
			View t = mRootView.findViewById(R.id.icon2);
			t.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					switchTo("showsound");
				}
			});
		}

		{
			View t = mRootView.findViewById(R.id.icon3);
			t.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					switchTo("xuan");
				}
			});
		}

		{
			View t = mRootView.findViewById(R.id.icon4);
			t.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					switchTo("bubble");
				}
			});
		}
	}
	
	private void switchTo(String pAppName)
	{
		try {
			// The check resolves the package with getPackageName while the launch uses
			// getPackageNameForApp, so both must map a key to the same package for the check to
			// cover the launch.
			if (prepareReplaceWindow(pAppName)) {
				String pkg = FloatWindowManager.getPackageNameForApp(pAppName);
				PackageManager pm= mContext.getPackageManager();
				Intent intent = pm.getLaunchIntentForPackage(pkg);
				if (intent != null)
				{
					intent.setComponent(new ComponentName(pkg, FloatWindowManager.getAppFloatActivityName(pkg)));
					intent.putExtra("float_src", FloatWindowManager.gSource);
					// NEW_TASK lets mContext start the activity even when it is not an activity
					// context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					// The tab and last package are updated only after startActivity returns, so a
					// failed start keeps the old selection and ends in the install hint.
					FloatWindowManager.currentTab = FloatWindowManager.getAppIndex(pkg);
					setIconSelected(FloatWindowManager.currentTab);
					FloatWindowManager.saveLastPackage(pkg);
				}
			}
		} catch (Throwable e)
		{
			// Any failure, including a missing float activity, is reported as an install hint for
			// the app key.
			showInstallHint(pAppName);
		}
	}
	
	public void setIconSelected(int pPos)
	{
		{
			View t = mRootView.findViewById(R.id.icon);
			View t2 = mRootView.findViewById(R.id.icon2);
			View t3 = mRootView.findViewById(R.id.icon3);
			View t4 = mRootView.findViewById(R.id.icon4);
			t.setSelected(pPos == 0);
			t2.setSelected(pPos == 1);
			t3.setSelected(pPos == 2);
			t4.setSelected(pPos == 3);
		}
	}
	
	public boolean prepareReplaceWindow(String pAppName)
	{
		boolean hasChanceToReplace = false;
		// A key equal to the current activity, compared case-insensitively, leaves things
		// unchanged and returns false, while a null activity counts as different.
		if (FloatWindowManager.currentActivity(mContext) == null || !FloatWindowManager.currentActivity(mContext).equalsIgnoreCase(pAppName))
		{
			PackageManager pm = mContext.getPackageManager();
			String pkg = FloatWindowManager.getPackageName(pAppName);
			Intent intent = pm.getLaunchIntentForPackage(pkg);
			if (intent == null)
			{
				showInstallHint(pAppName);
			} else {
				hasChanceToReplace = true;
			}
		}
		return hasChanceToReplace;
	}
	
	/**
	 * Sends the app key in the app_name extra with BROADCAST_SHOW_WINDOW_INSTALL, and receivers
	 * registered for that action show the hint.
	 */
	public void showInstallHint(String pAppName)
	{
		try {
			Intent intent = new Intent(FloatWindowManager.BROADCAST_SHOW_WINDOW_INSTALL);
			intent.putExtra("app_name", pAppName);
			mContext.sendBroadcast(intent);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	

	/**
	 * 保存悬浮窗的参数。
	 * 
	 * @param params
	 *            悬浮窗的参数
	 */
	public void setParams(WindowManager.LayoutParams params) {
		mParams = params;
	}


}
