/*
 * Audio focus callbacks; canDuck tells whether quieter playback may continue.
 */
package com.ixlerel.dev500880.app1287455;

public interface FocusListener {
    void onFocusGained();

    void onFocusLost(boolean canDuck);
}
