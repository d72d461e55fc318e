/*
 * A plain holder whose fields stay null until the lookup sets them.
 */
package com.rennono.BatSounds;

/** The details a track-info lookup found beside the item's own title and description. */
class TrackInfo {
	String artist;
	String album;
	String year;
}
