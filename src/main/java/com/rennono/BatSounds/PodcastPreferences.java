/*
 * Reads one setting from the default shared preferences on each call, with no caching.
 */
package com.rennono.BatSounds;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default shared preferences.
 */
final class PodcastPreferences {
	private PodcastPreferences() { }

	/** How podcasts are played: the stored "stream_type" name, STREAM when none is stored. */
	static StreamType getStreamType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("stream_type", StreamType.STREAM.name());
		// valueOf throws IllegalArgumentException when the stored name matches no StreamType
		// constant.
		return StreamType.valueOf(name);
	}
}
