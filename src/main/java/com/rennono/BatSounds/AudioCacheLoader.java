/*
 * Loads a saved cache map from a private file and makes it available to the rest of the app
 * through AudioCacheService's registry. The outcome is one local broadcast whose action tells
 * whether the map loaded, was cancelled, had no file or failed. It carries the file name and the
 * caller's MERGE_AND_DELETE flag back unchanged.
 */
package com.rennono.BatSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files, registers its map under the file's name with
 * AudioCacheService, and broadcasts how that went.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.BatSounds.extra.FILENAME");
		String result = "com.example.BatSounds.AudioCacheLoader.broadcast.LOADED";
		// A missing or empty name touches no file.
		if (filename == null || filename.length() == 0) {
			result = "com.example.BatSounds.AudioCacheLoader.broadcast.CANCELLED";
		} else {
			try {
				// Registration happens only after the whole file has been read, so a failed read
				// registers nothing. FileNotFoundException is caught before its parent IOException
				// so that a missing file is reported apart from other errors, and
				// IllegalArgumentException comes from an unknown state name in the file.
				AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
			} catch (FileNotFoundException e) {
				result = "com.example.BatSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			} catch (IOException | IllegalArgumentException e) {
				result = "com.example.BatSounds.AudioCacheLoader.broadcast.ERROR";
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.BatSounds.extra.FILENAME", filename);
		broadcast.putExtra("com.example.BatSounds.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.BatSounds.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
