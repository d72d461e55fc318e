package com.rennono.BatSounds;

// SKELETON: signatures only; issue 6 settles it.
class TrackInfo {
	String artist;
	String album;
	String year;
}
