package com.velbetix.ad;

import android.util.Log;

/**
 * Thin gate over android.util.Log; while enabled is false, every method here is a no-op.
 */
public final class AdLogger {

	/*
	 * Set to false to disable logging entirely
	 */
	private static boolean enabled = false;

	public static void info(String className, String message) {
		if (enabled)
			Log.i(className, message);
	}

	public static void error(String className, String message) {
		if (enabled)
			Log.e(className, message);
	}

	public static void debug(String className, String message) {
		if (enabled)
			Log.d(className, message);
	}

	public static void warn(String className, String message) {
		if (enabled)
			Log.w(className, message);
	}

}
