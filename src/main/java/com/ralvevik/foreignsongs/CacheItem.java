/*
 * A mutable record of one song's cache state, with a copy constructor and JSON conversion. Its
 * field names are the keys of each object in the cache map's file.
 */
package com.ralvevik.foreignsongs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One cached song: the URI it comes from, the key the cache keeps it under, its file and how
 * far its download has come.
 */
public class CacheItem {

	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	/**
	 * Every lookup that misses returns this one instance, so a change to its mutable fields would
	 * show through all of them.
	 */
	private static final CacheItem EMPTY = new CacheItem("", "");

	final String fromUri;
	final String key;
	String filePath = "";
	boolean saved = false;
	int progress = 0;
	Status status = Status.READY;

	CacheItem(String fromUri, String key) {
		this.fromUri = fromUri;
		this.key = key;
	}

	/**
	 * Copies every field, so the copy and its source change independently afterwards.
	 */
	CacheItem(CacheItem item) {
		this(item.fromUri, item.key);
		filePath = item.filePath;
		saved = item.saved;
		progress = item.progress;
		status = item.status;
	}

	/**
	 * Stands for no item.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject()
				.put("fromUri", fromUri)
				.put("key", key)
				.put("filePath", filePath)
				.put("saved", saved)
				.put("progress", progress)
				.put("status", status.name());
	}

	static CacheItem fromJson(JSONObject json) throws JSONException {
		final CacheItem item = new CacheItem(json.getString("fromUri"), json.getString("key"));
		item.filePath = json.getString("filePath");
		item.saved = json.getBoolean("saved");
		item.progress = json.getInt("progress");
		try {
			// An unknown status name becomes a JSONException, so the map's reader treats it like
			// any other malformed entry.
			item.status = Status.valueOf(json.getString("status"));
		} catch (IllegalArgumentException e) {
			throw new JSONException(e.getMessage());
		}
		return item;
	}
}
