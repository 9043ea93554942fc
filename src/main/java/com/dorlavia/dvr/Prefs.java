/*
 * Stores string settings in the app's default SharedPreferences through static methods. init must
 * run once before saveString or getString, which use the stored instance.
 */
package com.dorlavia.dvr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * store string settings of the application in the default shared preferences
 *
 */
public class Prefs {
	
	private static SharedPreferences preferences = null;
	private static SharedPreferences.Editor editor = null;
	
	public static void init(Context context) {
		if(preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
	}
	
	public static void saveString(String key, String value) {
		editor = preferences.edit();
		editor.putString(key, value);
		// commit writes synchronously and blocks the caller until the disk write completes.
		editor.commit();
	}
	
	public static String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

}
