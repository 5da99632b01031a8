/*
 * Handles requests one at a time on the IntentService worker thread, so loads queue behind each
 * other. The map is sized by AudioCacheService.getDefaultCacheSize and is registered only when the
 * whole read succeeds.
 */
package com.ixlerel.dev500880.app1287455;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME (from getFileStreamPath) into a new AudioCacheMap,
 * registers it with AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME");
        String result = "LOADED";
        try {
            // A fresh map with no delete listener; on FILE_NOT_FOUND or ERROR it is dropped and
            // nothing is registered.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cacheMap.read(getFileStreamPath(filename));
            AudioCacheService.registerCacheMap(filename, cacheMap);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, which tells a
            // missing file apart from an unreadable or invalid one.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // The action ends in the result, e.g. ...broadcast.FILE_NOT_FOUND; receivers filter on
        // these full names together with CATEGORY_DEFAULT.
        Intent broadcast = new Intent("com.ixlerel.dev500880.app1287455.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME", filename);
        // MERGE_AND_DELETE is echoed as false when the request omitted it.
        broadcast.putExtra("com.ixlerel.dev500880.app1287455.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixlerel.dev500880.app1287455.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
