/*
 * Checks the state before any refresh. After initialize, getFeatureFlags is expected to hold
 * exactly the names in FeatureFlagConstants' set, each with its default boolean turned into a
 * status, through both the map and the lookup by name, and isExpired is expected to be true.
 */
package com.pelvaro.sdk.featureflag.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvaro.sdk.featureflag.model.FeatureFlagConstants;
import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;

import java.security.Security;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStore;

// Its own class: the flag client is a process-wide singleton, and surefire gives each class a new JVM.
@RunWith(RobolectricTestRunner.class)
public class FeatureFlagDefaultsTest {

    @Test
    public void beforeAnyRefreshTheDefaultsApplyAndTheFlagsAreExpired() {
        Security.addProvider(new AndroidKeyStore());
        final Context context = RuntimeEnvironment.getApplication();
        FeatureFlagAPI.initialize(context);

        final Map<String, FeatureFlagStatus> flags = FeatureFlagAPI.getFeatureFlags(context);
        // Comparing key sets makes both a missing default and an extra name fail.
        assertEquals(FeatureFlagConstants.getFeatureFlagsSet(), flags.keySet());
        FeatureFlagConstants.getFeatureFlagDefaultValueMap().forEach((name, value) -> {
            assertEquals(FeatureFlagStatus.fromBoolean(value), flags.get(name));
            assertEquals(FeatureFlagStatus.fromBoolean(value), FeatureFlagAPI.getFeatureFlag(context, name));
        });
        assertTrue(FeatureFlagAPI.isExpired(context));
    }
}
