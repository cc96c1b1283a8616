package com.pelnenix.bearing.client.global.service;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.Environment;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.util.testing.CalabashHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Utility class used to create URL Strings using predefined base URLs. A new instance should be created every time the
 * URL is required/used as the instance will reference the static variables each time.
 */
public final class CompassUriBuilder {

    //////////////////////////////////////////////
    // Static Constants
    ///////////////////////////////////////////

    public static final String HUB_URL = ApplicationDelegate.getContext().getString(R.string.cc_hub_basesync);
    /**
     * These constants are read from resources once, when the class loads.
     * ApplicationDelegate.getContext() must already return a context the first time any member of
     * this class is touched.
     */
    public static final String ACCOUNTS_URL = ApplicationDelegate.getContext().getString(R.string.cc_hub_accounts);
    public static final String EVENT_CENTER_URL =  ApplicationDelegate.getContext().getString(R.string.cc_event_center_basesync);
    public static final String EVENT_GUIDE_URL = ApplicationDelegate.getContext().getString(R.string.cc_online_event_guide);
    public static final String NX_URL = ApplicationDelegate.getContext().getString(R.string.cc_url_scheme);
    public static final String CHAT_URL = ApplicationDelegate.getContext().getString(R.string.cc_chat);
    public static final String ATTENDEE_DIRECTORY_URL = ApplicationDelegate.getContext().getString(R.string.cc_attendee_directory_basesync);

	public final static String TAG = CompassUriBuilder.class.getSimpleName();

    //////////////////////////////////////////////
    // Global Variables
    ///////////////////////////////////////////

	/**
	 * Used to decide which subset of dynamically generated urls
	 * may need to be cleared when it is time to do so.
	 */
	private static Set<UrlType> eventSpecificUrls;

	/**
	 * The event the event specific urls were last generated for.
	 */
	public static Event theEvent = null;

    /**
     * Mapping that associates the given static context to actual urls.
     */
    private static HashMap<UrlType, String> urlMapper = new HashMap<>();

    /**
     * Builder holding the URL being assembled.
     */
    Uri.Builder builder;

    /**
     * This stays false for the no-argument constructor and the buildUpon factory.
     */
    private boolean initialized;

    static {
        // This block must stay below the urlMapper declaration and the URL constants. Static
        // initializers run in text order, so moving it up would hand refreshUrlMapping a null map
        // or null base URLs.
        refreshUrlMapping();
    }

    /**
     * Creates an empty builder.
     */
    public CompassUriBuilder() {
        builder = new Uri.Builder();
    }

    /**
     * Create a new instance of the builder using the URL specified by the type.
     *
     * @param type
     */
    public CompassUriBuilder(UrlType type) {
        builder = new Uri.Builder();
        // init replaces the empty builder only when the type resolves.
        init(type);
    }

    /**
     * NX specific. Creates a CompassURIBuilder, parsing a URL string.
     */
    public CompassUriBuilder(String url) {
        builder = new Uri.Builder();

        if(!StringUtility.isNullOrEmpty(url)){
            // A non-empty URL replaces the empty builder. A null or empty URL keeps it and leaves
            // initialized false.
            builder = Uri.parse(url).buildUpon();
            initialized = true;

        }
        else{
            initialized = false;
        }
    }

    /**
     * Creates a new instance of the builder using the URL specified by the type.
     */
    private void init(UrlType type) {
        // Event-specific types are only present after refreshEventSpecificUrlMapping has run with
        // a selected event. Until then they land in the else branch.
        if (urlMapper.containsKey(type)) {
            Uri uri = Uri.parse(urlMapper.get(type));
            builder = uri.buildUpon();
            initialized = true;
        }
        else {
            // The builder stays the empty one made by the constructor, so later appends produce a
            // URI without a scheme or authority.
            CCLogger.error(TAG, "CompassUriBuilder", String.format("could not resolve URL from type. type = %s", type));
            initialized = false;
        }
    }

