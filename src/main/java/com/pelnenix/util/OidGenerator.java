package com.pelnenix.util;

import java.util.UUID;

/**
 * Makes object ids for records created on the device.
 */
public abstract class OidGenerator {

    /**
     * A new random id: 32 lower-case hex digits (a random UUID without dashes).
     */
    public static String generateOidString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
