/*
 * Reads the title, artist, album and year tags of a bundled audio track through a
 * MediaMetadataRetriever and hands them to a listener. doInBackground reads from the first
 * descriptor, closes it and returns the four tags in a fixed order, and onPostExecute spreads that
 * array over the listener's four arguments.
 */
package com.rennono.BatSounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the title, artist, album and year of a bundled track from its audio. */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
	interface AudioFileReadListener {
		void onAudioFileRead(String title, String artist, String album, String year);
	}

	private final AudioFileReadListener listener;

	AssetMetadataTask(AudioFileReadListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is used, and only its byte range, given by the start
			// offset and length, is read.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
		}
		catch (RuntimeException ex) {
			// Audio the retriever can't read has no details, so the item's own title is shown.
		}
		String[] tags = readTags(retriever);
		try {
			// The task closes the descriptor itself once the tags are read, whether or not any
			// were found.
			files[0].close();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		return tags;
	}

	@Override
	protected void onPostExecute(String[] tags) {
		listener.onAudioFileRead(tags[0], tags[1], tags[2], tags[3]);
	}

	/** Title, artist, album and year, each null where the audio holds none; releases the retriever. */
	static String[] readTags(MediaMetadataRetriever retriever) {
		// The finally releases the retriever whether extraction returns or throws, so the caller
		// must not use it afterwards.
		try {
			return new String[] {
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
