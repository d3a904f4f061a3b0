/*
 * Tracks whether there is new content to flag, keeping each flag in the app's shared preferences.
 * Online news is found by comparing the thumbsModifyDate string in online/data.json with the last
 * value stored by watchedNewOnlineRes. Local news is a boolean set by gotNewLocalRes and cleared
 * by watchedNewLocalRes. setPackageDead reports a damaged package, removes it from pkgs/local.json
 * and shows a toast naming it.
 */
package com.norromex.show.dal;

import android.os.Environment;
import android.widget.Toast;

import com.norromex.show.FileHelper;
import com.norromex.show.R;
import com.norromex.show.UIApplication;
import com.norromex.show.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TipsManager {
    private static TipsManager instance = null;

    /**
     * The instance has no fields, so all state lives in shared preferences and in static file
     * reads.
     */
    public static TipsManager getInstance() {
        if (instance == null) {
            instance = new TipsManager();
        }

        return instance;
    }

    //获取线上资源的最后修改日期
    public static String getLastOnlineModifyDate() {
        // Any read or parse failure, including a top-level value that is not an object, returns
        // the empty string.
        String lastOnlineModifyDate = "";

        try {
            String onlineDataFileName = UIApplication.mAppPath + "online/data.json";
            String json = FileHelper.readFileAsString(onlineDataFileName);

            JSONTokener jsonParser = new JSONTokener(json);
            JSONObject myJsonObject = (JSONObject) jsonParser.nextValue();

            lastOnlineModifyDate = myJsonObject.getString("thumbsModifyDate");
        } catch (Exception e) {
        }

        return lastOnlineModifyDate;
    }

    //获取线上资源路径
    public static String getOnlineThumbsDir() {
        // Reads the same data.json as above, but a failure returns null here.
        String onlineThumbsDir = null;
        try {
            String onlineDataFileName = UIApplication.mAppPath + "online/data.json";
            String json = FileHelper.readFileAsString(onlineDataFileName);

            JSONTokener jsonParser = new JSONTokener(json);

            JSONObject myJsonObject = (JSONObject) jsonParser.nextValue();
            onlineThumbsDir = myJsonObject.getString("thumbsBaseUrl");

        } catch (Exception e) {
        }

        return onlineThumbsDir;
    }

    //检查是否有新的线上资源
    public boolean hasNewOnlineRes() {
        // Without mounted external storage this always reports no news.
        Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (!isSDPresent) return false;

        String lastOnlineModifyDate = getLastOnlineModifyDate();
        String lastOnlineModifyDateWatched = UIApplication.getSharedPreferences().getString("lastOnlineModifyDate_NewTipsWatched", "");

        // Exact string comparison. With no stored value and a date present in the file, the result
        // is true until watchedNewOnlineRes stores that date. If the file is unreadable, both
        // sides are empty and the result is false.
        if (lastOnlineModifyDate.compareTo(lastOnlineModifyDateWatched) != 0) {
            return true;
        }

        return false;
    }

    //标记线上新资源已查看
    public void watchedNewOnlineRes() {
        // If data.json is unreadable, the empty string is stored.
        String lastOnlineModifyDate = getLastOnlineModifyDate();
        UIApplication.getSharedPreferences().edit().putString("lastOnlineModifyDate_NewTipsWatched", lastOnlineModifyDate).commit();
    }

    public void gotNewLocalRes() {
        UIApplication.getSharedPreferences().edit().putBoolean("new_tips_local", true).commit();
    }

    public boolean hasNewLocalRes() {
        return UIApplication.getSharedPreferences().getBoolean("new_tips_local", false);
    }

    public void watchedNewLocalRes() {
        UIApplication.getSharedPreferences().edit().putBoolean("new_tips_local", false).commit();
    }

    public int getOnlineState() {
        // Defaults to 0 when never set.
        return UIApplication.getSharedPreferences().getInt("online_state", 0);
    }

    public void setOnlineState(int state) {
        UIApplication.getSharedPreferences().edit().putInt("online_state", state).commit();
    }

    public void setThumbDead() {
        Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!isSDPresent) return;

        // Removing the key, rather than writing a value, makes any later read of
        // lastCheckOnlineDate fall back to its default. Nothing is removed when storage is not
        // mounted.
        UIApplication.getSharedPreferences().edit().remove("lastCheckOnlineDate").commit();
    }

    public void setPackageDead(String engName) {
        Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!isSDPresent) return;


        Map<String, String> purchase = new HashMap<String, String>();
        purchase.put("package", engName);
        // The statistic is sent before local.json is read, so it is reported even when the file
        // update fails.
        Util.Statistic(UIApplication.getApp(), "damaged_android", purchase, 0);

        String local = UIApplication.mAppPath + "pkgs/" + "local.json";

        JSONArray arr = null;
        JSONArray arrOut = new JSONArray();

        try {
            String json = FileHelper.readFileAsString(local);
            JSONTokener jsonParser = new JSONTokener(json);
            arr = (JSONArray) jsonParser.nextValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the file is missing or not a JSON array, arr is empty and the rewrite below stores an
        // empty array.
        if (arr == null) {
            arr = new JSONArray();
        }

        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = (JSONObject) arr.get(i);


                // Entries whose name differs are copied. Each matching entry, duplicates included,
                // is dropped and gets its own toast, built from two resource strings around its
                // name-zh_CN value. An entry without name throws JSONException, which skips the
                // rewrite and leaves the file unchanged.
                if (obj.getString("name").compareTo(engName) != 0) {
                    arrOut.put(obj);
                } else {
                    String msg = UIApplication.getApp().getResources().getString(R.string.notification_package_damaged1);
                    msg += obj.getString("name-zh_CN");
                    msg += UIApplication.getApp().getResources().getString(R.string.notification_package_damaged2);
					Toast.makeText(UIApplication.getApp(), msg, Toast.LENGTH_LONG).show();
                }
            }

            String localStr = arrOut.toString();
            FileHelper.writeFileAsString(local, localStr);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
