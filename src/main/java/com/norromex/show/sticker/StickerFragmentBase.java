/*
 * Shared logic for a fragment that lists self-made GIF stickers kept under the app path in
 * pkgs/stickers/Gifs, with matching thumbnails in Thumbs. All drawing is left to subclasses
 * through the abstract hooks. onStickerChanged rescans the folder and sorts items newest first by
 * the number in each file name. It then puts an add item at the front and a delete item at the
 * end, and selects the first real sticker through onCurFileChanged, which loads its GIF and
 * thumbnail bytes into the mCur fields. makeSticker either opens StickerCameraActivity with a
 * fresh path or offers to download the maker package, and download broadcasts arrive only between
 * onResume and onPause.
 */
package com.norromex.show.sticker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.norromex.download.ActionData;
import com.norromex.download.DownloadService;
import com.norromex.libgif.NativeDecoder;
import com.norromex.show.DownloadFragment;
import com.norromex.show.HomeViewBase;
import com.norromex.show.HomeViewFromWeixin;
import com.norromex.show.UIApplication;
import com.norromex.show.Util;
import com.norromex.show.dal.GifCategory;
import com.norromex.show.dal.GifInfo;
import com.norromex.show.dal.StickerTemplateManager;
import com.norromex.show.dal.TipsManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

// 自制表情列表抽象视图
public abstract class StickerFragmentBase extends Fragment {
	
	public static StickerFragmentBase curFragment=null;

	// 列表元素类型
	enum _StickerListItemType {
		GIF, ACTION_ADD, ACTION_DEL // 普通表情 添加 删除
	}

	// 列表元素
	public class _StickerListItem {
		String gifPath; // 表情文件
		/**
		 * Sort key parsed from the digits between the stickers prefix and the extension; it stays
		 * 0 when they are not a number and is never set for the add and delete items.
		 */
		long order;
		_StickerListItemType type;
	}
	
	protected GifCategory mCategory = null;

	/**
	 * In normal mode index 0 is the add item and the last element is the delete item, so real
	 * stickers occupy indexes 1 to size-2; when no sticker is found the list is left empty.
	 */
	protected LinkedList<_StickerListItem> mItems = new LinkedList<_StickerListItem>();
	protected boolean mDeleteMode = false; // 删除模式

	protected Button mMakeBtn = null;
	
	/**
	 * Selected sticker state, written by onCurFileChanged and read by getCurrentGif; every path
	 * that clears the selection sets all three to null together.
	 */
	public String mCurFile=null;
	public byte[] mCurFileByte=null;
	public byte[] mCurFileThumb=null;

	// 创建表情和缩略图目录
	public StickerFragmentBase() {
		String gifDir = UIApplication.mAppPath + "pkgs/stickers/Gifs/";
		String thumbDir = UIApplication.mAppPath + "pkgs/stickers/Thumbs/";
		File file1 = new File(gifDir);
		file1.mkdirs();
		File file2 = new File(thumbDir);
		file2.mkdirs();
	}

