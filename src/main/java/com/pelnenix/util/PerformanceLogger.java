package com.pelnenix.util;

import android.os.Debug;

/**
 * Method tracing around a named piece of work, over android.os.Debug. The trace is written to
 * "<name>.trace" in the app's external files directory (see Debug.startMethodTracing).
 */
public abstract class PerformanceLogger {

    private static final String TAG = PerformanceLogger.class.getSimpleName();

    public static void startMethodTracing(String name) {
        CCLogger.log(TAG, "startMethodTracing", name);
        Debug.startMethodTracing(name);
    }

    /**
     * Stops the running trace; harmless when none is running.
     */
    public static void stopMethodTracing(String name) {
        Debug.stopMethodTracing();
        CCLogger.log(TAG, "stopMethodTracing", name);
    }
}
