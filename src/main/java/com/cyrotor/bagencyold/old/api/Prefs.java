/*
 * Wraps named Android SharedPreferences files: each enum constant opens the private file matching
 * its name, and each getter or setter reads or writes one key in it. Getters return false, "" or
 * the given default when the key is absent.
 */
package com.cyrotor.bagencyold.old.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public enum Prefs {

	System("System"),

	;

	private String name;

	public static final Set<String> names = null;

	Prefs(String name) {
		this.name = name;
	}

	public SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(name, android.content.Context.MODE_PRIVATE);
	}

	public boolean getBoolean3(Context context, String key) {
		SharedPreferences pref = getPrefs(context);
		return pref.getBoolean(key, false);
	}

	public boolean putString3(Context context, String key, String value) {
		SharedPreferences pref = getPrefs(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(key, value);
		// commit() writes on the calling thread and returns false if the write failed, which is
		// passed back to the caller.
		return edit.commit();

	}

	public boolean putBoolean3(Context context, String key, boolean b) {
		SharedPreferences pref = getPrefs(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(key, b);
		return edit.commit();
	}

	public String getString3(Context context, String key) {
		SharedPreferences pref = getPrefs(context);
		return pref.getString(key, "");
	}

	public String getStringOrDefault(Context context, String key, String defaultValue) {
		SharedPreferences pref = getPrefs(context);
		return pref.getString(key, defaultValue);
	}

}
