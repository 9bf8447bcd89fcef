/*
 * Checks where UserAttributesBuilder gets deviceId. With no deviceId in the bundle it is expected
 * to use AppUtils' persisted GUID, the same on every build whatever other keys the bundle holds. A
 * deviceId in the bundle is expected to be used as given.
 */
package com.pelvaro.sdk.featureflag.implementation;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.apputils.api.AppUtils;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserAttributesTest {

    @Test
    public void bundleWithoutDeviceIdGetsTheAppGuidCreatedOnce() {
        final Context context = RuntimeEnvironment.getApplication();
        final Bundle withCustomer = new Bundle();
        withCustomer.putString("customerId", "customer-1");

        final String first = new UserAttributes.UserAttributesBuilder(context, new Bundle()).build().deviceId;
        final String second = new UserAttributes.UserAttributesBuilder(context, withCustomer).build().deviceId;

        // UUID.fromString throws on text that is not a UUID, and its toString gives the canonical
        // lower-case form, so equality holds only for a canonical GUID such as randomUUID
        // produces.
        assertEquals(UUID.fromString(first).toString(), first);
        assertEquals(first, second);
        assertEquals(first, AppUtils.getOrCreateDeviceGuid(context));

        final Bundle withDevice = new Bundle();
        withDevice.putString("deviceId", "device-7");
        assertEquals("device-7", new UserAttributes.UserAttributesBuilder(context, withDevice).build().deviceId);
    }
}
