/*
 * Holds a playlist's tracks, modes and current index; next() and previous() walk the play order
 * that playOrder() picks, either the stored shuffle order or 0..n-1. PlaylistBuilder makes a new
 * playlist from parallel arrays and shuffles it once. PlaylistLoader saves and restores all fields
 * as JSON. Both helpers share one cancellation rule: once their state is CANCELLED, setState no
 * longer changes it, and the long loops check isCancelled().
 */
package com.rennono.BatSounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play order (sequential or shuffled), repeat mode and current track.
 */
public class Playlist {
	public String id;
	public String title;
	public String description;
	public String info;
	public String artwork;
	public String metadata;
	public String sourceType;
	/** The asset folder of the tracks; empty when they are at the root of the assets. */
	public String folder = "";
	public String activityClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public UpdateMode updateMode = UpdateMode.AUTOMATIC;
	public List<AudioItem> items = new ArrayList<>();
	/** A permutation of the item indexes: the play order in SHUFFLE mode. */
	public List<Integer> shuffleOrder = new ArrayList<>();
	/**
	 * Saved and restored with the playlist by PlaylistLoader.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no track is current. setCurrentIndex keeps it in range, and next and previous only
	 * set it from the play order.
	 */
	private int currentIndex = -1;

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum UpdateMode { AUTOMATIC }
	/** Why the playlist moves on: the user asked for it, or the track ended by itself. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	Playlist() {
	}

	/** The playlist that the loader read. */
	Playlist(PlaylistLoader loader, Context context, byte unused) {
		// Every field is copied, but items and shuffleOrder are the same list objects as the
		// loader's, so changes through one playlist show in the other. loader.playlist must be
		// non-null, or this throws NullPointerException.
		Playlist read = loader.playlist;
		id = read.id;
		title = read.title;
		description = read.description;
		info = read.info;
		artwork = read.artwork;
		metadata = read.metadata;
		sourceType = read.sourceType;
		folder = read.folder;
		activityClassName = read.activityClassName;
		shuffleMode = read.shuffleMode;
		repeatMode = read.repeatMode;
		updateMode = read.updateMode;
		items = read.items;
		shuffleOrder = read.shuffleOrder;
		playerState = read.playerState;
		currentIndex = read.currentIndex;
	}

	public int size() {
		return items.size();
	}

	/** Null when the index is not valid. */
	public AudioItem getItem(int index) {
		return (isValidIndex(index) ? items.get(index) : null);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null ? item.uri : null);
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index that is not valid leaves no track current. */
	public void setCurrentIndex(int index) {
		// Example: with 3 items, setCurrentIndex(5) and setCurrentIndex(-2) both leave -1.
		currentIndex = (isValidIndex(index) ? index : -1);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even while currentIndex itself is -1.
		return index != -1 && index == currentIndex;
	}

	/** The same playlist, by id, though maybe another object with other tracks. */
	public boolean isSameAs(Playlist other) {
		// Only ids are compared; titles and tracks play no part.
		return other != null && ValueComparer.areEqual(id, other.id);
	}

	/** Makes a new random play order of all the items. */
	public void shuffle() {
		// The order is rebuilt from 0..n-1 each time, so it covers exactly the current items.
		shuffleOrder = sequentialOrder(items.size());
		Collections.shuffle(shuffleOrder);
	}

	/**
	 * Moves to the next track of the play order and returns true, or returns false when there is
	 * none to play. A manual move always moves and wraps at the end. When a track ends by itself,
	 * ONE_TRACK keeps it, ALL_TRACKS moves on and wraps, and OFF stops after the last track.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		// ONE_TRACK only repeats when some track is current; with -1 it falls through and starts
		// the order.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		List<Integer> order = playOrder();
		// With no current track, indexOf gives -1, so position becomes 0 and play starts at the
		// first entry of the order.
		int position = order.indexOf(currentIndex) + 1;
		// Example: 3 items, sequential, current 2. Position is 3, past the end, so OFF with
		// TRACK_ENDED returns false and keeps index 2, while MANUAL or ALL_TRACKS wraps to index
		// 0.
		if (position >= order.size()) {
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF)
				return false;
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track of the play order, wrapping at the start. */
	public boolean previous() {
		if (items.isEmpty())
			return false;
		List<Integer> order = playOrder();
		// With no current track, position is -2, so previous starts from the last entry. From the
		// first entry it wraps to the last.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0)
			position = order.size() - 1;
		currentIndex = order.get(position);
		return true;
	}

