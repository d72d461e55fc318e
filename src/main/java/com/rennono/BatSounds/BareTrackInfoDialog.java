/*
 * Fills the activity's track-info fields from the item alone, with its title and description and
 * every other field blank, then shows the track-info dialog. It also closes the "getting track
 * info" dialog and clears the pending task and item, so nothing later tries to finish this
 * request.
 */
package com.rennono.BatSounds;

final class BareTrackInfoDialog implements Runnable {
	final Audio104786 activity;
	final AudioItem item;

	BareTrackInfoDialog(final Audio104786 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio104786.DIALOG_GETTING_TRACK_INFO);
		activity.metadataTask = null;
		activity.pendingAudioItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll is reset so the dialog opens at its top rather than where an earlier track's
		// info was left.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio104786.DIALOG_TRACK_INFO);
	}
}
