/*
 * A one-method interface that hands a lookup's result to whatever shows it.
 */
package com.rennono.BatSounds;

/** Gets the result of a track-info lookup; null when nothing was found. */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
