/*
 * Holds the identity and management facts that describe one device and app to the flag service,
 * derived once at construction from a builder's Context and Bundle. Subclasses add their own build
 * step through UserBuilder, whose self() lets the shared setters return the concrete builder.
 * Subclasses then read the resolved fields when composing request attributes.
 */
package com.pelvaro.sdk.featureflag.implementation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.Map;

public abstract class BaseUser {
    private static final Logger logger = Logger.getLogger("BaseUser");

    final Context context;
    final String deviceId;
    final String customerId;
    final String userId;
    final String managementMode;
    final String managedBy;
    final String provisioningState;

    /**
     * The bundle must be non-null, since every lookup below dereferences it.
     */
    protected BaseUser(UserBuilder builder) {
        this.context = builder.context;
        this.managedBy = builder.managedBy;
        this.provisioningState = builder.provisioningState;

        Bundle bundle = builder.bundle;
        this.deviceId = resolveDeviceId(context, bundle);
        this.customerId = resolveCustomerId(bundle);
        this.userId = bundle.getString("userId");
        // Any key at all in the bundle marks the device as managed: an empty bundle gives
        // "Unmanaged", and a bundle holding only userId gives "Managed".
        this.managementMode = (bundle.size() == 0)? "Unmanaged": "Managed";
    }

    /**
     * Null values are stored as empty strings, so a value added this way is never null when later
     * converted with toString.
     */
    static void putAttribute(Map attributes, String key, String value) {
        attributes.put(key, (value == null) ? "" : value);
    }

    static String resolveCustomerId(Bundle bundle) {
        String customerIdFromBundle = bundle.getString("customerId", "");
        // A missing key and an empty value both fall back to the "Unmanaged-Sdk" marker.
        return TextUtils.isEmpty(customerIdFromBundle) ? "Unmanaged-Sdk" : customerIdFromBundle;
    }

    static String resolveDeviceId(Context context, Bundle bundle) {
        String deviceIdFromBundle = bundle.getString("deviceId", "");
        // An absent or empty deviceId in the bundle falls back to the device GUID that AppUtils
        // stores for the app.
        return TextUtils.isEmpty(deviceIdFromBundle) ?
                AppUtils.getOrCreateDeviceGuid(context) : deviceIdFromBundle;
    }

    String getAppVersion(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Failed to get app version name: " + context.getPackageName());
        }

        // Null here becomes an empty attribute value once passed through putAttribute.
        return null;
    }

    protected static abstract class UserBuilder {

        final Context context;
        final Bundle bundle;
        String managedBy;
        String provisioningState;

        public UserBuilder(Context context, Bundle bundle) {
            this.context = context;
            this.bundle = bundle;
        }

        public UserBuilder setManagedBy(String managedBy) {
            this.managedBy = managedBy;
            return self();
        }

        public UserBuilder setProvisioningState(String provisioningState) {
            this.provisioningState = provisioningState;
            return self();
        }

        public abstract BaseUser build();

        protected abstract UserBuilder self();
    }
}
