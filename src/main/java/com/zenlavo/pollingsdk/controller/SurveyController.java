package com.zenlavo.pollingsdk.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenlavo.pollingsdk.PollingSDK;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.network.Network;

import java.io.File;

/**
 * Survey content for the survey views.
 */
public enum SurveyController {
    INSTANCE;

    private static final String IMAGE_CACHE = "pollingsdk_images";

    /**
     * The choice's picture, from the cache directory or else downloaded into it; null when the
     * choice has none, the SDK has no context, or it cannot be loaded. Blocking: call it off the
     * main thread (ReadChoiceImageJob does).
     */
    public Bitmap getChoiceImage(Choice choice) {
        Context context = PollingSDK.getContext();
        if (choice.getImage() == null || choice.getImage().getUrl() == null || context == null) {
            return null;
        }
        File directory = new File(context.getCacheDir(), IMAGE_CACHE);
        File file = new File(directory, choice.getId().toString());
        if (!file.isFile()) {
            directory.mkdirs();
            if (!Network.downloadToFile(choice.getImage().getUrl(), file)) {
                return null;
            }
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
