/*
 * Fetches server-side changes since the last down-sync date and turns the JSON it gets back into
 * model objects. Every request goes through fetchObjectsFromUrl, which throws on a server error,
 * deserializes the body and records the response's Date header through the inherited
 * setLastResponseDate. resetDownSyncRowCounts reloads the since-date, then asks the aggregate
 * endpoint for per-table SyncRowCount entries. If no list comes back, it asks the same endpoint
 * for a full database download URL instead. Callers then read the counts or that URL, total the
 * counts, and fetch deletions per row with fetchDeletedFor.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.model.sync.RestError;
import com.pelnenix.bearing.client.model.sync.SyncRowCount;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class deals with the downsync direction of syncing.
 *
 * @see AbstractSyncHelper
 */
public class DownSyncHelper extends AbstractSyncHelper {

    public static final String TAG = DownSyncHelper.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    /**
     * Since-date used by every URL built in this class; when it is null the URL builder returns
     * null and no request is made.
     */
    private Date _lastDownSync;
    /**
     * Set to null by resetDownSyncRowCounts when the aggregate response is not a list;
     * totalSyncRowCount then reports 0.
     */
    private List<SyncObject> _syncRowCounts = new ArrayList<SyncObject>();
    /**
     * Only filled in when the row counts come back null, so at most one of the two outputs is
     * non-null after a reset.
     */
    private String _databaseDownloadUrl = null;

    /**
     * This is the constructor to be used when the caller doesn't specify last
     * down sync date, meaning the last down sync date is pulled out from event setting.
     * @param task  the sync task (not used by this helper)
     */
    public DownSyncHelper(ISyncTask task) {
        super();
        // Loads the since-date from the "lastDownSyncUTC" event setting so that URLs can be built
        // straight after construction; the task argument is ignored.
        resetLastDownSyncDate();
    }

    public List<SyncObject> getSyncRowCounts() {
        return _syncRowCounts;
    }

    public String getDatabaseDownloadUrl() {
        return _databaseDownloadUrl;
    }
        
    /**
     * Header names are lowercased with Locale.US, so "Date" and "DATE" both match, and the first
     * match wins. Null headers, no date header or an unparsable value all give null.
     */
    protected Date getDateFromHeaders(Header[] headerArgs) {
        Date date = null;
        String dateHeaderString = null;
        if (headerArgs != null) {
            for (Header currentHeader : headerArgs) {
                if (currentHeader.getName() != null &&
                        "date".equals(currentHeader.getName().toLowerCase(Locale.US))) {
                    dateHeaderString = currentHeader.getValue();
                    break;
                }
            }
            if (dateHeaderString != null) {
                date = DateUtility.stringToDate(dateHeaderString);
            }
        }
        return date;
    }

    /**
     * Fetch Json_object and parse it to an POJO object
     * @param aUrl  the url to fetch object
     * @return      a POJO object that represent the Json object fetch from the url
     * @throws SyncException
     */
    protected Object fetchObjectsFromUrl(String aUrl) throws SyncException {
        if (DEBUG) {
            CCLogger.log(TAG, "fetchObjectsFromUrl", "aUrl = " + aUrl);
        }
        Object toReturn = null;
        // An empty URL, such as the null from the URL builder when no event is selected, logs a
        // warning and returns null without making a request or changing the response date.
        if (TextUtils.isEmpty(aUrl)) {
            CCLogger.warn(TAG, "fetchObjectsFromUrl: ", "url null while " +
                    "attempting to fetch objects");
        } else {
            CompassHttpResult result = CompassHttpClient.getInstance().
                    synchronousGet(aUrl);
            Result jsonResult = result.getResult();
            if (DEBUG) {
                CCLogger.log(TAG, "fetchObjectsFromUrl", "jsonResult = " + jsonResult);
            }
            HubError error = result.getError();
            // The error is checked before the body, so a failed request throws a SyncException
            // carrying the HubError, and its Date header is never recorded.
            if (error != null) {
                CCLogger.warn(TAG, "fetchObjectsFromUrl: failed with error=" +
                        error.getHubErrorMessage() + " statusCode=" +
                        error.getStatusCode());
                throw new SyncException(result.getError());
            }
            else if (jsonResult != null) {
                Object jsonObject = jsonResult.getObject();
                if (jsonObject != null) {
                    // All three deserialization failures are wrapped in SyncException so that
                    // callers only handle one checked sync failure type.
                    try {
                        toReturn = ObjectJSONSerializer.
                                deserializeJSONObject(jsonObject);
                    } catch (InstantiationException aE) {
                        throw new SyncException(aE);
                    } catch (IllegalAccessException aE) {
                        throw new SyncException(aE);
                    } catch (JSONException aE) {
                        throw new SyncException(aE);
                    }
                    if (DEBUG) {
                        CCLogger.log(TAG, "fetchObjectsFromUrl", String.format("ended up with object " +
                                "%s", toReturn));
                    }
                }
            }
            // Runs for any non-error response, including one with no body, so the recorded
            // response date advances even when nothing was deserialized.
            Date respDate = getDateFromHeaders(result.getHeaders());
            if (respDate != null) {
                setLastResponseDate(respDate);
            }
        }
        return toReturn;
    }

