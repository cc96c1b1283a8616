package com.pelnenix.bearing.client.navigator;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Knows which content of the open event is locked (needs login, registration or an invitation):
 * the launch items of the event database, by their URL. It is started with the extra "event" (the
 * active event), which loads the launch items in the background, and bound by the event guide,
 * which asks isLocked(url) through the LockedContentVerifier interface.
 */
public class LockedContentService extends Service {
    private static final String TAG = LockedContentService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    /**
     * Answers whether the content behind a URL is locked.
     */
    public interface LockedContentVerifier {
        boolean isLocked(String contentGuid) throws InitializationError;
    }

    /**
     * Thrown while the locked content is not known yet (not bound or not loaded).
     */
    public static class InitializationError extends Exception {
        public InitializationError() {
            super("locked content is not loaded");
        }
    }

    public class LockedContentBinder extends Binder {
        public LockedContentService getService() {
            return LockedContentService.this;
        }
    }

    private final IBinder binder = new LockedContentBinder();

    /**
     * Launch item URL to locked flag; null until loaded.
     */
    private volatile Map<String, Boolean> lockedByUrl;
    private String eventOid;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Event event = intent != null ? (Event) intent.getParcelableExtra("event") : null;
        String oid = event != null ? event.getOid() : null;
        if (oid != null && !oid.equals(eventOid)) {
            eventOid = oid;
            lockedByUrl = null;
            load();
        }
        return START_NOT_STICKY;
    }

    private void load() {
        final String loadingOid = eventOid;
        new AsyncTask<Void, Void, Map<String, Boolean>>() {
            @Override
            protected Map<String, Boolean> doInBackground(Void... params) {
                Map<String, Boolean> result = new HashMap<String, Boolean>();
                List<LaunchItem> items = SyncObject.findByCriteria(LaunchItem.class, null);
                if (items != null) {
                    for (LaunchItem item : items) {
                        if (item.getUrl() != null && !result.containsKey(item.getUrl())) {
                            result.put(item.getUrl(), item.isLocked());
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Map<String, Boolean> result) {
                // A later start for another event replaced the request.
                if (loadingOid.equals(eventOid)) {
                    lockedByUrl = result;
                    if (DEBUG) CCLogger.log(TAG, "load", String.format("event = %s, launch items = %s", loadingOid, result.size()));
                }
            }
        }.execute();
    }

    /**
     * Whether the launch item with this URL is locked; false for a URL that is no launch item.
     *
     * @throws InitializationError while the launch items are still loading
     */
    public boolean isLocked(String contentGuid) throws InitializationError {
        Map<String, Boolean> locked = lockedByUrl;
        if (locked == null) {
            throw new InitializationError();
        }
        Boolean isLocked = locked.get(contentGuid);
        return isLocked != null && isLocked;
    }
}
