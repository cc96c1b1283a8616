/*
 * Pulls the signed-in user's personal data for the selected event from the user aggregate endpoint
 * and merges it into the local event database. sync issues one Volley GET whose URL carries a
 * since date, taken from the newest updated_at among the local aggregate tables. The response
 * listener parses the aggregate, caches the badge and may prefetch the QR image, then reports done
 * to the Messenger, as the error listener also does. Each aggregate array is deserialized through
 * AggregateDeserializer, filtered against local data, and then saved, or for deleted_items applied
 * as deletions, in one transaction. changedTableClasses, filled during parsing, decides which
 * content URIs are notified afterwards.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Messenger;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.NoSSLv3Factory;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CollectionUtility;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAggregateSync implements ISyncTask{

    private static final String TAG = UserAggregateSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    /**
     * Owned by the caller and shared with it. interrupt() sets this flag and nothing here clears
     * it, so once it is set, later parses with this instance also stop at the first check.
     */
    private final AtomicBoolean                       interrupt;
    private HashMap<String, String> aggregateMap;
    /**
     * Created lazily and cleared at the start of each non-empty aggregate parse. syncEmbeddedType
     * fills it, and notifyUriForTablesChanged reads it after the commit.
     */
    private HashSet<Class> changedTableClasses = null;
    /**
     * Static, so all instances share it. It is recomputed from the database each time the sync URL
     * is built and stamped onto every saved object as its last sync time.
     */
    private static Date lastDownSync;
    /**
     * Kept on the instance, but the listeners below use the replyTo parameter they captured, not
     * this field.
     */
    private Messenger replyTo;
    
    static {
        // Use a socket factory without SSLv3 on KitKat and older
        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ) {
            HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3Factory());
        }
    }
    
    public UserAggregateSync(AtomicBoolean interrupt) {
        super();
        this.interrupt = interrupt;
    }

    /**
     * resetLastDownSyncDate always assigns a date and falls back to the epoch, so the since
     * parameter is always added. With empty local tables it is the epoch, formatted by
     * HUB_DATE_FORMATTER.
     */
    public static String getUserAggregateSyncUrl() {
        resetLastDownSyncDate();
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_USER_AGGREGATE);
        builder.appendAccessToken();
        if ( lastDownSync != null ) {
            String dateString = DateUtility.HUB_DATE_FORMATTER.format(lastDownSync);
            builder.appendQueryParameter("since", dateString);
        }
        return builder.toString();
    }
    
    /**
     * Maps plural aggregate keys to the singular wrapper key used inside each row; for example,
     * schedule_items rows look like {schedule_item: {...}}. The map is built once per instance and
     * is used to find oids and schedule item fields.
     */
    Map<String, String> getUserAggregateMapping() {
        if ( aggregateMap == null ) {
            aggregateMap = new HashMap<String, String>();
            aggregateMap.put("bookmarks", "bookmark");
            aggregateMap.put("photos", "photo");
            aggregateMap.put("checkins", "checkin");
            aggregateMap.put("ratings", "rating");
            aggregateMap.put("schedule_items", "schedule_item");
            aggregateMap.put("notes", "note");
            aggregateMap.put("deleted_items", "deleted_item");
            aggregateMap.put("schedule_item_invitees", "schedule_item_invitee");
        }
        return aggregateMap;
    }
    
    @Override
    public void sync() throws InterruptedException {
        sync(null /* replyTo */);
    }
    
    @Override
    public void sync(final Messenger replyTo) throws InterruptedException {
        // An unauthenticated user or no selected event ends the sync at once with a done message
        // and no request.
        if (!AuthenticationHelper.isAuthenticated()) {
            CCLogger.verbose(TAG, "sync", String.format("----- Sync %s finished -----", TAG));
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        } else if (Event.getSelectedEvent() == null) {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        } else {
            this.replyTo = replyTo;

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The done message is sent after these steps whether or not they succeed,
                    // including for a null response, an interrupt or a JSONException.
                    if (response != null) {
                            try {
                                // A missing aggregate key throws JSONException here, which also
                                // skips the badge and QR steps; an interrupt skips them the same
                                // way. The boolean result is not used.
                                parseUserAggregate(response);
                                parseUserBadge(response);
                                if (ApplicationSettings.isFeatureEnabled("lead_retrieval")) {
                                    // A missing badge.qrcode.url throws JSONException, which is
                                    // logged below. The image is fetched only to fill the
                                    // request cache. Passing 0, 0 asks Volley not to downscale it,
                                    // and the bitmap itself is ignored.
                                    String qrCodeUrl = response.getJSONObject("badge").getJSONObject("qrcode").getString("url");
                                    ImageRequest badgeNetRequest = new ImageRequest(qrCodeUrl, new Response.Listener<Bitmap>() {
                                        @Override
                                        public void onResponse(Bitmap bitmap) {
                                            // Cached successfully
                                        }
                                    }, 0, 0, null, null);
                                    NetworkQueue.getInstance().addToRequestQueue(badgeNetRequest);
                                }
                            } catch (InterruptedException e) {
                                CCLogger.verbose(TAG, "sync", "InterruptedException");
                            } catch (JSONException e) {
                                CCLogger.error(TAG, "sync", "JSONException", e);
                            }
                        }
                        SyncTaskHelper.sendDoneMessage(UserAggregateSync.this, replyTo);
                    }
                };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    CCLogger.warn(TAG, "----- User Aggregate Sync failed! " + error + " -----");
                    SyncTaskHelper.sendDoneMessage(UserAggregateSync.this, replyTo);
                }
            };

            // The URL, and so the since date, is built when the request is queued, reflecting the
            // database at that moment.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, UserAggregateSync.getUserAggregateSyncUrl(), null, responseListener, errorListener);
            // Caching is off, so each sync asks the server for current data.
            jsonRequest.setShouldCache(false);
            // Per Volley's DefaultRetryPolicy: an initial timeout of 5000 ms, up to 5 retries, and
            // the timeout multiplied by 1.25 on each retry.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 5, 1.25f));
            NetworkQueue.getInstance().addToRequestQueue(jsonRequest);
        }
    }
    
    @Override
    public void interrupt() {
        // Takes effect only at the next checkInterrupt, which parseUserAggregate calls after each
        // aggregate type.
        interrupt.set(true);
    }
    
    /**
     * Returns false for an empty aggregate without touching the database; otherwise it returns the
     * commit result. An InterruptedException between types leaves everything parsed so far
     * unsaved, because the commit comes last.
     */
    private boolean parseUserAggregate(JSONObject jsonResult) throws InterruptedException, JSONException {

        boolean changed = false;

        JSONObject aggregate = jsonResult.getJSONObject("aggregate");

        if ( !isEmpty(aggregate) ) {

            Iterator<String> embeddedTypeIterator = aggregate.keys();
            
            Set<SyncObject> objectsToSave = new HashSet<SyncObject>();
            
            // Stays null when the response has no deleted_items key; commitToDatabase treats null
            // as nothing to delete.
            Collection<SyncObject> objectsToDelete = null;
            
            String embeddedTypePluralized;
            JSONArray resultRows;
            
            // parse each embedded type; deleted items are kept apart from the objects to save
            resetChangedTableClasses();
            while ( embeddedTypeIterator.hasNext() ) {

                embeddedTypePluralized = embeddedTypeIterator.next();

                try {

                    resultRows = aggregate.getJSONArray(embeddedTypePluralized);

                    if ( embeddedTypePluralized.equals("deleted_items") ) {
                        // Only the last deleted_items array is kept, though a JSON object has at
                        // most one such key.
                        objectsToDelete = syncEmbeddedType(embeddedTypePluralized, resultRows);
                    } else {
                        // Objects of all non-deletion types go into one set so they are saved
                        // together in a single transaction.
                        objectsToSave.addAll(syncEmbeddedType(embeddedTypePluralized, resultRows));
                    }

                } catch (JSONException e) {
                    // A key whose value is not an array is logged and skipped; the other types
                    // still sync.
                    CCLogger.error(TAG, "parseUserAggregate", String.format("Error [jsonResult=%s]. Error for key= %s, message = %s", jsonResult, embeddedTypePluralized, e.getLocalizedMessage()), e);
                }

                checkInterrupt();
            }

            changed = commitToDatabase(objectsToSave, objectsToDelete);
        }

        return changed;
    }
    
    private void parseUserBadge(JSONObject response) {
        MyBadgeCache helper = new MyBadgeCache();
        // Stores the whole response in the badge cache under the current user's ident.
        helper.add(User.getInstance().getIdent(), response).save();
    }
    
    private void addTableChanged(Class tableClass) {
        getChangedTableClasses().add(tableClass);
    }

    /**
     * Returns true when no value is a non-empty array. An aggregate with no keys counts as empty.
     */
    private boolean isEmpty(JSONObject aggregate) {
        Iterator<String> embeddedTypeIterator = aggregate.keys();
        while (embeddedTypeIterator.hasNext()) {
            // optJSONArray yields null for non-array values, so those keys never count as content.
            // For example, {bookmarks: [], notes: [x]} is not empty because notes has one row.
            JSONArray rows = aggregate.optJSONArray(embeddedTypeIterator.next());
            if ( rows != null && rows.length() > 0 ) {
                return false;
            }
        }
        return true;
    }

    private String singularNameForPluralType(String embeddedTypePluralized) {
        return getUserAggregateMapping().get(embeddedTypePluralized);
    }
    
    /**
     * Throws as soon as the shared flag is set, so the caller's parse loop unwinds before any
     * commit.
     */
    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }
    
    /**
     * Sets lastDownSync to the newest updated_at across the listed local tables, or to the epoch
     * when no row comes back or the value cannot be parsed.
     */
    protected static void resetLastDownSyncDate() {
        
        DatabaseQueryHelper databaseQueryHelper = new DatabaseQueryHelper();
        String[] aggregateTables = {
                 "bookmarks"
                ,"schedule_items"
                ,"compass_items"
                ,"ratings"
                ,"deleted_items"
                ,"schedule_item_invitees"
        };
    
        StringBuilder builder = new StringBuilder();

        // Build the query for the various bits and separate them
        // with UNION.
        for ( int i=0; i<aggregateTables.length; i++ ) {
            String aggregateTable = aggregateTables[i];
            
            builder.append("SELECT max(updated_at) as updated_at FROM ").append(aggregateTable);
            
            if ( i+1 < aggregateTables.length) {
                builder.append(" UNION ");
            }
        }
        
        // With two tables the query reads select max(updated_at) as updated_at from (SELECT
        // max(updated_at) as updated_at FROM bookmarks UNION SELECT max(updated_at) as updated_at
        // FROM schedule_items), which gives one row holding the largest value from either table.
        String query = "select max(updated_at) as updated_at from (" + builder.toString() + ")";
        List<ContentValues> dateValues = databaseQueryHelper.resultsForQuery(query);
        
        Date lastSyncDate = null;
        if ( !dateValues.isEmpty() ) {
            String rawDate = dateValues.get(0).getAsString("updated_at");
            lastSyncDate = DateUtility.stringToDate(rawDate);
        }
        
        if (lastSyncDate == null) {
            lastSyncDate = new Date(0L);
        }
            
        if (DEBUG) {
            CCLogger.verbose(TAG, "fetchSyncEventSetting: ", lastSyncDate.toString());
        }

        lastDownSync = lastSyncDate;
    }
    
    /**
     * Returns the objects to save for one aggregate type; for deleted_items it returns the parsed
     * objects unfiltered. An empty array, or a batch in which every row already matches local
     * data, yields an empty set and marks no table as changed.
     */
    Collection<SyncObject> syncEmbeddedType(String embeddedType, JSONArray updatedRows) {

        Collection<SyncObject> result;

        if ( updatedRows.length() == 0 ) {
            
            result = Collections.emptySet();
            
        } else {
            
            // When no model class is known for the table name, the rows are parsed as CompassItem.
            Class<? extends SyncObject> clazz = EntityMetadata.modelClassForTableName(embeddedType, false /* enforce */);
            
            if ( clazz == null ) {
                clazz = CompassItem.class;
            }
    
            // parse all the objects
            Collection<SyncObject> userObjects =  syncModelType(clazz, updatedRows);
            
            if ( embeddedType.equals("deleted_items") ) {
                result = userObjects;
            } else {
                
                // Must run before the filter because, for schedule items, it also removes local
                // entries that clash with server rows.
                if ( findOrRemoveDuplicates(embeddedType, updatedRows, clazz )) {
                    result = Collections.emptySet();
                } else {
                    // compare to db
                    List<String> oids = oidsForResultSet(singularNameForPluralType(embeddedType), updatedRows);
                    LastUpdatePredicate predicate = new LastUpdatePredicate(clazz, oids);
                    // Keeps only the objects that LastUpdatePredicate accepts for these oids and
                    // this class.
                    userObjects = CollectionUtility.filter(userObjects, predicate);
                     
                    for ( SyncObject syncObject : userObjects ) {
                        
                        // Marks each kept object as updated by the server and stamps it with the
                        // since date used for this request.
                        syncObject.setUpdatedBy("S");
                        syncObject.setLastSync(lastDownSync);
                       
                        // fall back to the creation date when no updated_at was given
                        if ( syncObject.getUpdatedAt() == null ) {
                            syncObject.setUpdatedAt( syncObject.getCreatedAt() );
                        }
                    }
    
                    if ( !userObjects.isEmpty() ) {
                        // Recorded so that the matching content URIs are notified after the
                        // commit.
                        addTableChanged(clazz);
                    }
    
                    result = userObjects;
                }
            }
        }
        return result;
    }

    /**
     * Returns true only when every row counts as already matching local data; a null array gives
     * false. For schedule_items, a row counts when a local item with the same activity_oid has the
     * same oid and sameAs holds. Other types count rows whose deserialized object reports no
     * change. Rows with a null activity_oid, no local match, or a parse error are not counted.
     * Example: 3 rows with 2 counted gives 2 != 3, so the result is false and all three rows go on
     * to the oid filter.
     */
    private boolean findOrRemoveDuplicates(String embeddedType, JSONArray updatedRows, Class clazz) {
        boolean areAllSame = false;
        
        if ( updatedRows != null ) {
            int lookedAtCount = 0;
            for ( int i=0; i<updatedRows.length(); i++ ) {
                try {
                    
                    if ( embeddedType.equals("schedule_items") ) {
                        
                        String serviceKey = singularNameForPluralType(embeddedType);
                        
                        Object ocurrenceActivityId = updatedRows.getJSONObject(i).getJSONObject(serviceKey).get("activity_oid");
                        
                        if ( !JSONObject.NULL.equals(ocurrenceActivityId)  ) {

                            MyScheduleHandler lookupHandler = new MyScheduleHandler();
                            ScheduleItem fromDatabase = lookupHandler.findScheduleItemByActivityOid((String) ocurrenceActivityId);
                            
                            if ( fromDatabase != null ) {
                                ScheduleItem fromServer = (ScheduleItem) AggregateDeserializer.fromJSON(ScheduleItem.class, updatedRows.getJSONObject(i));
                                if ( fromServer != null ) {
                                    
                                    String serverOid = fromServer.getOid();
                                    if ( !fromDatabase.getOid().equals( serverOid) ) {
                                        // The local item with the same activity but a different
                                        // oid is removed. Because this row is not counted, the
                                        // batch is not treated as all duplicates, and the server
                                        // row goes on to the filter.
                                        MyScheduleHandler.removeFromSchedule(fromDatabase, false);
                                    } else {
                                        if ( fromDatabase.sameAs(fromServer) ) {
                                            lookedAtCount++;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        SyncObject serverObject = (SyncObject) AggregateDeserializer.fromJSON(clazz, updatedRows.getJSONObject(i));
                        
                        if ( !serverObject.hasChanged() ) {
                            lookedAtCount++;
                        }
                    }
                    
                } catch (JSONException e) {
                    CCLogger.error(TAG, "findOrRemoveDuplicates: failed to parse oid for index=" + i + " rows=" + updatedRows);
                }
            }
            areAllSame = lookedAtCount == updatedRows.length() ? true : false;
            
        }
        return areAllSame;
    }
    
    /**
     * Parses the rows in order and logs and skips any row that is not a JSON object. The HashSet
     * collapses objects that are equal under SyncObject's equals.
     */
    Set<SyncObject> syncModelType(Class<? extends SyncObject> clazz, JSONArray updatedRows) {
        Set<SyncObject> userObjects = new HashSet<SyncObject>();
        for (int i=0; i<updatedRows.length(); i++) {
            try {
                SyncObject userObject = (SyncObject) AggregateDeserializer.fromJSON(clazz, updatedRows.getJSONObject(i));
                userObjects.add(userObject);
            } catch (JSONException e) {
                CCLogger.error(TAG, "syncModelType", "failed to get JSONObject", e);
            }
        }

        return userObjects;
    }

    /**
     * @return the changedTableClasses
     */
    HashSet<Class> getChangedTableClasses() {
        if ( changedTableClasses == null ) {
            changedTableClasses = new HashSet<Class>();
        }
        return changedTableClasses;
    }

    void resetChangedTableClasses() {
        getChangedTableClasses().clear();
    }

    private List<String> oidsForResultSet(String embeddedType, JSONArray resultRows) {
        List<String> toReturn = new ArrayList<String>(resultRows.length());
        for (int i=0; i<resultRows.length(); i++) {
            try {
                // The oid is cast to String. A row missing the wrapper or the oid is logged and
                // left out, so the list can be shorter than the rows.
                toReturn.add( (String) resultRows.getJSONObject(i).getJSONObject(embeddedType).get("oid") );
            } catch (JSONException e) {
                CCLogger.error(TAG, "oidsForResultSet: failed to parse oid for index=" + i + " rows=" + resultRows);
            }
        }
        return toReturn;
    }
    
    /**
     * Saves first and then applies deletions, inside one EVENT-context transaction. The first save
     * that throws ends the transaction body with false, skipping later saves and all deletions.
     * Content URIs are notified afterwards whether or not the transaction succeeded, as long as an
     * event is selected.
     */
    private boolean commitToDatabase(final Collection<SyncObject> objectsToSave, final Collection<SyncObject> objectsToDelete) {

        boolean saveSuccess = StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder db) {
                boolean success = false;

                // do the upserts in a transaction
                if ( objectsToSave != null && !objectsToSave.isEmpty() ) {
                    for ( SyncObject syncObject : objectsToSave ) {
                        try {
                            syncObject.save();
                        } catch ( Exception e ) {
                            CCLogger.error(TAG, "run", "failed in commitToDatabase.  syncObject=" + syncObject, e);
                            return success;
                        }
                        
                        // Lets other threads reach the database between the items of a long batch.
                        db.yieldIfContendedSafely();
                    }                    
                }

                // then do the deletes in a transaction
                if ( objectsToDelete != null && !objectsToDelete.isEmpty() ) {
                    
                    for ( SyncObject downsyncObject : objectsToDelete ) {
                        //delete the local copy of each deleted item
                        DeletedItem delete = (DeletedItem)downsyncObject;
                        delete.deleteLocalItem(false);
                        
                        db.yieldIfContendedSafely();
                    }
                    success = true;
                } else {
                    success = true;
                }
                
                return success;
            }
        });
    
        // The selected event is read again after the commit; with no selected event, nothing is
        // notified.
        Event event = Event.getSelectedEvent();
        if ( event != null ) {
            notifyUriForTablesChanged(event);
        }
        
        return saveSuccess;
    }

    /**
     * Only ScheduleItem and ScheduleItemInvitee map to entity URIs; other changed classes have no
     * URI of their own. If either of the two changed, the my-schedule list URI is notified as
     * well, so a schedule change sends both an entity and a list notification.
     */
    private void notifyUriForTablesChanged(Event event) {
        if ( getChangedTableClasses() != null && !getChangedTableClasses().isEmpty() ) {
            ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
            Uri uri = null;

            for ( Class tableClass : getChangedTableClasses() ) {
                if ( tableClass.equals(ScheduleItem.class) ) {
                    uri = EventContentProvider.buildEntityUri(event, "schedule-items").build();
                } else if ( tableClass.equals(ScheduleItemInvitee.class) ) {
                    uri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
                }
                
                if ( uri !=null ) {
                    resolver.notifyChange(uri, null);
                }
            }

            // send notification to refresh myschedule, if either schedule_items or schedule_item_invitees were changed
            if ( getChangedTableClasses().contains(ScheduleItem.class) ||
                    getChangedTableClasses().contains(ScheduleItemInvitee.class) ) {
                uri = EventContentProvider.buildListUri(event, "my-schedule").build();
                resolver.notifyChange(uri, null);
            }
        }
    }

}
