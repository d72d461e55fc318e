package com.rennono.BatSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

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

	private Audio104786 activity;

	private void trackInfo(int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
	}

	private String shown(int id) {
		TextView view = (TextView)ShadowDialog.getLatestDialog().findViewById(id);
		return (view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
	}

	@Test
	public void aBundledTracksInfoShowsWhatItsAudioHolds() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
		ShadowMediaMetadataRetriever.addMetadata("bundled track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Chorus");
		ShadowMediaMetadataRetriever.addMetadata("bundled track", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		activity = host.<Audio104786>launch().get();
		trackInfo(1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.run();
		assertEquals(activity.getResources().getStringArray(R.array.Audio104786_track_titles)[1], shown(R.id.title_text));
		assertEquals("Night Chorus", shown(R.id.artist_text));
		assertNull(shown(R.id.album_text));
		assertEquals("2024", shown(R.id.year_text));
		assertEquals(activity.getResources().getStringArray(R.array.Audio104786_track_descriptions)[1], shown(R.id.description_text));
	}

	@Test
	public void cancellingTheProgressStopsTheTaskAndNoInfoOpens() {
		activity = host.<Audio104786>launch().get();
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		trackInfo(0);
		MetadataTask task = activity.metadataTask;
		ShadowDialog.getLatestDialog().cancel();
		host.run();
		assertTrue(task.isCancelled());
		for (Runnable runnable : held)
			runnable.run();
		host.run();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	@Config(qualifiers = "w320dp-h280dp")
	public void theInfoAndItsScrollSurviveRecreation() {
		ActivityController<Audio104786> controller = host.launch();
		activity = controller.get();
		trackInfo(2);
		host.run();
		ScrollView scroll = (ScrollView)ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		scroll.scrollTo(0, 30);
		activity = controller.recreate().get();
		host.run();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(30, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
		assertEquals(activity.getResources().getStringArray(R.array.Audio104786_track_descriptions)[2], shown(R.id.description_text));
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
