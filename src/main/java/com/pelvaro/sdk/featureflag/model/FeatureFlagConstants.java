package com.pelvaro.sdk.featureflag.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FeatureFlagConstants {

    // Name of the feature flags
    public static final String ENABLE_CERTIFICATE_REVOKE = "mitm.certificate.enable";
    /**
     * Each new flag needs a default value in the static block, or it will not appear in
     * getFeatureFlagsSet.
     */
    public static final String ANDROID_MAMSDK_MITM_NATIVE_HTTP = "android.mamsdk.mitm.native_http";

    // Set of feature flag names
    private static final Set<String> featureFlagsSet;

    // Default value of each feature flag
    private static final Map<String, Boolean> featureFlagDefaultValueMap;

    static {
        // Create a feature flag default value map
        featureFlagDefaultValueMap = new HashMap<>();
        // Set default value for ANDROID_MAMSDK_MITM_NATIVE_HTTP flag to false
        featureFlagDefaultValueMap.put(ANDROID_MAMSDK_MITM_NATIVE_HTTP, Boolean.FALSE);
        // Disable the certificate revocation feature by default
        featureFlagDefaultValueMap.put(ENABLE_CERTIFICATE_REVOKE, Boolean.FALSE);

        // This is a live view of the default map's keys, so adding a flag to the default map also
        // lists it here.
        featureFlagsSet = featureFlagDefaultValueMap.keySet();
    }

    // Returns all available configured feature flags
    public static Set<String> getFeatureFlagsSet() {
        return featureFlagsSet;
    }

    /**
     * @return Map<String, Boolean>
     */
    public static Map<String, Boolean> getFeatureFlagDefaultValueMap() {
        return featureFlagDefaultValueMap;
    }
}
