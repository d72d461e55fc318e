/*
 * Looks up theme attributes on a context. A colour attribute resolves either to an inline colour
 * value or, through its resource id, to a colour resource, and any other attribute resolves to its
 * resource id. Both lookups return 0 when the theme lacks the attribute.
 */
package com.rennono.BatSounds;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
	private ThemeUtils() { }

	/** The colour the theme gives attr, or 0 when it gives none. */
	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		// A literal colour in the theme is already the ARGB value; anything else is looked up by
		// resource id.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
			return value.data;
		return (value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0);
	}

	/** The resource (such as a style) the theme gives attr, or 0 when it gives none. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return (context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0);
	}

	static int getPrimaryColor(Context context) {
		return resolveColor(context, R.attr.colorPrimary);
	}

	/** The context's theme with the style themeId laid over it. */
	static Context createThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/** The accent at two fifths of its opacity, so an off mode shows faded beside an on one. */
	static int getInactiveColor(Context context, int accentColor) {
		// Example: an opaque accent with alpha 255 becomes alpha 255 * 2 / 5 = 102, with red,
		// green and blue unchanged.
		return Color.argb(Color.alpha(accentColor) * 2 / 5, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));
	}
}
