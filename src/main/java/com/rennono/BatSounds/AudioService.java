package com.rennono.BatSounds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: signatures only; issue 5 gives it its behaviour.
public class AudioService extends Service {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	public int pendingTrackChange;

	public static void onPlaylistLoaded(Playlist playlist) { }
	public static void onPlaylistExpanded(Playlist playlist) { }

	public PlaybackState getState() { return PlaybackState.Stopped; }
	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public void setAutoResume(boolean autoResume) { }
	public int getCurrentPosition() { return -1; }
	public int getDuration() { return -1; }
	public boolean isPrepared() { return false; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean isStreaming() { return false; }
	public String getNowPlayingText() { return ""; }
	public AudioItem getCurrentItem() { return null; }
	public String getPlayAction() { return "com.example.BatSounds.audio.action.PLAY"; }
	public String getPauseAction() { return "com.example.BatSounds.audio.action.PAUSE"; }
	public String getStopAction() { return "com.example.BatSounds.audio.action.STOP"; }
	public String getPreviousAction() { return "com.example.BatSounds.audio.action.PREVIOUS"; }
	public String getNextAction() { return "com.example.BatSounds.audio.action.NEXT"; }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	public void setRepeatMode(Playlist.RepeatMode mode) { }
	public void seekTo(int position) { }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
