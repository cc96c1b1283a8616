package com.pelnenix.bearing.client.eventguide.sync.upsync;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.cache.ADataModelCache;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import java.util.Comparator;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Persists the upsync queue as a JSONArray under "upSyncCache" in the event database context.
 */
public class UpsyncCache extends ADataModelCache<JSONArray> {

    private static final String TAG = UpsyncCache.class.getSimpleName();

    /**
     * Static, so every instance shares one queue, and each construction offers the persisted
     * entries into it again.
     */
    private static final PriorityQueue<QueuedShareItem> _queue;

    static {
        // Ordered by updatedAt, oldest first; 10 is only the initial capacity.
        _queue = new PriorityQueue<QueuedShareItem>(10, new QueuedShareComparator());
    }

    protected UpsyncCache() {
        super();
        init();
    }

    private void init() {
        restoreQueue();
    }

    @Override
    protected DBContext.DBContextType getDBContext() {
        return DBContext.DBContextType.EVENT;
    }

    @Override
    protected String getCacheKey() {
        return "upSyncCache";
    }

    @Override
    protected JSONArray newCache() {
        return new JSONArray();
    }

    /**
     * Rewrites the whole queue on every call. Iteration order is not sorted, so the order is
     * rebuilt by the comparator when the queue is restored.
     */
    @Override
    protected void save() {
        JSONArray nest = newCache();
        for (QueuedShareItem item : _queue) {
            nest.put(item.toJSON());
        }

        setCache(nest);
        super.save();
    }

    void restoreQueue() {
        JSONArray queuedJsons = getCache();
        for (int index = 0; index < queuedJsons.length(); index++) {
            try {
                // An entry that fails to parse is skipped, and it disappears from storage at the
                // next save.
                _queue.offer(QueuedShareItem.fromJson(queuedJsons.getJSONObject(index)));
            } catch (JSONException ex) {
                CCLogger.warn(TAG, "restoreQueue: failed to restore from json");
            }
        }
    }

    public QueuedShareItem poll() {
        // The removal is persisted at once, so an item being sent is no longer stored unless the
        // caller enqueues it again.
        QueuedShareItem queueItem = _queue.poll();
        save();
        return queueItem;
    }

    public QueuedShareItem peek() {
        return _queue.peek();
    }

    public void enqueue(QueuedShareItem queueItem) {
        if (resolveQueueInsertion(queueItem)) {
            _queue.offer(queueItem);
        }
        // Saved even when nothing is inserted, because resolveQueueInsertion may have removed a
        // duplicate.
        save();
    }

    /**
     * Determines whether or not this QueuedShareItem needs to be queued to be
     * sent up to the server. And relays logic to remove a duplicate item if it
     * exists.
     *
     * @return true if the new item should be inserted
     */
    private static boolean resolveQueueInsertion(QueuedShareItem newItem) {
        // Items with a null oid are never queued, and only the first queued match for an oid is
        // considered. With a queued PUT, a new DELETE replaces it. With a queued POST, a new PUT
        // is dropped. With a queued PUT, a new POST replaces it. With a queued DELETE, a new PUT
        // is added alongside it.
        boolean doInsert = false;

        // no insertion without an "oid" field, so that duplicates can be avoided.
        if (newItem.getOid() != null) {

            QueuedShareItem findItem = null;

            for (QueuedShareItem item : _queue) {
                if (item.getOid().equals(newItem.getOid())) {
                    findItem = item;
                    break;
                }
            }

            if (findItem == null) {
                // not found, no removal logic necessary.
                doInsert = true;
            } else {

                if (newItem.getMethod().equals(findItem.getMethod())) {
                    // Same methods, remove the old duplicate one.
                    _queue.remove(findItem);
                    doInsert = true;
                } else if (newItem.getMethod().equals(QueuedShareItem.Method.DELETE)) {
                    // Delete trumps all
                    _queue.remove(findItem);
                    doInsert = true;
                } else if (findItem.getMethod().equals(QueuedShareItem.Method.POST)) {
                    // can't change order of POST-DELETE or POST-PUT
                    doInsert = false;
                } else if (newItem.getMethod().equals(QueuedShareItem.Method.POST)) {
                    // Different methods, POST trumps
                    _queue.remove(findItem);
                    doInsert = true;
                } else {
                    // keep the old item and queue the new one as well
                    doInsert = true;
                }
            }
        }

        return doInsert;
    }

    private static class QueuedShareComparator implements Comparator<QueuedShareItem> {

        @Override
        public int compare(QueuedShareItem mine, QueuedShareItem yours) {
            // Requires a non-null updatedAt on both items; equal dates have no defined order.
            return mine.getUpdatedAt().compareTo(yours.getUpdatedAt());
        }
    }
}
