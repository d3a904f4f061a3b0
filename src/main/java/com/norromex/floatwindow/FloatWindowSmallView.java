/*
 * Draggable small floating icon: touch moves its window through WindowManager, and a tap opens the
 * float screen of the last used app. The icon switches to a marked image whenever a fetched flag
 * number stored in shared preferences exceeds the last one the user has seen. The constructor
 * picks the image from the stored values, then starts an asynchronous fetch that may update the
 * stored value and the image of the window held in FloatWindowManager.smallWindow. A tap clears
 * the mark, removes this window, shows the tab bar and launches the target activity, falling back
 * to this app's own package when that launch fails. setParams must receive the window's layout
 * params before any drag, since moves write into them.
 */
package com.norromex.floatwindow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 悬浮窗小图标。
 * 可以处理拖动和点击事件
 *
 */
public class FloatWindowSmallView extends LinearLayout {
	
	/**
	 * 记录小悬浮窗的宽度
	 */
	public static int viewWidth;
	
	/**
	 * 记录小悬浮窗的高度
	 */
	public static int viewHeight;
	
	/**
	 * 记录系统状态栏的高度
	 */
	private static int statusBarHeight;
	
	/**
	 * 用于更新小悬浮窗的位置
	 */
	private WindowManager windowManager;
	
	/**
	 * 小悬浮窗的参数
	 */
	private WindowManager.LayoutParams mParams;

	/**
	 * 记录当前手指位置在屏幕上的横坐标值
	 */
	private float xInScreen;

	/**
	 * 记录当前手指位置在屏幕上的纵坐标值
	 */
	private float yInScreen;
	
	/**
	 * 记录手指按下时在屏幕上的横坐标的值
	 */
	private float xDownInScreen;
	
	/**
	 * 记录手指按下时在屏幕上的纵坐标的值
	 */
	private float yDownInScreen;

	/**
	 * 记录手指按下时在小悬浮窗的View上的横坐标的值
	 */
	private float xInView;

	/**
	 * 记录手指按下时在小悬浮窗的View上的纵坐标的值
	 */
	private float yInView;
	
	/**
	 * Null when the inflated layout has no icon view, in which case setImage does nothing.
	 */
	private ImageView imageView = null;
	
	static int i = 0;


