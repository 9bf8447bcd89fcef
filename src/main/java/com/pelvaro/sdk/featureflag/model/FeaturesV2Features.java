/*
 * Persists a BaseFeatures flag set in secure storage under the key "FeaturesV2Features", writing
 * the JSON from toJSONObject and reading it back through CREATOR. load and save pass the same key
 * and the same trailing argument, so load reads what save wrote.
 */
package com.pelvaro.sdk.featureflag.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.Map;

public class FeaturesV2Features extends BaseFeatures {

    /**
     * Decodes the stored bytes with the platform default charset, then parses them with the JSON
     * string constructor.
     */
    public static final ExtJsonObject.IObjectCreator<FeaturesV2Features> CREATOR = data -> new FeaturesV2Features(new String(data));

    public FeaturesV2Features(long expiryTime, Map<String, Boolean> featureFlagsStatusMap) {
        super(expiryTime, featureFlagsStatusMap);
    }

    public FeaturesV2Features(final String jsonString) {
        super(jsonString);
    }

    public static FeaturesV2Features load(final Context context) {
        return SecureStorageAPI.getInstance().getJsonObject(context, CREATOR, "FeaturesV2Features", 0);
    }

    @Override
    public boolean save(final Context context) {
        return SecureStorageAPI.getInstance().putJsonObject(context, "FeaturesV2Features", this, 0);
    }

}
