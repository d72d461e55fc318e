/*
 * A mutable record that starts in state NONE, not downloaded, with an empty file name and path.
 * empty() builds a new instance on every call, so callers may change what it returns.
 */
package com.rennono.BatSounds;

/**
 * One entry of an AudioCacheMap: where a uri's download stands and where its file is.
 */
class CacheItem {
	enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	CacheState state = CacheState.NONE;
	/** The file at path holds the whole download. */
	boolean downloaded;
	/** The name of the file inside the cache directory. */
	String fileName = "";
	String path = "";
	int size;

	static CacheItem empty() {
		return new CacheItem();
	}
}
