/*
 * Checks storage by comparing Android's external storage state with the mounted constant, so
 * read-only or removed storage counts as unavailable.
 */
package com.ralvevik.foreignsongs;

import android.os.Environment;

/**
 * External storage, where the audio cache keeps its files.
 */
public class Storage {

	/**
	 * True when external storage is mounted for reading and writing.
	 */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
