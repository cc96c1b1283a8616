/*
 * Abstract base screen for an event guide: it builds on the drawer activity and ties the active
 * event, an access-handler fragment, a bound messaging service and a survey service to the
 * activity lifecycle, and it answers the drawer's menu actions. onCreate restores or creates that
 * state, binds the service and installs a back-stack listener that keeps one title per depth in
 * titles, which the overriding setTitle fills. onStart registers the photo uploader, a local
 * broadcast receiver and a content observer on the active event's URI, and onStop undoes those
 * registrations and suspends messaging. Broadcasts about the user or the attendee list call
 * setupPubnub, which starts messaging at once if the connection is up and otherwise queues the
 * start until it connects. Logging out stops messaging, runs the cleanup task whatever the server
 * answers, and then reopens the event guide or the event directory.
 */
package com.pelnenix.bearing.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTask;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.user.ProfilePhotoUploader;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.CCContentObserver;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.Header;

public abstract class GuideActivity extends BaseDrawerActivity implements ActiveEventHelper.IActiveEventContext, DrawerNavigationHelper.NavigationDrawerCallbacks,
        MenuItemSelectionHandler.MenuItemSelectionActions {
    @SuppressWarnings("unused")
    static final String TAG = GuideActivity.class.getSimpleName();
    private final boolean DEBUG = DebugConstants.DEBUG_EVENT_GUIDE;

    /**
     * Created lazily by getBitmapHandler, so the first call builds it with this activity as its
     * context; onDestroy closes the handler it hands out.
     */
    BitmapHandlerFactory bitmapHandlerFactory;
    /**
     * One connection object for the activity's whole life: bound in onCreate, used to start,
     * suspend and stop messaging, and unbound in onDestroy.
     */
    final MessagingServiceConnection messagingServiceConn = new MessagingServiceConnection();
    /**
     * True only after bindService reported success and before onDestroy unbinds; onDestroy checks
     * it before calling unbindService.
     */
    private boolean messagingServiceBound;

    /**
     * Set by subclasses in initBannerFragment; GuideContentObserver refreshes it on observed
     * changes and skips it while it is null.
     */
    protected BannerFragment bannerFragment;

    /**
     * Headless fragment tagged "access_handler"; after recreation the fragment manager restores it
     * and restoreAccessHandlerReference finds it again by that tag.
     */
    private AccessHandler accessHandler;
    private ProfilePhotoUploader profilePhotoUploader;
    /**
     * Registered on the active event's URI in initContentObserver and set back to null in onStop;
     * it stays null when there is no active event.
     */
    private CCContentObserver observer;
    /**
     * Hands the observer helper the current contentObserver and this activity as its context.
     */
    private CCContentObserver.ContentObserverWrapper observerWrapper;


    /**
     * Built at most once per start by initContentObserver and cleared in onStop, so each return to
     * the foreground gets a fresh observer.
     */
    ContentObserver contentObserver;
    /**
     * Must be non-null by onStart for the content observer to be registered, since
     * initContentObserver watches the event URI only when it is set.
     */
    protected Event event;


    /**
     * Replaced by a new receiver on every onStart and unregistered in onStop, so only the latest
     * one is tracked.
     */
    BroadcastReceiver m_receiver;

    /** The title of each screen on the back stack, by its depth (0: the guide's own screen). */
    private final SparseArray<CharSequence> titles = new SparseArray<CharSequence>();

    public GuideActivity() {
    }

    /**
     * Builds the factory on first use and returns its handler; callers such as displayUserInfo
     * share the one handler that onDestroy closes.
     */
    public BitmapHandler getBitmapHandler() {
        if (null == bitmapHandlerFactory) {
            bitmapHandlerFactory = new BitmapHandlerFactory(this);
        }
        return bitmapHandlerFactory.getBitmapHandler();
    }

    protected AccessHandler getAccessHandler() {
        return accessHandler;
    }

    /*
 * Defer to Sub-classes to
 * Specify the layout to
 * display in the Content Container.
 */
    @Override
    protected int specifyContentViewId() {
        return -1;
    }

    /**
     * Hook for subclasses, called in onCreate before the active event is set up; the base version
     * does nothing, so bannerFragment stays null unless a subclass sets it.
     */
    protected void initBannerFragment(Bundle savedInstanceState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initBannerFragment(savedInstanceState);
        // Runs before restoreAccessHandlerReference, which copies getActiveEvent() into a new
        // handler's arguments.
        ActiveEventHelper.initActiveEvent(savedInstanceState,
                getIntent(),
                this);
        profilePhotoUploader = new ProfilePhotoUploader();
        restoreAccessHandlerReference(savedInstanceState);
        // Binding starts here, so the connection may not be up yet when onStart calls setupPubnub;
        // setupPubnub covers that by deferring the start.
        bindMessagingService();

        // The screen shown after a change of the back stack gets its title: the one it set, else
        // its launch item's name, else the guide's own.
        titles.put(0, getTitle());
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();
                int depth = fm.getBackStackEntryCount();
                // Drops titles stored for depths deeper than the new one, so a popped screen's
                // title can't return when that depth is pushed again. SparseArray keeps keys in
                // ascending order, so walking from the end stops at the first key not above depth.
                // Example: keys 0, 1 and 2 with a pop to depth 1 removes key 2 and keeps 0 and 1.
                for (int i = titles.size() - 1; i >= 0 && titles.keyAt(i) > depth; i--) {
                    titles.removeAt(i);
                }
                // A hit means the screen at this depth set its own title through setTitle, or this
                // is the guide screen at depth 0.
                CharSequence title = titles.get(depth);
                if (title == null) {
                    // Without a stored title, the top back-stack entry's name is looked up as a
                    // launch item's url; a null name or no matching item falls back to the title
                    // at depth 0, whose key the loop above never removes.
                    String url = fm.getBackStackEntryAt(depth - 1).getName();
                    LaunchItem item = url != null ? SyncObject.findFirstByField(LaunchItem.class, "url", url) : null;
                    title = item != null ? item.getDisplayName() : titles.get(0);
                }
                // Goes through the overriding setTitle, which stores the title at the current
                // depth, so the next change back to this depth finds it directly.
                setTitle(title);
            }
        });

        // On recreation the survey service resumes from the saved state; on a fresh start it
        // starts only when a respondent token exists for the selected event.
        if (null != savedInstanceState) {
            SurveyHelper.restartSurveyService(savedInstanceState);
        }
        else if (SurveyRespondentAccessToken.getRespondentAccessTokenForEvent(Event.getSelectedEventOid()) != null) {
            // event survey service not started
            SurveyHelper.startSurveyService();
        }


        // Analytics setup runs off the main thread, so onCreate doesn't wait for it and may return
        // before it finishes.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (Event.getSelectedEvent() != null)
                    Analytics.setActiveEvent(Event.getSelectedEventOid());
                //Perform any analytics calls back to the test case once analytics has been initialized
                if (UITestCase.isUITestForAnalytics())
                    UITestCase.getInstance().doAnalyticsTestCallback();

                return null;

            }
        }.execute();


    }

    @Override
    protected void onStart() {
        super.onStart();

        // displayUserInfo also checks ApplicationDelegate.isTablet() on its own before touching
        // any view.
        if (isTablet())
            displayUserInfo();

        // These registrations pair with onStop, which unregisters the uploader, the receiver and
        // the observer and suspends messaging, so they repeat on every start.
        profilePhotoUploader.register(this);
        initBroadcastReceiver();
        initContentObserver();
        setupPubnub();

        // Requests a new respondent token for the active event on each start; this is skipped when
        // there is no event or it has no oid.
        if (getActiveEvent() != null && getActiveEvent().getOid() != null)
            SurveyRespondentAccessToken.asyncRequestNewRespondentAccessTokenForEvent(getActiveEvent().getOid(), true);


    }

    /**
     * Does nothing while an observer already exists; otherwise it builds one and registers it,
     * only when there is an active event, for that event's URI.
     */
    private void initContentObserver() {
        if (contentObserver == null) {
            // With a null handler, changes are delivered on whichever thread reports them, which
            // is why GuideContentObserver posts its work to the UI thread.
            contentObserver = new GuideContentObserver(this, null);
            if (this.event != null) {
                observerWrapper = new CCContentObserver.ContentObserverWrapper() {


                    @Override
                    public ContentObserver getContentObserver() {
                        return contentObserver;
                    }

                    @Override
                    public Context getContext() {
                        return GuideActivity.this;
                    }
                };
                this.observer = new CCContentObserver(observerWrapper);
                observer.registerSelf(AppContentProvider.getEventUri(event), true);
            }
        }
    }


    @Override
    protected void onStop() {
        if (DEBUG) {
            CCLogger.log(TAG, "onStop");
        }
        super.onStop();

        // Null only before the first onStart; the receiver is removed from the same
        // application-wide LocalBroadcastManager it was registered on.
        if (m_receiver != null) {
            LocalBroadcastManager m_localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            m_localBroadcastManager.unregisterReceiver(m_receiver);
        }

        // cancel outstanding web service requests originating from this activity
        CompassHttpClient.cancelAllRequestsInContext(this);

        // Pairs with the register call in onStart.
        profilePhotoUploader.unregister(this);

        if (null != observer) {
            observer.unregisterSelf();
            observer = null;
        }
        // Cleared so that the next onStart's initContentObserver builds and registers a new
        // observer; while it is set, that method's null check skips registration.
        contentObserver = null;

        //Suspend the service pubnub while this activity is not visible
        messagingServiceConn.suspendPubnub();
    }

    @Override
    protected void onDestroy() {
        if (DEBUG) {
            CCLogger.log(TAG,
                    "onDestroy",
                    String.format("exiting event : %s", Event.getSelectedEventOid()));
        }

        // Stopped here and not in onStop, so surveys keep running while the activity is only
        // hidden.
        SurveyHelper.stopSurveyService();

        /*
         * Close instance of BitmapHandler.
         */
        try {
            BitmapHandler bitmapHandler = getBitmapHandler();
            if (null != bitmapHandler) {
                bitmapHandler.close();
            }
        }
        catch (IOException e) {
            // The failure is only logged, so teardown goes on to the resources close and the
            // service unbind.
            CCLogger.error(TAG,
                    "onDestroy",
                    String.format("failed to close resources. error message = %s", e.getLocalizedMessage()),
                    e);
        }

        // These are the event-context resources from the override below; they are closed only when
        // the object implements Closeable, and a close failure is ignored.
        Resources res = getResources();
        if (res instanceof Closeable) {
            try {
                ((Closeable) res).close();
            }
            catch (IOException e) {
            }
        }

        // The service is unbound only while bound, because unbindService throws
        // IllegalArgumentException for a connection that is not bound.
        if (messagingServiceBound) {
            messagingServiceBound = false;
            unbindService(messagingServiceConn);
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves survey state and the active event so that onCreate can restart the survey service
        // and restore the event from this bundle.
        SurveyHelper.onSaveInstanceState(outState);
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public Resources getResources() {
        // Resource lookups through getResources() here, including showMyBadge's string, resolve
        // against the EVENT database context.
        return getResources(DBContext.DBContextType.EVENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 11 is the request code used by editProfilePhoto()
        if (11 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // The uploader starts the upload and hands back its progress dialog, which is
                // shown under the tag "progress_indicator".
                DialogFragment progressDialog = profilePhotoUploader.uploadPhotoForResult(data, this);
                progressDialog.show(getSupportFragmentManager(), "progress_indicator");
            }
            //else, user cancelled. do nothing
        }

        // Pass the result on to the center fragment as well.
        Fragment centerFragment = getSupportFragmentManager().findFragmentByTag("centerFragment");
        if (centerFragment != null)
            centerFragment.onActivityResult(requestCode, resultCode, data);
        //DataObjectChange
        if (contentObserver != null) {
            contentObserver.onChange(false);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Stores the title under the current back-stack depth so the back-stack listener can
        // restore it when that depth is shown again. Example: a screen at depth 2 calls
        // setTitle("Speakers"); after a screen pushed to depth 3 is popped, "Speakers" is shown
        // again.
        titles.put(getSupportFragmentManager().getBackStackEntryCount(), title);
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }


    @Override
    public void navigateToLaunchItem(String contextUrl, LaunchItem navigationSource) {
        // A null callback makes the overload below open the url directly rather than hand back an
        // intent.
        navigateToLaunchItem(contextUrl, navigationSource, null);
    }

    @Override
    public void navigateToLaunchItem(String contextUrl, LaunchItem navigationSource, DrawerNavigationHelper.OnNavigationReadyCallback navigationCallback) {
        if (DEBUG) {
            CCLogger.log(TAG, "navigateToUrl", String.format("opening url = %s, launchItem = %s", contextUrl, navigationSource));
        }

        // Check for searches from within the left drawer
        if (contextUrl.startsWith("nx://fullTextSearch") &&
                navigationSource != null &&
                !navigationSource.isLocked()) {

            // A full-text search url from an unlocked drawer item opens search instead of
            // navigating; a locked item or a null source falls through to normal navigation.
            Navigator.getInstance().handleSearch(this, null);
            return;
        }

        // Open the requested resource
        final long navigationStartTime = System.nanoTime();
        if (DebugConstants.DEBUG_SYNC)
            CCLogger.verbose(TAG, "navigateToLaunchItem: ", "navigation started at " + navigationStartTime);

        // Navigation runs on the thread pool so resolving the url doesn't block the UI thread;
        // with a callback, the intent is resolved and passed to it on that background thread
        // instead of being opened.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (navigationCallback != null)
                    navigationCallback.onNavigationReady(Navigator.getInstance().getIntentForUrl(contextUrl, GuideActivity.this, -1, null));
                else
                    Navigator.getInstance().openUrl(contextUrl, GuideActivity.this);
                if (DebugConstants.DEBUG_TIMING)
                    CCLogger.log(TAG, "navigateToLaunchItem: ", "navigation completed, took " + (System.nanoTime() - navigationStartTime) / 1000000 + " ms.");

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initBroadcastReceiver() {
        // Codes for the second switch below; as final locals with constant values they are
        // compile-time constants and can serve as case labels.
        final int m_update_offline_map = 0;
        final int m_update_survey = 1;
        final int m_update_data = 2;
        final int m_update_user = 3;
        final int m_update_attendee_state = 4;

        m_receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (DEBUG)
                    CCLogger.log(TAG, "initBroadcastReceiver", String.format("BroadcastReceiver.onReceive: context = %s, intent = %s", context, intent));

                // Each action is first mapped to a code and then acted on; an action with no case
                // keeps -1 and matches no branch.
                int state_change = -1;
                String action = intent.getAction();
                switch (action) {
                    case "com.pelnenix.eventDataChanged":
                        state_change = m_update_data;
                        break;
                    case "com.pelnenix.eventSurveyUpdated":
                        state_change = m_update_survey;
                        break;
                    case "com.pelnenix.didMigrateDb":
                        state_change = m_update_offline_map;
                        break;
                    case "com.pelnenix.userUpdated":
                        state_change = m_update_user;
                        break;
                    case "com.pelnenix.userAddedToAttendeeList":
                        state_change = m_update_attendee_state;
                        break;
                }

                switch (state_change) {
                    case m_update_attendee_state:
                        if(DebugConstants.DEBUG_MESSAGING) {
                            CCLogger.log(TAG, "initBroadcastReceiver", "User added to attendee list.");
                        }
                        setupPubnub();
                        break;
                    case m_update_data:
                        //nothing to do when data update occurs
                        break;
                    case m_update_survey:
                        // The service restarts only when the set of allowed surveys changed, so
                        // other survey updates leave it running.
                        if (SurveyHelper.isAllowedSurveysChanged()) {
                            SurveyHelper.stopSurveyService();
                            SurveyHelper.startSurveyService();
                        }
                        break;
                    case m_update_user:
                        //update user info as this should properly show the user
                        displayUserInfo();
                        // The user changed, so the messaging conditions in setupPubnub are checked
                        // again after the user box is redrawn.
                        setupPubnub();
                        break;
                    case m_update_offline_map:
                        // A broadcast without extras or without an "oid" extra yields null here,
                        // and nothing is unpacked.
                        String eventOid = null != intent.getExtras() ? intent.getExtras().getString("oid") : null;
                        //only unpack the map when the migrated db belongs to the selected event.
                        if (null != eventOid && eventOid.equals(Event.getSelectedEventOid())) {
                            MapInflateManager mgr = MapInflateManager.getInstance(GuideActivity.this);
                            mgr.startMapUnpack();
                        }
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.didMigrateDb");
        intentFilter.addAction("com.pelnenix.eventSurveyUpdated");
        intentFilter.addAction("com.pelnenix.eventDataChanged");
        intentFilter.addAction("com.pelnenix.userUpdated");
        intentFilter.addAction("com.pelnenix.userAddedToAttendeeList");

        // Registered on the application context's manager, the same one onStop unregisters from.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (localBroadcastManager != null) {
            //register it locally
            localBroadcastManager.registerReceiver(m_receiver, intentFilter);
        }
    }

    /**
     * Fills the tablet user box only on the home screen or when the "side_nav" feature is off, and
     * only while the activity isn't finishing. Signed-out users get the box hidden; signed-in
     * users get their name and, when a profile photo exists, their icon, which is otherwise
     * hidden. Views missing from the layout are skipped.
     */
    public void displayUserInfo() {
        if (ApplicationDelegate.isTablet()) {

            //If not in a selected event (home screen), or side_nav is not enabled
            if (Event.getSelectedEvent() == null || !ApplicationSettings.isFeatureEnabled("side_nav")) {
                //If the activity isn't finishing.
                if (!isFinishing()) {

                    LinearLayout loginLayout = (LinearLayout) findViewById(R.id.cc_event_extras_user_info_container);
                    if (!AuthenticationHelper.isAuthenticated()) {
                        if (loginLayout != null)
                            loginLayout.setVisibility(View.GONE);
                    } else if (loginLayout != null) {
                        loginLayout.setVisibility(View.VISIBLE);
                        TextView mUsernameField = (TextView) findViewById(R.id.cc_user_name);
                        LoadableImageView mUserIcon = (LoadableImageView) findViewById(R.id.cc_user_icon_async);
                        if (mUsernameField != null && mUserIcon != null) {
                            mUsernameField.setText(User.getInstance().displayName());
                            mUsernameField.setVisibility(View.VISIBLE);

                            final ILoadable profilePhoto = User.getInstance().getUserIcon();
                            if (profilePhoto != null) {
                                // The icon loads through this activity's shared bitmap handler,
                                // which onDestroy closes.
                                mUserIcon.setBitmapHandler(getBitmapHandler());
                                mUserIcon.setLoadable(profilePhoto);
                                mUserIcon.setVisibility(View.VISIBLE);
                            } else {
                                mUserIcon.setVisibility(View.GONE);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Needs both a signed-in user and attendee-list membership. A connected service starts at
     * once; otherwise the start is queued on the connection to run once it connects. It is called
     * from onStart and from the user and attendee broadcasts, so it can run more than once per
     * start.
     */
    public void setupPubnub() {
        if (AuthenticationHelper.isAuthenticated() && NavigationAccessController.isUserOnAttendeeList()) {
            if(messagingServiceConn.isConnected()) {
                messagingServiceConn.startPubnub();
            }
            else {
                messagingServiceConn.setDoAfterConnect(new Runnable() {
                    @Override
                    public void run() {
                        messagingServiceConn.startPubnub();
                    }
                });
            }
        }
        else {
            if(DebugConstants.DEBUG_MESSAGING) {
                CCLogger.warn(TAG, "setupPubnub", "Not starting pubnub - user is not authenticated or is not on the attendee list.");
            }
        }
    }


    /*-----------------------------------------------------------------------------
     |
     |      :: restoreAccessHandlerReference
     |
     |      :param: savedInstanceState
     |      :type: (Bundle)
     |
     |      :returns: void
     ------------------------------------------------------------------------------*/

    private void restoreAccessHandlerReference(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The handler fragment was restored with the saved state;
            // re-assign the handler to our class member.
            accessHandler = (AccessHandler) getSupportFragmentManager().findFragmentByTag("access_handler");
        } else {
            // No saved state: add a new handler.
            accessHandler = new AccessHandler();
            Bundle args = new Bundle();
            // The handler gets the active event in its arguments, so this depends on running after
            // initActiveEvent in onCreate.
            args.putParcelable("com.pelnenix.activeEvent", getActiveEvent());
            accessHandler.setArguments(args);
            // commit schedules the add, so the fragment is attached later on the main thread while
            // the field already refers to it.
            getSupportFragmentManager().beginTransaction().add(accessHandler, "access_handler").commit();
        }
    }

    protected void bindMessagingService() {
        if(DebugConstants.DEBUG_MESSAGING) {
            CCLogger.log(TAG, "onStart", "Binding to messaging service.");
        }

        Intent messagingIntent = new Intent(this, MessagingService.class);
        // BIND_AUTO_CREATE creates the service if it isn't running; a false result leaves
        // messagingServiceBound false, so onDestroy skips the unbind.
        boolean didBind = bindService(messagingIntent, messagingServiceConn, Context.BIND_AUTO_CREATE);
        messagingServiceBound = didBind;

        if(!didBind) {
            CCLogger.warn(TAG, "onStart", "Unable to bind to messaging service.");
        }
    }


    public void returnToEventDirectory(View view) {
        // Taking a View fits an XML onClick handler; the view itself is not used.
        backToAllEvents();
    }

    public void backToAllEvents() {

        Navigator.getInstance().returnToEventDirectory(this);

    }

    /*-----------------------------------------------------------------------------
     |
     |      :: logOut
     ------------------------------------------------------------------------------*/

    public void logOut() {
        // Messaging stops before the server logout starts.
        messagingServiceConn.stopPubnub();

        HttpClientResultCallback httpClientResultCallback = new HttpClientResultCallback() {

            // Captured when logOut builds the callback, so cleanup reopens the event that was
            // selected when logout began, not whatever is selected when the request ends.
            Event event = Event.getSelectedEvent();

            @Override
            public void didStartRequest() {
                // NO-OP
            }

            @Override
            public void didFinishRequest(int statusCode, Header[] headers, Object response) {
                // Success and error both run the same cleanup, so a failed server logout still
                // leads to the cleanup task.
                cleanupLogout(event);
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                cleanupLogout(event);
            }
        };

        AuthenticationHelper.logOut(httpClientResultCallback);
    }

    /*-----------------------------------------------------------------------------
     |
     |      :: cleanupLogout
     |
     |      :returns: void
     ------------------------------------------------------------------------------*/

    protected void cleanupLogout(final Event event) {

        // Once the cleanup task reports it has finished, a preview event returns to the event
        // directory and any other event is reopened; with no event, nothing follows.
        new CleanupLogoutTask(this,
                new CleanupLogoutTaskDelegate() {
                    @Override
                    public void cleanupFinished() {

                        if (event != null) {
                            if (event.isPreview()) {
                                // only open eventGuide if it's a real event, not preview
                                returnToEventDirectory(null);
                            }
                            else {
                                openEventGuide(event.getOid());
                            }
                        }

                    }

                }).execute();
    }

    /*-----------------------------------------------------------------------------
     |
     |      :: openEventGuide
     |
     |      :desc: Select the event and open its home page
     |
     |      :param: eventOid
     |      The oid of the event to select
     |
     |      :type: (String)
     ------------------------------------------------------------------------------*/

    protected void openEventGuide(String eventOid) {
        // set selected event
        Event.setSelectedEvent(eventOid);

        // close side nav if its showing
        if (!ApplicationDelegate.isTablet() && isDrawerOpen()) {
            closeDrawer();
        }

        // With activity-based navigation, a fresh task is started holding the event directory with
        // the home screen above it, so Back from home lands on the directory; otherwise home opens
        // through the navigator.
        if (ApplicationSettings.isFeatureEnabled("activity_based_navigation")) {
            Intent eventDirectory = Navigator.getInstance().getIntentForUrl(
                    "nx://eventDirectory",
                    this,
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    null);

            Intent eventGuide = Navigator.getInstance().getIntentForUrl(
                    "nx://home",
                    this,
                    -1,
                    null);

            Intent[] intents = {eventDirectory, eventGuide};
            startActivities(intents);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        else {
            Navigator.getInstance().openUrl("nx://home", this);
        }
    }

    @Override
    public void showProfileSettings() {
        Navigator.getInstance().showProfileSettings(this);
    }

    @Override
    public void showAccountSettings() {
        Navigator.getInstance().showAccountSettings(this);
    }

    /*-----------------------------------------------------------------------------
     |
     |      :: showMyBadge
     |
     |      :desc: Opens the user's badge
     ------------------------------------------------------------------------------*/
    public void showMyBadge(){
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://myBadge");
        // The badge list's name comes from the cc_my_badge string, resolved through the
        // event-context resources, and travels as the listName query parameter.
        builder.appendQueryParameter("listName", getResources().getString(com.pelnenix.bearing.R.string.cc_my_badge));
        DrawerNavigationHelper.open(builder.toString(), this, null);
    }

    @Override
    public void logIn() {
        // Offline, a connectivity dialog is shown; online and already signed in, nothing happens.
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            if (!AuthenticationHelper.isAuthenticated()) {
                AuthenticationHelper.redirectToLoginPage(this, null, null);
            }
        }
        else {
            showConnectivityError();
        }
    }

    @Override
    public void editProfilePhoto() {
        Intent profilePhotoChoosingIntent = profilePhotoUploader.promptEditProfilePhoto(this);
        // Request code 11 is the one onActivityResult checks before starting the upload.
        startActivityForResult(profilePhotoChoosingIntent, 11);
    }

    /*-----------------------------------------------------------------------------
     |
     |      :: showConnectivityError
     |
     |      :desc: Show a generic connectivity error.
     |
     |      :returns: void
     ------------------------------------------------------------------------------*/

    private void showConnectivityError() {
        SimpleAlertDialogBuilder.showCheckConnectivityDialog(this);
    }

    @Override
    protected void logDrawerOpenMetrics() {
        AnalyticsEngine.logEventDrawerOpened();
    }



}
