package com.ixlerel.dev500880.app1287455;

/**
 * What the offline cache knows of one source.
 */
public class CacheItem {

    public enum CacheItemType {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    boolean flagged;
    CacheItemType status = CacheItemType.NONE;
    String fileName;

    static CacheItem empty() {
        return EMPTY;
    }
}
