/*
 * Drives AudioCacheService end to end under Robolectric through Host, which delivers started
 * intents, runs the main looper and collects local broadcasts. A loopback HTTP server gives each
 * test real downloads: audio, an HTML page, a 404 and a truncated body. Each test starts the
 * service with action intents built from the package prefix and waits for the matching broadcast.
 * It then checks the service's items, the files on disk, the saved cache files and the foreground
 * notification state. Cache files are read back through AudioCacheMap to check what survives
 * switches, merges and destruction.
 */
package com.ralvevik.foreignsongs;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Package prefix shared by every action, extra and broadcast name that the app uses.
	 */
	private static final String P = "com.ralvevik.foreignsongs.";
	private static final byte[] SONG = new byte[50000];

	static {
		// A fixed seed gives the same 50000 pseudo-random bytes on every run, so a downloaded file
		// can be compared byte for byte.
		new Random(1).nextBytes(SONG);
	}

	private Host host;
	private HttpServer server;

	/**
	 * Serves SONG as audio, pages as HTML, 404 for /missing and a body cut short for /broken.
	 */
	@Before
	public void setUp() throws Exception {
		host = new Host();
		// Port 0 lets the system pick a free loopback port; url() reads it back from the server
		// address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			final boolean page = path.endsWith(".html");
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
			final byte[] body = page ? "<html></html>".getBytes() : SONG;
			// The declared length is always the full body, so /broken.mp3 promises 50000 bytes but
			// sends only the 1000 written below, and the client sees a short read.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, 0, path.startsWith("/broken") ? 1000 : body.length);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server at once; each test builds its own in setUp.
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent cacheIntent(String action) {
		// setClass makes the intent explicit, so Host can find the service class from the intent's
		// component.
		return new Intent(P + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class);
	}

	private Intent download(String fromUri) {
		return cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", fromUri);
	}

	private void writeCacheFile(String fileName, String fromUri) throws Exception {
		// A throwaway map holding one DOWNLOADED entry is written as the named app file, ready for
		// a later load or merge.
		final AudioCacheMap map = new AudioCacheMap(10, null);
		map.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
		map.write(host.app, fileName);
	}

	/**
	 * Keeps only STATUS_CHANGE broadcasts, in arrival order, reduced to their status names.
	 */
	private List<String> statusChanges() {
		final List<String> statuses = new ArrayList<>();
		for (Intent intent : host.broadcasts)
			if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction()))
				statuses.add(intent.getStringExtra(P + "extra.STATUS"));
		return statuses;
	}

	@Test
	public void downloadCachesTheSongAndPlaysIt() throws Exception {
		final String uri = url("/songs/song.mp3");
		// The autoplay intent is an ordinary broadcast, so its firing shows in the application's
		// sent broadcasts rather than in Host's local list.
		final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		host.app.startService(download(uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));

		// Waiting for DOWNLOADED runs the app until the download ends; the broadcasts checked next
		// arrived before it.
		final String path = host.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		assertTrue(host.received(P + "AudioCache.broadcast.DOWNLOADING"));
		// The progress total equals the song length because the server declared the full
		// Content-Length.
		assertEquals(SONG.length, host.await(P + "FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		final AudioCacheService service = host.service(AudioCacheService.class);
		assertTrue(service.isCached(uri));
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
		assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		// The service ran in the foreground with the download notification while it worked, and
		// left the foreground once it was done.
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		assertTrue(shadowOf(service).isForegroundStopped());

		// Clearing means the next await sees only broadcasts from the second request.
		host.broadcasts.clear();
		host.app.startService(download(uri));
		// A second download of a cached URI reports the existing path instead of fetching it
		// again, and the service still leaves the foreground.
		assertEquals(path, host.await(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void pagesHttpErrorsAndBrokenConnectionsCacheNothing() {
		final AudioCacheService service = host.service(AudioCacheService.class);
		// Three failure paths: an HTML content type, an HTTP 404, and a body shorter than the one
		// announced.
		for (String uri : new String[]{url("/page.html"), url("/missing.mp3"), url("/broken.mp3")}) {
			host.broadcasts.clear();
			host.app.startService(download(uri));
			host.await(P + "AudioCache.broadcast.ERROR");
			assertEquals(uri, "ERROR", service.getItem(uri).status.name());
			assertFalse(uri, service.isCached(uri));
			// Neither the final file nor its .part companion may remain after a failure.
			assertFalse(uri, new File(service.getFilePath(uri)).exists());
			assertFalse(uri, new File(service.getFilePath(uri) + ".part").exists());
		}
	}

	@Test
	public void downloadWithoutStorageStartsNothing() {
		// Storage reports as removed for this test only; the next test's Host mounts it again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		final String uri = url("/songs/song.mp3");
		host.app.startService(download(uri));
		// There is no broadcast to wait for, so the app runs until 300 ms pass with nothing
		// happening.
		host.runUntilQuiet(300);
		assertFalse(host.service(AudioCacheService.class).hasItem(uri));
		assertFalse(host.received(P + "FileDownloader.broadcast.DOWNLOADING"));
		// No foreground notification was ever posted.
		assertNull(shadowOf(host.service(AudioCacheService.class)).getLastForegroundNotification());
	}

	@Test
	public void deleteRemovesTheCachedFileAndIgnoresUnknownSongs() {
		final String uri = url("/songs/delete.mp3");
		host.app.startService(download(uri));
		final String path = host.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

		host.broadcasts.clear();
		host.app.startService(cacheIntent("DELETE").putExtra(P + "extra.FROM_URI", uri));
		// DELETE answers with the path of the file it removed.
		assertEquals(path, host.await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(host.service(AudioCacheService.class).isCached(uri));

		host.broadcasts.clear();
		// Deleting a URI the service never saw must send no broadcast at all.
		host.app.startService(cacheIntent("DELETE").putExtra(P + "extra.FROM_URI", url("/songs/unknown.mp3")));
		host.runUntilQuiet(300);
		assertTrue(host.broadcasts.isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aBoundClientReadsAndSetsItems() {
		// Binding returns a LocalBinder whose getService gives the instance a bound client would
		// use.
		final AudioCacheService service = ((LocalBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(new Intent())).getService();
		final String uri = "http://example.org/songs/item.mp3";
		service.setItemStatus(uri, CacheItem.Status.QUEUED);
		service.setItemProgressStatus(uri, 40, CacheItem.Status.DOWNLOADING);
		// A progress change alone sends no STATUS_CHANGE, as the expected list below shows.
		service.setItemProgress(uri, 50);
		service.setItemSaved(uri, true);
		host.runUntilQuiet(100);

		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), statusChanges());
		assertTrue(service.hasItem(uri) && service.isCached(uri));
		assertEquals(50, service.getItem(uri).progress);
		assertEquals(uri, service.getItemKey(uri));
		assertEquals("", service.getFilePath(uri));
		// The cache directory is ForeignSongs under external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "ForeignSongs").getPath(), service.getCacheDirectory());
		assertFalse(service.hasItem("http://example.org/songs/other.mp3"));
	}

	@Test
	public void saveCacheWritesTheItemsAfterChangesAndOnDestroy() throws Exception {
		final AudioCacheService service = host.service(AudioCacheService.class);
		final String item = "http://example.org/songs/saved.mp3";
		service.setItemStatus(item, CacheItem.Status.QUEUED);
		// SAVE_CACHE writes the current items to the named app file, which is read back below.
		host.app.startService(cacheIntent("SAVE_CACHE").putExtra(P + "extra.FILENAME", "save.cache"));
		assertEquals("save.cache", host.await(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
		assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.read(host.app, "save.cache").getItem(item).status);

		host.broadcasts.clear();
		// With ONLY_IF_CHANGED and nothing changed since the last save, no saver SAVED broadcast
		// follows.
		host.app.startService(cacheIntent("SAVE_CACHE").putExtra(P + "extra.FILENAME", "save.cache").putExtra(P + "extra.ONLY_IF_CHANGED", true));
		host.runUntilQuiet(300);
		assertFalse(host.received(P + "AudioCacheSaver.broadcast.SAVED"));

		// The last download to settle saves the current file.
		service.switchToFile("save.cache", false);
		final String song = url("/songs/saved.mp3");
		host.app.startService(download(song));
		host.await(P + "AudioCache.broadcast.SAVED");
		assertTrue(AudioCacheMap.read(host.app, "save.cache").isCached(song));

		host.broadcasts.clear();
		// Keeps the next change at least 5 ms after the previous save in wall-clock time.
		Thread.sleep(5);
		service.setItemStatus(item, CacheItem.Status.ERROR);
		// Destroying the service with a change not yet saved makes the saver write the file one
		// more time.
		host.destroy(AudioCacheService.class);
		host.await(P + "AudioCacheSaver.broadcast.SAVED");
		assertEquals(CacheItem.Status.ERROR, AudioCacheMap.read(host.app, "save.cache").getItem(item).status);
	}

	@Test
	public void switchToFileLoadsTheSavedItemsWithThoseAddedMeanwhile() throws Exception {
		writeCacheFile("open.cache", "saved");
		final AudioCacheService service = host.service(AudioCacheService.class);
		// The item set right after the switch, before LOADED arrives, must survive the load.
		service.switchToFile("open.cache", true);
		service.setItemStatus("meanwhile", CacheItem.Status.QUEUED);
		host.await(P + "AudioCache.broadcast.LOADED");
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("saved").status);
		assertTrue(service.hasItem("meanwhile"));

		host.broadcasts.clear();
		// Loading the same file again keeps both entries rather than replacing the current items.
		host.app.startService(cacheIntent("LOAD_CACHE").putExtra(P + "extra.FILENAME", "open.cache"));
		host.await(P + "AudioCache.broadcast.LOADED");
		assertTrue(service.hasItem("saved") && service.hasItem("meanwhile"));

		host.broadcasts.clear();
		// A switch to a file that does not exist reports ERROR and empties the old items, yet
		// still makes that name current.
		service.switchToFile("missing.cache", true);
		host.await(P + "AudioCache.broadcast.ERROR");
		assertFalse(service.hasItem("saved"));
		assertEquals("missing.cache", service.currentFileName);
	}

	@Test
	public void mergeAndDeleteJoinsAnOldFileToTheCurrentCache() throws Exception {
		writeCacheFile("old.cache", "old");
		final AudioCacheService service = host.service(AudioCacheService.class);
		service.setItemStatus("current", CacheItem.Status.QUEUED);
		// An intent template for the loader service; each use copies it and adds a filename.
		final Intent merge = new Intent().setClass(host.app, AudioCacheLoader.class).putExtra(P + "extra.MERGE_AND_DELETE", true);
		host.app.startService(new Intent(merge).putExtra(P + "extra.FILENAME", "old.cache"));
		host.await(P + "AudioCache.broadcast.LOADED");
		assertTrue(service.hasItem("old") && service.hasItem("current"));
		// The old file disappears some time after LOADED, so the wait checks the file itself.
		host.await(() -> !host.app.getFileStreamPath("old.cache").exists(), "deleted old.cache");

		host.broadcasts.clear();
		// A missing merge source gives FILE_NOT_FOUND, raises no cache ERROR and records the name
		// in the service's shared preferences.
		host.app.startService(new Intent(merge).putExtra(P + "extra.FILENAME", "gone.cache"));
		host.await(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		host.runUntilQuiet(100);
		assertFalse(host.received(P + "AudioCache.broadcast.ERROR"));
		assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone.cache", false));
	}

	@Test
	public void aDownloadFinishedAfterASwitchIsRecordedInItsOwnFile() throws Exception {
		final AudioCacheService service = host.service(AudioCacheService.class);
		final String uri = url("/songs/first.mp3");
		final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.switchToFile("first.cache", false);
		// The download starts while first.cache is current; the switch right after happens before
		// the download completes.
		service.download(uri, false, true, play);
		service.switchToFile("second.cache", false);

		final String path = host.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		// The updater records the finished download in first.cache, the file that was current when
		// it began.
		assertTrue(host.received(P + "AudioCacheUpdater.broadcast.SAVED"));
		final AudioCacheMap first = AudioCacheMap.read(host.app, "first.cache");
		assertTrue(first.isCached(uri));
		assertEquals(path, first.getFilePath(uri));
		// The download is absent from second.cache's items, yet autoplay still fires.
		assertFalse(service.hasItem(uri));
		assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
	}
}
