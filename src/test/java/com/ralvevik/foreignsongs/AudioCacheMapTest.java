/*
 * Tests two AudioCacheMap behaviours under Robolectric. When the map goes over its capacity, it
 * evicts the least recently used entry, deletes that entry's file and tells its listener. When it
 * makes a new file path, it skips names held by other entries and names already on disk.
 */
package com.ralvevik.foreignsongs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void oneMoreItemEvictsTheLeastRecentlyUsedWithItsFile() throws Exception {
		final List<String> told = new ArrayList<>();
		// Capacity 2; the listener records each eviction as the URI followed by whether its file
		// was deleted.
		final AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, deleted) -> told.add(fromUri + " " + deleted));
		final List<File> files = new ArrayList<>();
		for (String uri : new String[]{"a", "b"}) {
			final File file = File.createTempFile("song-" + uri, ".mp3");
			files.add(file);
			map.setFilePath(uri, file.getPath());
			map.setSaved(uri, true);
		}
		// Reading a marks it as most recently used, so b is the oldest entry when c arrives as the
		// third.
		map.getItem("a");
		map.setStatus("c", CacheItem.Status.QUEUED);

		assertTrue(map.hasItem("a") && map.hasItem("c"));
		assertFalse(map.hasItem("b"));
		assertTrue(files.get(0).exists());
		assertFalse(files.get(1).exists());
		assertEquals(Arrays.asList("b true"), told);
	}

	@Test
	public void createFilePathSkipsNamesTakenByAnotherItemOrAFile() throws Exception {
		final AudioCacheMap map = new AudioCacheMap(10, null);
		final File directory = new File(map.getDirectory());
		directory.mkdirs();
		map.setFilePath("http://host/a/song.mp3", new File(directory, "song.mp3").getPath());
		new File(directory, "song-1.mp3").createNewFile();

		// song.mp3 belongs to another URI and song-1.mp3 exists on disk, so the counter reaches 2.
		// The URI that already holds song.mp3 gets the same path back.
		assertEquals(new File(directory, "song-2.mp3").getPath(), map.createFilePath("http://host/b/song.mp3"));
		assertEquals(new File(directory, "song.mp3").getPath(), map.createFilePath("http://host/a/song.mp3"));
	}
}
