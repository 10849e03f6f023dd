/*
 * Wraps one private SharedPreferences file named settings behind static access: init builds the
 * single instance, get returns it, and the typed getters and putters read and write keys in that
 * file.
 */
package com.zalsano.bmw.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value settings on SharedPreferences. BmwApplication hands it its context at
 * start, so get() takes none.
 */
public class Settings {
    /**
     * Null until init runs, and get returns it as is, so a call before init gets null.
     */
    private static Settings instance;
    private final SharedPreferences preferences;

    private Settings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    static void init(Context context) {
        instance = new Settings(context);
    }

    public static Settings get() {
        return instance;
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putInt(String key, int value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        preferences.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