    protected void resetLastDownSyncDate() {
        _lastDownSync = fetchSyncEventSetting("lastDownSyncUTC");
    }

    /**
     * Builds the same aggregate URL that resetDownSyncRowCounts uses and reads its "full_database"
     * field. Any exception, including a SyncException or a missing key, is logged and swallowed,
     * and the method returns null.
     */
    protected String fetchDatabaseDownloadUrl() {
        String databaseUrl = null;
        //get the path that's built for the given builder params
        String urlPath = findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(
                null, SyncRowCount.class, _lastDownSync);
        try{
            //and if that fetches an object
            Object fromServer = fetchObjectsFromUrl(urlPath);
            // Only a JSONObject result is read; if the deserializer returned a list or a model
            // object, the URL stays null.
            if (fromServer != null && JSONObject.class.isAssignableFrom(
                    fromServer.getClass())) {
                JSONObject theObject = (JSONObject) fromServer;
                //we'd like the string representing the database download url
                databaseUrl = theObject.getString("full_database");
            }
        }catch (Exception e) {
            CCLogger.error(TAG, "fetchDatabaseDownloadUrl", String.format("Problem " +
                    "fetching database download URL from %s, ", urlPath), e);
        }
        return databaseUrl;
    }

    /**
     * The date is reloaded first so the URL reflects the current setting. Both outputs are cleared
     * before the request, so if it throws, neither keeps a value from an earlier reset.
     */
    protected void resetDownSyncRowCounts() throws SyncException, InterruptedException {
        resetLastDownSyncDate();
        _syncRowCounts = null;
        _databaseDownloadUrl = null;
        _syncRowCounts = findRemoteNewAndUpdatedForTableSinceUTCDate(null,
                SyncRowCount.class, _lastDownSync);
        // A null list means the aggregate response was not a list or no URL could be built. For
        // example, a body holding only a "full_database" key gives null counts, and this second
        // request then returns that URL.
        if (_syncRowCounts == null) {
            _databaseDownloadUrl = fetchDatabaseDownloadUrl();
        }
    }

