/*
 * Answers one static question by asking Android's connectivity service for the active network. It
 * reports connected only when such a network exists and says it is connected.
 */
package com.rennono.BatSounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, as Android's connectivity service reports it.
 */
final class ConnectivityCheck {
	/** The application context, set by AudioCacheService when it is created. */
	static Context context;

	private ConnectivityCheck() { }

	static boolean isConnected() {
		// Until the service sets the context, the device counts as offline.
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
