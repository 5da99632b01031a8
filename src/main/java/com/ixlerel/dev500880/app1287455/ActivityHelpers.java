package com.ixlerel.dev500880.app1287455;

import android.app.Activity;

/**
 * Helpers shared by the screens.
 */
public final class ActivityHelpers {

    private ActivityHelpers() {
    }

    /** How a banner leaves the screen. */
    public static final class AnimationMode {
        public static final int NONE = 0;
        public static final int SLIDE_OUT_BOTTOM = 1;
        public static final int SLIDE_OUT_TOP = 2;

        private AnimationMode() {
        }
    }

    public static final class ActivityState {
        private ActivityState() {
        }

        /** An activity is active until it is finishing or destroyed. */
        static boolean isActive(Activity activity) {
            return activity != null && !activity.isFinishing() && !activity.isDestroyed();
        }
    }
}
