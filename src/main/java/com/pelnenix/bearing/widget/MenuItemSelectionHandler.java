/*
 * Maps menu item ids to the matching calls on a MenuItemSelectionActions implementation, such as
 * GuideActivity, and reports whether an id was handled. The target is held through a weak
 * reference, so the handler doesn't keep it alive; once it has been collected, every call returns
 * false.
 */
package com.pelnenix.bearing.widget;

import com.pelnenix.appDgLV2WgRoq.R;

import java.lang.ref.WeakReference;

public class MenuItemSelectionHandler {
    private WeakReference<MenuItemSelectionActions> actionsRef;

    public interface MenuItemSelectionActions {
        public void backToAllEvents();
        public void logIn();
        public void logOut();
        public void showProfileSettings();
        public void showAccountSettings();
        public void showMyBadge();
        public void editProfilePhoto();
    }

    public MenuItemSelectionHandler(MenuItemSelectionActions actions) {
        this.actionsRef = new WeakReference<MenuItemSelectionActions>(actions);
    }

    /**
     * Returns true for each of the seven known ids; an unknown id returns false so the caller can
     * handle the item itself.
     */
    public boolean handleMenuItemSelection(int itemId) {
        // the actions are held weakly; nothing is handled once they are gone
        MenuItemSelectionActions actions = actionsRef.get();
        if (actions != null) {
            switch (itemId) {
                case R.id.action_back_to_all_events:
                    actions.backToAllEvents();
                    return true;
                case R.id.action_signin:
                    actions.logIn();
                    return true;
                case R.id.action_signout:
                    actions.logOut();
                    return true;
                case R.id.action_profile_setting:
                    actions.showProfileSettings();
                    return true;
                case R.id.action_account_setting:
                    actions.showAccountSettings();
                    return true;
                case R.id.action_my_badge:
                    actions.showMyBadge();
                    return true;
                case R.id.action_edit_profile_photo:
                    actions.editProfilePhoto();
                    return true;
            }
        }
        return false;
    }
}
