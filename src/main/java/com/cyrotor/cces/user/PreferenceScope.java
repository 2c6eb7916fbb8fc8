/*
 * Gives each constant its own private SharedPreferences file named by its label, with typed get
 * and put helpers on it. Writes use commit, which saves synchronously and returns whether the save
 * succeeded.
 */
package com.cyrotor.cces.user;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public enum PreferenceScope {
    System("System"), User("User"), PushManager("PushManager"), Cache("Cache"), ;

    private String label;

    private PreferenceScope(String l) {
        label = l;
    }

    public SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(label, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as false here and as an empty string in getString; getStringOr lets the
     * caller choose the default instead.
     */
    public boolean getBoolean(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public boolean putString(Context context, String key, String value) {
        return getPrefs(context).edit().putString(key, value).commit();
    }

    public boolean putBoolean(Context context, String key, boolean value) {
        return getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public String getString(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }

    public String getStringOr(Context context, String key, String value) {
        return getPrefs(context).getString(key, value);
    }

    public boolean contains(Context context, String key) {
        return getPrefs(context).contains(key);
    }

    public boolean remove(Context context, String key) {
        return getPrefs(context).edit().remove(key).commit();
    }

    public static final Set<String> names = null;
}
