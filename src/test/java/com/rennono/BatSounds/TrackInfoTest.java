package com.rennono.BatSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final Host host = new Host();
	private PodcastResult result;

	private PodcastResult readStats(String uri) {
		result = null;
		new StreamMetadataTask(new StreamMetadataTask.IcyMetadataReadListener() {
			public void onIcyMetadataRead(PodcastResult read) {
				result = read;
			}
		}).execute(uri);
		host.await("the stats", () -> result != null);
		return result;
	}

	@Test
	public void streamStatsComeFromTheServersPageAndFailuresGiveEmpty() throws Exception {
		StreamServer server = new StreamServer(new byte[4000], 128, 32);
		server.setSong("Night flight, part 2 & more");
		String uri = server.start();
		try (InputStream listener = new URL(uri).openStream()) {
			listener.read(new byte[100]);
			PodcastResult stats = readStats(uri);
			assertEquals(1, stats.status);
			assertEquals(1, stats.currentListeners);
			assertEquals(1, stats.uniqueListeners);
			assertEquals(1, stats.peakListeners);
			assertEquals(32, stats.maxListeners);
			assertEquals(128, stats.bitrate);
			assertEquals("Night flight, part 2 & more", stats.getCurrentSong());
		} finally {
			server.stop();
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		assertSame(PodcastResult.empty(), readStats("http://127.0.0.1:" + port + "/"));
		assertSame(PodcastResult.empty(), StreamMetadataTask.parse("<html><body>Not here</body></html>"));
		assertSame(PodcastResult.empty(), StreamMetadataTask.parse("1,1,x,32,1,128,Song"));
	}
}
