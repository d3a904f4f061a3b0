/*
 * Shows the sticker layout and puts a StickerFragment in its container.
 */
package com.norromex.show.sticker;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.norromex.show.R;

/** The face-sticker maker's screen. */
public class StickerActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticker_activity);
		// Skipped on recreation, where the fragment manager has already restored the fragment;
		// adding again would stack a second one.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.sticker_container, new StickerFragment()).commit();
	}
}
