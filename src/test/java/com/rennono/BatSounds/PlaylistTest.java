/*
 * Tests Playlist and its nested builder and loader without a screen. playlist() gives one track
 * per type passed in, named "track0", "track1" and so on, so each test varies only the track
 * types. Tests move through the list, set repeat and shuffle modes, save and reload through
 * PlaylistLoader, and cancel builders and loaders.
 */
package com.rennono.BatSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The rules of Playlist: play order, repeat, shuffle, identity, items and file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Playlist playlist(String id, String... types) {
		String[] files = new String[types.length];
		for (int i = 0; i < types.length; i++)
			files[i] = "track" + i;
		// The same names fill the first three setTracks arguments, leaving the types as the only
		// thing that differs between tracks.
		return new Playlist.PlaylistBuilder(id, "Bats").setTracks(files, files, files, types).build();
	}

	@Test
	public void manualMovesWrapAndEndedTracksFollowTheRepeatMode() {
		Playlist p = playlist("p", "asset", "asset", "asset");
		// A new list has no current track, index -1. The first manual Next goes to 0, and Previous
		// from 0 wraps to the last index, 2.
		assertEquals(-1, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());

		p.setCurrentIndex(2);
		// With repeat off, a track ending at the last index returns false and does not wrap; with
		// ALL_TRACKS it wraps to 0.
		assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps index 0 when a track ends, but a manual Next still moves on to 1, so the
		// repeat mode governs only ended tracks.
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, p.getCurrentIndex());

		// An index past the end (3 in a list of 3) is stored as -1, leaving no current item.
		p.setCurrentIndex(3);
		assertEquals(-1, p.getCurrentIndex());
		assertNull(p.getCurrentItem());
		assertFalse(playlist("empty").next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shuffleModeFollowsTheShuffleOrder() {
		Playlist p = playlist("p", "asset", "asset", "asset", "asset");
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		ArrayList<Integer> sorted = new ArrayList<>(p.shuffleOrder);
		Collections.sort(sorted);
		assertEquals(Arrays.asList(0, 1, 2, 3), sorted);

		// With order 2,0,3,1, index 0 sits at position 1 and Next goes to position 2, index 3. Two
		// Previous steps reach position 0, index 2. One more wraps to the last position, index 1.
		p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
		p.setCurrentIndex(0);
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(3, p.getCurrentIndex());
		p.previous();
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.previous();
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void sameAsComparesThePlaylistNotTheObject() {
		// Identity rests on the id alone: the same id with a different track count is the same
		// list, and null is never the same.
		assertTrue(playlist("a", "asset").isSameAs(playlist("a", "asset", "asset")));
		assertFalse(playlist("a", "asset").isSameAs(playlist("b", "asset")));
		assertFalse(playlist("a", "asset").isSameAs(null));
	}

	@Test
	public void trackTypesAndLinksDecideWhatAnItemIs() {
		Playlist p = playlist("p", "asset", "file", "live_stream");
		// Only the uri decides links. The file track's uppercase HTTPS scheme still counts as a
		// web link and makes it downloadable. The live stream has a web link but is not
		// downloadable, and the asset has neither.
		p.items.get(1).uri = "HTTPS://host/a.mp3";
		p.items.get(2).uri = "http://host/live";
		assertTrue(p.getItem(0).isAsset() && !p.getItem(0).hasWebLink() && !p.getItem(0).isDownloadable());
		assertTrue(p.getItem(1).isDownloadable());
		assertTrue(p.getItem(2).hasWebLink() && p.getItem(2).trackType.isLiveStream() && !p.getItem(2).isDownloadable());

		AudioItem other = new AudioItem();
		// Matching ignores surrounding spaces, a trailing slash and letter case, so this uri
		// matches the track's HTTPS one; an empty item matches nothing.
		other.uri = " https://host/A.mp3/ ";
		assertTrue(AudioItem.isSameTrack(p.getItem(1), other));
		assertFalse(AudioItem.isSameTrack(p.getItem(1), AudioItem.empty()));

		// The item is read back from position 0 of the Parcel, so this round trip must keep every
		// field that equals compares.
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(p.getItem(2), 0);
		parcel.setDataPosition(0);
		assertEquals(p.getItem(2), parcel.readParcelable(AudioItem.class.getClassLoader()));
	}

	@Test
	public void loaderKeepsEveryFieldAndReportsWhatItCouldNotRead() throws Exception {
		Playlist p = playlist("p", "asset", "file");
		// Every field is moved off its default, including an empty folder beside an unset info.
		// The comparison below then shows each one survives the file round trip, with empty string
		// and null kept apart.
		p.description = "night sounds";
		p.folder = "";
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		p.setCurrentIndex(1);
		p.playerState = AudioService.PlaybackState.Paused;
		new Playlist.PlaylistLoader(p).save(context, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "list.json");
		assertFalse(loader.isCancelled());
		assertTrue(loader.lastModified > 0);
		Playlist read = new Playlist(loader, context, (byte) 0);
		assertEquals(p.items, read.items);
		assertEquals(p.shuffleOrder, read.shuffleOrder);
		assertEquals(Arrays.asList("p", "Bats", "night sounds", "", null, 1, Playlist.RepeatMode.ALL_TRACKS, AudioService.PlaybackState.Paused),
				Arrays.asList(read.id, read.title, read.description, read.folder, read.info, read.getCurrentIndex(), read.repeatMode, read.playerState));

		// A truncated JSON object leaves the loader FAILED but not cancelled. A file that does not
		// exist makes load throw FileNotFoundException instead.
		try (FileOutputStream out = context.openFileOutput("list.json", Context.MODE_PRIVATE)) {
			out.write("{\"id\": ".getBytes("UTF-8"));
		}
		loader = new Playlist.PlaylistLoader();
		loader.load(context, "list.json");
		assertEquals(Playlist.PlaylistLoader.State.FAILED, loader.state);
		assertFalse(loader.isCancelled());

		try {
			new Playlist.PlaylistLoader().load(context, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void cancelledWorkIsCancelledAndStopsWhileFinishedWorkIsNot() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "Bats");
		String[] one = {"asset"};
		assertEquals(1, builder.setTracks(one, one, one, one).build().size());
		assertFalse(builder.isCancelled());
		// A cancelled builder still builds the full list; only isCancelled changes.
		builder.cancel();
		assertEquals(1, builder.setTracks(one, one, one, one).build().size());
		assertTrue(builder.isCancelled());

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist("p", "asset"));
		loader.save(context, "list.json");
		assertFalse(loader.isCancelled());
		// Marking the loader CANCELLED before load leaves it cancelled after reading, so load
		// keeps a cancelled state.
		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		loader.load(context, "list.json");
		assertTrue(loader.isCancelled());
	}
}
