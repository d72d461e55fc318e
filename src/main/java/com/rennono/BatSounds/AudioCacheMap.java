/*
 * Tracks download state per uri for one cache file. Each key maps to a CacheItem with a state, a
 * completion flag, a path and a size, kept in an access-ordered LinkedHashMap with a fixed
 * capacity. Setters create missing items, while getters fall back to an empty item without adding
 * one. Evicting an item deletes its downloaded file through a FileDeleter and reports through
 * deleteListener, and state changes go to statusListener. save and load write and read a flat
 * binary format.
 */
package com.rennono.BatSounds;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.rennono.BatSounds.CacheItem.CacheState;
import com.rennono.BatSounds.FileDeleter.DeleteResultCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The downloaded audio of one cache file, keyed by uri. It holds at most size items: adding one
 * more drops the least recently used item and deletes its downloaded file.
 */
class AudioCacheMap {
	interface FileDeleteListener {
		void onDeleted(String fromUri, String toPath, boolean result);
	}

	/**
	 * A shared map of capacity 1 with no delete listener, so any item put into it pushes out the
	 * one before.
	 */
	static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(1, null);

	/**
	 * setState tells this listener only of real changes. It is read once per call, so it can be
	 * set or cleared at any time.
	 */
	CacheStatusListener statusListener;
	FileDeleteListener deleteListener;

	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int size, FileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The third argument orders entries by access, so every get or put, including getItem's
		// lookups, makes a key the most recent and leaves the least recently used key first in
		// line for eviction.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each put, and the map keeps everything until a put takes it past the
				// limit. Example with size 2: putting a, then b, then c drops a.
				if (size() <= size) {
					return false;
				}
				final String key = eldest.getKey();
				final String path = eldest.getValue().path;
				// Only a downloaded item with a non-empty path has a file to delete, but the entry
				// itself is dropped either way. key and path are captured because the entry is
				// gone by the time the deletion reports.
				if (eldest.getValue().downloaded && path.length() > 0) {
					new FileDeleter(new DeleteResultCallback() {
						@Override
						public void onResult(boolean success) {
							FileDeleteListener listener = AudioCacheMap.this.deleteListener;
							if (listener != null) {
								listener.onDeleted(key, path, success);
							}
						}
					}).execute(path);
				}
				return true;
			}
		};
	}

	/** The item of the key, added to the map if it is not there. */
	private synchronized CacheItem item(String key) {
		// Because this adds the key, every setter can grow the map and push out its least recently
		// used item.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	synchronized void setCompleted(String key, boolean completed) {
		item(key).downloaded = completed;
	}

	synchronized void setSize(String key, int size) {
		item(key).size = size;
	}

	void setSizeAndState(String key, int size, CacheState state) {
		setSize(key, size);
		setState(key, state);
	}

	void setState(String key, CacheState state) {
		CacheItem item;
		CacheState previous;
		// Only the swap is locked. The listener runs outside the lock, and only when the state has
		// changed.
		synchronized (this) {
			item = item(key);
			previous = item.state;
			item.state = state;
		}
		CacheStatusListener listener = statusListener;
		if (previous != state && listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	synchronized CacheState getState(String key) {
		return getItem(key).state;
	}

	/** Takes in the other map's items; where both hold a key, the other map's item wins. */
	void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;
		// The other map is copied under its own lock and merged under this one, so the two locks
		// are never held together. Both maps then share the same CacheItem objects, the merged
		// items become the most recent, and going past the size evicts older items along with
		// their files.
		synchronized (other) {
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(otherItems);
		}
	}

	synchronized boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	synchronized String getPath(String key) {
		return getItem(key).path;
	}

	synchronized void setPath(String key, String path) {
		CacheItem item = item(key);
		item.path = path;
		item.fileName = new File(path).getName();
	}

	/** The folder downloads go to. */
	String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
	}

	/**
	 * The path in the cache directory to download the uri to, named after the uri's last segment.
	 * A name that another item's file has already gets a number before its extension.
	 */
	synchronized String createFileName(String uri) {
		// Every character except word characters, dots and dashes becomes an underscore. Example:
		// ".../My Song.mp3" gives "My_Song.mp3", and a uri with no last segment gives "audio".
		String name = Uri.parse(uri).getLastPathSegment();
		name = (name == null || name.length() == 0 ? "audio" : name.replaceAll("[^\\w.-]", "_"));
		int dot = name.lastIndexOf('.');
		// With no dot, or only a leading one, the number goes at the end, so "audio" becomes
		// "audio-1".
		if (dot <= 0) {
			dot = name.length();
		}
		ArrayList<String> usedPaths = new ArrayList<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// The uri's own item doesn't block its own path, so the same uri keeps getting the
			// same name.
			if (!entry.getKey().equals(uri)) {
				usedPaths.add(entry.getValue().path);
			}
		}
		String path = new File(getDirectory(), name).getPath();
		// Counts up until the path is free. With "a.mp3" and "a-1.mp3" taken, the result is
		// "a-2.mp3".
		for (int number = 1; usedPaths.contains(path); number++) {
			path = new File(getDirectory(), name.substring(0, dot) + "-" + number + name.substring(dot)).getPath();
		}
		return path;
	}

	/** The item of the key, or an empty item if the map has none. */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item == null ? CacheItem.empty() : item;
	}

	synchronized String getFileName(String key) {
		return getItem(key).fileName;
	}

	/** Writes the map to the app's private file of that name. */
	synchronized void save(Context context, String filename) throws IOException {
		// Writes the item count, then for each item in map order its key, state name, downloaded
		// flag, path and size. load reads them back in the same order.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.path);
				out.writeInt(item.size);
			}
		}
	}

	/** Reads a map written by save. */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		// The loaded map has the default size and no listeners. Puts go through the size limit, so
		// a file with more items than that keeps only the last ones and deletes the downloaded
		// files of the dropped ones.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem();
				String key = in.readUTF();
				item.state = CacheState.valueOf(in.readUTF());
				item.downloaded = in.readBoolean();
				item.path = in.readUTF();
				item.fileName = new File(item.path).getName();
				item.size = in.readInt();
				map.items.put(key, item);
			}
		}
		return map;
	}
}
