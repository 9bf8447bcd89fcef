/*
 * Opens the SQLite database that holds the encrypted blob, and keeps a single helper for the whole
 * process. The database is named "com.pelvaro.sdk.securestorage", is at version 1, and has one
 * table, blobtable, with a unique name key and value and iv blobs.
 */
package com.pelvaro.sdk.securestorage.backend;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

public final class StorageDbHelper extends SQLiteOpenHelper {
    private static StorageDbHelper instance = null;

    private StorageDbHelper(final Context context) {
        super(context, "com.pelvaro.sdk.securestorage", null, 1);
    }

    @NonNull
    public static synchronized StorageDbHelper getInstance(@NonNull final Context context) {
        if (null == instance) {
            instance = new StorageDbHelper(context);
        }
        return instance;
    }

    public final void onCreate(final SQLiteDatabase db) {
        db.execSQL("create table if not exists blobtable(name text primary key, value blob, iv blob);");
    }

    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Runs the same create-if-not-exists statement as onCreate, so an upgrade keeps the
        // existing rows.
        db.execSQL("create table if not exists blobtable(name text primary key, value blob, iv blob);");
    }
}
