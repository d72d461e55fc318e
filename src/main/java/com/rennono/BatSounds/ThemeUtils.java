package com.rennono.BatSounds;

import android.content.Context;

// SKELETON: signatures only; issue 4 gives it its behaviour.
final class ThemeUtils {
	private ThemeUtils() { }

	static int resolveColor(Context context, int attr) { return 0; }
	static int resolveResourceId(Context context, int attr) { return 0; }
	static int getPrimaryColor(Context context) { return 0; }
	static Context createThemedContext(Context context, int themeId) { return context; }
	static int getInactiveColor(Context context, int accentColor) { return accentColor; }
}
