/*
 * Each start command downloads one APK on its own thread into the app's apk folder, launches the
 * system installer if the download succeeds, and stops with that command's id.
 */
package com.norromex.show.update;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.norromex.show.FileHelper;
import com.norromex.show.UIApplication;

import java.io.File;

/** Downloads an advertised app's APK ("url") and asks the installer to install it. */
public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent or a missing url ends the command at once.
		final String url = intent == null ? null : intent.getStringExtra("url");
		if (url == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread() {
			@Override
			public void run() {
				File apk = new File(UIApplication.mAppPath + "apk/" + url.substring(url.lastIndexOf('/') + 1));
				if (FileHelper.download(url, apk.getPath())) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					// This flag is needed because the activity is started from a service, which
					// has no task of its own.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				}
				// Stopping by startId, even after a failed download, lets a newer command keep the
				// service running.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}
}
