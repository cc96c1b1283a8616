package com.pelnenix.bearing.client.eventguide.detail;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;

/**
 * Called by a detail layout builder once its model object is loaded, so the screen can set up the
 * buttons that act on it.
 */
public interface OnBuildCallback {

    /**
     * Sets up the add to / remove from schedule buttons for the loaded object.
     */
    void setupSchedulableButton();

    /**
     * Sets up the reminder button for the loaded object.
     */
    void setupRemindableButton(IRemindable remindable);
}
