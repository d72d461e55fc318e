/*
 * Drives the playlist manager through the app's launch, the screen's Refresh menu item and intents
 * sent straight to the service, and checks both the broadcasts it sends and the status it records.
 * An instance initializer registers one local receiver that appends each broadcast's name to
 * events, with its STATUS extra when present. Tests clear that list just before the step they
 * check. close ends a screen and drains pending work, so the next launch starts with an empty
 * record.
 */
package com.rennono.BatSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The playlist manager's tasks, run from the app's start and by intents to the manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = Audio104786_PlaylistManager.getActionPrefix();
	/**
	 * The extra keys are built from this literal prefix, not from the manager, so they must match
	 * the names the manager puts on its intents for FILENAME and STATUS to be found.
	 */
	private static final String EXTRA = "com.example.BatSounds.PlaylistManager.extra.";
	private final Host host = new Host();
	private final Context app = host.app();
	private final List<String> events = new ArrayList<>();
	/**
	 * This is the file the manager saves to at start; tests age it, overwrite it and cancel its
	 * load.
	 */
	private final File file = app.getFileStreamPath("Audio104786_playlist.json");

	{
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
			filter.addAction(PREFIX + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Cuts PREFIX plus the 10 characters of "broadcast.", so an action ending in
				// "broadcast.ERROR" that carries STATUS ERROR_SAVING is recorded as "ERROR
				// ERROR_SAVING".
				events.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	private PlaylistStatus status() {
		return Audio104786_PlaylistManager.getStatus(host.app());
	}

	private static Playlist shown(ActivityController<Audio104786> screen) {
		// Reads the activity's private playlist field by reflection, so renaming that field breaks
		// these tests at run time rather than at compile time.
		return ReflectionHelpers.getField(screen.get(), "playlist");
	}

	private Intent intent(String action, String filename) {
		// The intent names the manager class explicitly; a null filename is passed through as a
		// null extra so the error paths can be reached.
		return new Intent(PREFIX + "action." + action, null, app, Audio104786_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
	}

	/** The Refresh item of the screen's options menu. */
	private static MenuItem refreshItem(ActivityController<Audio104786> screen) {
		return ReflectionHelpers.getField(screen.get(), "refreshMenuItem");
	}

	private void close(ActivityController<Audio104786> screen) {
		// Running queued work after destroy lets any save the screen starts on its way out finish.
		// Clearing events afterwards keeps those broadcasts out of the next launch's record.
		screen.pause().stop().destroy();
		host.run();
		events.clear();
	}

	@Test
	public void firstStartExpandsEveryShippedTrackAndSavesThem() {
		ActivityController<Audio104786> screen = host.launch();
		// On a first start no file exists, so loading fails with NOT_FOUND, the shipped tracks are
		// expanded into a list, and that list is saved.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist shown = shown(screen);
		String[] titles = app.getResources().getStringArray(R.array.Audio104786_track_titles);
		assertEquals(titles.length, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], shown.getItem(i).title);
		assertTrue(shown.getItem(0).isAsset());
		assertTrue(file.isFile());
	}

	@Test
	public void nextStartLoadsAFreshFileAndExpandsAStaleOrBrokenOne() throws Exception {
		// The first launch writes the file; the second finds it fresh, loads it instead of
		// expanding, and saves again.
		close(host.launch());
		ActivityController<Audio104786> screen = host.launch();
		assertEquals(3, shown(screen).size());
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);

		close(screen);
		// Moving the file's time two days back makes the next start reject it as STALE and rebuild
		// the list from the shipped tracks.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
		screen = host.launch();
		assertEquals(3, shown(screen).size());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);

		close(screen);
		// Unreadable content gives ERROR_LOADING rather than NOT_FOUND, and the start still falls
		// back to expanding the shipped tracks.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		assertEquals(3, shown(host.launch()).size());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
	}

	@Test
	public void refreshShowsProgressUntilTheListArrivesOrExpandingFails() {
		ActivityController<Audio104786> screen = host.launch();
		Playlist before = shown(screen);
		MenuItem refresh = refreshItem(screen);
		assertFalse(refresh.isActionViewExpanded());
		events.clear();
		screen.get().onOptionsItemSelected(refresh);
		// The refresh item's action view stays expanded as a progress sign from selection until
		// host.run delivers the new list.
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		assertFalse(refresh.isActionViewExpanded());
		// Refresh replaces the shown Playlist with a new object rather than changing the old one
		// in place.
		assertNotSame(before, shown(screen));
		assertEquals(3, shown(screen).size());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);

		// With shuffle on, Next from a new list's start follows its shuffled order; 12 lists can't all be in order.
		screen.get().findViewById(R.id.indicator_shuffle).performClick();
		boolean shuffled = false;
		// Each pass refreshes, then presses Next three times from the new list's start and records
		// the indices. Three distinct indices show that every track was visited once.
		for (int refreshes = 0; refreshes < 12; refreshes++) {
			screen.get().onOptionsItemSelected(refresh);
			host.run();
			List<Integer> order = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				screen.get().findViewById(R.id.next).performClick();
				host.run();
				order.add(shown(screen).getCurrentIndex());
			}
			assertEquals(3, new HashSet<>(order).size());
			shuffled |= !order.equals(Arrays.asList(0, 1, 2));
		}
		assertTrue(shuffled);

		screen.get().onOptionsItemSelected(refresh);
		// Clearing the manager's current playlist before the queued refresh runs makes expanding
		// fail, and the progress sign must still be withdrawn.
		Audio104786_PlaylistManager.setCurrentPlaylist(null);
		host.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void saveWritesTheListAndMissingFilenamesAreErrors() throws Exception {
		host.launch();
		events.clear();
		// The status is read right after host.startService, so the save has already finished by
		// then.
		host.startService(intent("SAVE", "copy.json"));
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "copy.json");
		// Reading copy.json back with a fresh loader and building a Playlist from it must give the
		// same items as the list in memory.
		assertEquals(Audio104786_PlaylistManager.getCurrentPlaylist().items, new Playlist(loader, app, (byte) 0).items);

		// Without a filename, save and load each end in an error status and an ERROR broadcast
		// rather than an exception.
		host.startService(intent("SAVE", null));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		host.startService(intent("LOAD", null));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR ERROR_SAVING", "ERROR ERROR_LOADING"), events);
	}

	@Test
	public void cancelEndsQueuedLoadingAndExpanding() {
		ActivityController<Audio104786> screen = host.launch();
		events.clear();
		// app.startService only queues the load without running it. The CANCEL that
		// host.startService then delivers finds the load pending and ends it as CANCELLED_LOADING.
		app.startService(Audio104786_PlaylistManager.createLoadIntent(app, file.getName()));
		host.startService(intent("CANCEL", null));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

		// Selecting Refresh without host.run leaves the expansion queued, so the next CANCEL ends
		// that instead.
		screen.get().onOptionsItemSelected(refreshItem(screen));
		host.startService(intent("CANCEL", null));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), events);
	}

	@Test
	public void restartReadsTheStatusAndReloadsASavedList() {
		ActivityController<Audio104786> screen = host.launch();
		// Stopping the screen saves the list; the restart then loads it from the file and saves
		// again, as the events show.
		screen.pause().stop();
		host.run();
		assertEquals(PlaylistStatus.SAVED, status());
		events.clear();
		screen.restart().resume();
		host.run();
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
	}
}
