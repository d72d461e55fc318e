/*
 * Fetches the stats page of the stream's server in the background, then parses it into a
 * PodcastResult that goes to the listener on the main thread. Every failure, whether a bad uri, a
 * timeout, a non-200 status or a malformed body, gives the shared empty result, so callers can
 * test for it by reference.
 */
package com.rennono.BatSounds;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's stats from its server's /7.html page, whose body is
 * currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle. A page that
 * can't be read or parsed gives PodcastResult.empty().
 */
class StreamMetadataTask extends MetadataTask<String, PodcastResult> {
	interface IcyMetadataReadListener {
		void onIcyMetadataRead(PodcastResult result);
	}

	private final IcyMetadataReadListener listener;

	StreamMetadataTask(IcyMetadataReadListener listener) {
		this.listener = listener;
	}

	@Override
	protected PodcastResult doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			// Resolving an absolute path against the stream uri keeps its scheme, host and port
			// but replaces the path and query.
			connection = (HttpURLConnection)new URL(new URL(uris[0]), "/7.html").openConnection();
			// Ten-second limits on connecting and reading make a dead server end in the empty
			// result instead of holding the task.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// These servers give the page to browsers only; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Only 200 counts; any other status, including other 2xx codes, gives the empty
			// result.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return PodcastResult.empty();
			StringBuilder html = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			// Lines are joined without separators, which is harmless since the page body is a
			// single line of fields.
			while ((line = reader.readLine()) != null)
				html.append(line);
			return parse(html.toString());
		}
		catch (IOException | RuntimeException ex) {
			return PodcastResult.empty();
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(PodcastResult result) {
		// Runs on the main thread only if the task was not cancelled.
		listener.onIcyMetadataRead(result);
	}

	/** The song title may hold commas, so it takes all that follows the sixth one. */
	static PodcastResult parse(String html) {
		// fromHtml drops the page's tags and decodes entities such as "&amp;". With the limit of
		// 7, "5,1,10,100,42,128,A, B" splits into six numbers and the title "A, B".
		String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
		// A body with fewer than seven fields, such as an error page's text, gives the empty
		// result.
		if (fields.length < 7)
			return PodcastResult.empty();
		try {
			PodcastResult result = new PodcastResult();
			// The order of fields in the body differs from the order of PodcastResult's fields:
			// the first field is current listeners and the second is status.
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			result.currentSong = fields[6].trim();
			return result;
		}
		catch (NumberFormatException ex) {
			return PodcastResult.empty();
		}
	}
}
