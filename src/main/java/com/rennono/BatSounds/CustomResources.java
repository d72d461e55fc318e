package com.rennono.BatSounds;

// SKELETON: signatures only; issue 9 gives it its behaviour.
final class CustomResources {
	static final class Styleable {
		static final int[] AspectRatioImageView = new int[0];
	}
}
