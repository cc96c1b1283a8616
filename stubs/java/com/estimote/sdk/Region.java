/*
 * Stand-in for the Estimote SDK's Region (com.estimote.sdk), which no registry serves. Written for
 * this project from its caller, BeaconMonitoringService; only the members it uses. See
 * BeaconManager for where the beacons come from.
 */
package com.estimote.sdk;

/**
 * A set of beacons to monitor or range: a proximity UUID and, optionally, a major and a minor
 * number (null matches any).
 */
public class Region {

    private final String identifier;
    private final String proximityUUID;
    private final Integer major;
    private final Integer minor;

    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    /** True when the beacon belongs to this region (UUIDs compare without case). */
    boolean contains(Beacon beacon) {
        return (proximityUUID == null || proximityUUID.equalsIgnoreCase(beacon.proximityUUID))
                && (major == null || major == beacon.major)
                && (minor == null || minor == beacon.minor);
    }

    @Override
    public String toString() {
        return "Region{identifier=" + identifier + ", proximityUUID=" + proximityUUID
                + ", major=" + major + ", minor=" + minor + "}";
    }
}
