/*
 * A plain holder of counts and the current song. A new instance has zero counts and an empty song
 * title; empty() always hands back the same object.
 */
package com.rennono.BatSounds;

/**
 * A live stream's stats as its server's /7.html page gives them. empty() stands for a page that
 * could not be read, and is one shared instance that callers compare by reference.
 */
class PodcastResult {
	private static final PodcastResult EMPTY = new PodcastResult();

	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	/**
	 * Starts empty rather than null, so getCurrentSong never returns null on a new result.
	 */
	String currentSong = "";

	String getCurrentSong() { return currentSong; }

	static PodcastResult empty() { return EMPTY; }
}
