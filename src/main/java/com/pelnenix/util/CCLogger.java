/*
 * Every public overload hands its work to one android.util.Log level: debug, verbose, warn or
 * error. The three-argument forms build their text through format, and the Class-based forms pick
 * their tag through tagFor, so the two private helpers set the layout of each line. Callers choose
 * the tag, except for the one-argument forms and a null Class.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * Static logging over android.util.Log. Messages may be null. A method name, when given, is put
 * in front of the message as "method: message". The one-argument forms log under the tag
 * "CCLogger".
 */
public abstract class CCLogger {

    private static final String TAG = "CCLogger";

    /**
     * A null method leaves just the message, with null shown as "null"; concatenation does the
     * same for a null message, so ("sync", null) gives "sync: null".
     */
    private static String format(String method, String msg) {
        return method == null ? String.valueOf(msg) : method + ": " + msg;
    }

    /**
     * A null class falls back to the shared tag instead of throwing; a nested class logs under its
     * simple name only.
     */
    private static String tagFor(Class<?> clazz) {
        return clazz == null ? TAG : clazz.getSimpleName();
    }

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, String method, String msg) {
        Log.d(tag, format(method, msg));
    }

    public static void verbose(String tag, String method, String msg) {
        Log.v(tag, format(method, msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String method, String msg) {
        Log.w(tag, format(method, msg));
    }

    public static void warn(Class<?> clazz, String method, String msg) {
        Log.w(tagFor(clazz), format(method, msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String method, String msg) {
        Log.e(tag, format(method, msg));
    }

    public static void error(Class<?> clazz, String method, String msg) {
        Log.e(tagFor(clazz), format(method, msg));
    }

    public static void error(String tag, String method, String msg, Throwable t) {
        // Passing the throwable makes Log add its stack trace after the formatted message.
        Log.e(tag, format(method, msg), t);
    }

    /**
     * Logs the throwable with its stack trace.
     */
    public static void trace(Throwable t) {
        // The message line is the throwable's toString, its class and message, and the stack trace
        // follows.
        Log.e(TAG, String.valueOf(t), t);
    }
}
