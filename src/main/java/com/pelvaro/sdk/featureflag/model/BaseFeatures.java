/*
 * Holds a set of named boolean feature flags with an expiry time and turns them into
 * FeatureFlagStatus values for callers. An instance is built either from a map or by parsing a
 * JSON string with the keys "expiryTime" and "featureFlagsStatusMap". toJSONObject writes those
 * same two keys back, so the JSON form can be read again by the string constructor. When the map
 * is null, lookups fall back to the defaults in FeatureFlagConstants. Subclasses choose where the
 * object is stored by implementing save.
 */
package com.pelvaro.sdk.featureflag.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseFeatures implements ExtJsonObject.IObjectWriter {

    private static final Logger logger = Logger.getLogger("BaseFeatures");

    long expiryTime;

    // Map of KeyValue{string:boolean}
    Map<String, Boolean> featureFlagsStatusMap;

    public BaseFeatures(long expiryTime, Map<String, Boolean> featureFlagsStatusMap) {
        this.expiryTime = expiryTime;
        this.featureFlagsStatusMap = featureFlagsStatusMap;
    }

    public BaseFeatures(final String jsonString) {
        final ExtJsonObject jobj = new ExtJsonObject(jsonString);
        expiryTime = jobj.optLong("expiryTime");
        featureFlagsStatusMap = jobj.optHashMapStringBoolean("featureFlagsStatusMap");
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    /**
     * Get feature flag status
     *
     * @return status of the feature flag.
     * If the feature status map is not available, the status of the default value is returned.
     */
    public FeatureFlagStatus getFeatureFlag(final String featureFlagName) {
        // If the featureflag status map is not available, return default values
        if (featureFlagsStatusMap == null) {
            // The fallback is used only when the whole map is null. For example,
            // "mitm.certificate.enable" maps to FALSE and yields DISABLED, while a name with no
            // default gives null and yields NOT_DEFINED.
            Map<String, Boolean> defaultFeatureFlagMap = FeatureFlagConstants.getFeatureFlagDefaultValueMap();
            logger.warning("FeaturesV2 is available, but no flags, return default value {" + featureFlagName + " : " + defaultFeatureFlagMap.get(featureFlagName) + "}");
            return FeatureFlagStatus.fromBoolean(defaultFeatureFlagMap.get(featureFlagName));
        }
        // A name missing from a present map gives null and so NOT_DEFINED, even if
        // FeatureFlagConstants has a default for it.
        return FeatureFlagStatus.fromBoolean(featureFlagsStatusMap.get(featureFlagName));

    }


    @Override
    public JSONObject toJSONObject() {
        final ExtJsonObject jobj = new ExtJsonObject();
        jobj.put("expiryTime", expiryTime);
        jobj.putHashMapStringBoolean("featureFlagsStatusMap", featureFlagsStatusMap);
        return jobj;
    }

    /**
     * Returns whether persisting this object succeeded; each subclass picks its own storage key.
     */
    public abstract boolean save(final Context context);

    /**
     * @return Map<String, FeatureFlagStatus>
     */

    public Map<String, FeatureFlagStatus> getFFStatusMap() {
        if (featureFlagsStatusMap == null) {
            logger.warning("FeaturesV2 is available, but no flags, return default map.");
            // A new map is built on both paths, so a caller that changes the result does not
            // change this object's flags or the shared defaults.
            Map<String, FeatureFlagStatus> defaultStatusMap = new HashMap<>();
            FeatureFlagConstants.getFeatureFlagDefaultValueMap().forEach((flagName, status) -> defaultStatusMap.put(flagName, FeatureFlagStatus.fromBoolean(status)));
            return defaultStatusMap;
        }

        Map<String, FeatureFlagStatus> statusMap = new HashMap<>();
        featureFlagsStatusMap.forEach((flagName, status) -> statusMap.put(flagName, FeatureFlagStatus.fromBoolean(status)));
        return statusMap;
    }
}
