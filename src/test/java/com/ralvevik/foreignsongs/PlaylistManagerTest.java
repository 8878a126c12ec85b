/*
 * Drives the playlist manager service through its LOAD, EXPAND, SAVE and CANCEL actions inside
 * Robolectric. Each test starts the service with intents, then waits on the shared host for the
 * local broadcast that answers them and checks its status extra, the static current playlist and,
 * where relevant, the file written to app storage. Because the current playlist is static, it is
 * reset before every test.
 */
package com.ralvevik.foreignsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action and broadcast names are both built on this prefix: "action." + name for requests and
	 * "broadcast." + name for replies.
	 */
	private static final String PREFIX = PlaylistManager.getActionPrefix();
	private static final String BROADCAST = PREFIX + "broadcast.";
	/**
	 * Full extra keys are this prefix plus a name such as STATUS or FILENAME.
	 */
	private static final String EXTRA = "com.ralvevik.foreignsongs.PlaylistManager.extra.";

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// The current playlist outlives a test, so a playlist left by one test would otherwise let
		// EXPAND or SAVE succeed in the next.
		PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Returns a fresh copy on every call, so a test that changes the current playlist leaves the
	 * expected values from a second call untouched.
	 */
	private static Playlist playlist() {
		return new Playlist("songs-1", "Songs", "Songs from abroad", "Volume 1", "cover.png", new ArrayList<>(Arrays.asList(
				new Playlist.Entry("https://example.org/songs/river.mp3", "Old river", "", "song"),
				new Playlist.Entry("mine.mp3", "Mine", "A song of mine", "recording"))));
	}

	private Intent intent(String action) {
		return new Intent(PREFIX + "action." + action).setClass(host.app, PlaylistManager.class);
	}

	private Intent load(String fileName) {
		return PlaylistManager.createLoadIntent(host.app, fileName);
	}

	/**
	 * Blocks until a broadcast with this action arrives and returns its STATUS extra.
	 */
	private String status(String action) {
		return host.await(BROADCAST + action).getStringExtra(EXTRA + "STATUS");
	}

	private static List<String> files(Playlist playlist) {
		final List<String> files = new ArrayList<>();
		for (Playlist.Entry entry : playlist.entries)
			files.add(entry.file);
		return files;
	}

	@Test
	public void loadMakesTheFileTheCurrentPlaylist() throws Exception {
		new Playlist.PlaylistFile(playlist()).save(host.app, "load.json");
		host.app.startService(load("load.json"));

		assertEquals("songs-1", host.await(BROADCAST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		final Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals("Volume 1", loaded.subtitle);
		assertEquals("cover.png", loaded.artwork);
		assertEquals(files(playlist()), files(loaded));
		assertEquals("A song of mine", loaded.entries.get(1).description);
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
		assertFalse(PlaylistManager.isLoading(host.app));
	}

	@Test
	public void loadRefusesStaleMissingBrokenAndUnnamedFiles() throws Exception {
		new Playlist.PlaylistFile(playlist()).save(host.app, "stale.json");
		// The sleep makes the file at least 5 ms old, which is past the 1 ms limit given below, so
		// the load must report STALE.
		Thread.sleep(5);
		host.app.startService(load("stale.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));

		host.broadcasts.clear();
		host.app.startService(load("none.json"));
		assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

		host.broadcasts.clear();
		try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
			// Truncated JSON is saved under a real name, so the failure comes from reading the
			// file rather than finding it, and the expected status is LOADING.
			out.write("{\"id\":".getBytes());
		}
		host.app.startService(load("broken.json"));
		assertEquals("LOADING", status("PLAYLIST_NOT_LOADED"));

		host.broadcasts.clear();
		// An empty file name is not answered with PLAYLIST_NOT_LOADED but with ERROR and
		// ERROR_LOADING, and the current playlist stays null.
		host.app.startService(load(""));
		assertEquals("ERROR_LOADING", status("ERROR"));
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandRefreshesAndAddsTheTracksThenSaves() throws Exception {
		PlaylistManager.setCurrentPlaylist(playlist());
		// The four resource arrays supply files, titles, descriptions and track types. With
		// SAVE_AFTER_EXPANDING, a PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED.
		host.app.startService(intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILENAME", "expanded.json"));

		assertEquals("songs-1", host.await(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		host.await(BROADCAST + "PLAYLIST_SAVED");
		final Playlist expanded = PlaylistManager.getCurrentPlaylist();
		// The two existing entries keep their places, and the two files from the resources are
		// appended after them.
		assertEquals(Arrays.asList("https://example.org/songs/river.mp3", "mine.mp3",
				"https://example.org/songs/morning.mp3", "https://example.org/songs/harvest.mp3"), files(expanded));
		assertEquals("River", expanded.entries.get(0).title);
		assertEquals("Songs from abroad", expanded.description);
		// Expanding passes this same object, not a copy, to AudioService.
		assertSame(expanded, AudioService.playlist);
		final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(host.app, "expanded.json");
		assertEquals(files(expanded), files(new Playlist(file, host.app)));
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception {
		PlaylistManager.setCurrentPlaylist(playlist());
		host.app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
		assertEquals("saved.json", host.await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertFalse(PlaylistManager.isSaving(host.app));

		final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(host.app, "saved.json");
		final Playlist saved = new Playlist(file, host.app);
		assertEquals("songs-1 Songs Songs from abroad Volume 1 cover.png",
				saved.id + " " + saved.title + " " + saved.description + " " + saved.subtitle + " " + saved.artwork);
		// The double space comes from the first entry's empty description, which must survive the
		// save and reload.
		assertEquals("Old river  song", saved.entries.get(0).title + " " + saved.entries.get(0).description + " " + saved.entries.get(0).trackType);
		assertEquals(files(playlist()), files(saved));
	}

	@Test
	public void expandAndSaveNeedACurrentPlaylist() {
		// No current playlist is set, so each action replies with ERROR and its own status.
		host.app.startService(intent("EXPAND"));
		assertEquals("ERROR_EXPANDING", status("ERROR"));

		host.broadcasts.clear();
		host.app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
		assertEquals("ERROR_SAVING", status("ERROR"));
	}

	@Test
	public void cancelStopsTheLoadAndTheExpandQueuedBehindIt() throws Exception {
		new Playlist.PlaylistFile(playlist()).save(host.app, "cancel.json");
		PlaylistManager.setCurrentPlaylist(playlist());
		// The manager's worker waits until CANCEL has come, so the load cannot finish before it.
		final Field serviceLooper = IntentService.class.getDeclaredField("mServiceLooper");
		serviceLooper.setAccessible(true);
		final CountDownLatch cancelDelivered = new CountDownLatch(1);
		new Handler((Looper) serviceLooper.get(host.service(PlaylistManager.class))).post(() -> {
			try {
				cancelDelivered.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		// These intents queue on the worker behind the blocking task, while CANCEL is still
		// delivered to the service.
		host.app.startService(load("cancel.json"));
		host.app.startService(intent("EXPAND"));
		host.app.startService(intent("CANCEL"));
		// Runs the main thread until it is idle, so CANCEL is handled before the latch releases
		// the worker.
		host.runUntilQuiet(100);
		cancelDelivered.countDown();
		// One broadcast is expected for the cancelled load and one for the EXPAND waiting behind
		// it.
		host.await(() -> host.broadcasts.size() >= 2, "two broadcasts");
		host.runUntilQuiet(200);

		final List<String> statuses = new ArrayList<>();
		for (Intent intent : host.broadcasts)
			statuses.add(intent.getAction().substring(BROADCAST.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), statuses);
		// The stored status keeps only the last outcome, which is the cancelled expand.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(host.app));
	}
}
