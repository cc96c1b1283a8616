/*
 * Stand-in for the Estimote SDK's Utils (com.estimote.sdk), which no registry serves. Written for
 * this project from its caller, BeaconMonitoringService; only the members it uses.
 */
package com.estimote.sdk;

/**
 * Distance helpers.
 */
public class Utils {

    public enum Proximity {
        UNKNOWN,
        IMMEDIATE,
        NEAR,
        FAR
    }

    /**
     * The beacon's proximity from its estimated distance d = 10 ^ ((measuredPower - rssi) / 20)
     * metres: under 0.5 m IMMEDIATE, under 3 m NEAR, otherwise FAR. A beacon without a signal
     * (rssi 0) is UNKNOWN.
     */
    public static Proximity computeProximity(Beacon beacon) {
        if (beacon.rssi == 0) {
            return Proximity.UNKNOWN;
        }
        double distance = Math.pow(10.0, (beacon.measuredPower - beacon.rssi) / 20.0);
        if (distance < 0.5) {
            return Proximity.IMMEDIATE;
        }
        if (distance < 3.0) {
            return Proximity.NEAR;
        }
        return Proximity.FAR;
    }
}
