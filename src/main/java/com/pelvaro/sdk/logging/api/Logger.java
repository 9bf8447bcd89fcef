/*
 * Sends log lines through android.util.Log under one tag per instance: enter and exit write at
 * verbose level with the method name after a prefix, while debug1, warning and error map to debug,
 * warn and error levels. getLogger builds a new instance on every call.
 */
package com.pelvaro.sdk.logging.api;

import android.util.Log;

/**
 * Tagged logger for the SDK's classes; every call writes through android.util.Log under the tag.
 */
public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public void enter(String method) {
        Log.v(tag, "enter " + method);
    }

    public void exit(String method) {
        Log.v(tag, "exit " + method);
    }

    public void debug1(String message) {
        Log.d(tag, message);
    }

    public void warning(String message) {
        Log.w(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }

    public void error(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