    /**
     * Boolean flag indicating if the CompassUriBuilder has successfully been
     * initialized with a proper builder path.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Uses an effective date and type to append the formatted date as the last path segment.
     *
     * @param type
     */
    public CompassUriBuilder(UrlType type, Date utcEffectiveDate) {
        // The date segment is appended even if the type did not resolve.
        this(type);
        appendRestUrlDate(utcEffectiveDate);
    }


    public CompassUriBuilder(UrlType type, String eventOid) {
        this(type);
        // Only V3_CHECK_EVENT_ACCESS uses eventOid, giving
        // ".../client/v3/events/<oid>/check_access". Every other type ignores it.
        if (type == UrlType.V3_CHECK_EVENT_ACCESS) {
            builder.appendPath(eventOid);
            builder.appendPath("check_access");
        }
    }

    /**
     * Factory method returner a CompassBuilder from a base.
     *
     * @param baseUrlType
     * @return
     */
    public static CompassUriBuilder buildUpon(BaseUrlType baseUrlType, String environmentAttribute){
        Uri.Builder baseBuilder = buildBasePath(baseUrlType, environmentAttribute);

        CompassUriBuilder uriBuilder = new CompassUriBuilder();
        // The base builder replaces the empty one. isInitialized() still returns false for
        // builders made this way.
        uriBuilder.builder = baseBuilder;
        return uriBuilder;
    }

    /**
     * Concrete implementation of the factory method returning the base url for a given type.
     * @param baseUrlType
     * @return
     */
    private static Uri.Builder buildBasePath(BaseUrlType baseUrlType, String environmentAttribute){
        Uri.Builder baseBuilder = new Uri.Builder();
        // The scheme is always https. Only the authority depends on the base type and environment,
        // and types without a case throw.
        baseBuilder.scheme("https");

        switch (baseUrlType){
            case HUB:
                baseBuilder.encodedAuthority(getBaseUrl(R.string.cc_global_hub_basesync, environmentAttribute));
                break;
            case ACCOUNTS:
                baseBuilder.encodedAuthority(getBaseUrl(R.string.cc_global_hub_accounts, environmentAttribute));
                break;
            default:
                throw new UnsupportedOperationException("base url not implemented");
        }

        return baseBuilder;
    }

    /**
     * URL Builder that uses a table name and effective date. This is mostly used for the sync engine.
     * @param type
     * @param tableName
     */
    public CompassUriBuilder(UrlType type, String tableName, Date utcEffectiveDate) {

       this(type);

        // An unresolved type gets no segments at all.
        if (urlMapper.containsKey(type)) {
            builder.appendPath(tableName);

            String path = null;

            switch (type) {

                case V3_SYNC_NEW_UPDATED:
                    path = "new_and_updated";
                    break;

                case V3_SYNC_DELETED:
                    path = "deleted";
                    break;

                default:
                    break;
            }

            builder.appendPath(path);
            // The result has the form ".../e/<oid>/<tableName>/new_and_updated/<formatted
            // date>.js".
            builder.appendPath(DateUtility.formatDatetimeForRESTURL(utcEffectiveDate) + ".js");
        }

    }

    /**
     * The global enum type of URLs to be used when creating the encoded path.
     * All URLs need to handled appropriately in @ CompassUriBuilder
     */
    public static enum UrlType {
        NX_SCHEME,
        NX_AUTHENTICATE_CALLBACK,
        NX_WEBVIEWDONE_CALLBACK,

        V3_CLIENT,
        V3_BASE_URL,
        V3_EVENT_FETCH_SCOPED_URL,
        V3_EVENT_FETCH_URL,
        V3_ASSOCIATED_EVENT_URL,

        V3_OAUTH_AUTHENTICATE_URL,
        V3_OAUTH_LOGOUT_URL,
        V3_OAUTH_TOKEN_FETCH_URL,
        V3_OAUTH_USER_FETCH_URL,
        V3_EVENT_REQUEST_ATTENDANCE,
        V3_OAUTH_AUTHENTICATE_EVENT_URL,

