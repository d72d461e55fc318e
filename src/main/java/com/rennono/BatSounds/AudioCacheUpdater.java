package com.rennono.BatSounds;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: signatures only; issue 8 gives it its behaviour.
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) { }
}
