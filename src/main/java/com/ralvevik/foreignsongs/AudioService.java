/*
 * Holds the latest loaded or expanded playlist in a volatile static, so a write from a worker
 * thread is seen by readers on other threads.
 */
package com.ralvevik.foreignsongs;

/**
 * Stand-in for the app's audio player, which is not part of this code: it only keeps the
 * playlist that playback is to use.
 */
public class AudioService {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
