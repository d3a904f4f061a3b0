/*
 * Runs the launcher screen. onCreate reads how it was started, adds the tab list, shows the splash
 * and starts background downloads. TabFragment calls onTabSwitched, which creates each page once
 * and shows it through showPage; mShownFragment then decides where onClickSend takes the current
 * GIF. Ad spots travel as "update_ui" notifications, which reach the screen only between onResume
 * and onPause.
 */
package com.norromex.show;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.Toast;

import com.norromex.download.ActionData;
import com.norromex.download.DownloadService;
import com.norromex.floatwindow.FloatWindowManager;
import com.norromex.floatwindow.FloatWindowService;
import com.norromex.show.dal.AdCategory;
import com.norromex.show.dal.GifCategory;
import com.norromex.show.dal.GifInfo;
import com.norromex.show.dal.GifManager;
import com.norromex.show.search.HotManager;
import com.norromex.show.sticker.AddTextManager;
import com.norromex.show.sticker.MakeFragment;
import com.norromex.show.umeng.adapter.AdCategoryAdapter;
import com.pelmetro.custom.splash.SplashManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The launcher screen: the tab list, and per tab the emoticon grid and player or the category
 * manager. It sends the chosen GIF where it was asked for: back to an app's pick request, back to
 * WeChat's request, or to WeChat.
 */
public class HomeView extends HomeViewBase {
	/**
	 * The most recently created screen, set in onCreate.
	 */
	public static HomeView mCurView = null;
	public Bundle bundle = null;
	/**
	 * True when the starting Intent had an "output" Uri; onClickSend writes the GIF there and
	 * finishes.
	 */
	public boolean mFromApp = false;
	public boolean mFromWeibo = false;
	public boolean mFromWeixin = false;
	/**
	 * Set from the Intent's float_src extra, "qq" or "weixin".
	 */
	public boolean mFromFloatQQ = false;
	public boolean mFromFloatWeixin = false;

	private EmotionFragment mEmotionFragment = null;
	private DownloadFragment mDownloadFragment = null;
	private ListFragment mAdFragment = null;
	private MakeFragment mMakeFragment = null;
	private SearchFragment mSearchFragment = null;
	/**
	 * The page now in the content area; showPage is the only place here that sets it.
	 */
	private Fragment mShownFragment = null;

