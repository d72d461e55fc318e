package com.rennono.BatSounds;

// SKELETON: signatures only; issue 8 gives it its behaviour.
class CacheItem {
	enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	CacheState state = CacheState.NONE;
	boolean downloaded;
	String fileName = "";

	static CacheItem empty() { return new CacheItem(); }
}
