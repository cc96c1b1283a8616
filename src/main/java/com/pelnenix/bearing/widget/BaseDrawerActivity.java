package com.pelnenix.bearing.widget;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;

/**
 * Toolbar activity with a side drawer. The drawer is the DrawerLayout with the id "drawer_layout"
 * in the content view; its content (the account list, the side navigation) comes from the layout.
 * Without a drawer in the layout the drawer methods do nothing and isDrawerOpen() is false.
 *
 * Activities implementing MenuItemSelectionHandler.MenuItemSelectionActions get the account
 * actions (sign in/out, settings, badge, photo, all events) as options menu items, unless the
 * side navigation ("side_nav") offers them; a selected item is dispatched through
 * MenuItemSelectionHandler.
 */
public abstract class BaseDrawerActivity extends BaseToolbarActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Runnable drawerClosedAction;
    private MenuItemSelectionHandler menuItemSelectionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this instanceof MenuItemSelectionHandler.MenuItemSelectionActions) {
            menuItemSelectionHandler = new MenuItemSelectionHandler((MenuItemSelectionHandler.MenuItemSelectionActions) this);
        }
        initDrawer();
    }

    private void initDrawer() {
        View view = findViewById(R.id.drawer_layout);
        if (!(view instanceof DrawerLayout)) {
            return;
        }
        drawerLayout = (DrawerLayout) view;
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, getToolbar(),
                com.pelnenix.bearing.R.string.drawer_open, com.pelnenix.bearing.R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                logDrawerOpenMetrics();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                runDrawerClosedAction();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        showDrawerButton();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Shows the drawer button (the "hamburger") as the home button, when there is a drawer.
     */
    public void showDrawerButton() {
        if (drawerToggle != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
        }
    }

    @Override
    public void showUpButton() {
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        super.showUpButton();
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Runs the action once the drawer has closed; right away when no drawer is open.
     */
    public void setDrawerClosedAction(Runnable action) {
        drawerClosedAction = action;
        if (!isDrawerOpen()) {
            runDrawerClosedAction();
        }
    }

    private void runDrawerClosedAction() {
        Runnable action = drawerClosedAction;
        drawerClosedAction = null;
        if (action != null) {
            action.run();
        }
    }

    /**
     * Logs the metrics of the drawer being opened.
     */
    protected abstract void logDrawerOpenMetrics();

    /**
     * Whether the "my badge" action is offered.
     */
    protected boolean isBadgeable() {
        return true;
    }

    protected boolean isTablet() {
        return ApplicationDelegate.isTablet();
    }

    /**
     * Puts the fragment into the container under the tag, in place of whatever fragment held that
     * tag and whatever the container showed.
     */
    protected void exchangeFragmentByTag(Fragment fragment, String tag, int containerId) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment existing = fm.findFragmentByTag(tag);
        if (existing != null && existing != fragment) {
            transaction.remove(existing);
        }
        transaction.replace(containerId, fragment, tag);
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        if (menuItemSelectionHandler != null && !ApplicationSettings.isFeatureEnabled("side_nav")) {
            getMenuInflater().inflate(R.menu.menu_account_actions, menu);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        boolean authenticated = AuthenticationHelper.isAuthenticated();
        setItemVisible(menu, R.id.action_signin, !authenticated);
        setItemVisible(menu, R.id.action_signout, authenticated);
        setItemVisible(menu, R.id.action_profile_setting, authenticated);
        setItemVisible(menu, R.id.action_account_setting, authenticated);
        setItemVisible(menu, R.id.action_edit_profile_photo, authenticated);
        setItemVisible(menu, R.id.action_my_badge, authenticated && isBadgeable());
        return result;
    }

    private static void setItemVisible(Menu menu, int itemId, boolean visible) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.isDrawerIndicatorEnabled() && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (menuItemSelectionHandler != null && menuItemSelectionHandler.handleMenuItemSelection(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
}
