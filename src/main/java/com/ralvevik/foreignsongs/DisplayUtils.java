/*
 * Static helpers that read the current configuration and display metrics from a context's
 * resources.
 */
package com.ralvevik.foreignsongs;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DisplayUtils {

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The display's width when held upright: its shorter side, in pixels.
	 */
	public static int getPortraitWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: metrics of 1920 by 1080 give 1080 in either orientation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
