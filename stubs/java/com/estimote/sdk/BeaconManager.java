/*
 * Stand-in for the Estimote SDK's BeaconManager (com.estimote.sdk), which no registry serves.
 * Written for this project from its caller, BeaconMonitoringService; only the members it uses.
 *
 * There is no radio: the beacons "in range" are read from the Java system property
 * bearing.beacons at every scan, a list of uuid:major:minor[:rssi] entries separated by commas,
 * e.g. -Dbearing.beacons=B9407F30-F5F8-466E-AFF9-25556B57FE6D:100:1:-50. Without an rssi a beacon
 * is heard at its calibrated 1 m power (-59 dBm), i.e. NEAR. Monitoring scans every scan period
 * plus wait time (5 s + 25 s, or as set by setBackgroundScanPeriod) and calls onEnteredRegion /
 * onExitedRegion when a region's beacons appear / disappear; ranging reports the region's beacons
 * every second while the region is ranged. Callbacks run on the main thread.
 */
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeaconManager {

    private static final String TAG = "BeaconManager";

    /** Name of the system property listing the beacons in range. */
    public static final String BEACONS_PROPERTY = "bearing.beacons";

    private static final int DEFAULT_MEASURED_POWER = -59;
    private static final long RANGING_PERIOD_MILLIS = 1000;

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ErrorListener {
        void onError(Integer errorCode);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private MonitoringListener monitoringListener;
    private RangingListener rangingListener;
    private ErrorListener errorListener;
    private long scanPeriodMillis = 5000;
    private long waitTimeMillis = 25000;
    /** Monitored regions, each with whether its beacons were in range at the last scan. */
    private final Map<Region, Boolean> monitored = new LinkedHashMap<Region, Boolean>();
    private final Set<Region> ranged = new LinkedHashSet<Region>();

    private final Runnable monitoringScan = new Runnable() {
        @Override
        public void run() {
            List<Beacon> inRange = beaconsInRange();
            for (Region region : new ArrayList<Region>(monitored.keySet())) {
                List<Beacon> beacons = beaconsOf(region, inRange);
                boolean wasInside = Boolean.TRUE.equals(monitored.get(region));
                if (!beacons.isEmpty() && !wasInside) {
                    monitored.put(region, true);
                    if (monitoringListener != null) {
                        monitoringListener.onEnteredRegion(region, beacons);
                    }
                } else if (beacons.isEmpty() && wasInside) {
                    monitored.put(region, false);
                    if (monitoringListener != null) {
                        monitoringListener.onExitedRegion(region);
                    }
                }
            }
            if (!monitored.isEmpty()) {
                handler.postDelayed(this, scanPeriodMillis + waitTimeMillis);
            }
        }
    };

    private final Runnable rangingScan = new Runnable() {
        @Override
        public void run() {
            List<Beacon> inRange = beaconsInRange();
            for (Region region : new ArrayList<Region>(ranged)) {
                if (rangingListener != null && ranged.contains(region)) {
                    rangingListener.onBeaconsDiscovered(region, beaconsOf(region, inRange));
                }
            }
            if (!ranged.isEmpty()) {
                handler.postDelayed(this, RANGING_PERIOD_MILLIS);
            }
        }
    };

    public BeaconManager(Context context) {
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    public void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Connects at once; the callback runs on the main thread.
     */
    public void connect(final ServiceReadyCallback callback) {
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceReady();
            }
        });
    }

    /**
     * Stops all monitoring and ranging.
     */
    public void disconnect() {
        connected = false;
        monitored.clear();
        ranged.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
        this.scanPeriodMillis = scanPeriodMillis;
        this.waitTimeMillis = waitTimeMillis;
    }

    /**
     * Starts monitoring the region; its first scan runs right away (on the main thread).
     *
     * @throws RemoteException when not connected
     */
    public void startMonitoring(Region region) throws RemoteException {
        checkConnected();
        monitored.put(region, false);
        handler.removeCallbacks(monitoringScan);
        handler.post(monitoringScan);
    }

    public void stopMonitoring(Region region) throws RemoteException {
        checkConnected();
        monitored.remove(region);
    }

    /**
     * @throws RemoteException when not connected
     */
    public void startRanging(Region region) throws RemoteException {
        checkConnected();
        ranged.add(region);
        handler.removeCallbacks(rangingScan);
        handler.post(rangingScan);
    }

    public void stopRanging(Region region) throws RemoteException {
        checkConnected();
        ranged.remove(region);
    }

    private void checkConnected() throws RemoteException {
        if (!connected) {
            throw new RemoteException("BeaconManager is not connected");
        }
    }

    private static List<Beacon> beaconsOf(Region region, List<Beacon> inRange) {
        List<Beacon> result = new ArrayList<Beacon>();
        for (Beacon beacon : inRange) {
            if (region.contains(beacon)) {
                result.add(beacon);
            }
        }
        return result;
    }

    /**
     * The beacons the setting lists now. A malformed entry is skipped and reported to the error
     * listener (code 0).
     */
    private List<Beacon> beaconsInRange() {
        List<Beacon> beacons = new ArrayList<Beacon>();
        String setting = System.getProperty(BEACONS_PROPERTY, "").trim();
        if (setting.length() == 0) {
            return beacons;
        }
        for (String entry : setting.split("\\s*,\\s*")) {
            String[] parts = entry.split(":");
            try {
                if (parts.length < 3 || parts.length > 4) {
                    throw new NumberFormatException("expected uuid:major:minor[:rssi]");
                }
                int rssi = parts.length == 4 ? Integer.parseInt(parts[3]) : DEFAULT_MEASURED_POWER;
                beacons.add(new Beacon(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                        DEFAULT_MEASURED_POWER, rssi));
            } catch (NumberFormatException e) {
                Log.w(TAG, "ignoring beacon entry '" + entry + "': " + e.getMessage());
                if (errorListener != null) {
                    errorListener.onError(0);
                }
            }
        }
        return beacons;
    }
}
