/*
 * Hosts DownloadFragment in the settings container; switchActivity only starts the intent it is
 * given.
 */
package com.norromex.show.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.norromex.show.DownloadFragment;
import com.norromex.show.R;

/** The settings screen: the category manager. */
public class Settings extends FragmentActivity {
	public static void switchActivity(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		// After recreation the fragment manager restores the existing fragment, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.settings_container, new DownloadFragment()).commit();
	}
}
