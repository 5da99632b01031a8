/*
 * Mutable record of one source, with fields set directly within the package; a new one starts with
 * status NONE, not flagged, no file name and progress 0.
 */
package com.ixlerel.dev500880.app1287455;

/**
 * What the offline cache knows of one source: its status, whether its file was downloaded
 * (flagged), the file's name in the cache directory and the stored progress.
 */
public class CacheItem {

    public enum CacheItemType {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    boolean flagged;
    CacheItemType status = CacheItemType.NONE;
    String fileName;
    int progress;

    /**
     * The item answered for a source the cache does not hold; it is shared, so it is never changed.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
