/*
 * Wraps the app's default SharedPreferences behind static calls that each take an Activity and a
 * key. Every method prefixes the key with the package name, so callers pass the short key, and
 * values written here are read back through this helper. All methods share one preferences object
 * held in a static field.
 */
package com.dalretro.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {

    /**
     * Cached on first use: the app's default preferences, one file whichever Activity calls first.
     */
    private static SharedPreferences prefs;

    public static void putValue(Activity activity, String key, Object value) {
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        // The prefix has no separator: package com.dalretro and key token give com.dalretrotoken.
        key = activity.getApplicationContext().getPackageName() + key;
        // Only Integer, Long, String and Boolean values are written; any other type, or null,
        // leaves the editor empty, but commit() still runs.
        if (value instanceof Integer)
            editor.putInt(key, (Integer)value);
        else if (value instanceof Long)
            editor.putLong(key, (Long)value);
        else if (value instanceof String)
            editor.putString(key, (String)value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean)value);
        // commit() writes synchronously on the calling thread before it returns.
        editor.commit();
    }

    public static void remove(Activity activity, String key) {
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        key = activity.getApplicationContext().getPackageName() + key;
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    public static String getString(Activity activity, String key, String defaultValue) {
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        key = activity.getApplicationContext().getPackageName() + key;
        return prefs.getString(key, defaultValue);
    }

    public static boolean getBoolean(Activity activity, String key, boolean defaultValue) {
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        key = activity.getApplicationContext().getPackageName() + key;
        return prefs.getBoolean(key, defaultValue);
    }

    public static Long getLong(Activity activity, String key, long defValue) {
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        key = activity.getApplicationContext().getPackageName() + key;
        // The stored value has to have been written as a Long; SharedPreferences throws
        // ClassCastException if the key holds another type.
        return prefs.getLong(key, defValue);
    }

    public static boolean contains(Activity activity, String key) {
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        key = activity.getApplicationContext().getPackageName() + key;
        return prefs.contains(key);
    }
}
