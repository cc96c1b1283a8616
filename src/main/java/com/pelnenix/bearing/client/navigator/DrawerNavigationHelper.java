package com.pelnenix.bearing.client.navigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.controller.LaunchAreaFragment;
import com.pelnenix.bearing.client.eventguide.controller.MyBadgeDialogFragment;
import com.pelnenix.bearing.client.eventguide.controller.TabletSplashFragment;
import com.pelnenix.bearing.client.model.LaunchItem;

/**
 * Helper class to help handle navigation via the drawer.
 * This allows for more centralized control of drawer navigation.
 */
public class DrawerNavigationHelper {

    /**
     * This method should be called from a class that implements NavigationDrawerCallbacks.
     * This method will route the request either through the NavigationDrawerCallbacks
     * or, when activity based navigation is enabled, by opening the page as an activity.
     * @param urlString the url to open
     * @param context the calling context
     * @param launchItem the launch item belonging to the url, may be null
     * @return true if the navigation was handled
     */
    public static boolean open(String urlString, Context context, final LaunchItem launchItem) {

        boolean navResultSuccess = false;

        // The badge opens as a dialog over the current screen instead of navigating. It needs a
        // FragmentActivity for the support fragment manager, so any other context falls through to
        // the checks below.
        if(urlString.startsWith("nx://myBadge") &&
                (context instanceof FragmentActivity)) {
            MyBadgeDialogFragment fragment = new MyBadgeDialogFragment();
            fragment.show(((FragmentActivity)context).getSupportFragmentManager(), "myBadgeDialog");
            navResultSuccess = true;
        } else if (Navigator.isSame(context, urlString)) {
            //Don't navigate to the same fragment again.
            navResultSuccess = false;
        } else if (!ApplicationSettings.isFeatureEnabled("activity_based_navigation")) {
            // Without activity based navigation, only a context implementing
            // NavigationDrawerCallbacks can navigate. Any other context leaves the result false.
            if (context instanceof NavigationDrawerCallbacks) {
                AnalyticsEngine.setNextPageViewFromMenu(true);

                // For home, popping the whole stack is the navigation itself, and
                // navigateToLaunchItem is never called.
                if (urlString.startsWith("nx://home")) {
                    if (!ApplicationDelegate.isTablet()) {
                        //Disable the animation.
                        LaunchAreaFragment.backstackPopped = false;
                    }

                    //Pop all fragments of the stack, to get back to nx://home.
                    Navigator.popStack(context);

                    navResultSuccess = true;
                } else {
                    // Only fragment destinations set these static flags, and phone and tablet use
                    // different ones. They are set before popStack runs.
                    if (NavigationType.typeForUrl(urlString) == NavigationType.FRAGMENT) {
                        if (ApplicationDelegate.isTablet()) {
                            TabletSplashFragment.showSolidBackground = true;
                        } else {
                            LaunchAreaFragment.backstackPopped = true;
                        }
                    }

                    // The stack is cleared first, so the new item replaces the current page
                    // instead of stacking on it.
                    Navigator.popStack(context);
                    ((NavigationDrawerCallbacks)context).navigateToLaunchItem(urlString, launchItem);
                    navResultSuccess = true;
                }
            }
        } else {
            AnalyticsEngine.setNextPageViewFromMenu(true);

            navResultSuccess = openAsActivity(urlString, context, launchItem);
        }
        return navResultSuccess;
    }

    /**
     * Rebuilds the task as event directory, then home, then the page. Returns true when the
     * request is handed to navigateToLaunchItem or when the home branch starts its activities.
     */
    private static boolean openAsActivity(String urlString, final Context context, LaunchItem launchItem){

        boolean performedNavigation = false;

        //If next page is being opened as an activity, go to it on top of a rebuilt stack
        if (!urlString.startsWith("nx://home") && context instanceof NavigationDrawerCallbacks) {

            final NavigationDrawerCallbacks callbacks = (NavigationDrawerCallbacks)context;

            callbacks.navigateToLaunchItem(urlString, launchItem, new OnNavigationReadyCallback() {
                @Override
                public void onNavigationReady(Intent nextPageIntent) {

                    // Casting to Activity means a NavigationDrawerCallbacks that is not an
                    // Activity throws ClassCastException here.
                    Activity callingActivity = ((Activity) context);

                    //Build the stack.
                    Intent homeIntent = Navigator.getInstance().getIntentForUrl("nx://eventDirectory", context, (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), null);
                    Intent guideIntent = Navigator.getInstance().getIntentForUrl("nx://home", context, -1, null);

                    // The order matters because startActivities puts the last intent on top. Back
                    // then goes page, home, event directory, while NEW_TASK|CLEAR_TASK on the
                    // first intent clears the old task.
                    Intent[] stackedIntents = {homeIntent, guideIntent, nextPageIntent};
                    callingActivity.startActivities(stackedIntents);

                    callingActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });

            performedNavigation = true;
        } else if (urlString.startsWith("nx://home")){

            // Home is opened on a rebuilt task without the callback, since there is no next page
            // to wait for.
            Intent homeIntent = Navigator.getInstance().getIntentForUrl("nx://eventDirectory", context, (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), null);
            Intent guideIntent = Navigator.getInstance().getIntentForUrl("nx://home", context, -1, null);

            Intent[] stackedIntents = {homeIntent, guideIntent};

            Activity activity = (Activity)context;
            activity.startActivities(stackedIntents);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            performedNavigation = true;
        }
        return performedNavigation;
    }


    //The interfaces handle the callbacks needed to navigate.
    public static interface NavigationDrawerActions {
        void setDrawerClosedAction(Runnable action);
    }
    public static interface NavigationDrawerCallbacks extends NavigationDrawerActions {

        void closeDrawer();

        //Launches the provided item.
        void navigateToLaunchItem(String urlString, final LaunchItem launchItem);
        
        // Launches the provided item when we need to be aware when the navigation action is ready.
        // Mostly used to build stacks on top of Activities
        void navigateToLaunchItem(String urlString, final LaunchItem launchItem, OnNavigationReadyCallback callback);
    }

    public static interface OnNavigationReadyCallback {
        public void onNavigationReady(Intent nextPageIntent);
    }   
}
