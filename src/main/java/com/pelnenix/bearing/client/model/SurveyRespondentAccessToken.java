package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The survey respondent token of one event (app database, one row per event_oid). The survey
 * service answers surveys under this token. It is requested from the hub's respondents resource
 * of the event:
 * <pre>
 * POST https://&lt;hub&gt;/client/v3/events/&lt;event oid&gt;/respondents
 *      body {"access_token": "&lt;user token&gt;"} for the signed-in user, {} for an anonymous respondent
 *   -> 200 {"access_token": "&lt;respondent token&gt;"}
 * </pre>
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "survey_respondent_access_tokens")
public class SurveyRespondentAccessToken extends SyncObject {
    private static final String TAG = SurveyRespondentAccessToken.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SURVEYS;

    public static final String  EVENT_OID = "event_oid",
                                ACCESS_TOKEN = "access_token",
                                IS_ANONYMOUS = "is_anonymous";

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(EVENT_OID, String.class);
        toReturn.put(ACCESS_TOKEN, String.class);
        toReturn.put(IS_ANONYMOUS, Boolean.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public String getEventOid() { return getAsString(EVENT_OID); }
    public void setEventOid(String eventOid) { put(EVENT_OID, eventOid); }

    public String getAccessToken() { return getAsString(ACCESS_TOKEN); }
    public void setAccessToken(String accessToken) { put(ACCESS_TOKEN, accessToken); }

    public boolean isAnonymous() { return getAsBoolean(IS_ANONYMOUS); }
    public void setIsAnonymous(Boolean isAnonymous) { put(IS_ANONYMOUS, isAnonymous); }

    private static SurveyRespondentAccessToken tokenForEvent(String eventOid) {
        return findFirstByCriteria(SurveyRespondentAccessToken.class, EVENT_OID + " = ?", new String[]{eventOid});
    }

    /**
     * The stored respondent token of the event, or null when there is none.
     */
    public static String getRespondentAccessTokenForEvent(String eventOid) {
        if (StringUtility.isNullOrEmpty(eventOid)) {
            return null;
        }
        SurveyRespondentAccessToken token = tokenForEvent(eventOid);
        return (token != null && !StringUtility.isNullOrEmpty(token.getAccessToken())) ? token.getAccessToken() : null;
    }

    /**
     * Requests a token for the signed-in user (an anonymous one when nobody is signed in) and
     * stores it. Blocks until the hub answers.
     *
     * @return true when a new token was stored.
     */
    public static boolean requestNewRepondentAccessTokenForEvent(String eventOid) {
        return requestAndStore(eventOid, !AuthenticationHelper.isAuthenticated());
    }

    /**
     * Requests new tokens for every downloaded event, one after the other. Blocks until done.
     */
    public static void requestNewRespondentAccessTokenForDownloadedEvents() {
        List<Event> downloadedEvents = Event.getDownloadedEvents();
        for (Event event : downloadedEvents) {
            requestNewRepondentAccessTokenForEvent(event.getOid());
        }
    }

    /**
     * Requests a new token in the background. Without force, nothing is requested when the event
     * already has a token.
     */
    public static void asyncRequestNewRespondentAccessTokenForEvent(final String eventOid, final boolean force) {
        if (StringUtility.isNullOrEmpty(eventOid)) {
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                if (!force && getRespondentAccessTokenForEvent(eventOid) != null) {
                    return false;
                }
                return requestNewRepondentAccessTokenForEvent(eventOid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Forgets the event's token.
     */
    public static void clearRespondentForEvent(String eventOid) {
        if (!StringUtility.isNullOrEmpty(eventOid)) {
            delete(SurveyRespondentAccessToken.class, oidsForEvent(eventOid));
        }
    }

    /**
     * After sign-out: drops the user's token of the event and requests an anonymous one. Blocks
     * until the hub answers; the event has no token when the request fails.
     */
    public static void resetRespondentAsAnonymousUserForEvent(String eventOid) {
        clearRespondentForEvent(eventOid);
        requestAndStore(eventOid, true);
    }

    private static String[] oidsForEvent(String eventOid) {
        List<SurveyRespondentAccessToken> tokens = findByCriteria(SurveyRespondentAccessToken.class, EVENT_OID + " = ?",
                new String[]{eventOid});
        String[] oids = new String[tokens.size()];
        for (int i = 0; i < oids.length; i++) {
            oids[i] = tokens.get(i).getOid();
        }
        return oids;
    }

    private static boolean requestAndStore(String eventOid, boolean anonymous) {
        String url = CompassUriBuilder.getSurveyRespondentUrl(eventOid);
        if (url == null) {
            return false;
        }

        JSONObject body = new JSONObject();
        if (!anonymous) {
            try {
                body.put("access_token", AuthenticationHelper.getLocalAccessToken());
            } catch (JSONException e) {
                CCLogger.error(TAG, "requestAndStore", "could not add the access token", e);
            }
        }

        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(url, body);
        String respondentToken = null;
        if (result == null || result.getError() != null) {
            CCLogger.warn(TAG, "requestAndStore", String.format("respondent request failed for event %s: %s", eventOid,
                    (result != null) ? result.getError().getHubErrorMessage() : "no client"));
        } else if (result.getResult() != null && result.getResult().getObject() instanceof JSONObject) {
            respondentToken = ((JSONObject) result.getResult().getObject()).optString("access_token", null);
        }

        if (StringUtility.isNullOrEmpty(respondentToken)) {
            return false;
        }

        SurveyRespondentAccessToken token = tokenForEvent(eventOid);
        if (token == null) {
            token = new SurveyRespondentAccessToken();
            token.setEventOid(eventOid);
        }
        token.setAccessToken(respondentToken);
        token.setIsAnonymous(anonymous);
        boolean saved = token.save() != -1;

        if (DEBUG) {
            CCLogger.log(TAG, "requestAndStore", String.format("event %s anonymous = %s stored = %s", eventOid, anonymous, saved));
        }
        return saved;
    }

    @Override
    public String toString() {
        return getFormattedValues("oid", EVENT_OID, IS_ANONYMOUS);
    }
}
