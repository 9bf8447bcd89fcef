/*
 * Carries stored values on both sides of the content provider. On the client side, queryValues and
 * updateValues reach the provider through a content URI that is built once and cached. On the
 * provider side, loadValues and saveValues read and write the whole set of values as a single
 * AES-encrypted row in blobtable, under the name "__SecureStorageBlob". Both sides fetch the key
 * under the same alias and size, so whatever saveValues writes, loadValues can decrypt.
 */
package com.pelvaro.sdk.securestorage.backend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.crypto.api.CryptoData;
import com.pelvaro.sdk.securestorage.api.SecureStorageProvider;

public final class BlobStore {
    /**
     * This URI is built from the first context's package name and shared by every later call.
     */
    private static Uri uri = null;

    @NonNull
    private static synchronized Uri buildUri(@NonNull final Context context) {
        if (null == uri) {
            final String authority = context.getPackageName() + "." + SecureStorageProvider.class.getSimpleName();
            uri = new Uri.Builder()
                .authority(authority)
                .scheme("content")
                .appendPath("values")
                .build();
        }
        return uri;
    }

    @Nullable
    public static ContentValues queryValues(@NonNull final Context context, @NonNull final String[] projection) {
        ContentValues result = null;

        // The provider returns a null cursor while the stored values can't be decrypted, and the
        // result then stays null, unlike an empty set.
        final Cursor cursor = context.getContentResolver().query(buildUri(context), projection, null, null, null);

        if (null != cursor) {
            result = new ContentValues();

            // The provider returns exactly one row; if there is no row, the result stays empty.
            if (cursor.moveToFirst()) {
                for (final String column : projection) {
                    final int index = cursor.getColumnIndex(column);

                    switch (cursor.getType(index)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            // Integers are read as long, so callers narrow the value themselves.
                            result.put(column, cursor.getLong(index));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            // Float columns are read with getDouble, so doubles keep their precision.
                            result.put(column, cursor.getDouble(index));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            result.put(column, cursor.getString(index));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            result.put(column, cursor.getBlob(index));
                            break;
                        // FIELD_TYPE_NULL ends up here, so names with no value are left out and
                        // callers' containsKey checks fail.
                        default:
                            break;
                    }
                }
            }

            cursor.close();
        }

        return result;
    }

    public static int updateValues(@NonNull final Context context, @NonNull final ContentValues content) {
        // Returns the provider's count: 1 when the save succeeded, 0 otherwise.
        return context.getContentResolver().update(buildUri(context), content, null, null);
    }

    // All values live in a single encrypted row; it is decrypted and unparcelled here.
    @Nullable
    public static ContentValues loadValues(@NonNull final Context context, @NonNull final StorageDbHelper dbHelper) {
        // Starting with an empty set means a missing row loads as empty values, and the first save
        // creates the row.
        ContentValues cachedValues = new ContentValues();

        CryptoData cryptoData = null;
        final String[] args = {"__SecureStorageBlob"};
        Cursor cursor = dbHelper.getReadableDatabase().query("blobtable", null, "name = ?", args, null, null, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(cursor.getColumnIndex("value"));
                byte[] iv = cursor.getBlob(cursor.getColumnIndex("iv"));
                // A null or empty value blob counts as no stored data.
                if (null != data && data.length > 0) {
                    cryptoData = new CryptoData();
                    cryptoData.setBytes(data);
                    cryptoData.setIv(iv);
                }
            }
            cursor.close();
        }

        if (null != cryptoData) {
            final CryptoAPI cryptoAPI = CryptoAPI.getInstance();

            byte[] binData = null;
            try {
                // Uses the same key alias and size as saveValues.
                binData = cryptoAPI.decryptAES(cryptoAPI.obtainAESKey("__SecureStorageAESKey", 256), cryptoData);
            } catch (Exception e) {
                // A decryption failure returns null, so the provider caches nothing and its next
                // save can't replace the stored blob.
                return null;
            }

            final Parcel parcel = Parcel.obtain();
            parcel.unmarshall(binData, 0, binData.length);
            // Resets the read position, which unmarshall leaves at the end of the data.
            parcel.setDataPosition(0);

            final Object value = parcel.readParcelable(context.getClassLoader());
            // A parcel holding anything other than ContentValues leaves the set empty.
            if (value instanceof ContentValues) {
                cachedValues = (ContentValues)value;
            }

            parcel.recycle();
        }

        return cachedValues;
    }

    // Parcels and encrypts all values, then writes them as the single blob row (update, else insert).
    public static boolean saveValues(@NonNull final StorageDbHelper dbHelper, @NonNull final ContentValues values) {
        final Parcel parcel = Parcel.obtain();
        // Writes the class name ahead of the fields, which readParcelable in loadValues needs to
        // rebuild the ContentValues.
        parcel.writeParcelable(values, 0);
        final byte[] binData = parcel.marshall();
        parcel.recycle();

        boolean result = false;
        final CryptoAPI cryptoAPI = CryptoAPI.getInstance();
        // An exception from fetching the key, encrypting or writing to the database is caught and
        // leaves the result false.
        try {
            final CryptoData cryptoData = cryptoAPI.encryptAES(cryptoAPI.obtainAESKey("__SecureStorageAESKey", 256), binData);

            final String[] args = {"__SecureStorageBlob"};
            final SQLiteDatabase database = dbHelper.getWritableDatabase();
            int count = -1;

            final ContentValues cv = new ContentValues();
            cv.put("name", "__SecureStorageBlob");
            cv.put("value", cryptoData.getBytes());
            // The IV is stored beside the ciphertext because loadValues needs both to decrypt.
            cv.put("iv", cryptoData.getIv());

            // Updates the existing row first, and the name primary key keeps it to one row.
            count = database.update("blobtable", cv, "name = ?", args);

            if (count <= 0) {
                // When no row was updated, for example on the first save, the row is inserted;
                // insert returns -1 on failure, which maps to a count of 0.
                final long rowId = database.insert("blobtable", null, cv);
                count = rowId >= 0 ? 1 : 0;
            }

            result = count > 0;
        } catch (Exception e) {
        }

        return result;
    }
}
