/*
 * Routes URL strings to screens and external apps. The main openUrl trims the URL, rewrites
 * schedule URLs for the active event and classifies it with NavigationType. PDF, web, phone, mail
 * and survey URLs go straight to their handlers; native URLs open as an Activity through UrlMap,
 * or as a fragment placed in R.id.container under the tag "centerFragment". Event URLs go through
 * openEventUrl, which selects the event and relaunches the event guide or the splash screen. State
 * shared across calls is the singleton, the static location used for image map URLs, the
 * transactionIsPending flag and the analytics "next page view from menu" flag, which openUrl reads
 * and clears on entry.
 */
package com.pelnenix.bearing.client.navigator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.EventSplashController;
import com.pelnenix.bearing.client.eventguide.controller.FullTextSearchFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.util.NXLinkify;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.BannerActivity;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Navigator class contains functions to hand off url based navigation to various open functions for each
 * scheme type
 */
public class Navigator extends BroadcastReceiver
{
    private static final String TAG = Navigator.class.getSimpleName();
    /**
     * Gates every verbose CCLogger.log call in this class; warnings and errors are logged
     * regardless.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_NAVIGATOR;

    /**
     * Created on first getInstance call and reused afterwards; the constructor is private so there
     * is no other way to get one.
     */
    private static Navigator instance = null;
    /**
     * Consulted by both open paths before a native screen is shown. When it declines,
     * openFragmentOrActivity passes the URL to the "access_handler" fragment instead.
     */
    private NavigationAccessController accessControlHandler = new NavigationAccessController();
    /**
     * Shared by every caller because it is static. When set, IMAGE_MAP_DETAIL URLs are replaced by
     * a detail map URL built from its map oid and oid; when null they go on to map handling
     * unchanged.
     */
    static Location location;

    /**
     * Guards against starting a new fragment transaction while another one is still pending.
     */
    private AtomicBoolean transactionIsPending = new AtomicBoolean(false);

    private Navigator()
    {
    }

