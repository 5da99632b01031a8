package com.ixlerel.dev500880.app1287455;

public interface CacheCallbacks {
    /**
     * Called with the source and its cache item type once it is loaded.
     */
    interface CacheLoadListener {
        void onLoaded(String source, CacheItem.CacheItemType type);
    }
}
