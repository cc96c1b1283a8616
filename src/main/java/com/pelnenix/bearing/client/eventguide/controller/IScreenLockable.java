package com.pelnenix.bearing.client.eventguide.controller;

/**
 * A screen whose orientation lock is set by {@link ScreenLocker}.
 */
public interface IScreenLockable {

    /**
     * Applies the orientation lock to this screen, normally through
     * {@link ScreenLocker#updateLockState(IScreenLockable)}.
     */
    void updateLockState();
}
