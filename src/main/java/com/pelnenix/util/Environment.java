package com.pelnenix.util;

/**
 * The server environment an app build talks to (the cc_environment string). Not
 * android.os.Environment.
 */
public enum Environment {
    DEVELOPMENT,
    STAGING,
    PRODUCTION;

    /**
     * The constant with exactly this name, or null when there is none.
     */
    public static Environment fromString(String name) {
        for (Environment environment : values()) {
            if (environment.name().equals(name)) {
                return environment;
            }
        }
        return null;
    }
}
