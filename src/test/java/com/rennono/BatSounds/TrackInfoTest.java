/*
 * Robolectric tests of the track info dialog opened from a track's context menu. Choosing the item
 * starts a metadata task behind a progress dialog; when the task ends, a dialog shows the title,
 * artist, album, year and description, plus server stats for live streams, and hides each field
 * that has no value. Some tests hold background work in a list to control when it runs. Others
 * recreate the activity mid-flow, or save a playlist before launch to try file, missing and live
 * stream tracks.
 */
package com.rennono.BatSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final Host host = new Host();

	private Audio104786 activity;

	/**
	 * Makes a menu item whose item id is the track position and whose group id is 6, then passes
	 * it to the activity's context item handler as if the user had chosen it.
	 */
	private void trackInfo(int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
	}

	/**
	 * Gives null for a hidden field, so assertNull checks that a field is hidden rather than
	 * showing empty text; it always reads the most recent dialog.
	 */
	private String shown(int id) {
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		return (view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
	}

	@Test
	public void aBundledTracksInfoShowsWhatItsAudioHolds() {
		// Maps every data source opened by file descriptor to one key, so the metadata added under
		// "bundled track" is found for the bundled track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
		ShadowMediaMetadataRetriever.addMetadata("bundled track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Chorus");
		ShadowMediaMetadataRetriever.addMetadata("bundled track", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		activity = host.<Audio104786>launch().get();
		trackInfo(1);
		// Before the task runs, only the progress dialog is up; host.run() below lets the task
		// finish and open the info dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.run();
		// The title and description come from the resource arrays at the menu position, here 1,
		// while artist and year come from the audio; the audio has no album, so that field is
		// hidden.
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
		// Background work is queued in held and not run, so the cancel below reaches the task
		// before its work starts.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		trackInfo(0);
		MetadataTask task = activity.metadataTask;
		ShadowDialog.getLatestDialog().cancel();
		host.run();
		assertTrue(task.isCancelled());
		// The queued work then runs late, and its result must open no info dialog for the
		// cancelled task.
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
		ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		scroll.scrollTo(0, 30);
		activity = controller.recreate().get();
		host.run();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The restored dialog must belong to the new activity, not the destroyed one.
		assertSame(activity, ShadowDialog.getLatestDialog().getOwnerActivity());
		assertEquals(30, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
		assertEquals(activity.getResources().getStringArray(R.array.Audio104786_track_descriptions)[2], shown(R.id.description_text));
	}

	@Test
	public void recreatingWhileTheProgressIsUpFetchesTheSavedItem() {
		ActivityController<Audio104786> controller = host.launch();
		activity = controller.get();
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		trackInfo(1);
		activity = controller.recreate().get();
		// An index loop, because running held work may queue more onto the same list; the size is
		// read again on each pass, while a for-each would throw ConcurrentModificationException.
		for (int i = 0; i < held.size(); i++)
			held.get(i).run();
		host.run();
		assertTrue(activity.showingTrackInfo);
		assertEquals(activity.getResources().getStringArray(R.array.Audio104786_track_titles)[1], shown(R.id.title_text));
		assertEquals(activity.getResources().getStringArray(R.array.Audio104786_track_descriptions)[1], shown(R.id.description_text));
	}

	/** Starts the app on a saved playlist of these tracks, given as uri and type pairs. */
	private void launchWith(String... tracks) throws IOException {
		// Integer division drops an unpaired last argument: three strings give one track.
		int count = tracks.length / 2;
		String[] uris = new String[count], titles = new String[count], descriptions = new String[count], types = new String[count];
		for (int i = 0; i < count; i++) {
			uris[i] = tracks[2 * i];
			types[i] = tracks[2 * i + 1];
			titles[i] = "Track " + i;
			descriptions[i] = "About track " + i;
		}
		Playlist playlist = new Playlist.PlaylistBuilder("Audio104786/playlist_0", "Bats").setTracks(uris, titles, descriptions, types).build();
		// Saving must come before the launch, since the activity then shows these titles ("Track
		// 0", "Track 1") in place of the bundled ones.
		new Playlist.PlaylistLoader(playlist).save(host.app(), "Audio104786_playlist.json");
		activity = host.<Audio104786>launch().get();
	}

	@Test
	public void aFileTracksInfoShowsTheTitleItsAudioHolds() throws IOException {
		// Metadata is keyed on the file path, the same string that is given as the track's uri.
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/roost.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Roost at dawn");
		launchWith("/sdcard/Music/roost.mp3", "file");
		trackInfo(0);
		host.run();
		assertEquals("Roost at dawn", shown(R.id.title_text));
		assertNull(shown(R.id.artist_text));
	}

	@Test
	public void aTrackWhoseFileIsMissingGivesTheBadAssetToastAndNoDialog() throws IOException {
		launchWith("missing.wav", "asset");
		trackInfo(0);
		host.run();
		assertEquals("Bad asset file", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void aLiveStreamsInfoShowsItsServersStatsOrJustItsTitle() throws IOException {
		StreamServer server = new StreamServer(new byte[4000], 128, 32);
		server.setSong("Dusk chorus, live");
		String uri = server.start();
		int closedPort;
		// Binding port 0 and closing the socket at once leaves a port that very likely has no
		// listener, so the second stream's stats fetch fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// One read makes sure the server has registered this connection before the stats are
		// fetched, so the page shows 1 listener, 1 unique and peak 1.
		try (InputStream listener = new URL(uri).openStream()) {
			listener.read(new byte[100]);
			launchWith(uri, "live_stream", "http://127.0.0.1:" + closedPort + "/", "live_stream");
			trackInfo(0);
			host.run();
		} finally {
			server.stop();
		}
		String newline = System.getProperty("line.separator");
		// For a stream with stats, the title field holds the track title, a blank line, then the
		// song from the stats page.
		assertEquals("Track 0" + newline + newline + "Dusk chorus, live", shown(R.id.title_text));
		// 128 and 32 are the bitrate and maximum given to the server above.
		assertEquals(String.join(newline, "Online", "Listeners: 1 (1 unique)", "Peak listeners: 1", "Maximum listeners: 32", "Bitrate: 128 kbps"),
				shown(R.id.shoutcast_text));
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		trackInfo(1);
		host.run();
		// With no stats, only the playlist title and description show, and the stats field is
		// hidden.
		assertEquals("Track 1", shown(R.id.title_text));
		assertNull(shown(R.id.shoutcast_text));
		assertEquals("About track 1", shown(R.id.description_text));
	}

	@Test
	public void aStatsPageThatCantBeParsedGivesEmpty() {
		// A page with no comma-separated line, and a line whose third field is not a number, both
		// give the same shared empty result.
		assertSame(PodcastResult.empty(), StreamMetadataTask.parse("<html><body>Not here</body></html>"));
		assertSame(PodcastResult.empty(), StreamMetadataTask.parse("1,1,x,32,1,128,Song"));
	}
}
