/*
 * Gives an app typed get and put calls over one shared key-value store that sits behind the app's
 * content provider. Every call checks its arguments, then reads through BlobStore.queryValues,
 * which runs a content-resolver query, or writes through BlobStore.updateValues, which asks the
 * provider to merge and save. Each typed getter asks for a single name and converts the value that
 * comes back. Parcelables and JSON objects are turned into byte arrays and stored under their name
 * like any other value.
 */
package com.pelvaro.sdk.securestorage.api;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.securestorage.backend.BlobStore;

public class SecureStorageAPI {
    /**
     * The singleton is needed only for getJsonObject and putJsonObject, which are instance
     * methods; all other calls are static.
     */
    private static final SecureStorageAPI instance = new SecureStorageAPI();

    @NonNull
    public static SecureStorageAPI getInstance() {
        return instance;
    }

    /**
     * Throws IllegalArgumentException with a message that names the calling method, such as
     * "getInt: Name is null".
     */
    private static void checkArguments(@NonNull String functionName, @NonNull Context context, @NonNull String name) {
        if (null == context) {
            throw new IllegalArgumentException(functionName + ": Context is null");
        }

        if (null == name) {
            throw new IllegalArgumentException(functionName + ": Name is null");
        }
    }

    /**
     * Names with no stored value are absent from the result, and the result is null when the
     * provider returns no cursor.
     */
    @Nullable
    public static ContentValues getValues(@NonNull final Context context, @NonNull final String[] names) {
        final String functionName = "getValues";

        if (null == context) {
            throw new IllegalArgumentException(functionName + ": Context is null");
        }

        if (null == names) {
            throw new IllegalArgumentException(functionName + ": Array os String names is null");
        }

        if (names.length == 0) {
            throw new IllegalArgumentException(functionName + ": Array os String names is empty");
        }

        return BlobStore.queryValues(context, names);
    }

    /**
     * The provider merges these values into the stored set, so names not given here keep their old
     * values.
     */
    public static boolean putValues(@NonNull final Context context, @NonNull final ContentValues values) {
        final String functionName = "putValues";

        if (null == context) {
            throw new IllegalArgumentException(functionName + ": Context is null");
        }

        if (null == values) {
            throw new IllegalArgumentException(functionName + ": ContentValues is null");
        }

        if (values.size() == 0) {
            throw new IllegalArgumentException(functionName + ": ContentValues is empty");
        }

        // Success means the provider reported exactly one updated row; it returns 0 when the save
        // failed.
        return BlobStore.updateValues(context, values) == 1;
    }

    /**
     * A value stored by putInt comes back from the cursor as a Long, and getAsInteger narrows it:
     * 5 is stored, read as 5L, then returned as 5.
     */
    @Nullable
    public static Integer getInt(@NonNull Context context, @NonNull String name) {
        checkArguments("getInt", context, name);

        ContentValues values = BlobStore.queryValues(context, new String[]{name});
        if (null != values && values.containsKey(name)) {
            return values.getAsInteger(name);
        }

        return null;
    }

    /**
     * Returns true only when the provider reports that the whole set was saved.
     */
    public static boolean putInt(@NonNull Context context, @NonNull String name, int value) {
        checkArguments("putInt", context, name);

        final ContentValues values = new ContentValues();
        values.put(name, value);
        return BlobStore.updateValues(context, values) == 1;
    }

    @Nullable
    public static String getString(@NonNull Context context, @NonNull String name) {
        checkArguments("getString", context, name);

        ContentValues values = BlobStore.queryValues(context, new String[]{name});
        if (null != values && values.containsKey(name)) {
            return values.getAsString(name);
        }

        return null;
    }

    /**
     * A null value is kept as a null column, which queryValues skips, so getString later returns
     * null.
     */
    public static boolean putString(@NonNull Context context, @NonNull String name, String value) {
        checkArguments("putString", context, name);

        final ContentValues values = new ContentValues();
        values.put(name, value);
        return BlobStore.updateValues(context, values) == 1;
    }

    /**
     * A float comes back as a Double through getDouble, and getAsFloat narrows it: 1.5f is read as
     * 1.5 and returned as 1.5f.
     */
    @Nullable
    public static Float getFloat(@NonNull Context context, @NonNull String name) {
        checkArguments("getFloat", context, name);

        ContentValues values = BlobStore.queryValues(context, new String[]{name});
        if (null != values && values.containsKey(name)) {
            return values.getAsFloat(name);
        }

        return null;
    }

    public static boolean putFloat(@NonNull Context context, @NonNull String name, float value) {
        checkArguments("putFloat", context, name);

        final ContentValues values = new ContentValues();
        values.put(name, value);
        return BlobStore.updateValues(context, values) == 1;
    }

    @Nullable
    public static byte[] getByteArray(@NonNull Context context, @NonNull String name) {
        checkArguments("getByteArray", context, name);

        ContentValues values = BlobStore.queryValues(context, new String[]{name});
        if (null != values && values.containsKey(name)) {
            return values.getAsByteArray(name);
        }

        return null;
    }

    /**
     * Putting under a name that already exists replaces the old value, whatever its type.
     */
    public static boolean putByteArray(@NonNull Context context, @NonNull String name, byte[] value) {
        checkArguments("putByteArray", context, name);

        final ContentValues values = new ContentValues();
        values.put(name, value);
        return BlobStore.updateValues(context, values) == 1;
    }

    @Nullable
    public static Parcelable getParcelable(@NonNull Context context, @Nullable ClassLoader classLoader, @NonNull String name) {
        checkArguments("getParcelable", context, name);

        Parcelable result = null;

        final byte[] binData = getByteArray(context, name);
        if (null != binData) {
            final Parcel parcel = Parcel.obtain();
            parcel.unmarshall(binData, 0, binData.length);
            // unmarshall leaves the read position at the end of the data, so it has to be reset
            // before reading.
            parcel.setDataPosition(0);

            result = parcel.readParcelable(classLoader);

            // The object has already been read, so the parcel can go back to the pool.
            parcel.recycle();
        }

        return result;
    }

    public static boolean putParcelable(@NonNull Context context, @NonNull String name, @NonNull Parcelable value) {
        checkArguments("putParcelable", context, name);

        boolean result = false;

        final Parcel parcel = Parcel.obtain();
        // writeParcelable writes the class name ahead of the fields, and readParcelable in
        // getParcelable uses that name with the class loader to rebuild the object.
        parcel.writeParcelable(value, 0);
        final byte[] binData = parcel.marshall();
        // If marshalling gives no bytes, nothing is stored and the call returns false.
        if (null != binData) {
            result = putByteArray(context, name, binData);
        }
        parcel.recycle();

        return result;
    }

    /**
     * The object is kept as its JSON text in a byte array under the name; the flags are not used.
     */
    @Nullable
    public <T> T getJsonObject(@NonNull Context context, @NonNull ExtJsonObject.IObjectCreator<T> creator, @NonNull String name, int flags) {
        final byte[] binData = getByteArray(context, name);
        return (null != binData) ? creator.createFromByteArray(binData) : null;
    }

    public boolean putJsonObject(@NonNull Context context, @NonNull String name, @NonNull ExtJsonObject.IObjectWriter writer, int flags) {
        // The JSON text is encoded with the platform default charset, because getBytes is called
        // with no argument.
        return putByteArray(context, name, writer.toJSONObject().toString().getBytes());
    }
}
