/*
 * Signals a failed flag fetch, carrying either the server's error text or the underlying
 * exception.
 */
package com.pelvaro.sdk.featureflag.implementation;

public class FetchException extends Exception {
    public FetchException(String message) {
        super(message);
    }

    public FetchException(Exception e) {
        super(e);
    }
}