	/** The shuffle order in SHUFFLE mode while it holds every item, else the items' own order. */
	private List<Integer> playOrder() {
		// A shuffle order whose length differs from the items, such as one saved before tracks
		// changed, is not used; play then falls back to sequential order.
		if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == items.size())
			return shuffleOrder;
		return sequentialOrder(items.size());
	}

	private static List<Integer> sequentialOrder(int size) {
		List<Integer> order = new ArrayList<>(size);
		for (int i = 0; i < size; i++)
			order.add(i);
		return order;
	}

	/** Whether the app's playlists go through the playlist manager (bool playlist_expandable). */
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/** The playlist classes keep no state to read ahead, so there is nothing to load. */
	public static void ensureLoaded() {
	}

	/**
	 * Builds one playlist from four parallel arrays (files, titles, descriptions, track types),
	 * one AudioItem per entry.
	 */
	public static class PlaylistBuilder {
		public enum State { RESOURCE_ARRAYS, BUILDING, ADDING_TRACKS, BUILT, CANCELLED }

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
		/**
		 * Read and written from different threads; cancel may be called while another thread
		 * builds. It starts null.
		 */
		public volatile State state;
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Stops adding tracks once cancelled. */
		public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// titles, descriptions and trackTypes must be at least as long as files, or indexing
			// throws. A cancel stops the loop between items and keeps the ones already added.
			setState(State.ADDING_TRACKS);
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem item = new AudioItem();
				item.uri = files[i];
				item.title = titles[i];
				item.description = descriptions[i];
				item.trackType = AudioItem.TrackType.parse(trackTypes[i]);
				items.add(item);
			}
			return this;
		}

		public Playlist build() {
			setState(State.BUILDING);
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.info = info;
			playlist.artwork = artwork;
			playlist.metadata = metadata;
			playlist.activityClassName = activityClassName;
			// Modes left null keep the Playlist defaults: AUTOMATIC, OFF and SEQUENTIAL.
			if (updateMode != null)
				playlist.updateMode = updateMode;
			if (repeatMode != null)
				playlist.repeatMode = repeatMode;
			// The items are copied, so later setTracks calls on this builder do not change a
			// playlist it already built.
			playlist.items = new ArrayList<>(items);
			// Shuffled whatever the mode, so a list switched to SHUFFLE later plays shuffled.
			playlist.shuffle();
			if (shuffleMode != null)
				playlist.shuffleMode = shuffleMode;
			// After a cancel the state stays CANCELLED, but build still returns the playlist;
			// callers check isCancelled().
			setState(State.BUILT);
			return playlist;
		}

		/**
		 * cancel and setState lock the same object, so a cancel cannot be overwritten between
		 * setState's check and its write.
		 */
		public synchronized void cancel() {
			state = State.CANCELLED;
		}

		/** True once the work was cancelled; a playlist built normally leaves it false. */
		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		private synchronized void setState(State newState) {
			if (state != State.CANCELLED)
				state = newState;
		}
	}

	/**
	 * Reads and writes a playlist as one JSON object in a private file of the app.
	 */
	public static class PlaylistLoader {
		public enum State { READY, LOADING, PARSING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * volatile because isCancelled may run on a thread other than the one doing the work.
		 */
		public volatile State state = State.READY;
		/** The time the file was last written, in ms. */
		public long lastModified;
		/**
		 * Set by the constructor or by load; load sets it to null when parsing fails.
		 */
		Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no file and IOException when it can't be
		 * read. Content that can't be parsed sets the state FAILED.
		 */
		public void load(Context context, String filename) throws IOException {
			setState(State.LOADING);
			// getFileStreamPath points at the app's private file of that name, the same file
			// openFileInput opens.
			File file = context.getFileStreamPath(filename);
			if (!file.isFile())
				throw new FileNotFoundException(file.getPath());
			lastModified = file.lastModified();
			String text;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// A cancel ends reading early, and the partial text is still parsed. The state
				// stays CANCELLED whatever the parse gives.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
					bytes.write(buffer, 0, n);
				// Decoding happens once after all bytes are read, so a multi-byte character split
				// across two reads still decodes whole.
				text = bytes.toString("UTF-8");
			} finally {
				in.close();
			}
			setState(State.PARSING);
			try {
				playlist = fromJson(new JSONObject(text));
				setState(State.LOADED);
			} catch (JSONException | IllegalArgumentException e) {
				playlist = null;
				setState(State.FAILED);
			}
		}

		public void save(Context context, String filename) throws IOException {
			setState(State.SAVING);
			byte[] bytes;
			try {
				// The JSON is built before the file is opened, so a serialization failure leaves
				// the old file in place; opening with MODE_PRIVATE replaces its content.
				bytes = toJson(playlist).toString().getBytes("UTF-8");
			} catch (JSONException e) {
				throw new IOException(e);
			}
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			// A failed write throws before this line, leaving the state at SAVING.
			setState(State.SAVED);
		}

		/** True once the work was cancelled; work that ended normally leaves it false. */
		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		private synchronized void setState(State newState) {
			if (state != State.CANCELLED)
				state = newState;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("title", item.title).put("description", item.description)
						.put("album", item.album).put("artist", item.artist).put("date", item.date)
						.put("uri", item.uri).put("trackType", item.trackType.name()));
			}
			// org.json drops a key whose put value is null, so null strings are simply absent from
			// the file and read back as null through string().
			return new JSONObject().put("id", p.id).put("title", p.title).put("description", p.description)
					.put("info", p.info).put("artwork", p.artwork).put("metadata", p.metadata)
					.put("sourceType", p.sourceType).put("folder", p.folder)
					.put("activityClassName", p.activityClassName).put("shuffleMode", p.shuffleMode.name())
					.put("repeatMode", p.repeatMode.name()).put("updateMode", p.updateMode.name())
					.put("playerState", p.playerState.name()).put("currentIndex", p.currentIndex)
					.put("shuffleOrder", new JSONArray(p.shuffleOrder)).put("items", items);
		}

		/** Throws JSONException for a missing part, IllegalArgumentException for a bad name. */
		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = string(json, "id");
			p.title = string(json, "title");
			p.description = string(json, "description");
			p.info = string(json, "info");
			p.artwork = string(json, "artwork");
			p.metadata = string(json, "metadata");
			p.sourceType = string(json, "sourceType");
			p.folder = string(json, "folder");
			p.activityClassName = string(json, "activityClassName");
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
			p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem();
				item.title = string(o, "title");
				item.description = string(o, "description");
				item.album = string(o, "album");
				item.artist = string(o, "artist");
				item.date = string(o, "date");
				item.uri = string(o, "uri");
				item.trackType = AudioItem.TrackType.valueOf(o.getString("trackType"));
				p.items.add(item);
			}
			JSONArray order = json.getJSONArray("shuffleOrder");
			// The saved order is taken as it is; if its length no longer matches the items,
			// playOrder ignores it.
			for (int i = 0; i < order.length(); i++)
				p.shuffleOrder.add(order.getInt(i));
			// An out-of-range saved index, e.g. 7 with 3 items, comes back as -1 through
			// setCurrentIndex.
			p.setCurrentIndex(json.getInt("currentIndex"));
			return p;
		}

		/** A missing or null value reads as null. */
		private static String string(JSONObject json, String name) {
			// isNull is true for a missing key as well as for JSON null, so both give null and
			// never optString's "" default.
			return (json.isNull(name) ? null : json.optString(name));
		}
	}
}
