package com.rennono.BatSounds;

// SKELETON: signatures only; issue 8 gives it its behaviour.
final class ConnectivityCheck {
	private ConnectivityCheck() { }

	static boolean isConnected() { return false; }
}
