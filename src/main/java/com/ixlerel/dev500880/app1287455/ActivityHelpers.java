/*
 * Static helpers for the screens: banner exit codes and a check that an activity is still usable;
 * neither nested class can be instantiated.
 */
package com.ixlerel.dev500880.app1287455;

import android.app.Activity;
import android.os.Build;

/**
 * Helpers shared by the screens.
 */
public final class ActivityHelpers {

    private ActivityHelpers() {
    }

    /** How a banner leaves the screen. */
    public static final class AnimationMode {
        public static final int SLIDE_OUT_BOTTOM = 1;
        public static final int SLIDE_OUT_TOP = 2;

        private AnimationMode() {
        }
    }

    public static final class ActivityState {
        private ActivityState() {
        }

        /** An activity is active until it is finishing or destroyed (isDestroyed exists from API 17). */
        static boolean isActive(Activity activity) {
            // A null activity gives false; below API 17 only isFinishing is checked, and the
            // version test short-circuits so isDestroyed is never called there.
            return activity != null && !activity.isFinishing()
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
        }
    }
}
