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
     * Returns one row, or no cursor while the stored values can't be decrypted; requested names
     * with no value come back as null columns.
     */
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!ensureInitialized()) {
            return null;
        }

        final MatrixCursor cursor = new MatrixCursor(projection);
        int index = 0;
        final Object[] columnValues = new Object[projection.length];
        for (String column : projection) {
            columnValues[index++] = cachedValues.get(column);
        }
        cursor.addRow(columnValues);

        return cursor;
    }

    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (!ensureInitialized()) {
            return null;
        }

        cachedValues.putAll(values);
        // A failed save is reported to the caller, though the cache keeps the new values.
        return BlobStore.saveValues(dbHelper, cachedValues) ? uri : null;
    }

    // selectionArgs holds the names of the values to remove.
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!ensureInitialized()) {
            return 0;
        }

        // Selection is ignored; a null selectionArgs throws here.
        for (String column : selectionArgs) {
            cachedValues.remove(column);
        }
        return BlobStore.saveValues(dbHelper, cachedValues) ? 1 : 0;
    }

    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!ensureInitialized()) {
            return 0;
        }

        cachedValues.putAll(values);
        return BlobStore.saveValues(dbHelper, cachedValues) ? 1 : 0;
    }

    @Override
    public void shutdown() {
        if (null != dbHelper) {
            dbHelper.close();
        }
    }

    /**
     * Loads lazily on the first call rather than in onCreate, which runs before the app is fully
     * set up. Returns false while the stored values can't be decrypted; nothing is cached then, so
     * the next call loads again.
     */
    private boolean ensureInitialized() {
        if (null == dbHelper) {
            dbHelper = StorageDbHelper.getInstance(getContext());
        }

        if (null == cachedValues) {
            cachedValues = BlobStore.loadValues(getContext(), dbHelper);
        }
        return null != cachedValues;
    }
}
