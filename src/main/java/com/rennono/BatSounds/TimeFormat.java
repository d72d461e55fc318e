package com.rennono.BatSounds;

// SKELETON: signatures only; issue 4 gives it its behaviour.
final class TimeFormat {
	private TimeFormat() { }

	static String format(int millis) { return "0:00"; }
}
