/*
 * Base for banners that a subclass describes by a layout, a show condition and a hook on the
 * inflated view. show adds the view to a container. For the two slide-out modes, and only while
 * the activity is active, it also posts a slide-out 20 seconds later.
 */
package com.ixlerel.dev500880.app1287455;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;

public abstract class SlideInBanner {

    //----------------------  Data ----------------------

    boolean shown = false;

    boolean dismissed = false;

    BannerListener listener;

    //----------------------   Protected (Override) -----------------------

    protected abstract int getLayoutId();

    protected abstract boolean shouldShow();

    protected abstract boolean onViewInflated(Activity activity, View view);

    protected void onActivityAttached(Activity activity) {
    }

    /**
     * Inflates the banner into the given container and, depending on the mode,
     * schedules it to slide out after 20 seconds.
     */
    public boolean show(final Activity activity, final ViewGroup content, int animationMode) {
        if (activity != null && content != null) {
            LayoutInflater inflater = activity.getLayoutInflater();

            final int layoutId = getLayoutId();
            final boolean wanted = shouldShow();
            // The view is inflated with no parent, so the layout root's own layout_ attributes are
            // ignored. When shouldShow is false nothing is inflated and show returns false.
            View includedView = (wanted && inflater != null ? inflater.inflate(layoutId, null) : null);
            if (includedView != null) {
                // The hook's return value is not used here.
                onViewInflated(activity, includedView);
            }

            if (includedView != null) {
                content.addView(includedView);
                Handler handler;
                if (animationMode == ActivityHelpers.AnimationMode.SLIDE_OUT_BOTTOM) {
                    if (ActivityHelpers.ActivityState.isActive(activity)) {
                        // new Handler() binds to the calling thread's Looper, so show must run on
                        // a thread that has one, such as the UI thread.
                        handler = new Handler();
                        // Moves the view down by its own full height: the Y delta goes from 0 to
                        // 1.0 of the view's size.
                        TranslateAnimation animation = new TranslateAnimation(
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 1.0f
                        );
                        // The move lasts 500 ms and speeds up as it goes.
                        animation.setDuration(500);
                        animation.setInterpolator(new AccelerateInterpolator(1.0f));
                        animation.setAnimationListener(new ViewHideListener(includedView));

                        // 20 * 1000 = 20000 ms pass before the slide-out starts.
                        handler.postDelayed(new SlideOutTask(includedView, animation), 20 * 1000);
                    }
                } else if (animationMode == ActivityHelpers.AnimationMode.SLIDE_OUT_TOP) {
                    if (ActivityHelpers.ActivityState.isActive(activity)) {
                        handler = new Handler();
                        // Same as the bottom case, but it ends at -1.0, one full height upward.
                        TranslateAnimation animation = new TranslateAnimation(
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, -1.0f
                        );
                        animation.setDuration(500);
                        animation.setInterpolator(new AccelerateInterpolator(1.0f));
                        animation.setAnimationListener(new ViewHideListener(includedView));

                        handler.postDelayed(new SlideOutTask(includedView, animation), 20 * 1000);
                    }
                }

                // Returns true whenever the view was added, including other modes or an inactive
                // activity where no slide-out is posted.
                return true;
            }
        }
        return false;
    }
}