    /**
     * Adds totalSyncCount over the SyncRowCount entries and skips any other element type. For
     * example, rows with totals 3 and 5 give 8, and a null list gives 0.
     */
    protected int totalSyncRowCount() {
        int toReturn;
        if (_syncRowCounts == null) {
            if (DEBUG) {
                CCLogger.log(TAG, "totalSyncRowCount", "No rows to sync");
            }
            toReturn = 0;
        } else {
            toReturn = 0;
            for (SyncObject syncRowCount : _syncRowCounts) {
                if (syncRowCount instanceof SyncRowCount) {
                    SyncRowCount currentRow = (SyncRowCount) syncRowCount;
                    // add in the total amount in the row
                    toReturn += currentRow.totalSyncCount().intValue();
                    if (DEBUG) {
                        CCLogger.log(TAG, "totalSyncRowCount", String.format("totalSyncCount " +
                                "for %s = %d", currentRow, currentRow.totalSyncCount()));
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * This method derives parameters to specify which url to be used for fetching http result.
     * @param tableName
     * @param aClass        the class of the object
     * @param utcEffectiveDate the last down sync date
     * @return              the url encode to String
     */
    protected static String findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(
            String tableName, Class<?> aClass, Date utcEffectiveDate) {
        String url = null;

        // Returns null when the class or the date is missing, or when no event is selected.
        if (aClass != null && utcEffectiveDate != null) {
            Event selectedEvent = Event.getSelectedEvent();
            if (selectedEvent != null) {
                CompassUriBuilder syncUriBuilder;
                // SyncRowCount selects the aggregate endpoint, which ignores tableName and adds
                // the "schemaVersion" event setting as schema_version. DeletedItem selects the
                // per-table deletions endpoint, and any other class selects the per-table
                // new-and-updated endpoint.
                if (SyncRowCount.class.equals(aClass)) {
                    syncUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_AGGREGATE, utcEffectiveDate);
                    syncUriBuilder.appendQueryParameter("schema_version", EventSetting.settingValueForName("schemaVersion"));
                } else if (DeletedItem.class.equals(aClass)) {
                    syncUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_DELETED, tableName, utcEffectiveDate);
                } else {
                    syncUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_NEW_UPDATED, tableName, utcEffectiveDate);
                }

                url = syncUriBuilder.toString();
            }
        }
        return url;
    }

    public List<SyncObject> findRemoteNewAndUpdatedForTableSinceUTCDate(
            String tableName, Class<?> aClass, Date utcEffectiveDate) throws InterruptedException, SyncException {
        String urlPath = findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(
                tableName, aClass, utcEffectiveDate);
        List<SyncObject> list;
        // When no URL could be built, the method logs the table name and returns null without
        // touching the network.
        if (urlPath == null) {
            CCLogger.error(TAG,  "findRemoteNewAndUpdatedForTableSinceUTCDate: " +
                    "failed to parse url for table name.  is sync supported for this " +
                    "table? table=" + tableName);
            list = null;
        } else {
            if (DEBUG) {
                CCLogger.log(TAG, "findRemoteNewAndUpdatedForTableSyncUTCDate", String.format(
                        "Url for %s = %s", tableName, urlPath));
            }
            list = findRemoteNewAndUpdatedForTableSinceUTCDate(urlPath, aClass);
        }
        return list;
    }

    /**
     * this is the method that actually fetches JSON object from the given url through network and parse the JSON object to a POJO object
     * @param aClass    the class type of that the JSON object should be parse to
     * @param urlPath   the url use to get JSON object
     * @return          the list of objects converted from the JSON, or null if the result is not a list
     */
    public List<SyncObject> findRemoteNewAndUpdatedForTableSinceUTCDate(
            String urlPath, Class<?> aClass) throws InterruptedException, SyncException {
        List<SyncObject> list = null;
        Object jsonArray = fetchObjectsFromUrl(urlPath);
        if (jsonArray != null) {
            // A RestError body is raised as an unchecked RuntimeException, not as a SyncException,
            // so it passes through the callers' SyncException handling.
            if (jsonArray instanceof RestError) {
                RestError resultError = (RestError) jsonArray;
                throw new RuntimeException("RestError from server: " +
                        resultError.toString());
            }
            // Any result that is neither a RestError nor a List leaves the method returning null;
            // resetDownSyncRowCounts relies on this to trigger the database URL fetch.
            if (jsonArray instanceof List) {
                @SuppressWarnings({"unchecked"})
                List<SyncObject> listUnchecked = (List<SyncObject>) jsonArray;
                // For SyncObject subclasses the elements are copied into a new list; otherwise the
                // deserialized list itself is returned. Element types are not checked by the
                // unchecked cast, which is why totalSyncRowCount tests each element.
                if (SyncObject.class.isAssignableFrom(aClass)) {
                    list = new ArrayList<SyncObject>(listUnchecked.size());
                    for (SyncObject syncObject : listUnchecked) {
                        list.add(syncObject);
                    }
                } else {
                    list = listUnchecked;
                }
            }
        }
        return list;
    }

    public List<DeletedItem> fetchDeletedFor(SyncRowCount row) throws SyncException, InterruptedException {
        if (DEBUG) {
            CCLogger.log(TAG, "fetchDeletedFor",
                    String.format("tableName = %s",
                            row.getTableName()));
        }
        // A deletions URL supplied by the server in the row takes precedence; only when it is null
        // or empty is one built from the table name and the stored since-date.
        String urlPath = row.getDeletionsUrl();
        if (StringUtility.isNullOrEmpty(urlPath)) {
            urlPath = findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(
                    row.getTableName(), DeletedItem.class, _lastDownSync);
        }
        if (DEBUG) {
            CCLogger.log(TAG, "fetchDeletedFor", String.format("Fetching " +
                    "deletions from urlPath=%s", urlPath));
        }
        List<DeletedItem> deletedItems = new ArrayList<DeletedItem>();
        Object fetchedObjects = fetchObjectsFromUrl(urlPath);
        // A non-list or null result yields an empty list, so this method never returns null. List
        // elements that are not DeletedItem are logged and dropped.
        if (fetchedObjects instanceof List) {
            List<Object> objects = (List<Object>) fetchedObjects;
            for (Object object : objects) {
                if (object instanceof DeletedItem) {
                    deletedItems.add((DeletedItem) object);
                } else {
                    CCLogger.warn(TAG,  "fetchDeletedFor", "Object fetched from " +
                            "url = " + urlPath + " is not a deleted item - item = " +
                            object);
                }
            }
        }
        return deletedItems;
    }
}
