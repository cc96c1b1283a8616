/*
 * Loads the image for one choice through SurveyController.INSTANCE into mBitmap, then hands itself
 * to the Callback so the receiver can read the result. An OutOfMemoryError during the load is
 * logged and leaves mBitmap unset.
 */
package com.zenlavo.pollingsdk.tasks;

import android.graphics.Bitmap;

import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.utils.Logger;

public class ReadChoiceImageJob implements Runnable {
    private static final String TAG = "CVT_Polling" + ReadChoiceImageJob.class;
    private Choice mChoice;
    private Callback mCallback;
    private Bitmap mBitmap;

    @Override
    public void run() {
        try {
            mBitmap = SurveyController.INSTANCE.getChoiceImage(mChoice);
        } catch (OutOfMemoryError e) {
            if (Logger.E) {
                Logger.e(TAG, "Out of Memory", e);
            }
        } finally {
            // Kept in finally so the callback still fires when the load throws, including on
            // OutOfMemoryError.
            mCallback.notifyComplete(this);
        }
    }

    public interface Callback {
        void notifyComplete(ReadChoiceImageJob jobInstance);
    }
}
