package com.rennono.BatSounds;

import android.app.Activity;
import android.widget.LinearLayout;

// SKELETON: signatures only; issue 4 gives it its behaviour.
final class AdManager {
	private AdManager() { }

	static void loadContentAd(Activity activity, LinearLayout layout) { }

	static void reload() { }
}
