/*
 * Builds the list of emotion items for a chosen category, loads the selected GIF's bytes and
 * thumbnail, and hands them to subclasses through abstract callbacks. switchEmotion picks a
 * builder by category type; each builder fills mItems and then selects an entry through
 * onCurFileChanged (asset-relative or absolute path) or onCurUrlChanged (remote hot GIF). When a
 * hot GIF is not on disk, onCurUrlChanged starts DownloadService, and the receiver registered in
 * onResume reloads it when the download finishes. The recent list DownloadFragment.mLatest is
 * pruned, reordered and saved here. getCurrentGif gives out the loaded data only once both the GIF
 * bytes and the thumbnail are set.
 */
package com.norromex.show;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.norromex.download.ActionData;
import com.norromex.download.DownloadService;
import com.norromex.show.dal.GifCategory;
import com.norromex.show.dal.GifInfo;
import com.norromex.show.dal.GifManager;
import com.norromex.show.dal.TipsManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public abstract class EmotionFragmentBase extends Fragment {
	static public EmotionFragmentBase curFragment = null;
    static public final String GIF_NAMES_UPDATED = "GIF_NAMES_UPDATED";
	/**
	 * Stays null until switchEmotion runs; the names observer and the download receiver ignore
	 * events while it is null.
	 */
	protected GifCategory mCategory = null;
	/**
	 * GIF items carry a path, while the recent builder appends one ACTION_DEL item at the end of
	 * the list.
	 */
	enum _EmotionItemType{GIF, ACTION_DEL}
	
	public class _EmotionItem
	{
		String gifPath;
		_EmotionItemType type;
	}
	
	/**
	 * Cleared and rebuilt by every doSwitch builder; for hot GIFs it holds cate.count entries with
	 * empty paths, because those items are addressed by URL instead.
	 */
	protected LinkedList<_EmotionItem > mItems = new LinkedList<_EmotionItem>();
	
	protected boolean mDeleteMode = false;
    /**
     * Set only by onCurUrlChanged; the receiver matches incoming download URLs against it.
     */
    private String mCurUrl = null;
	/**
	 * Either an asset-relative path such as "Gifs/cat/cat00.gif" or an absolute path starting with
	 * "/", which decides how it is opened.
	 */
	public String mCurFile = null;
	/**
	 * Null until a load succeeds or after a failed download; getCurrentGif returns null while this
	 * or the thumbnail is null.
	 */
	public byte[] mCurFileByte = null;
	public byte[] mCurFileThumb = null;
	
	/**
	 * Null for the recent category, or when fewer names were loaded than the category's count.
	 */
	public ArrayList<String> mNames = null;
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Undoes both registrations made in onResume.
		getActivity().unregisterReceiver(receiver);
        NotificationCenter.defaultCenter().removeObserver(GIF_NAMES_UPDATED, mNamesObserver);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mDeleteMode = false;
		onEmotionsNameChanged();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norromex.show.download-finished");
		getActivity().registerReceiver(receiver, filter);
        // The observer is removed before it is added, so the same observer is not left in the list
        // twice.
        NotificationCenter.defaultCenter().removeObserver(GIF_NAMES_UPDATED, mNamesObserver);
        NotificationCenter.defaultCenter().addObserver(GIF_NAMES_UPDATED, mNamesObserver);
	}
	
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Removes every copy of the path from mLatest and saves it, then drops the first matching
	 * item. The loop breaks right after removing, because going on would iterate a list that was
	 * just changed. For example, if [a, b, DEL] has a selected and a is deleted, the list becomes
	 * [b, DEL] and b is selected.
	 */
	protected void delRecent(_EmotionItem item)
	{
		while(DownloadFragment.mLatest.remove(item.gifPath));
		DownloadFragment.saveSettings(UIApplication.getSharedPreferences());
		 for(_EmotionItem it : mItems)
		 {
			 if(it.gifPath == item.gifPath)
			 {
				 mItems.remove(it);
				 break;
			 }
		 }
		onEmotionsNameChanged();
		
		
		if(mItems.size() <= 1) //exclude the "delete item"
		{
			Activity activity = getActivity();
	    	if(activity instanceof HomeViewBase)
	    	{
	    		((HomeViewBase)activity).refreshTabs();
	    	}
		}
		else if(item.gifPath.compareTo(mCurFile) == 0)
		{
			onCurFileChanged(mItems.get(0).gifPath);
		}
	}
	
	public boolean isRecentCategory()
	{
		return mCategory != null && mCategory.type == GifCategory.CategotyType.RECENT;
	}
	
	/**
	 * mCategory is set first because the builders and the observer read it.
	 */
	public void switchEmotion(GifCategory cate)
	{
		mCategory = cate;
		if(cate.type == GifCategory.CategotyType.RECENT)
		{
			doSwitchLatest();
		}
		else if(cate.type == GifCategory.CategotyType.DOWNLOADED)
		{
			doSwitchLocal(cate);
		}
		else if(cate.type == GifCategory.CategotyType.PACKAGED)
		{
			doSwitchPacked(cate);
		}
		else if(cate.type == GifCategory.CategotyType.HOTGIF)
		{
			doSwitchHotgif(cate);
		}
		
		if(cate != null && cate.type != GifCategory.CategotyType.RECENT)
		{
			mNames = GifManager.getInstance().loadGifNames(cate);
			// A partial name list is discarded; for example, count 24 with 20 loaded names gives
			// null.
			if(mNames != null && mNames.size() < cate.count)
			{
				mNames = null;
			}
		}
		else
		{
			mNames = null;
		}
		onEmotionGroupSwitched(cate);
	}
	  
	  /**
	   * Prunes the recent list, then builds items from it with a trailing delete item, and selects
	   * the first entry if it is a GIF.
	   */
	  private void doSwitchLatest()
	  {
		  AssetManager assetManager = this.getActivity().getAssets();
		  boolean modified = false;
		  ArrayList<String> tmpList = new ArrayList<String>();
		  // The loop runs over a copy, so removing entries from mLatest does not disturb it.
		  tmpList.addAll(DownloadFragment.mLatest);
		  for(String filePath : tmpList)
		  {
			  // Absolute paths are kept only if the file still exists on disk.
			  if(filePath.startsWith("/"))
			  {
				  try
				  {
					  File f = new File(filePath);
					  if(!f.exists())
					  {
						  modified = true;
						  while(DownloadFragment.mLatest.remove(filePath));
					  }
				  }catch(Exception e){}
			  }
			  else
			  {
				  try
				  {
					  // Entries starting with "Sounds" are always dropped from the recent list.
					  if(filePath.startsWith("Sounds"))
					  {
						  while(DownloadFragment.mLatest.remove(filePath));
						  modified = true;
						  continue;
					  }
					  
					  // The stream is opened only to prove the thumbnail asset exists, and closed. It
					  // throws if the asset is missing.
					  assetManager.open("Thumbs" + filePath.substring(filePath.indexOf('/'))).close(); // ensure file exists
				  }catch(Throwable e){
					  while(DownloadFragment.mLatest.remove(filePath));
					  modified = true;
				  }
			  }
		  }

		  // Settings are written only when something was removed.
		  if(modified)
		  {
			  DownloadFragment.saveSettings(UIApplication.getSharedPreferences());
		  }
		  
		  List<String> lateStrings = new ArrayList<String>();
		  for(String string : DownloadFragment.mLatest) {
			  if(!string.startsWith("Sounds")) {
				  lateStrings.add(string);
			  }
		  }
		  mItems.clear();
		  for(int i = 0; i < lateStrings.size(); i++)
		  {
			  String file = lateStrings.get(i);
			  try
			  {
				  _EmotionItem item = new _EmotionItem();
				  item.gifPath = file;
				  item.type = _EmotionItemType.GIF;
				  mItems.add(item);
			  }catch(Exception e)
			  {
				  // The package name is taken from the directory between the last two slashes, as
				  // traced in onCurFileChanged.
				  int rsp = file.lastIndexOf("/");
				  int lsp = file.lastIndexOf("/", rsp - 1);
				  String name = file.substring(lsp + 1, rsp);
				  TipsManager.getInstance().setPackageDead(name);
			  }
		  }

		  _EmotionItem item = new _EmotionItem();
		  item.gifPath = "";
		  item.type = _EmotionItemType.ACTION_DEL;
		  mItems.add(item);
		  
		  
		  // The delete item was just appended, so this test always passes. With no recent entries,
		  // the first item is the delete item and nothing is selected.
		  if(mItems.size() > 0)
		  {
			  item = mItems.get(0);
			  if(item.type == _EmotionItemType.GIF)
			  {
				  String file = mItems.get(0).gifPath;
				  onCurFileChanged(file);
			  }
		  }
	  }
	  
	  /**
	   * Builds paths under the app's "pkgs/Gifs/" folder, named after engName plus a two-digit
	   * index. For example, i=3 gives "03" and i=12 stays "12".
	   */
	  private void doSwitchLocal(GifCategory cate)
	  {
		  String localPath = UIApplication.mAppPath + "pkgs/";
		  mItems.clear();
	    	
		  String name = cate.engName;
		  for(int i = 0; i < cate.count; i++)
		 	{
		 		String no = "" + i;
		 		if(no.length() == 1)
		 		{
		 			no = "0" + no;
		 		}
		 		String gifFile = localPath + "Gifs/" + name + "/" + name + no + ".gif";
		 		_EmotionItem item = new _EmotionItem();
		 		item.gifPath = gifFile;
		 		item.type = _EmotionItemType.GIF;
		 		mItems.add(item); 		
		 	}
		  // Index 00 is selected even when count is 0.
		  onCurFileChanged(localPath + "Gifs/" + name + "/" + name + "00.gif");		  
	  }
	  
	  /**
	   * Same naming as doSwitchLocal, but with asset-relative paths under "Gifs/".
	   */
	  private void doSwitchPacked(GifCategory cate)
	  {
		  String engName = cate.engName;
			String folder = engName;
			mItems.clear();
			for(int i = 0; i < cate.count; i++)
	     	{
	     		String no = "" + i;
	     		if(no.length() == 1)
	     		{
	     			no = "0" + no;
	     		}
	     		String file = folder + "/" + engName + no + ".gif";
	     		_EmotionItem item = new _EmotionItem();
	     		item.gifPath = "Gifs/" + file;
	     		item.type = _EmotionItemType.GIF;
	     		mItems.add(item); 		
	     	}
			
			onCurFileChanged("Gifs/" + folder + "/" + engName + "00.gif");
	  }
	  
	  /**
	   * Adds placeholder items only; the first GIF is selected by URL, built from onlinePkgUrl
	   * plus the first name in gifStrings plus ".gif".
	   */
	  private void doSwitchHotgif(GifCategory cate)
	  {
		 
		  mItems.clear();
		  for(int i = 0; i < cate.count; i++)
	     	{
	     		_EmotionItem item = new _EmotionItem();
	     		item.gifPath = "";
	     		item.type = _EmotionItemType.GIF;
	     		mItems.add(item); 		
	     	}
		  
		  if(cate.gifStrings.size() > 0)
		  {
			  onCurUrlChanged(cate.onlinePkgUrl + cate.gifStrings.get(0) + ".gif");
		  }
	  }
	  
	  protected void onCurUrlChanged(String url)
	  {
		  mCurUrl = url;
		  
		  int index = url.substring(0, url.lastIndexOf("/")).lastIndexOf("/");
		  String item = url.substring(index + 1, url.length());
		  String filePath = UIApplication.mHotgifsResourcePathString + item;
		  File file = new File(filePath);
		  
		  ByteArrayOutputStream enced = new ByteArrayOutputStream();
		  
		  // Set before the existence check, so mCurFile names the download target even while
		  // loading.
		  mCurFile = filePath;
		  if(!file.exists())
		  {
			  mCurFileByte = null;
			  mCurFileThumb = null;
			  try
			  {
				  InputStream fins = getActivity().getAssets().open("loading.gif");
				  onEmotionSwitched(fins);
			  }catch(Exception e){}
			  
			  Activity activity = getActivity();
			  if(activity != null)
			  {
				  Intent down = new Intent(activity, DownloadService.class);
				  ActionData actionData = new ActionData();
				  actionData.mAction = 5;
				  actionData.mDownloadUrl = url;
				  actionData.mFilePath = filePath;
				  down.putExtra("action", actionData);
				  
				  getActivity().startService(down);	
			  }
		  }
		  else
		  {
			  try
			  {
				  InputStream fins = new FileInputStream(filePath);
				  byte[] buffer = new byte[2048];
				  while(true)
				  {
					  int len = fins.read(buffer, 0, buffer.length);
					  if(len > 0)
					  {
						  enced.write(buffer, 0, len);
					  }
					  else
					  {
						  fins.close();
						  break;
					  }
				  }
				  
			  }catch(Exception e)
			  {
				  e.printStackTrace();
				  
				  try
				  {
					  int rsp = filePath.lastIndexOf("/");
					  int lsp = filePath.lastIndexOf("/", rsp - 1);
					  String name = filePath.substring(lsp + 1, rsp);
					  TipsManager.getInstance().setPackageDead(name);
				  }catch(Exception ee)
				  {
					  ee.printStackTrace();
				  }
			  }
			  
			  // When the read fails, whatever bytes were collected, possibly none, are still
			  // passed to the decrypt call.
			  mCurFileByte = Util.decrypt(UIApplication.mN, UIApplication.mEncKey, enced.toByteArray());
			  onEmotionSwitched(new ByteArrayInputStream(mCurFileByte));
			  
			  // The thumbnail sits at the same path with "Gifs" replaced by "Thumbs".
			  String thumbPath = filePath.replace("Gifs", "Thumbs");
			  try
			  {
				  FileInputStream inputStream = new FileInputStream(thumbPath);
	              int len = inputStream.available();
	              byte[] buffer = new byte[len];
	              inputStream.read(buffer);
	              inputStream.close();
	              mCurFileThumb = buffer;
			  } catch (Exception e) 
			  {
			  		e.printStackTrace();
			  }
			  
			  Map<String, String> purchase = new HashMap<String, String>();
		        try
		        {
		        	// Reuses item for the bare file name: "cat/x.gif" becomes "x".
		        	item = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
		        }
		        catch(Exception e)
		        {
		        	e.printStackTrace();
		        	item = "";
		        }
		        purchase.put("item", item);
		        
		        Activity activity =  getActivity();
		        if(activity != null && activity instanceof HomeViewBase)
		        {
		        	HomeViewBase homeviewBase = (HomeViewBase)activity;
		        	if(homeviewBase.mTabFragment != null && homeviewBase.mTabFragment.categoryName != null)
		        	{
		        		purchase.put("category", homeviewBase.mTabFragment.categoryName);
		        	}
		        }
		        
		        Util.Statistic(getActivity(), "watch_android", purchase, 0);
		  }  
	  }
	  
	  
	  /**
	   * Records a view statistic, reads the file from disk if the path starts with "/" and from
	   * assets otherwise, decrypts it unless it is a search or sticker file, and passes it on. It
	   * then loads the thumbnail.
	   */
	  protected void onCurFileChanged(String file)
	  {
		  AssetManager assetManager = this.getActivity().getAssets();  
	      
		  try
		  {
			  mCurFile = file;
			  
			  Map<String, String> purchase = new HashMap<String, String>();
		        try
		        {
		        	// For example, "Gifs/cat/cat05.gif" gives "cat05". A path with no dot makes
		        	// lastIndexOf return -1, and the substring call throws, so the item is left
		        	// empty.
		        	String item = file.substring(file.lastIndexOf("/") + 1, file.lastIndexOf("."));
		        	purchase.put("item", item);
		        }
		        catch(Exception e)
		        {
		        	purchase.put("item", "");
		        }
		        
		        Activity activity =  getActivity();
		        if(activity != null && activity instanceof HomeViewBase)
		        {
		        	HomeViewBase homeviewBase = (HomeViewBase)activity;
		        	if(homeviewBase.mTabFragment != null && homeviewBase.mTabFragment.categoryName != null)
		        	{
		        		purchase.put("category", homeviewBase.mTabFragment.categoryName);
		        	}
		        }
		        
		        Util.Statistic(getActivity(), "watch_android", purchase, 0);
		      
			  ByteArrayOutputStream enced = new ByteArrayOutputStream();
			  try
			  {
				  InputStream fins;
				  if(file.startsWith("/"))
				  {
					  fins = new FileInputStream(file);
				  }
				  else
				  {
					  fins = assetManager.open(mCurFile);
				  }
				  
				  byte[] buffer = new byte[2048];  
				  while(true)
				  {
					  int len = fins.read(buffer, 0, buffer.length);
					  if(len > 0)
					  {
						  enced.write(buffer, 0, len);
					  }
					  else
					  {
						  fins.close();
						  break;
					  } 
				  }  
			  }catch(Exception e)  
			  {
				  e.printStackTrace();
				  try
				  {
				  // For "Gifs/cat/cat05.gif", rsp is 8, lsp is 4 and the name is "cat"; that
				  // package is then marked dead.
				  int rsp = file.lastIndexOf("/");
				  int lsp = file.lastIndexOf("/", rsp - 1);
				  
				  String name = file.substring(lsp + 1, rsp);
				  TipsManager.getInstance().setPackageDead(name);
				  }catch(Exception ee){}
			  }
			  
			  // Paths containing "search" or "stickers" are used as raw bytes; every other path is
			  // decrypted.
			  if(file.contains("search") || file.contains("stickers"))
			  {
				  mCurFileByte = enced.toByteArray();
			  }
			  else
			  {
				  mCurFileByte = Util.decrypt(UIApplication.mN, UIApplication.mEncKey, enced.toByteArray());
			  }
			  
			  onEmotionSwitchedGifOrJpeg(new ByteArrayInputStream(mCurFileByte));
		  }catch(Exception e)
		  {
			  e.printStackTrace();
		  }
		  
		  ByteArrayOutputStream thumbS = new ByteArrayOutputStream();
		  try
		  {
			  InputStream fins;
			  // Thumbnails come from three places: for absolute paths, the same path with Gifs
			  // replaced by Thumbs; for "Sounds" assets, the file itself; for other assets,
			  // "Thumbs" plus the path from its first slash.
			  if(file.startsWith("/"))
			  {
				  fins = new FileInputStream(file.replace("Gifs", "Thumbs"));
			  }
			  else if(file.startsWith("Sounds")) {
				  fins = assetManager.open(file);
			  }
			  else
			  {
				  fins = assetManager.open("Thumbs" + file.substring(file.indexOf('/')));
			  }
			  byte[] buffer = new byte[2048];  
			  while(true)
			  {
				  int len = fins.read(buffer, 0, buffer.length);
				  if(len > 0)
				  {
					  thumbS.write(buffer, 0, len);
				  }
				  else
				  {
					  fins.close();
					  break;
				  } 
			  } 
		  }catch(Exception e){e.printStackTrace();}
		  
		  // If reading the thumbnail fails, this is an empty array rather than null, so
		  // getCurrentGif still returns a result.
		  mCurFileThumb = thumbS.toByteArray();
	  }
	  
	  /**
	   * Returns null until both the bytes and the thumbnail are loaded. With changeRecent set, it
	   * moves mCurFile to the front of mLatest after removing duplicates, saves the list, and
	   * refreshes the tabs when the list was empty before.
	   */
	  public GifInfo getCurrentGif(boolean changeRecent)
	  {
		  GifInfo ret = null;
		  if(mCurFileByte == null || mCurFileThumb == null)
		  {
			  return ret;
		  }
		  
		  
		  ret = new GifInfo();
		  ret.gif = mCurFileByte;
		  ret.thumb = mCurFileThumb;
		  ret.recentPath = mCurFile;
		  
		  if(changeRecent)
		  {
			  boolean firstAdd = (DownloadFragment.mLatest.size() == 0);
			  while(DownloadFragment.mLatest.remove(mCurFile));
	          DownloadFragment.mLatest.add(0, mCurFile);
			  DownloadFragment.saveSettings(UIApplication.getSharedPreferences());
			  if(firstAdd)
			  {
				  Activity activity = getActivity();
		    	  if(activity != null && activity instanceof HomeViewBase)
		    	  {
		    		  ((HomeViewBase)activity).refreshTabs();
		    	  }
			  }
		  }
		  
		  return ret;
	  }
	  
	  /**
	   * Called with the loading placeholder while a hot GIF downloads, and with null when that
	   * download fails.
	   */
	  abstract public void onEmotionSwitched(InputStream NSDataStream);
	  abstract public void onEmotionSwitchedGifOrJpeg(InputStream data);
	  abstract public void onEmotionGroupSwitched(GifCategory cate);
	  abstract public void onEmotionDownloadDone(String url);
	  abstract public void onEmotionsNameChanged();
	  
	  abstract public void startPlay();
	  abstract public void stopPlay();
	  
	  /**
	   * Reloads names only when the data is a HashMap whose "prefix" value equals the current
	   * category's engName. Recent categories are ignored.
	   */
	  private Observer mNamesObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            if(data == null || mCategory == null
                    || mCategory.type == GifCategory.CategotyType.RECENT)
                return;
            if(data != null && data instanceof HashMap) {
                String prefix = mCategory.engName;
                @SuppressWarnings("unchecked")
                HashMap<String, String> m = (HashMap<String, String>) data;
                if(prefix != null && m.containsKey("prefix") && prefix.compareTo(m.get("prefix")) == 0) {
                    mNames = GifManager.getInstance().loadGifNames(mCategory);
                    onEmotionsNameChanged();
                }
            }
        }
    };
	  
    /**
     * Handles only action 5 results. A success for the current URL in a hot-GIF category runs
     * onCurUrlChanged again, which now finds the file and loads it. A failure for the current URL
     * clears the loaded data and shows a short toast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			int action = intent.getExtras().getInt("action");
			int result = intent.getExtras().getInt("result");
			
			switch(action)
			{
				case 5:
				{
					String url = intent.getExtras().getString("url");
					if(result == 0 && url != null && mCurUrl != null)
					{
						if(mCategory != null && mCategory.type == GifCategory.CategotyType.HOTGIF &&
								mCurUrl.compareTo(url) == 0)
						{
							onCurUrlChanged(mCurUrl);
							onEmotionDownloadDone(url);
						}
					}
					else if(result != 0 && url != null && url.equals(mCurUrl))
					{
						onEmotionSwitched(null);
						mCurFileByte = null;
						mCurFileThumb = null;
						Toast toast = Toast.makeText(getActivity(), "获取失败，请检查网络！", Toast.LENGTH_SHORT);
						toast.show();
					}
					break;
				}
	        }
		}
    };
}
