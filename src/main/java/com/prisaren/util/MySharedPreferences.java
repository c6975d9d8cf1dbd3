/*
 * Hands out SharedPreferences by file name and caches each instance in a static map, so repeated
 * lookups skip the Context call; a null Context falls back to the application context.
 */
package com.prisaren.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.prisavel.app.car.app.AndroidApplication;

import java.util.HashMap;
import java.util.Map;

public class MySharedPreferences {
	
	private static final Map<String, SharedPreferences> sharedPreferencesMap = new HashMap<String, SharedPreferences>();
		
	@SuppressLint("NewApi")
    public static void preferencesCommit(SharedPreferences.Editor editor) {
		// apply updates memory at once, writes to disk in the background and returns no success
		// flag.
		editor.apply();
	}
	
	public static SharedPreferences getSharedPreferences(Context ctx, String name) {
		if (ctx == null) {
			ctx = AndroidApplication.getApplication().getApplicationContext();
		}
		SharedPreferences sharedPreferences = sharedPreferencesMap.get(name);
		if (sharedPreferences == null) {
			sharedPreferences = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
			sharedPreferencesMap.put(name, sharedPreferences);
		}
		return sharedPreferences;
	}
	
	public static void cleareSPCache(String name) {
	    // Storing null makes the next getSharedPreferences call for this name fetch the instance
	    // again.
	    sharedPreferencesMap.put(name, null);
	}
}
