/*
 * Starts one or more services from commands given in a system property, waits for each to go quiet
 * before the next command, and then prints every broadcast sent, with its extras.
 */
package com.ralvevik.foreignsongs;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

/**
 * The start, left out of the normal test run: starts the service named in -Dargs with the action
 * and extras given there, runs the app as Android would until it is quiet, then the next command
 * after a ";" if any, and prints each local broadcast that it sent, its action and extras, one a
 * line.
 *   mvn -q test -Dtest=Start -Dargs="SERVICE ACTION [EXTRA=VALUE ...][; SERVICE ACTION ...]"
 * Extras take their full names; true and false become booleans, whole numbers longs, and
 * @array/NAME the id of that resource.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		final Host host = new Host();
		// With no args property, the single empty command splits into one token, so it fails the
		// length check below.
		for (String command : System.getProperty("args", "").split(";")) {
			final String[] args = command.trim().split("\\s+");
			if (args.length < 2)
				throw new IllegalArgumentException("-Dargs=\"SERVICE ACTION [EXTRA=VALUE ...][; ...]\"");
			// The service is named by its simple class name and resolved in this test class's
			// package.
			final Intent intent = new Intent(args[1]).setClassName(host.app, Start.class.getPackage().getName() + "." + args[0]);
			for (int i = 2; i < args.length; i++) {
				// Each extra must contain '='. The name ends at the first '=', so a value may
				// itself contain '='.
				final String name = args[i].substring(0, args[i].indexOf('='));
				final String value = args[i].substring(name.length() + 1);
				// Booleans are tried before numbers. For example, "-12" becomes a long, while
				// "1.5" stays a string.
				if (value.equals("true") || value.equals("false"))
					intent.putExtra(name, Boolean.parseBoolean(value));
				else if (value.matches("-?\\d+"))
					intent.putExtra(name, Long.parseLong(value));
				else if (value.startsWith("@array/"))
					intent.putExtra(name, host.app.getResources().getIdentifier(value.substring(7), "array", host.app.getPackageName()));
				else
					intent.putExtra(name, value);
			}
			host.app.startService(intent);
			// Waiting for quiet here makes each command finish before the next one is started.
			host.runUntilQuiet(1000);
		}
		for (Intent broadcast : host.broadcasts) {
			final StringBuilder line = new StringBuilder(broadcast.getAction());
			final Bundle extras = broadcast.getExtras();
			if (extras != null)
				for (String key : new TreeSet<>(extras.keySet()))
					line.append(' ').append(key).append('=').append(extras.get(key));
			System.out.println(line);
		}
	}
}
