/*
 * Ends a track-info lookup for one item. It clears the activity's pending-lookup fields and copies
 * the found details, with the item's own title and description, into the activity's track-info
 * fields. It then shows the track-info dialog, which reads those fields.
 */
package com.rennono.BatSounds;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio104786 activity;
	final AudioItem item;

	TrackInfoDialogCallback(final Audio104786 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The progress dialog is removed before the track info dialog is shown.
		activity.removeDialog(Audio104786.DIALOG_GETTING_TRACK_INFO);
		activity.metadataTask = null;
		activity.pendingAudioItem = null;
		activity.trackInfoTitle = item.title;
		// A null lookup result leaves artist, album and year as empty strings. Title and
		// description always come from the item.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This path always clears the Shoutcast field, whatever the lookup returned.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Resets the saved scroll, so the new dialog opens at its top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// All track-info fields are set before the dialog is shown, so it reads the current values.
		activity.showDialog(Audio104786.DIALOG_TRACK_INFO);
	}
}
