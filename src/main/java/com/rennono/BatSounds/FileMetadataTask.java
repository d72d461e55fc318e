package com.rennono.BatSounds;

// SKELETON: signatures only; issue 6 gives it its behaviour.
class FileMetadataTask extends MetadataTask<String, String[]> {
	FileMetadataTask(AssetMetadataTask.AudioFileReadListener listener) { }

	@Override
	protected String[] doInBackground(String... uris) { return null; }
}
