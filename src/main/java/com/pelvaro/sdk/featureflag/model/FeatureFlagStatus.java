package com.pelvaro.sdk.featureflag.model;

public enum FeatureFlagStatus {
    // Service reported status of feature flag is enabled
    ENABLED,
    // Service reported status of feature flag is disabled
    DISABLED,
    // Service did not report back the status of the feature flag.
    NOT_DEFINED,
    // Service is not available
    NOT_AVAILABLE;

    /**
     * A null value means the flag was not reported, so it maps to NOT_DEFINED. NOT_AVAILABLE is
     * never produced here.
     */
    public static FeatureFlagStatus fromBoolean(Boolean isEnabled) {
        if (isEnabled == null)
            return NOT_DEFINED;
        return isEnabled ? ENABLED : DISABLED;
    }
}
