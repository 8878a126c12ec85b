/*
 * Runs on the IntentService worker thread, one request at a time. It loads a saved cache map and
 * registers it under its file name, so later lookups in AudioCacheService can find it. It then
 * announces the outcome as a local broadcast.
 */
package com.ralvevik.foreignsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name, then broadcasts LOADED; a missing file gives FILE_NOT_FOUND,
 * an unreadable one ERROR. Each broadcast carries FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_FILENAME = "com.ralvevik.foreignsongs.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.ralvevik.foreignsongs.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			// Registration happens only when read returns a whole map, so any read or parse
			// failure leaves registerMap uncalled.
			AudioCacheService.registerMap(fileName, AudioCacheMap.read(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The action name ends with the result word, for example "...broadcast.FILE_NOT_FOUND", so
		// a receiver filters on exactly the outcome it handles.
		final Intent broadcast = new Intent("com.ralvevik.foreignsongs.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		// Passed through unchanged, defaulting to false, so the receiver decides what to do with
		// the loaded map.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
