/*
 * Tests flag refreshes against a local TogglesService loaded with three toggles, giving each test
 * a fresh service in setUp and stopping it in tearDown. The refresh helper sends fixed userId,
 * managedBy and provisioningState, so only customerId varies between calls. The tests expect a
 * good refresh to replace the stored flags, a failed or toggle-less answer to keep the earlier map
 * and expiry, and FeaturesV2Features and LDFeatures to be saved apart from each other.
 */
package com.pelvaro.sdk.featureflag.api;

import static com.pelvaro.sdk.featureflag.model.FeatureFlagConstants.ANDROID_MAMSDK_MITM_NATIVE_HTTP;
import static com.pelvaro.sdk.featureflag.model.FeatureFlagConstants.ENABLE_CERTIFICATE_REVOKE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;
import com.pelvaro.sdk.featureflag.model.FeaturesV2Features;
import com.pelvaro.sdk.featureflag.model.LDFeatures;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.security.Security;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStore;
import standin.TogglesService;

@RunWith(RobolectricTestRunner.class)
public class FeatureFlagAPITest {
    /**
     * With this value a refresh is expected to succeed; the failure test restarts the service with
     * another value and expects refresh to return false.
     */
    private static final String AUTHORIZATION = "<CLIENT_NAME>:<CLIENT_SECRET>";

    private final Properties toggles = new Properties();
    private Context context;
    private TogglesService service;

    @Before
    public void setUp() throws IOException {
        // Runs before every test; Security.addProvider adds nothing and returns -1 when a provider
        // of that name is already installed.
        Security.addProvider(new AndroidKeyStore());
        context = RuntimeEnvironment.getApplication();
        toggles.setProperty(ANDROID_MAMSDK_MITM_NATIVE_HTTP, "true");
        // Expected to enable the flag only for customer-1: the first test sees ENABLED for
        // customer-1 and DISABLED after refreshing as customer-2.
        toggles.setProperty(ENABLE_CERTIFICATE_REVOKE, "CustomerId=customer-1");
        // A toggle reported as false is expected to come back DISABLED, unlike a name never
        // reported, which is NOT_DEFINED.
        toggles.setProperty("reported.off", "false");
        startService(AUTHORIZATION);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private void startService(String authorization) throws IOException {
        service = new TogglesService(toggles, authorization);
        // System properties are global, so each restart replaces the host of the service before
        // it.
        System.setProperty("featureflag.scheme", "http");
        System.setProperty("featureflag.host", service.getAuthority());
    }

    private boolean refresh(String customerId) {
        final Bundle bundle = new Bundle();
        bundle.putString("customerId", customerId);
        bundle.putString("userId", "user-1");
        return FeatureFlagAPI.refreshFeatureFlags(context, bundle, "admin", "provisioned");
    }

    @Test
    public void refreshStoresTheFlagsTheServiceComputedForTheUser() {
        assertTrue(refresh("customer-1"));

        assertEquals(FeatureFlagStatus.ENABLED, FeatureFlagAPI.getFeatureFlag(context, ANDROID_MAMSDK_MITM_NATIVE_HTTP));
        assertEquals(FeatureFlagStatus.ENABLED, FeatureFlagAPI.getFeatureFlag(context, ENABLE_CERTIFICATE_REVOKE));
        assertEquals(FeatureFlagStatus.DISABLED, FeatureFlagAPI.getFeatureFlag(context, "reported.off"));
        assertEquals(FeatureFlagStatus.NOT_DEFINED, FeatureFlagAPI.getFeatureFlag(context, "never.reported"));
        // The map is expected to hold exactly the three toggles set in setUp.
        assertEquals(3, FeatureFlagAPI.getFeatureFlags(context).size());
        assertFalse(FeatureFlagAPI.isExpired(context));

        assertTrue(refresh("customer-2"));
        assertEquals(FeatureFlagStatus.DISABLED, FeatureFlagAPI.getFeatureFlag(context, ENABLE_CERTIFICATE_REVOKE));
    }

    @Test
    public void failedRefreshKeepsThePreviousFlags() throws IOException {
        assertTrue(refresh("customer-1"));
        final Map<String, FeatureFlagStatus> before = FeatureFlagAPI.getFeatureFlags(context);

        // The service is restarted with another authorization, so the next refresh is expected to
        // fail and leave the map as it was.
        service.stop();
        startService("another:client");
        assertFalse(refresh("customer-2"));
        assertEquals(before, FeatureFlagAPI.getFeatureFlags(context));

        // With no service listening at all, the refresh is expected to fail as well, and the
        // earlier good refresh still counts as not expired.
        service.stop();
        assertFalse(refresh("customer-2"));
        assertEquals(before, FeatureFlagAPI.getFeatureFlags(context));
        assertFalse(FeatureFlagAPI.isExpired(context));
    }

    @Test
    public void refreshWithoutTogglesInTheAnswerKeepsThePreviousFlags() throws IOException {
        assertTrue(refresh("customer-1"));
        final Map<String, FeatureFlagStatus> before = FeatureFlagAPI.getFeatureFlags(context);

        // Two answers that carry no toggles, a 200 with an HTML body and a 204 with no body; each
        // must make refresh return false.
        for (int status : new int[]{HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_NO_CONTENT}) {
            // Port 0 lets the system pick a free port, which is read back from the server's
            // address below.
            final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                final byte[] body = (status == HttpURLConnection.HTTP_OK) ? "<html>Maintenance</html>".getBytes() : new byte[0];
                // A length of -1 tells HttpServer to send no body, while 0 would mean chunked, so
                // the empty 204 body uses -1.
                exchange.sendResponseHeaders(status, (body.length == 0) ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            System.setProperty("featureflag.host", "127.0.0.1:" + server.getAddress().getPort());
            try {
                assertFalse(refresh("customer-2"));
            } finally {
                server.stop(0);
            }
            assertEquals(before, FeatureFlagAPI.getFeatureFlags(context));
        }
    }

    @Test
    public void storedFlagsLoadAsTheRefreshSavedThem() {
        final long start = System.currentTimeMillis();
        assertTrue(refresh("customer-1"));

        final FeaturesV2Features loaded = FeaturesV2Features.load(context);
        assertEquals(FeatureFlagAPI.getFeatureFlags(context), loaded.getFFStatusMap());
        // The expiry is expected one day after the refresh: taking a day off must land between
        // start and now, e.g. a refresh at T ms gives T + 86,400,000.
        final long expiry = loaded.getExpiryTime() - TimeUnit.DAYS.toMillis(1);
        assertTrue(expiry >= start && expiry <= System.currentTimeMillis());
    }

    @Test
    public void ldFeaturesAreKeptApartFromFeaturesV2Features() {
        // The same flag name is saved with opposite values and different expiry times; if both
        // classes used one storage place, the later LDFeatures save would show in the
        // FeaturesV2Features load.
        assertTrue(new FeaturesV2Features(1000L, Map.of("shared.flag", true)).save(context));
        assertTrue(new LDFeatures(2000L, Map.of("shared.flag", false)).save(context));

        final LDFeatures ld = LDFeatures.load(context);
        assertEquals(2000L, ld.getExpiryTime());
        assertEquals(FeatureFlagStatus.DISABLED, ld.getFeatureFlag("shared.flag"));
        final FeaturesV2Features v2 = FeaturesV2Features.load(context);
        assertEquals(1000L, v2.getExpiryTime());
        assertEquals(FeatureFlagStatus.ENABLED, v2.getFeatureFlag("shared.flag"));
    }
}
