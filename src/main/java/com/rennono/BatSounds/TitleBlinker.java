package com.rennono.BatSounds;

import android.os.Handler;

// SKELETON: signatures only; issue 4 gives it its behaviour.
class TitleBlinker {
	boolean running;
	final Handler handler = new Handler();
	final Runnable task;
	long intervalMillis = 500L;

	TitleBlinker(Runnable blink) {
		task = blink;
	}

	void stop() { running = false; }
}
