/*
 * Opens the given uri with Android's MediaMetadataRetriever on a background thread. The tags come
 * from AssetMetadataTask.readTags and go to the listener on the main thread.
 */
package com.rennono.BatSounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title, artist, album and year of a track file, local or on the web, from its audio. */
class FileMetadataTask extends MetadataTask<String, String[]> {
	private final AssetMetadataTask.AudioFileReadListener listener;

	FileMetadataTask(AssetMetadataTask.AudioFileReadListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
		}
		catch (RuntimeException ex) {
			// A missing or unreadable file has no details, so the item's own title is shown.
		}
		// Tags are read even when setDataSource failed, so a failed open still gives the listener
		// a result.
		return AssetMetadataTask.readTags(retriever);
	}

	@Override
	protected void onPostExecute(String[] tags) {
		listener.onAudioFileRead(tags[0], tags[1], tags[2], tags[3]);
	}
}
