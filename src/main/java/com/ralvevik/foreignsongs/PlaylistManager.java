/*
 * Runs playlist requests one at a time on the IntentService worker thread. LOAD reads a file and
 * checks its age, EXPAND merges tracks from four string-array resources into the current playlist,
 * and SAVE writes the current playlist. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so other components can poll it, and ends with local broadcasts. The current
 * playlist lives in a static field that LOAD and EXPAND replace and SAVE reads. CANCEL is handled
 * on the main thread in onStartCommand, which flags the helpers at work and stops the service.
 */
package com.ralvevik.foreignsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class PlaylistManager extends IntentService {
	// Prefix of the incoming and outgoing action names.
	private static final String ACTION_PREFIX = "com.ralvevik.foreignsongs.Audioplayer_1602742201_f72306ad3a.PlaylistManager.";
	/**
	 * Outgoing broadcast actions share the incoming prefix plus "broadcast.", while extras use a
	 * separate prefix; receivers must match these exact strings.
	 */
	private static final String OUTGOING_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	// Prefix of the extra names.
	private static final String EXTRA_PREFIX = "com.ralvevik.foreignsongs.PlaylistManager.";
	// Name of the shared preferences holding the status.
	private static final String PREFERENCES_NAME = "com.ralvevik.foreignsongs.Audioplayer_1602742201_f72306ad3a.PlaylistManager";
	
	/**
	 * Requires EXTRA_FILENAME; EXTRA_MAX_AGE_MILLIS is optional.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/**
	 * The extra's string differs from the constant's name, so senders should use the constant
	 * rather than retype the string.
	 */
	private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	// The default maximum age of a playlist when loading it: 24 hours.
	private static final long PLAYLIST_MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L;
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Each of these four extras holds the resource id of a string array. The arrays are matched to
	 * each other by index.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * LOADED and EXPANDED broadcasts carry it, and so do EXPAND's error broadcasts when a current
	 * playlist existed. LOAD and SAVE errors leave it out.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Holds a PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * A boolean defaulting to false. Only EXPAND reads it, and only together with a non-empty file
	 * name.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Saves currentPlaylist under EXTRA_FILENAME.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_PLAYLIST_LOADED = OUTGOING_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = OUTGOING_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = OUTGOING_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = OUTGOING_ACTION_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Every failure goes out under this action, cancellation included, and EXTRA_STATUS tells
	 * which one it was.
	 */
	private static final String ACTION_ERROR = OUTGOING_ACTION_PREFIX + "ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is shared with
	 * every later instance.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The file being loaded or saved, kept here so onDestroy and a CANCEL can flag it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	
	/**
	 * The expander of the latest EXPAND, which the main thread can also reach. It stays set after
	 * expanding ends, so a later LOAD in the same instance still checks whether it was cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set in onCreate, before any request is handled.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Once true, every later LOAD in this instance ends as CANCELLED_LOADING and every later
	 * EXPAND as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Creates an Intent to load a playlist.
	 * @param context The current Context, to use for launching the IntentService.
	 * @param fileName The name of the playlist file.
	 * @return The Intent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// An explicit intent aimed at this class; it only takes effect when passed to
		// startService.
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero accepts a playlist of any age; the 24-hour default applies only when this extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist.
	 * @param fileName The name of the playlist file.
	 * @param maxAgeMillis The maximum allowed age of the playlist; zero or less accepts any age.
	 * @return The loaded playlist, or null if it could not be loaded, is too old or loading was cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Replaced on each load, so onDestroy and CANCEL act on this file from now on.
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;
		try {
			// Taken before loading, so the time spent reading the file does not count toward
			// the playlist's age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, fileName);
			// A FAILED file leaves the playlist null without changing the status. A cancelled load
			// is left for onHandleIntent to report.
			if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
				long ageMillis = now - playlistFile.timestamp;
				// A negative age (timestamp later than now) is rejected unless any age is
				// accepted. Example: with the 24-hour default, a file saved 25 hours ago
				// becomes STALE and null is returned.
				if (maxAgeMillis <= 0L || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
					// Built only after the age check, so a stale file never reaches AudioService.
					playlist = new Playlist(playlistFile, this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// Called from the worker thread before the LOADED broadcast, and before
					// onHandleIntent checks for a cancel.
					AudioService.onPlaylistLoaded(playlist);
					
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			
		} catch (FileNotFoundException fnfe) {
			// Caught before IOException, which it extends, so a missing file is told apart from an
			// unreadable one.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status so callers without this instance can query it; UNKNOWN if nothing
	 * was ever stored. The stored string must be a PlaylistStatus name or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same name and mode as in saveStatus, so both methods use one store.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * The name is given to the worker thread that runs onHandleIntent.
	 */
	public PlaylistManager() {
		super("PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Nothing is written unless all three conditions hold.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistFile. While the status is SAVING, onDestroy leaves this file alone.
			playlistFile = new Playlist.PlaylistFile(playlist);
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				return;
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty file name, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError reads the status field, so ERROR_SAVING must be set before it is called.
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is written first, and the broadcasts read the field, not the preference.
		this.status = status;
		// Persisted as well, so readStatus and the isLoading/isSaving checks see it from other
		// components.
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		// Carries only the file name; receivers get the playlist through getCurrentPlaylist.
		Intent saveIntent = new Intent();
		saveIntent.setAction(ACTION_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcaster.sendBroadcast(saveIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field at call time, so every caller sets the final status first.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads preferences, not the field, so it works without a service instance. It reports the
		// last stored status even after the service has stopped.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained once here, and every broadcast in this service goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A file that is being saved is left running so the write is not cut short.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
			// Cancelling the file makes load return at its next check.
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
			// The same applies to the expander; helpers that have finished are left alone.
			expander.cancel();
		}
		// IntentService shuts down its worker in super.onDestroy. A request that is still running
		// stops only when it reaches one of the cancel checks.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Stored first, so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// An intent not built by createLoadIntent that lacks this extra gets the 24-hour
				// limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, PLAYLIST_MAX_AGE_MILLIS);
				
				Playlist playlist = null;
				// A null or empty name fails at once, without creating a PlaylistFile.
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					playlist = loadPlaylist(playlistFileName, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				
				// Cancellation wins even when loading succeeded and loadPlaylist already set
				// FRESH.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					
				} else if (playlist == null) {
					// If the playlist failed to load, broadcast an unsuccessful attempt, with the error status.
					Intent loadIntent = new Intent();
					loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING when the file reported FAILED.
					loadIntent.putExtra(EXTRA_STATUS, status.name());
					loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcaster.sendBroadcast(loadIntent);
					
				} else {
					// If the playlist was successfully loaded, broadcast its id.
					Intent loadIntent = new Intent();
					loadIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				// Stored before the current playlist is checked, so even an immediate failure
				// passes through EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once, so a setCurrentPlaylist call from another thread during expanding
				// does not switch the source.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// All four extras must name string-array resources; the 0 default is not a valid
				// resource id and getStringArray throws for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name disables saving; a null name does not, and savePlaylist then
				// reports ERROR_SAVING.
				boolean save = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				
				// A CANCEL received before this request started ends it before any resource is
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
					
				} else if (playlist != null) {
					Resources res = getResources();
					// With no Resources, expandedPlaylist stays null and the request reports an
					// error.
					if (res != null) {
						// The new expander copies the current entries, so the current playlist is
						// untouched until the expanded one replaces it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.entries);
						// The arrays are loaded after the expander is stored in the field, so a
						// CANCEL arriving during loading still reaches it.
						String[] filesList = res.getStringArray(filesResId);
						String[] titlesList = res.getStringArray(titlesResId);
						String[] descriptionsList = res.getStringArray(descriptionsResId);
						String[] trackTypesList = res.getStringArray(trackTypesResId);

						// The display fields carry over unchanged; only the entries are merged.
						expander.title = playlist.title;
						expander.description = playlist.description;
						expander.subtitle = playlist.subtitle;
						expander.artwork = playlist.artwork;
						
						// expand returns early on a cancel and toPlaylist still runs. The partial
						// playlist built that way is dropped by the check below.
						expandedPlaylist = expander.expand(filesList, titlesList, descriptionsList, trackTypesList).toPlaylist();
					}
				}
				// Checked before expandedPlaylist, so a cancel wins over a finished merge.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// If the playlist was expanded, broadcast its id.
					Intent expandIntent = new Intent();
					expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting and before saving, so both see the expanded
					// playlist.
					currentPlaylist = expandedPlaylist;
					expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(expandIntent);
					// Saving follows the EXPANDED broadcast and moves the status on to SAVED or
					// ERROR_SAVING.
					if (save) {
						// savePlaylist sends its own SAVED or ERROR broadcast, so an EXPAND with
						// saving sends two broadcasts.
						savePlaylist(expandedPlaylist, playlistFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist or missing name ends in
				// ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this request reaches the head of the
				// queue, not what it held when the request was sent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set on the main thread as soon as the request arrives, not when it reaches the
			// queue; it is never reset for this instance.
			cancelled = true;
			
			if (playlistFile != null) {
				// The helpers are flagged directly, so a load or expand already under way stops at
				// its next check, not only later requests.
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			// stopSelf without a start id stops the service regardless of other pending start
			// requests.
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
