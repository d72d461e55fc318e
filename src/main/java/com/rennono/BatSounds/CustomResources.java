package com.rennono.BatSounds;

/**
 * The attribute arrays of the app's custom views, as aapt makes them from res/values/attrs.xml.
 */
final class CustomResources {
	static final class Styleable {
		/** 0 aspectMatch (flags), 1 heightRatio, 2 parentId, 3 widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
