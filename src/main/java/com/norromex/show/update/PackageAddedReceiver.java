/*
 * On a package-added broadcast, passes the package name to GifManager so the matching ad is marked
 * installed.
 */
package com.norromex.show.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norromex.show.dal.GifManager;

/** An app that was installed: its ad is marked installed. */
public class PackageAddedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// For a package:com.example.game URI, the part passed is com.example.game.
		if (intent.getData() != null)
			GifManager.getInstance().onApkInstalled(context, intent.getData().getSchemeSpecificPart());
	}
}
