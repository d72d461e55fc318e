package com.rennono.BatSounds;

import android.widget.Toast;

final class Audio104786$19 implements Runnable {
	final Audio104786 activity;

	Audio104786$19(final Audio104786 paramAudio104786) {
		activity = paramAudio104786;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and reports the failure with a long toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