        V3_COMPASS_USER_ACCOUNT_URL,
        V3_COMPASS_USER_PROFILE_URL,
        V3_REG_CODE_USER_PROFILE_URL,
        V3_USER_AVATAR_URL,
        V3_USER_HIDE_ON_ATTENDEE_LIST_URL,

        //Contact URLs
        V3_CONTACT_SHARING_URL,
        V3_CONTACT_SHARING_LIST_RECIEVED_URL,
        V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL,
        V3_CONTACT_SHARING_LIST_SHARED_URL,
        V3_CONTACT_SHARING_ACCEPT_URL,
        V3_CONTACT_SHARING_IGNORE_URL,
        V3_CONTACT_SHARING_SHARE_CONTACT_URL,
        V3_CONTACT_SHARING_UNSHARE_CONTACT_URL,

        //MyScheduleURLs
        V3_MY_SCHEDULE_LIST_ITEMS_URL,
        V3_MY_SCHEDULE_ADD_ITEM_URL,
        V3_MY_SCHEDULE_UPDATE_ITEM_URL,
        V3_MY_SCHEDULE_DELETE_ITEM_URL,
        V3_MY_SCHEDULE_ADD_INVITEE_URL,
        V3_MY_SCHEDULE_UPDATE_INVITEE_URL,

        //sync urls
        V3_SYNC_AGGREGATE,
        V3_SYNC_NEW_UPDATED,
        V3_SYNC_DELETED,
        V3_SYNC_USER_AGGREGATE,

        V3_USER_DOWNLOADS,
        V3_CHECK_EVENT_ACCESS,
        V3_BOOKMARK_URL,
        V3_RATING_URL,
        V3_DOCUMENT_VIEWER_URL,
        V3_NOTES_URL,
        V3_CHECKIN_URL,
        V3_SHARES_URL,
        V3_ATTENDEE_LIST_URL,
        V3_ATTENDEE_DIRECTORY_URL,
        V3_EVENT_THEME,
        V3_EVENT_SURVEYS,
        V3_PUSH_NOTIFICATIONS,
        V3_ACTIVITIY_FETCH_EXTRAS,
        V3_ONLINE_EVENT_GUIDE,
        V3_PHOTO_UPLOAD_URL,
        V3_GALLERY_URL,
        V3_CHECK_CREDENTIALS,

        //Social Networking
        V3_SOCIAL_ONE_TAP,

        V3_SOCIAL_FEED,

        V3_MESSAGING_CHANNELS,

        V3_MESSAGING_SUBSCRIPTIONS,

        V3_MESSAGING_BLOCK,
    }

    /**
     * Used to distiguish different base Urls.
     */
    public enum BaseUrlType{
        HUB,
        ACCOUNTS,
    }

    /**
     * Returngs the app oid from the values.xml resources
     *
     * @return unencoded App Oid
     */
    public static String getAppOid() {
        return ApplicationDelegate.getContext().getResources().getString(R.string.cc_application_oid);
    }

    /**
     * Populates the urlMapper with the hub specific URLs built from the configured base URLs.
     */
    public static void refreshUrlMapping() {
        HashMap<UrlType, String> hubSpecificUrls = getHubSpecificUrls();
        // putAll only adds or overwrites hub keys, so event-specific entries already present are
        // kept.
        urlMapper.putAll(hubSpecificUrls);

    }

