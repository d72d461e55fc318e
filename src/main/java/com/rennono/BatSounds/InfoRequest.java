package com.rennono.BatSounds;

// SKELETON: signatures only; issue 6 settles it.
final class InfoRequest {
	interface Listener {
		void onSuccess(PodcastResult result);

		void onError(String html, int statusCode);
	}
}
