/*
 * Builds the lists of GIF sticker categories the app shows by merging three local sources: a
 * hot-GIF JSON file, the downloaded-package index in pkgs/local.json, and the built-in arrays on
 * GifCategory. The merged list is then reordered by a comma-separated order saved in shared
 * preferences. The online/data.json file drives the online and removable lists, the ad lists (tab
 * ads, make-sticker ads, recommends) and the ad-emotion check. Per-category name lists are read
 * from files under names/ and cached in a static map; when a file is missing, an AsyncTask fetches
 * it and posts GIF_NAMES_UPDATED on completion. Download counters are fetched the same way and
 * swapped into a map, and the single lazily created instance holds the ad state.
 */
package com.norromex.show.dal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.norromex.show.DownloadFragment;
import com.norromex.show.FileHelper;
import com.norromex.show.JsonHelper;
import com.norromex.show.NotificationCenter;
import com.norromex.show.UIApplication;
import com.norromex.show.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GifManager {
    /**
     * Shared, public parser for the day-precision modifyDate strings; every date parse in this
     * class goes through it except the formatter built in getGifName.
     */
    public static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Created on the first getInstance call and never reset in the code here.
     */
    static GifManager mInstance = null;
    /**
     * Rebuilt from the hot-GIF file on every getLocalCategory call with onlyName false;
     * refreshHotCategory clears it and sets it to null.
     */
    static List<GifCategory> mHotCategories = null;
    /**
     * Counts calls to getLocalCategory and getAllCategoryRemovable; it is only logged.
     */
    static int loadTime = 0;
    /**
     * Name lists keyed by category engName, filled both by loadGifNames and by the remote task's
     * onPostExecute, and shared by every instance.
     */
    static HashMap<String, ArrayList<String>> mGifNames = new HashMap<String, ArrayList<String>>();

    /**
     * Null means the ads have not been loaded; the getters call refreshTabAds in that case, and
     * after a refresh this is at least an empty list.
     */
    ArrayList<AdCategory> allTabAds = null;

    /**
     * Subset of allTabAds holding the same AdCategory objects, so the ceil values written during
     * weighted picks are shared between both lists.
     */
    ArrayList<AdCategory> makeStickerAds = null;
    ArrayList<AdCategory> allRecommends = null;
    /**
     * Maps packageName to AdCategory for onApkInstalled; each refresh adds or overwrites entries
     * and never removes old ones.
     */
    Map<String, Object> adMap = new HashMap<String, Object>();

    public static GifManager getInstance() {
        if (mInstance == null) {
            mInstance = new GifManager();
        }
        return mInstance;
    }

    /**
     * Saves the engNames with a trailing comma after each, e.g. "a" and "b" give "a,b,";
     * getLocalCategory skips the empty pieces when it splits. commit writes synchronously.
     */
    public void setLocalCategory(List<GifCategory> array) {
        String local = "";
        for (int i = 0; i < array.size(); i++)
            local += array.get(i).engName + ",";
        UIApplication.getSharedPreferences().edit().putString("localOrder", local).commit();
    }

    /**
     * Returns true on any case-insensitive engName match, even when nothing is replaced, so the
     * caller never adds a second entry for that name. The stored entry is replaced only when the
     * new one has a date that is strictly later, or when the stored one has no date. For example,
     * a stored downloaded "x" with a later date beats a packaged "x": the result is found, nothing
     * is replaced, and the packaged entry is dropped. A null engName returns false, so the caller
     * may add it.
     */
    private boolean findAndUpdate(List<GifCategory> categories, GifCategory category) {
        boolean result = false;
        if (category.engName == null) {
            return result;
        }

        for (int i = 0; i < categories.size(); i++) {
            GifCategory item = categories.get(i);
            if (item.engName != null && item.engName.equalsIgnoreCase(category.engName)) {
                // Hot-GIF entries always carry a null modifyDate, so any dated downloaded or
                // packaged entry with the same name replaces them.
                if (category.modifyDate != null && (item.modifyDate == null || category.modifyDate.compareTo(item.modifyDate) > 0)) {
                    categories.set(i, category);
                }
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Merges the sources in a fixed order: hot GIFs (only when onlyName is false), then downloaded
     * packages, then built-in packages. findAndUpdate keeps one entry per name, the newest-dated.
     * withHidden also keeps entries whose shown flag is false. With onlyName true, count and shown
     * keep GifCategory's defaults and downloaded entries get no date.
     */
    public List<GifCategory> getLocalCategory(boolean onlyName, boolean withHidden) {
        List<GifCategory> ret = new ArrayList<GifCategory>();
        List<GifCategory> rawList = new ArrayList<GifCategory>();
        if (!onlyName) {
            mHotCategories = new ArrayList<GifCategory>();
            try {
                // A missing hot file leaves mHotCategories empty rather than null.
                if (new File(UIApplication.mHotgifsPath).exists()) {
                    String jsonString = FileHelper.readFileAsString(UIApplication.mHotgifsPath);
                    JSONTokener jsonParser = new JSONTokener(jsonString);
                    JSONObject object = (JSONObject) jsonParser.nextValue();
                    JSONArray array = object.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        GifCategory category = new GifCategory();
                        category.type = GifCategory.CategotyType.HOTGIF;
                        category.chName = obj.getString("name");
                        category.engName =obj.getString("prefix");
                        category.count =obj.getInt("gifCount");
                        category.onlinePkgUrl =obj.getString("gifURL");;
                        category.isRecommand = obj.has("recommand") && obj.getString("recommand").compareTo("true") == 0;
                        category.isNew = obj.has("new") && obj.getString("new").compareTo("true") == 0;
                        // Hot visibility comes from getVisibilityHot, while downloaded and
                        // packaged entries use getVisibilityLocal.
                        category.shown = DownloadFragment.getVisibilityHot(category.engName);
                        category.modifyDate = null;
                        category.gifStrings = new ArrayList<String>();
                        JSONArray gifs = obj.getJSONArray("gifs");
                        for (int j=0; j<gifs.length(); j++) {
                            String string = gifs.getString(j);
                            category.gifStrings.add(string);
                        }
                        mHotCategories.add(category);
                        if (withHidden || category.shown)
                            rawList.add(category);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        HashMap<String, Boolean> packed = new HashMap<String, Boolean>();
        for (int i = 0; i < GifCategory.categoryNames.length; i++) {
            String name = GifCategory.prefixNames[i];
            packed.put(name, true);
        }
        try {
            String onlinePath = UIApplication.mAppPath + "pkgs/";
            String onlineDataFileName = onlinePath + "local.json";
            // Without local.json, only hot and built-in categories are merged.
            if ((new File(onlineDataFileName)).exists()) {
                String json = FileHelper.readFileAsString(onlineDataFileName);
                JSONArray arr = (JSONArray) new JSONTokener(json).nextValue();
                int n = arr.length();
                // Walks from the last entry to the first. Because findAndUpdate replaces only on a
                // strictly later date, when two entries share a name and a date the one nearer the
                // end of the file wins.
                for (int i = n - 1; i >= 0; i--) {
                    JSONObject obj = (JSONObject) arr.get(i);
                    String name = obj.getString("name");
                    // This package name is skipped here and in both online lists.
                    if(name.equals("80xiaoan"))
                        continue;
                    String name_zh_CN = obj.getString("name-zh_CN");
                    String modifyDate = obj.getString("modifyDate");
                    int num = obj.getInt("num");
                    GifCategory cate = new GifCategory();
                    cate.type = GifCategory.CategotyType.DOWNLOADED;
                    cate.chName = name_zh_CN;
                    cate.engName = name;
                    // In name-only mode modifyDate stays null, so a downloaded entry here never
                    // replaces an entry already in the list.
                    if (!onlyName) {
                        cate.count = num;
                        cate.shown = DownloadFragment.getVisibilityLocal(name);
                        try {
                            cate.modifyDate = mDateFormat.parse(modifyDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            cate.modifyDate = null;
                        }
                    }
                    cate.isRecommand = obj.has("recommand") && obj.getString("recommand").compareTo("true") == 0;
                    cate.isNew = obj.has("new") && obj.getString("new").compareTo("true") == 0;
                    boolean found = findAndUpdate(rawList, cate);
                    if (!found) {
                        if (withHidden || cate.shown)
                            rawList.add(cate);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Built-in categories always get a parsed date, even in name-only mode, so they replace an
        // undated downloaded entry of the same name. For example, with onlyName true a downloaded
        // "x" has a null date, so the packaged "x" takes its slot.
        for (int i = 0; i < GifCategory.categoryNames.length; i++) {
            String name = GifCategory.prefixNames[i];
            String name_zh_CN = GifCategory.categoryNames[i];
            int num = GifCategory.categoryNumber[i];
            String modifyDate = GifCategory.modifyDates[i];
            GifCategory cate = new GifCategory();
            cate.type = GifCategory.CategotyType.PACKAGED;
            cate.chName = name_zh_CN;
            cate.engName = name;
            try {
                cate.modifyDate = mDateFormat.parse(modifyDate);
            } catch (ParseException e) {
                e.printStackTrace();
                cate.modifyDate = null;
            }
            if (!onlyName) {
                cate.count = num;
                cate.shown = DownloadFragment.getVisibilityLocal(name);
            }
            boolean found = findAndUpdate(rawList, cate);
            if (!found) {
                if (withHidden || cate.shown)
                    rawList.add(cate);
            }
        }


        Log.i("loadTime", "" + loadTime);
        loadTime++;
        // Hidden entries, present only when withHidden is true, come first in the result in merge
        // order.
        for (GifCategory cate : rawList) {
            if (!cate.shown)
                ret.add(cate);
        }
        String local = UIApplication.getSharedPreferences().getString("localOrder", "");
        // With no saved order, rawList is returned as merged, hidden and shown entries mixed.
        if (local.length() != 0) {
            String[] ls = local.split(",");
            for (int i = 0; i < ls.length; i++)
                if (ls[i].length() > 0) {
                    for (GifCategory cate : rawList) {
                        // The match is exact and case-sensitive, unlike findAndUpdate. The remove
                        // on the list is followed at once by break, so the for-each never
                        // continues over the changed list.
                        if (cate.engName.compareTo(ls[i]) == 0
                                && cate.shown) {
                            ret.add(cate);
                            rawList.remove(cate);
                            break;
                        }
                    }
                }
            // Shown entries missing from the saved order are inserted from index 0, ahead of the
            // hidden ones, keeping their merge order. For example, with hidden H, saved order
            // "b,a," and shown a, b, c: after the ordered pass ret is [H,b,a], and c then goes to
            // index 0, giving [c,H,b,a].
            int insertAt = 0;
            for (GifCategory cate : rawList) {
                if (cate.shown)
                    ret.add(insertAt++, cate);
            }
            return ret;
        } else
            return rawList;
    }

    /**
     * Combines the online list in data.json with the visible local categories. An online name with
     * no local copy becomes an ONLINE entry. An online name whose date is later than the local
     * copy becomes a new expired entry that keeps the local type and count. Otherwise the local
     * object itself is reused with the online flags copied in. Local entries absent online are
     * then appended, except hot ones, which go to the front.
     */
    public List<GifCategory> getAllCategoryRemovable() {
        List<GifCategory> localCategory = getLocalCategory(false, false);

        HashMap<String, GifCategory> localCategoryMap = new HashMap<String, GifCategory>();
        HashMap<String, GifCategory> allCategoryMap = new HashMap<String, GifCategory>();

        for (GifCategory cat : localCategory) {
            localCategoryMap.put(cat.engName, cat);
        }

        List<GifCategory> ret = new ArrayList<GifCategory>();
        //load online data
        String onlinePath = UIApplication.mAppPath + "online/";
        String onlineDataFileName = onlinePath + "data.json";
        JSONObject objOnline = null;
        JSONArray arr = null;
        if ((new File(onlineDataFileName)).exists()) {
            try {
                String json = FileHelper.readFileAsString(onlineDataFileName);
                objOnline = (JSONObject) new JSONTokener(json).nextValue();
                arr = objOnline.getJSONArray("data");
                // The urlBase value is discarded. If the key is missing, getString throws after
                // arr is already set, so the error is only logged and the entries are still
                // processed.
                objOnline.getString("urlBase");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (arr != null) {
                int n = arr.length();
                for (int i = 0; i < n; i++) {
                    JSONObject obj = null;
                    String name = null;
                    String name_zh_CN = null;
                    String modifyDate = null;
                    String size = null;
                    int num = 0;
                    boolean isRecommand = false;
                    boolean isNew = false;
                    try {
                        obj = (JSONObject) arr.get(i);
                        name = obj.getString("name");
                        name_zh_CN = obj.getString("name-zh_CN");
                        modifyDate = obj.getString("modifyDate");
                        num =obj.getInt("num");
                        size = obj.getString("size");
                        isRecommand = obj.has("recommand") && obj.getString("recommand").compareTo("true") == 0;
                        isNew = obj.has("new") && obj.getString("new").compareTo("true") == 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    if(name.equals("80xiaoan"))
                        continue;
                    if (!localCategoryMap.containsKey(name)) {
                        GifCategory cate = new GifCategory();
                        cate.chName = name_zh_CN;
                        cate.engName = name;
                        cate.count = num;
                        cate.shown = true;   //初始创建都是显示
                        cate.onlinePkgSize = size;
                        cate.isRecommand = isRecommand;
                        cate.isNew = isNew;
                        cate.onlinePkgUrl = "http://files.sticker-app.example/GifShow/online/android/pkgs/" + name + ".zip";
                        try {
                            cate.modifyDate = mDateFormat.parse(modifyDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // An unreadable online date becomes the current time, so it sorts as
                            // the newest.
                            cate.modifyDate = new Date();
                        }
                        cate.type = GifCategory.CategotyType.ONLINE;
                        ret.add(cate);
                        allCategoryMap.put(name, cate);
                    } else {
                        GifCategory oldCate = localCategoryMap.get(name);
                        Date newDate;
                        try {
                            newDate = mDateFormat.parse(modifyDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // The same fallback to the current time makes an unreadable online
                            // date count as newer than any earlier local date, so the local copy
                            // is marked expired.
                            newDate = new Date();
                        }
                        // A local entry with no date, such as a hot GIF, never counts as expired,
                        // and equal dates keep the local object.
                        if (oldCate.modifyDate != null && newDate.compareTo(oldCate.modifyDate) > 0) {     //本地有的
                            GifCategory cate = new GifCategory();
                            cate.chName = name_zh_CN;
                            cate.engName = name;
                            cate.count = oldCate.count;
                            cate.shown = true;   //初始创建都是显示
                            cate.onlinePkgSize = size;
                            cate.onlinePkgUrl = "http://files.sticker-app.example/GifShow/online/android/pkgs/" + name + ".zip";
                            cate.type = oldCate.type;//本地有这个包的话一定是可删除的包
                            cate.modifyDate = newDate;
                            cate.isExpired = true;
                            cate.isRecommand = isRecommand;
                            cate.isNew = isNew;
                            ret.add(cate);
                            allCategoryMap.put(name, cate);
                        }else{
                            // Overwrites the flags on the object that getLocalCategory returned.
                            oldCate.isRecommand = isRecommand;
                            oldCate.isNew = isNew;
                            ret.add(oldCate);
                            allCategoryMap.put(name, oldCate);
                        }
                    }
                }
            }
        }

        // allCategoryMap holds every online name that was kept, so local entries it covers are not
        // added twice.
        for (GifCategory cat : localCategory) {
            if(cat.engName.equals("80xiaoan"))
                continue;
            if (cat.type != GifCategory.CategotyType.HOTGIF && !allCategoryMap.containsKey(cat.engName)) { //本地未被覆盖的
                ret.add(cat);
            } else if (cat.type == GifCategory.CategotyType.HOTGIF && !allCategoryMap.containsKey(cat.engName)) { //本地未被覆盖的
                // Each uncovered hot entry goes to index 0, so several hot entries end up in
                // reverse of their local order.
                ret.add(0, cat);
            }
        }


        Log.i("loadTime", "" + loadTime);
        loadTime++;

        return ret;
    }

    /**
     * Re-reads and parses data.json on every call. It returns true when the "adnames" array holds
     * prefix, compared case-insensitively; a missing file, a missing key or a parse error gives
     * false.
     */
    public boolean isAdEmotion(String prefix){
        String onlinePath = UIApplication.mAppPath + "online/";
        String onlineDataFileName = onlinePath + "data.json";
        
        boolean exists = (new File(onlineDataFileName)).exists();
        try{
            if(exists)
            {
                String json = FileHelper.readFileAsString(onlineDataFileName);
                JSONTokener jsonParser = new JSONTokener(json);
                JSONObject objOnline = (JSONObject) jsonParser.nextValue();
                JSONArray arr = objOnline.getJSONArray("adnames");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        String strName = arr.getString(i);
                        if(strName.equalsIgnoreCase(prefix))
                        {
                            return true;
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Lists online packages that have no local copy, newest first. The presence check uses
     * getLocalCategory(true, true), so hidden local packages also count as present. Every entry
     * here gets a date, with the current time used when parsing fails, and the negated compareTo
     * sorts in descending date order.
     */
    public List<GifCategory> getOnlineCategory() {
        List<GifCategory> ret = new ArrayList<GifCategory>();
        HashMap<String, Boolean> dowoloaded = new HashMap<String, Boolean>();
        List<GifCategory> existItems = getLocalCategory(true, true);
        for (GifCategory category : existItems) {
            dowoloaded.put(category.engName, true);
        }
        //load online data
        String onlinePath = UIApplication.mAppPath + "online/";
        String onlineDataFileName = onlinePath + "data.json";
        JSONObject objOnline = null;
        JSONArray arr = null;
        if ((new File(onlineDataFileName)).exists()) {
            try {
                String json = FileHelper.readFileAsString(onlineDataFileName);
                objOnline = (JSONObject) new JSONTokener(json).nextValue();
                arr = objOnline.getJSONArray("data");
                objOnline.getString("urlBase");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (arr != null) {
                int n = arr.length();
                for (int i = 0; i < n; i++) {
                    JSONObject obj = null;
                    String name = null;
                    String name_zh_CN = null;
                    String modifyDate = null;
                    String size = null;
                    boolean isRecommand = false;
                    boolean isNew = false;
                    int num = 0;
                    try {
                        obj = (JSONObject) arr.get(i);
                        name = obj.getString("name");
                        name_zh_CN = obj.getString("name-zh_CN");
                        modifyDate = obj.getString("modifyDate");
                        num = obj.getInt("num");
                        size = obj.getString("size");
                        isRecommand = obj.has("recommand") && obj.getString("recommand").compareTo("true") == 0;
                        isNew = obj.has("new") && obj.getString("new").compareTo("true") == 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    // Skips names already present locally and the excluded package.
                    if (!dowoloaded.containsKey(name) && name!=null && !name.equals("80xiaoan")) {
                        GifCategory cate = new GifCategory();
                        cate.chName = name_zh_CN;
                        cate.engName = name;
                        cate.count = num;
                        cate.shown = true;   //初始创建都是显示
                        cate.onlinePkgSize = size;
                        cate.isRecommand = isRecommand;
                        cate.isNew = isNew;
                        cate.onlinePkgUrl = "http://files.sticker-app.example/GifShow/online/android/pkgs/" + name + ".zip";
                        try {
                            cate.modifyDate = mDateFormat.parse(modifyDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            cate.modifyDate = new Date();
                        }
                        cate.type = GifCategory.CategotyType.ONLINE;
                        ret.add(cate);
                    }
                }
            }
        }
        Collections.sort(ret, new Comparator<GifCategory>() {
            @Override
            public int compare(GifCategory s1, GifCategory s2) {
                return -s1.modifyDate.compareTo(s2.modifyDate);
            }
        });
        return ret;
    }

    /**
     * Rebuilds the full local list, hidden entries included, on every call, which also rebuilds
     * mHotCategories. The match is exact and case-sensitive, and the result is null when nothing
     * matches.
     */
    public GifCategory getCategoryByName(String name) {
        GifCategory ret = null;
        List<GifCategory> ret2 = getLocalCategory(false, true);
        for(GifCategory category : ret2) {
            if(category.engName.equals(name)) {
                ret = category;
                break;
            }
        }
        return ret;
    }

    /**
     * The next getLocalCategory call with onlyName false rebuilds the list from the hot file.
     */
    public void refreshHotCategory() {
        if (mHotCategories != null)
            mHotCategories.clear();
        mHotCategories = null;
    }

    /**
     * Runs a background GET of the download counter with a 4000 ms connect timeout and buffers the
     * whole body. A non-empty body overwrites counter.json and is parsed into a new map. Any
     * exception is swallowed, leaving the previous map in place, and nothing runs on the UI thread
     * afterwards.
     */
    public void updateDownloadTime() {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    URL u = new URL("http://stats.sticker-app.example/online/manage/counter.php");
                    HttpURLConnection c = (HttpURLConnection) u.openConnection();
                    c.setConnectTimeout(4000);
                    c.setRequestMethod("GET");
                    c.connect();
                    InputStream in = c.getInputStream();
                    final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ( (len = in.read(buffer)) != -1){
                        outStream.write(buffer, 0, len);
                    }
                    if (outStream.size() > 0) {
                        String counterPath = UIApplication.mAppPath + "online/counter.json";
                        File file = new File(counterPath);
                        if (!file.exists())
                            file.createNewFile();
                        if (file.exists()) {
                            FileOutputStream fileOut = new FileOutputStream(counterPath);
                            outStream.writeTo(fileOut);
                            fileOut.close();
                            // filled aside, then swapped in, so the screens never read a map being filled
                            HashMap<String, String> times = new HashMap<String, String>();
                            String content = FileHelper.readFileAsString(counterPath);
                            Map<String, Object> counterMap = JsonHelper.toMap(content);
                            for(Map.Entry<String, Object> entry : counterMap.entrySet()) {
                                times.put(entry.getKey(), entry.getValue().toString());
                            }
                            mCategoryDownloadTimes = times;
                        }
                    }
                    outStream.close();
                    in.close();
                    c.disconnect();
                } catch(Exception e) {
                }
                return true;
            }
            @Override
            protected void onPostExecute(Boolean updated) {
            }
        };
        task.execute();
    }

    /**
     * Empty means not yet loaded; the getter fills it from counter.json.
     */
    protected HashMap<String, String> mCategoryDownloadTimes = new HashMap<String, String>();

    /**
     * Loads from counter.json only while the map is empty, storing each value's toString. If the
     * file is missing or unreadable the map stays empty and the next call tries again. The live
     * map is returned; a later updateDownloadTime replaces the field, so an earlier caller keeps
     * the older map.
     */
    public Map<String, String> getCategoryDownloadTimes() {
        if (mCategoryDownloadTimes.size() == 0) {
            try {
                String counterPath = UIApplication.mAppPath + "online/counter.json";
                String content = FileHelper.readFileAsString(counterPath);
                Map<String, Object> counterMap = JsonHelper.toMap(content);
                for(Map.Entry<String, Object> entry : counterMap.entrySet()) {
                    mCategoryDownloadTimes.put(entry.getKey(), entry.getValue().toString());
                }
            } catch (Exception e) {
            }
        }
        return mCategoryDownloadTimes;
    }

    /**
     * Returns cached names or reads them from the names/ file, splitting on the full-width comma
     * "，". When the file is missing or reads as null, it starts a remote fetch and returns null
     * now; the list arrives later through GIF_NAMES_UPDATED. A read exception returns null without
     * a fetch, and so do an empty engName and a rejected file name.
     */
    public ArrayList<String> loadGifNames(GifCategory category) {
        ArrayList<String> list = null;
        if (category == null || category.engName == null || category.engName.length() == 0)
            return list;
        String prefix = category.engName;
        if (mGifNames.containsKey(prefix)) {
            list = mGifNames.get(prefix);
        } else {
            String dirPath = UIApplication.mAppPath + "names/";
            String fileName = getGifName(category);
            if (fileName != null) {
                String filePath = dirPath + fileName;
                File f = new File(filePath);
                if (f.exists()) {
                    try {
                        String str = FileHelper.readFileAsString(filePath);
                        if (str != null) {
                            String[] arr = str.split("，");
                            ArrayList<String> names = new ArrayList<String>(Arrays.asList(arr));
                            mGifNames.put(prefix, names);
                            list = names;
                        } else {
                            loadGifNamesRemote(category);
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    loadGifNamesRemote(category);
                }
            }
        }
        return list;
    }

    /**
     * Packaged or undated categories map to engName plus ".txt"; others add a dash and the
     * formatted modifyDate, so a newer package version uses a new file. Names that resolve outside
     * names/ give null; for example, an engName of "../x" is rejected.
     */
    private String getGifName(GifCategory category) {
        String fileName = null;
        if (category != null && category.engName != null) {
            fileName = category.engName;
            if (category.modifyDate != null && category.type != GifCategory.CategotyType.PACKAGED) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                fileName = category.engName + "-" + f.format(category.modifyDate);
            }
            fileName += ".txt";
            String dirPath = UIApplication.mAppPath + "names/";
            if (!isInsideDir(dirPath, dirPath + fileName))
                fileName = null;
        }
        return fileName;
    }

    /**
     * Compares canonical paths. The appended separator keeps a sibling directory such as "names2"
     * from matching the "names" prefix, and an IOException gives false.
     */
    private static boolean isInsideDir(String dirPath, String filePath) {
        try {
            String base = new File(dirPath).getCanonicalPath() + File.separator;
            return new File(filePath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Drops the cache entry and the local file, then fetches again, so the names are available
     * only after the background task finishes. A rejected file name returns before anything is
     * deleted or fetched.
     */
    public void reloadGifNames(final GifCategory category) {
        if (category == null || category.engName == null || category.engName.length() == 0)
            return;
        String prefix = category.engName;
        if (mGifNames.containsKey(prefix)) {
            mGifNames.remove(prefix);
        }
        String dirPath = UIApplication.mAppPath + "names/";
        String fileName = getGifName(category);
        if (fileName == null)
            return;
        String filePath = dirPath + fileName;
        File f = new File(filePath);
        if (f.exists())
            f.delete();
        loadGifNamesRemote(category);
    }
    
    /**
     * The background step creates names/, downloads the file and reads it. It returns "" on any
     * exception and null for a rejected file name, and both are ignored on the UI thread.
     * onPostExecute runs on the main thread, replaces the cache entry and posts GIF_NAMES_UPDATED
     * with the prefix.
     */
    private void loadGifNamesRemote(final GifCategory category) {
        if (category == null)
            return;
        final String prefix = category.engName;
        if (prefix == null || prefix.length() == 0)
            return;
        
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                String s = null;
                try {
                    String dirPath = UIApplication.mAppPath + "names/";
                    String fileName = getGifName(category);
                    if (fileName == null)
                        return s;
                    String filePath = dirPath + fileName;
                    
                    new File(dirPath).mkdirs();
                    String serverPath = "http://files.sticker-app.example/GifShow/online/names/" + fileName;
                    
                    FileHelper.download(serverPath, filePath);
                    s = FileHelper.readFileAsString(filePath);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    s = "";
                }
                return s;
            }
            @Override
            protected void onPostExecute(String str) {
                if (str != null && str.length() != 0) {
                    String[] arr = str.split("，");
                    ArrayList<String> names = new ArrayList<String>(Arrays.asList(arr));
                    GifManager.mGifNames.put(category.engName, names);
                    HashMap<String, String> m = new HashMap<String, String>();
                    m.put("prefix", category.engName);
                    NotificationCenter.defaultCenter().postNotification("GIF_NAMES_UPDATED", m);
                }
            }
        };
        task.execute();
    }
    
    /**
     * Returns the live list; after a refresh that found no file or hit an error it is empty, not
     * null.
     */
    public List<AdCategory> getTabAds() {
        if (allTabAds == null)
            refreshTabAds();
        return allTabAds;
    }

    /**
     * Gives null instead of an empty list.
     */
    public ArrayList<AdCategory> getAllMakeStickerAd() {
        if (makeStickerAds == null)
            refreshTabAds();
        return makeStickerAds.size() == 0 ? null : makeStickerAds;
    }

    /**
     * Picks an ad by weight using running totals stored in ceil. For example, weights 1 and 3 give
     * ceil values 1 and 4, and nextInt(4) yields 0 to 3: 0 picks the first ad and 1 to 3 pick the
     * second. The total must be above zero, because nextInt rejects a bound that is not positive.
     */
    public AdCategory getMakeStickerAd() {
        if (makeStickerAds == null)
            refreshTabAds();
        if (makeStickerAds.size() == 0)
            return null;
        int weights = 0;
        for (int i = 0; i < makeStickerAds.size(); i++) {
            AdCategory ad = makeStickerAds.get(i);
            weights += ad.weight;
            // ceil is recomputed before each pick, because getRandomTabAd writes its own totals
            // into these same objects.
            ad.ceil = weights;
        }

        Random random = new Random();
        int randomIndex = random.nextInt(weights);
        for (int i = 0; i < makeStickerAds.size(); i++) {
            AdCategory ad = makeStickerAds.get(i);
            if (ad.ceil > randomIndex) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Returns the first recommended ad in file order, or null.
     */
    public AdCategory getRecommend() {
        if (allRecommends == null)
            refreshTabAds();
        return allRecommends.size() == 0 ? null : allRecommends.get(0);
    }

    /**
     * Replaces all three lists with new empty ones before reading, so a missing file or an error
     * leaves them empty, not null, and the getters do not retry. An exception partway keeps the
     * ads added so far and returns without changing spotOwnAd.
     */
    public void refreshTabAds() {
        allTabAds = new ArrayList<AdCategory>();
        makeStickerAds = new ArrayList<AdCategory>();
        allRecommends = new ArrayList<AdCategory>();
        String onlinePath = UIApplication.mAppPath + "online/";
        String onlineDataFileName = onlinePath + "data.json";
        
        boolean exists = (new File(onlineDataFileName)).exists();
        try{
            if(exists) {
                String json = FileHelper.readFileAsString(onlineDataFileName);
                JSONTokener jsonParser = new JSONTokener(json);
                JSONObject objOnline = (JSONObject) jsonParser.nextValue();
                JSONArray tabAds = objOnline.getJSONArray("tab_ads");
                for (int i = 0; i < tabAds.length(); i++) {
                    JSONObject obj = (JSONObject)tabAds.get(i);
                    AdCategory ad = new AdCategory(obj);
                    if(ad.valid)
                    {
                        allTabAds.add(ad);
                        if(ad.hasRoundIcon)
                            makeStickerAds.add(ad);
                        if (ad.isRecommend)
                            allRecommends.add(ad);
                        adMap.put(ad.packageName, ad);
                    }
                }
                // Read only after all ads are loaded; it becomes true only when the value is "1",
                // and a missing key leaves it unchanged.
                spotOwnAd = objOnline.getString("spot_own_ad").equals("1");
            }
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
    }

    /**
     * Uses the same cumulative-weight pick as getMakeStickerAd, over all tab ads.
     */
    public AdCategory getRandomTabAd() {
        List<AdCategory> ads = getTabAds();
        if (ads.size() == 0) 
            return null;
        int weights = 0;
        for (int i = 0; i < ads.size(); i++) {
            AdCategory ad = ads.get(i);
            weights += ad.weight;
            ad.ceil = weights;
        }

        Random random = new Random();
        int randomIndex = random.nextInt(weights);
        for (int i = 0; i < ads.size(); i++) {
            AdCategory ad = ads.get(i);
            if (ad.ceil > randomIndex) {
                return ad;
            }
        }
        return null;
    }
    
    /**
     * Called with a package name. If the package belongs to a known ad that is not yet marked
     * installed, it marks it and sends the "tab_ad_installed" statistic. For known ads that are
     * not recommends, it then starts the app through its launch intent. Any exception from the
     * lookup or the launch is swallowed.
     */
    public void onApkInstalled(Context context, String packageName) {
        try {
            AdCategory ad = (AdCategory)adMap.get(packageName);
            if (ad != null && !ad.isAdInstalled()) {
                ad.markAdInstalled();
                HashMap<String, String> info = new HashMap<String, String>();
                info.put("item", ad.appName);
                Util.Statistic(UIApplication.getApp(), "tab_ad_installed", info, 0);
            }
            /// for recommend
            if (ad != null && !ad.isRecommend) {
                final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
                new Intent();
                final Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
                context.startActivity(launchIntent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stays true until refreshTabAds reads "spot_own_ad".
     */
    public boolean spotOwnAd = true;
}
