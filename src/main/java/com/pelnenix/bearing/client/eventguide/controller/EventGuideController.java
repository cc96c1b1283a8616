/*
 * Main activity of an event guide. It fills the center container with a tablet splash or
 * launch-area fragment, sets up the banner, and holds a deep-link URL and optional extras bundle
 * from the launching or new intent until onResume opens them through Navigator. It starts the
 * locked-content service in onCreate, binds it in onStart, unbinds it in onStop and stops it in
 * onDestroy; isLocked answers only while bound. On each resume it also invalidates metadata,
 * finishes when the selected event is gone, shows the lock dialog for an unverified password, and
 * reopens the event on a pending push or reminder.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.beacons.EnableBluetoothDialog;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.dialog.AppLockDialog;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigator.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigator.LockedContentService;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.receiver.PushNotificationReceiver;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.concurrent.TimeUnit;

public class EventGuideController extends GuideActivity implements DrawerNavigationHelper.NavigationDrawerCallbacks,
                                                                   LockedContentService.LockedContentVerifier,
                                                                   Navigator.NxUrlDefined {

    public static final String TAG = EventGuideController.class.getSimpleName();
    private final static boolean DEBUG = DebugConstants.DEBUG_EVENT_GUIDE;

    /**
     * URL read from the nxUrl extra; handleNextUrl consumes it and resets it to null, and
     * handlePush passes it when reopening the event.
     */
    protected String urlAfter;
    /**
     * Bundle read from the com.pelnenix.extraData extra and passed with urlAfter to
     * Navigator.openUrl; handleNextUrl clears it together with urlAfter.
     */
    protected Bundle extrasAfter;

    /**
     * Created with the looper of the constructing thread; onPause removes everything posted to it,
     * including the delayed Bluetooth prompt.
     */
    private Handler handler = new Handler();

    /**
     * Set from the binder on connect and read only by isLocked after the isBound check.
     */
    private LockedContentService lockedContentService;
    /**
     * True only while the connection holds a non-null service; disconnect and onStop set it false.
     */
    private boolean isBound = false;
    /**
     * Records whether bindService succeeded, so onStop unbinds only an existing binding;
     * unbindService on an unregistered connection throws IllegalArgumentException.
     */
    private boolean bindRequested = false;

    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A binder of another type leaves lockedContentService unchanged, so isBound then
            // reflects any service set earlier, or false if none.
            if (service instanceof LockedContentService.LockedContentBinder) {
                // Cast and assign service
                LockedContentService.LockedContentBinder binder =
                        (LockedContentService.LockedContentBinder) service;

                lockedContentService = binder.getService();
            }

            isBound = (lockedContentService != null);
        }

        public void onServiceDisconnected(ComponentName className) {
            // The service reference is kept, but isLocked refuses calls until a reconnection sets
            // isBound again.
            isBound = false;
        }
    };

    /**
     * Null when no fragment has been added to R.id.container.
     */
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        if (i != null) {
            String action = i.getAction();
            if (Intent.ACTION_SEARCH.equals(action)) {
                // Both branches call handleSearch; only the full-text search screen adds an
                // APP_DATA bundle naming its source.
                if (getCurrentFragment() instanceof FullTextSearchFragment) {
                    // Mark the search as coming from the full text search screen.
                    Bundle data = new Bundle();
                    data.putString("source", "nx://fullTextSearch");
                    i.putExtra(SearchManager.APP_DATA, data);
                    Navigator.getInstance().handleSearch(this, i);
                }else {
                    Navigator.getInstance().handleSearch(this, i);
                }
            } else {
                Bundle extrasFromIntent = i.getExtras();
                // Unlike onCreate, this overwrites both fields even when the keys are absent, so a
                // new intent without nxUrl clears any pending link.
                urlAfter = getNxUrlToOpenAfter(extrasFromIntent);
                extrasAfter = getExtrasToOpenAfter(extrasFromIntent);
                // false only changes the debug log; the analytics count is the same as from
                // onCreate.
                incrementTappedUnreadNotifications(extrasFromIntent, false);
            }

            if (DebugConstants.DEBUG_PUSH) {
                CCLogger.log(TAG, "onNewIntent",
                             "urlAfter = " + urlAfter + ", extrasAfter = " + extrasAfter);
            }
        }
    }

    @Override
    protected int specifyContentViewId() {
        // The side_nav feature selects the expandable layout; otherwise the plain layout is used.
        if (ApplicationSettings.isFeatureEnabled("side_nav")) {
            return R.layout.view_expandable_event_guide;
        }

        return R.layout.view_event_guide;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Uri getNxUrl() {
        // Built fresh on each call from the currently active event.
        return EventContentProvider.getEventGuideHomeUri(ActiveEventHelper.getActiveEvent(this)).build();
    }

    @Override
    protected void navigateToUrl(String url, Context activity, LaunchItem launchItem) {
        // A null url or context is ignored silently; launchItem may be null and is passed
        // unchanged.
        if (url != null && activity != null) {
            navigateToLaunchItem(url, launchItem);
        }
    }

    @Override
    protected void initBannerFragment(Bundle savedInstanceState) {
        // Create the banner on first launch, otherwise reuse the restored one.
        if (savedInstanceState == null) {
            // With activity_based_navigation the banner is created with auto-resume on and a null
            // second argument.
            if (ApplicationSettings.isFeatureEnabled("activity_based_navigation")) {
                bannerFragment = BannerFragment.createWithAutoResume(true, null);
            } else {
                bannerFragment = new BannerFragment();
            }
            // Added under BANNER_TAG so the else branch finds the same instance after recreation.
            exchangeFragmentByTag(bannerFragment, BannerFragment.BANNER_TAG, R.id.sm_layout_banner);
        } else {
            // Gives null if no fragment with that tag was restored.
            bannerFragment = (BannerFragment) getSupportFragmentManager().findFragmentByTag(BannerFragment.BANNER_TAG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent serviceIntent = new Intent(this, LockedContentService.class);
        // The active event travels with the start intent; because the service is started as well
        // as bound, it outlives each unbind until onDestroy stops it.
        serviceIntent.putExtra("event", ActiveEventHelper.getActiveEvent(this));

        this.startService(serviceIntent);

        Bundle extrasFromIntent = getIntent().getExtras();

        // Only on a fresh start: getIntent returns the same intent after recreation, so without
        // this check the link would be reopened and the notification tap counted again.
        if (savedInstanceState == null && extrasHasNextNxUrl(extrasFromIntent)) {
            urlAfter = getNxUrlToOpenAfter(extrasFromIntent);
            incrementTappedUnreadNotifications(extrasFromIntent, true);

            // extrasAfter is set only when the extraData key exists; otherwise it stays null.
            if (extrasHasBundleExtras(extrasFromIntent)) {
                extrasAfter = getExtrasToOpenAfter(extrasFromIntent);
            }
        }

        // The maps_ready flag is saved right after the unpack is started, so later launches skip
        // this block.
        if (!EventSetting.settingEnabledForKey("maps_ready")) {
            MapInflateManager uiCallback = MapInflateManager.getInstance(this);
            uiCallback.startMapUnpack();
            EventSetting.saveSettingValueForName("1", "maps_ready");
        }

        // On recreation the fragment manager restores the center fragment, so none is added.
        if (savedInstanceState == null) {
            // Display the center content area depending on screen size.
            if (ApplicationDelegate.isTablet()) {
                exchangeFragmentByTag(new TabletSplashFragment(), "centerFragment", R.id.container);
            } else {
                exchangeFragmentByTag(new LaunchAreaFragment(), "centerFragment", R.id.container);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbinds whenever the bind in onStart succeeded, connected or not. This pairs with the bind in onStart.
        if (bindRequested) {
            unbindService(connection);
            bindRequested = false;
            isBound = false;
        }
    }

    @Override
    protected void onStart() {
        if (DEBUG) {
            CCLogger.log(TAG, "onStart");
        }
        super.onStart();

        Intent intent = new Intent(this, LockedContentService.class);

        // The call returns before onServiceConnected, so isBound stays false, and isLocked throws,
        // until the connection callback runs.
        boolean success = bindService(intent, connection, Context.BIND_AUTO_CREATE);
        bindRequested = success;
        if (!success) {
            CCLogger.warn(TAG, "onStart", "Unable to bind to locked content service.");
        }

        setupPubnub();

        // The first time, a Bluetooth prompt is scheduled 15 seconds later and the flag is saved
        // when it shows, and the monitoring service is not started on that pass; once the flag is
        // "true", the service is started directly.
        if (BeaconMonitoringService.enabledForEvent(this, getActiveEvent())) {
            if (!"true".equals(EventSetting.settingValueForName("promptedBluetooth"))) {
                // If the activity pauses within those 15 seconds, onPause removes this runnable;
                // the flag is not yet saved, so the prompt is scheduled again on the next start.
                handler.postDelayed(new Runnable() {
                                         @Override
                                         public void run() {
                                             EnableBluetoothDialog dialog =
                                                     new EnableBluetoothDialog();
                                             dialog.show(getSupportFragmentManager(), "dialog");
                                             EventSetting.saveSettingValueForName(
                                                     "true", "promptedBluetooth"
                                             );
                                         }
                                     },
                                     TimeUnit.SECONDS.toMillis(15));
            } else {
                BeaconMonitoringService.startService(this, "start event", getActiveEvent());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (DEBUG) {
            CCLogger.log(TAG, "onConfigurationChanged");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Invalidate the entity metadata cache whenever we try to re-enter the event.
        //  It's possible some metadata has changed while we were out of the event, and
        //  we want it to reflect that.
        EntityMetadata.invalidateCache();

        // if the selected event json has been deleted, we've removed the user from the
        // event that they were just in. Return them to the launch screen.

        if (Event.getSelectedEventJSON() == null) {
            // finish() does not return, so the steps below still run on this pass;
            // showAppLockDialog checks isFinishing.
            finish();
        }

        // If the event has a password that hasn't been verified yet, show the unlock dialog.
        if (this.shouldDisplayAppLockDialog()) {
            showAppLockDialog();
        }

        // Open a pending deep link if there is one, otherwise complete the last pending action.
        if (!handleNextUrl()) {
            // Also reached when handleNextUrl dropped the URL because a last action was pending,
            // or when openUrl reported failure.
            getAccessHandler().completeLastAction();
        }

        handlePush();
    }

    /**
     * Counts one analytics tap when the extras carry fromUnreadNotification true; null or missing
     * extras count nothing.
     */
    protected void incrementTappedUnreadNotifications(Bundle extras, boolean onCreate) {
        boolean fromUnreadNotification = getFromUnreadNotification(extras);
        if (DebugConstants.DEBUG_MESSAGING_METRICS) {
            CCLogger.log(TAG, "incrementTappedUnreadNotifications",
                         "onCreate = " + onCreate + ", fromUnreadNotification = " + fromUnreadNotification);
        }
        if (fromUnreadNotification) {
            AnalyticsEngine.incrementTappedUnreadNotifications();
        }
    }

    private void handlePush() {
        // Either flag causes a full reopen: this activity finishes, the selected event opens
        // again, and both flags are reset so the next resume does not repeat it.
        if (PushNotificationReceiver.receivedNotification() || ReminderManager.receivedReminder()) {
            finish();
            // When reached from onResume, urlAfter is null here because handleNextUrl has just
            // cleared it.
            Navigator.getInstance().openEvent(Event.getSelectedEvent(), urlAfter);
            PushNotificationReceiver.notificationWasHandled();
            ReminderManager.reminderWasHandled();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes every pending runnable and message, so the Bluetooth prompt cannot
        // fire after a pause.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bannerFragment = null;
        // Stops the service started in onCreate; the binding was already released in onStop.
        this.stopService(new Intent(this, LockedContentService.class));
    }

    /**
     * Each has-helper treats null extras as lacking the key.
     */
    private boolean extrasHasBundleExtras(Bundle extras) {
        return (extras != null && extras.containsKey("com.pelnenix.extraData"));
    }

    private boolean extrasHasNextNxUrl(Bundle extras) {
        return (extras != null && extras.containsKey("nxUrl"));
    }

    private boolean extrasHasFromUnreadNotification(Bundle extras) {
        return (extras != null && extras.containsKey("fromUnreadNotification"));
    }

    private Bundle getExtrasToOpenAfter(Bundle extras) {
        Bundle bundle = null;

        if (extrasHasBundleExtras(extras)) {
            bundle = extras.getBundle("com.pelnenix.extraData");
            // The key is removed after reading, so a second call on the same bundle returns null.
            extras.remove("com.pelnenix.extraData");
        }

        return bundle;
    }

    private String getNxUrlToOpenAfter(Bundle extras) {
        String string = null;

        if (extrasHasNextNxUrl(extras)) {
            // Also null when the key is present but maps to a null value.
            string = extras.getString("nxUrl");
        }

        return string;
    }

    private boolean getFromUnreadNotification(Bundle extras) {
        // Defaults to false when the bundle or the key is missing.
        boolean bool = false;
        if (extrasHasFromUnreadNotification(extras)) {
            bool = extras.getBoolean("fromUnreadNotification");
        }
        return bool;
    }

    protected Boolean shouldDisplayAppLockDialog() {
        // Example: eventPassword set and no eventUnlockDate stored gives true; an empty password,
        // or any stored unlock date, gives false.
        Boolean shouldDisplayDialog = false;
        // Prompt when an event password exists but no unlock date has been stored yet.
        Boolean passwordVerified = EventSetting.settingValueForName("eventUnlockDate") != null;
        Boolean passwordExists = !StringUtility.isNullOrEmpty(EventSetting.settingValueForName("eventPassword"));

        if (!passwordVerified && passwordExists) {
            shouldDisplayDialog = true;
        }

        return shouldDisplayDialog;
    }

    public void showAppLockDialog() {
        if (DEBUG) {
            CCLogger.log("bringing up show app dialog");
        }
        // Skips the dialog once finish() was called in onResume.
        if (!this.isFinishing()) {
            AppLockDialog appLockDialog = new AppLockDialog();
            // Back presses and outside taps do not dismiss it.
            appLockDialog.setCancelable(false);
            appLockDialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Returns true only if Navigator reported opening the URL. Whenever a last action is pending
     * or a URL was waiting, both fields are cleared, so a URL is tried at most once.
     */
    public boolean handleNextUrl() {
        boolean didOpenUrl = false;
        if (getAccessHandler().getPerformLastAction()) {
            // a pending last action takes precedence, so drop the deferred url
            urlAfter = null;
            extrasAfter = null;
        } else if (this.urlAfter != null) {
            didOpenUrl = Navigator.getInstance().openUrl(urlAfter, this, -1, extrasAfter);
            this.urlAfter = null;
            this.extrasAfter = null;
        }

        return didOpenUrl;
    }

    @Override
    public boolean isLocked(String contentGuid) throws LockedContentService.InitializationError {
        // Throws instead of answering while unbound, such as before onServiceConnected or after
        // onStop; callers must handle InitializationError.
        if (!isBound) {
            CCLogger.warn(TAG, "isLocked", "Call to isLocked made before service was bound.");
            throw new LockedContentService.InitializationError();
        }

        return lockedContentService.isLocked(contentGuid);
    }

}
