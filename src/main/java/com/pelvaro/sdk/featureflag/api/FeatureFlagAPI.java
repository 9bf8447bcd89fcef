/*
 * Static entry point for feature flags that routes every call through one lazily created
 * FeaturesV2Client. The Context passed on the first call decides where saved flags are loaded
 * from. Reads return stored flags or built-in defaults, refreshFeatureFlags fetches a new set over
 * the network, and isExpired tells callers when a refresh is due.
 */
package com.pelvaro.sdk.featureflag.api;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.featureflag.implementation.FeaturesV2Client;
import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.Map;

public class FeatureFlagAPI {

    private static final Logger logger = Logger.getLogger("FFAPI");

    public static void initialize(Context context) {
        logger.enter("initialize");

        FeaturesV2Client client = FeaturesV2Client.getInstance(context);
        if (client == null) {
            logger.error("Failed to initialize FeatureFlagAPI.");
        }

        logger.exit("initialize");
    }

    public static FeatureFlagStatus getFeatureFlag(Context context, String featureFlag) {
        return FeaturesV2Client.getInstance(context).getFeatureFlag(featureFlag);
    }

    public static Map<String, FeatureFlagStatus> getFeatureFlags(Context context) {
        return FeaturesV2Client.getInstance(context).getFeatureFlags();
    }

    /**
     * Synchronized on this class, so refreshes through this API run one at a time; a false result
     * means the fetch or parse failed and the earlier flags stay in place.
     */
    public static synchronized boolean refreshFeatureFlags(Context context, Bundle bundle, String managedBy, String provisioningState) {
        boolean isSuccess = FeaturesV2Client.getInstance(context).refreshFeatureFlags(
                context,
                bundle,
                managedBy,
                provisioningState);
        logger.debug1("FeaturesV2 refresh status: " + isSuccess);
        return isSuccess;
    }

    public static boolean isExpired(Context context) {
        return FeaturesV2Client.getInstance(context).isExpired();
    }
}
