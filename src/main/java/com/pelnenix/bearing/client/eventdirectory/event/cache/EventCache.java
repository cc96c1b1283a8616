/*
 * Tracks events queued for download by keeping one JSON object that maps each event oid to its
 * event JSON, saved in app settings under "cachedDownloadInfo" through the base class, alongside
 * an in-memory queue of the same event objects. Creating the singleton restores the map from
 * storage and refills the queue with only the entries flagged "queued". Adding an event puts it on
 * the queue, stamps its flag, stores it by oid and saves the whole map. Polling takes the queue
 * head and removes its oid from both the map and the queue, while the counts read the persisted
 * map rather than the queue.
 */
package com.pelnenix.bearing.client.eventdirectory.event.cache;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class EventCache extends ADataModelCache<JSONObject> {
    public final static String TAG = EventCache.class.getSimpleName();
    private final static boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    private static EventCache _instance;

    /**
     * Singleton access to cached download info
     */
    public static EventCache getInstance() {
        // The first call builds the instance, and its constructor reads settings storage, so this
        // call pays the restore cost once.
        if (_instance == null) {
            _instance = new EventCache();
        }

        return _instance;
    }

    private final Queue<JSONObject> downloadQueue = new ConcurrentLinkedQueue<JSONObject>();

    private EventCache() {
        super();
        // The queue field is already initialised before this body runs; getCache() inside the
        // restore loads the stored map. Entries flagged "pausedDownload" or "failed" stay in the
        // map but are not queued again.
        downloadQueue.addAll(restoreCachedDownloadQueue());
    }

    /**
     * Cache download info in permanent storage (preferences),
     * leveraging CC's PreferenceManager (SettingsHelper)
     */
    @Override
    protected DBContext.DBContextType getDBContext() {
        return DBContext.DBContextType.APP;
    }

    @Override
    protected String getCacheKey() {
        return "cachedDownloadInfo";
    }

    @Override
    protected JSONObject newCache() {
        return new JSONObject();
    }

    /**
     * Restore download queue from permanent storage
     */
    private Queue<JSONObject> restoreCachedDownloadQueue() {
        Queue<JSONObject> activeQueue = new ConcurrentLinkedQueue<JSONObject>();
        // Reading "flag" through isQueued means each queued entry is looked up in the map a second
        // time by its key.
        for (Iterator iter = getCache().keys(); iter.hasNext(); ) {
            String oid = (String) iter.next();
            if (isQueued(oid)) {
                JSONObject anEvent = getCache().optJSONObject(oid);
                if (anEvent != null) {
                    activeQueue.add(anEvent);
                }
            }
        }
        return activeQueue;
    }

    public int getCount() {
        if (DEBUG) {
            CCLogger.log(TAG, "getCount", String.format("download queue event oids = %s, ", Lists.newArrayList(getCache().keys())));
            for (Iterator<String> iter = getCache().keys(); iter != null && iter.hasNext(); ) {
                String eventOid = iter.next();
                CCLogger.log(TAG, "getCount", String.format("iterator.next() - eventOid = %s, status = %s", eventOid, isCachedForDownload(eventOid)?"cached":isQueued(eventOid)?"queued":isFailed(eventOid)?"failed":isNonLocal(eventOid)?"non-local":"unknown"));
            }
        }
        // Counts every map entry whatever its flag (queued, paused, failed or none), not the size
        // of the in-memory queue.
        return getCache().length();
    }

    public int getPausedDownloadsCount() {
        int count = 0;
        for (Iterator<String> iter = getCache().keys(); iter != null && iter.hasNext(); ) {
            String eventOid = iter.next();
            if (isPaused(eventOid)) {
                ++count;
            }
        }
        return count;
    }

    public int getActiveDownloadsCount() {
        // Example: 5 map entries with 2 flagged "pausedDownload" give 3; failed entries still
        // count as active here.
        return getCount() - getPausedDownloadsCount();
    }

    public JSONObject addEventToCache(JSONObject event, String flag) {
        // The same object is queued and then stamped below, so the queued copy also carries the
        // flag.
        downloadQueue.offer(event);

        // add the flag to event JSONObject
        try {
            event.put("flag", flag);
        } catch (JSONException e) {
            // nop
        }

        // cache into permanent storage
        String oid = event.optString("oid");
        try {
            // An event with the same oid replaces the earlier map entry, but both objects stay in
            // the queue.
            getCache().put(oid, event);
        } catch (JSONException e) {
            // nop
        }
        save();

        return event;
    }

    public void removeEventFromCache(String oid) {
        if (oid != null) {
            // The map entry is dropped and saved before the queue scan, and only the first queued
            // object with a matching oid is removed.
            getCache().remove(oid);
            save();
        } else {
            return;
        }

        JSONObject match = null;
        for (JSONObject object : downloadQueue) {
            if (oid.equals(object.optString("oid"))) {
                match = object;
                break;
            }
        }
        if (match != null) {
            downloadQueue.remove(match);
        }
    }

    public JSONObject getCachedEvent(String eventOid) {
        return getCache().optJSONObject(eventOid);
    }

    private JSONObject removeEventFromCache(JSONObject event) {
        String oid = event.optString("oid");
        removeEventFromCache(oid);
        return event;
    }

    public boolean isCachedForDownload(String oid) {
        return getCache().has(oid);
    }

    public boolean isQueued(String oid) {
        JSONObject event = getCachedEvent(oid);
        return event != null && "queued".equals(event.optString("flag"));
    }

    public boolean isPaused(String oid) {
        JSONObject event = getCachedEvent(oid);
        return event != null && "pausedDownload".equals(event.optString("flag"));
    }

    public boolean isFailed(String oid) {
        JSONObject event = getCachedEvent(oid);
        return event != null && "failed".equals(event.optString("flag"));
    }

    public boolean isNonLocal(String oid) {
        JSONObject event = getCachedEvent(oid);
        return event != null && event.optBoolean("is_downloaded");
    }

    public boolean isEmpty() {
        return downloadQueue.isEmpty();
    }

    public JSONObject poll() {
        if (downloadQueue.isEmpty()) {
            return null;
        }

        // Removing by the polled event's oid also deletes its map entry and any other queued
        // object that has the same oid.
        JSONObject event = downloadQueue.poll();
        removeEventFromCache(event);
        return event;
    }

    public void addAll(Collection<JSONObject> events) {
        // add events to permanent cache
        for (JSONObject event : events) {
            // Each event keeps the flag it already carries, and the map is saved once per event.
            addEventToCache(event, event.optString("flag"));
        }
    }
}
