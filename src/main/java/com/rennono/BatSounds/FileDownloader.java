package com.rennono.BatSounds;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: signatures only; issue 8 gives it its behaviour.
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) { }
}
