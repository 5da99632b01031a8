/*
 * Saves a registered cache map on the IntentService worker thread, one request at a time. It also
 * builds the foreground notification that AudioCacheUpdater reuses. A name with no registered map
 * writes nothing and reports ERROR, and AudioCacheMap.write replaces the file in one rename.
 */
package com.ixlerel.dev500880.app1287455;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file (getFileStreamPath)
 * and broadcasts SAVED, or ERROR when no map is registered or the write fails, with FILENAME. It is
 * started with startForegroundService, so it is in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Taken once when the class loads and reused for every request.
     */
    private static final int NOTIFICATION_ID = NotificationIds.nextId();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification the saver and the updater show while in the foreground, on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        // setOnlyAlertOnce keeps repeated posts silent, and an ongoing notification cannot be
        // swiped away while the work runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Comes first because a service started with startForegroundService must enter the
        // foreground promptly, or the system stops it.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        String filename = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // ERROR stays the result unless write returns normally.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.ixlerel.dev500880.app1287455.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // stopForeground(true) also removes the notification once the broadcast has gone out.
        stopForeground(true);
    }
}
