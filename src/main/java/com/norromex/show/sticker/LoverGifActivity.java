/*
 * Reuses AddTextActivity with a single text box, filled in advance from the stored lover name, and
 * saves the typed name back when a GIF is made.
 */
package com.norromex.show.sticker;

import java.util.ArrayList;

/** The lover's-name GIFs: AddTextActivity on LoverGifManager's category, with the saved name. */
public class LoverGifActivity extends AddTextActivity {
	@Override
	protected TextGifCategory category() {
		return LoverGifManager.sharedManager().category;
	}

	@Override
	protected ArrayList<String> defaultTexts() {
		ArrayList<String> texts = new ArrayList<String>();
		if (LoverGifManager.sharedManager().loverName() != null)
			texts.add(LoverGifManager.sharedManager().loverName());
		return texts;
	}

	@Override
	protected int inputCount() {
		return 1;
	}

	@Override
	protected void onTextsEntered(ArrayList<String> texts) {
		// make has already rejected empty texts, so the first entry here is a filled-in name.
		LoverGifManager.sharedManager().setLoverName(texts.get(0));
	}
}
