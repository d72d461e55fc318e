package com.rennono.BatSounds;

// SKELETON: signatures only; issue 6 gives it its behaviour.
class StreamMetadataTask extends MetadataTask<String, PodcastResult> {
	interface IcyMetadataReadListener {
		void onIcyMetadataRead(PodcastResult result);
	}

	StreamMetadataTask(IcyMetadataReadListener listener) { }

	@Override
	protected PodcastResult doInBackground(String... uris) { return null; }
}
