package com.rennono.BatSounds;

// SKELETON: signatures only; issue 6 gives it its behaviour.
class PodcastResult {
	private static final PodcastResult EMPTY = new PodcastResult();

	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;

	String getCurrentSong() { return ""; }

	static PodcastResult empty() { return EMPTY; }
}
