/*
 * Holds the signed-in user's profile and access tokens as one shared instance, and answers role,
 * permission and event-membership questions from the cached user JSON. Tokens and user JSON are
 * stored in one of two places. A full app user's go into app settings. A token limited to one
 * event goes into that event's UserProfile row. reload reads both back into memory. New user JSON
 * arrives through update (asynchronous) or updateSynchronously, and both pass it to
 * handleUserUpdate, which may re-check credentials, stores the JSON only when its md5 differs,
 * then reloads and sends local broadcasts. The profile getters read through getExtras or getInfo,
 * so they return empty or default values until a profile is cached.
 */
package com.pelnenix.bearing.client.model;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.LogOutCleanupManager;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.BaseLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * The shared instance; it is assigned only by getInstance, and only while still null.
     */
    private static volatile User _instance;

    private static final String TAG = User.class.getSimpleName();
    /**
     * Turns on verbose logging of profile contents; read from the debug constants when the class
     * loads.
     */
    private static boolean DEBUG = DebugConstants.DEBUG_USER_SYNC;
    /**
     * Raw user JSON for the current token: its extra object holds the profile, roles and event
     * lists, and its info object holds the email. It is null until reload finds stored JSON.
     */
    protected JSONObject cachedUser;
    /**
     * Cached answer to whether any UserProfile rows exist. Only updateUserProfiles refreshes it,
     * so code that adds or deletes profiles must call that before getAccessToken sees the change.
     */
    private boolean hasUserProfiles;
    /**
     * App-wide token read from the tokenInfo setting, or null when none is stored. It is refreshed
     * by updateAppAccessTokenInfo rather than read from the setting on each call.
     */
    private AccessTokenInfo accessTokenInfo;
    /**
     * Last status parsed by checkUserCredentials; it stays unchanged when the server sends an
     * unknown status string.
     */
    private Status credentialStatus;
    /**
     * True while a user fetch is in flight; set by didStartRequest or updateSynchronously and
     * cleared on each completion path.
     */
    private final AtomicBoolean isUpdating = new AtomicBoolean(false);

    /**
     * Wraps a token JSON and exposes its access_token and limited_to fields; a non-empty
     * limited_to marks a token bound to one event, a reg-code user.
     */
    public static class AccessTokenInfo {
        private JSONObject token;

        /**
         * A null string gives an info with no JSON, whose getters return null and whose
         * isRegCodeUser is false. Malformed text throws JSONException to the caller.
         */
        public AccessTokenInfo(String token) throws JSONException {
            this(token != null ? new JSONObject(token) : null);
        }

        public AccessTokenInfo(JSONObject token) {
            this.token = token;
        }

        public String getAccessToken() {
            return token == null ? null : token.optString("access_token");
        }

        public String getLimitedTo() {
            return token == null ? null : token.optString("limited_to");
        }

        /**
         * Example: {"access_token":"t","limited_to":"e1"} gives true; a missing limited_to gives
         * false, because optString returns an empty string for it.
         */
        public boolean isRegCodeUser() {
            return token == null ? false : !StringUtility.isNullOrEmpty(getLimitedTo());
        }

        @Override
        public String toString() {
            return token == null ? null : token.toString();
        }

        /**
         * Two infos count as equal when their hashCode values match, so equality follows the
         * wrapped JSONObject's own hashCode; two infos without JSON are equal, both hashing to 0.
         */
        @Override
        public boolean equals(Object obj) {
            boolean result = false;
            if ( obj != null ) {
                if ( obj == (Object)this ) {
                    result = true;
                } else if (obj instanceof AccessTokenInfo) {
                    AccessTokenInfo other = (AccessTokenInfo)obj;
                    result = (hashCode() == other.hashCode());
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            return token == null ? 0 : token.hashCode();
        }
    }

    /**
     * Loading runs inside the constructor, so the first getInstance call reads the profile count
     * and stored settings from the database on the calling thread.
     */
    protected User() {
        reload();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static User getInstance() {
        if (_instance == null) {
            _instance = new User();
        }
        return _instance;
    }

    public String getFirstName() {
        // isNull is true both for a missing key and for a JSON null, so either case yields an
        // empty string rather than the text null.
        return getExtras().isNull("first_name") ? "" : getExtras().optString("first_name");
    }

    public String getDisplayName() {
        return getExtras().isNull("display_name") ? "" : getExtras().optString("display_name");
    }

    /**
     * Builds the visible name from the first, last and display names through ContactablePerson;
     * each input is an empty string when absent.
     */
    public String displayName() {
        return ContactablePerson.generateDisplayName(getFirstName(), getLastName(), getDisplayName());
    }

    public String getLastName() {
        return getExtras().isNull("last_name") ? "" : getExtras().optString("last_name");
    }

    /**
     * Without cached user JSON the primary loadable is null, so the result relies on the default
     * avatar resource; both loadables are wrapped to a 100 by 100 size.
     */
    public ILoadable getUserIcon() {
    	ListLoadable iconLoadable = null;
    	if (cachedUser != null) {
    		iconLoadable = new ListLoadable(null, getUserIconUrl(),
    				DBContext.DBContextType.APP);
    		iconLoadable.setIcon(false);
    	}
    	return new SizedLoadable(iconLoadable,
    			new ResLoadable(R.drawable.default_avatar), 100, 100);
    }

    /**
     * Null when the extras have no admin_attributes object; the role checks below treat that as
     * having no admin or organizer rights.
     */
    private JSONObject getAdminAttributes() {
        return getExtras().optJSONObject("admin_attributes");
    }

    private JSONArray getBlockedEvents() {
        return getExtras().optJSONArray("blocked_event_oids");
    }

    private JSONArray getVisibleOnAttendeeListEventOids() {
        return getExtras().optJSONArray("visible_on_attendee_list_event_oids");
    }

    /**
     * Needs both an admin_attributes object and a true admin flag inside it.
     */
    public boolean isAdmin() {
        return getAdminAttributes() != null && getAdminAttributes().optBoolean("admin");
    }

    public boolean isVisibleOnAttendeeList(String eventOid) {
        JSONArray array = getVisibleOnAttendeeListEventOids();
        return arrayContainsValue(array, eventOid);
    }

    /**
     * The admin_event_oids key wins whenever it is present. If its value is not an array, the
     * result is null and event_oids is not consulted.
     */
    public JSONArray getAdminEventOids() {
        JSONObject adminAttributes = getAdminAttributes();

        JSONArray eventOids = null;
        if(adminAttributes != null){
            if (adminAttributes.has("admin_event_oids")) {
                eventOids = adminAttributes.optJSONArray("admin_event_oids");
            } else{
                // fall back to the older key
                eventOids = adminAttributes.optJSONArray("event_oids");
            }
        }

        return eventOids;
    }

    /**
     * get the user's identifier
     */
    public String getIdent() {
        return getExtras().optString("ident");
    }

    /**
     * Example: an admin_event_oids of [] gives false, ["e1"] gives true, and a missing
     * admin_attributes gives false.
     */
    public boolean hasAdminEventOids() {
        JSONArray eventOids = getAdminEventOids();
        return eventOids != null && eventOids.length() > 0;
    }

    public boolean isUpdating() {
        return isUpdating.get();
    }

    /**
     * Removes each stored preview event the user may no longer preview. An event is kept when it
     * is not a preview or when the user organizes it. Downloaded content is removed through
     * EventDownloadHelper first, then the event row is deleted.
     */
    public void deleteDissociatedPreviewEvents() {
        List<Event> allEvents = Event.findByCriteria(Event.class, null);
        if (!allEvents.isEmpty()){
            for (Event event : allEvents) {

                // True means the event is to be removed; it is the negation of the permission
                // check.
                boolean userAssociation = !isUserAllowedToPreviewViewEvent(event);

                if (userAssociation){
                    if (DEBUG){
                        CCLogger.log(TAG, "deleteDissociatedPreviewEvents",
                                String.format("deleting previously associated and downloaded preview event : event = %s", event));
                    }

                    if(event.isDownloaded()){
                        EventDownloadHelper.removeEvent(event);
                    }

                    event.delete();
                }
            }
        }
    }

    /**
     * Counts with the same test as deleteDissociatedPreviewEvents, so a caller can learn how many
     * events would be deleted before deleting them.
     */
    public int getDissociatedPreviewEventsCount() {

        int count = 0;
        List<Event> allEvents = Event.findByCriteria(Event.class, null);

        if (allEvents.isEmpty()){
            return count;
        }

        for (Event event : allEvents) {

            boolean userAssociation = !isUserAllowedToPreviewViewEvent(event);

            if (userAssociation) {
                count ++;
            }
        }

        return count;
    }

    /**
     * Non-preview events are always allowed; a preview event is allowed only when its oid is among
     * the admin event oids read from the shared instance.
     */
    private boolean isUserAllowedToPreviewViewEvent(Event event) {
        boolean previewEvent = event.isPreview();
        boolean userIsAdminForEvent = getInstance().isOrganizerForEvent(event.getOid());

        boolean userAssociatedToEvent = !previewEvent || userIsAdminForEvent;

        return userAssociatedToEvent;
    }

    /**
     * True for full admins and for organizers of at least one event.
     */
    public boolean isImportant() {
        return (isAdmin() || isOrganizer());
    }

    /**
     * Preview access needs both an authenticated session and admin or organizer status.
     */
    public boolean canPreviewEvents() {
        boolean canPreview = AuthenticationHelper.isAuthenticated() && getInstance().isImportant();
        return canPreview;
    }

    /**
     * An organizer is a non-admin with at least one admin event oid. Example:
     * {"admin":false,"admin_event_oids":["e1"]} is an organizer; the same object with admin true
     * is an admin, not an organizer.
     */
    public boolean isOrganizer() {
        boolean isOrganizer = false;
        JSONObject adminAttributes = getAdminAttributes();

        if(adminAttributes != null){
            isOrganizer = !adminAttributes.optBoolean("admin") && hasAdminEventOids();
        }

        return isOrganizer;
    }

    /**
     * Linear scan of getAdminEventOids with an exact string match; a null eventOid never matches,
     * since String.equals returns false for null.
     */
    public boolean isOrganizerForEvent(String eventOid) {
        boolean isOrganizerForEvent = false;
        JSONArray eventOids = getAdminEventOids();

        if(eventOids != null) {
            for (int index = 0; index < eventOids.length(); index++) {
                String eventOidArrayString = eventOids.optString(index);
                if (eventOidArrayString.equals(eventOid)) {
                    isOrganizerForEvent = true;
                    break;
                }
            }
        }

        return isOrganizerForEvent;
    }

    /**
     * Falls back to a new empty object when there is no cached user or no extra object, so callers
     * can chain opt calls without null checks; writes to that fallback object are not kept.
     */
    protected JSONObject getExtras() {
        if (DEBUG) {
            CCLogger.log(TAG, "getExtras",
                    String.format("cachedUser = %s", cachedUser));
        }
        if (cachedUser != null) {
            try {
                return cachedUser.getJSONObject("extra");
            } catch (JSONException e) { }
        }
        return new JSONObject();
    }

    /**
     * Same fallback rule as getExtras, applied to the info object that holds the email.
     */
    private JSONObject getInfo() {
        if (cachedUser != null) {
            try {
                return cachedUser.getJSONObject("info");
            } catch (JSONException e) { }
        }
        return new JSONObject();
    }

    public String getUserIconUrl() {
        return getExtras().optString("avatar_url");
    }

    public String getEmail() {
        return getInfo().optString("email");
    }

    public String getOid() {
        return getExtras().optString("oid");
    }

    public JSONArray getAssociatedEventOids() {
        return getExtras().optJSONArray("event_oids");
    }

    public String getMetricId() {
        return getExtras().optString("metric_id");
    }

    /**
     * Only reports whether user JSON is cached, not whether it contains any particular field.
     */
    public boolean hasProfileInfo() {
        return cachedUser != null;
    }

    /**
     * Drops the in-memory JSON and the app-level userInfo setting; per-event UserProfile JSON is
     * left untouched.
     */
    public void clearCachedProfile() {
        cachedUser = null;
        AppSetting.deleteSettingForName("userInfo");
    }

    /**
     * Order matters here. The profile flag and the app token must be current before
     * getCurrentUserInfo runs, because it picks its source from getAccessTokenInfo.
     */
    public void reload() {
        updateUserProfiles();
        updateAppAccessTokenInfo();
        cachedUser = getCurrentUserInfo();

        if (DEBUG) {
            CCLogger.log(TAG, "reload", String.format("Loaded user info from app settings. User name = %s %s, Email = %s",
                    getFirstName(), getLastName(), getEmail()));
        }
    }

    /**
     * Return the correct user access token based upon the selected event.
     * If an event is selected and the user has a profile stored for that event
     * and the profile has an access token, return it, otherwise return the
     * app user access token. If no app user access token exists return null.
     * @return null or access token
     */
    public String getAccessToken() {
        String accessToken = null;

        // hasUserProfiles is the cached flag, so a profile saved without a call to
        // updateUserProfiles is not seen here.
        if (hasUserProfiles() && Event.getSelectedEvent() != null) {
            UserProfile userProfile = UserProfile.getSelectedEventProfile();
            
            // Once a profile exists for the selected event, its token is used exclusively. An
            // unparsable token gives null, and a token without access_token gives an empty string;
            // neither falls back to the app token, unlike getAccessTokenInfo.
            if (userProfile != null) {
                AccessTokenInfo tokenInfo = null;
                try {
                    tokenInfo = new AccessTokenInfo(userProfile.getAccessToken());
                } catch (JSONException e) {
                    CCLogger.error(TAG, "getAccessToken",
                            String.format("Error - unable to parse access token. Error message = %s",
                                    e.getLocalizedMessage()), e);
                }
                
                if (tokenInfo != null) {
                    accessToken = tokenInfo.getAccessToken();
                }
                return accessToken;
            }
        }
        
        AccessTokenInfo tokenInfo = getAppAccessTokenInfo();
        
        if (tokenInfo != null) {
            accessToken = tokenInfo.getAccessToken();
        }
        
        return accessToken;
    }
    
    /**
     * Based only on the cached app token, not on any event profile.
     */
    public boolean isAuthenticatedAsAppUser() {
        return getAppAccessTokenInfo() != null;
    }
    
    public boolean hasUserProfiles() {
        return hasUserProfiles;
    }
    
    /**
     * Runs a count query. setAccessToken and update call it again after profiles may have changed.
     */
    public void updateUserProfiles() {
        hasUserProfiles = (UserProfile.getCount(UserProfile.class) > 0);
    }

    /**
     * Reads the stored tokenInfo setting as JSON; a missing setting clears the cached token.
     */
    public void updateAppAccessTokenInfo() {
        JSONObject userAccess = (JSONObject)SettingsHelper.settingJSONForName("tokenInfo", DBContext.DBContextType.APP);
        if ( userAccess == null ) {
            accessTokenInfo = null;
        } else {
            accessTokenInfo = new AccessTokenInfo(userAccess);
        }
    }
    
    public AccessTokenInfo getAppAccessTokenInfo() {
        return accessTokenInfo;
    }

    /**
     * This returns a preferred access token to the return the data regarding the user.
     */
    public AccessTokenInfo getAccessTokenInfo() {
        // Prefers the selected event's profile token. It falls back to the app token when no event
        // is selected, the event has no profile, or the token cannot be parsed. A profile whose
        // token string is null still gives a non-null info with no JSON, so the fallback is
        // skipped in that case.
        AccessTokenInfo toReturn = null;
        
        if (Event.getSelectedEvent() != null) {
            UserProfile profile = UserProfile.getSelectedEventProfile();
            if (profile != null) {
                try {
                    toReturn = new AccessTokenInfo(profile.getAccessToken());
                } catch (JSONException e) {
                    toReturn = null;
                }
            }
        }
        
        if (toReturn == null) {
            toReturn = getAppAccessTokenInfo();
        }
        
        return toReturn;
    }

    /**
     * A null token is ignored. The token's limited_to decides where it is stored. An event-bound
     * token goes into that event's UserProfile and removes the app token. Any other token replaces
     * the app tokenInfo setting after reg-code data is cleared. Each branch runs in one APP
     * database transaction, and malformed JSON is only logged.
     */
    public void setAccessToken(String accessToken) {
    	
        if (accessToken == null) { return; }

        try {
            final AccessTokenInfo token = new AccessTokenInfo(accessToken);
            
            if (token.isRegCodeUser()) {
                DatabaseQueryHelper dbHelper = new DatabaseQueryHelper();
                dbHelper.executeInTransaction(DBContext.DBContextType.APP, new DBTransaction() {
                    @Override
                    public boolean runWithDb(SQLiteDatabaseHolder db) {
                        // Deleting the app token and then refreshing the cache leaves
                        // accessTokenInfo null, so later lookups go through the event profile.
                        AppSetting.deleteSettingForName("tokenInfo");
                        User.this.updateAppAccessTokenInfo();
                        // Reuses the existing profile for the limited event or creates one, then
                        // overwrites its event, associated events and token and resets its ident
                        // to empty.
                        UserProfile profile = UserProfile.getEventProfile(token.getLimitedTo());

                        if (profile == null){
                            profile = new UserProfile();
                        }

                        profile.setEventOid(token.getLimitedTo());
                        profile.setAssociatedEvents(token.getLimitedTo());
                        profile.setAccessToken(token.toString());
                        profile.setIdent("");
                        profile.save();

                        // The profile count may have changed, so the cached flag is refreshed
                        // before the selected event is switched.
                        User.this.updateUserProfiles();

                        // Makes the token's event the selected one, so getAccessToken and
                        // getCurrentUserInfo pick this profile.
                        if(!profile.getEventOid().equals(Event.getSelectedEventOid())) {
                            Event.setSelectedEvent(profile.getEventOid());
                        }

                        return true;
                    }
                });
                
            } else {
                DatabaseQueryHelper dbHelper = new DatabaseQueryHelper();
                dbHelper.executeInTransaction(DBContext.DBContextType.APP, new DBTransaction() {
                    @Override
                    public boolean runWithDb(SQLiteDatabaseHolder db) {
                        // This will clear out the account re-auth settings for the regcode user.
                        LogOutCleanupManager cleanupManager = new LogOutCleanupManager();
                        cleanupManager.clearRegCodeUserData();
                        // The whole token JSON is saved, not just the access_token string.
                        AppSetting.saveSettingValueForName(token.toString(), "tokenInfo", true);

                        //update the app access token info now that it has been persisted.
                        User.getInstance().updateAppAccessTokenInfo();
                        return true;
                    }
                });
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "setAccessToken",
                    String.format("Error saving access token. Error message = %s",
                            e.getLocalizedMessage()), e);
        }
    }

    /**
     * Deletes the stored profile for that event; the cached hasUserProfiles flag is not refreshed
     * here.
     */
    public void clearEventProfile(String oid) {
        UserProfile.deleteEventProfile(oid);
    }
    
    /**
     * has profile for event
     */
    public boolean hasProfileForEvent(String eventOid) {
    	return UserProfile.hasProfileForEvent(eventOid);
    }

    /**
     * Invalidates the cached avatar first so the handler fetches it again, then sends the
     * user-updated broadcast so listeners can redraw.
     */
    public void updateAvatar(BitmapHandler bitmapHandler) {
    	deleteAvatar();
    	ILoadable loadable = getUserIcon();
    	bitmapHandler.load(loadable, null);
    	Intent updatedUserBroadcast
            = new Intent("com.pelnenix.userUpdated");
        LocalBroadcastManager localBroadcastManager
                = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        localBroadcastManager.sendBroadcast(updatedUserBroadcast);
    }

    /**
     * Fetches the user JSON asynchronously and does nothing unless the session is authenticated.
     * The callback passes on only JSONObject responses. Anything else becomes null, which
     * handleUserUpdate treats as no change.
     */
    public void update() {
        if (DEBUG) {
            CCLogger.verbose(TAG, "update", "Fetching Async");
        }
        
        if (!AuthenticationHelper.isAuthenticated()) {
            CCLogger.verbose(TAG, "update", "cannot update user.  not authenticated!");
            return;
        }


        String url = User.buildFetchUserRequestUrl();

        CompassHttpClient.getInstance().get(url, new HttpClientResultCallback() {

            @Override
            public void didStartRequest() {
                // Set when the request starts rather than before the call, so isUpdating stays
                // false if the request never starts.
                isUpdating.set(true);
            }

            @Override
            public void didFinishRequest(int statusCode, Header[] headers, Object responseString) {

                JSONObject resultObject = (responseString instanceof JSONObject)
                        ? (JSONObject) responseString
                        : null;

                handleUserUpdate(resultObject);
                // Refreshed after handling, because the credential check may have saved profiles
                // through setAccessToken.
                User.this.updateUserProfiles();
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                isUpdating.set(false);

                if (hubError != null) {
                    CCLogger.error(TAG, "didFinishWithError", "failed to get result. statusCode=" + hubError.getStatusCode() + "  hubError=" + hubError.getHubErrorMessage());
                } else {
                    CCLogger.error(TAG, "didFinishWithError: failed to get result.  no hub error generated.");
                }
            }

        });
    }

    /**
     * Blocking form of update. It queues a Volley request whose listener and error listener are
     * the same future, then waits on that future with no timeout. It must not run on the main
     * thread, where Volley delivers responses.
     */
    public void updateSynchronously() {

        if (!AuthenticationHelper.isAuthenticated()) {
            return;
        }

        isUpdating.set(true);
        CCLogger.verbose(TAG, "updateSynchronously", "");

        String url = User.buildFetchUserRequestUrl();

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = new JsonObjectRequest(url, null, future, future) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Adds the app's standard headers to each request.
                return NetworkQueue.insertStandardHeaders(super.getHeaders());
            }
        };
        NetworkQueue.getInstance().addToRequestQueue(request);

        try {
            JSONObject updatedUserInfo = future.get();

            if (updatedUserInfo != null) {
                handleUserUpdate(updatedUserInfo);
            }

        } catch (InterruptedException | ExecutionException e) {
            CCLogger.error(TAG, "updateSynchronously: ", e.getMessage());
        }
        // Cleared after both success and failure; handleUserUpdate also clears it.
        isUpdating.set(false);

    }

    /**
     * Shared final step of both update paths. The credential check runs first and is a blocking
     * network call on the current thread. The follow-up work runs only when processUserResult
     * stored new JSON: reload, request survey respondent tokens, sync user group restrictions,
     * reset the notification sync date and broadcast.
     */
    private void handleUserUpdate(JSONObject resultObject) {
        if (hasUserProfiles()) {
            checkUserCredentials();
        }

        if (processUserResult(resultObject)) {
            reload();

            if (DEBUG) {
                CCLogger.log(TAG, "handleUserUpdate", "Sending BroadcastActions.ACTION_USER_UPDATED");
            }

            isUpdating.set(false);

            if (AuthenticationHelper.isAuthenticated()) {
                // An app token covers many events, so tokens are requested for each downloaded
                // event; an event-bound user gets one for the selected event only.
                if (User.getInstance().isAuthenticatedAsAppUser()) {
                    SurveyRespondentAccessToken.requestNewRespondentAccessTokenForDownloadedEvents();
                } else {
                    SurveyRespondentAccessToken.requestNewRepondentAccessTokenForEvent(Event.getSelectedEventOid());
                }
            }

            // This will push out an update that the restrictions for a user have changed so the ui can react accordingly.
            boolean restrictionsChanged = UserGroup.updateUserGroupOids(getUserGroupOids());

            // Content observers of the selected event's group-restrictions URI are told to requery
            // only when the group oids changed.
            if (restrictionsChanged) {
                Uri updatedUri = EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "group-restrictions").build();
                EventContentProvider.notifyForUri(updatedUri, Event.getSelectedEvent(), ApplicationDelegate.getContext().getContentResolver());
            }

            // Reset the notification sync timer.
            EventSetting.deleteSettingForName("notificationLastSyncDate");

            Intent updatedUserBroadcast = new Intent("com.pelnenix.userUpdated");
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            localBroadcastManager.sendBroadcast(updatedUserBroadcast);

        }

        // Clears the flag even when nothing changed or the result was null.
        isUpdating.set(false);
    }

    /**
     * Blocking call that asks the server for the current token's credential status. It returns
     * null when there are no profiles or the response is not a JSON object, and otherwise the last
     * known status. A merged status logs the user out and stores the response JSON as the new
     * access token through setAccessToken.
     */
    public Status checkUserCredentials() {
        Status status = null;

        if (DEBUG) {
            CCLogger.log(TAG, "checkUserCredentials", "Checking user credentials async");
        }
        
        if (hasUserProfiles()) {
            String url = buildCheckCredentialsUrl();

            CompassHttpClient client = CompassHttpClient.getInstance();

            CompassHttpResult result = client.synchronousGet(url);

            if (result.getError() == null) {
            	
            	Object uncastResult = null;
            	if (result.getResult() != null) {
            		uncastResult = result.getResult().getObject();
            	}
            	
            	uncastResult = (uncastResult instanceof JSONObject) ? (JSONObject) uncastResult : null;
            	
                if (uncastResult == null) {
                	return status;
                }
                
                // A response without a status field counts as invalid.
                String statusString = ((JSONObject) uncastResult).optString("status", "invalid");

                if (DEBUG) {
                    CCLogger.log(TAG, "checkUserCredentials", String.format("updated user info = %s", uncastResult));
                }

                // The enum constant names match the server's lower-case words, so valueOf maps
                // them directly; an unknown word leaves the previous status in place.
                try {
                    credentialStatus = Status.valueOf(statusString);
                } catch (IllegalArgumentException exception) {
                    CCLogger.error(TAG, "checkUserCredentials: ", "invalid status for user. status=" + statusString);
                }

                if (credentialStatus == Status.merged) {
                    AuthenticationHelper.logOut(null);
                    setAccessToken((uncastResult instanceof JSONObject) ? JSONObjectInstrumentation.toString((JSONObject) uncastResult) : ((JSONObject) uncastResult).toString());
                }
            } else {
                HubError hubError = result.getError();
                CCLogger.error(TAG, "checkUserCredentials",
                        "failed to get result. statusCode=" + hubError.getStatusCode() + " hubError=" + hubError.getHubErrorMessage());
            }

            // On an error response this returns whatever status an earlier check left, which may
            // be null.
            status = credentialStatus;
        }

        return status;
    }

    /**
     * Stores new user JSON only when its md5 differs from the stored copy, and returns whether it
     * did. Example: a stored md5 of "a" and a new md5 of "b" stores the JSON and returns true.
     * Equal md5 values return false and store nothing, and null input returns false.
     */
    protected boolean processUserResult(JSONObject resultObject) {
        if (DEBUG) {
            CCLogger.log(TAG, "processUserResult",
                    String.format("resultObject = %s", resultObject));
        }
        if (resultObject == null){
            return false;
        }
        
        boolean userUpdated = false;
        
        // The token and stored JSON are read before anything is saved, so both the destination and
        // the previous JSON reflect the state before this update.
        AccessTokenInfo tokenInfo = getAccessTokenInfo();
        JSONObject oldUserInfo = getCurrentUserInfo();
        
        userUpdated = hasUserInfoChanged(oldUserInfo, resultObject);
        
        if (userUpdated) {
        	deleteAvatar();
        	// No token, or an event-bound token, means the JSON belongs to the selected event's
        	// profile; any other token stores it in the app-wide userInfo setting.
        	if (tokenInfo == null || tokenInfo.isRegCodeUser()) {
                // Without a selected event there is no profile to write to, so the update is
                // dropped and reported as unchanged.
                if (Event.getSelectedEventOid() == null) {
                    CCLogger.error(TAG, "processUserResult",
                            "Error - Could not find token for app or event.");

                    return false;
                }

        		UserProfile guestUserProfile = UserProfile.getSelectedEventProfile();
            
	            if (guestUserProfile == null) {
	                guestUserProfile = new UserProfile();
	                guestUserProfile.setEventOid(Event.getSelectedEventOid());

	            }
	            guestUserProfile.setUserJson((resultObject instanceof JSONObject) ? JSONObjectInstrumentation.toString((JSONObject) resultObject) : resultObject.toString());

	            // The previous JSON is kept next to the new one whenever there was any.
	            if (oldUserInfo != null) {
	                guestUserProfile.setLastUserJson((oldUserInfo instanceof JSONObject) ? JSONObjectInstrumentation.toString((JSONObject) oldUserInfo) : oldUserInfo.toString());
	            }
	                
	            long row = guestUserProfile.save();

	            // save returns a negative row id on failure, and the update is then reported as
	            // unchanged.
	            if (row < 0) {
	                CCLogger.error(TAG, "processUserResult",
	                        "Error - unable to save updated user info.");
	                return false;
	            }
        		// Tells listeners that the event-bound user changed, passing the event oid.
        		User.broadcastUserChanged(true, Event.getSelectedEventOid());

        	} else {
                AppSetting.saveSettingValueForName((resultObject instanceof JSONObject) ? JSONObjectInstrumentation.toString((JSONObject) resultObject) : resultObject.toString(),
                    "userInfo", true);

                // The no-argument form sends is_reg_user as false and no event oid.
                User.broadcastUserChanged();
        	}

            if (DEBUG) {
                CCLogger.log(TAG, "processUserResult", String.format("user updated = true, resultObject = %s", resultObject));
            }
        } else if (DEBUG) {
            CCLogger.log(TAG, "processUserResult", String.format("user updated = false, resultObject = %s", resultObject));
        }

        return userUpdated;
    }

    /**
     * Ensures cached file of Avatar is purged so that new version can be
     * grabbed.
     */
    private void deleteAvatar() {
        BaseLoadable loadable = (BaseLoadable) getUserIcon();
        loadable.invalidate();
    }

    /**
     * Treats the JSON as changed when there is no stored copy or the md5 strings differ. Missing
     * md5 keys compare as empty strings, so two copies that both lack md5 count as unchanged.
     */
    private boolean hasUserInfoChanged(JSONObject oldUserInfo,
            JSONObject resultObject) {
        boolean userUpdated = false;
        
        if (resultObject != null) {
            userUpdated = ((oldUserInfo != null) && 0 == oldUserInfo.optString("md5", "").compareTo(resultObject.optString("md5", ""))) ? false : true;
            
            if (DEBUG) {
                CCLogger.log(TAG, "hasUserInfoChanged",
                    String.format("current user md5 = %s, new user md5 = %s",
                        
                    (oldUserInfo != null) ? oldUserInfo.optString("md5", "NULL") : "NULL",
                       resultObject.optString("md5", "NULL")));
            }
        }
        return userUpdated;
    }

    /**
     * Chooses where the stored user JSON lives from the preferred token. No token gives null, and
     * an app token reads the userInfo setting. An event-bound token reads the selected event's
     * profile, which gives null when no event is selected or the event has no profile.
     */
    private JSONObject getCurrentUserInfo() {
        JSONObject userInfo = null;
        AccessTokenInfo tokenInfo = getAccessTokenInfo();

        if (tokenInfo != null) {
            if (!tokenInfo.isRegCodeUser()) {
                userInfo = (JSONObject) SettingsHelper.settingJSONForName(
                    "userInfo", DBContext.DBContextType.APP);
            } else  {
                if (Event.getSelectedEvent() == null) {
                    return userInfo;
                }
                
                UserProfile selectedEventProfile = UserProfile.getSelectedEventProfile();
                if (selectedEventProfile != null) {
                    userInfo = selectedEventProfile.getUserInfoJson();
                }
            }
        }
        
        return userInfo;
    }

    /**
     * Builds the user fetch URL for an explicit environment and token, unlike the no-argument
     * form, which relies on CompassUriBuilder's appendAccessToken.
     */
    protected static String buildFetchUserRequestUrl(String environment, String token) {
        
        CompassUriBuilder uriBuilder = CompassUriBuilder.buildUpon(CompassUriBuilder.BaseUrlType.ACCOUNTS, environment);
        
        uriBuilder.path(CompassUriBuilder.UrlType.V3_OAUTH_USER_FETCH_URL);
        uriBuilder.appendQueryParameter("access_token", token);
        
        return uriBuilder.build().toString(); 
    }
    
    protected static String buildFetchUserRequestUrl() {
    	
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_USER_FETCH_URL);
        uriBuilder.appendAccessToken();
        
        return uriBuilder.toString();
    }
    
    /**
     * A null oid or token simply leaves that query parameter out.
     */
    protected static String buildEventAssociationUrl(String oid, String token) {
    	
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ASSOCIATED_EVENT_URL);

        if (oid != null) {
            uriBuilder.appendQueryParameter("event_oid", oid);
        }

        if (token != null) {
            uriBuilder.appendQueryParameter("access_token", token);
        }
        
        return uriBuilder.toString();
    }

    /**
     * Credential-check URL carrying the access token that the builder's appendAccessToken adds.
     */
    protected static String buildCheckCredentialsUrl() {
    	
    	CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CHECK_CREDENTIALS);
    	uriBuilder.appendAccessToken();
    	
    	return uriBuilder.toString(); 
    }

    /**
     * Posts an association between the user and an event. It returns with no request and no
     * delegate call when the oid is empty, the session is not authenticated, or there is no local
     * token.
     */
    public void associateEvent(String eventOid, final HttpClientResultCallback delegate) {

        if (!StringUtility.isNullOrEmpty(eventOid) && AuthenticationHelper.isAuthenticated()) {

            final String token = AuthenticationHelper.getLocalAccessToken();
            if (StringUtility.isNullOrEmpty(token)) {
                CCLogger.warn(this.getClass().getSimpleName() + ":associateEvent cannot associate event without authenticated user token.  event oid = " + eventOid);
                return;
            }

            String url = User.buildEventAssociationUrl(eventOid, token);
            CompassHttpClient client = CompassHttpClient.getInstance();

            client.post(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    // Only 200 and 202 refresh the user and reach the delegate; other success
                    // codes end here without a delegate call. The refresh runs only when a profile
                    // is already cached.
                    if (202 == statusCode || 200 == statusCode) {

                        User user = User.getInstance();
                        if (user.hasProfileInfo()) {
                            user.update();
                        }

                        delegate.didFinishRequest(statusCode, headers, response);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonResponse) {
                    super.onFailure(statusCode, headers, e, jsonResponse);
                    HubError hub = new HubError();
                    hub.setHeaders(headers);
                    // 403 and 401 map to specific hub error codes; other statuses set no code
                    // here.
                    if (403 == statusCode) {
                        hub.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                    } else if (401 == statusCode) {
                        hub.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
                    }
                    hub.setHubErrorMessage((jsonResponse instanceof JSONObject) ? JSONObjectInstrumentation.toString((JSONObject) jsonResponse) : null);

                    delegate.didFinishWithError(hub);
                }

                // The string-body failure is reported as the device being offline, with the raw
                // body as the message.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    HubError hub = new HubError();
                    hub.setHeaders(headers);
                    hub.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
                    hub.setHubErrorMessage(responseString);

                    delegate.didFinishWithError(hub);
                }
            });
        }
    }

    /**
     * check to see if this user is associated with a specific
     * event oid.
     */
    public boolean isAssociatedWithEvent(String eventOid) {
        JSONArray allEventOids = getAssociatedEventOids();
        boolean isAssociatedWithEvent = isAssociatedWithEvent(eventOid, allEventOids);
        return isAssociatedWithEvent;
    }

    /**
     * does the specified array contain the Specified string
     * value?
     */
    private boolean isAssociatedWithEvent(String currentOid, JSONArray allOids) {
        // A null oid or a missing event_oids array means the user is not associated.
        if (currentOid == null || allOids == null) { return false; }
        boolean found = false;

        for (int index = 0; index < allOids.length(); index++) {
            String oidString = allOids.optString(index);
            if (oidString.compareTo(currentOid) == 0) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Matches the network's enum name, lower-cased, against the authentications array. Example: a
     * constant named ABC matches the entry "abc" but not "Abc".
     */
    public boolean isAuthenticated(SocialNetwork network) {
        JSONArray authenticatedNetworks = getExtras().optJSONArray("authentications");

        if (authenticatedNetworks == null || network == null) { return false; }
        boolean found = false;

        for (int index = 0; index < authenticatedNetworks.length(); index++) {
            String oidString = authenticatedNetworks.optString(index);
            if (network.name().toLowerCase(Locale.US).compareTo(oidString) == 0) {
                found = true;
                break;
            }
        }

        return found;
    }

    public boolean isBlockedFromEvent(String eventOid) {
        JSONArray blockedOids = getBlockedEvents();
        return arrayContainsValue(blockedOids, eventOid);
    }

    /**
     * Exact string match; entries that getString cannot read are skipped rather than ending the
     * search.
     */
    protected boolean arrayContainsValue(JSONArray json, String value) {
        if (json == null || value == null) { return false; }

        for (int index =0; index < json.length(); index++) {
            try {
                String event = json.getString(index);

                if (event.equals(value)) {
                    return true;
                }
            } catch(JSONException exception) {
                //continue
            }
        }

        return false;
    }

    /**
     * Credential states from the check-credentials response; the constant names equal their text,
     * which checkUserCredentials relies on when it calls valueOf.
     */
    public static enum Status {
        invalid("invalid"), ok("ok"), pending("pending"), merged("merged");

        private final String text;

        private Status(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
    
    public Status getCredentialStatus() {
        return credentialStatus;
    }

    /**
     * A matching role needs type lead_gatherer, an event_oid equal to the selected event, and both
     * organization_oid and submit_url keys. With no selected event no role matches, since equals
     * against a null oid is false.
     */
    public boolean isLeadGathererForSelectedEvent(){
        String selectedEventOid = Event.getSelectedEventOid();
        JSONArray userRoles = getRoles();
        if (userRoles != null){
            for(int i =0; i < userRoles.length(); i ++){
                JSONObject role = userRoles.optJSONObject(i);

                if(role != null &&
                        role.has("type") &&
                        role.has("organization_oid") &&
                        role.has("event_oid") &&
                        role.has("submit_url") &&
                        role.optString("type").equals("lead_gatherer") &&
                        role.optString("event_oid").equals(selectedEventOid)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same role test as isLeadGathererForSelectedEvent, except that organization_oid is
     * not required; returns the first matching role's submit_url, or null.
     */
    public String getLeadSubmitUrl() {

        String url = null;
        JSONArray userRoles = getRoles();
        if (userRoles != null){
            for(int i =0; i < userRoles.length(); i ++){
                JSONObject role = userRoles.optJSONObject(i);

                if(role != null &&
                        role.has("type") &&
                        role.has("event_oid") &&
                        role.has("submit_url") &&
                        role.optString("type").equals("lead_gatherer") &&
                        role.optString("event_oid").equals(Event.getSelectedEventOid())){
                    url = role.optString("submit_url");
                    break;
                }
            }
        }

        return url;
    }


    /**
     * Walks the matching lead-gatherer roles in order and returns the survey of the first one
     * whose organization is stored locally and names a lead retrieval survey. It returns null when
     * no role qualifies, and the survey lookup itself may also return null.
     */
    public Survey getLeadRetrievalSimpleSurvey(){
        Survey leadRetrievalSurvey = null;
        String selectedEventOid = Event.getSelectedEventOid();
        JSONArray userRoles = getRoles();
        if (userRoles != null){
            for(int i =0; i < userRoles.length(); i ++){
                JSONObject role = userRoles.optJSONObject(i);

                if(role != null &&
                        role.has("type") &&
                        role.has("organization_oid") &&
                        role.has("event_oid") &&
                        role.has("submit_url") &&
                        role.optString("type").equals("lead_gatherer") &&
                        role.optString("event_oid").equals(selectedEventOid)){
                    Organization leadOrganization = SyncObject.findFirstByOid(Organization.class, role.optString("organization_oid"));
                    if (leadOrganization != null && leadOrganization.getLeadRetrievalSurveyOid() != null){
                        return SyncObject.findFirstByOid(Survey.class, leadOrganization.getLeadRetrievalSurveyOid());
                    }
                }
            }
        }
        return leadRetrievalSurvey;
    }

    private JSONArray getRoles(){
        return getExtras().optJSONArray("roles");
    }

    /**
     * Returns the oid list stored under the selected event in event_group_oids, converted from the
     * JSON array's string form into a List of strings with Jackson. It returns null when no event
     * is selected, a key is missing, or parsing fails.
     */
    public List<String> getUserGroupOids(){

        //This is formatted differently from the other group oids because only the groups in the selected
        //event are fetched.
        String selectedEventOid = Event.getSelectedEventOid();
        if (selectedEventOid == null) return null;

        try {
            JSONArray oidArray = getExtras().getJSONObject("event_group_oids").getJSONArray(selectedEventOid);
            List<String> oids = null;
            ObjectMapper mapper = new ObjectMapper();
            TypeFactory typeFactory = TypeFactory.defaultInstance();
            oids = mapper.readValue((oidArray instanceof JSONArray)?JSONArrayInstrumentation.toString(oidArray):oidArray.toString(), typeFactory.constructCollectionType(List.class, String.class));
            return oids;
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }


        return null;

    }

    /**
     * Compares idents exactly; when the user has no ident, optString gives an empty string, which
     * matches an attendee whose ident is also empty.
     */
    public boolean isSameAs(Attendee attendee) {
        boolean result = false;
        
        if (attendee != null) {
            String userIdent = getIdent();

            if ( userIdent != null && userIdent.equals(attendee.getIdent()) ) {
                result = true;
            }
        }
        
        return result;
    }

    /**
     * Returns the organization of the first lead_gatherer role for the given event; submit_url is
     * not required here, and a role whose fields cannot be read as strings is skipped.
     */
    public String getOrganizationOidForEvent(String eventOid) {
        //if no event given, return null
        if (TextUtils.isEmpty(eventOid)) { return null; }

        //get roles
        JSONArray userRoles = getRoles();
        if (userRoles == null) { return null; }
        //look for an organization_oid

        for(int i =0; i < userRoles.length(); i ++){

            JSONObject role = userRoles.optJSONObject(i);

            if(role != null) {
                try {
                    if (role.has("event_oid") && eventOid.equals(role.getString("event_oid")) &&
                        role.has("type") && "lead_gatherer".equals(role.getString("type")) &&
                        role.has("organization_oid")) {

                        //return that organization_oid
                        return role.getString("organization_oid");
                    }
                } catch (JSONException e) {
                    // Ignore
                }
            }

        }

        //if no organization_oid, return null
        return null;
    }

    /**
     * Sends a user-change broadcast with is_reg_user and event_oid extras through
     * LocalBroadcastManager, so only receivers in this process get it.
     */
    public static void broadcastUserChanged(boolean isRegCodeUser, String eventOid) {
        Intent broadcast = new Intent("com.pelnenix.userChanged");
        broadcast.putExtra("is_reg_user", isRegCodeUser);
        broadcast.putExtra("event_oid", eventOid);
        
        LocalBroadcastManager localBroadcastManager
            = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        localBroadcastManager.sendBroadcast(broadcast);
    }
    
    public static void broadcastUserChanged() {
        User.broadcastUserChanged(false, null);
    }
}
