/*
 * Handles one finished download at a time on the IntentService worker thread. It prefers the live
 * registered map, so a map still held in memory sees the change too. Otherwise it rebuilds the map
 * from disk. Path, downloaded flag and DOWNLOADED status are applied in that order, then the whole
 * file is written back.
 */
package com.ixlerel.dev500880.app1287455;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was queued for (AUDIO_CACHE_FILENAME) when that
 * file is no longer the current one: the map registered under that name, or else the file's saved
 * items, get KEY flagged downloaded at PATH, and the file is written. Broadcasts SAVED or ERROR with
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Started with startForegroundService, so it is in the
 * foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = NotificationIds.nextId();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Enters the foreground first, as a service started through startForegroundService must,
        // using the saver's notification under this class's own id.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        String filename = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.KEY");
        String path = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.PATH");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // A fresh map with the default size; when the file does not exist yet, the write
                // below creates it holding only this item.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    cacheMap.read(file);
                }
            }
            // setPath keeps only the file name of path and, for a new key, may evict the eldest
            // item beyond the map's limit.
            cacheMap.setPath(key, path);
            cacheMap.setDownloaded(key, true);
            // On a registered map this may notify its status listener; the fresh map has none.
            cacheMap.setStatus(key, CacheItem.CacheItemType.DOWNLOADED);
            cacheMap.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.ixlerel.dev500880.app1287455.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.dev500880.app1287455.extra.KEY", key);
        broadcast.putExtra("com.ixlerel.dev500880.app1287455.extra.PATH", path);
        broadcast.putExtra("com.ixlerel.dev500880.app1287455.extra.AUTOPLAY",
                intent.getBooleanExtra("com.ixlerel.dev500880.app1287455.extra.AUTOPLAY", false));
        // The autoplay intent is copied only when present, so receivers must handle its absence.
        Parcelable autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev500880.app1287455.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            broadcast.putExtra("com.ixlerel.dev500880.app1287455.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
