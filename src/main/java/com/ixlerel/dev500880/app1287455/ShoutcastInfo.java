/*
 * Holds a stream's online flag, listener counts, bitrate and current song; empty() hands out one
 * shared instance with zero counts and an empty song.
 */
package com.ixlerel.dev500880.app1287455;

/**
 * Status of a live stream as its server reports it.
 */
public class ShoutcastInfo {

    /**
     * The fields are package-visible and mutable, so a write to this shared instance changes it
     * for every caller of empty().
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String currentSong = "";

    /** The shared instance that stands for "no stream info". */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getCurrentSong() {
        // Never returns null, since the package-visible field can be set to null.
        return currentSong != null ? currentSong : "";
    }
}
