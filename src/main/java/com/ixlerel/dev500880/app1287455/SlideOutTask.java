/*
 * A Runnable that starts the given animation on the given view when run; it holds both until then
 * and adds no animation listener itself.
 */
package com.ixlerel.dev500880.app1287455;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts the slide-out animation of a banner view.
 */
public class SlideOutTask implements Runnable {

    private final View view;
    private final Animation animation;

    public SlideOutTask(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
