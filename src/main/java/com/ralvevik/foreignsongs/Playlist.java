/*
 * A plain playlist value with two helpers. PlaylistFile reads and writes a playlist as a JSON
 * object with a timestamp, and PlaylistExpander merges extra tracks into its entries. Both helpers
 * have a volatile state that another thread can set to cancelled. Their loops check it between
 * items, so cancellation only takes effect at those points.
 */
package com.ralvevik.foreignsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, what it shows, and its entries, one a track.
 */
public class Playlist {

	public static class Entry {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		public Entry(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public final String id;
	public final String title;
	public final String description;
	public final String subtitle;
	public final String artwork;
	public final List<Entry> entries;

	public Playlist(String id, String title, String description, String subtitle, String artwork, List<Entry> entries) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.subtitle = subtitle;
		this.artwork = artwork;
		// The list is kept as given rather than copied, so later changes by its owner show
		// through.
		this.entries = entries;
	}

	/**
	 * Builds the playlist of a loaded file.
	 */
	public Playlist(PlaylistFile file, Context context) {
		// Shares the file's entries list rather than copying it.
		this(file.id, file.title, file.description, file.subtitle, file.artwork, file.entries);
	}

	/**
	 * A playlist as the app's private file of a name holds it, as JSON, with the time it was saved.
	 */
	public static class PlaylistFile {

		public enum FileState {
			PENDING,
			RUNNING,
			COMPLETED,
			CANCELLED,
			FAILED
		}

		// Set to CANCELLED from another thread to stop a load before it ends.
		public volatile FileState state = FileState.PENDING;
		/**
		 * Milliseconds since the epoch, taken from System.currentTimeMillis when saving. It stays
		 * zero until a load or save sets it.
		 */
		public long timestamp = 0L;

		private String id;
		private String title;
		private String description;
		private String subtitle;
		private String artwork;
		private List<Entry> entries = new ArrayList<>();

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			id = playlist.id;
			title = playlist.title;
			description = playlist.description;
			subtitle = playlist.subtitle;
			artwork = playlist.artwork;
			// Shares the playlist's list, which save only reads.
			entries = playlist.entries;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Reads the app's private file name. A file that is not a playlist ends FAILED; a load
		 * cancelled meanwhile stops between two entries.
		 * @throws java.io.FileNotFoundException when there is no such file.
		 */
		public void load(Context context, String name) throws IOException {
			// A file cancelled before loading starts stays CANCELLED and keeps its fields
			// untouched.
			if (isCancelled())
				return;
			state = FileState.RUNNING;
			final File file = context.getFileStreamPath(name);
			// For a missing file, length() is 0 and FileInputStream throws FileNotFoundException.
			// That exception propagates with the state left RUNNING.
			final byte[] data = new byte[(int) file.length()];
			try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
				in.readFully(data);
			}
			try {
				final JSONObject json = new JSONObject(new String(data, "UTF-8"));
				// timestamp and id are required, and a missing one makes the file FAILED. The
				// optional strings default to null.
				timestamp = json.getLong("timestamp");
				id = json.getString("id");
				title = json.optString("title", null);
				description = json.optString("description", null);
				subtitle = json.optString("subtitle", null);
				artwork = json.optString("artwork", null);
				final JSONArray array = json.getJSONArray("entries");
				// The list is replaced rather than appended to, so a reused PlaylistFile does not
				// mix in old entries.
				entries = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					// A cancel here returns with the entries read so far, and the state stays
					// CANCELLED rather than COMPLETED.
					if (isCancelled())
						return;
					final JSONObject entry = array.getJSONObject(i);
					entries.add(new Entry(
							entry.optString("file", null),
							entry.optString("title", null),
							entry.optString("description", null),
							entry.optString("trackType", null)
					));
				}
				state = FileState.COMPLETED;
			} catch (JSONException e) {
				// A parse failure is not thrown, so callers must check for FAILED. Fields read
				// before the failure keep their new values.
				state = FileState.FAILED;
			}
		}

		/**
		 * Writes the app's private file name with the time of saving.
		 */
		public void save(Context context, String name) throws IOException {
			state = FileState.RUNNING;
			// Taken before the write, so the stored time marks when saving began.
			timestamp = System.currentTimeMillis();
			try {
				final JSONArray array = new JSONArray();
				for (Entry entry : entries) {
					// JSONObject.put with a null value drops the key, so load reads it back as
					// null through optString.
					array.put(new JSONObject()
							.put("file", entry.file)
							.put("title", entry.title)
							.put("description", entry.description)
							.put("trackType", entry.trackType));
				}
				final JSONObject json = new JSONObject()
						.put("timestamp", timestamp)
						.put("id", id)
						.put("title", title)
						.put("description", description)
						.put("subtitle", subtitle)
						.put("artwork", artwork)
						.put("entries", array);
				try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
				state = FileState.COMPLETED;
			} catch (JSONException | IOException e) {
				state = FileState.FAILED;
				// Any failure sets FAILED and is rethrown as an IOException, with JSON errors
				// wrapped. load, by contrast, absorbs JSON errors.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}

	/**
	 * Expands a playlist's entries with the tracks of four parallel arrays, one track an index.
	 */
	public static class PlaylistExpander {

		public enum ExpandState {
			PENDING,
			RUNNING,
			COMPLETED,
			CANCELLED
		}

		/**
		 * Volatile, so a cancel made on one thread is seen by expand running on another.
		 */
		public volatile ExpandState state = ExpandState.PENDING;
		public String title;
		public String description;
		public String subtitle;
		public String artwork;

		private final String id;
		private final List<Entry> entries;

		public PlaylistExpander(String id, List<Entry> entries) {
			this.id = id;
			// Copied, so expanding never changes the list it came from.
			this.entries = new ArrayList<>(entries);
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		/**
		 * Refreshes each entry from the track with its file, and adds each track that the entries
		 * lack, in their order. A cancel stops it between two tracks.
		 * @return This expander, ready for toPlaylist.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (isCancelled())
				return this;
			state = ExpandState.RUNNING;
			// All four arrays must be at least as long as files, or indexing throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				if (isCancelled())
					return this;
				final Entry track = new Entry(files[i], titles[i], descriptions[i], trackTypes[i]);
				boolean found = false;
				// Every entry with the same file is replaced, not just the first. Each file in the
				// array must be non-null, because equals is called on it.
				for (int j = 0; j < entries.size(); j++) {
					if (track.file.equals(entries.get(j).file)) {
						entries.set(j, track);
						found = true;
					}
				}
				// Example: entries [a, b] and files [b, c] give [a, refreshed b, c].
				if (!found)
					entries.add(track);
			}
			state = ExpandState.COMPLETED;
			return this;
		}

		/**
		 * A playlist under the same id holding the expanded entries.
		 */
		public Playlist toPlaylist() {
			// Copies the entries, so the new playlist does not share the expander's list.
			return new Playlist(id, title, description, subtitle, artwork, new ArrayList<>(entries));
		}
	}
}
