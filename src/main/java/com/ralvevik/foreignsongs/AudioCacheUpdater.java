/*
 * Handles SET_DOWNLOADED requests on a worker thread while in the foreground. It finds or builds
 * the map of a named cache file, marks one item as downloaded at a path, writes the file back and
 * reports the outcome by local broadcast. Intents with any other action are ignored.
 */
package com.ralvevik.foreignsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one. For SET_DOWNLOADED: KEY is saved
 * at PATH with status DOWNLOADED in the cache file AUDIO_CACHE_FILENAME (its registered map, else
 * that file as loaded, else a new map), that file is saved, then SAVED is broadcast with KEY, PATH
 * and the request's AUTOPLAY and AUTOPLAY_INTENT; a failure gives ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA_KEY = "com.ralvevik.foreignsongs.extra.KEY";
	private static final String EXTRA_PATH = "com.ralvevik.foreignsongs.extra.PATH";
	private static final String EXTRA_AUTOPLAY = "com.ralvevik.foreignsongs.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.ralvevik.foreignsongs.extra.AUTOPLAY_INTENT";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Each start comes from startForegroundService, so the service enters the foreground at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.ralvevik.foreignsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		final String fileName = intent.getStringExtra("com.ralvevik.foreignsongs.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA_KEY);
		final String path = intent.getStringExtra(EXTRA_PATH);
		Intent broadcast;
		try {
			// A registered map is updated in place, so its status listener hears of DOWNLOADED. A
			// map read from disk has no listeners.
			AudioCacheMap map = AudioCacheService.findMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, fileName);
				} catch (FileNotFoundException e) {
					// Only a missing file falls back to a fresh map. A damaged file's IOException
					// reaches the outer catch, so the file is neither overwritten nor repaired.
					map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				}
			}
			// The path and saved flag are set before the status, so a listener told DOWNLOADED
			// already sees the item as cached. For an unknown key, setFilePath creates the item,
			// keyed by the same string.
			map.setFilePath(key, path);
			map.setSaved(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// Written even when the map was registered, so the file on disk reflects the download
			// without a separate save request.
			map.write(this, fileName);
			broadcast = new Intent("com.ralvevik.foreignsongs.AudioCacheUpdater.broadcast.SAVED");
			broadcast.putExtra(EXTRA_PATH, path);
			broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		} catch (IOException e) {
			e.printStackTrace();
			// The error broadcast carries only KEY; PATH and the autoplay extras are added only on
			// success.
			broadcast = new Intent("com.ralvevik.foreignsongs.AudioCacheUpdater.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY, key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
