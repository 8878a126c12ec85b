/*
 * Declares the callback that is told when a cached song's download status changes.
 */
package com.ralvevik.foreignsongs;

/**
 * An audio cache: songs downloaded from their URIs into local files.
 */
public interface AudioCache {

	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.Status status);
	}
}