    private static HashMap<UrlType, String> getHubSpecificUrls() {
        HashMap<UrlType, String> hubUrlMap = new HashMap<UrlType, String>();

        hubUrlMap.put(UrlType.NX_AUTHENTICATE_CALLBACK, buildUrl(getNxAppOidBaseUrl(),ApplicationDelegate.getContext().getString(R.string.cc_authentication_host), ""));
        hubUrlMap.put(UrlType.NX_WEBVIEWDONE_CALLBACK, buildUrl(getNxAppOidBaseUrl(),"nxwebviewdone", ""));
        hubUrlMap.put(UrlType.V3_BASE_URL, buildUrl("https", getHubBaseUrl(), ""));
        hubUrlMap.put(UrlType.V3_CLIENT, buildUrl("https", getHubBaseUrl(), "client/v3/"));
        hubUrlMap.put(UrlType.V3_EVENT_FETCH_URL, buildUrl("https", getHubBaseUrl(), "client/v3/events"));
        hubUrlMap.put(UrlType.V3_EVENT_FETCH_SCOPED_URL, buildUrl("https", getHubBaseUrl(), String.format("client/v3/apps/%s/events", getAppOid())));

        hubUrlMap.put(UrlType.V3_OAUTH_AUTHENTICATE_URL, buildUrl("https", getAccountAuthBaseUrl(), "oauth/event_site/authorize"));
        hubUrlMap.put(UrlType.V3_EVENT_REQUEST_ATTENDANCE, buildUrl("https", getHubBaseUrl(), "client/v3/user/request_attendance"));
        hubUrlMap.put(UrlType.V3_OAUTH_LOGOUT_URL, buildUrl("https", getAccountAuthBaseUrl(), "oauth/logout"));
        hubUrlMap.put(UrlType.V3_OAUTH_TOKEN_FETCH_URL, buildUrl("https", getAccountAuthBaseUrl(), "oauth/access_token"));
        hubUrlMap.put(UrlType.V3_OAUTH_USER_FETCH_URL, buildUrl("https", getAccountAuthBaseUrl(), "oauth/user.json"));
        hubUrlMap.put(UrlType.V3_COMPASS_USER_ACCOUNT_URL, buildUrl("https", getAccountAuthBaseUrl(), "user/edit"));
        hubUrlMap.put(UrlType.V3_COMPASS_USER_PROFILE_URL, buildUrl("https", getAccountAuthBaseUrl(), "user/profile"));
        hubUrlMap.put(UrlType.V3_USER_AVATAR_URL, buildUrl("https", getAccountAuthBaseUrl(), "client/v3/user/avatar"));

        hubUrlMap.put(UrlType.V3_USER_DOWNLOADS, buildUrl("https", getHubBaseUrl(), String.format("/client/v3/user/apps/%s/event_downloads", getAppOid())));
        hubUrlMap.put(UrlType.V3_CHECK_EVENT_ACCESS, buildUrl("https", getHubBaseUrl(), String.format("/client/v3/events")));
        hubUrlMap.put(UrlType.V3_ASSOCIATED_EVENT_URL, buildUrl("https", getHubBaseUrl(), "client/v3/user/event_associations"));
        hubUrlMap.put(UrlType.V3_PUSH_NOTIFICATIONS,buildUrl("https", getEventCenterBaseUrl(), "notifications"));

        return hubUrlMap;
    }

    protected static String buildUrl(String scheme, String authority, String path) {

    	Uri.Builder builder = null;
    	// The proxy is tried only in integration testing and only for proxied authorities. A null
    	// mapping falls through to the normal build below.
    	if (CalabashHelper.TESTING_INTEGRATION && CalabashHelper.isProxied(authority)) {
    		
    		// try to map it to the calabash proxy. if null is returned, the url was not mapped
    		String mappedUrl = CalabashHelper.mapUrl(scheme, authority, path);
    		if (mappedUrl != null) {
    			// url successfully mapped to calabash proxy
    			builder = Uri.parse(mappedUrl).buildUpon();
    		}
    	}
    	
    	if (builder == null) {
    		builder = new Uri.Builder();
            builder.scheme(scheme);
            builder.encodedAuthority(authority);
            // path() takes an unencoded path, and the builder encodes it when building.
            builder.path(path);
    	}
    	
        return builder.build().toString();

    }

	/**
	 * Inject the current selectedEvent related urls.
	 */
	public static void refreshEventSpecificUrlMapping() {
		// theEvent is updated even when no event is selected, so it can become null here.
		theEvent = Event.getSelectedEvent();
		if (null == theEvent) {
			clearEventSpecificUrls();
		} else {
	    	String oid = theEvent.getOid();
			HashMap<UrlType, String> eventUrlMap = generateEventSpecficUrls(oid);
			// Every call generates the same key set, so putAll replaces all of the previous
			// event's values with the new event's.
			urlMapper.putAll(eventUrlMap);
		}
	}

