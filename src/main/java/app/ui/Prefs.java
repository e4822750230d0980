/*
 * Reads and writes single strings in a private SharedPreferences file, chosen by the caller or
 * derived from the package name, and reports whether external storage is mounted.
 */
package app.ui;

import android.content.Context;
import android.os.Environment;

/** Plain preference strings of the SDK code; a null file means the app's default preferences. */
public abstract class Prefs {
    public static String getString(Context context, String key, String fallback, String file) {
        return context.getSharedPreferences(name(context, file), Context.MODE_PRIVATE).getString(key, fallback);
    }

    public static void putString(Context context, String key, String value, String file) {
        // apply() updates memory at once and writes to disk in the background, so a crash soon
        // after may lose the value.
        context.getSharedPreferences(name(context, file), Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * A null file for package com.x.y gives com.x.y_preferences.
     */
    static String name(Context context, String file) {
        return file != null ? file : context.getPackageName() + "_preferences";
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
