/*
 * Stand-in for the Estimote SDK's Beacon (com.estimote.sdk), which no registry serves. Written for
 * this project from its caller, BeaconMonitoringService. Beacons are made by BeaconManager from the
 * "bearing.beacons" setting.
 */
package com.estimote.sdk;

/**
 * One beacon seen in a scan: its identity, its calibrated power at 1 m and the signal strength it
 * was received with (both in dBm).
 */
public class Beacon {

    final String proximityUUID;
    final int major;
    final int minor;
    final int measuredPower;
    final int rssi;

    Beacon(String proximityUUID, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "Beacon{proximityUUID=" + proximityUUID + ", major=" + major + ", minor=" + minor
                + ", measuredPower=" + measuredPower + ", rssi=" + rssi + "}";
    }
}
