/*
 * An animation listener that sets its view to GONE when the animation ends, so the view stops
 * taking layout space; start and repeat do nothing.
 */
package com.ixlerel.dev500880.app1287455;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides its view once the animation ends.
 */
public class ViewHideListener implements Animation.AnimationListener {

    private final View view;

    public ViewHideListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
