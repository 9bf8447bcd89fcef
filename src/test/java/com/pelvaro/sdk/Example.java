/*
 * Runs the SDK once from end to end. It registers the AndroidKeyStore provider, starts a
 * TogglesService loaded from a properties file and points the flag client at it through system
 * properties. It then initializes, refreshes with whichever ids were given, prints the flags
 * sorted by name and the expiry state, and finally writes and reads back a secure-storage string.
 * The service is stopped in finally, so a failing step does not leave it running.
 */
package com.pelvaro.sdk;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.featureflag.api.FeatureFlagAPI;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.security.Security;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStore;
import standin.TogglesService;

/**
 * Uses the SDK as an app would, with Robolectric as the Android host:
 * mvn -B -q test -Dtest=Example [-DcustomerId=… -DuserId=… -DmanagedBy=… -DprovisioningState=…
 * -Dvalue=… -Dtoggles=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws IOException {
        // Must come before any SDK call that reaches CryptoAPI, which asks for a key store and
        // generator of this provider name.
        Security.addProvider(new AndroidKeyStore());
        final Properties toggles = new Properties();
        try (Reader reader = new FileReader(System.getProperty("toggles", "stubs/toggles.properties"))) {
            toggles.load(reader);
        }
        final TogglesService service = new TogglesService(toggles, "<CLIENT_NAME>:<CLIENT_SECRET>");
        // These are process-wide, so they must be set before initialize and refresh read the host.
        System.setProperty("featureflag.scheme", "http");
        System.setProperty("featureflag.host", service.getAuthority());

        try {
            final Context context = RuntimeEnvironment.getApplication();
            FeatureFlagAPI.initialize(context);

            final Bundle bundle = new Bundle();
            // Only ids given on the command line are put in the bundle; an absent one is left out,
            // not stored as null.
            for (String key : new String[]{"customerId", "userId"}) {
                if (null != System.getProperty(key)) {
                    bundle.putString(key, System.getProperty(key));
                }
            }
            final boolean refreshed = FeatureFlagAPI.refreshFeatureFlags(context, bundle,
                    System.getProperty("managedBy"), System.getProperty("provisioningState"));
            System.out.println("refreshed: " + refreshed);
            // The TreeMap copy sorts the flags by name, so the output order is stable from run to
            // run.
            new TreeMap<>(FeatureFlagAPI.getFeatureFlags(context)).forEach((name, status) ->
                    System.out.println(name + ": " + status));
            System.out.println("isExpired: " + FeatureFlagAPI.isExpired(context));

            // Without -Dvalue, the string stored and printed back is "hello".
            SecureStorageAPI.putString(context, "greeting", System.getProperty("value", "hello"));
            System.out.println("greeting: " + SecureStorageAPI.getString(context, "greeting"));
        } finally {
            service.stop();
        }
    }
}
