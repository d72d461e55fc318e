package com.rennono.BatSounds;

final class Audio104786$18 implements Runnable {
	final Audio104786 activity;
	final AudioItem item;

	Audio104786$18(final Audio104786 paramAudio104786, final AudioItem paramAudioItem) {
		activity = paramAudio104786;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingAudioItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
