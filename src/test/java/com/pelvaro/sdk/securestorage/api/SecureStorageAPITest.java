/*
 * Tests SecureStorageAPI's typed writes and reads and the SecureStorageProvider behind them, with
 * the AndroidKeyStore provider registered in setUp. The tests expect all values to sit in one blob
 * row of blobtable whose bytes do not show the plain text, and a newly attached provider to reload
 * them from that row. They also expect writes to fail while the key store is missing without
 * losing values already stored, and concurrent writes to all be kept. restartedProvider builds a
 * fresh provider on the same context to read the stored data anew.
 */
package com.pelvaro.sdk.securestorage.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.securestorage.backend.StorageDbHelper;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageAPITest {
    /**
     * restartedProvider attaches under this authority, and the delete test reaches the provider
     * through the content resolver with VALUES_URI, so it must match the provider's declared
     * authority.
     */
    private static final String AUTHORITY = "com.pelvaro.sdk.SecureStorageProvider";
    private static final Uri VALUES_URI = Uri.parse("content://" + AUTHORITY + "/values");

    private Context context;

    @Before
    public void setUp() {
        Security.addProvider(new AndroidKeyStore());
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void singleValuesAreReadBackByName() {
        assertTrue(SecureStorageAPI.putInt(context, "int", 42));
        assertTrue(SecureStorageAPI.putString(context, "string", "hello"));
        assertTrue(SecureStorageAPI.putFloat(context, "float", 1.5f));
        assertTrue(SecureStorageAPI.putByteArray(context, "bytes", new byte[]{1, 2, 3}));

        assertEquals(Integer.valueOf(42), SecureStorageAPI.getInt(context, "int"));
        assertEquals("hello", SecureStorageAPI.getString(context, "string"));
        assertEquals(Float.valueOf(1.5f), SecureStorageAPI.getFloat(context, "float"));
        assertArrayEquals(new byte[]{1, 2, 3}, SecureStorageAPI.getByteArray(context, "bytes"));
        // A name never stored is expected to give null, not an exception.
        assertNull(SecureStorageAPI.getString(context, "never stored"));
    }

    @Test
    public void severalValuesAtOnceAndNullOrEmptyArgumentsThrow() {
        final ContentValues values = new ContentValues();
        values.put("first", 1);
        values.put("second", "two");
        assertTrue(SecureStorageAPI.putValues(context, values));

        // A requested name that was never stored is expected to be missing from the result, not
        // present with null.
        final ContentValues read = SecureStorageAPI.getValues(context, new String[]{"first", "second", "absent"});
        assertEquals(Integer.valueOf(1), read.getAsInteger("first"));
        assertEquals("two", read.getAsString("second"));
        assertFalse(read.containsKey("absent"));

        // Null and empty arguments are both expected to throw IllegalArgumentException, for writes
        // and for reads.
        assertThrows(IllegalArgumentException.class, () -> SecureStorageAPI.putValues(context, null));
        assertThrows(IllegalArgumentException.class, () -> SecureStorageAPI.putValues(context, new ContentValues()));
        assertThrows(IllegalArgumentException.class, () -> SecureStorageAPI.getValues(context, null));
        assertThrows(IllegalArgumentException.class, () -> SecureStorageAPI.getValues(context, new String[0]));
    }

    @Test
    public void parcelableIsReadBack() {
        final Bundle bundle = new Bundle();
        bundle.putString("key", "value");
        assertTrue(SecureStorageAPI.putParcelable(context, "bundle", bundle));

        // The class loader is handed in so the stored parcelable can be rebuilt; Bundle's own
        // loader serves here.
        final Bundle read = (Bundle) SecureStorageAPI.getParcelable(context, Bundle.class.getClassLoader(), "bundle");
        assertEquals("value", read.getString("key"));
    }

    @Test
    public void jsonObjectIsRebuiltByItsCreator() {
        final ExtJsonObject json = new ExtJsonObject();
        json.put("count", 7L);
        // The creator receives the stored bytes and decodes them with the platform default
        // charset; text that does not parse leaves the ExtJsonObject empty, so optLong would give
        // 0.
        final ExtJsonObject.IObjectCreator<ExtJsonObject> creator = data -> new ExtJsonObject(new String(data));

        assertTrue(SecureStorageAPI.getInstance().putJsonObject(context, "json", () -> json, 0));

        assertEquals(7L, SecureStorageAPI.getInstance().getJsonObject(context, creator, "json", 0).optLong("count"));
        // A name never stored is expected to give null, without the creator turning nothing into
        // an empty object.
        assertNull(SecureStorageAPI.getInstance().getJsonObject(context, creator, "no json", 0));
    }

    @Test
    public void deleteThroughTheProviderRemovesOnlyTheNamedValues() {
        SecureStorageAPI.putString(context, "keep", "k");
        SecureStorageAPI.putString(context, "drop", "d");
        SecureStorageAPI.putInt(context, "dropToo", 1);

        // The names to delete travel as selection arguments, with a null selection string.
        context.getContentResolver().delete(VALUES_URI, null, new String[]{"drop", "dropToo"});

        assertNull(SecureStorageAPI.getString(context, "drop"));
        assertNull(SecureStorageAPI.getInt(context, "dropToo"));
        assertEquals("k", SecureStorageAPI.getString(context, "keep"));
    }

    @Test
    public void valuesAreEncryptedAtRestAndReloadedByANewProvider() {
        SecureStorageAPI.putString(context, "secret", "plain secret text");
        SecureStorageAPI.putInt(context, "number", 5);

        // Reads the raw stored row straight from the database helper, bypassing the API, to see
        // what is kept at rest.
        final Cursor row = StorageDbHelper.getInstance(context).getReadableDatabase().query(
                "blobtable", new String[]{"value"}, "name = ?", new String[]{"__SecureStorageBlob"}, null, null, null);
        assertTrue(row.moveToFirst());
        // ISO-8859-1 maps each byte to exactly one char, so a byte sequence can be searched for as
        // a substring; the plain text is looked for in both UTF-16LE and UTF-8 byte forms.
        final String stored = new String(row.getBlob(0), StandardCharsets.ISO_8859_1);
        row.close();
        for (byte[] plain : new byte[][]{"plain secret text".getBytes(StandardCharsets.UTF_16LE), "plain secret text".getBytes(StandardCharsets.UTF_8)}) {
            assertFalse(stored.contains(new String(plain, StandardCharsets.ISO_8859_1)));
        }

        // A new provider is expected to decrypt the values from the stored blob; the query gives
        // one row with a column per requested name, in the order asked.
        final Cursor cursor = restartedProvider().query(VALUES_URI, new String[]{"secret", "number"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("plain secret text", cursor.getString(0));
        assertEquals(5, cursor.getInt(1));
    }

    @Test
    public void withoutTheKeyStoreWritesFailAndStoredValuesSurvive() {
        assertTrue(SecureStorageAPI.putString(context, "kept", "k"));
        // With the provider removed, KeyStore.getInstance for that name throws, so CryptoAPI gets
        // no key and the write is expected to fail.
        Security.removeProvider("AndroidKeyStore");
        assertFalse(SecureStorageAPI.putString(context, "unsaved", "u"));

        final SecureStorageProvider restarted = restartedProvider();
        // A provider started while the key store is missing is expected to answer null for a
        // query.
        assertNull(restarted.query(VALUES_URI, new String[]{"kept"}, null, null, null));
        // The provider's key map is static, so a new instance still finds the key made earlier in
        // this test.
        Security.addProvider(new AndroidKeyStore());
        final ContentValues added = new ContentValues();
        added.put("added", "a");
        assertEquals(1, restarted.update(VALUES_URI, added, null, null));

        // Reading "kept" after the write made by the provider that started without keys shows that
        // this write did not drop the earlier values.
        final Cursor cursor = restartedProvider().query(VALUES_URI, new String[]{"kept", "added"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("k", cursor.getString(0));
        assertEquals("a", cursor.getString(1));
    }

    @Test
    public void concurrentWritesAreAllKept() throws Exception {
        final String[] names = new String[200];
        // 200 writes over 4 threads; each must return true, and a fresh provider must read back
        // all 200 in the requested column order, so a write lost while the blob is rewritten shows
        // as a wrong or missing column.
        final ExecutorService pool = Executors.newFixedThreadPool(4);
        final List<Future<Boolean>> puts = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            final String name = names[i] = "value" + i;
            puts.add(pool.submit(() -> SecureStorageAPI.putString(context, name, name)));
        }
        for (Future<Boolean> put : puts) {
            assertTrue(put.get());
        }
        pool.shutdown();

        final Cursor cursor = restartedProvider().query(VALUES_URI, names, null, null, null);
        assertTrue(cursor.moveToFirst());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], cursor.getString(i));
        }
    }

    /**
     * ContentProvider.attachInfo runs the new provider's onCreate on this context, which shares
     * the test's database, so the provider reads what the earlier writes left.
     */
    private SecureStorageProvider restartedProvider() {
        final ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        final SecureStorageProvider restarted = new SecureStorageProvider();
        restarted.attachInfo(context, info);
        return restarted;
    }
}
