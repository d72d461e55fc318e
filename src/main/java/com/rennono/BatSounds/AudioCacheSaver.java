package com.rennono.BatSounds;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: signatures only; issue 8 gives it its behaviour.
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) { }
}