	/**
	 * 小悬浮窗的构造函数
	 * 
	 * @param context
	 *            必须为应用程序的Context.
	 */
	public FloatWindowSmallView(Context context) {
		super(context);
		
		mHanderl = new Handler();
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.float_window_small, this);
		View view = findViewById(R.id.small_window_layout);
		imageView = (ImageView) view.findViewById(R.id.icon);
		// These are layout param values, so they hold the declared size or a negative constant
		// such as MATCH_PARENT or WRAP_CONTENT, not a measured size, and the static fields are
		// shared by every instance.
		viewWidth = view.getLayoutParams().width;
		viewHeight = view.getLayoutParams().height;
		if (imageView != null)
		{
			// Shows the marked image straight away from the stored flags and sets needCleanFlag,
			// so the first tap records the flag as seen.
			int smallFlag = getSmallWindowFlag(getContext());
			if (smallFlag > 0)
			{
				setImage(R.drawable.floaticon2);
				needCleanFlag = true;
			} else {
				setImage(R.drawable.floaticon);
			}
		}
		// The fetch finishes later on the main thread, and its result updates the window held in
		// FloatWindowManager.smallWindow, which need not be this instance.
		updateSmallWindowFlag(context);
	}
	
	public void updateSmallWindowFlag(final Context context)
	{
		// doInBackground runs off the main thread and returns an empty string on any network or
		// read failure, which onPostExecute then ignores.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				try {
					URL url = new URL("http://config.example/online/banner/float.json");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(5000);
					conn.setRequestMethod("GET");
					InputStream inStream = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));     
				     StringBuffer sb = new StringBuffer("");    
				     String line = "";   
				     while ((line = reader.readLine()) != null) {     
				        // Each line is rejoined with a newline because readLine strips it.
				        sb.append(line).append("\n");     
				     } 
				     reader.close();
				     conn.disconnect();
					result = sb.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
			@Override
			protected void onPostExecute(String result)
			{
				if (result != null && result.length() > 0)
				{
					try {
						String packageName = context.getApplicationInfo().packageName;
						if (packageName != null)
						{
							JSONObject jsonItems = new JSONObject(result);
							// Expects a JSON object holding a key made of this app's package name
							// plus .floatflag, with a value that parses as an integer. A missing
							// key or a non-number throws, and the catch below then skips both the
							// store and the image update.
							String jsonRet = jsonItems.getString(packageName + ".floatflag");
							if (jsonRet != null)
							{
								int latestFlag = Integer.parseInt(jsonRet);
								PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
									.edit()
									.putInt("latest_smallwindow_flag", latestFlag)
									.commit();
							}
						}
						// The image is refreshed only while a small window exists; otherwise the
						// next window reads the stored value in its constructor.
						if (FloatWindowManager.smallWindow != null)
						{
							boolean smallFlag = (getSmallWindowFlag(context) > 0);
							if (smallFlag)
							{
								FloatWindowManager.smallWindow.needCleanFlag = true;
								FloatWindowManager.smallWindow.setImage(R.drawable.floaticon2);
							} else {
								FloatWindowManager.smallWindow.setImage(R.drawable.floaticon);
							}
						}
					} catch (Throwable e)
					{
					}
				}
			}
		};
		
		task.execute();
	}
	
	/**
	 * Returns 1 when the fetched number is newer than the last seen one, else 0. Example: latest 3
	 * and last 2 give 1, and after clearSmallWindowFlag both are 3, which gives 0. With nothing
	 * stored, both default to 0.
	 */
	public static int getSmallWindowFlag(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		int latestFlag = sharedPreferences.getInt("latest_smallwindow_flag", 0);
		int lastFlag = sharedPreferences.getInt("last_smallwindow_flag", 0);
		return ((latestFlag > lastFlag)?1:0);
	}

	/**
	 * Marks the current fetched flag as seen by copying latest into last. It writes only when the
	 * two differ, and it copies any difference, including a latest value that is lower.
	 */
	public static void clearSmallWindowFlag(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		int latestFlag = sharedPreferences.getInt("latest_smallwindow_flag", 0);
		int lastFlag = sharedPreferences.getInt("last_smallwindow_flag", 0);
		if (latestFlag != lastFlag)
		{
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
				.edit()
				.putInt("last_smallwindow_flag", sharedPreferences.getInt("latest_smallwindow_flag", 0))
				.commit();
		}

	}
	
	public void setImage(int resid)
	{
		if (imageView != null)
		{
			imageView.setImageResource(resid);
		}
	}

	/**
	 * Always returns true, so this view keeps receiving the whole gesture after ACTION_DOWN.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 手指按下时记录必要数据,纵坐标的值都需要减去状态栏高度
			xInView = event.getX();
			yInView = event.getY();
			xDownInScreen = event.getRawX();
			yDownInScreen = event.getRawY() - getStatusBarHeight();
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight();
			break;
		case MotionEvent.ACTION_MOVE:
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight();
			// 手指移动的时候更新小悬浮窗的位置
			updateViewPosition();
			break;
		case MotionEvent.ACTION_UP:
			// 如果手指离开屏幕时，xDownInScreen和xInScreen相差很小，且yDownInScreen和yInScreen相差很小，则视为触发了单击事件。
			FloatWindowManager.saveViewPosition((int) (xInScreen - xInView), (int) (yInScreen - yInView));
			// Example: down at (100, 200) and up at (105, 206) stays under 9.1 pixels on both axes
			// and counts as a tap, while up at (100, 215) is a drag.
			if (Math.abs(xDownInScreen - xInScreen) < 9.1
					&& Math.abs(yDownInScreen - yInScreen) < 9.1) {
				try {
					PackageManager pm = getContext().getPackageManager();
					String pkg = null;
					// The last package is dropped when it has no launch intent, and this app's own
					// package is used instead.
					pkg = FloatWindowManager.loadLastPackage();
					if (pkg != null && pm.getLaunchIntentForPackage(pkg) == null)
					{
						pkg = null;
					}
					if (pkg == null)
					{
						pkg = getContext().getApplicationInfo().packageName;
					}
					if (pkg != null)
					{
						if (needCleanFlag) {
							clearSmallWindowFlag(getContext());
						}
						FloatWindowManager.removeSmallWindow(getContext());
						boolean succ = false;
						// currentTab is recomputed on each pass, so the tab bar highlights the
						// package actually being tried.
						while (!succ)
						{
							FloatWindowManager.currentTab = FloatWindowManager.getAppIndex(pkg);
							FloatWindowManager.createTabWindow(getContext());
							String src = FloatWindowManager.currentPackage(getContext());
							// only a failed start of the app's float screen goes round again, with this app
							succ = true;
							// An empty currentPackage skips storing the source and the launch, but
							// the tab bar has still been created.
							if (src.length() > 0)
							{
								// The foreground package is kept in preferences under invoke_from
								// and in gSource, and it is passed to the target as float_src so
								// updateFloatWindow can restore it.
								PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
									.edit()
									.putString("invoke_from", src)
									.commit();
								FloatWindowManager.gSource = src;

								Intent intent = pm.getLaunchIntentForPackage(pkg);
								if (intent != null)
								{
									// Only the component of the launch intent is replaced,
									// pointing it at the float activity named by
									// getAppFloatActivityName.
									intent.setComponent(new ComponentName(pkg, FloatWindowManager.getAppFloatActivityName(pkg)));
									intent.putExtra("float_src", FloatWindowManager.gSource);
									try {
										getContext().startActivity(intent);
									} catch (Throwable e)
									{
										succ = false;
										pkg = getContext().getApplicationInfo().packageName;
										FloatWindowManager.saveLastPackage(pkg);
									}
								}
							}
						}
					}
				} catch (Throwable e)
				{
					// Any other failure is shown to the user as a long toast carrying the
					// exception message.
					Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			break;
		default:
			break;
		}
		return true;
	}
	
	private Handler mHanderl = null;
	/**
	 * Set when the marked image is shown, so that a tap copies the latest flag into the seen value
	 * and later windows show the plain icon.
	 */
	boolean needCleanFlag = false;
	

	/**
	 * 将小悬浮窗的参数传入，用于更新小悬浮窗的位置。
	 * 
	 * @param params
	 *            小悬浮窗的参数
	 */
	public void setParams(WindowManager.LayoutParams params) {
		mParams = params;
	}


	/**
	 * 更新小悬浮窗在屏幕中的位置。
	 */
	private void updateViewPosition() {
		// Places the window so the touched point stays under the finger. Any failure, for example
		// mParams not yet set, is ignored and the window stays where it was.
		try {
			mParams.x = (int) (xInScreen - xInView);
			mParams.y = (int) (yInScreen - yInView);
			windowManager.updateViewLayout(this, mParams);
		} catch (Exception e) {}
	}

	/**
	 * 用于获取状态栏的高度。
	 * 
	 * @return 返回状态栏高度的像素值。
	 */
	private int getStatusBarHeight() {
		// Zero doubles as not yet looked up, so a found height is cached in the static field. The
		// lookup is retried on every call while it keeps failing, and until then the heights are
		// not adjusted.
		if (statusBarHeight == 0) {
			try {
				// Reads the platform's internal status_bar_height dimension id by reflection and
				// resolves it to pixels with this view's resources.
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = (Integer) field.get(o);
				statusBarHeight = getResources().getDimensionPixelSize(x);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

}
