package com.rennono.BatSounds;

// SKELETON: signatures only; issue 4 gives it its behaviour.
final class RequestCodes {
	private RequestCodes() { }

	static int next() { return 0; }
}
