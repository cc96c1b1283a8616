package com.zenlavo.pollingsdk.utils;

import android.util.Log;

/**
 * Logging for the survey SDK. Callers check V or E before building a message.
 */
public final class Logger {

    /** Verbose logging; off in normal builds. */
    public static final boolean V = false;

    /** Error logging. */
    public static final boolean E = true;

    private Logger() {
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
