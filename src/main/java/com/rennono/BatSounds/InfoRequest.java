/*
 * Has no fields or methods of its own; callers implement Listener to take either outcome.
 */
package com.rennono.BatSounds;

/**
 * A request for a live stream's stats. Only its listener is used: it gets the parsed stats, or the
 * page that failed with its status code.
 */
final class InfoRequest {
	interface Listener {
		void onSuccess(PodcastResult result);

		void onError(String html, int statusCode);
	}
}
