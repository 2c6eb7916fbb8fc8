/*
 * Each enum constant names one private SharedPreferences file; System is the only one. The methods
 * read or write single keys in that file. Writes use commit, which saves synchronously and returns
 * whether it succeeded. Missing keys read as false, as "", or as the default the caller supplies.
 */
package com.cyrotor.bagency.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public enum PreferenceStore {

    System("System");

    private String name;

    PreferenceStore(String name) {
        this.name = name;
    }

    public static final Set<String> allKeys = null;

    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean2(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public boolean putString2(Context context, String key, String value) {
        return getPreferences(context).edit().putString(key, value).commit();
    }

    public boolean putBoolean2(Context context, String key, boolean value) {
        return getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public String getString2(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    /**
     * Unlike getString2, returns the caller's default when the key is absent, which the fallbacks
     * in LocationUtils rely on.
     */
    public String getStringOrDefault(Context context, String key, String value) {
        return getPreferences(context).getString(key, value);
    }

}
