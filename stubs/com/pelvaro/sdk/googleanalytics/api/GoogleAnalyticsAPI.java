package com.pelvaro.sdk.googleanalytics.api;

import android.util.Log;

/**
 * Stand-in for the analytics service client, which is not part of this SDK: it sends nothing and
 * only logs each event hit.
 */
public class GoogleAnalyticsAPI {

    private static final GoogleAnalyticsAPI instance = new GoogleAnalyticsAPI();

    public static GoogleAnalyticsAPI getNullableInstance() {
        return instance;
    }

    public void saveEventHit(String category, String action, int value, String label) {
        Log.i("GoogleAnalyticsAPI", category + "/" + action + " " + value + " " + label);
    }
}
