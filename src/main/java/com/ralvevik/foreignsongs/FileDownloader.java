/*
 * Handles each request on the IntentService worker thread. It opens an HTTP connection, checks the
 * status code and content type, and streams the body into a temporary file while sending throttled
 * progress. It then checks the byte count and renames the temporary file into place. Every
 * broadcast carries the request's source, target and cache file name, so receivers can match it to
 * its download.
 */
package com.ralvevik.foreignsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP and reports through local broadcasts: DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The body goes to TO_PATH plus ".part" first, so
 * no file is left at TO_PATH when the download does not finish.
 */
public class FileDownloader extends IntentService {

	private static final String BROADCAST_PREFIX = "com.ralvevik.foreignsongs.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.ralvevik.foreignsongs.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.ralvevik.foreignsongs.extra.TO_PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralvevik.foreignsongs.extra.AUDIO_CACHE_FILENAME";

	// Progress is broadcast at most this often.
	private static final long PROGRESS_INTERVAL_MILLIS = 250L;

	/**
	 * Set when the service is destroyed; a download under way then stops and reports CANCELLED.
	 */
	private volatile boolean cancelled = false;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		// Set before super.onDestroy, so the read loop on the worker thread sees it at its next
		// check.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null)
			return;
		final String fromUri = request.getStringExtra(EXTRA_FROM_URI);
		final String toPath = request.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = request.getStringExtra("com.ralvevik.foreignsongs.extra.ACCEPT_HEADER");
		final boolean overwrite = request.getBooleanExtra("com.ralvevik.foreignsongs.extra.OVERWRITE", false);
		final ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra("com.ralvevik.foreignsongs.extra.UNACCEPTABLE_MIME_TYPES");
		final File target = new File(toPath);
		final File partial = new File(toPath + ".part");

		// Sent before any check, so even a request refused for an existing file is seen as
		// DOWNLOADING, then ERROR.
		send(broadcast(request, "DOWNLOADING"));

		HttpURLConnection connection = null;
		try {
			// Without OVERWRITE, an existing target ends the request before any network access.
			if (!overwrite && target.exists())
				throw new IOException("File exists: " + toPath);
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			final int code = connection.getResponseCode();
			// Any final status outside 200 to 299 ends in ERROR, with the code and message in the
			// error text.
			if (code < 200 || code > 299)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			final String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Only the media type is compared, with parameters dropped and letters
				// lower-cased: "Audio/MPEG; charset=x" becomes "audio/mpeg". Entries in the list
				// must therefore be lower case to match.
				final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptableMimeTypes.contains(mimeType))
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
			}
			// getContentLength returns -1 when the length is unknown, and the length check after
			// the loop is then skipped.
			final long totalBytes = connection.getContentLength();
			long progressBytes = 0L;
			// Zero makes the first chunk always send a progress broadcast.
			long progressTime = 0L;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
				final byte[] buffer = new byte[8192];
				int count;
				// cancelled is checked before each read, so a cancel takes effect after at most
				// one more buffer. A read that is blocked on the network still waits for data or
				// an error.
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					final long now = System.currentTimeMillis();
					// Example: with the 250 ms interval, a chunk 100 ms after the last broadcast
					// sends nothing, while one at 260 ms sends PROGRESS. The last PROGRESS can
					// therefore show fewer bytes than were finally written.
					if (now - progressTime >= PROGRESS_INTERVAL_MILLIS) {
						progressTime = now;
						send(broadcast(request, "PROGRESS")
								.putExtra("com.ralvevik.foreignsongs.extra.PROGRESS_BYTES", progressBytes)
								.putExtra("com.ralvevik.foreignsongs.extra.TOTAL_BYTES", totalBytes));
					}
				}
			}
			// By this point the try-with-resources has closed both streams, so the partial file is
			// no longer open when it is deleted.
			if (cancelled) {
				partial.delete();
				send(broadcast(request, "CANCELLED"));
				return;
			}
			// Example: a Content-Length of 1000 with only 600 bytes read before the stream ended
			// gives ERROR instead of a short file at the target.
			if (totalBytes >= 0 && progressBytes != totalBytes)
				throw new IOException("Connection broken after " + progressBytes + " of " + totalBytes + " bytes: " + fromUri);
			// A false return from renameTo becomes ERROR, and the catch below removes the partial
			// file.
			if (!partial.renameTo(target))
				throw new IOException("Unable to write " + toPath);
			// DOWNLOADED carries the request's extras too, AUTOPLAY and AUTOPLAY_INTENT among them.
			send(broadcast(request, "DOWNLOADED").putExtras(request));
		} catch (IOException e) {
			// Runs for every failure, including one thrown before the partial file was created.
			partial.delete();
			send(broadcast(request, "ERROR").putExtra("com.ralvevik.foreignsongs.extra.ERROR_MESSAGE", e.toString()));
		} finally {
			// Reached on success, on error and on cancel, because the early return still passes
			// through finally.
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Copies only the three identifying extras; DOWNLOADED alone adds all of the request's extras.
	 */
	private Intent broadcast(Intent request, String name) {
		final Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
