/*
 * Answers the audio screens' player setting; getPlayerType ignores its context and always returns
 * PlayerType.STREAM.
 */
package com.ixlerel.dev500880.app1287455;

import android.content.Context;

/**
 * Player settings of the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Tracks are always streamed by the audio service. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
