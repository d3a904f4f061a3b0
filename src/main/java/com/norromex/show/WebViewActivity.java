/*
 * Shows a URL in a WebView under a colored title bar. switchActivity packs the url, title,
 * background resource and icon path into the caller's intent, and onCreate reads the same keys
 * back.
 */
package com.norromex.show;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

/** A web page (a category's story) under a title bar with the category's icon. */
public class WebViewActivity extends Activity {
	public static void switchActivity(Activity activity, Intent intent, String url, String title, int titleBackground,
			String iconPath) {
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("titleBackground", titleBackground);
		intent.putExtra("iconPath", iconPath);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		Intent intent = getIntent();
		// A missing titleBackground extra gives resource 0, which clears the background.
		findViewById(R.id.title_bar).setBackgroundResource(intent.getIntExtra("titleBackground", 0));
		((TextView) findViewById(R.id.title_text)).setText(intent.getStringExtra("title"));
		String iconPath = intent.getStringExtra("iconPath");
		// Without an icon path, the icon view keeps the image from the layout.
		if (iconPath != null)
			((ImageView) findViewById(R.id.title_icon)).setImageBitmap(BitmapFactory.decodeFile(iconPath));
		WebView webView = (WebView) findViewById(R.id.webview);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(intent.getStringExtra("url"));
	}
}
