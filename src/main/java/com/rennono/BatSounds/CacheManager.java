package com.rennono.BatSounds;

/**
 * What AudioCacheService is: the one manager of the app's audio cache.
 */
interface CacheManager {
}
