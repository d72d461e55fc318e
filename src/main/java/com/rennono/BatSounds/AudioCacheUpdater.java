/*
 * Handles each request on the IntentService worker thread. It reads the target file name, key and
 * path from the intent extras and answers with a single local broadcast whose action is SAVED,
 * CANCELLED or ERROR.
 */
package com.rennono.BatSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.rennono.BatSounds.CacheItem.CacheState;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the file's map is taken
 * from AudioCacheService's registry, else read from the file, else started empty; the item is
 * marked downloaded and the file saved. Works in the foreground and broadcasts how that went.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
		String filename = intent.getStringExtra("com.example.BatSounds.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.BatSounds.extra.KEY");
		String path = intent.getStringExtra("com.example.BatSounds.extra.PATH");
		// KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with the result.
		Intent broadcast = new Intent("com.example.BatSounds.AudioCacheUpdater.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra is copied, so the receiver gets back whatever the caller sent,
		// including the file name.
		broadcast.putExtras(intent);
		// Without a file name, key or path nothing is written, and only the action changes.
		if (filename == null || filename.length() == 0 || key == null || path == null) {
			broadcast.setAction("com.example.BatSounds.AudioCacheUpdater.broadcast.CANCELLED");
		} else {
			try {
				// A registered map is updated in place, so the app's copy in memory and the file
				// agree.
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
				if (cacheMap == null) {
					// Checking that the file exists first lets a file that was never saved start
					// as an empty map instead of failing with FileNotFoundException.
					cacheMap = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename)
							: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
				cacheMap.setPath(key, path);
				cacheMap.setCompleted(key, true);
				// On a registered map this can notify its status listener, while a loaded or new
				// map has none.
				cacheMap.setState(key, CacheState.DOWNLOADED);
				cacheMap.save(this, filename);
			} catch (IOException | IllegalArgumentException e) {
				broadcast.setAction("com.example.BatSounds.AudioCacheUpdater.broadcast.ERROR");
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
