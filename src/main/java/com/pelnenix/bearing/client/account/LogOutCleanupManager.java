package com.pelnenix.bearing.client.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelnenix.bearing.account.CCAccountLogoutService;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventModuleManager;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class that performs all the cleanup logic of logging out 
 */
public class LogOutCleanupManager
{
    private static final String TAG = LogOutCleanupManager.class.getSimpleName();
    private static final String[] USER_DATA_TABLES = {"bookmarks", "compass_items", "ratings", "contacts", "reminders",
            "schedule_items", "schedule_item_invitees", "social_connections", "notifications", "user_groups",
            "deleted_items"};
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    /**
     * Only one branch runs, in this order: the app-user account first, then the selected event,
     * then all registrations. Each branch leaves its own user-changed broadcast.
     */
    protected void clean()
    {
        // Force the last sync date to be erased every time:
        EventSetting.deleteSettingForName("notificationLastSyncDate");

        // The authenticator is told to drop the account before local data is cleared, while the
        // user's ident is still available.
        if (User.getInstance().isAuthenticatedAsAppUser())
        {
            removeCCAccountFromAuthenticator();
            clearCCUserData();
            User.broadcastUserChanged();
        }
        else if (Event.getSelectedEvent() != null)
        {
            // Log out from selected event:
            clearSelectedEventUserData();
            // The selected event's oid is read after cleanup. clearEventData only reselects an
            // event that was not already selected, so this is still the same event.
            User.broadcastUserChanged(true, Event.getSelectedEventOid());
        }
        else if (User.getInstance().hasUserProfiles())
        {
            // Log out from all events:
            clearRegUserData();
            User.broadcastUserChanged();
        }
        
        // No more profiles - clear cached downloads and app settings:
        if (!User.getInstance().hasUserProfiles())
        {
            onNoMoreUserProfiles();
        }

        // On logout clean up the value of has_hidden_events_in_preview
        clearHasHiddenEventsInPreview();
    }

    private void onNoMoreUserProfiles()
    {
        clearCachedDownloads();
        cleanAppSettings();
    }

    /**
     * A CC account logout also removes preview events. Both variants end by reinitializing the
     * HTTP client after cookies and tokens are gone.
     */
    private void clearCCUserData()
    {
        clearUserInfo();
        clearCookies();
        clearPreviewEvents();
        clearEventData();
        onLogout();
        CompassHttpClient.reinitialize();
    }

    private void clearRegUserData()
    {
        clearUserInfo();
        clearEventData();
        clearCookies();
        onLogout();
        CompassHttpClient.reinitialize();
    }

    private void clearSelectedEventUserData()
    {
    	// Repeats the caller's check, since the steps below need a selected event.
    	if (Event.getSelectedEvent() == null) {
    		return;
    	}
    	
        clearCurrentProfile();
        clearCookies();
        clearEventData(Event.getSelectedEvent());
        onLogout();
        CompassHttpClient.reinitialize();
    }
    
    /**
     * Clearing each profile's event makes that event the selected one. The original selection is
     * restored afterwards. If nothing was selected before, the last cleared event stays selected.
     * No profiles means nothing changes.
     */
    public void clearRegCodeUserData()
	{
		Event currentEvent = Event.getSelectedEvent();
		
        List<UserProfile> userProfiles = SyncObject.findByCriteria(UserProfile.class, null) ;
        if (userProfiles.size() == 0) {
        	return;
        }
        
        for (UserProfile profile : userProfiles)
        {
        	clearUserProfileData(profile);
        }
        
        if (currentEvent != null) {
        	Event.setSelectedEvent(currentEvent);
        }
	}
    
    private void clearUserProfileData(UserProfile profile) {
    	// Profiles whose event is no longer stored are skipped, and their event profile is left in
    	// place.
    	Event profileEvent = Event.findFirstByOid(Event.class, profile.getEventOid());
    	if (profileEvent != null) {
    		clearEventData(profileEvent);
    		User.getInstance().clearEventProfile(profileEvent.getOid());
    	}
    }

    protected void removeCCAccountFromAuthenticator()
    {
        // Get the package name for the authenticator to which we need to send our explicit intent:
        String authenticatorPackage = PreferencesHelper.getAuthenticatorPackageName();
        // No recorded authenticator package means no system account was used.
        if (authenticatorPackage == null)
        {
            // nothing to do:
            return;
        }

        Context context = ApplicationDelegate.getContext();

        Intent i = new Intent();
        i.putExtra("ident", User.getInstance().getIdent());

        // We need to get the class name of the CCAccountLogoutService
        // We also need to get the package name of the authenticator app and send out the intent to that app
        String logOutServiceClassName = CCAccountLogoutService.class.getPackage().getName() + "." + CCAccountLogoutService.class.getSimpleName();
        CCLogger.log(TAG, "removeCCAccountFromAuthenticator",
                String.format("authenticator package name = %s, logout class name = %s", authenticatorPackage, logOutServiceClassName));
        i.setComponent(new ComponentName(authenticatorPackage, logOutServiceClassName));

        context.startService(i);
    }

