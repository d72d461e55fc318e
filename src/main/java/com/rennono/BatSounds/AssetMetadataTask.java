package com.rennono.BatSounds;

import android.content.res.AssetFileDescriptor;

// SKELETON: signatures only; issue 6 gives it its behaviour.
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
	interface AudioFileReadListener {
		void onAudioFileRead(String title, String artist, String album, String year);
	}

	AssetMetadataTask(AudioFileReadListener listener) { }

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files) { return null; }
}
