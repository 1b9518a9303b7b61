/*
 * Static helpers over one private preferences file: the name is saved with apply, which writes to
 * disk in the background but shows in memory at once, and getDbPath turns a name into a file under
 * the app's database folder.
 */
package com.ba.sqlite.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Keeps the name of the database in the app's SharedPreferences.
 */
public class MySharedPreUtil {

    private static final String PREF_NAME = "ba_sqlite";
    private static final String KEY_DB_NAME = "dbName";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * null when no name is saved, so DbOpenHelper opens an in-memory database.
     */
    public static String getDbName(Context context) {
        return getPreferences(context).getString(KEY_DB_NAME, null);
    }

    public static void setDbName(Context context, String name) {
        getPreferences(context).edit().putString(KEY_DB_NAME, name).apply();
    }

    /**
     * The file that DbOpenHelper opens for this name, with its folder made when missing.
     */
    public static String getDbPath(Context context, String name) {
        File file = context.getDatabasePath(name);
        File dir = file.getParentFile();
        // Made here because getDatabasePath only names the file without creating its folder.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return file.getPath();
    }
}
