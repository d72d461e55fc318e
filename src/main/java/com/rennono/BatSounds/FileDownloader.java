/*
 * An Android service: each start intent either begins a download or marks a running one cancelled.
 * The map of running downloads is the state that onStartCommand on the main thread and the
 * download threads share, always under its own lock. A download thread broadcasts DOWNLOADING,
 * then PROGRESS at most every 250 ms, then exactly one of DOWNLOADED, ERROR or CANCELLED. It then
 * removes itself from the map and stops the service once the map is empty.
 */
package com.rennono.BatSounds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, each download on a thread of its own, and reports
 * through local broadcasts that carry the request's extras. The CANCEL action stops a download of
 * the same uri and cache that was requested before it.
 */
public class FileDownloader extends Service {
	/**
	 * Keyed by cache file name, a space, then the uri. At most one download runs per key.
	 */
	private final Map<String, Download> downloads = new HashMap<>();

	/**
	 * stopSelf(int) does nothing when a newer start has been delivered since that id. A request
	 * that arrives just as the last download ends therefore keeps the service running.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Because the key pairs cache and uri, the same uri requested for two caches downloads
		// twice. A repeat request for a pair that is already running is ignored.
		String key = intent.getStringExtra("com.example.BatSounds.extra.AUDIO_CACHE_FILENAME") + " " +
				intent.getStringExtra("com.example.BatSounds.extra.FROM_URI");
		synchronized (downloads) {
			lastStartId = startId;
			Download download = downloads.get(key);
			if ("com.example.BatSounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				// A cancel only applies to a download that began at or before the cancel's
				// timestamp; a cancel without a timestamp reads as Long.MAX_VALUE and applies to
				// any. Example: a download stamped 100 and a cancel stamped 90 leave the download
				// running, so a stale cancel cannot stop a newer request.
				if (download != null && download.timestamp <=
						intent.getLongExtra("com.example.BatSounds.extra.TIMESTAMP", Long.MAX_VALUE)) {
					download.cancelled = true;
				} else if (downloads.isEmpty()) {
					stopSelf(startId);
				}
			} else if (download == null) {
				download = new Download(key, intent);
				downloads.put(key, download);
				new Thread(download, "FileDownloader").start();
			}
		}
		// START_NOT_STICKY: a killed process does not bring the service back to redo downloads.
		return START_NOT_STICKY;
	}

	private class Download implements Runnable {
		final String key;
		final Intent request;
		final long timestamp;
		/**
		 * Set by onStartCommand on the main thread and read by the download loop on another
		 * thread, hence volatile.
		 */
		volatile boolean cancelled;

		Download(String key, Intent request) {
			this.key = key;
			this.request = request;
			// A request without a timestamp gets 0, so any cancel for its key stops it.
			this.timestamp = request.getLongExtra("com.example.BatSounds.extra.TIMESTAMP", 0);
		}

		@Override
		public void run() {
			File file = new File(request.getStringExtra("com.example.BatSounds.extra.TO_PATH"));
			broadcast(new Intent("com.example.BatSounds.FileDownloader.broadcast.DOWNLOADING"));
			Intent result = new Intent("com.example.BatSounds.FileDownloader.broadcast.DOWNLOADED");
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(
						request.getStringExtra("com.example.BatSounds.extra.FROM_URI")).openConnection();
				try {
					download(connection, file);
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				result.setAction("com.example.BatSounds.FileDownloader.broadcast.ERROR");
				result.putExtra("com.example.BatSounds.extra.ERROR_MESSAGE", e.getMessage());
			}
			// A cancel overrides both success and an error, so listeners see CANCELLED whatever
			// the loop ended with.
			if (cancelled) {
				result.setAction("com.example.BatSounds.FileDownloader.broadcast.CANCELLED");
			}
			// Any outcome other than DOWNLOADED deletes the file, so a partial download never
			// stays at TO_PATH.
			if (!"com.example.BatSounds.FileDownloader.broadcast.DOWNLOADED".equals(result.getAction())) {
				// noinspection ResultOfMethodCallIgnored
				file.delete();
			}
			broadcast(result);
			// Removed under the same lock that onStartCommand takes, so a request for this key
			// that arrives after this point starts a fresh download instead of being ignored.
			synchronized (downloads) {
				downloads.remove(key);
				if (downloads.isEmpty()) {
					stopSelf(lastStartId);
				}
			}
		}

		private void download(HttpURLConnection connection, File file) throws IOException {
			String accept = request.getStringExtra("com.example.BatSounds.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status outside 200–299 becomes an IOException. For example, 404 gives the
			// message "404 Not Found", which run sends with ERROR.
			if (code / 100 != 2) {
				throw new IOException(code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(
					"com.example.BatSounds.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null &&
					unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException(getString(R.string.unacceptable_download_type, type));
			}
			// getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// Starting at 0 makes the first chunk always send a progress report.
			long reportTime = 0;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				// The cancel flag is checked before each read, so a cancel stops the loop within
				// one buffer. The partial file is then deleted by run.
				for (int count; !cancelled && (count = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// progress goes out at most four times a second
					if (System.currentTimeMillis() - reportTime >= 250) {
						reportTime = System.currentTimeMillis();
						Intent progress = new Intent("com.example.BatSounds.FileDownloader.broadcast.PROGRESS");
						progress.putExtra("com.example.BatSounds.extra.PROGRESS_BYTES", progressBytes);
						progress.putExtra("com.example.BatSounds.extra.TOTAL_BYTES", totalBytes);
						broadcast(progress);
					}
				}
			}
		}

		/** Sends the broadcast with the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY... */
		private void broadcast(Intent intent) {
			// The default category is added so receivers whose filters name that category still
			// match.
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtras(request);
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
		}
	}
}
