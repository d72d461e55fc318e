/*
 * Holds one MediaPlayer for the current track of a Playlist. onStartCommand maps the play, pause,
 * stop, previous and next intents to playlist moves and player calls. playCurrent builds a player
 * for the list's current item and prepares it asynchronously, and onPrepared starts it. Every
 * state change goes through setState, which mirrors the state into the playlist and broadcasts it,
 * while errors end in fail. A static instance lets onPlaylistLoaded swap in a freshly loaded copy
 * of the same playlist while the service runs.
 */
package com.rennono.BatSounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer, driven by action intents, and tells its
 * clients what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * Set in onCreate and cleared in onDestroy. It is volatile so the static methods see the
	 * running service from any thread.
	 */
	private static volatile AudioService instance;

	public int pendingTrackChange;
	private boolean autoResume;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next release, and it gates every query on the player.
	 */
	private boolean prepared;
	/** The track the player holds, which stays the same when the list's selection moves. */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null ? intent.getAction() : null);
		// The constant is the receiver, so a null intent or null action matches nothing and the
		// command does nothing.
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra("com.example.BatSounds.extra.TRACK_INDEX", -1);
			if (playlist != null && playlist.isValidIndex(index)) {
				// A play request for the paused track continues from where it paused instead of
				// starting over.
				if (state == PlaybackState.Paused && AudioItem.isSameTrack(playlist.getItem(index), currentItem))
					resume();
				else {
					playlist.setCurrentIndex(index);
					playCurrent();
				}
			}
		}
		else if (getPauseAction().equals(action)) {
			// Pause applies only while playing. During Preparing it is ignored, and the track
			// starts once it is ready.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous())
				moved();
		}
		else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
				moved();
		}
		// After being killed, the service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	/** Plays the track the list moved to; while nothing plays, only the list's selection moves. */
	private void moved() {
		// Broadcasting Stopped again lets clients show the list's new selection without starting
		// playback.
		if (state == PlaybackState.Stopped)
			setState(PlaybackState.Stopped);
		else
			playCurrent();
	}

	/**
	 * A running service that holds the same playlist takes the loaded one in its place.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		AudioService service = instance;
		if (service != null && service.playlist != null && playlist != null && playlist.isSameAs(service.playlist)) {
			// keep the track the player holds current in the new list
			for (int i = 0; i < playlist.size(); i++) {
				// If the player's track isn't in the new list, the list keeps its own current
				// index.
				if (AudioItem.isSameTrack(playlist.getItem(i), service.currentItem)) {
					playlist.setCurrentIndex(i);
					break;
				}
			}
			// The new list takes the service's state before it replaces the old one.
			playlist.playerState = service.state;
			service.playlist = playlist;
		}
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	private void playCurrent() {
		// The previous player is released, and prepared turns false, before a new player is made.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			// An empty or unset selection ends playback instead.
			stop();
			return;
		}
		// Clients hear TRACK_CHANGED, then the Preparing state, then the new title, all before the
		// player exists.
		broadcast(new Intent("com.example.BatSounds.broadcast.TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		broadcast(new Intent("com.example.BatSounds.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.example.BatSounds.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			String uri = currentItem.uri;
			if (currentItem.isAsset()) {
				// bundled tracks lie in the app's assets, under the playlist's folder
				AssetFileDescriptor afd = getAssets().openFd(currentItem.assetPath(playlist.folder));
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else if (uri != null && (uri.startsWith("/") || uri.startsWith("file:"))) {
				FileInputStream in = new FileInputStream(Uri.parse(uri).getPath());
				try {
					player.setDataSource(in.getFD());
				} finally {
					in.close();
				}
			}
			else
				player.setDataSource(this, Uri.parse(uri));
			// Returns at once. onPrepared later starts playback, or onError reports a failure.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	private void resume() {
		player.start();
		setState(PlaybackState.Playing);
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	/** Stops, then tells the clients that the current track can't be played. */
	private void fail() {
		// stop keeps currentItem, so the message still names the track that failed.
		stop();
		broadcast(new Intent("com.example.BatSounds.broadcast.ERROR")
				.putExtra("com.example.BatSounds.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText())));
	}

	private void releasePlayer() {
		// Cleared before the release so that position and duration report -1 from here on.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// Mirrored into the playlist, so code holding the list sees the player's state.
		if (playlist != null)
			playlist.playerState = newState;
		broadcast(new Intent("com.example.BatSounds.broadcast.STATE_CHANGED")
				.putExtra("com.example.BatSounds.extra.STATE", newState.name()));
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		resume();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// the list moves on under its repeat and shuffle modes, or playback ends
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
			playCurrent();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so the player doesn't also call onCompletion.
		return true;
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public int getCurrentPosition() {
		// Returns -1 while no track is prepared, as before onPrepared or after a stop.
		return (prepared ? player.getCurrentPosition() : -1);
	}

	public int getDuration() {
		return (prepared ? player.getDuration() : -1);
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.trackType.isLiveStream();
	}

	public String getNowPlayingText() {
		return (currentItem != null && currentItem.title != null ? currentItem.title : "");
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getPlayAction() {
		return "com.example.BatSounds.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.example.BatSounds.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.example.BatSounds.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "com.example.BatSounds.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "com.example.BatSounds.audio.action.NEXT";
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	/** Moves the prepared track to the position, then tells the clients where it now is. */
	public void seekTo(int position) {
		// A seek before preparation is dropped, and no broadcast is sent.
		if (!prepared)
			return;
		player.seekTo(position);
		broadcast(new Intent("com.example.BatSounds.broadcast.POSITION_CHANGED")
				.putExtra("com.example.BatSounds.extra.SEEK_POSITION", position));
	}
}
