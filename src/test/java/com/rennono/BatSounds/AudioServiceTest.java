/*
 * Launches the real activity through Host, which also creates and binds AudioService. Playback is
 * checked by reading the service's state and the activity's views after taps, clicks and simulated
 * time. Every track lasts Host.TRACK_MILLIS, so advancing past that ends the current track. Tracks
 * 0, 1 and 2 are titled Echolocation click, Social call and Wing beats.
 */
package com.rennono.BatSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private Host host;
	private ActivityController<Audio104786> controller;
	private Audio104786 activity;
	private AudioService service;

	/**
	 * A fresh Host per test resets broadcast receivers and media info before the launch.
	 */
	private void start(Intent extras) {
		host = new Host();
		controller = host.launch(extras);
		activity = controller.get();
		service = host.running(AudioService.class);
	}

	private void tap(int row) {
		activity.onTrackClick(row);
		// run() delivers the service's response, so the views are current before any check.
		host.run();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.run();
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private SeekBar seekBar() {
		return activity.findViewById(R.id.seekbar);
	}

	private String playing() {
		return service.getCurrentItem().title;
	}

	private void assertStopped() {
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertTrue(shown(R.id.play));
		assertTrue(!shown(R.id.pause));
	}

	@Test
	public void tappingARowPlaysItsTrack() {
		start(null);
		tap(1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Social call", title());
		assertTrue(shown(R.id.pause));
		assertTrue(!shown(R.id.play));
		// The seek bar's maximum is the track duration in milliseconds.
		assertEquals(Host.TRACK_MILLIS, seekBar().getMax());
		assertEquals(TimeFormat.format(Host.TRACK_MILLIS), ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
		host.advance(Duration.ofMillis(1000));
		assertTrue(seekBar().getProgress() >= 1000);
	}

	@Test
	public void pauseResumesTheSameTrackAndStopResetsTheControls() {
		start(null);
		tap(0);
		host.advance(Duration.ofMillis(500));
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertTrue(shown(R.id.play));
		int position = service.getCurrentPosition();
		host.advance(Duration.ofMillis(600));
		// 600 ms into the pause, the current-time label is expected to be hidden and the position
		// unchanged.
		assertTrue(!shown(R.id.time_current));
		assertEquals(position, service.getCurrentPosition());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Echolocation click", playing());
		// Resuming continues from the paused position, allowing under 100 ms of drift.
		assertTrue(service.getCurrentPosition() >= position && service.getCurrentPosition() < position + 100);
		assertTrue(shown(R.id.time_current));
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.run();
		assertStopped();
		assertEquals(0, seekBar().getProgress());
		// Stop rewinds the seek bar to 0 and leaves the service with no position, -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void tappingAnotherRowWhilePausedRestartsThere() {
		start(null);
		tap(0);
		host.advance(Duration.ofMillis(500));
		click(R.id.pause);
		tap(2);
		assertEquals("Wing beats", playing());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertTrue(service.getCurrentPosition() < 100);
	}

	@Test
	public void nextAndPreviousMovePlaybackInTheListsOrder() {
		start(null);
		tap(0);
		click(R.id.next);
		assertEquals("Social call", playing());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		click(R.id.prev);
		assertEquals("Echolocation click", playing());
		click(R.id.indicator_shuffle);
		Playlist playlist = service.getPlaylist();
		int order = playlist.shuffleOrder.indexOf(playlist.getCurrentIndex());
		click(R.id.next);
		// Under shuffle, the next track is the entry after the current one in shuffleOrder,
		// wrapping by modulo size.
		assertEquals(playlist.getItem(playlist.shuffleOrder.get((order + 1) % playlist.size())).title, playing());
	}

	@Test
	public void draggingTheSeekBarSeeksThePlayingTrack() {
		start(null);
		tap(0);
		// Calls the listener as a user drag to 1500 would, with fromUser true.
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 1500, true);
		host.run();
		assertTrue(service.getCurrentPosition() >= 1500);
		assertEquals(1500, seekBar().getProgress());
	}

	@Test
	public void anEndedTrackMovesOnPerTheRepeatMode() {
		start(null);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		tap(1);
		// One click from the start selects ONE_TRACK, so the ended track plays again.
		host.advance(Duration.ofMillis(Host.TRACK_MILLIS + 100));
		assertEquals("Social call", playing());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		click(R.id.indicator_repeat);
		tap(2);
		host.advance(Duration.ofMillis(Host.TRACK_MILLIS + 100));
		// The second mode wraps from the last track, Wing beats, to the first.
		assertEquals("Echolocation click", playing());
		click(R.id.indicator_repeat);
		tap(2);
		host.advance(Duration.ofMillis(Host.TRACK_MILLIS + 100));
		// In the third mode, the last track ending stops playback.
		assertStopped();
	}

	@Test
	public void theAutoPlayTrackPlaysOnceTheServiceConnects() {
		// AutoPlayTrack names the row to play as soon as the service is connected.
		start(new Intent().putExtra("AutoPlayTrack", 2));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Wing beats", title());
	}

	@Test
	public void aTrackThatCannotBePlayedShowsTheErrorAndLeavesTheControlsStopped() {
		start(null);
		AudioItem item = service.getPlaylist().getItem(1);
		item.trackType = AudioItem.TrackType.FILE;
		// Pointing the track at a nonexistent file makes playback fail, and the title then shows
		// the error.
		item.uri = "file:///sdcard/missing.wav";
		tap(1);
		assertEquals("Unable to play Social call", title());
		assertStopped();
	}

	@Test
	public void aReloadedOrExpandedListReplacesTheServicesOwnAndKeepsItsTrack() {
		start(null);
		tap(2);
		Playlist old = service.getPlaylist();
		// Destroying the activity leaves the service running with the old playlist.
		controller.pause().stop().destroy();
		host.run();
		// The next action and a load intent reach the service without an activity. Loading
		// replaces the playlist object, resets the index to 0 and keeps playing.
		host.startService(new Intent(service.getNextAction(), null, host.app(), AudioService.class));
		host.startService(Audio104786_PlaylistManager.createLoadIntent(host.app(), "Audio104786_playlist.json"));
		assertNotSame(old, service.getPlaylist());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());

		String extra = "com.example.BatSounds.PlaylistManager.extra.";
		host.startService(new Intent(Audio104786_PlaylistManager.getActionPrefix() + "action.EXPAND", null, host.app(), Audio104786_PlaylistManager.class)
				.putExtra(extra + "FILES_RES_ID", R.array.Audio104786_track_files).putExtra(extra + "TITLES_RES_ID", R.array.Audio104786_track_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio104786_track_descriptions).putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio104786_track_types));
		// After EXPAND, the service holds the manager's current playlist object itself, and its
		// current item is still the playing track.
		assertSame(Audio104786_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
		assertEquals(playing(), service.getPlaylist().getCurrentItem().title);
	}
}
