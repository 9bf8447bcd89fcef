package com.pelvaro.sdk.apputils.api;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * Static helpers only; the class is final and holds no state.
 */
public final class AppUtils {

    /**
     * The GUID is a random UUID created on the first call and kept in the app's private
     * preferences, so every later call returns the same one.
     */
    @NonNull
    public static synchronized String getOrCreateDeviceGuid(@NonNull final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("com.pelvaro.sdk.apputils", Context.MODE_PRIVATE);
        String guid = preferences.getString("deviceGuid", null);
        if (null == guid) {
            guid = UUID.randomUUID().toString();
            // commit writes to disk before returning, and the class-level lock keeps two threads
            // in this process from storing different GUIDs.
            preferences.edit().putString("deviceGuid", guid).commit();
        }
        return guid;
    }
}
