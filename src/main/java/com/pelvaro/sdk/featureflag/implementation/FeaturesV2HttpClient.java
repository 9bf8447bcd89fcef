/*
 * Fetches flags from the toggle service's frontend endpoint and turns the JSON answer into a
 * name-to-enabled map. Every user attribute is passed as a query parameter. Scheme and host can be
 * overridden through system properties.
 */
package com.pelvaro.sdk.featureflag.implementation;

import android.net.Uri;

import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturesV2HttpClient extends BaseHttpClient  {

    private static final Logger logger = Logger.getLogger("FeaturesV2HttpClient");
    private String scheme = System.getProperty("featureflag.scheme", "https");
    private String host = System.getProperty("featureflag.host", "toggles.service.example");

    private final UserAttributes userAttributes;

    public FeaturesV2HttpClient(UserAttributes userAttributes) {
        this.userAttributes = userAttributes;
    }

    @Override
    protected String getAuthorization() {
        return "<CLIENT_NAME>:<CLIENT_SECRET>";
    }

    /**
     * Expects {"toggles":[{"name":...,"enabled":...}]}, so
     * {"toggles":[{"name":"a","enabled":true}]} gives {a=true}. Any missing key or unconvertible
     * value rejects the whole body with null, and a repeated name keeps its last value.
     */
    @Override
    protected Map parseFeatures(String data) {
        Map map = new HashMap<String, Boolean>();

        GoogleAnalyticsAPI ga = GoogleAnalyticsAPI.getNullableInstance();
        try {
            JSONObject object = new JSONObject(data);
            JSONArray array = object.getJSONArray("toggles");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                map.put(item.getString("name"), item.getBoolean("enabled"));
            }
        } catch (JSONException e) {
            if (ga != null) {
                ga.saveEventHit("FeatureFlags", "ParseFeatures", 1, "Failure");
            }

            logger.error("Failed to parse fetch response: " + data);
            return null;
        }

        if (ga != null) {
            ga.saveEventHit("FeatureFlags", "ParseFeatures", 0, "Success");
        }
        return map;
    }

    @Override
    protected String getUrl() {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(scheme).
                encodedAuthority(host).
                path("api/frontend/all");

        for (Map.Entry  entry : (Set<Map.Entry>) userAttributes.buildAttributes().entrySet()) {
            uriBuilder.appendQueryParameter(
                    (String) entry.getKey(),
                    entry.getValue().toString()
            );
        }

        return uriBuilder.toString();
    }
}
