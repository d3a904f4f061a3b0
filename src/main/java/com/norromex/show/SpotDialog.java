/*
 * Builds and shows a title-less dialog for one AdCategory. It shows the ad's image, taken from the
 * spot-sized cache when present and otherwise loaded from imageURL, along with its name and a
 * close button. The action button marks the ad used, logs a tab_ad_click event with the ad name
 * and the caller's from label, acts on the link, and closes the dialog.
 */
package com.norromex.show;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.norromex.show.dal.AdCategory;
import com.norromex.show.update.UpdateService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

/** An ad's spot: its big image and name, and a button that gets the app. */
public class SpotDialog {
	public static void ywqcSpot(final Context context, final AdCategory ad, final String from) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.spot_dialog);
		ImageView image = (ImageView) dialog.findViewById(R.id.spot_image);
		if (ad.isCacheExist(AdCategory.AdCacheType.SPOT))
			ad.loadImage(image, AdCategory.AdCacheType.SPOT);
		else
			ImageLoader.getInstance().displayImage(ad.imageURL, image);
		((TextView) dialog.findViewById(R.id.spot_name)).setText(ad.appName.split("==")[0]);
		dialog.findViewById(R.id.spot_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.spot_action).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ad.markAdUsed();
				HashMap<String, String> info = new HashMap<String, String>();
				info.put("item", ad.appName);
				info.put("from", from);
				Util.Statistic(context, "tab_ad_click", info, 0);
				// an APK link is downloaded and installed, any other link opens
				if (ad.appLink.endsWith("apk")) {
					context.startService(new Intent(context, UpdateService.class).putExtra("appName", ad.appName)
							.putExtra("url", ad.appLink).putExtra("packageName", context.getPackageName()));
				} else {
					try {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.appLink)));
					} catch (Throwable e) {
					}
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
