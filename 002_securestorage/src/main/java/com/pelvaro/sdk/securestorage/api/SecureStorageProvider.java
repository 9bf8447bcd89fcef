package com.pelvaro.sdk.securestorage.api;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.pelvaro.sdk.securestorage.backend.BlobStore;
import com.pelvaro.sdk.securestorage.backend.StorageDbHelper;

/**
 * Keeps all values in memory and rewrites the whole encrypted blob on every change.
 */
public class SecureStorageProvider extends ContentProvider {
    private StorageDbHelper dbHelper = null;

    private ContentValues cachedValues = null;

    public boolean onCreate() {
        return true;
    }

    public String getType(Uri uri) {
        return "vnd.android.cursor.item/securestorage.item";
    }

    /**
     * Always returns one row; requested names with no value come back as null columns.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ensureInitialized();

        final MatrixCursor cursor = new MatrixCursor(projection);
        int index = 0;
        final Object[] columnValues = new Object[projection.length];
        for (String column : projection) {
            columnValues[index++] = cachedValues.get(column);
        }
        cursor.addRow(columnValues);

        return cursor;
    }

    public Uri insert(Uri uri, ContentValues values) {
        ensureInitialized();

        cachedValues.putAll(values);
        // The save result is ignored, so a failed write leaves the cache ahead of the database.
        BlobStore.saveValues(dbHelper, cachedValues);

        return uri;
    }

    // selectionArgs holds the names of the values to remove.
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ensureInitialized();

        // Selection is ignored; a null selectionArgs throws here.
        for (String column : selectionArgs) {
            cachedValues.remove(column);
        }
        BlobStore.saveValues(dbHelper, cachedValues);

        return 1;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ensureInitialized();

        cachedValues.putAll(values);
        BlobStore.saveValues(dbHelper, cachedValues);

        return 1;
    }

    @Override
    public void shutdown() {
        if (null != dbHelper) {
            dbHelper.close();
        }
    }

    /**
     * Loads lazily on the first call rather than in onCreate, which runs before the app is fully
     * set up.
     */
    private void ensureInitialized() {
        if (null == dbHelper) {
            dbHelper = StorageDbHelper.getInstance(getContext());
        }

        if (null == cachedValues) {
            cachedValues = BlobStore.loadValues(getContext(), dbHelper);
        }
    }
}
