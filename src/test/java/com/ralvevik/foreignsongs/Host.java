/*
 * Tests call service() to get or create a service, then await() or runUntilQuiet() to run the app.
 * Both loop over step(), which idles the main looper, hands each queued startService intent to its
 * service with a rising start id, and destroys services that stopped themselves with their latest
 * id. Every local broadcast with a listed action goes into broadcasts in arrival order, where
 * received() and await() look for the first match. Each test needs its own Host, since the
 * constructor resets the broadcast manager and mounts storage again.
 */
package com.ralvevik.foreignsongs;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part of Android for the app under Robolectric: creates each service that the app
 * starts (once, as Android does while it runs, until it stops itself), hands it each intent in turn,
 * runs the main looper, and records each local broadcast that the app sends. External storage is
 * mounted, as on a phone.
 */
class Host {

	/**
	 * Each row is an action prefix followed by the suffixes the receiver filter joins to it; an
	 * action missing here is never recorded.
	 */
	private static final String[][] BROADCASTS = {
			{"com.ralvevik.foreignsongs.AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING", "ALREADY_IN_CACHE",
					"DOWNLOADED", "SAVED", "LOADED", "DELETED", "ERROR", "CANCELLED"},
			{"com.ralvevik.foreignsongs.FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"},
			{"com.ralvevik.foreignsongs.AudioCacheSaver.broadcast.", "SAVED", "CANCELLED", "ERROR"},
			{"com.ralvevik.foreignsongs.AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"},
			{"com.ralvevik.foreignsongs.AudioCacheUpdater.broadcast.", "SAVED", "CANCELLED", "ERROR"},
			{PlaylistManager.getActionPrefix() + "broadcast.",
					"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"},
	};

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A copy-on-write list lets tests iterate over it and clear it while broadcasts are still
	 * being added.
	 */
	final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
	private final Map<String, ServiceController<Service>> services = new HashMap<>();
	/**
	 * Start id of the latest intent given to each service, keyed by class name; stopSelf with an
	 * older id leaves the service running.
	 */
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	/**
	 * One counter for all services, so ids keep rising across them.
	 */
	private int startId = 0;

	Host() throws Exception {
		// LocalBroadcastManager is a static of the support library that outlives each test's
		// application, with the receivers of earlier tests.
		final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Null makes the next getInstance build a manager for this test's application.
		instance.set(null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final IntentFilter filter = new IntentFilter();
		for (String[] group : BROADCASTS)
			for (int i = 1; i < group.length; i++)
				filter.addAction(group[0] + group[i]);
		// An intent that carries CATEGORY_DEFAULT matches only when the filter lists that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * The running service of that class, created first where the app has not started it.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		ServiceController<Service> controller = services.get(serviceClass.getName());
		if (controller == null) {
			// create() runs onCreate but no start command; step() delivers the intents.
			controller = Robolectric.buildService((Class<Service>) serviceClass).create();
			services.put(serviceClass.getName(), controller);
		}
		return (T) controller.get();
	}

	void destroy(Class<? extends Service> serviceClass) {
		// Removing the service first means a later service() call builds a fresh instance; a class
		// never created throws NullPointerException here.
		services.remove(serviceClass.getName()).destroy();
	}

	/**
	 * Idles the main looper, delivers every started service's intent and destroys each service
	 * that stopped itself with its last start id; true when anything happened.
	 */
	private boolean step() {
		// The broadcast count before the step, so a new broadcast alone marks the step as busy.
		final int received = broadcasts.size();
		boolean busy = false;
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// getNextStartedService takes the intent off the queue, so each one is delivered once;
		// intents started during delivery are picked up by the same loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			busy = true;
			final String name = intent.getComponent().getClassName();
			try {
				service(Class.forName(name).asSubclass(Service.class));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			lastStartIds.put(name, ++startId);
			services.get(name).withIntent(intent).startCommand(0, startId);
			// Idling after each command lets the work it posts run before the next intent arrives.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The keys are copied because destroyed services are removed during the loop.
		for (String name : new ArrayList<>(services.keySet())) {
			final ShadowService service = shadowOf(services.get(name).get());
			// Only a stopSelf with the latest start id ends the service, as on Android. If intents
			// 3 and 4 were delivered, stopSelf(3) keeps the service running.
			if (service.isStoppedBySelf() && Integer.valueOf(service.getStopSelfId()).equals(lastStartIds.get(name))) {
				busy = true;
				services.remove(name).destroy();
			}
		}
		return busy || broadcasts.size() != received;
	}

	private static void pause() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the app until a broadcast of that action has come, and returns the first one.
	 */
	Intent await(String action) {
		await(() -> received(action), "a broadcast " + action);
		return first(action);
	}

	/**
	 * Runs the app until the condition holds, for ten seconds at most.
	 */
	void await(BooleanSupplier condition, String what) {
		// After ten seconds the test fails, listing every recorded broadcast to show what did
		// arrive.
		final long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("no " + what + " in " + broadcasts);
			step();
			// Sleeps 10 ms between steps so background threads can make progress.
			pause();
		}
	}

	/**
	 * Runs the app until nothing has happened for quietMillis.
	 */
	void runUntilQuiet(long quietMillis) {
		// Any step that did something restarts the quiet window. With 300 ms, a broadcast at 250
		// ms moves the end to at least 550 ms.
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < quietMillis) {
			if (step())
				quietSince = System.currentTimeMillis();
			pause();
		}
	}

	private Intent first(String action) {
		for (Intent intent : broadcasts)
			if (action.equals(intent.getAction()))
				return intent;
		return null;
	}

	boolean received(String action) {
		return first(action) != null;
	}
}
