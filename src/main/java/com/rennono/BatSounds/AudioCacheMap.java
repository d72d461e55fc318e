package com.rennono.BatSounds;

// SKELETON: signatures only; issue 8 gives it its behaviour.
class AudioCacheMap {
	interface FileDeleteListener {
		void onDeleted(String fromUri, String toPath, boolean result);
	}

	static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

	CacheStatusListener statusListener;
	FileDeleteListener deleteListener;

	AudioCacheMap(int size, FileDeleteListener deleteListener) { this.deleteListener = deleteListener; }

	void setCompleted(String key, boolean completed) { }
	void setSize(String key, int size) { }
	void setSizeAndState(String key, int size, CacheItem.CacheState state) { }
	void setState(String key, CacheItem.CacheState state) { }
	CacheItem.CacheState getState(String key) { return CacheItem.CacheState.NONE; }
	void mergeFrom(AudioCacheMap other) { }
	boolean isDownloaded(String key) { return false; }
	boolean contains(String key) { return false; }
	String getPath(String key) { return ""; }
	void setPath(String key, String path) { }
	String getDirectory() { return ""; }
	String createFileName(String uri) { return ""; }
	CacheItem getItem(String key) { return CacheItem.empty(); }
	String getFileName(String key) { return ""; }
}
