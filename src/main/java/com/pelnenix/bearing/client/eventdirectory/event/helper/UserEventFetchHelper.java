/*
 * Fetches one event's data from the server with a blocking GET and builds the fetch URL for it.
 * The URL is the event-fetch endpoint plus the oid as a path segment and timeframe=all, and for
 * private events also the access token and preview=1. The fetch returns the result's object, or
 * null when the oid is null or empty, the request fails, or the result is empty.
 */
package com.pelnenix.bearing.client.eventdirectory.event.helper;

import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.HashSet;
import java.util.Set;

public class UserEventFetchHelper {
    private final static String TAG = UserEventFetchHelper.class.getSimpleName();
    private final static boolean DEBUG = DebugConstants.DEBUG_USER_SYNC;

    enum FetchStage {
INACTIVE (0)
,FETCHING_EVENT_ASSOCIATIONS (1)
,GETTING_EVENT_DETAILS (2)
,DONE (3);
/**
 * Holds each stage's number, 0 to 3, in the order the stages are declared.
 */
int _value;
FetchStage(int value) { _value = value; }
}
    /**
     * Static, so one stage value is shared by every instance of this helper.
     */
    private static FetchStage _stage = FetchStage.INACTIVE;

    protected EventCache _cachedEventHelper = EventCache.getInstance();
    protected final Set<String> _userEventOids = new HashSet<String>();

    public Object synchronouslyFetchEventInfo(String eventOid, Boolean isPrivate) {
        Object event = null;
        if (!StringUtility.isNullOrEmpty(eventOid)) {
            CompassHttpResult result =
                    CompassHttpClient.getInstance().synchronousGet(buildEventFetchUrl(eventOid, isPrivate));

            // A missing result and a result carrying an error both return null; the nested check
            // only picks which message is logged.
            if (result == null || result.getError() != null) {
                if (result != null && result.getError() != null) {
                    CCLogger.error(TAG, "synchronouslyFetchEventInfo: " + result.getError());
                } else {
                    CCLogger.error(TAG, "synchronouslyFetchEventInfo: request failed! result was null");
                }
                return null;
            }

            // A successful response with no body also yields null, so callers cannot tell it apart
            // from a failure.
            if (result.getResult() != null) {
                event = result.getResult().getObject();
            }
        }
        return event;
    }

    public String buildEventFetchUrl(String eventOid, Boolean isPrivate) {
        // Without an oid there is no path to build, so no URL is made.
        if (StringUtility.isNullOrEmpty(eventOid)) {
            return "";
        }
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
        uriBuilder.appendEncodedPath(eventOid);
        uriBuilder.appendQueryParameter("timeframe", "all");

        // isPrivate is unboxed here, so a null value throws rather than counting as public.
        if (isPrivate) {
            if (DEBUG) {
                CCLogger.log(TAG, "buildEventFetchUrl: oid belongs to preview event.  appending access token. oid=" + eventOid);
            }
            uriBuilder.appendAccessToken();
            uriBuilder.appendQueryParameter("preview", "1");
        }

        return uriBuilder.toString();
    }


}