	private static HashMap<UrlType, String> generateEventSpecficUrls(String oid){
		HashMap<UrlType, String> eventUrlMap = new HashMap<UrlType, String>();

		eventUrlMap.put(UrlType.V3_CONTACT_SHARING_URL,buildUrl("https", getHubBaseUrl(), String.format("/%s/contacts/", oid)));
		eventUrlMap.put(UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL,buildUrl("https", getAccountAuthBaseUrl(), String.format("oauth/event_site/%s/authorize", oid)));

		eventUrlMap.put(UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_URL,buildUrl("https",getHubBaseUrl(), String.format("%s/%s/contacts/list_received", "client/v3/user/events", oid)));
		eventUrlMap.put(UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL,buildUrl("https",getHubBaseUrl(), String.format("%s/%s/contacts/list_received/all", "client/v3/user/events", oid)));
		eventUrlMap.put(UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL,buildUrl("https",getHubBaseUrl(), String.format("%s/%s/contacts/list_shared", "client/v3/user/events", oid)));
		eventUrlMap.put(UrlType.V3_CONTACT_SHARING_ACCEPT_URL,buildUrl("https",getHubBaseUrl(), String.format("%s/%s/contacts/accept", "client/v3/user/events", oid)));
		eventUrlMap.put(UrlType.V3_CONTACT_SHARING_IGNORE_URL,buildUrl("https",getHubBaseUrl(), String.format("%s/%s/contacts/ignore", "client/v3/user/events", oid)));

		eventUrlMap.put(UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL,buildUrl("https",getHubBaseUrl(), String.format("%s/%s/contacts/share_contact", "client/v3/user/events", oid)));
		eventUrlMap.put(UrlType.V3_CONTACT_SHARING_UNSHARE_CONTACT_URL,buildUrl("https",getHubBaseUrl(), String.format("%s/%s/contacts/unshare_contact", "client/v3/user/events", oid)));

		//MySchedule
		eventUrlMap.put(UrlType.V3_MY_SCHEDULE_LIST_ITEMS_URL,buildUrl("https",getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", oid)));
		eventUrlMap.put(UrlType.V3_MY_SCHEDULE_ADD_ITEM_URL,buildUrl("https",getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", oid)));
		eventUrlMap.put(UrlType.V3_MY_SCHEDULE_UPDATE_ITEM_URL,buildUrl("https",getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", oid)));

		eventUrlMap.put(UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL,buildUrl("https",getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", oid)));
		eventUrlMap.put(UrlType.V3_MY_SCHEDULE_DELETE_ITEM_URL,buildUrl("https",getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", oid)));
		eventUrlMap.put(UrlType.V3_MY_SCHEDULE_UPDATE_INVITEE_URL,buildUrl("https",getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", oid)));

		eventUrlMap.put(UrlType.V3_NOTES_URL,buildUrl("https",getHubBaseUrl(), String.format("%s/%s/notes", "client/v3/user/events", oid)));
		eventUrlMap.put(UrlType.V3_CHECKIN_URL,buildUrl("https",getHubBaseUrl(), String.format("%s/%s/checkins", "client/v3/user/events", oid)));
		eventUrlMap.put(UrlType.V3_SHARES_URL,buildUrl("https",getHubBaseUrl(), String.format("%s/%s/shares", "client/v3/user/events", oid)));

		eventUrlMap.put(UrlType.V3_ATTENDEE_LIST_URL,buildUrl("https", getHubBaseUrl(), String.format("%s/%s/attendee_directory", "client/v3/events", oid)));
		eventUrlMap.put(UrlType.V3_ATTENDEE_DIRECTORY_URL,buildUrl("https", getAttendeeDirectoryBaseUrl(), String.format("attendee_directory/%s/sync", oid)));
		eventUrlMap.put(UrlType.V3_EVENT_THEME,buildUrl("https", getEventCenterBaseUrl(), String.format("api/client/events/%s/theme", oid)));
		eventUrlMap.put(UrlType.V3_EVENT_SURVEYS,buildUrl("https", getEventCenterBaseUrl(), String.format("api/client/events/%s/surveys", oid)));
		eventUrlMap.put(UrlType.V3_BOOKMARK_URL,buildUrl("https", getHubBaseUrl(), String.format("%s/%s/bookmarks","client/v3/user/events", oid)));
		eventUrlMap.put(UrlType.V3_RATING_URL,buildUrl("https", getHubBaseUrl(), String.format("%s/%s/ratings","client/v3/user/events", oid)));
		eventUrlMap.put(UrlType.V3_SYNC_AGGREGATE,buildUrl("https", getEventCenterBaseUrl(), String.format("e/%s/synchronization/aggregate/",oid)));
		eventUrlMap.put(UrlType.V3_SYNC_USER_AGGREGATE,buildUrl("https", getHubBaseUrl(),String.format("client/v3/user/event/%s/aggregate",oid)));
		eventUrlMap.put(UrlType.V3_DOCUMENT_VIEWER_URL,buildUrl("https", getEventCenterBaseUrl(),String.format("e/%s/documents/named",oid)));

		eventUrlMap.put(UrlType.V3_SYNC_NEW_UPDATED,buildUrl("https", getEventCenterBaseUrl(),String.format("e/%s",oid)));
		eventUrlMap.put(UrlType.V3_SYNC_DELETED,buildUrl("https", getEventCenterBaseUrl(),String.format("e/%s",oid)));
        eventUrlMap.put(UrlType.V3_ACTIVITIY_FETCH_EXTRAS,buildUrl("https", getHubBaseUrl(),String.format("client/v3/events/%s/activities.json",oid)));

        // The short name comes from the currently selected event, not from the oid parameter. With
        // no selected event, the name is empty and the guide URL path is just "/".
        Event theEvent = Event.getSelectedEvent();
        String event_short_name  = "";
        if (null != theEvent) {
            event_short_name = theEvent.getShortName();
        }
        // this is used to get the OEG_URL for the given event
        eventUrlMap.put(UrlType.V3_ONLINE_EVENT_GUIDE,buildUrl("https", getOnlineEventGuideBaseUrl(), String.format("/%s", event_short_name)));
        eventUrlMap.put(UrlType.V3_PHOTO_UPLOAD_URL,buildUrl("https", getHubBaseUrl(), String.format("client/v3/user/events/%s/photos", oid)));
        eventUrlMap.put(UrlType.V3_GALLERY_URL,buildUrl("https", getHubBaseUrl(), String.format("client/v3/user/events/%s/photos/for_entity/Activity/", oid)));
        eventUrlMap.put(UrlType.V3_CHECK_CREDENTIALS,buildUrl("https", getHubBaseUrl(), String.format("oauth/%s/check.json",oid)));

        //Registration Code URLs
		eventUrlMap.put(UrlType.V3_REG_CODE_USER_PROFILE_URL,buildUrl("https", getAccountAuthBaseUrl(), String.format("registrations/%s/profile", oid)));
        eventUrlMap.put(UrlType.V3_SOCIAL_ONE_TAP,buildUrl("https", getHubBaseUrl(), String.format("/client/v3/user/events/%s/social_connections", oid)));
        eventUrlMap.put(UrlType.V3_SOCIAL_FEED,buildUrl("https", getHubBaseUrl(), String.format("/client/v3/user/events/%s/social_connections", oid)));
        eventUrlMap.put(UrlType.V3_MESSAGING_CHANNELS,buildUrl("https", getChatBaseUrl(), String.format("/api/e/%s/chat/channels", oid)));
        eventUrlMap.put(UrlType.V3_MESSAGING_SUBSCRIPTIONS,buildUrl("https", getChatBaseUrl(), String.format("/api/e/%s/chat/subscriptions", oid)));
        eventUrlMap.put(UrlType.V3_MESSAGING_BLOCK,buildUrl("https", getChatBaseUrl(), String.format("/api/e/%s/chat/block", oid)));
        eventUrlMap.put(UrlType.V3_USER_HIDE_ON_ATTENDEE_LIST_URL, buildUrl("https", getHubBaseUrl(), String.format("client/v3/events/%s/attendee_directory", oid)));

		// This holds the key set view of the map being returned, which is the list of keys later
		// removed from urlMapper. It stays null until the first event is selected.
		eventSpecificUrls = eventUrlMap.keySet();

        return eventUrlMap;
	}

	/**
	 * Clears previously cached acquired urls.
	 * Limiting this to the subset that are eventSpecific.
	 */
	static void clearEventSpecificUrls() {
		// Before any event-specific URLs have been generated there is nothing to remove.
		if (eventSpecificUrls == null)
			return;

		for (UrlType eventSpecificUrlType : eventSpecificUrls) {
			urlMapper.remove(eventSpecificUrlType);
		}

		// Clearing happens only after the removal loop, because the loop reads this set. Once
		// cleared, a repeated call removes nothing.
		eventSpecificUrls.clear();
	}

    /**
     * These all have the context of events.
     */
    public static String getEventCenterBaseUrl() {

        return EVENT_CENTER_URL;
    }

    public static String getNxAppOidBaseUrl() {

        return NX_URL;
    }

    public static String getHubBaseUrl() {
    	return HUB_URL;
    }


    protected static String getBaseUrl(int resourceId, String environmentAttr) {
        return ApplicationDelegate.getContext().getString(resourceId, formEnvironmentAttribute(environmentAttr));
    }

    /**
     * Returns the environment name followed by a dot, or an empty string for production.
     */
    private static String formEnvironmentAttribute(String environmentAttr){
        // environmentAttr must not be null. Production gives "", and any other value gives the
        // value plus a dot, e.g. "staging" becomes "staging.". The result is the format argument
        // for the resource string.
        Environment env = Environment.fromString(environmentAttr.toUpperCase(Locale.US));
        return Environment.PRODUCTION.equals(env) ? "" : environmentAttr + ".";
    }

    public void path(UrlType type){
        // No oid is passed, so only the types that don't need one resolve meaningfully.
        path(type, null);
    }
    /**
     * Sets the path for the given type, using the event oid where the type needs one.
     *
     * @param type
     */
    public void path(UrlType type, String eventOid) {
        String path = null;
        switch (type) {
            case V3_OAUTH_USER_FETCH_URL:
                path = "oauth/user.json";
                break;

            case V3_OAUTH_AUTHENTICATE_URL:
                path = "oauth/event_site/authorize";
                break;

            case V3_OAUTH_AUTHENTICATE_EVENT_URL:
                path = String.format("oauth/event_site/%s/authorize", eventOid);
                break;

            case V3_OAUTH_TOKEN_FETCH_URL:
                path = "oauth/access_token";
                break;
            default:
                CCLogger.error(TAG, "path: ", "undefined for type=" + type);
        }
        // Types without a case only log, and leave the current path unchanged. When a path is set,
        // it replaces the whole path rather than appending to it.
        if (path != null) {
            path(path);
        }
    }

    public static String getAccountAuthBaseUrl() {
        return ACCOUNTS_URL;
    }

    public static String getOnlineEventGuideBaseUrl(){
        return EVENT_GUIDE_URL;
    }

    public static String getChatBaseUrl() {
        return CHAT_URL;
    }

    public static String getAttendeeDirectoryBaseUrl() {
        return ATTENDEE_DIRECTORY_URL;
    }

    /**
     * Append the encoded url string.
     *
     * @param newSegment
     */
    public CompassUriBuilder appendEncodedPath(String newSegment) {
        builder.appendEncodedPath(newSegment);
        return this;
    }

    /**
     * Append the url string, encoded.
     */
    public CompassUriBuilder appendPath(String newSegment) {

        builder.appendPath(newSegment);
        return this;
    }

    /**
     * Append an encoded query parameter.
     */
    public CompassUriBuilder appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);
        return this;
    }

    /**
     * Append the local access token as a query parameter when the user is authenticated.
     */
    public CompassUriBuilder appendAccessToken() {

        // When the user is not authenticated, the builder is returned unchanged and no
        // access_token parameter is added.
        return (AuthenticationHelper.isAuthenticated() ? appendQueryParameter("access_token", AuthenticationHelper.getLocalAccessToken() ) : this);
    }

    /**
     * formats the date in the correct format for REST based URL to request date specific info.
     *
     * @param utcEffectiveDate
     */
    private CompassUriBuilder appendRestUrlDate(Date utcEffectiveDate) {

        String urlDate = DateUtility.formatDatetimeForRESTURL(utcEffectiveDate);

        // REST sync URLs end in the formatted date plus ".js".
        builder.appendPath(urlDate + ".js");

        return this;
    }

    /**
     * Builds and returns the URI from the current builder.
     */
    public Uri build() {

        return builder.build();
    }

    /**
     * Returns the string of the builder
     */
    @Override
    public String toString() {

        return builder.build().toString();
    }

    /**
     * Set the encoded path in the Uri.Builder
     *
     * @param path
     */
    public void encodedPath(String path) {
        builder.encodedPath(path);
    }

    /**
     * set the path in the Uri.Builder
     *
     * @param part
     */
    public void path(String part) {
        builder.path(part);
    }

    public static String addContext(String url,String context){
        if(!TextUtils.isEmpty(context)){
            // The separator depends on whether the URL already has a query. For example, "a?b=1"
            // with context "x" gives "a?b=1&context=x". The context is inserted as is, without
            // encoding. A null or empty context returns the URL unchanged.
            String separator = url.contains("?")? "&":"?";
            return String.format("%s%scontext=%s",url,separator,context);
        }
        return url;
    }

    /**
     * Helper method to utilize a type name and oid to form a partial path to that item in the OEG
     * @param entityType type the CCM controlled type that the context holds
     * @param oid global id of the given item
     * @return String url which given the proper base to call CompassUriBuilder methods on
     */
    public static String buildOEGDetailPageUrl(String entityType, String oid){
        String entityName = EntityMetadata.modelClassNameForTableName(entityType);
        // A table name with no model class gives null instead of a URL.
        if(entityName == null){
            return null;
        }

        CompassUriBuilder uriBuilder = new CompassUriBuilder(UrlType.V3_ONLINE_EVENT_GUIDE);

        // Locale.US keeps the lowercase segment independent of the device locale, such as Turkish
        // dotless i.
        return uriBuilder.appendPath(entityName.toLowerCase(Locale.US)).appendPath(oid).toString();
    }
    /**
     * Helper method to get a url for an event's survey
     * @param eventOid oid for the current event
     * @return String url which given the proper base to call CompassUriBuilder methods on
     */
    public static String getSurveyRespondentUrl(String eventOid){
        // A null or empty oid gives null instead of a URL.
        if(TextUtils.isEmpty(eventOid)){
            return null;
        }

        CompassUriBuilder uriBuilder = new CompassUriBuilder(UrlType.V3_EVENT_FETCH_URL);

        uriBuilder.appendPath(eventOid);
        uriBuilder.appendPath("respondents");
        return uriBuilder.toString();
    }

    public static String getAuthenticationUrl(String eventOid, String redirectUrl){
        Uri.Builder uriBuilder = Uri.parse(buildUrl("https", ApplicationDelegate.getContext().getString(R.string.cc_authentication_service), "")).buildUpon();

        uriBuilder
                .appendPath("login")
                .appendPath("e")
                .appendPath(eventOid)
                .appendPath("login")
                .appendQueryParameter("authorized_redirect", redirectUrl);

        return uriBuilder.toString();
    }
}
