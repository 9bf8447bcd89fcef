/*
 * Performs one authenticated GET for feature flags and hands the response body to a subclass for
 * parsing. Subclasses supply the URL, the Authorization header and the parser, and fetchFeatures
 * calls them in that order. Each outcome is reported to analytics when an analytics instance
 * exists. Non-200 answers and I/O errors both surface as FetchException, while a parser may return
 * null to signal a body it could not read.
 */
package com.pelvaro.sdk.featureflag.implementation;

import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public abstract class BaseHttpClient {

    private static final Logger logger = Logger.getLogger("BaseHttpClient");

    protected abstract Map parseFeatures(String data);
    protected abstract String getUrl();
    protected abstract String getAuthorization();

    /**
     * The result is whatever parseFeatures returns, possibly null; the finally block disconnects
     * the connection on every exit, including when an exception leaves the method.
     */
    public Map fetchFeatures() throws FetchException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(getUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Authorization", getAuthorization());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("GET");
            connection.setReadTimeout(10000);
            int rspCode = connection.getResponseCode();

            GoogleAnalyticsAPI ga = GoogleAnalyticsAPI.getNullableInstance();
            // Any code other than exactly 200 counts as failure, so a 204, for example, is thrown
            // as FetchException carrying the error-stream text as its message.
            if (rspCode != HttpURLConnection.HTTP_OK) {
                if (ga != null) {
                    ga.saveEventHit("FeatureFlags", "FetchFeatures", rspCode, "Failure");
                }

                String errMsg = readStream(connection.getErrorStream());
                logger.error("Failed to fetch feature flags: " + errMsg);
                throw new FetchException(errMsg);
            } else {
                if (ga != null) {
                    ga.saveEventHit("FeatureFlags", "FetchFeatures", rspCode, "Success");
                }
            }

            return parseFeatures(readStream(connection.getInputStream()));
        } catch (IOException e) {
            // The FetchException thrown above is not an IOException and passes through unchanged;
            // only network and stream errors are wrapped here.
            throw new FetchException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Lines are joined without separators; a read failure is logged and whatever was read so far
     * is returned. A null stream, as for an answer without a body, reads as an empty string.
     */
    static String readStream(InputStream stream) {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            logger.error("Failed to get feature flags.", e);
        }
        logger.error(builder.toString());
        return builder.toString();
    }
}
