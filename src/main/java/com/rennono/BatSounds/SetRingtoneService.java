package com.rennono.BatSounds;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: signatures only; issue 7 gives it its behaviour.
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) { }
}
