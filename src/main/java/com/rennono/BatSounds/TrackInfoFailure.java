/*
 * The failure path of a track-info lookup, run as a Runnable against the given activity.
 */
package com.rennono.BatSounds;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
	final Audio104786 activity;

	TrackInfoFailure(final Audio104786 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dismisses the progress dialog and reports the failure with a long toast.
		activity.removeDialog(Audio104786.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
