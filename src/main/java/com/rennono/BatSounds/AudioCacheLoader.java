package com.rennono.BatSounds;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: signatures only; issue 8 gives it its behaviour.
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) { }
}
