/*
 * Writes the registered map for a file name back to that private file while running in the
 * foreground. It then broadcasts SAVED, CANCELLED when no map is registered, or ERROR on a write
 * failure, always with the file name. It also builds the ongoing notification that it and
 * AudioCacheUpdater show while they write.
 */
package com.rennono.BatSounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that file, in the
 * foreground, and broadcasts how that went. With no map registered, there is nothing to save.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Goes to the foreground before any work, with the same notification id that the updater
		// uses.
		startForeground(R.id.audio_cache_save_notification, savingNotification(this));
		String filename = intent.getStringExtra("com.example.BatSounds.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		String result = "com.example.BatSounds.AudioCacheSaver.broadcast.SAVED";
		if (cacheMap == null) {
			result = "com.example.BatSounds.AudioCacheSaver.broadcast.CANCELLED";
		} else {
			try {
				// save holds the map's lock for the whole write, so changes made meanwhile wait
				// and the file gets one consistent snapshot.
				cacheMap.save(this, filename);
			} catch (IOException e) {
				result = "com.example.BatSounds.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.BatSounds.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * The notification on the audio_cache channel that the saver and the updater show while they
	 * write a cache file.
	 */
	static Notification savingNotification(Context context) {
		// Marked ongoing, so the user can't swipe it away while the service runs.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
	}
}
