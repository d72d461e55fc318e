/*
 * A single callback that receives a file name and the CacheState it has just moved to.
 */
package com.rennono.BatSounds;

/**
 * Told of every change of a cached item's state.
 */
interface CacheStatusListener {
	void onStatusChanged(String file, CacheItem.CacheState status);
}
