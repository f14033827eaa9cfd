/*
 * Builds new 500 ms entrance animations for a view from a type number. Each call returns a new
 * object, so no animation has to be shared between views. AnimationEndListener lets callers react
 * only to the end.
 */
package com.obroria.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Ready-made view animations, picked by number.
 */
public class AnimationUtil {

    public static final int SLIDE_UP = 2;
    public static final int ZOOM_IN = 3;

    private static final long DURATION = 500;

    /**
     * 1 fades in, 2 slides up while fading in, 3 grows from the centre while fading in. Any other
     * number fades in.
     */
    public static Animation getAnimation(int type) {
        Animation animation;
        switch (type) {
            case SLIDE_UP: {
                // Passing true makes the children share the set's interpolator.
                AnimationSet set = new AnimationSet(true);
                // Moves the view from a fifth of its own height below its place up to its place,
                // so a 100 px tall view starts 20 px low.
                set.addAnimation(new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, 0f));
                set.addAnimation(new AlphaAnimation(0f, 1f));
                animation = set;
                break;
            }
            case ZOOM_IN: {
                AnimationSet set = new AnimationSet(true);
                // Grows the view from half size to full, pivoting on its centre (0.5, 0.5 of its
                // own size).
                set.addAnimation(new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                set.addAnimation(new AlphaAnimation(0f, 1f));
                animation = set;
                break;
            }
            default:
                animation = new AlphaAnimation(0f, 1f);
                break;
        }
        // On a set this duration is pushed down to the children, so both parts run together for
        // 500 ms.
        animation.setDuration(DURATION);
        return animation;
    }

    /**
     * An AnimationListener for callers that only need onAnimationEnd.
     */
    public abstract static class AnimationEndListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

    }

}
