/*
 * Thin wrapper over android.util.Log, so the app's log calls share one place.
 */
package com.obtevia.enigma;

import android.util.Log;

public class Logger {

	public static void v(String tag, String message) {
		Log.v(tag, message);
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	public static void e(String tag, String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}
}
