/*
 * Keeps per-URI download state in an access-ordered map capped at a capacity. Adding past the cap
 * evicts the least recently used item and deletes its saved file. Setters create items on demand,
 * and setStatus reports changes to a listener outside the lock. write and read turn the whole map
 * into a JSON array in an app-private file and back. Every access to items happens under the
 * instance's lock.
 */
package com.ralvevik.foreignsongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cache's items by URI, at most capacity of them; the least recently used goes first.
 * Synchronized, as the saver and the updater read maps on their own threads.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleteResult(String fromUri, String path, boolean deleted);
	}

	/**
	 * With capacity zero and no delete listener, any item put into this map is removed again by
	 * removeEldestEntry right after insertion.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final int capacity;
	/**
	 * Volatile, and copied into a local before the null check in evict and setStatus, so a
	 * listener cleared by another thread between check and call is never invoked as null.
	 */
	volatile DeleteListener deleteListener;
	volatile AudioCache.StatusListener statusListener = null;

	// Access order, so the eldest entry is the least recently used.
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// LinkedHashMap calls this after each put, and one entry leaves for every insertion
			// that crosses the cap, so size never exceeds capacity. Reads through getItem also
			// count as use. Example: with capacity 2 holding A and B, where A was read last,
			// putting C evicts B.
			if (size() <= capacity)
				return false;
			// Eviction runs inside the caller's synchronized section, so the file is deleted and
			// the delete listener is called while this map's lock is held.
			evict(eldest.getValue());
			return true;
		}
	};

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * An evicted item's saved file is deleted, and the outcome told to the delete listener.
	 */
	private void evict(CacheItem item) {
		// Only items marked saved with a non-empty path have a file removed; an unsaved item, such
		// as one still downloading, leaves the disk untouched.
		if (item.saved && item.filePath.length() > 0) {
			final boolean deleted = new File(item.filePath).delete();
			final DeleteListener listener = deleteListener;
			if (listener != null)
				listener.onDeleteResult(item.fromUri, item.filePath, deleted);
		}
	}

	/**
	 * The item under fromUri, created when absent.
	 */
	private CacheItem item(String fromUri) {
		// This helper takes no lock of its own, and every caller already holds the map's lock. A
		// new item uses the URI as its key too.
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem(fromUri, fromUri);
			items.put(fromUri, item);
		}
		return item;
	}

	public synchronized CacheItem getItem(String fromUri) {
		final CacheItem item = items.get(fromUri);
		// A URI that is absent gets the shared empty item instead of null, so isCached,
		// getFilePath and getItemKey return false or the empty string without creating an entry.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	/**
	 * True when the item's file is saved.
	 */
	public synchronized boolean isCached(String fromUri) {
		return getItem(fromUri).saved;
	}

	public synchronized String getFilePath(String fromUri) {
		return getItem(fromUri).filePath;
	}

	public synchronized String getItemKey(String fromUri) {
		return getItem(fromUri).key;
	}

	public String getDirectory() {
		// Computed afresh on every call from external storage; nothing here creates the folder.
		return new File(Environment.getExternalStorageDirectory(), "ForeignSongs").getAbsolutePath();
	}

	/**
	 * A path in the cache's folder named after the URI's last segment, numbered where another item
	 * or a file already takes that name: "song.mp3", then "song-1.mp3", "song-2.mp3", ...
	 */
	public synchronized String createFilePath(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null || name.length() == 0)
			name = "audio";
		final int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that only starts with a dot whole. Example: ".mp3" gets base ".mp3"
		// and no extension, so its first numbered form is ".mp3-1".
		final String base = dot > 0 ? name.substring(0, dot) : name;
		final String extension = dot > 0 ? name.substring(dot) : "";
		final Set<String> taken = new HashSet<>();
		// Paths held by other URIs count as taken even when no file exists for them. This URI's
		// own path is left out, so the same song can get its old path back.
		for (CacheItem item : items.values())
			if (!item.fromUri.equals(fromUri))
				taken.add(item.filePath);
		String path = new File(getDirectory(), name).getAbsolutePath();
		// Trace: with song.mp3 on disk and song-1.mp3 held by another item, i=1 tries song-1.mp3,
		// which is taken, and i=2 returns song-2.mp3.
		for (int i = 1; taken.contains(path) || new File(path).exists(); i++)
			path = new File(getDirectory(), base + "-" + i + extension).getAbsolutePath();
		return path;
	}

	public synchronized void setSaved(String fromUri, boolean saved) {
		item(fromUri).saved = saved;
	}

	public synchronized void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	public synchronized void setFilePath(String fromUri, String filePath) {
		item(fromUri).filePath = filePath;
	}

	/**
	 * These are two separately locked calls, so another thread can see the new progress before the
	 * new status.
	 */
	public void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	/**
	 * A new item or a status that differs from the item's is told to the status listener.
	 */
	public void setStatus(String fromUri, CacheItem.Status status) {
		final boolean changed;
		synchronized (this) {
			final CacheItem item = items.get(fromUri);
			// Decided before item() creates the entry, so the first status set for a URI is always
			// reported, even READY.
			changed = item == null || item.status != status;
			item(fromUri).status = status;
		}
		// The listener runs after the lock is released, so a slow listener does not hold up other
		// threads using this map.
		final AudioCache.StatusListener listener = statusListener;
		if (changed && listener != null)
			listener.onStatusChanged(fromUri, status);
	}

	/**
	 * Takes in a copy of every item of other, in place of one under the same URI.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// Copies are made under other's lock and inserted under this map's lock, and both are
		// never held at once. Two maps merging into each other therefore cannot deadlock.
		final List<CacheItem> copies = new ArrayList<>();
		synchronized (other) {
			for (CacheItem item : other.items.values())
				copies.add(new CacheItem(item));
		}
		synchronized (this) {
			// Each put counts as an access and may evict this map's eldest items, deleting their
			// saved files. Merged items end up most recently used, in other's order.
			for (CacheItem item : copies)
				items.put(item.fromUri, item);
		}
	}

	/**
	 * Writes every item, least recently used first, to the app's private file fileName as a JSON
	 * array.
	 */
	void write(Context context, String fileName) throws IOException {
		final String text;
		synchronized (this) {
			final JSONArray array = new JSONArray();
			try {
				// Iterating an access-ordered map does not reorder it, so the array lists items
				// least recently used first and read rebuilds the same order.
				for (CacheItem item : items.values())
					array.put(item.toJson());
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// The text is built under the lock and written after it, so slow file output does not
			// block other threads.
			text = array.toString();
		}
		// MODE_PRIVATE replaces any earlier content of the file.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	/**
	 * Reads the app's private file fileName, as write leaves it, into a new map.
	 * @throws java.io.FileNotFoundException when there is no such file.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		final File file = context.getFileStreamPath(fileName);
		// For a missing file, length() is 0 and the FileInputStream constructor throws
		// FileNotFoundException, which reaches the caller unchanged.
		final byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		}
		// The new map has no listeners. If the file holds more items than the default capacity,
		// the oldest are evicted while reading and their saved files are deleted unreported.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		try {
			final JSONArray array = new JSONArray(new String(data, "UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				final CacheItem item = CacheItem.fromJson(array.getJSONObject(i));
				map.items.put(item.fromUri, item);
			}
		} catch (JSONException e) {
			// JSON errors, including an unknown status name from CacheItem.fromJson, surface as
			// IOException. Callers can only separate them from a missing file, which throws
			// FileNotFoundException.
			throw new IOException(e);
		}
		return map;
	}
}
