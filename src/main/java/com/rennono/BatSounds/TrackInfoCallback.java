package com.rennono.BatSounds;

// SKELETON: signatures only; issue 6 settles it.
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
