package com.rennono.BatSounds;

final class Audio104786$17 implements TrackInfoCallback {
	final Audio104786 activity;
	final AudioItem item;

	Audio104786$17(final Audio104786 paramAudio104786, final AudioItem paramAudioItem) {
		activity = paramAudio104786;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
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
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// All track-info fields are set before dialog 2 is shown, so the dialog reads the current
		// values.
		activity.showDialog(2);
	}
}
