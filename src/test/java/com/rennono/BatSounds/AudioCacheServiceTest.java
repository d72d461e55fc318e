/*
 * Each test starts AudioCacheService with a START intent and records every cache and downloader
 * broadcast by action. It then drives the service with intents or direct calls while a local HTTP
 * server supplies the files. Downloads finish on background threads, so tests poll through
 * Host.await until the cache item reaches the expected state. Only then do they check files,
 * broadcasts and the foreground notification.
 */
package com.rennono.BatSounds;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.rennono.BatSounds.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * The audio cache's tasks, by intents to AudioCacheService as other parts of the app send them,
 * with downloads from an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * All action and extra names in these tests are built from this prefix.
	 */
	private static final String PREFIX = "com.example.BatSounds.";

	private final Host host = new Host();
	private final Application app = host.app();
	/** The broadcasts seen, without PREFIX. */
	private final List<String> broadcasts = new ArrayList<>();
	/** Lets the server finish sending /slow.wav. */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port; base is built from the real port below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending in .html are served as HTML, which the refusal test depends on; all
			// other paths are served as WAV audio.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
			// Every response declares 20000 bytes and sends them as two 10000-byte halves, so a
			// finished download file is 20000 bytes long.
			exchange.sendResponseHeaders(200, 20000);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[10000]);
			out.flush();
			try {
				// A /slow path holds back its second half until release opens. This keeps that
				// download in DOWNLOADING for as long as a test needs.
				if (path.startsWith("/slow"))
					release.await();
				out.write(new byte[10000]);
			} catch (InterruptedException | IOException e) {
				// the client went away
			}
			exchange.close();
		});
		// A pooled executor keeps a held /slow request from blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
		for (String action : asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"))
			filter.addAction(PREFIX + "AudioCache.broadcast." + action);
		// Adding the default category lets broadcasts that carry it still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
		// START brings the service up before any test intent, so running() has an instance to
		// return.
		host.startService(cacheIntent("START"));
		service = host.running(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Opening the latch first lets a held /slow handler finish before the server stops.
		release.countDown();
		server.stop(0);
	}

	private Intent cacheIntent(String action) {
		return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
	}

	private void download(String uri, CacheState end) {
		host.startService(cacheIntent("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri));
		// Waits on the item's state rather than on broadcasts, because downloads end on a
		// background thread.
		host.await(uri + " " + end, () -> service.getItem(uri).state == end);
	}

	@Test
	public void downloadStoresTheFileAndStartsTheAutoplay() {
		String uri = base + "bat.wav";
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		// The last assertion expects the autoplay PendingIntent to be the first broadcast the app
		// sent once the download completed.
		host.startService(cacheIntent("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri)
				.putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
		host.await("the download", () -> service.getItem(uri).state == CacheState.DOWNLOADED);

		assertTrue(service.isItemDownloaded(uri));
		assertEquals(20000, new File(service.getCacheDirectory(), service.getItemFileName(uri)).length());
		assertTrue(broadcasts.containsAll(asList("AudioCache.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
				"AudioCache.broadcast.DOWNLOADED")));
		// The foreground notification is expected to be gone once no download is running.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void downloadAnswersFromTheCacheRefusesHtmlAndNeedsANetwork() {
		String uri = base + "bat.wav";
		download(uri, CacheState.DOWNLOADED);
		// A second download of a stored URI ends READY rather than DOWNLOADED and broadcasts
		// ALREADY_IN_CACHE.
		download(uri, CacheState.READY);
		assertTrue(broadcasts.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));

		String page = base + "page.html";
		download(page, CacheState.ERROR);
		assertTrue(broadcasts.contains("AudioCache.broadcast.ERROR"));
		// The refused HTML download leaves no file at the path the cache gave it.
		assertFalse(new File(service.getItemPath(page)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());

		// With no active network, downloadItem returns false and the URI is never added to the
		// map.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.downloadItem(base + "other.wav"));
		assertFalse(service.isItemStored(base + "other.wav"));
	}

	@Test
	public void deleteRemovesTheFile() {
		String uri = base + "bat.wav";
		download(uri, CacheState.DOWNLOADED);
		File file = new File(service.getItemPath(uri));

		host.startService(cacheIntent("DELETE").putExtra(PREFIX + "extra.FROM_URI", uri));

		assertFalse(file.exists());
		// DELETE removes the file but keeps the item, back in the READY state.
		assertEquals(CacheState.READY, service.getItem(uri).state);
		assertFalse(service.isItemDownloaded(uri));
		assertTrue(broadcasts.contains("AudioCache.broadcast.DELETED"));
	}

	@Test
	public void savedCacheLoadsAgainAndAMissingOneIsAnError() {
		service.setItemState("http://example.org/a.wav", CacheState.QUEUED);
		host.startService(cacheIntent("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "saved.dat"));
		assertTrue(broadcasts.contains("AudioCache.broadcast.SAVED"));

		// as in a new process, the registry has forgotten the map
		AudioCacheService.registerCacheMap("saved.dat", null);
		host.startService(cacheIntent("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "saved.dat"));
		assertEquals(CacheState.QUEUED, AudioCacheService.getCacheMap("saved.dat").getState("http://example.org/a.wav"));
		assertFalse(broadcasts.contains("AudioCache.broadcast.ERROR"));

		// A file that was never saved makes LOAD_CACHE broadcast ERROR.
		host.startService(cacheIntent("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "missing.dat"));
		assertTrue(broadcasts.contains("AudioCache.broadcast.ERROR"));
	}

	@Test
	public void downloadForAnotherCacheIsRecordedInItsFile() throws IOException {
		String uri = base + "bat.wav";
		File file = new File(app.getFilesDir(), "bat.wav");
		// FileDownloader is started directly with another cache's file name. The result is written
		// to other.dat, and the service's own map never learns of the URI.
		host.startService(new Intent(app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", uri)
				.putExtra(PREFIX + "extra.TO_PATH", file.getPath()).putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
		host.await("the update", () -> broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));

		AudioCacheMap other = AudioCacheMap.load(app, "other.dat");
		assertTrue(other.isDownloaded(uri));
		assertEquals(file.getPath(), other.getPath(uri));
		assertFalse(service.isItemStored(uri));
	}

	@Test
	public void oldCacheFileIsMergedAndDeleted() throws IOException {
		AudioCacheMap old = new AudioCacheMap(8, null);
		old.setState("http://example.org/old.wav", CacheState.STOPPED);
		old.save(app, "old.dat");

		// AudioCacheLoader with MERGE_AND_DELETE copies old.dat's items into the running service's
		// map. It then deletes the file and records its name as not found.
		host.startService(new Intent(app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "old.dat")
				.putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));

		assertEquals(CacheState.STOPPED, service.getItem("http://example.org/old.wav").state);
		assertFalse(app.getFileStreamPath("old.dat").exists());
		assertTrue(AudioCacheService.isNotFound(app, "old.dat"));
	}

	@Test
	public void cancelStopsARunningDownload() {
		String uri = base + "slow.wav";
		// slow.wav stops half sent, so this returns while the download is still running.
		download(uri, CacheState.DOWNLOADING);
		File file = new File(service.getItemPath(uri));

		// The cancel names the URI, a current timestamp and the service's current cache file name.
		host.startService(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(PREFIX + "extra.FROM_URI", uri).putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis())
				.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", service.currentFileName));
		// The latch opens only after the cancel has been handled, so the download cannot complete
		// first.
		release.countDown();
		host.await("the cancel", () -> service.getItem(uri).state == CacheState.CANCELLED);

		assertFalse(file.exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
