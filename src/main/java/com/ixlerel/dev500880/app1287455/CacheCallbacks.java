package com.ixlerel.dev500880.app1287455;

public interface CacheCallbacks {
    /**
     * Called with the source and its cache item type whenever that type changes.
     */
    interface StatusListener {
        void onStatusChanged(String source, CacheItem.CacheItemType type);
    }
}
