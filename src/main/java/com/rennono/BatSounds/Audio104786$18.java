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
		Audio104786.access$5300(activity);
		// Here access$5500 runs before the fields are set, while Audio104786$17 runs it after.
		Audio104786.access$5500(activity);
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio104786.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
