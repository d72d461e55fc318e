package com.rennono.BatSounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ads and leaves the ad layout
 * empty.
 */
final class AdManager {
	private AdManager() { }

	static void loadContentAd(Activity activity, LinearLayout layout) {
		if (layout != null)
			layout.removeAllViews();
	}

	static void reload() { }
}
