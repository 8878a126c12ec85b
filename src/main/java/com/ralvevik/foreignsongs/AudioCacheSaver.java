/*
 * Runs save requests one at a time on a worker thread as a foreground service. Each start posts an
 * ongoing notification, then the registered map for the given file name is written out and the
 * result is broadcast locally. The notification builder is shared with AudioCacheUpdater.
 */
package com.ralvevik.foreignsongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.findMap(FILENAME) holds to the app's private file
 * FILENAME, then broadcasts SAVED; no map, or a write that fails, gives ERROR.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "com.ralvevik.foreignsongs.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the services that AudioCacheService starts with startForegroundService,
	 * on the channel that AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context) {
		// The channel id "audio_cache" must equal the id of the channel AudioCacheService creates,
		// or the notification has no channel to post to on versions that use channels.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	/**
	 * Each start comes from startForegroundService, so the service enters the foreground at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called before the intent is handed to the queue, because a service started with
		// startForegroundService must call startForeground promptly or the system stops it.
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.findMap(fileName);
		// Starts as ERROR, so a missing map and a failed write end in the same broadcast; only a
		// finished write changes it.
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent("com.ralvevik.foreignsongs.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the loader's broadcasts, these carry only the file name.
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
