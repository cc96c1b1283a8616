package com.pelnenix.bearing.client.socialsharing;

/**
 * Told when sharing a photo starts and when it has finished, so the screen can show progress and
 * reload its photos.
 */
public interface SocialSharingListener {
    void onPhotoShareStarted();

    void onPhotoShareFinished();
}
