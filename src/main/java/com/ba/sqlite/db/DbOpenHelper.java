/*
 * Passes name, factory and version straight to SQLiteOpenHelper, so opening and version
 * bookkeeping are the platform's, and a version rise runs onUpgrade, which leaves existing tables
 * as they are.
 */
package com.ba.sqlite.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that Database names. Tables are made by Database.createTable, so onCreate and
 * onUpgrade make none.
 */
public class DbOpenHelper extends SQLiteOpenHelper {

    public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
