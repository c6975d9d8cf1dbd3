/*
 * Static logging switch shared by the whole SDK. configure() copies the config's debug flag into
 * one static field, and debug() checks it on every call, so debug lines logged before configure()
 * runs are dropped.
 */
package com.solveren.im;

import android.util.Log;

/**
 * The SDK's log. Debug lines go to the Android log (tag SEIMSdk) once configure() has read the SDK
 * config with debug on; stack traces are always logged as warnings.
 */
public class Log4j {

	private static boolean debug = false;

	public static void configure() {
		debug = SEIMSdk.getConfigInstance().isDebug();
	}

	public static void debug(String msg) {
		if (debug) {
			Log.d(SEIMSdkConfig.APP_NAME, String.valueOf(msg));
		}
	}

	public static void printStackTrace(Throwable e) {
		Log.w(SEIMSdkConfig.APP_NAME, e);
	}
}
