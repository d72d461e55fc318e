package com.rennono.BatSounds;

import android.content.Context;

// SKELETON: signatures only; issue 4 gives it its behaviour.
final class ActivityTitles {
	private ActivityTitles() { }

	static String getTitle(Context context, int index) { return ""; }
}
