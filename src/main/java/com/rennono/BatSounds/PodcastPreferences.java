package com.rennono.BatSounds;

import android.content.Context;

// SKELETON: signatures only; issue 4 gives it its behaviour.
final class PodcastPreferences {
	private PodcastPreferences() { }

	static StreamType getStreamType(Context context) { return StreamType.STREAM; }
}
