/*
 * Bridges an InfoRequest for one item back to the activity. A successful result goes straight to
 * showTrackInfo with that item. A failure stores the returned HTML for two status codes only and
 * shows nothing.
 */
package com.rennono.BatSounds;

final class TrackInfoStatsListener implements InfoRequest.Listener {
	final Audio104786 activity;
	final AudioItem item;

	TrackInfoStatsListener(final Audio104786 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onSuccess(final PodcastResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int statusCode) {
		// Only status codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
		// dropped here.
		if (statusCode == -3 || statusCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
