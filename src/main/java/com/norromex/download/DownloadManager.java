/*
 * Fetches the online configuration JSON into online/data.tmp, checks that it parses as an object
 * holding thumbsModifyDate, thumbsUrl and state, passes state to TipsManager, and only then copies
 * the file over online/data.json. A failed download or a parse error skips the copy and leaves the
 * existing data.json as it was.
 */
package com.norromex.download;

import com.norromex.show.FileHelper;
import com.norromex.show.UIApplication;
import com.norromex.show.dal.TipsManager;

import java.io.File;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DownloadManager {
    public static void downloadOnline(String url) {
        String destFileName = UIApplication.mAppPath + "online/data.json";
        String tmpFileName = UIApplication.mAppPath + "online/data.tmp";
        if (FileHelper.download(url, tmpFileName)) {
            String tmpFilePath = destFileName.substring(0,
                    destFileName.lastIndexOf('/') + 1);
            File desFile = new File(tmpFilePath);
            desFile.mkdirs();

            try {

                String lastModifyDate = TipsManager.getLastOnlineModifyDate();
                String data = FileHelper.readFileAsString(tmpFileName);
                JSONTokener jsonParser = new JSONTokener(data);
                JSONObject object = (JSONObject) jsonParser.nextValue();

                // getString and getInt throw when a key is missing or has the wrong type, which
                // jumps to the empty catch, so the copy below runs only for a file holding all
                // three keys.
                String thumbsModifyDate = object
                        .getString("thumbsModifyDate");
                String newThumbUrl = object.getString("thumbsUrl");
                int state = object.getInt("state");
                TipsManager.getInstance().setOnlineState(state);
                FileHelper.copyFile(new File(tmpFileName), new File(
                        destFileName));
            } catch (Exception e) {

            }
        }
    }
}