    /**
     * Cleans up any app settings that were put in during the last login.
     */
    protected void cleanAppSettings()
    {
        // Reset the flags for saving bookmarks, ratings and schedule items:
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncBookmarks");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncRatings");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncSchedule");
        
        // Let settings know we are no longer using the cc account:
        AppSetting.deleteSettingForName("using_system_account");
        // Delete badges cache:
        AppSetting.deleteSettingForName("my_badge_cache");
    }

    //==========================================================================
    // Removes all preview events downloaded (like for the case when user goes
    // from being authenticated with preview events to the anonymous user)
    //==========================================================================
    private void clearPreviewEvents()
    {
        List<Event> storedEvents = Event.getEvents(null, true);
        if (storedEvents.isEmpty())
        {
            return;
        }

        for (Event event : storedEvents)
        {
            if (event.isPreview())
            {
                // Only downloaded preview events have module data to remove. Every preview event
                // row is deleted either way.
                if (event.isDownloaded())
                {
                    SurveyRespondentAccessToken.clearRespondentForEvent(event.getOid());
                    CCLogger.warn(TAG, "clearPreviewEvents: removing private event = " + event.getName());

                    EventModuleManager moduleManager = new EventModuleManager(event.toJSON());
                    moduleManager.removeEvent();
                }
                event.delete();
            }
        }
    }

    //==========================================================================
    // Removes downloaded event data
    //==========================================================================
    private void clearEventData()
    {
    	// Delete all user data in all downloaded events except user profile/account data @see clearUserInfo
        List<Event> downloadedEvents = Event.getDownloadedEvents();
        if (DEBUG)
        {
            CCLogger.log(TAG, "clearEventData", String.format("downloaded events count = %s", downloadedEvents.size()));
        }
        
        try
        {
        	Event selectedEvent = Event.getSelectedEvent();
        	for (Event event : downloadedEvents)
        	{
        		// This is a reference comparison, so only the exact selected instance is deferred.
        		if (selectedEvent != event)
        		{
        			clearEventData(event);
        		}
        	}
        	// leave selected event (if downloaded) for last
        	if (selectedEvent != null)
        	{
        		clearEventData(selectedEvent);
        	}
        	else
        	{
        		// Without this, the last cleared event would stay selected.
        		Event.setSelectedEvent((Event)null);
        	}
        }
        catch (Exception e)
        {
            CCLogger.error(TAG, "clearEventData", String.format("Error deleting cached events. Error message = %s", e.getLocalizedMessage()), e);
        }
    }
    
    private void clearEventData(Event event)
    {
    	if (DEBUG)
        {
    		CCLogger.log(TAG, "clearEventData", String.format("event = %s, downloaded = %s", event, (event != null ? event.isDownloaded() : false)));
        }
    	
    	// Read before the loop body can change the selection.
    	String selectedEventOid = Event.getSelectedEventOid();

        if (event != null)
        {
        	// reset the respondent as the anonymous user before setting the selected event
        	SurveyRespondentAccessToken.resetRespondentAsAnonymousUserForEvent(event.getOid());
        	
        	// If the event is not the selected one, close its cached db and make it the selected event
        	if ((selectedEventOid == null) || (selectedEventOid.compareTo(event.getOid()) != 0))
        	{        		
        		StorageManager.getInstance().closeEventDatabase(event.getOid());
        		Event.setSelectedEvent(event);
        	}
        	
        	// Cancel reminders:
        	ReminderManager em = new ReminderManager(ApplicationDelegate.getContext());
        	em.removeAllAlarmsForLogOut();

            // Now delete all user data:
            DatabaseQueryHelper queryHelper = new DatabaseQueryHelper();
            for (String userTable : USER_DATA_TABLES)
        	{
        		if (DEBUG)
                {
                    CCLogger.log(TAG, "clearEventData: clearing objects of table=" + userTable);
                }

                // Tables missing from an event's database are skipped rather than passed to
                // deleteAll.
                if (queryHelper.isTableExists(userTable, DBContext.DBContextType.EVENT))
                {
                    queryHelper.deleteAll(DBContext.DBContextType.EVENT, userTable);
                }
        	}

        	// delete event share items in filtered feeds
            FeedItem.deleteAllEventShareInFilteredFeeds();

            // resets feed to have no "XXX 'liked' it"
            FeedItem.clearLikesIncludesYouInUnfilteredFeeds();

        	// clean up EventSetting values on logout
        	EventSetting.cleanupOnLogout();

            AccessHandler.setShowRightsChangeDialogSetting(false);
        }
    }

    private void onLogout()
    {
        CCLogger.warn(TAG, "finish: did finish data cleanup");

        Context context = ApplicationDelegate.getContext();

        // Broadcast that the user was updated:
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
    }

    /**
     * Removes the events recorded in the cached download info from the last
     * login by re-parsing their json, then deletes the setting.
     */
    private void clearCachedDownloads()
    {
        AppSetting pausedEvents = AppSetting.settingForName("cachedDownloadInfo");
        // A missing or empty setting means nothing to remove. In that case the setting is not
        // deleted either.
        if (pausedEvents != null && !StringUtility.isNullOrEmpty(pausedEvents.getAttributeValue()))
        {
            try
            {
                JSONArray eventArray;
                // The value is stored either as a single JSON object or as an array. An object is
                // wrapped into a one-element array when it parses to an event with an oid;
                // otherwise it is EventCache's map of events by oid, whose events are taken.
                if (pausedEvents.getAttributeValue().startsWith("{"))
                {
                    JSONObject eventJSON = JSONObjectInstrumentation.init(pausedEvents.getAttributeValue());
                    Event e = Event.fromJSON(eventJSON);
                    eventArray = new JSONArray();
                    if (e.getOid() != null)
                    {
                        eventArray.put(eventJSON);
                    }
                    else
                    {
                        // EventCache keeps the events by oid
                        for (Iterator<String> oids = eventJSON.keys(); oids.hasNext(); )
                        {
                            eventArray.put(eventJSON.getJSONObject(oids.next()));
                        }
                    }

                }
                else
                {
                    eventArray = JSONArrayInstrumentation.init(pausedEvents.getAttributeValue());
                }
                for (int i = 0; i < eventArray.length(); i++)
                {
                    JSONObject eventJSON = eventArray.getJSONObject(i);
                    Event event = Event.fromJSON(eventJSON);
                    EventDownloadHelper.removeEvent(event);
                }
            }
            catch(Exception e)
            {
                CCLogger.error(TAG, "clearCachedDownloads", String.format("Error - failed to parse json for paused events = %s. Error message = %s", pausedEvents, e.getLocalizedMessage()), e);
            }

            pausedEvents.delete();
        }
    }
    
    /**
     * Clears cookies.
     */
    private void clearCookies()
    {
        // Older Android versions need a CookieSyncManager instance before CookieManager is used.
        CookieSyncManager.createInstance(ApplicationDelegate.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }
    
    /**
     * Clears user info except for event data. This
     * clears user profiles and app access token.
     */
    private void clearUserInfo()
    {
        AuthenticationHelper.clearAccessToken();
        
        // Remove cached My Badge for user:
        String ident = User.getInstance().getIdent();
        MyBadgeCache bcache = new MyBadgeCache();
        // The ident is read before profiles are cleared, so the badge is removed for the user who
        // is logging out.
        bcache.remove(ident).save();

        // clear user profile cache
        User.getInstance().clearCachedProfile();
        // A null criteria deletes every UserProfile row.
        long profileRowsDeleted = UserProfile.delete(UserProfile.class, null);
        
        // Remove access token data from memory:
        User.getInstance().updateAppAccessTokenInfo();
        // Regenerate the profile cache:
        User.getInstance().updateUserProfiles();
        
        if (DEBUG)
        {
            CCLogger.log(TAG, "clearUserInfo", String.format("UserProfile rows deleted = %s", profileRowsDeleted));
        }
    }
    
    /**
     * Clears the current event profile. This
     * does not remove the auth token.
     */
    private void clearCurrentProfile()
    {
        // Only the selected event's profile is removed. The access token and other events'
        // profiles remain.
        User.getInstance().clearEventProfile(Event.getSelectedEventOid());
        
        // clear user profile cache
        User.getInstance().clearCachedProfile();
        User.getInstance().updateUserProfiles();
    }
    
    //==========================================================================
    // Cleaning of this setting so our next preview user won't get a stale
    // value
    //==========================================================================
    private void clearHasHiddenEventsInPreview()
    {
    	AppSetting.deleteSettingForName("has_hidden_events_in_preview");
    }
}
