/*
 * Callback for TrackInfoTask results; it is also called with null when no tags exist.
 */
package com.ixlerel.dev500880.app1287455;

/**
 * Receives the tags of a track, or null when none could be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
