package com.ixlerel.dev500880.app1287455;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's items, keyed by the source URL.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    final int maxItems;
    CacheCallbacks.CacheLoadListener statusListener;
    DeleteResultListener deleteListener;

    public AudioCacheMap(int maxItems, DeleteResultListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    void mergeFrom(AudioCacheMap other) {
    }

    void setProgress(String key, int progress) {
    }

    void setProgressAndStatus(String key, int progress, CacheItem.CacheItemType status) {
    }

    void setStatus(String key, CacheItem.CacheItemType status) {
    }

    CacheItem.CacheItemType getStatus(String key) {
        return CacheItem.CacheItemType.NONE;
    }

    void setDownloaded(String key, boolean downloaded) {
    }

    boolean isDownloaded(String key) {
        return false;
    }

    String getPath(String key) {
        return null;
    }

    void setPath(String key, String path) {
    }

    String generatePath(String key) {
        return null;
    }

    String getTempPath(String key) {
        return null;
    }

    String getDirectory() {
        return null;
    }

    CacheItem getItem(String key) {
        return items.get(key);
    }

    boolean hasItem(String key) {
        return items.containsKey(key);
    }
}
