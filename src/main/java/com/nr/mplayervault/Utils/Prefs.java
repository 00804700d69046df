/*
 * Wraps one private SharedPreferences file with typed getters and setters. The two key constants
 * name the values that the signup and login screens read and write.
 */
package com.nr.mplayervault.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings: whether the vault is registered, and its password.
 */
public class Prefs {

    public static final String KEY_REGISTERED = "registered";
    public static final String KEY_PASSWORD = "password";

    private SharedPreferences preferences;

    private Prefs(Context context) {
        preferences = context.getSharedPreferences("mplayervault", Context.MODE_PRIVATE);
    }

    /**
     * Builds a new wrapper on every call. The state lives in the named preferences file, which
     * Android hands out as one shared object per process, so separate instances see each other's
     * writes.
     */
    public static Prefs getInstance(Context context) {
        return new Prefs(context);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply() saves asynchronously and reports no failure to the caller.
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
