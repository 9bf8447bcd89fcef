/*
 * Concrete user description for the flag request. It turns the fields resolved by BaseUser,
 * together with locale, build and app details, into a key-value map of request attributes.
 */
package com.pelvaro.sdk.featureflag.implementation;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.ArrayMap;

import java.util.Locale;
import java.util.Map;

public class UserAttributes extends BaseUser {

    /**
     * Returns its own type from self(), but the inherited setters are still declared as
     * UserBuilder, so callers cast the built object.
     */
    public static class UserAttributesBuilder extends UserBuilder {
        public UserAttributesBuilder(Context context, Bundle bundle) {
            super(context, bundle);
        }

        @Override
        protected UserAttributesBuilder self() {
            return this;
        }

        @Override
        public UserAttributes build() {
            return new UserAttributes(this);
        }
    }

    private UserAttributes(UserAttributesBuilder builder) {
        super(builder);
    }

    /**
     * Upper-cases only the first character, so "appName" becomes "AppName"; null and empty input
     * are returned unchanged.
     */
    private String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }

        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    Map buildAttributes() {
        Map map = new ArrayMap<String, String>();
        putAttribute(map, capitalize("appName"), context.getPackageName());
        putAttribute(map, capitalize("userId"), userId);
        putAttribute(map, capitalize("customerId"), customerId);

        // Only the first locale in the configuration's preference list is reported.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        putAttribute(map, capitalize("country"), locale.getCountry());
        putAttribute(map, capitalize("language"), locale.getLanguage());
        // Stored under the key "Locale", the value is the three-letter country code, such as "USA"
        // for a US locale.
        putAttribute(map, capitalize("locale"), locale.getISO3Country());
        putAttribute(map, capitalize("languageVariant"), locale.getVariant());

        putAttribute(map, capitalize("manufacturer"), Build.MANUFACTURER);
        // Index 0 is the device's most preferred ABI.
        putAttribute(map, capitalize("cpuAbi"), Build.SUPPORTED_ABIS[0]);
        putAttribute(map, capitalize("product"), Build.PRODUCT);
        putAttribute(map, capitalize("tags"), Build.TAGS);
        putAttribute(map, capitalize("type"), Build.TYPE);
        putAttribute(map, capitalize("board"), Build.BOARD);
        putAttribute(map, capitalize("brand"), Build.BRAND);
        putAttribute(map, capitalize("model"), Build.MODEL);
        putAttribute(map, capitalize("appVersion"), getAppVersion(context));
        // Added directly rather than through putAttribute, so this value is an Integer rather than
        // a String.
        map.put(capitalize("sdk"), Build.VERSION.SDK_INT);
        putAttribute(map, capitalize("release"), Build.VERSION.RELEASE);
        putAttribute(map, capitalize("sdkVersion"), "25.9.0");

        // Either "Managed" or "Unmanaged", depending on whether the bundle held any keys.
        putAttribute(map, capitalize("managementMode"), managementMode);

        putAttribute(map, capitalize("managedBy"), managedBy);
        putAttribute(map, capitalize("provisioningState"), provisioningState);

        return map;
    }
}
