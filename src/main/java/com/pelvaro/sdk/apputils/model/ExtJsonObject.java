package com.pelvaro.sdk.apputils.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSONObject whose constructor and setters throw no checked exception, with helpers for maps of
 * flag names to booleans.
 */
public class ExtJsonObject extends JSONObject {

    /**
     * Implemented by objects that serialize themselves to JSON, as putJsonObject in secure storage
     * expects.
     */
    public interface IObjectWriter {
        JSONObject toJSONObject();
    }

    /**
     * Receives the bytes that putJsonObject stored, which are the JSON text of the written object.
     */
    public interface IObjectCreator<T> {
        T createFromByteArray(byte[] data);
    }

    public ExtJsonObject() {
        super();
    }

    /**
     * Text that is not a JSON object leaves this object empty.
     */
    public ExtJsonObject(@NonNull final String jsonString) {
        super();
        try {
            // A constructor can't catch an exception thrown by super(String), so the text is
            // parsed into a separate object and its entries are copied in.
            final JSONObject source = new JSONObject(jsonString);
            final Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                super.put(key, source.get(key));
            }
        } catch (JSONException e) {
            // Left empty, so every opt getter gives its default.
        }
    }

    @Override
    public ExtJsonObject put(@NonNull final String name, final long value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            // Only a null name is refused.
        }
        return this;
    }

    // Null when the name is absent or not a JSON object.
    @Nullable
    public HashMap<String, Boolean> optHashMapStringBoolean(@NonNull final String name) {
        final JSONObject object = optJSONObject(name);
        if (null == object) {
            return null;
        }

        final HashMap<String, Boolean> map = new HashMap<>();
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // A value that is neither a boolean nor the text true or false becomes false, not an
            // error.
            map.put(key, object.optBoolean(key));
        }
        return map;
    }

    // A null map removes the name.
    public ExtJsonObject putHashMapStringBoolean(@NonNull final String name, @Nullable final Map<String, Boolean> map) {
        try {
            super.put(name, (null == map) ? null : new JSONObject(map));
        } catch (JSONException e) {
            // Only a null name is refused.
        }
        return this;
    }
}
