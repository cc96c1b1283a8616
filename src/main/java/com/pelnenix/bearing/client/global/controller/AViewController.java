/*
 * Base activity that the app's screens extend. onCreate sets the subclass layout, restores or
 * creates the RotationState and applies the orientation lock. getResources is routed through one
 * lazily built ResourceProxy whose scope comes from getDBContextType. Between onStart and onStop,
 * a SyncIndicatorManager observes the sync observable. It maps each sync state either to the small
 * progress item in the options menu or to a "big sync" bar shown as the action bar's custom view.
 * The menu can be created after the first sync update, so the indicator state is applied again
 * once the menu exists. Clicks on views tagged with an INavigable log analytics and open the
 * tagged url through the Navigator.
 */
package com.pelnenix.bearing.client.global.controller;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.sync.SyncHandler;
import com.pelnenix.bearing.client.eventguide.sync.SyncObservable;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.INavigable;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.cache.SharedBitmapsCacheInterface;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.Observable;
import java.util.Observer;

/**
 * Base activity for the app's view controllers.
 *
 * It provides:
 * - resources themed for the whole app or for the selected event
 * - the big sync indicator and progress indicator in the action bar
 * - navigation for clicked {@link com.pelnenix.bearing.client.model.INavigable INavigable} views
 */
public abstract class AViewController extends AppCompatActivity
        implements View.OnClickListener,
        IScreenLockable,
        SharedBitmapsCacheInterface {

    /** Logging */
    private final static String TAG = AViewController.class.getSimpleName();
    /**
     * Guards the verbose lifecycle and navigation logging; when false those log calls are skipped
     * entirely.
     */
    private final static boolean DEBUG = DebugConstants.DEBUG_CONTROLLER;

    /** Rotation state */
    private RotationState rotationState;

    // Big Sync Related Stuff
    private boolean activityBigSyncEnabled;
    /**
     * A new instance is created in onCreate. The getter also builds one lazily, so callers before
     * onCreate never get null.
     */
    private SyncIndicatorManager syncIndicatorManager;

    /** Theme for views */
    private ResourceProxy resources;

    /** Used for getting instance of BitmapsCache */
    private BitmapsCacheRetainFragment bitmapsCacheFragment;
    /**
     * Stays null until onCreateOptionsMenu runs. Until then, the progress show/hide helpers and
     * isSearchViewExpanded do nothing or return false.
     */
    private Menu menu;

    //*********************************************************************************
    // State variables
    //*********************************************************************************

    /** Extra state that is saved with the instance state when not empty */
    final Bundle savedBundle = new Bundle();

    //*********************************************************************************
    // Getters
    //*********************************************************************************

    public SyncIndicatorManager getSyncIndicatorManager() {
        // Lazy creation only; onCreate later replaces whatever instance this made.
        if (syncIndicatorManager == null) {
            syncIndicatorManager = new SyncIndicatorManager();
        }

        return syncIndicatorManager;
    }

    //*********************************************************************************
    // Overridden Activity Methods
    //*********************************************************************************

    /**
     * Sets the content view, restores the rotation state and sets up
     * the orientation lock and the sync indicator.
     *
     * Call super if overridden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before any content is added, so this comes ahead of
        // setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        int contentViewLayout = this.specifyContentViewId();
        // -1 is the sentinel that lets a subclass skip setting a layout here.
        if (contentViewLayout != -1) {
            this.setContentView(contentViewLayout);
        }


        Intent intent = getIntent();
        // Search intents are only logged; no search is run in this class.
        if (intent != null
                && Intent.ACTION_SEARCH.equals(intent.getAction())) {

            /** HANDLE SEARCH INTENTS */
            String query = intent.getStringExtra(SearchManager.QUERY);
            CCLogger.verbose(TAG, "onCreate", "search " + query);
        }


        // The key matches the one written in onSaveInstanceState. The restored state is handed the
        // current configuration, which may differ from the one it was saved under after a
        // rotation.
        if (savedInstanceState != null && savedInstanceState.containsKey("rotationState")) {
            rotationState = savedInstanceState.getParcelable("rotationState");
            if(rotationState!=null) {
                rotationState.onCreateFromParcel(this.getResources().getConfiguration());
            }
        } else {
            // A fresh state is built on first launch or when no rotation state was saved.
            rotationState = new RotationState(this.getResources().getConfiguration());
        }


        // Applied after rotationState is set, so the lock is updated with the state for this
        // instance.
        this.updateLockState();

        // Only creates the manager; it starts observing sync in onStart.
        syncIndicatorManager = new SyncIndicatorManager();

        // Reports the current orientation, read from the application context's configuration, to
        // analytics.
        Configuration configuration = ApplicationDelegate.getContext().getResources().getConfiguration();
        AnalyticsEngine.updateOrientation(configuration);
    }

    /**
     * Specifies the layout used as content view in
     * {@link AViewController#onCreate(android.os.Bundle) onCreate}
     *
     * @return The layout id to use for the View, otherwise -1 if no
     * content view should be set
     */
    protected abstract int specifyContentViewId();


    @Override
    protected void onResume() {
        super.onResume();

        // Login is also checked in onStart, so a normal start runs the check twice; a plain resume
        // runs it once.
        AuthenticationHelper.validateSystemLogin(this);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The breadcrumb is recorded after super, which may already have finished the activity.
        ErrorTracker.leaveBreadcrumb("onBackPressed");
    }

    /**
     * Start observing the sync state
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (DEBUG) CCLogger.log(TAG, "onStart", rotationState.toString());

        // Applies the current sync state first, then registers for changes.
        getSyncIndicatorManager().onStart();

        AuthenticationHelper.validateSystemLogin(this);

    }

    /**
     * Stop observing the sync state
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (DEBUG) CCLogger.log(TAG, "onStop");

        // Unregisters so a stopped activity receives no sync updates.
        getSyncIndicatorManager().onStop();
    }

    //*********************************************************************************
    // Menu handling
    //*********************************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every controller's menu gets the progress item, whatever the subclass inflates.
        boolean result = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();

        // Kept so later sync updates can find the progress and search items.
        this.menu = menu;

        inflater.inflate(R.menu.menu_progress_indicator, this.menu);

        MenuItem progressIndicator =  this.menu.findItem(R.id.action_indeterminate_progress);
        // The action view is set only if the menu resource did not already supply one.
        if(progressIndicator != null && progressIndicator.getActionView()==null) {
            progressIndicator.setActionView(R.layout.actionbar_indeterminate_progress);
        }
        // Sync updates that arrived before the menu existed could not show the small indicator, so
        // the current state is applied again now.
        getSyncIndicatorManager().onOptionsMenuCreated();

        return result;

    }

    /**
     * Home is handled as back; every other item returns false so subclasses can handle it. super
     * is not consulted here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                handled=true;
                break;

            default:
                handled = false;
        }
        return handled;
    }

    //*********************************************************************************
    //Utility methods
    //*********************************************************************************

    protected DBContext.DBContextType getDBContextType(){
        // App scope by default; a subclass returning EVENT switches the themed resources and the
        // action bar colours to the event's.
        return DBContext.DBContextType.APP;
    }

    @Override
    public Resources getResources() {
        // Every resource lookup in the activity goes through the themed proxy.
        return getResources(getDBContextType());
    }


    /**
     * Exposes BitmapsCacheRetainFragment instance associated with this activity.
     */
    public BitmapsCacheRetainFragment getSharedBitmapsCache() {
        // Not created once the activity is finishing. The cache is keyed by the selected event
        // oid, or "appTheme" when none is selected, so each event theme has its own cache. After
        // the first call, the stored fragment is returned.
        if ((bitmapsCacheFragment == null) && !isFinishing()) {
            String eventOid = (Event.getSelectedEventOid() != null) ?
                    Event.getSelectedEventOid() : "appTheme";

            bitmapsCacheFragment = BitmapsCacheRetainFragment.findOrCreateRetainFragment(getSupportFragmentManager(), eventOid, this);
        }

        return bitmapsCacheFragment;
    }

    /**
     * Handle onClick events for views tagged with an
     * {@link com.pelnenix.bearing.client.model.INavigable INavigable}
     */
    @Override
    public void onClick(View v) {
        // The instanceof check also rejects a null tag. Views without an INavigable tag are
        // ignored.
        Object tag = v.getTag();
        LaunchItem launchItem = null;
        if (tag != null && tag instanceof INavigable) {
            String url = ((INavigable) tag).getUrl();

            if(tag instanceof LaunchItem) {
                // The home-context url is built only for analytics; navigation below uses the
                // undecorated url. For example, a non-http launch url logs launch-item metrics,
                // while an https one logs an external page view.
                String webUrl = CompassUriBuilder.addContext(url, TrackedParameterContext.ACTION_CONTEXT_HOME.toString());
                launchItem = (LaunchItem)tag;

                if(!URLUtil.isHttpUrl(webUrl) && !URLUtil.isHttpsUrl(webUrl)) {
                    AnalyticsEngine.logEventLaunchItemSelectedMetrics(launchItem);
                } else {
                    AnalyticsEngine.logExternalWebPageMetrics(TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, webUrl);
                }

            }

            // launchItem stays null for INavigable tags that are not LaunchItems.
            navigateToUrl(url, this, launchItem);
        }
    }

    /**
     * Saves the rotation state and the saved bundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same key.
        outState.putParcelable("rotationState", rotationState);

        // Extra state is stored under "saved_bundle" only when something was put into it.
        if(!savedBundle.isEmpty()){
            outState.putBundle("saved_bundle",savedBundle);
        }
    }

    //*********************************************************************************
    //Resource manager code
    //*********************************************************************************

    /**
     * Method for obtaining the themed resources
     *
     * @param dbContextType Specifies whether context should use the application
     *                      or event scope for resources
     * @return themed resources
     */
    protected Resources getResources(DBContext.DBContextType dbContextType) {

        //Lazy instatiation
        if(this.resources==null) {
            // The proxy is built once. The type passed on the first call fixes its scope, and
            // later calls with another type get the same instance.
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) ApplicationDelegate.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);
            // The configuration comes from super.getResources() because calling this class's
            // getResources here would recurse back into this method.
            this.resources = new ResourceProxy(this.getAssets(), dm, super.getResources().getConfiguration(), this, dbContextType);
            // Gives the proxy the real, unthemed resources alongside its themed lookups.
            resources.setRealResources(super.getResources());
        }
        return resources;
    }

    //*********************************************************************************
    //Navigation Helpers
    //*********************************************************************************

    /**
     * Navigates to the specified url
     *
     * @param url url to navigate to
     * @param activity the context to open the url from
     * @param launchItem object if triggered by a launch item, otherwise null
     */
    protected void navigateToUrl(String url, Context activity, LaunchItem launchItem) {

        // A null url or context does nothing. launchItem does not affect where navigation goes.
        if (url != null && activity != null) {

            if (DEBUG) CCLogger.log(TAG, String.format("onClick opening url = %s", url) );

            Navigator.getInstance().openUrl( url, activity);
        }
    }

    /**
     * Wrapper method for calling
     * {@link com.pelnenix.bearing.client.eventguide.controller.ScreenLocker
     * ScreenLocker} method for updating orientation lock
     */
    public void updateLockState() {
        ScreenLocker.updateLockState(this);
    }

    //*********************************************************************************
    // toolbar & drawer handling helpers
    //*********************************************************************************

    /**
     * Specifies the background action bar color
     * for the app or event scope
     *
     * @return background action bar color
     */
    public @ColorInt int getActionBarBackgroundColor() {
        // Resolved through the themed resources, so event screens get the event's navigation bar
        // colour.
        return (this.getDBContextType() == DBContext.DBContextType.EVENT) ?
                this.getResources().getColor(R.color.nav_bar_background) :
                this.getResources().getColor(R.color.app_navigation_bar_color);
    }

    /**
     * Specifies the action bar text color
     * for the app or event scope
     *
     * @return action bar text color
     */
    public @ColorInt int getActionBarTitleColor() {
        return (this.getDBContextType() == DBContext.DBContextType.EVENT) ?
                this.getResources().getColor(R.color.nav_bar_text) :
                this.getResources().getColor(R.color.app_navigation_bar_text_color);
    }

    /**
     * False when the menu has not been created or has no search item.
     */
    public boolean isSearchViewExpanded() {
        boolean result=false;
        if(this.menu!=null) {
            MenuItem searchMenuItem = this.menu.findItem(R.id.action_search);

            if(searchMenuItem!=null) {
                result = MenuItemCompat.isActionViewExpanded(searchMenuItem);
            }
        }
        return result;
    }

    //*********************************************************************************
    // ProgressBarIndeterminateOnRefresh helpers
    //*********************************************************************************

    /**
     * Show a small list refresh indicator
     */
    public void showProgressBarIndeterminateOnActionBar() {
        if(this.menu != null) {
            MenuItem item = this.menu.findItem(R.id.action_indeterminate_progress);

            if (item != null) {
                item.setVisible(true);
            }
        }
    }

    /**
     * Hide the small list refresh indicator
     */
    public void hideProgressBarIndeterminateOnActionBar() {
        if(this.menu != null) {
            MenuItem item = this.menu.findItem(R.id.action_indeterminate_progress);

            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    public void setSpinnerResource(@DrawableRes int resourceId, View customBigSyncView) {
        if (customBigSyncView != null) {
            ImageView spinner = (ImageView) customBigSyncView.findViewById(R.id.big_sync_progress_spinner);
            if (spinner != null) {
                spinner.setImageResource(resourceId);
            }
        }
    }

    /**
     * Only acts when the action bar has a custom view containing the spinner, which showBigSyncBar
     * installs. Codes 2 to 4 set the spinner colour and label for each big-sync step. Any other
     * code hides the bar.
     */
    public void configureBigSyncState(int syncState, boolean animate) {
        ActionBar supportActionBar = this.getSupportActionBar();
        if(supportActionBar != null) {
            View customBigSyncView = supportActionBar.getCustomView();
            if (customBigSyncView != null) {
                ImageView spinner = (ImageView) customBigSyncView.findViewById(R.id.big_sync_progress_spinner);
                if (spinner != null) {
                    switch(syncState) {

                        // downloading
                        case 2:
                            this.showBigSyncBar(animate);
                            this.setSpinnerResource(com.pelnenix.bearing.R.drawable.needle_spinner_red, customBigSyncView);
                            this.setBigSyncText(com.pelnenix.bearing.R.string.big_sync_downloading, customBigSyncView);
                            break;

                        // unpacking
                        case 3:
                            this.showBigSyncBar(animate);
                            this.setSpinnerResource(com.pelnenix.bearing.R.drawable.needle_spinner_yellow, customBigSyncView);
                            this.setBigSyncText(com.pelnenix.bearing.R.string.big_sync_unpacking, customBigSyncView);
                            break;

                        // cleaning up
                        case 4:
                            this.showBigSyncBar(animate);
                            this.setSpinnerResource(com.pelnenix.bearing.R.drawable.needle_spinner_green, customBigSyncView);
                            this.setBigSyncText(com.pelnenix.bearing.R.string.big_sync_clean, customBigSyncView);
                            break;

                        // failed: show the failure, then hide the bar
                        case 5:
                            // There is no break, so after the toast this case falls into default
                            // and hides the bar. The toast stays up regardless.
                            this.showBigSyncBar(animate);
                            this.setSpinnerResource(com.pelnenix.bearing.R.drawable.needle_spinner_red, customBigSyncView);
                            this.setBigSyncText(com.pelnenix.bearing.R.string.big_sync_fail, customBigSyncView);
                            Toast.makeText(this, com.pelnenix.bearing.R.string.big_sync_fail, Toast.LENGTH_LONG).show();

                        default:
                            this.hideBigSyncBar(animate);
                            break;
                    }
                }
            }
        }
    }

    public void setBigSyncText(String stringUnit, View customBigSyncView) {
        if (customBigSyncView != null) {
            TextView bigSyncTextView = (TextView) customBigSyncView.findViewById(R.id.big_sync_progress_text);
            if (bigSyncTextView != null) {
                bigSyncTextView.setText(stringUnit);
                // The label always uses the action bar title colour for the current scope.
                bigSyncTextView.setTextColor(this.getActionBarTitleColor());
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Also mirrors the title onto the support action bar when there is one.
        super.setTitle(title);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(title);
        }
    }

    public void setBigSyncText(@StringRes int stringResourceId, View customBigSyncView) {
        // Resolved through the themed resources.
        String stringUnit = this.getResources().getString(stringResourceId);
        this.setBigSyncText(stringUnit, customBigSyncView);
    }

    public void showBigSyncBar(boolean animate) {
        // The flag makes repeated calls no-ops while the bar is shown. After a hide, the next call
        // inflates the custom view again.
        if (!activityBigSyncEnabled) {
            activityBigSyncEnabled = true;
            ActionBar supportActionBar = this.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setCustomView(R.layout.view_big_sync_progress);
                supportActionBar.setDisplayShowCustomEnabled(true);

                ImageView spinner = (ImageView) supportActionBar.getCustomView().findViewById(R.id.big_sync_progress_spinner);
                Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotation_360);
                if (rotation != null) {
                    // A linear interpolator keeps the spinner turning at a constant speed through
                    // each 360 degree cycle.
                    rotation.setInterpolator(new LinearInterpolator());
                    spinner.startAnimation(rotation);
                }
            }
        }
    }

    public void hideBigSyncBar(boolean animate) {
        // Does nothing if the bar is not flagged as shown. The flag is cleared even when there is
        // no action bar.
        if (activityBigSyncEnabled) {
            activityBigSyncEnabled = false;
            ActionBar supportActionBar = this.getSupportActionBar();
            // Only the custom view display is turned off; the next show installs the view again.
            // A screen without an action bar (the event splash) had none to show it on.
            if (supportActionBar != null) {
                supportActionBar.setDisplayShowCustomEnabled(false);
            }
        }
    }


    //**********************************************************************
    //Sync Indicator
    //**********************************************************************

    public class SyncIndicatorManager implements Observer {

        /**
         * Last sync state seen. It starts at 0, which updateState treats as idle, and each
         * activity instance gets a new manager starting at 0.
         */
        int state = 0;

        public void onStart() {
            SyncHandler syncHandler = SynchronizationClient.getInstance().getSyncHandler();
            if (syncHandler != null) {
                // Passing false applies the current state without animation before the observer is
                // registered.
                this.update(syncHandler.getObservable(), false);
            }

            if (syncHandler != null) {
                syncHandler.getObservable().addObserver(this);
            }
        }

        public void onStop() {
            SyncHandler syncHandler = SynchronizationClient.getInstance().getSyncHandler();
            if (syncHandler != null) {
                syncHandler.getObservable().deleteObserver(this);
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            boolean animate = true;

            // A Boolean payload chooses whether to animate; any other payload, including null,
            // animates.
            if( data instanceof Boolean )
                animate = (Boolean) data;

            SyncObservable syncObservable = (SyncObservable) observable;
            // Acts only when the state code changes. Repeated notifications with the same state do
            // nothing.
            if( state != syncObservable.getSyncState() ) {
                state = syncObservable.getSyncState();
                updateState(animate);
            }
        }

        public void onOptionsMenuCreated() {
            // Uses the stored state even if it has not changed, because the menu items only now
            // exist.
            updateState(false);
        }

        /**
         * For example, state 1 hides the big bar and shows the small menu spinner. States 2 to 5
         * swap to the big bar. 0 or any unknown code hides both.
         */
        private void updateState(boolean animate) {
            switch (state) {
                // automatic sync: small indicator only
                case 1:
                    AViewController.this.hideBigSyncBar(false);
                    AViewController.this.showProgressBarIndeterminateOnActionBar();
                    break;

                // sync failed
                case 5:
                // big sync steps
                case 2:
                case 3:
                case 4:
                    AViewController.this.hideProgressBarIndeterminateOnActionBar();
                    // The bar is shown before configureBigSyncState, because that method needs the
                    // custom view to exist.
                    AViewController.this.showBigSyncBar(animate);
                    AViewController.this.configureBigSyncState(state, animate);
                    break;

                default:
                    AViewController.this.hideBigSyncBar(animate);
                    AViewController.this.hideProgressBarIndeterminateOnActionBar();
                    break;
            }
        }
    }
}
