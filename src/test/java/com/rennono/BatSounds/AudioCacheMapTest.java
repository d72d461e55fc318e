/*
 * Exercises AudioCacheMap directly, without the service. The tests cover which updates reach the
 * status listener, how merging settles a shared key, how file names come from URIs, that save and
 * load round-trip an item, and how a full map evicts items and deletes their files.
 */
package com.rennono.BatSounds;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rennono.BatSounds.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of AudioCacheMap that the cache service rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private final Host host = new Host();
	private final Context app = host.app();
	/**
	 * The eviction test below shows this map holding at most two items.
	 */
	private final AudioCacheMap map = new AudioCacheMap(2, null);

	@Test
	public void onlyStateChangesReachTheListener() {
		List<String> changes = new ArrayList<>();
		map.statusListener = (file, status) -> changes.add(file + " " + status);
		map.setState("a", CacheState.QUEUED);
		map.setState("a", CacheState.QUEUED);
		map.setCompleted("a", true);
		map.setSizeAndState("a", 10, CacheState.DOWNLOADED);
		// The repeated QUEUED and the setCompleted call change no state, so only two of the four
		// calls are reported.
		assertEquals(asList("a QUEUED", "a DOWNLOADED"), changes);
	}

	@Test
	public void mergeFromTakesTheOtherMapsItems() {
		AudioCacheMap other = new AudioCacheMap(2, null);
		map.setState("a", CacheState.READY);
		map.setState("b", CacheState.DOWNLOADED);
		other.setState("b", CacheState.ERROR);
		map.mergeFrom(other);
		assertEquals(CacheState.READY, map.getState("a"));
		// For a key in both maps, the other map's item wins; a key found only in this map stays.
		assertEquals(CacheState.ERROR, map.getState("b"));
	}

	@Test
	public void fileNamesComeFromTheUriAndDoNotClash() {
		String uri = "http://example.org/calls/bat%20call.wav?loud=1";
		String path = map.createFileName(uri);
		// The name is the decoded last path segment, with the space turned into an underscore and
		// the query dropped.
		assertEquals(new File(map.getDirectory(), "bat_call.wav").getPath(), path);
		map.setPath(uri, path);
		assertEquals("bat_call.wav", map.getFileName(uri));
		// Once its path is recorded, the same URI gets that path back instead of a new name.
		assertEquals(path, map.createFileName(uri));
		// A different URI with the same last segment gets "-1" before the extension, and one with
		// no segment falls back to "audio".
		assertEquals(new File(map.getDirectory(), "bat_call-1.wav").getPath(), map.createFileName("http://example.net/bat%20call.wav"));
		assertEquals(new File(map.getDirectory(), "audio").getPath(), map.createFileName("http://example.net/"));
	}

	@Test
	public void savedMapLoadsWithTheSameItems() throws IOException {
		map.setPath("a", "/music/a.wav");
		map.setSizeAndState("a", 10, CacheState.DOWNLOADED);
		map.setCompleted("a", true);
		map.save(app, "map.dat");
		AudioCacheMap loaded = AudioCacheMap.load(app, "map.dat");
		CacheItem item = loaded.getItem("a");
		assertEquals(asList(CacheState.DOWNLOADED, true, "/music/a.wav", "a.wav", 10),
				asList(item.state, item.downloaded, item.path, item.fileName, item.size));
	}

	@Test
	public void aFullMapDropsTheLeastUsedItemWithItsFile() throws IOException {
		List<String> deleted = new ArrayList<>();
		map.deleteListener = (fromUri, toPath, result) -> deleted.add(fromUri + " " + toPath + " " + result);
		File file = new File(app.getFilesDir(), "a.wav");
		assertTrue(file.createNewFile());
		map.setPath("a", file.getPath());
		map.setCompleted("a", true);
		map.setState("b", CacheState.QUEUED);
		// Reading "a" marks it as used, so "b" becomes the least used. Because b has no file, its
		// eviction reports no delete.
		map.getItem("a");
		map.setState("c", CacheState.QUEUED);
		host.run();
		assertEquals(asList(true, false, true), asList(map.contains("a"), map.contains("b"), map.contains("c")));
		assertTrue(deleted.isEmpty());
		map.setState("d", CacheState.QUEUED);
		host.run();
		assertFalse(file.exists());
		assertEquals(asList("a " + file.getPath() + " true"), deleted);
	}
}
