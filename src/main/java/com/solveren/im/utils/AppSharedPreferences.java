/*
 * Reads and writes string properties in one private SharedPreferences file shared by the whole
 * app.
 */
package com.solveren.im.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solveren.im.SEIMSdkConfig;

/**
 * The SDK's own properties (login state, server settings, activity class names), kept in the
 * SharedPreferences file "SEIMSdk". A missing key reads as "".
 */
public class AppSharedPreferences {

	private final SharedPreferences preferences;

	private AppSharedPreferences(Context context) {
		// The application context is used, so an instance does not keep an Activity alive.
		preferences = context.getApplicationContext().getSharedPreferences(SEIMSdkConfig.APP_NAME, Context.MODE_PRIVATE);
	}

	public static AppSharedPreferences getInstance(Context context) {
		// Each call makes a new wrapper, but all of them share the one preferences file.
		return new AppSharedPreferences(context);
	}

	public void set(String key, String value) {
		// commit writes to disk synchronously on the calling thread.
		preferences.edit().putString(key, value).commit();
	}

	public String get(String key) {
		return preferences.getString(key, "");
	}

	public void remove(String... keys) {
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : keys) {
			editor.remove(key);
		}
		// All the removals go in one commit.
		editor.commit();
	}
}
