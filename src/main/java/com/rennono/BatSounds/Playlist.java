package com.rennono.BatSounds;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: signatures only; issue 3 gives it its behaviour.
public class Playlist {
	public String id;
	public String title;
	public String description;
	public String info;
	public String artwork;
	public String metadata;
	public String sourceType;
	public String folder = "";
	public String activityClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public UpdateMode updateMode = UpdateMode.AUTOMATIC;
	public List<AudioItem> items = new ArrayList<>();
	public List<Integer> shuffleOrder = new ArrayList<>();
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum UpdateMode { AUTOMATIC }
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	Playlist() {
	}

	Playlist(PlaylistLoader loader, Context context, byte unused) {
	}

	public int size() { return 0; }
	public AudioItem getItem(int index) { return null; }
	public AudioItem getCurrentItem() { return null; }
	public String getUri(int index) { return null; }
	public int getCurrentIndex() { return -1; }
	public void setCurrentIndex(int index) { }
	public boolean isValidIndex(int index) { return false; }
	public boolean isCurrentIndex(int index) { return false; }
	public boolean isSameAs(Playlist other) { return false; }
	public void shuffle() { }
	public boolean next(AdvanceReason reason) { return false; }
	public boolean previous() { return false; }
	public static boolean isExpandable(Context context) { return false; }
	public static void ensureLoaded() { }

	public static class PlaylistBuilder {
		public enum State { RESOURCE_ARRAYS, BUILDING, ADDING_TRACKS, FINISHED, CANCELLED }

		public String id;
		public String title;
		public String description;
		public String info;
		public String artwork;
		public String metadata;
		public UpdateMode updateMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String activityClassName;
		public volatile State state;

		public PlaylistBuilder(Context context) { }
		public PlaylistBuilder(String id, String title) { }
		public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
		public Playlist build() { return new Playlist(); }
		public void cancel() { }
		public boolean isFinished() { return false; }
	}

	public static class PlaylistLoader {
		public enum State { READY, LOADING, PARSING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile State state = State.READY;
		public long lastModified;

		public PlaylistLoader() { }
		public PlaylistLoader(Playlist playlist) { }
		public void load(Context context, String filename) throws IOException { }
		public void save(Context context, String filename) throws IOException { }
		public boolean isDone() { return false; }
	}
}