    /**
     * Creates the single Navigator the first time it is asked for and returns that same object on
     * every later call.
     */
    public static Navigator getInstance()
    {
        if (instance == null)
        {
            instance = new Navigator();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The broadcast's data string is the URL to open, with the receiving context and NEW_TASK,
        // since a receiver context is not an Activity.
        String urlString = intent.getDataString();
        openUrl(urlString, context, Intent.FLAG_ACTIVITY_NEW_TASK, null, null);
    }

    /**
     * Uses the application context, so NEW_TASK is required to start an activity from it.
     */
    public boolean openUrl(String urlString)
    {
        return openUrl(urlString, ApplicationDelegate.getContext(), Intent.FLAG_ACTIVITY_NEW_TASK, null, null);
    }

    /**
     * A flags value of -1 means "set no flags": openNXUrl and the banner path leave the intent
     * flags untouched, while openWeb still applies its own fixed flags.
     */
    public boolean openUrl(String urlString, Context theContext)
    {
        return openUrl(urlString, theContext, -1, null, null);
    }

    /**
     * Same as the full openUrl with no URL to open afterwards.
     */
    public boolean openUrl(String urlString, Context theContext, int flags, Bundle extras)
    {
        return openUrl(urlString, theContext, flags, null, extras);
    }

    public boolean openEventUrl(String eventOid, String urlString, Context theContext)
    {
        return openEventUrl(eventOid, urlString, theContext, null);
    }

    /**
     * Looks the event up by oid and navigates only when the record exists and is downloaded.
     * Otherwise it logs a warning and returns false, so nothing opens for an event that is not on
     * the device.
     */
    public boolean openEventUrl(String eventOid, String urlString, Context theContext, Bundle extras)
    {
        boolean result = false;

        if (DEBUG) {
            CCLogger.log(TAG, "openEventUrl", "eventOid = " + eventOid + ", urlString = " + urlString + ", hasExtras = " + (extras != null));
        }

        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        if ((event != null) && event.isDownloaded()) {
            result = openEventUrl(event, urlString, theContext, extras);
        }
        else {
            CCLogger.warn(TAG, "openEventUrl", "event is not downloaded. Ignoring navigation.");
        }

        return result;
    }

    public boolean openEventUrl(Event event, String urlString, Context theContext, Bundle extras)
    {
        if (DEBUG) {
            CCLogger.log(TAG, "openEventUrl", "event = " + event + ", urlString = " + urlString + ", hasExtras = " + (extras != null));
        }
        boolean result = false;
        try {
            // A missing URL opens the event's home screen.
            if (StringUtility.isNullOrEmpty((urlString))) {
                urlString = "nx://home";
            }

            // The browser is opened, but result stays false on this branch.
            if (urlString.startsWith("http://") || urlString.startsWith("https://")) {
                openUrl(urlString);
            }
            else if (urlString.startsWith("nx://")) {
                String selectedEvent = Event.getSelectedEventOid();
                if (DEBUG) {
                    CCLogger.log(TAG, "openEventUrl", String.format("nxUrl = %s, selected event = %s, event in notification = %s", urlString, selectedEvent, event.getOid()));
                }
                // Switching events in place only happens while the app is visible and an event is
                // already selected; otherwise the event is launched fresh below.
                if (ApplicationDelegate.isForegrounded() && !StringUtility.isNullOrEmpty(selectedEvent)) {
                    // A different event is selected first, and then the event guide is opened from
                    // the application context with the requested URL as the one to open after it.
                    if (selectedEvent.compareTo(event.getOid()) != 0) {
                        if (DEBUG) {
                            CCLogger.log(TAG, "openEventUrl", "Opening to new event " + urlString + ".");
                        }
                        // set new selected event
                        Event.setSelectedEvent(event);
                        //start controller
                        openUrl("nx://eventGuide", ApplicationDelegate.getContext(), Intent.FLAG_ACTIVITY_NEW_TASK, urlString, extras);
                    }
                    else if (selectedEvent.compareTo(event.getOid()) == 0) {
                        if (DEBUG) {
                            CCLogger.log(TAG, "openEventUrl", "Opening to current event " + urlString + ".");
                        }
                        // Same event: the guide is opened from the caller's context, with the URL
                        // passed along to open after it.
                        openUrl("nx://eventGuide", theContext, Intent.FLAG_ACTIVITY_NEW_TASK, urlString, extras);
                        result = true;
                    }
                }
                else {
                    if (DEBUG) {
                        CCLogger.log(TAG, "openEventUrl", "Opening to event url " + urlString + ", application not in foreground.");
                    }
                    // Background or no selection: the event is selected, then launched through the
                    // splash screen (forceSkipSplash false) with NEW_TASK, because -1 maps to that
                    // flag.
                    Event.setSelectedEvent(event);
                    openEvent(event, urlString, -1, extras, false);
                    result = true;
                }
            }
        }
        catch (Exception e) {
            // Any runtime failure during navigation is logged with the event, URL and context, and
            // the method returns false.
            CCLogger.error(TAG, "openEventUrl", String.format("Error opening url for notification. event = %s, urlString = %s, theContext = %s. Error message = %s", event, urlString, theContext, e.getLocalizedMessage()), e);
        }
        return result;
    }

    /**
     * Launches through the splash screen with NEW_TASK and no extras.
     */
    public void openEvent(Event event, String urlString)
    {
        openEvent(event, urlString, -1, null, false);
    }

    public Intent getEventLaunchIntent(Context context, Event event, String urlString, int flags, Bundle extras, boolean forceSkipSplash)
    {
        Intent toLaunch = new Intent(Intent.ACTION_MAIN);
        if (flags == -1) {
            toLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else {
            toLaunch.setFlags(flags);
        }

        if (!forceSkipSplash) {
            Class<? extends Activity> theControllerClass = UrlMap.getInstance().controllerForUrl("nx://splash");
            toLaunch.setClass(context, theControllerClass);
        } else {
            toLaunch.setClass(ApplicationDelegate.getContext(), EventGuideController.class);
        }

        toLaunch.putExtra("nxUrl", urlString);
        // The event must not be null, because its oid is read here.
        toLaunch.putExtra("eventOid", event.getOid());

        if (extras != null) {
            toLaunch.putExtra("com.pelnenix.extraData", extras);
        }

        toLaunch.putExtra("com.pelnenix.activeEvent", event);
        return toLaunch;
    }

    /**
     * Starts from the application context rather than an Activity, so the flags must include
     * NEW_TASK; passing -1 supplies it.
     */
    public void openEvent(Event event, String urlString, int flags, Bundle extras, boolean forceSkipSplash)
    {
        Intent toLaunch = getEventLaunchIntent(ApplicationDelegate.getContext(), event, urlString, flags, extras, forceSkipSplash);
        ApplicationDelegate.getContext().startActivity(toLaunch);
    }

    public boolean openUrl(String urlString, Context theContext, int flags, String urlToOpenAfter)
    {
        return openUrl(urlString, theContext, flags, urlToOpenAfter, null);
    }

    /**
     * Does nothing when either argument is null. PdfOpenManager reports the local or remote path
     * through onAssetReady, which is forwarded with the captured context so the viewer opens from
     * the same context.
     */
    public void openPdfAsset(Asset asset, final Context theContext)
    {
        if (asset != null && theContext != null) {
            final PdfOpenManager mgr = new PdfOpenManager(asset)
            {
                @Override
                public void onAssetReady(String assetDownloadPath)
                {
                    Navigator.this.onAssetReady(assetDownloadPath, theContext);
                }
            };

           mgr.open(theContext);
        }
    }

    /**
     * Opens the given url in the given context.
     *
     * @param urlString         url to open
     * @param theContext        context to open it in
     * @param flags             any flags to set
     * @param urlToOpenAfter    url to open once the target of urlString has been launched
     * @param extras            extra data to pass along
     * @return true if navigation was successful.
     */
    public boolean openUrl(String urlString, Context theContext, int flags, String urlToOpenAfter, Bundle extras)
    {
        // Remains true only for a non-empty URL; a null or empty URL falls through to the final
        // return false.
        boolean navigate = true;
        // Reads and clears the analytics menu flag at entry, so any early return leaves it false.
        // It is put back at the setNextPageViewFromMenu call below only after the URL passes the
        // type and connectivity checks.
        boolean fromDrawer = AnalyticsEngine.getNextPageViewFromMenu().getAndSet(false);
        if (DEBUG) CCLogger.log(TAG, "openUrl", String.format("urlString = %s, theContext = %s, flags = %s, urlToOpenAfter = %s", urlString, theContext, flags, urlToOpenAfter));
        if (StringUtility.isNullOrEmpty(urlString)) {
            navigate = false;
        }

        if (navigate) {
            // Leading and trailing spaces are removed before the URL is classified.
            urlString = urlString.trim();

            // Adjust the schedule url if necesssary for the meeting scheduler
            Event activeEvent = ActiveEventHelper.getActiveEvent(theContext);
            // May rewrite schedule-related URLs for the meeting scheduler of the active event; all
            // later steps use the rewritten u.
            String u = NavigatorUrl.interceptScheduleRelatedUrl(urlString, activeEvent);


            // Determine the appropriate handler to launch the urlString
            NavigationType type = NavigationType.typeForUrl(u);
            // PDF, WEB, TEL, EMAIL and SURVEY return straight from their handlers. The map types
            // are rewritten and then continue; ACTIVITY and FRAGMENT continue unchanged; INVALID
            // and unknown types stop with false.
            switch(type) {
                case PDF:
                    return openPdfUrl(u, theContext);
                case WEB:
                    final String https = u.replaceFirst("HTTPS", "https");
                    final String http = https.replaceFirst("HTTP", "http");
                    return openWeb(http, theContext, flags);
                case TEL:
                    return openDialer(u, theContext);
                case EMAIL:
                    return openMailer(u, theContext);
                case SURVEY:
                    return openSurvey(u, theContext);
                case IMAGE_MAP_DETAIL: // leads to map detail
                    if (location != null) {
                        u = NavigatorUrl.detailMapUrlWithTableNameAndOid(location.getMapOid(), location.getOid());
                    }
                case MAP_DETAIL:
                    // map detail
                    StringBuilder imgUrl = new StringBuilder("nx://map");
                    Uri t = Uri.parse(u);
                    String params = t.getEncodedQuery();
                    if (!StringUtility.isNullOrEmpty(params)) {
                        imgUrl.append("?").append(params);
                    }
                    u = imgUrl.toString();
                    // Re-evaluate the new url since we parsed out some URL stuff and we don't want to look like a different kind of navigation:
                    type = NavigationType.typeForUrl(u);
                    break;
                case ACTIVITY:
                case FRAGMENT:
                    break;

                case INVALID:
                default:
                    return false; // return out so we don't interpret this as a click url, etc
            }

            // Guards against the rewrites above yielding an empty URL.
            if (StringUtility.isNullOrEmpty(u)) {
                return false;
            }

            // if it's a click url and we don't have data, notify the user and return false
            if (NavigationType.isClickUrl(u) && (!NetworkAvailabilityCheck.isNetworkAvailable())) {
                SimpleAlertDialogBuilder.showCheckConnectivityDialog(theContext);
                return false;
            }
            // The flag is restored just before handing off, because the open path reads it again
            // to attribute the page view.
            AnalyticsEngine.setNextPageViewFromMenu(fromDrawer);

            // The feature setting picks the legacy all-Activity path; otherwise fragments are used
            // where the URL type allows.
            if (ApplicationSettings.isFeatureEnabled("activity_based_navigation")) {
                return openAsActivity(u, urlToOpenAfter, theContext, flags, type, extras);
            }
            else {
                return openFragmentOrActivity(u, theContext, flags, urlToOpenAfter, extras, type);
            }
        }
        return false;
    }

    /**
     * Copies the saved state of the banner fragment for this form factor (tag
     * "bannerFragmentTablet" or "bannerFragmentPhone") into extra under
     * "com.pelnenix.banner.state", so the next screen can restore it. extra is modified in place
     * and must be non-null whenever that fragment exists. Contexts that are not a
     * FragmentActivity, or have no banner fragment, leave extra unchanged.
     */
    private void saveWidgetStates(Context context, Bundle extra)
    {
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity)context;
            String tag = "bannerFragment" + (ApplicationDelegate.isTablet() ? "Tablet" : "Phone");
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                Bundle bannerBundle = new Bundle();
                fragment.onSaveInstanceState(bannerBundle);
                extra.putBundle("com.pelnenix.banner.state", bannerBundle);
            }
        }
    }

    /**
     * Deprecated: used when the feature "activity_based_navigation" is enabled
     */
    @Deprecated
    private boolean openAsActivity(String urlString, String urlToOpenAfter, Context theContext, int flags, NavigationType type, Bundle extras) {

        // true only when an ACTIVITY URL resolves to a controller and openNXUrl is called. The
        // BannerActivity branch starts an activity but leaves result false, and a denied access
        // check does nothing and returns false.
        boolean result = false;
        if (accessControlHandler.shouldProceed(urlString, theContext)) {
            Event activeEvent = ActiveEventHelper.getActiveEvent(theContext);

            // If 'extras' is null then we should also send an empty bundle.
            Bundle bundle = buildBundle(urlString, extras);
            if (bundle == null) {
                bundle = new Bundle();
            }

            // Banner state goes into the same bundle that is handed to the next screen.
            saveWidgetStates(theContext, bundle);

            // Every non-ACTIVITY type, including FRAGMENT and the rewritten map URLs, falls to the
            // banner WebView branch below.
            if (type == NavigationType.ACTIVITY) {
                Class<? extends Activity> theControllerClass = UrlMap.getInstance().controllerForUrl(urlString);
                if (theControllerClass == null) {
                    // Treat click urls that lead to a controller the same as all click urls
                    CCLogger.warn(TAG, "openUrl:"+urlString+" class not found, failed to open");
                } else {
                    // A controller is available for this class.  open it now.
                    openNXUrl(urlString, theContext, flags, urlToOpenAfter, theControllerClass, bundle);
                    result = true;
                }
            } else {
                //If all else fails, try to load a banner and pass the url to a WebView

                Class<? extends Activity> theControllerClass = BannerActivity.class;
                Intent intent = new Intent(theContext, theControllerClass);
                intent.putExtra("com.pelnenix.client.navigator.load_url", urlString);
                intent.putExtra("com.pelnenix.activeEvent", activeEvent);
                intent.putExtra("com.pelnenix.extraData", bundle);
                // A value of -1 leaves the intent's default flags.
                if (flags != -1) {
                    intent.setFlags(flags);
                }
                theContext.startActivity(intent);

                // overridePendingTransition exists only on Activity, so other contexts get the
                // default animation.
                if (theContext instanceof Activity) {
                    ((Activity) theContext).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                ErrorTracker.leaveUrlBreadcrumb(urlString);
            }
        }
        return result;
    }



    /**
     * Turns the URL's query parameters into a Bundle. A comma-separated value becomes a String[]
     * unless the key is "title" or "listName". Example: "ids=a,b" gives putStringArray("ids",
     * {"a","b"}), "oid=5" gives putString("oid","5"), and "title=A,B" stays the string "A,B".
     * Caller extras are nested under "com.pelnenix.extraData". The result is null when there are
     * no parameters and no extras.
     */
    protected static Bundle buildBundle(String urlString, Bundle extras)
    {
        Bundle bundle = null;
        try {
            // For click URLs the map also holds "clickShortName", so such a URL always yields a
            // non-null bundle.
            Hashtable<String, String> queryParamMap = generateQueryParamMap(urlString);

            if (!(queryParamMap.isEmpty())) {
                bundle = new Bundle();
                for (Map.Entry<String, String> currentEntry : queryParamMap.entrySet()) {
                    String currentKey = currentEntry.getKey();
                    String currentValue = currentEntry.getValue();
                    String[] valueArray = null;
                    // These two keys are free text and may legitimately contain commas, so they
                    // are never split.
                    if (!currentKey.equals("title") && !currentKey.equals("listName")) {
                        valueArray = currentValue.split(",");
                    }

                    // A value without a comma splits into one element and is stored as a plain
                    // String.
                    if ((valueArray != null) && (valueArray.length > 1)) {
                        bundle.putStringArray(currentKey, valueArray);
                    }
                    else {
                        bundle.putString(currentKey, currentValue);
                    }
                }
            }
            if (extras != null) {
                if (bundle == null) {
                    bundle = new Bundle();
                }
                // The active event is moved out of the caller's extras to the top level and
                // removed from them, so it is not carried twice. This changes the caller's Bundle.
                if (extras.containsKey("com.pelnenix.activeEvent")) {
                    bundle.putParcelable("com.pelnenix.activeEvent", extras.getParcelable("com.pelnenix.activeEvent"));
                    extras.remove("com.pelnenix.activeEvent");
                }
                // Whatever remains of extras is nested, not merged, so receivers read it under the
                // extraData key.
                bundle.putParcelable("com.pelnenix.extraData", extras);
            }
        }
        catch (IllegalArgumentException e) {
            // use the extras we have from the widget
            bundle = extras;
            // On a malformed query, any partial bundle is discarded and the caller's extras
            // (possibly null) are returned unchanged.
            CCLogger.error(TAG, "openFragmentOrActivity: ",  "bad parameters for url=" + urlString);
        }
        return bundle;
    }

    /**
     * If url is correct format and represents a custom list, detail, or fragment,
     * returns true (indicates we can print out line item), false otherwise
     * */
    public static boolean isSupportedURL (String urlString)
    {
        // Every type except INVALID counts, including web, phone and mail URLs.
        return !(NavigationType.typeForUrl(urlString).equals(NavigationType.INVALID));
    }

    private boolean shouldPopStack(String urlString)
    {
        return (ApplicationDelegate.isTablet() && urlString.contains(TrackedParameterContext.ACTION_CONTEXT_HOME.toString())) ||
                urlString.contains("search") ||
                urlString.contains("nx://home");
    }

    /*
     * NB: that if default fragment isn't loaded into the BACKSTACK then popping to it will load back to a black view because the MapDetail, etc isn't managed by the view system
     */
    public static void popStack(Context context)
    {
        // Contexts that are not a FragmentActivity, or that have an empty back stack, are left
        // alone.
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity)context;
            FragmentManager mgr = activity.getSupportFragmentManager();
            if (mgr.getBackStackEntryCount() > 0) {
                try {
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once. If the
                    // state is already saved, the IllegalStateException is swallowed and the stack
                    // stays as it was.
                    mgr.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (IllegalStateException e) {
                    // Absorb the exception and hope that this opens a bit later.
                }
            }
        }
    }

    /**
     * Starts the given controller class for a native URL. Returns false without acting on an empty
     * URL or a null context, and also when the Activity is not found; in that case the user gets a
     * toast. The bundle's layout depends on urlToOpenAfter, so receivers must read it accordingly.
     */
    private boolean openNXUrl(String urlString, Context theContext, int flags, String urlToOpenAfter, Class<?> theControllerClass, Bundle bundle) {
        boolean toRet = false;
        if (!(StringUtility.isNullOrEmpty(urlString)) && theContext != null) {
            Intent myIntent = new Intent(theContext, theControllerClass);
            // With a follow-up URL, the controller gets it as "nxUrl" and the bundle nested under
            // extraData.
            if (urlToOpenAfter != null && urlToOpenAfter.length() > 0) {
                myIntent.putExtra("nxUrl", urlToOpenAfter);
                myIntent.putExtra("com.pelnenix.extraData", bundle);
            }
            else if (bundle != null) {
                myIntent.putExtras(bundle);
            }
            if (flags != -1) {
                myIntent.setFlags(flags);
            }
            try {
                ErrorTracker.leaveUrlBreadcrumb(urlString);

                // From an Activity the screen is started for a result, so that Activity can
                // receive a result under request code 50; other contexts use a plain start.
                if (theContext instanceof Activity) {
                    Activity activity = (Activity) theContext;
                    activity.startActivityForResult(myIntent, 50);
                }
                else {
                    theContext.startActivity(myIntent);
                }
                toRet = true;
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(theContext, "Failed to open " + urlString, Toast.LENGTH_SHORT).show();
                CCLogger.error(TAG, "openNXUrl", String.format("Failed to open url. urlString = %s, theContext = %s, flags = %s, urlToOpenAfter = %s, theControllerClass = %s, bundle = %s", urlString, theContext.getClass().getName(), flags, urlToOpenAfter, theControllerClass.getName(), bundle), e);
            }
        }

        return toRet;
    }

    /**
     * true means only that PdfOpenManager was started. Whether a viewer actually opens is decided
     * later in onAssetReady.
     */
    private boolean openPdfUrl(String urlString, final Context theContext) {
        boolean toRet = false;
        if (!(StringUtility.isNullOrEmpty(urlString)) && theContext != null) {
            final PdfOpenManager mgr = new PdfOpenManager(urlString)
            {
                @Override
                public void onAssetReady(String assetDownloadPath)
                {
                    Navigator.this.onAssetReady(assetDownloadPath, theContext);
                }
            };
            mgr.open(theContext);
            toRet = true;
        }
        return toRet;
    }

    /**
     * Returns false for an empty URL or a null context; otherwise the dialer is started from the
     * given context.
     */
    private boolean openDialer(String urlString, Context theContext) {
        Intent dialerIntent = getDialerIntentFromUrl(urlString);
        if (dialerIntent != null && theContext != null) {
            theContext.startActivity(dialerIntent);
            return true;
        }
        return false;
    }

    private Intent getDialerIntentFromUrl(String urlString) {
        Intent dialerIntent = null;

        if (!(StringUtility.isNullOrEmpty(urlString))) {
            // ACTION_DIAL only pre-fills the number in the dialer; it does not place the call.
            dialerIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlString));
            // NEW_TASK lets the dialer start even from a non-Activity context.
            dialerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return dialerIntent;
    }

    /**
     * Returns false for an empty URL or a null context.
     */
    private boolean openMailer(String urlString, Context theContext) {
        Intent mailerIntent = getMailerIntentFromUrl(urlString);
        if (mailerIntent != null && theContext != null) {
            theContext.startActivity(mailerIntent);
            return true;
        }
        return false;
    }

    /**
     * Builds a compose-mail intent from a mailto URL, or returns null for an empty one.
     */
    private Intent getMailerIntentFromUrl(String urlString) {
        Intent mailerIntent = null;
        if (!(StringUtility.isNullOrEmpty(urlString))) {
            NXLinkify.MailtoLinkParts linkParts = NXLinkify.parse(urlString);
            // Cc and bcc are split into address arrays, while subject and body are URL-decoded first.
            String cc = linkParts.getCc();
            String bcc = linkParts.getBcc();
            String subject = linkParts.getSubject();
            String body = linkParts.getBody();
            // SENDTO with a mailto: URI limits the choice to mail apps; the recipient comes from
            // NXLinkify's parse of the URL.
            mailerIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", linkParts.getTo(), null));
            if (!StringUtility.isNullOrEmpty(cc)) {
                mailerIntent.putExtra(Intent.EXTRA_CC, cc.split(","));
            }
            if (!StringUtility.isNullOrEmpty(bcc)) {
                mailerIntent.putExtra(Intent.EXTRA_BCC, bcc.split(","));
            }
            if (!StringUtility.isNullOrEmpty(subject)) {
                try {
                    // URLDecoder turns %xx escapes and '+' into text. Example: "Hello%20there+now"
                    // becomes "Hello there now".
                    mailerIntent.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(subject, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Unable to decode subject.  Sending unencoded string
                    CCLogger.warn(TAG, "Unable to url decode the subject, sending unencoded string.");
                    mailerIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
            }
            if (!StringUtility.isNullOrEmpty(body)) {
                try {
                    mailerIntent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(body, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Unable to decode body.  Sending unencoded string
                    CCLogger.warn(TAG, "Unable to url decode the body, sending unencoded string");
                    mailerIntent.putExtra(Intent.EXTRA_TEXT, body);
                }
            }
        }
        return mailerIntent;
    }

    /**
     * Returns false when the query cannot be parsed or has no "external_id". A non-empty
     * "external_id" is the condition for launching, but the Survey record itself is looked up by
     * the "oid" parameter and launched with no related entity.
     */
    private boolean openSurvey(String urlString, Context theContext) {
        boolean toRet = false;
        Hashtable<String, String> queryParamMap;
        try {
            queryParamMap = NavigatorUrl.parseQueryParameters(urlString);
        }
        catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "openSurvey: ",  "bad parameters for url=" + urlString);
            return toRet;
        }
        String surveyId = queryParamMap.get("external_id");
        String surveyOid = queryParamMap.get("oid");
        if (!TextUtils.isEmpty(surveyId)) {
            Survey survey = SyncObject.findFirstByOid(Survey.class, surveyOid);
            SurveyHelper surveyHelper = new SurveyHelper(survey, null, theContext);
            surveyHelper.launchSurvey();
            toRet = true;
        }

        return toRet;
    }

    /**
     * A null survey is ignored; otherwise the survey is launched with its related entity.
     */
    public void openSurvey(final Survey survey, final SyncObject relatedEntity, final Context theContext) {
        if (survey != null) {
            new SurveyHelper(survey, relatedEntity, theContext).launchSurvey();
        }
    }

    /**
     * This version of openUrl doesn't have a parent fragment.  Use this where it is okay for a backstack to not exist, such as a banner or map from a notification
     */
    private boolean openFragmentOrActivity(String urlString, Context theContext, int flags, String urlToOpenAfter, Bundle extras, NavigationType type) {

        boolean toRet = false;
        if (DEBUG) CCLogger.log(TAG, "openFragmentOrActivity", "Url string = " + urlString + ", context = " + theContext + ", urlToOpenAfter = " + urlToOpenAfter + ", extras = " + extras);

        // Built before the access check. The denied branch below passes the raw extras, not this
        // bundle, to the access handler.
        Bundle bundle = buildBundle(urlString, extras);

        if (accessControlHandler.shouldProceed(urlString, theContext)) {

            // Controllers for native activities
            if (type.equals(NavigationType.ACTIVITY)) {
                Class<? extends Activity> theControllerClass = UrlMap.getInstance().controllerForUrl(urlString);
                if (theControllerClass == null) {
                    // Treat click urls that lead to a controller the same as all click urls
                    CCLogger.warn(TAG, "openUrl:" + urlString + " class not found, failed to open");
                    // A URL mapped to no controller returns false.
                    AnalyticsEngine.setNextPageViewFromMenu(false);
                } else {
                    // A controller is available for this class.  open it now.
                    boolean success = openNXUrl(urlString, theContext, flags, urlToOpenAfter, theControllerClass, bundle);
                    if (!success) {
                        AnalyticsEngine.setNextPageViewFromMenu(false);
                    }
                    toRet = success;
                }
            }
            // Creates an instance of the corresponding fragment, possibly using a fragment factory and loads the fragment using FragmentTransactions if the url represents a MapDetail
            else {
                // Read and cleared again here; it is restored only right before openFragment, so
                // the skipped and failed branches leave it false.
                boolean fromDrawer = AnalyticsEngine.getNextPageViewFromMenu().getAndSet(false);
                if (type.equals(NavigationType.FRAGMENT)) {
                    if (theContext instanceof FragmentActivity) {
                        FragmentActivity fa = (FragmentActivity)theContext;
                        // The fragment is built before the same-screen check, even if it ends up
                        // unused.
                        Fragment fragment = FragmentFactory.from(urlString, bundle);
                        // Compares the URL with the name of the top back stack entry, which
                        // openFragment sets to the URL.
                        if (!isSameFragment(fa.getSupportFragmentManager(), urlString)) {
                            // Search and home URLs clear the back stack first, so they open from a
                            // clean stack.
                            if (shouldPopStack(urlString)) {
                                popStack(theContext);
                            }
                            // The back stack entry is named by this URL, which is what
                            // isSameFragment compares on the next call.
                            boolean tagBackstack = true;
                            AnalyticsEngine.setNextPageViewFromMenu(fromDrawer);
                            toRet = openFragment(fragment, fa, tagBackstack, urlString);

                            if (!toRet) {
                                AnalyticsEngine.setNextPageViewFromMenu(false);
                            }
                        }
                        else {
                            // no-op, we already stay on that screen, don't flicker it.
                            toRet = true;
                        }
                    }
                    else {
                        CCLogger.warn(Navigator.class.getSimpleName() + ":openUrl cannot open fragment without FragmentActivity context.  openFailed");
                    }
                }
                else {
                    CCLogger.warn(String.format("%s:openUrl failed to launch.  fragment or controller unbound to %s", Navigator.class.getSimpleName(), urlString));
                }
            }
        } else {
            AnalyticsEngine.setNextPageViewFromMenu(false);
            // The screen's access handler tells the user what is missing (log in, join, an invitation).
            AccessHandler accessHandler = (theContext instanceof FragmentActivity) ? (AccessHandler) ((FragmentActivity) theContext).getSupportFragmentManager().findFragmentByTag("access_handler") : null;
            // With no access handler fragment, the user sees nothing and false is returned.
            if (accessHandler != null) {
                accessHandler.handleAccess(null, urlString, extras, null);
            }
        }
        return toRet;
    }

    /**
     * Parse for query parameters from the urlString and puts them in a HashTable
     * <p/>
     * Will return empty HashTable if there are no query params
     */
    private static Hashtable<String, String> generateQueryParamMap(String urlString) throws IllegalArgumentException {
        // Example: a click URL whose path ends in "/promo" with query "x=1" gives {x=1,
        // clickShortName=promo}; other URLs give just their query parameters.
        Hashtable<String, String> queryParamMap = NavigatorUrl.parseQueryParameters(urlString);
        if (NavigationType.isClickUrl(urlString)) {
            Uri aUri = Uri.parse(urlString);
            String clickShortName = aUri.getLastPathSegment();
            queryParamMap.put("clickShortName", clickShortName);
        }
        return queryParamMap;
    }

    /**
     * Places the fragment in R.id.container under the tag "centerFragment". Returns false for a
     * null fragment or activity, while the app is in the background, while a transaction is
     * pending, or when the fragment is already the center one. Otherwise the transaction is
     * committed and true is returned.
     */
    private boolean openFragment(Fragment fragment, final FragmentActivity context, boolean tagBackstack, final String url)
    {
        boolean result = false;
        if (fragment == null || context == null) return result;

        // Committing after the activity has saved its state throws IllegalStateException, so
        // fragment navigation is skipped while the app is in the background.
        if (!ApplicationDelegate.isForegrounded()) {
            CCLogger.warn(TAG, "openFragment: cannot navigate to fragment while in background. url=" + url);
        }
        // not doing a thread check here, the transaction lock protects against a double commit
        // If there is a pending transaction then it's too soon to launch a new fragment.
        else if (transactionIsPending.get()) {
            CCLogger.warn(TAG, "openFragment: ", "pending transaction exists.");
        }

        else {
            if (DEBUG) CCLogger.log(TAG, "openFragment", String.format("fragment = %s, context = %s, tagBackstack = %s, url = %s", fragment, context, tagBackstack, url));
            Fragment dropFragment = null;
            //Check to see if the new fragment is equal to the current fragment.  This prevents double clicks in the drawer from opening up two tabs of the new fragment on top of each other, or list view jankiness.


            synchronized (this) {
                dropFragment = context.getSupportFragmentManager().findFragmentByTag("centerFragment");
                // Identity check. handleSearch passes back the existing FullTextSearchFragment, so
                // this returns false and only the query set on that fragment changes.
                if (fragment == dropFragment) {
                    return result;
                }
            }


            //if we're loading an attendee list, ensure we get the full list
            if (url.startsWith("nx://attendees") &&
                    "temp_browse".equals(EventSetting.settingValueForName("attendee_list_display_mode"))) {
                EventSetting.saveSettingValueForName("search_only", "attendee_list_display_mode");
            }

            FragmentManager fm = context.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Replace when a center fragment exists, add on the first load; both keep the same tag
            // so later lookups find the new fragment.
            if (context.getSupportFragmentManager().findFragmentByTag("centerFragment") != null) {
                transaction.replace(R.id.container, fragment, "centerFragment");
            }
            else {
                transaction.add(R.id.container, fragment, "centerFragment");
            }

            if (tagBackstack) {
                // The entry name is the URL, which isSameFragment and popStack rely on.
                transaction.addToBackStack(url);
            }
            ErrorTracker.leaveUrlBreadcrumb(url);
            // commit only schedules the transaction; it runs later on the main thread.
            transaction.commit();
            result = true;
        }
        return result;
    }

    /**
     * Opens the URL in the device's default browser.
     *
     * @param urlString URL to open.
     * @return true if it was successful, false if it was not
     */
    private boolean openWeb(String urlString, Context theContext, int flags) {
        boolean toRet = false;
        Intent webIntent = getWebIntentFromUrl(urlString, flags);

        if (webIntent != null && theContext != null) {
            try {
                theContext.startActivity(webIntent);
                toRet = true;
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(theContext, "No Application Available to View " + urlString, Toast.LENGTH_SHORT).show();
            }
        }
        return toRet;
    }

    /**
     * Returns null for a null URL. Otherwise it lowercases the first uppercase scheme occurrences,
     * as openUrl does, and builds an ACTION_VIEW intent.
     */
    private Intent getWebIntentFromUrl(String urlString, int flags) {
        Intent webIntent = null;
        if (urlString != null) {
            String httpsUrl = urlString.replaceFirst("HTTPS", "https");
            String httpUrl = httpsUrl.replaceFirst("HTTP", "http");

            int commonFlags = 1610612740;
            // The caller's flags are ORed with the fixed set; -1 gives the fixed set alone.
            // Example: NEW_TASK yields NEW_TASK | commonFlags.
            int intentFlags = (flags == -1) ? commonFlags : (flags | commonFlags);

            Uri theUri = Uri.parse(httpUrl);
            webIntent = new Intent(Intent.ACTION_VIEW, theUri);
            webIntent.addFlags(intentFlags);
        }
        return webIntent;
    }

    /**
     * Callback when a PDF is ready to open. In this case, it's a simple Intent to open the asset path
     * locally with a reader app.
     */
    void onAssetReady(String assetDownloadPath, final Context theContext)
    {
        Intent intent = null;
        File file = new File(assetDownloadPath);
        if (file.exists()) {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else {
            try {
                // URI_INTENT_SCHEME parses "intent:" style strings as well as plain URLs into an
                // Intent.
                intent = Intent.parseUri(assetDownloadPath, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector stops the parsed string from naming a
                // specific target, so the intent resolves through its action, data and BROWSABLE
                // category.
                intent.setComponent(null);
                intent.setSelector(null);
                // setFlags replaces any flags that came from the parsed URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } catch (URISyntaxException e) {
                CCLogger.warn(TAG, "openPdfUrl", String.format("Error launching online PDF. urlString =%s, theContext = %s. Error message = %s", assetDownloadPath, theContext, e.getLocalizedMessage()));
                return;
            }
        }
        try {
            theContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "openPdfUrl", String.format("Error launching PDF file. urlString =%s, theContext = %s. Error message = %s", assetDownloadPath, theContext, e.getLocalizedMessage()));

            // no application found to open the pdf, give the user an option to download the pdf viewer from the market
            AlertDialog.Builder builder = new AlertDialog.Builder(theContext);
            builder.setTitle(com.pelnenix.bearing.R.string.cc_no_pdf_viewer);
            builder.setMessage(com.pelnenix.bearing.R.string.download_pdf_viewer);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // if the user clicks yes, we take them to a market search for pdf apps
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    // Opens the store's app search for "pdf"; without a store app the failure is
                    // only logged.
                    marketIntent.setData(Uri.parse("market://search?q=pdf&c=apps"));
                    try {
                        theContext.startActivity(marketIntent);
                    } catch (ActivityNotFoundException e1) {
                        CCLogger.warn(TAG, "error suggest an pdf app on market due to market not installed");
                    }
                }
            });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // if the user clicks no, we just go back to where they were before
                    dialog.dismiss();
                }

            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    boolean isSameFragment(FragmentManager mgr, String url) {
        boolean result = false;
        if (mgr.getBackStackEntryCount() == 0) {
            return result; // no same since no back stack exists
        }
        // use greedy string matching, so if the backstack has a list at /attendees and user hits
        // /attendees?search this will be the same URL.
        String compare = mgr.getBackStackEntryAt(mgr.getBackStackEntryCount() - 1).getName();

        if (url.equals(compare) || (url.startsWith("nx://attendees") && compare.startsWith("nx://attendees"))) {
            result = true;
        }
        return result;
    }

    /**
     * Very specific stand-alone way to do a search on Home, Custom Lists Catergories
     *
     * Uses the intent extra SearchManager.QUERY for the query portion, and SearchManager.APP_DATA for the rest
     */
    public void handleSearch(FragmentActivity context, Intent intent) {

        // A null intent is replaced by an empty one, so both extra lookups simply return null.
        if (intent == null) {
            intent = new Intent();
        }
        String searchQuery = intent.getStringExtra(SearchManager.QUERY);
        Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);

        if (appData == null) {
            // Present (or retrieve if it already exists) the full text search fragment and deliver the query to it.
            Fragment fullTextSearchFragment = context.getSupportFragmentManager().findFragmentByTag("centerFragment");
            FullTextSearchFragment fsf = null;
            // An existing FullTextSearchFragment is reused: the query is set on it, and
            // openFragment then declines to add the same instance again.
            if (fullTextSearchFragment != null && fullTextSearchFragment instanceof FullTextSearchFragment) {
                fsf = (FullTextSearchFragment)fullTextSearchFragment;
            } else {
                fsf = new FullTextSearchFragment();
            }
            fsf.setSearchQuery(searchQuery);

            openFragment(fsf, context, true,  "nx://fullTextSearch");
        }
        else {
            String nxUrl = appData.getString("source");
            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath(nxUrl);
            builder.appendQueryParameter("search", searchQuery);
            openUrl(builder.toString(), context, -1, appData);

        }
    }

    /**
     * Builds, but does not start, an intent to EventSplashController carrying the event. Returns
     * null when the oid is empty or setIsDownloadedForEvent returns false. The event is marked as
     * selected before the intent is built.
     */
    public Intent launchEventGuide(Context context, String eventOid)
    {
        if (DEBUG) {
            CCLogger.log(TAG, "launchEvent", String.format("context = %s, eventOid : %s", context, eventOid));
        }
        Intent intent = null;
        if (!StringUtility.isNullOrEmpty(eventOid) && Event.setIsDownloadedForEvent(eventOid)) {
            Event.setSelectedEvent(eventOid);
            Event event = SyncObject.findFirstByOid(Event.class, eventOid);
            intent = new Intent(context, EventSplashController.class);
            intent.putExtra("com.pelnenix.activeEvent", event);
        }

        return intent;
    }

    public void returnToEventDirectory(Context activity) {
        // CLEAR_TOP with SINGLE_TOP reuses an existing directory screen in the task and removes
        // the activities above it.
        openUrl("nx://eventDirectory", activity, (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), null, null);
    }

    public void showProfileSettings(Context activity) {
        showProfileSettings(null, null, activity);
    }

    public void showProfileSettings(String anchor, String linkTo, Context activity) {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(activity);
        }
        else {
            String url = String.format("%s/?%s=%s", "nx://userEdit", "url", "profile");
            if (!StringUtility.isNullOrEmpty(anchor)) {
                url =  String.format("%s&%s=%s", url, "anchor", anchor);
            }
            else if (!StringUtility.isNullOrEmpty(linkTo)) {
                url = String.format("%s&%s=%s", url, "link_to", linkTo);
            }
            openUrl(url, activity);
        }
    }

    /**
     * activity is cast to FragmentActivity, so any other Context throws ClassCastException. With
     * no selected event, account settings open directly; with one, the access handler decides, and
     * nothing happens when that handler fragment is absent.
     */
    public void showAccountSettings(Context activity) {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(activity);
        }
        else {
            String url = String.format("%s/?%s=%s", "nx://userEdit", "url", "account");
            final AccessHandler accessHandler = (AccessHandler) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("access_handler");
            if (Event.getSelectedEvent() == null) {
                    openUrl(url, activity);
            }
            else if (accessHandler != null) {
                accessHandler.handleAccessToAccountSettings(url, activity);
            }
        }
    }

    /**
     * Null arguments are ignored. A fullTextSearch URL in a FragmentActivity opens the system
     * search UI instead of navigating. http(s) URLs are recorded as external page views before
     * opening with no extra flags.
     */
    public void navigateToUrl(String url, Context activity) {
        if (url != null && activity != null) {
            if (activity instanceof FragmentActivity && url.startsWith("nx://fullTextSearch")) {
                ((FragmentActivity)activity).startSearch(null, false, null, false);
            }
            else {
                if (DEBUG) CCLogger.log(TAG, String.format("onClick: opening url = %s", url));
                if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                    AnalyticsEngine.logExternalWebPageMetrics(TrackedParameterContext.ACTION_CONTEXT_LIST, url);
                }
                Navigator.getInstance().openUrl(url, activity);
            }
        }
    }

    /**
     * An empty oid does nothing; otherwise it opens the attendee detail URL built from
     * tableName=attendees and the oid.
     */
    public void showAttendeeDetail(Context activity, String oid) {
        if (!TextUtils.isEmpty(oid)) {
            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath("nx://detail");
            builder.appendQueryParameter("tableName", "attendees");
            builder.appendQueryParameter("oid", oid);
            String navigateUrl = builder.toString();
            navigateToUrl(navigateUrl, activity);
        }
    }

    /**
     * Rewrites the URL as openUrl does and maps it to a content Uri for the active event. Returns
     * true only when the current center fragment implements NxUrlDefined and reports that same
     * Uri.
     */
    public static boolean isSame(Context ctx, String url)
    {
        Event activeEvent = ActiveEventHelper.getActiveEvent(ctx);
        String u = NavigatorUrl.interceptScheduleRelatedUrl(url, ActiveEventHelper.getActiveEvent(ctx));
        Uri nxUrl = EventContentProvider.urlToUri(u, activeEvent);
        if (ctx instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity)ctx;
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("centerFragment");
            if (fragment instanceof NxUrlDefined && ((NxUrlDefined)fragment).getNxUrl().equals(nxUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Implemented by fragments that expose their content Uri so isSame can tell whether a URL is
     * already on screen.
     */
    public interface NxUrlDefined {
        public Uri getNxUrl();
    }

    /**
     * Builds the intent openUrl would use, without starting it and without trimming, access or
     * connectivity checks. Unlike openUrl, the type is not evaluated again after the map rewrite,
     * and PDF, SURVEY, FRAGMENT and INVALID URLs all reach the default block. TEL, WEB and EMAIL
     * use the same builders as openUrl; TEL and EMAIL return null for an empty URL.
     */
    @Deprecated
    public Intent getIntentForUrl(String theUrl, Context context, int flags, Bundle appData) {
        Intent intent;

        //these are stolen from openUrl
        Event activeEvent = ActiveEventHelper.getActiveEvent(context);
        String u = NavigatorUrl.interceptScheduleRelatedUrl(theUrl, activeEvent);

        // Determine the appropriate handler to launch the urlString
        NavigationType type = NavigationType.typeForUrl(u);

        switch (type) {
            case TEL:
                intent = getDialerIntentFromUrl(u);
                break;
            case IMAGE_MAP_DETAIL:
                if (location != null) {
                    u = NavigatorUrl.detailMapUrlWithTableNameAndOid(location.getMapOid(), location.getOid());
                }
            case MAP_DETAIL:
                StringBuilder imgUrl = new StringBuilder("nx://map");
                Uri t = Uri.parse(u);
                String params = t.getEncodedQuery();
                if (!StringUtility.isNullOrEmpty(params)) {
                    imgUrl.append("?").append(params);
                }
                u = imgUrl.toString();
            // default also covers every type with no case of its own, even though the WEB and
            // EMAIL cases follow it.
            case ACTIVITY:
            default: {
                // get the intent for controller, or open via banner

                Bundle bundle = buildBundle(u, appData);
                Class<? extends Activity> theControllerClass = UrlMap.getInstance().controllerForUrl(u);

                if (appData == null) {
                    appData = new Bundle();
                }

                saveWidgetStates(context, appData);

                // With no controller mapped, the URL loads in BannerActivity, with banners enabled
                // only for customList and home URLs.
                if (theControllerClass == null) {
                    theControllerClass = BannerActivity.class;

                    intent = new Intent(context, theControllerClass);
                    intent.putExtra("com.pelnenix.client.navigator.load_url", u);
                    intent.putExtra("com.pelnenix.extraData", bundle);

                    if (hasBanners(u)) {
                        intent.putExtra("com.pelnenix.client.banners_enabled", true);
                    }

                }
                else {
                    // A controller is available for this class.  open it now.
                    intent = new Intent(context, theControllerClass);
                    intent.putExtra("com.pelnenix.extraData", bundle);
                }

                intent.putExtra("com.pelnenix.activeEvent", activeEvent);

                // A value of -1 leaves the intent's default flags.
                if (flags != -1) {
                    intent.setFlags(flags);
                }
                break;
            }

            case WEB:
                intent = getWebIntentFromUrl(u, flags);
                break;

            case EMAIL:
                intent = getMailerIntentFromUrl(u);
                break;
        }

        return intent;
    }

    @Deprecated
    private boolean hasBanners(String url) {
        return url.startsWith("nx://customList") || url.startsWith("nx://home");
    }
}
