/*
 * Wraps the blink step so that it reposts itself on the handler's thread while running is true.
 * stop() removes the queued run and clears running, so a run already under way posts nothing more.
 */
package com.rennono.BatSounds;

import android.os.Handler;

/**
 * Runs a blink step every intervalMillis on the main thread. The owner posts task once and sets
 * running; task then posts itself again until stop().
 */
class TitleBlinker {
	boolean running;
	final Handler handler = new Handler();
	final Runnable task;
	long intervalMillis = 500L;

	TitleBlinker(final Runnable blink) {
		task = new Runnable() {
			@Override
			public void run() {
				blink.run();
				if (running)
					handler.postDelayed(this, intervalMillis);
			}
		};
	}

	void stop() {
		handler.removeCallbacks(task);
		running = false;
	}
}
