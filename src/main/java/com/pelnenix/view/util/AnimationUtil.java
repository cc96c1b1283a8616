package com.pelnenix.view.util;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Ready-made view animations.
 */
public class AnimationUtil {
    static final long SLIDE_DURATION_MS = 300;

    /**
     * Slides a view up from below its own bottom edge into place. It starts when the view is next
     * drawn.
     */
    public static Animation getSlideUpAnimation(Animation.AnimationListener listener) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(SLIDE_DURATION_MS);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(listener);
        return animation;
    }
}
