package com.pelnenix.bearing.widget;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.view.util.CCToolbar;

/**
 * Themed activity with a toolbar. When the content view holds a Toolbar with the id "toolbar" and
 * the window has no action bar of its own, that toolbar becomes the support action bar. Its colors
 * follow the theme of the activity's scope (app or event).
 */
public abstract class BaseToolbarActivity extends ThemeUpdateableActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToolbar();
    }

    private void initToolbar() {
        View view = findViewById(R.id.toolbar);
        if (view instanceof Toolbar) {
            toolbar = (Toolbar) view;
            // A theme with its own action bar keeps it; the toolbar then stays a plain view.
            if (getSupportActionBar() == null) {
                setSupportActionBar(toolbar);
            }
        }
        updateTheme();
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void updateTheme() {
        super.updateTheme();
        if (toolbar instanceof CCToolbar) {
            ((CCToolbar) toolbar).updateTheme(this, getActionBarTitleColor(), getActionBarBackgroundColor());
        }
    }

    /**
     * Shows the up arrow as the home button. A tap goes back (AViewController.onOptionsItemSelected).
     */
    public void showUpButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shows a close (cancel) icon as the home button. A tap goes back, like the up button.
     */
    public void showCancelButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
