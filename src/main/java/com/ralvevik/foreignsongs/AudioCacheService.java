/*
 * Keeps the download record for one audio cache file at a time as an in-memory map keyed by source
 * URI. It also hands the real work to separate services that download files, save or load that
 * map, and record downloads into other cache files. Requests arrive as onStartCommand actions or
 * as direct calls through the binder. Each helper service reports back through a local broadcast,
 * caught by one of four receivers that onCreate registers and onDestroy removes. Each receiver
 * updates the current map, the set of pending URIs and the active download count, then sends its
 * own AudioCache broadcast. While any download is counted the service stays in the foreground;
 * when the count falls to zero it saves the map if it changed and leaves the foreground.
 */
package com.ralvevik.foreignsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {

	/**
	 * Registry of maps by cache file name, static so it is shared by every instance and outlives
	 * this one. It stays null until the first registerMap call, and findMap returns null for any
	 * name until then.
	 */
	private static Map<String, AudioCacheMap> cachesByName = null;

	/**
	 * Assigned in onCreate. Every broadcast helper sends through it, so none of them may run
	 * before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;

	private NotificationManager notificationManager = null;
	private NotificationCompat.Builder notificationBuilder = null;
	/**
	 * Counts downloads that download() started and that no receiver has yet ended. It is never
	 * allowed below zero, and reaching zero triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads = 0;
	/**
	 * Extra listener that cacheItemListener calls after its STATUS_CHANGE broadcast; while it is
	 * null, only the broadcast goes out.
	 */
	private AudioCache.StatusListener listener = null;

	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	static int defaultCapacity() {
		return 1024;
	}

	/**
	 * These four setters and the getters further down forward to currentMap, and they quietly do
	 * nothing once onDestroy has set it to null.
	 */
	public final void setItemSaved(String fromUri, boolean saved) {
		if (currentMap != null)
			currentMap.setSaved(fromUri, saved);
	}

	public final void setItemProgress(String fromUri, int progress) {
		if (currentMap != null)
			currentMap.setProgress(fromUri, progress);
	}

	public final void setItemProgressStatus(String fromUri, int progress, CacheItem.Status itemStatus) {
		if (currentMap != null)
			currentMap.setProgressStatus(fromUri, progress, itemStatus);
	}

	public final void setItemStatus(String fromUri, CacheItem.Status itemStatus) {
		if (currentMap != null)
			currentMap.setStatus(fromUri, itemStatus);
	}

	/**
	 * Name of the cache file whose map is currentMap. It is set by switchToFile and used to tag
	 * downloads and as the default name for the SAVE_CACHE and LOAD_CACHE actions.
	 */
	String currentFileName = "";
	/**
	 * hasUnsavedChanges compares these two times. For example, a status change at 1000 ms after a
	 * save at 900 ms means there is something to save; a save reported at 1100 ms clears it.
	 */
	private long changedTime;
	private long savedTime;

	/**
	 * Handles results from the saver. It only acts when the broadcast names the file in
	 * saveFileName, so a result for a save that startSaver has since replaced is ignored. Every
	 * accepted result clears saveFileName and then runs any load that was waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.ralvevik.foreignsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.ralvevik.foreignsongs.extra.FILENAME");
				if (fileName != null && fileName.equals(saveFileName)) {
					// Only a successful save moves savedTime forward. After a cancelled or failed
					// save the changes still count as unsaved, so the next saveIfChanged tries
					// again.
					savedTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					// Cleared so that startSaver's duplicate check lets the next save of this same
					// file start.
					saveFileName = "";
					startLoader();
				}
			} else if ("com.ralvevik.foreignsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.ralvevik.foreignsongs.extra.FILENAME");
				if (fileName != null && fileName.equals(saveFileName)) {
					broadcastCancelled(fileName);
					saveFileName = "";
					startLoader();
				}
			} else if ("com.ralvevik.foreignsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.ralvevik.foreignsongs.extra.FILENAME");
				if (fileName != null && fileName.equals(saveFileName)) {
					broadcastError();
					saveFileName = "";
					startLoader();
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver = null;

	/**
	 * Handles results from the loader in two modes. A plain load makes the loaded map current. A
	 * merge-and-delete load folds the current entries into the loaded map, deletes the loaded file
	 * from storage and forgets its name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.ralvevik.foreignsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.ralvevik.foreignsongs.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra("com.ralvevik.foreignsongs.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean success = false;
						// In merge mode the named file must differ from currentFileName; if they
						// are equal, nothing is merged and no LOADED broadcast goes out.
						if (!fileName.equals(currentFileName)) {
							// The loaded map has to be in the static registry already; if it is
							// absent, success stays false and no broadcast is sent.
							final AudioCacheMap map = findMap(fileName);
							if (map != null) {
								map.deleteListener = mapListener;
								map.statusListener = cacheItemListener;
								// Entries of the previous current map go into the loaded map,
								// which then becomes current and is registered under
								// currentFileName. That file name now points at the merged map.
								if (map != currentMap && currentMap != null)
									map.mergeFrom(currentMap);
								currentMap = map;
								registerMap(currentFileName, currentMap);
								final File file = getFileStreamPath(fileName);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(
											new FileDeleteTask.Callback() {
												@Override
												public final void onDeleteFinished(boolean success) {
													// The merged file's removal result is ignored.
												}
											}
									).execute(path);
								}
								// The merged source file is flagged as not found and its registry
								// entry removed, so findMap no longer returns it.
								markNotFound(AudioCacheService.this, fileName);
								if (cachesByName != null)
									cachesByName.remove(fileName);
								success = true;
							}
						}
						if (success) {
							changedTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A plain load is applied only while its file is still the current one; a
						// load for a file that was switched away from meanwhile is dropped.
						if (fileName.equals(currentFileName)) {
							// loadFileName still equals fileName at this point. If switchToFile
							// finds no registered map, its own loadCache call therefore returns
							// without starting a second load.
							switchToFile(fileName, true);

							if (fileName.equals(pendingLoadFileName))
								pendingLoadFileName = "";

							changedTime = System.currentTimeMillis();

							broadcastLoaded(fileName);

							// Cleared last, so that a later request for the same file can start a
							// new load.
							loadFileName = "";
						}
					}
				}
			} else if ("com.ralvevik.foreignsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.ralvevik.foreignsongs.extra.FILENAME");
				if (fileName != null && fileName.equals(loadFileName)) {
					broadcastCancelled(fileName);
					loadFileName = "";
				}
			} else if ("com.ralvevik.foreignsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra("com.ralvevik.foreignsongs.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.ralvevik.foreignsongs.extra.MERGE_AND_DELETE", false);
				// In merge mode a missing file is only recorded in preferences, with no broadcast.
				// In plain mode it is reported as an error, but only for the load in progress.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadFileName)) {
						broadcastError();
						loadFileName = "";
					}
				}
			} else if ("com.ralvevik.foreignsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.ralvevik.foreignsongs.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.ralvevik.foreignsongs.extra.MERGE_AND_DELETE", false);
				// Loader errors in merge mode are not reported; plain-mode errors are reported
				// only for the load in progress.
				if (!mergeAndDelete && fileName != null && fileName.equals(loadFileName)) {
					broadcastError();
					loadFileName = "";
				}
			}
		}
	}

	/**
	 * Sets the preference notfound_<fileName> to true in the private AudioCacheService
	 * preferences; for a file named a.cache the key is notfound_a.cache. apply() writes in the
	 * background, and a null or empty name writes nothing.
	 */
	private static void markNotFound(final Context context, final String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService",
					Context.MODE_PRIVATE
			);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver = null;

	/**
	 * Registers the map under the file name and starts the saver as a foreground service. A
	 * request for the file already being saved is dropped. A request for a different file replaces
	 * saveFileName, so the earlier save's result no longer matches in the saver receiver.
	 */
	private void startSaver(final String fileName, final AudioCacheMap map) {
		if (fileName == null || fileName.length() <= 0 || map == null) return;
		if (!fileName.equals(saveFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerMap(fileName, map);
			intent.putExtra("com.ralvevik.foreignsongs.extra.FILENAME", fileName);
			saveFileName = fileName;

			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Starts the load held in pendingLoadFileName, if there is one; the saver receiver calls this
	 * after each save result.
	 */
	private void startLoader() {
		final String fileName = pendingLoadFileName;
		if (fileName != null && fileName.length() > 0) {
			loadCache(fileName);
			// loadCache already clears this when it starts the file. This line also clears it when
			// loadCache skipped the file because it was already loading.
			pendingLoadFileName = "";
		}
	}

	/**
	 * URIs whose download started and has not ended. Null stands for the empty set, and the
	 * receivers reset it to null when the last URI is removed.
	 */
	private Set<String> pendingUris = null;
	/**
	 * File currently being saved, or "" when no save is running. onCreate and onDestroy reset it.
	 */
	private String saveFileName;
	private String pendingLoadFileName = "";
	/**
	 * File currently being loaded, or "" when no load is running. It is null until onCreate sets
	 * it.
	 */
	private String loadFileName;

	/**
	 * Reports a map's delete result as a DELETED broadcast, or as an ERROR broadcast whose message
	 * names the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(final String fileName, final String path, boolean isFile) {
			if (isFile)
				broadcastDeleted(fileName, path);
			else
				broadcastErrorMessage(
					fileName,
					getString(R.string.unable_to_delete_file, path)
				);
		}
	};

	/**
	 * Starting map. onCreate replaces it if it is null or AudioCacheMap.EMPTY, and onDestroy sets
	 * it to null, which is why the public methods check for null.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(defaultCapacity(), mapListener);

	final void saveCache(final String fileName) {
		startSaver(fileName, currentMap);
	}

	/**
	 * Starts the loader unless this same file is already loading. The loader's broadcasts come
	 * back to AudioCacheLoaderReceiver, which clears loadFileName.
	 */
	final void loadCache(final String fileName) {
		if (fileName == null || fileName.length() <= 0) return;
		if (!fileName.equals(loadFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ralvevik.foreignsongs.extra.FILENAME", fileName);
			loadFileName = fileName;

			startService(intent);

			if (fileName.equals(pendingLoadFileName))
				pendingLoadFileName = "";
		}
	}

	/**
	 * Attached to each map that becomes current. Every status change marks the map as changed for
	 * saving, broadcasts STATUS_CHANGE with the status name and URI, and then calls the optional
	 * listener.
	 */
	private AudioCache.StatusListener cacheItemListener = new AudioCache.StatusListener() {
		@Override
		public final void onStatusChanged(final String fromUri, final CacheItem.Status status) {

			changedTime = System.currentTimeMillis();

			final Intent intent = new Intent();

			intent.setAction("com.ralvevik.foreignsongs.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ralvevik.foreignsongs.extra.STATUS", status.name());
			intent.putExtra("com.ralvevik.foreignsongs.extra.FILE", fromUri);

			AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

			final AudioCache.StatusListener listener = AudioCacheService.this.listener;

			if (listener != null)
				listener.onStatusChanged(fromUri, status);

		}
	};

	/**
	 * Makes fileName's map current. If none is registered, it creates, registers and loads an
	 * empty map. Otherwise it reattaches this service's listeners to the registered map and, on
	 * the first switch, merges the old current map into it. currentFileName changes in both cases.
	 */
	final void switchToFile(final String fileName, boolean firstTime) {
		AudioCacheMap map = findMap(fileName);
		if (map == null) {
			currentMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), mapListener);
			currentMap.statusListener = cacheItemListener;
			registerMap(fileName, currentMap);
			loadCache(fileName);
		} else {
			map.deleteListener = mapListener;
			map.statusListener = cacheItemListener;
			// The identity check stops a map from being merged into itself.
			if (firstTime && currentMap != null && map != currentMap)
				map.mergeFrom(currentMap);
			currentMap = map;
		}
		currentFileName = fileName;
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, currentMap);
		}
	}

	private boolean hasUnsavedChanges() {
		return (changedTime > savedTime);
	}

	/**
	 * The builder is created once and reused, so progress updates change the same notification. It
	 * posts to the audio_cache channel that onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache"
			)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Each call counts one download. Every download reposts the same notification id, so only one
	 * foreground notification is shown however many are running.
	 */
	private void startForegroundNotification(final Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file on disk, or a
	 * download was started. Returns false for an empty URI, a missing map or unavailable storage.
	 * Only a call that starts a download raises activeDownloads and enters the foreground.
	 */
	public final boolean download(final String fromUri, boolean overwrite, final boolean autoPlay, final PendingIntent autoplayIntent) {
		// A URI that is already pending starts nothing new and does not add to activeDownloads a
		// second time.
		if (isPending(fromUri)) return true;

		if (currentMap == null || fromUri == null || fromUri.length() <= 0) return false;

		// With overwrite false, a cached entry whose file has disappeared falls through to a fresh
		// download; with overwrite true this check is skipped.
		if (!overwrite && currentMap.isCached(fromUri)) {
			final String path = currentMap.getFilePath(fromUri);
			if ((new File(path)).exists()) {
				currentMap.setStatus(fromUri, CacheItem.Status.READY);
				broadcastAlreadyInCache(fromUri, path);
				return true;
			}
		}

		if (!Storage.isAvailable()) return false;

		// The service enters the foreground with blank text before the download starts; PROGRESS
		// broadcasts later fill in the file name and the bar.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());

		currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);

		// The directory must exist before the download writes into it. The new path is stored in
		// the map first, and the intent reads it back from the map.
		new File(currentMap.getDirectory()).mkdirs();

		final String toPath = currentMap.createFilePath(fromUri);

		currentMap.setFilePath(fromUri, toPath);

		final Intent intent = new Intent(this, FileDownloader.class);

		intent.putExtra("com.ralvevik.foreignsongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralvevik.foreignsongs.extra.TO_PATH", currentMap.getFilePath(fromUri));
		intent.putExtra("com.ralvevik.foreignsongs.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.ralvevik.foreignsongs.extra.AUTOPLAY", autoPlay);
		// Tags the download with the current cache file. This lets the receiver tell whether a
		// result still belongs to the current map after a switch.
		intent.putExtra("com.ralvevik.foreignsongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.ralvevik.foreignsongs.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			intent.putExtra("com.ralvevik.foreignsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
		// The downloader always receives false here; the overwrite argument only decides whether
		// the cached-file check above is skipped.
		intent.putExtra("com.ralvevik.foreignsongs.extra.OVERWRITE", false);
		final ArrayList<String> mimeTypes = new ArrayList<>();
		mimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.ralvevik.foreignsongs.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

		startService(intent);

		addPendingUri(fromUri);

		return true;
	}

	/**
	 * Downloads without overwrite or autoplay.
	 */
	public final boolean enqueueDownload(final String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true once the checks pass, even when the stored path is empty or the asynchronous
	 * delete has not finished; the outcome arrives as a DELETED or ERROR broadcast. When the file
	 * is already gone, the entry is reset at once without a broadcast.
	 */
	public final boolean deleteItem(final String fromUri) {
		boolean status = false;
		if (currentMap != null
				&& fromUri != null
				&& fromUri.length() > 0
				&& Storage.isAvailable()
				&& currentMap.isCached(fromUri)) {
			final String path = currentMap.getFilePath(fromUri);
			if (path != null && path.length() > 0) {
				if ((new File(path)).exists()) {
					(
						new FileDeleteTask(
								new FileDeleteTask.Callback() {
									@Override
									public final void onDeleteFinished(final boolean success) {
										if (success) {
											// The service may have been destroyed, and its map
											// cleared, while the delete ran.
											if (currentMap != null) {
												currentMap.setSaved(fromUri, false);
												currentMap.setStatus(fromUri, CacheItem.Status.READY);
											}
											broadcastDeleted(fromUri, path);
										} else {
											broadcastErrorMessage(
													fromUri,
													getString(R.string.unable_to_delete_file, path)
											);
										}
									}
								}
						)
					).execute(path);
				} else {
					currentMap.setSaved(fromUri, false);
					currentMap.setStatus(fromUri, CacheItem.Status.READY);
				}
			}
			status = true;
		}
		return status;
	}

	/**
	 * After onDestroy these getters return empty defaults instead of touching a null map.
	 */
	public final CacheItem getItem(final String fromUri) {
		return currentMap != null
			? currentMap.getItem(fromUri)
			: CacheItem.empty();
	}

	public final String getCacheDirectory() {
		return currentMap != null ? currentMap.getDirectory() : "";
	}

	public final boolean hasItem(final String fromUri) {
		return currentMap != null ? currentMap.hasItem(fromUri) : false;
	}

	public final boolean isCached(final String fromUri) {
		return currentMap != null ? currentMap.isCached(fromUri) : false;
	}

	public final String getFilePath(final String fromUri) {
		return currentMap != null ? currentMap.getFilePath(fromUri) : "";
	}

	public final String getItemKey(final String fromUri) {
		return currentMap != null ? currentMap.getItemKey(fromUri) : "";
	}

	/**
	 * A null map removes the name from the registry, and an empty or null name is ignored.
	 */
	public static void registerMap(final String fileName, final AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (cachesByName == null)
				cachesByName = new ConcurrentHashMap<>();
			if (map != null)
				cachesByName.put(fileName, map);
			else
				cachesByName.remove(fileName);
		}
	}

	public static AudioCacheMap findMap(final String fileName) {
		if (fileName != null && fileName.length() > 0 && cachesByName != null)
			return cachesByName.get(fileName);
		return null;
	}

	/**
	 * Applies downloader results. isCurrent tells whether the download was started for the current
	 * cache file. A result for another file is still applied when the current map happens to hold
	 * the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			final String audioFileName = intent.getStringExtra("com.ralvevik.foreignsongs.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent = (audioFileName != null && audioFileName.equals(currentFileName));

			if ("com.ralvevik.foreignsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ralvevik.foreignsongs.extra.FROM_URI");
				// Re-adding the URI is harmless because pendingUris is a set.
				if (fromUri != null && fromUri.length() > 0 && (
						isCurrent ||
								currentMap.hasItem(fromUri))) {
					final String toPath = intent.getStringExtra("com.ralvevik.foreignsongs.extra.TO_PATH");
					currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					addPendingUri(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}

			if ("com.ralvevik.foreignsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ralvevik.foreignsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentMap.hasItem(fromUri)) {
						final String toPath = intent.getStringExtra("com.ralvevik.foreignsongs.extra.TO_PATH");
						currentMap.setSaved(fromUri, true);
						currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						final boolean autoPlay = intent.getBooleanExtra("com.ralvevik.foreignsongs.extra.AUTOPLAY", false);
						if (autoPlay) {
							final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralvevik.foreignsongs.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Read before the URI is removed from pendingUris below; reading it
						// afterwards would always give false for non-current files.
						final boolean wasPending = (isCurrent || isPending(fromUri));
						if (pendingUris != null) {
							pendingUris.remove(fromUri);
							if (pendingUris.isEmpty())
								pendingUris = null;
						}
						broadcastDownloaded(fromUri, toPath);
						// Only downloads this service counted reduce activeDownloads, so results
						// from outside it do not end the foreground early.
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if (!isCurrent) {
						// The item belongs to another cache file, so let the updater record it there.
						final String toPath = intent.getStringExtra("com.ralvevik.foreignsongs.extra.TO_PATH");
						if (audioFileName != null && audioFileName.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& toPath != null && toPath.length() > 0) {
							Intent updaterIntent = new Intent(
									"com.ralvevik.foreignsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class
							);
							// Copies every downloader extra, including the autoplay ones, and then
							// sets the cache file name, key and path explicitly.
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.ralvevik.foreignsongs.extra.AUDIO_CACHE_FILENAME", audioFileName);
							updaterIntent.putExtra("com.ralvevik.foreignsongs.extra.KEY", fromUri);
							updaterIntent.putExtra("com.ralvevik.foreignsongs.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			// Updates the foreground notification. The title is the last path segment, so
			// /music/a/song.mp3 becomes song.mp3, with a backslash separator tried when no slash
			// is present.
			if ("com.ralvevik.foreignsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ralvevik.foreignsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.hasItem(fromUri))) {
					final long progressBytes = intent.getLongExtra("com.ralvevik.foreignsongs.extra.PROGRESS_BYTES", 0L);
					final long totalBytes = intent.getLongExtra("com.ralvevik.foreignsongs.extra.TOTAL_BYTES", 0L);
					final String filePath = intent.getStringExtra("com.ralvevik.foreignsongs.extra.TO_PATH");
					String fileTitle = "";
					if (filePath != null) {
						fileTitle = filePath;
						int i = fileTitle.lastIndexOf('/');
						if (i < 0) i = fileTitle.lastIndexOf('\\');
						if (i >= 0)
							fileTitle = fileTitle.substring(i + 1);
					}

					final Notification notification = getNotificationBuilder()
							.setContentText(fileTitle)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.ralvevik.foreignsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ralvevik.foreignsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.hasItem(fromUri))) {
					currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					// Like DOWNLOADED, a cancel ends the foreground only for a download this
					// service counted.
					if (isCurrent || isPending(fromUri)) {
						if (pendingUris != null) {
							pendingUris.remove(fromUri);
							if (pendingUris.isEmpty())
								pendingUris = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			// A downloader error sends the downloader's message when one is present, and the
			// generic error broadcast otherwise.
			if ("com.ralvevik.foreignsongs.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ralvevik.foreignsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.hasItem(fromUri))) {
					currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
					final String message = intent.getStringExtra("com.ralvevik.foreignsongs.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						broadcastErrorMessage(fromUri, message);
					} else {
						broadcastError();
					}
					if (isCurrent || isPending(fromUri)) {
						if (pendingUris != null) {
							pendingUris.remove(fromUri);
							if (pendingUris.isEmpty())
								pendingUris = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, keyed by KEY instead of FROM_URI. SAVED always
	 * broadcasts DOWNLOADED, but it reduces the count only when the URI is pending. CANCELLED and
	 * ERROR affect only pending URIs and send no broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.ralvevik.foreignsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ralvevik.foreignsongs.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					final String toPath = intent.getStringExtra("com.ralvevik.foreignsongs.extra.PATH");
					final boolean autoPlay = intent.getBooleanExtra("com.ralvevik.foreignsongs.extra.AUTOPLAY", false);
					if (autoPlay) {
						final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralvevik.foreignsongs.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPending(fromUri)) {
						if (pendingUris != null) {
							pendingUris.remove(fromUri);
							if (pendingUris.isEmpty())
								pendingUris = null;
						}
						broadcastDownloaded(fromUri, toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("com.ralvevik.foreignsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ralvevik.foreignsongs.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
					if (pendingUris != null) {
						pendingUris.remove(fromUri);
						if (pendingUris.isEmpty())
							pendingUris = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.ralvevik.foreignsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ralvevik.foreignsongs.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
					if (pendingUris != null) {
						pendingUris.remove(fromUri);
						if (pendingUris.isEmpty())
							pendingUris = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * False whenever the set is null, which is how an empty set is represented.
	 */
	final boolean isPending(final String fromUri) {
		return pendingUris != null && fromUri != null && pendingUris.contains(fromUri);
	}

	/**
	 * The set is created when first needed, and adding a URI that is already there leaves it
	 * unchanged.
	 */
	private void addPendingUri(final String fromUri) {
		if (pendingUris == null)
			pendingUris = new ArraySet<>();
		pendingUris.add(fromUri);
	}

	/**
	 * Every broadcast from here on is local to the app and carries CATEGORY_DEFAULT.
	 */
	final void broadcastDownloading(final String fromUri, final String filePath) {
		final Intent intent = new Intent();

		intent.setAction("com.ralvevik.foreignsongs.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvevik.foreignsongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralvevik.foreignsongs.extra.TO_PATH", filePath);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(final String fromUri, final String path) {
		final Intent intent = new Intent();

		intent.setAction("com.ralvevik.foreignsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvevik.foreignsongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralvevik.foreignsongs.extra.TO_PATH", path);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fromUri, final String filePath) {
		final Intent intent = new Intent();

		intent.setAction("com.ralvevik.foreignsongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvevik.foreignsongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralvevik.foreignsongs.extra.TO_PATH", filePath);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(final String fileName) {
		final Intent intent = new Intent();

		intent.setAction("com.ralvevik.foreignsongs.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvevik.foreignsongs.extra.FILENAME", fileName);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String fileName) {
		final Intent intent = new Intent();

		intent.setAction("com.ralvevik.foreignsongs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvevik.foreignsongs.extra.FILENAME", fileName);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String fromUri, final String filePath) {
		final Intent intent = new Intent();

		intent.setAction("com.ralvevik.foreignsongs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvevik.foreignsongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralvevik.foreignsongs.extra.TO_PATH", filePath);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		final Intent intent = new Intent();

		intent.setAction("com.ralvevik.foreignsongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error always carries an empty FILE, unlike broadcastErrorMessage, which
		// names the URI.
		intent.putExtra("com.ralvevik.foreignsongs.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(final String fromUri, final String message) {
		final Intent intent = new Intent();

		intent.setAction("com.ralvevik.foreignsongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvevik.foreignsongs.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.ralvevik.foreignsongs.extra.FILE", fromUri);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String fileName) {
		final Intent intent = new Intent();

		intent.setAction("com.ralvevik.foreignsongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvevik.foreignsongs.extra.FILENAME", fileName);

		localBroadcastManager.sendBroadcast(intent);
	}

	private FileDownloaderReceiver downloaderReceiver = null;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Clients get this service itself through LocalBinder and call its public methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	/**
	 * The broadcast manager is set up first because every receiver below registers through it.
	 * Each null check registers a receiver once per instance.
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The EMPTY sentinel is replaced so that items can actually be recorded.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), mapListener);
		}
		currentMap.statusListener = cacheItemListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralvevik.foreignsongs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ralvevik.foreignsongs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ralvevik.foreignsongs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ralvevik.foreignsongs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ralvevik.foreignsongs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralvevik.foreignsongs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ralvevik.foreignsongs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ralvevik.foreignsongs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// Reset together with registering the receiver so that the first save is never seen as
			// a duplicate.
			saveFileName = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralvevik.foreignsongs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ralvevik.foreignsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ralvevik.foreignsongs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ralvevik.foreignsongs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadFileName = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralvevik.foreignsongs.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ralvevik.foreignsongs.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ralvevik.foreignsongs.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}

	}

	/**
	 * Receivers are removed first so that no result arrives while the map is being cleared.
	 * saveIfChanged runs while currentMap is still set, and startSaver registers the map in the
	 * static registry, which outlives this instance.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (currentMap != null) {
			// Detaches the listeners so a map kept in the registry stops calling into this
			// destroyed service.
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no file name is given. START
	 * only makes sure the service is created. START_NOT_STICKY means a killed service is not
	 * restarted just to receive a null intent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		if (action.equals("com.ralvevik.foreignsongs.AudioCache.action.START")) {
			// Nothing to do here.
		} else if (action.equals("com.ralvevik.foreignsongs.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.ralvevik.foreignsongs.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			final boolean onlyIfChanged = intent.getBooleanExtra("com.ralvevik.foreignsongs.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save happens only when something changed since the
			// last successful save.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.ralvevik.foreignsongs.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.ralvevik.foreignsongs.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			loadCache(fileName);
		} else if (action.equals("com.ralvevik.foreignsongs.AudioCache.action.SET_ITEM")) {
			// Not handled.
		} else if (action.equals("com.ralvevik.foreignsongs.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.ralvevik.foreignsongs.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.ralvevik.foreignsongs.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("com.ralvevik.foreignsongs.extra.AUTOPLAY", false);
			final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralvevik.foreignsongs.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals("com.ralvevik.foreignsongs.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.ralvevik.foreignsongs.extra.FROM_URI");
			deleteItem(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

}
