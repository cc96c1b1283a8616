package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.google.common.base.Predicate;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Accepts the server objects of the user aggregate that are worth saving: those whose oid was in
 * the response and that are either missing locally or newer on the server than the local row
 * (by updated_at; a missing date on either side counts as newer). The local rows are read once,
 * when the predicate is built.
 */
public class LastUpdatePredicate implements Predicate<SyncObject> {

    private static final String TAG = LastUpdatePredicate.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    /**
     * Oids per query, well below SQLite's limit of 999 bound arguments.
     */
    private static final int MAX_OIDS_PER_QUERY = 500;

    private final Set<String> oids;
    private final Map<String, Date> localUpdatedAt = new HashMap<String, Date>();

    public LastUpdatePredicate(Class<? extends SyncObject> clazz, List<String> oids) {
        this.oids = new HashSet<String>(oids);

        String[] allOids = this.oids.toArray(new String[this.oids.size()]);
        for (int start = 0; start < allOids.length; start += MAX_OIDS_PER_QUERY) {
            String[] chunk = Arrays.copyOfRange(allOids, start, Math.min(start + MAX_OIDS_PER_QUERY, allOids.length));
            StringBuilder selection = new StringBuilder("oid IN (");
            for (int i = 0; i < chunk.length; i++) {
                selection.append(i == 0 ? "?" : ",?");
            }
            selection.append(")");

            List<? extends SyncObject> localObjects = SyncObject.findByCriteria(clazz, selection.toString(), chunk);
            if (localObjects != null) {
                for (SyncObject localObject : localObjects) {
                    localUpdatedAt.put(localObject.getOid(), localObject.getUpdatedAt());
                }
            }
        }

        if (DEBUG) {
            CCLogger.log(TAG, "LastUpdatePredicate", String.format("%s: %s oids, %s stored locally", clazz.getSimpleName(), this.oids.size(), localUpdatedAt.size()));
        }
    }

    @Override
    public boolean apply(SyncObject serverObject) {
        if (serverObject == null || !oids.contains(serverObject.getOid())) {
            return false;
        }
        if (!localUpdatedAt.containsKey(serverObject.getOid())) {
            return true;
        }
        Date local = localUpdatedAt.get(serverObject.getOid());
        Date remote = serverObject.getUpdatedAt();
        return local == null || remote == null || remote.after(local);
    }
}
