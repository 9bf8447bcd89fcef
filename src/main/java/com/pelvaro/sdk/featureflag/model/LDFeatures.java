/*
 * Stores a BaseFeatures flag set under the secure storage key "LDFeatures", separate from
 * FeaturesV2Features, with the same JSON write and read path. save and load must keep the same key
 * and trailing argument, or load will not find what save wrote.
 */
package com.pelvaro.sdk.featureflag.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.Map;

public class LDFeatures extends BaseFeatures {

    public static final ExtJsonObject.IObjectCreator<LDFeatures> CREATOR = data -> new LDFeatures(new String(data));

    public LDFeatures(long expiryTime, Map<String, Boolean> featureFlagsStatusMap) {
        super(expiryTime, featureFlagsStatusMap);
    }

    public LDFeatures(final String jsonString) {
        super(jsonString);
    }

    public static LDFeatures load(final Context context) {
        return SecureStorageAPI.getInstance().getJsonObject(context, CREATOR, "LDFeatures", 0);
    }

    @Override
    public boolean save(final Context context) {
        return SecureStorageAPI.getInstance().putJsonObject(context, "LDFeatures", this, 0);
    }

}