	// "update_ui": an ad's spot asked for by a page
	private final Observer mUpdateUi = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			Map<?, ?> userInfo = (Map<?, ?>) data;
			// Notifications without an AdCategory under "showYwqcSpot" are ignored; spotFrom names
			// where the spot was asked for.
			if (userInfo.get("showYwqcSpot") instanceof AdCategory)
				SpotDialog.ywqcSpot(HomeView.this, (AdCategory) userInfo.get("showYwqcSpot"), (String) userInfo.get("spotFrom"));
		}
	};

	// the floating tab bar's sibling app that is not installed: its hint and link
	private final BroadcastReceiver mInstallHint = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String app = intent.getStringExtra("app_name");
			new AlertDialog.Builder(HomeView.this).setTitle(FloatWindowManager.getChsName(app))
					.setMessage(FloatWindowManager.getInstallHint(app))
					.setPositiveButton("安装", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Opens the app's install URL with ACTION_VIEW; the cancel button only
							// closes the dialog.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FloatWindowManager.getInstallURL(app))));
						}
					}).setNegativeButton("取消", null).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCurView = this;
		setContentView(R.layout.homeview_layout);

		bundle = getIntent().getExtras();
		// mFromApp and the float flags come from the launching Intent's extras, and WeixinManager
		// decides mFromWeixin from the same bundle.
		mFromApp = bundle != null && bundle.containsKey("output");
		mFromWeixin = WeixinManager.isWeixinRequest(bundle);
		String floatSrc = getIntent().getStringExtra("float_src");
		mFromFloatQQ = "qq".equals(floatSrc);
		mFromFloatWeixin = "weixin".equals(floatSrc);

		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSearchFragment == null)
					mSearchFragment = new SearchFragment();
				showPage(mSearchFragment);
			}
		});
		mTabFragment = new TabFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.tab_container, mTabFragment).commit();

		SplashManager.getInstance().init(this, "show");
		SplashManager.getInstance().showSplash();

		// Each online file is fetched by its own DownloadService start, carrying an ActionData
		// with the action code and URL.
		startDownload(2, DownloadService.SERVER_URL + "online/android/data.json");
		startDownload(3, DownloadService.SERVER_URL + "online/android/hotgifs/index.json");
		AddTextManager.sharedManager().updateCategories();
		HotManager.sharedManager().updateCategories();

		FloatWindowService.updateFloatWindow(this);
		FloatWindowManager.showFloatNotice(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so a spot shows only while the screen is in
		// front. Each unregisterReceiver also has a matching registration.
		NotificationCenter.defaultCenter().addObserver("update_ui", mUpdateUi);
		registerReceiver(mInstallHint, new IntentFilter(FloatWindowManager.BROADCAST_SHOW_WINDOW_INSTALL));
	}

	@Override
	protected void onPause() {
		super.onPause();
		NotificationCenter.defaultCenter().removeObserver("update_ui", mUpdateUi);
		unregisterReceiver(mInstallHint);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// the splash data fetched by now brings its images for the next start
		SplashManager.getInstance().refreshAndPreload();
	}

	private void startDownload(int action, String url) {
		// Only mAction and mDownloadUrl are set, and the service receives the object under the
		// "action" extra.
		ActionData data = new ActionData();
		data.mAction = action;
		data.mDownloadUrl = url;
		startService(new Intent(this, DownloadService.class).putExtra("action", data));
	}

	/** TabFragmentBase's observer: shows the page of the tab. */
	public void onTabSwitched(String tag, GifCategory cate) {
		Fragment page;
		// The fixed tabs are checked first. Any other tag shows the emoticon page only when it has
		// a category; otherwise nothing changes.
		if (TabFragmentBase.TAG_MORE.equals(tag)) {
			if (mDownloadFragment == null)
				mDownloadFragment = new DownloadFragment();
			page = mDownloadFragment;
		} else if (TabFragmentBase.TAG_AD.equals(tag)) {
			if (mAdFragment == null) {
				mAdFragment = new ListFragment();
				mAdFragment.setListAdapter(new AdCategoryAdapter(this));
			}
			((AdCategoryAdapter) mAdFragment.getListAdapter()).setDataList(GifManager.getInstance().getTabAds());
			page = mAdFragment;
		} else if (TabFragmentBase.TAG_STICKER.equals(tag)) {
			// A reused maker page refreshes its buttons; a new one is shown as made.
			if (mMakeFragment == null)
				mMakeFragment = new MakeFragment();
			else
				mMakeFragment.refreshBtns();
			page = mMakeFragment;
		} else if (cate != null) {
			if (mEmotionFragment == null)
				mEmotionFragment = new EmotionFragment();
			page = mEmotionFragment;
		} else {
			return;
		}
		showPage(page);
		// switchEmotion and startPlay run after showPage so the fragment is already attached.
		if (page == mEmotionFragment) {
			mEmotionFragment.switchEmotion(cate);
			mEmotionFragment.startPlay();
		}
	}

	private void showPage(Fragment page) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Hides the previous page instead of removing it, so each page keeps its state and is
		// added only once.
		if (mShownFragment != null && mShownFragment != page)
			ft.hide(mShownFragment);
		if (page.isAdded())
			ft.show(page);
		else
			ft.add(R.id.content_container, page);
		ft.commit();
		// Runs the transaction now, so callers can use the page right after this returns.
		getSupportFragmentManager().executePendingTransactions();
		mShownFragment = page;
	}

	/** The transaction of WeChat's request that started this screen. */
	public String getTransaction() {
		return WeixinManager.transactionOf(bundle);
	}

	public void onClickSend() {
		GifInfo info = null;
		// Only the emoticon and search pages have a current GIF; on other pages nothing is sent.
		if (mShownFragment instanceof EmotionFragmentBase)
			info = ((EmotionFragmentBase) mShownFragment).getCurrentGif(true);
		else if (mShownFragment instanceof SearchFragmentBase)
			info = ((SearchFragmentBase) mShownFragment).getCurrentGif(true);
		if (info == null)
			return;
		// An app's pick request wins over WeChat's, and both end the screen after answering.
		if (mFromApp) {
			try {
				OutputStream out = getContentResolver().openOutputStream((Uri) bundle.get("output"));
				out.write(info.gif);
				out.close();
				// Any exception while opening or writing reports RESULT_CANCELED, and the screen
				// finishes either way.
				setResult(RESULT_OK);
			} catch (Exception e) {
				setResult(RESULT_CANCELED);
			}
			finish();
		} else if (mFromWeixin) {
			WeixinManager.sharedManager().answerGif(info, getTransaction());
			finish();
		} else if (WeixinManager.sharedManager().isWeixinInstalled()) {
			WeixinManager.sharedManager().sendGif(info);
		} else {
			Toast.makeText(this, "您还没有安装微信哦~", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends what the maker made, by the channel that MakeFragment passed: back to WeChat's request
	 * (1) or to an app's output file (3) with their transaction, else to WeChat.
	 */
	public static void sendGif(Activity activity, GifInfo info, int channel, String transaction) {
		// Answering needs a non-empty transaction: channel 3 with "" falls through to a plain
		// WeChat send.
		boolean answer = transaction != null && transaction.length() > 0;
		if (channel == 3 && answer) {
			try {
				// For channel 3 the transaction is the path of the output file, written with its
				// parent folders.
				FileHelper.writeBytes(transaction, info.gif);
				activity.setResult(RESULT_OK);
			} catch (IOException e) {
				activity.setResult(RESULT_CANCELED);
			}
			activity.finish();
		} else if (channel == 1 && answer) {
			WeixinManager.sharedManager().answerGif(info, transaction);
			activity.finish();
		} else if (WeixinManager.sharedManager().isWeixinInstalled()) {
			WeixinManager.sharedManager().sendGif(info);
		} else {
			Toast.makeText(activity, "您还没有安装微信哦~", Toast.LENGTH_SHORT).show();
		}
	}

	/** A spot ad when a category download starts. */
	public void showSpotAds() {
		// Without a tab ad there is no spot. Otherwise the ad goes through the same "update_ui"
		// notification that mUpdateUi handles.
		AdCategory ad = GifManager.getInstance().getRandomTabAd();
		if (ad == null)
			return;
		HashMap<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("showYwqcSpot", ad);
		userInfo.put("spotFrom", "下载");
		NotificationCenter.defaultCenter().postNotification("update_ui", userInfo);
	}
}