	private void beginDownload() {
		// The static flag stops a second confirm from starting another download, and it is set
		// before onStickerChanged so the refresh shows the welcome view with the make button
		// disabled.
		if (DownloadService.mIsDownloadingStickerApp == false) {
			DownloadService.mIsDownloadingStickerApp = true;
			onStickerChanged();

			Activity activity = getActivity();

			Intent down = new Intent(activity, DownloadService.class);
			ActionData newAction = new ActionData();
			newAction.mAction = 6;
			newAction.mDownloadUrl = UIApplication.mStickerAppURL;
			newAction.mItemName = "stickers";
			down.putExtra("action", newAction);

			activity.startService(down);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Activity activity = getActivity();

		// 注册下载广播
		if (null != activity) {
			IntentFilter intent = new IntentFilter();
			intent.addAction("com.norromex.show.download-finished");
			activity.registerReceiver(receiver, intent);
		}

		// Rescans on every visible resume so stickers made, or a download that finished, while
		// paused show up.
		if (isVisible())
			onStickerChanged(); // 状态变化处理
	}

	@Override
	public void onPause() {
		super.onPause();

		Activity activity = getActivity();
		if (null != activity) {
			activity.unregisterReceiver(receiver);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Extras are read without a null check; engName is defaulted to empty so the compareTo
			// below never meets null.
			int action = intent.getExtras().getInt("action");
			String engName = intent.getExtras().getString("engName");
			if (null == engName) {
				engName = "";
			}
			int percent = intent.getExtras().getInt("percent");

			switch (action) {
			case 4: {
				// Only progress for the stickers item is shown; other items' broadcasts fall
				// through.
				if (engName.compareTo("stickers") == 0)
					showDownloadingProgress(percent);
				break;
			}
				
			case 6: {
				
				Activity activity = getActivity();
				// makeSticker builds dialogs and starts activities from getActivity(), so it runs
				// only while attached.
				if(null != activity)
					makeSticker();
				break;
			}
			default:
				break;
			}
		}
	};

	// 制作按钮事件
	public void makeSticker() {
		// Every branch sets pkgStatus, so the final statistic records which of the three paths
		// ran: downloaded, download offered, or unsupported CPU.
		String pkgStatus;
		if (StickerTemplateManager.sharedManager().hasDownloaded() == true) { // 已下载
			// The thumbnail path swaps Gifs for Thumbs in the full path, the same rule delSticker
			// and onCurFileChanged use to find a sticker's thumbnail.
			String gifPath = generateGifPath();
			 // The last init argument is true only when hosted by HomeViewFromWeixin, which is
			 // told first through setPendingActivity.
			 if (getActivity() instanceof HomeViewFromWeixin) {
				 ((HomeViewFromWeixin)getActivity()).setPendingActivity();
				 StickerCameraActivity.init(getActivity(),gifPath,gifPath.replace("Gifs", "Thumbs"),true);
			 }
			 else
			 {
				StickerCameraActivity.init(getActivity(), gifPath, gifPath.replace("Gifs", "Thumbs"),false);
			 }
			 pkgStatus="已下载";
		}
		else {
			// The download is offered only when isArmV7 returns 1; any other value shows the
			// unsupported message instead.
			if( 1==NativeDecoder.isArmV7() )
			{
				new AlertDialog.Builder(getActivity())
				.setInverseBackgroundForced(true).setTitle("需要下载表情制作包哦~")
				.setMessage("约4.6M字节，建议在wifi环境下载，继续吗？")
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The download starts only on confirm; cancel closes the dialog
								// and does nothing else.
								beginDownload();
								
								Map<String, String> dic=new HashMap<String, String>();
								Util.Statistic(getActivity(), "制作-制作按钮-下载开始", dic, 0);
							}
						}).create().show();
				
				// Logged as soon as the dialog is shown, before the user answers.
				Map<String, String> dic=new HashMap<String, String>();
				Util.Statistic(getActivity(), "制作-制作按钮-下载对话框", dic, 0);
				
				pkgStatus="未下载";
			}
			else
			{
				new AlertDialog.Builder(getActivity())
				.setInverseBackgroundForced(true).setTitle("您的手机不支持表情制作功能~_~")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create().show();
				pkgStatus="不支持(非ARMv7)";
			}
		}
		
		Map<String, String> dic=new HashMap<String, String>();
		dic.put("status", pkgStatus);
		Util.Statistic(getActivity(), "制作-制作按钮", dic, 0);
	}

	// 删除表情文件
	protected void delSticker(_StickerListItem item) {

		// Both the GIF and its thumbnail are removed before the item leaves the list and the
		// subclass redraws.
		File file1 = new File(item.gifPath);
		file1.delete();
		File file2 = new File(item.gifPath.replace("Gifs", "Thumbs"));
		file2.delete();

		mItems.remove(item);
		refreshStickersList();
		// 将相应的gif从历史记录中移除
		int todel = DownloadFragment.mLatest.size();
		// remove returns true while a copy remains, so the empty loop strips every duplicate of
		// the path.
		while (DownloadFragment.mLatest.remove(item.gifPath))
			;
		if (DownloadFragment.mLatest.size() == 0 && todel != 0) {
			Activity activity = getActivity();
			if (activity instanceof HomeViewBase) {
				HomeViewBase ac = (HomeViewBase) (activity);
				ac.refreshTabs();
			}
		}

		// Size 2 means only the add and delete items are left, so a full rescan switches to the
		// welcome view.
		if (mItems.size() <= 2) { // 大小只有2时，只剩1个添加+1个删除
			onStickerChanged();
		} else {
			// 如果删除的是当前的，变成第一个
			if (mCurFile != null && item.gifPath.compareTo(mCurFile) == 0) {
				onCurFileChanged(mItems.get(1).gifPath); // 0是增加表情
			}
		}
	}

	// 产生制作的GIF路径
	protected String generateGifPath() { // 按照时间优先级产生不重名的
		// Names start from the current time in seconds and count up until a free name is found;
		// e.g. at second 100 with stickers100.gif present, stickers101.gif is returned. The digits
		// are also the sort key in onStickerChanged.
		String gifDir = UIApplication.mAppPath + "pkgs/stickers/Gifs/";
		Long tsLong = System.currentTimeMillis() / 1000;
		while (true) {
			String gifName = "stickers" + tsLong.toString() + ".gif";
			File file = new File(gifDir + gifName);
			if (!file.exists()) {
				return file.getAbsolutePath();
			}
			tsLong++;
		}
	}

	// 状态刷新
	public void onStickerChanged() {
		Activity activity=getActivity();
		// Does nothing while detached, since the refresh needs the activity for statistics and the
		// subclass views.
		if (null == activity)
			return;

		// 刷新之前，退出删除模式
		mDeleteMode = false;
		// Cleared first so a rescan never duplicates items, including the add and delete items.
		mItems.clear();

		// 表情列表
		String gifDir = UIApplication.mAppPath + "pkgs/stickers/Gifs/";
		File file = new File(gifDir);
		File[] files = file.listFiles();
		int perfixLen = new String("stickers").length();
		// The prefix position is found once from the first match and reused; all files share one
		// folder, so the file name starts at the same index in every path. E.g.
		// .../Gifs/stickers123.gif gives order 123, and a name that fails to parse is still listed
		// with order 0.
		int perfixPos = -1;
		if (files != null) {
			for (File f : files) {
				if (! f.getName().startsWith("stickers") || ! f.getName().endsWith(".gif")) {
					continue;
				}
				_StickerListItem item = new _StickerListItem();
				item.gifPath = f.getAbsolutePath();
				item.type = _StickerListItemType.GIF;
				
				try {
					String ts;
					if (perfixPos<0) {
						perfixPos = item.gifPath.lastIndexOf("stickers");
					}
					ts = item.gifPath.substring(perfixPos+perfixLen, item.gifPath.lastIndexOf('.'));
					item.order = Long.parseLong(ts);
				} catch (Throwable t) {
				}
				mItems.add(item);
			}
		}
		class MyComparator implements Comparator<_StickerListItem> {
			@Override
			public int compare(_StickerListItem s1, _StickerListItem s2) {
				// Reversed comparison sorts by descending order, newest first; names that failed
				// to parse (order 0) sink below all positive timestamps.
				return  s1.order < s2.order ? 1: (s1.order == s2.order ? 0: -1);
			}
		}
		Collections.sort(mItems, new MyComparator());

		// While a download runs the welcome view is shown even if stickers exist, with the make
		// button disabled; the progress view is hidden only when no download runs.
		if (mItems.size() == 0 || DownloadService.mIsDownloadingStickerApp) { // 空列表，或正在下载
			if (null != mMakeBtn)	mMakeBtn.setEnabled( ! DownloadService.mIsDownloadingStickerApp);
			
			if (! DownloadService.mIsDownloadingStickerApp)
				hideDownloadingProgress();

			onCurFileChanged(null);
			switchToWelcome();
		} else {
			// 列表放入每个表情和2个功能项
			
			switchToNormal();

			// Adding the action items after sorting keeps them at the two ends, so index 1 is
			// always the newest sticker here.
			_StickerListItem itemadd = new _StickerListItem();
			itemadd.type = _StickerListItemType.ACTION_ADD;
			mItems.add(0, itemadd);
			_StickerListItem itemdel = new _StickerListItem();
			itemdel.type = _StickerListItemType.ACTION_DEL;
			mItems.add(itemdel);
			onCurFileChanged(mItems.get(1).gifPath);

			refreshStickersList();
		}
	}

	// 表情切换，读入表情及缩略图数据
	protected void onCurFileChanged(String strFile) {
		try {
			mCurFile = strFile;
			
			// A null path tells the subclass with null and clears all selection state.
			if (mCurFile == null) {
				onEmotionSwitched(null);
				mCurFile=null;
				mCurFileByte=null;
				mCurFileThumb=null;
				return;
			} else {
				Map<String, String> dic=new HashMap<String, String>();
				dic.put("item", "stickers");
				dic.put("category", "自制表情");
				Util.Statistic(getActivity(), "watch_android", dic, 0);
			}

			// The whole GIF is read into memory in 2048-byte chunks, and the subclass gets a
			// stream over those bytes rather than over the file.
			ByteArrayOutputStream br = new ByteArrayOutputStream();
			try {
				InputStream fins = new FileInputStream(strFile);
				byte[] buffer = new byte[2048];
				while (true) {
					int cnt = fins.read(buffer, 0, buffer.length);
					if (cnt <= 0)
						break;
					br.write(buffer, 0, cnt);
				}
				fins.close();
			} catch (Exception e) {
				e.printStackTrace();

				// update tip dead
				String tmp;
				// On a read failure the name of the folder holding the file is passed to
				// setPackageDead; e.g. /a/Gifs/x.gif gives Gifs. Whatever bytes were read,
				// possibly none, are still handed on below.
				try {
					int rsp = (strFile.lastIndexOf("/"));
					int lsp = (strFile.lastIndexOf("/",rsp-1));
					tmp = strFile.substring(lsp+1, rsp);
				    TipsManager.getInstance().setPackageDead(tmp);
				   } catch (Exception ee) {				    	
				   }

			}
			mCurFileByte = br.toByteArray();
			onEmotionSwitched(new ByteArrayInputStream(mCurFileByte));
		}catch(Exception ee)
		{
			// Any other exception resets all selection state and returns before the thumbnail is
			// read.
			onEmotionSwitched(null);
			mCurFile=null;
			mCurFileByte=null;
			mCurFileThumb=null;
			return;
		}

		// thumb
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		
		// A missing thumbnail only leaves mCurFileThumb as an empty array, not null.
		try {
			InputStream fins = new FileInputStream(strFile.replace("Gifs", "Thumbs"));
			byte[] buffer = new byte[2048];
			while (true) {
				int cnt = fins.read(buffer, 0, buffer.length);
				if (cnt <= 0)
					break;
				bs.write(buffer, 0, cnt);
			}
			fins.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mCurFileThumb=bs.toByteArray();
	}

	/**
	 * Returns null only when both byte fields are null. With addToRecent the path moves to the
	 * front of the recent list without duplicates, settings are saved, and tabs refresh if the
	 * list was empty before.
	 */
	public GifInfo getCurrentGif(boolean addToRecent) { // addToRecent=false，则不加入最近列表
		
		GifInfo ret=null;
		
		if(null != mCurFileByte || null != mCurFileThumb )
		{
			ret = new GifInfo();
			ret.gif = mCurFileByte;
			ret.thumb = mCurFileThumb;
			ret.recentPath = mCurFile;
			
			if (addToRecent == true) {
				// 存入最近
				boolean empty = (DownloadFragment.mLatest.size() == 0);
				while (DownloadFragment.mLatest.remove(mCurFile)); // 清除重复的
				DownloadFragment.mLatest.add(0, mCurFile);
				DownloadFragment.saveSettings(UIApplication.getSharedPreferences());
				if (empty) {
					Activity activity = getActivity();
					if (null != activity) {
						if (activity instanceof HomeViewBase) {
							HomeViewBase ac = (HomeViewBase) (activity);
							ac.refreshTabs();
						}
					}
				}
			}
		}
		
		return ret;
	}

	public abstract void startPlay();

	// 子类抽象操作
	public abstract void stopPlay();

	/**
	 * onEmotionSwitched receives null when nothing is selected; switchToWelcome and switchToNormal
	 * choose between the empty-state view and the list view.
	 */
	public abstract void onEmotionSwitched(InputStream gif);

	public abstract void refreshStickersList();

	protected abstract void showDownloadingProgress(int percent);

	protected abstract void hideDownloadingProgress();

	protected abstract void switchToWelcome();

	protected abstract void switchToNormal();

}
