/*
 * Keeps the process-wide set of feature flags in one lazily created instance, loaded from local
 * storage on construction. While nothing is loaded, reads return values from FeatureFlagConstants'
 * default map. A refresh builds UserAttributes from the caller's bundle and fetches over HTTP. On
 * success it replaces the in-memory set, stamps it to expire one day later and saves it, and
 * isExpired compares that stamp with the current clock.
 */
package com.pelvaro.sdk.featureflag.implementation;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.featureflag.model.FeatureFlagConstants;
import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;
import com.pelvaro.sdk.featureflag.model.FeaturesV2Features;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FeaturesV2Client {

    private static final Logger logger = Logger.getLogger("FeaturesV2-Client");
    private static final long expiryPeriodMillis = TimeUnit.DAYS.toMillis(1);

    private static FeaturesV2Client instance;

    /**
     * Null until a saved set loads or a refresh succeeds; each reader checks it and falls back to
     * defaults.
     */
    FeaturesV2Features features;

    public static synchronized FeaturesV2Client getInstance(Context context) {
        if (instance == null) {
            instance = new FeaturesV2Client(context);
        }
        return instance;
    }

    private FeaturesV2Client(Context context) {
        features = FeaturesV2Features.load(context);
    }

    public FeatureFlagStatus getFeatureFlag(String ff) {
        if (features == null) {
            Map<String, Boolean> defaultFeatures = FeatureFlagConstants.getFeatureFlagDefaultValueMap();
            logger.warning("FeaturesV2 is not available, return default value {" +
                    ff + " : " + defaultFeatures.get(ff) + "}");
            return FeatureFlagStatus.fromBoolean(defaultFeatures.get(ff));
        }
        return features.getFeatureFlag(ff);
    }

    public Map<String, FeatureFlagStatus> getFeatureFlags() {
        if (features == null) {
            logger.warning("FeaturesV2 is not available, return default map.");
            HashMap<String, FeatureFlagStatus> statusMap = new HashMap<>();
            FeatureFlagConstants.getFeatureFlagDefaultValueMap().forEach((key, value) -> {
                statusMap.put(key, FeatureFlagStatus.fromBoolean(value));
            });
            return statusMap;
        }
        return features.getFFStatusMap();
    }

    public boolean refreshFeatureFlags(
            Context context,
            Bundle bundle,
            String managedBy,
            String provisioningState) {
        // The cast is needed because the setters are declared to return UserBuilder, whose build()
        // yields a BaseUser.
        UserAttributes userAttributes =
                (UserAttributes) new UserAttributes.UserAttributesBuilder(context, bundle)
                        .setManagedBy(managedBy)
                        .setProvisioningState(provisioningState)
                        .build();

        // A new HTTP client is made for each refresh, so the URL reflects the attributes passed in
        // this call.
        FeaturesV2HttpClient client = new FeaturesV2HttpClient(userAttributes);
        return updateFeatures(context, client);
    }

    boolean updateFeatures(Context context, FeaturesV2HttpClient client) {
        logger.enter("refresh feature flags.");
        try {
            Map featureMap = client.fetchFeatures();
            // A null map means the body could not be parsed; the previous features stay in memory
            // and nothing is saved.
            if (featureMap == null) {
                return false;
            }
            // A fetch finishing at time T ms, for example, gets an expiry of T + 86,400,000, one
            // day later.
            long expiryTimeMillis = System.currentTimeMillis() + expiryPeriodMillis;
            features = new FeaturesV2Features(expiryTimeMillis, featureMap);
            features.save(context);

            return true;
        } catch (FetchException e) {
            logger.error("Failed to refresh Feature Flags", e);
        } finally {
            logger.exit("refresh feature flags.");
        }

        return false;
    }

    public boolean isExpired() {
        if (features == null) {
            return true;
        }

        return System.currentTimeMillis() > features.getExpiryTime();
    }
}
