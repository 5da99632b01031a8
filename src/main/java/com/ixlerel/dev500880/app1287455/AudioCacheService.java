/*
 * Keeps an in-memory map of audio entries keyed by URI, and passes the real work to other services
 * through intents: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and
 * write whole cache files, and AudioCacheUpdater records downloads that belong to a different
 * cache file. Four inner receivers, registered in onCreate, turn those services' local broadcasts
 * into map status changes and into this service's own AudioCache broadcasts. Each status change on
 * the live map goes through mapStatusListener, which stamps lastChangeTime, so saveIfChanged
 * writes the map only when it has changed since the last completed save. Maps are handed between
 * components through a static registry keyed by file name. Running downloads are tracked by
 * activeTaskCount and pendingDownloads, and when the count reaches zero the service saves and
 * leaves the foreground.
 */
package com.ixlerel.dev500880.app1287455;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheCallbacks, so a bound client reaches the item getters and setters below through
 * the binder that onBind returns.
 */
public class AudioCacheService extends Service implements CacheCallbacks {

    /**
     * Assigned only in onCreate; each broadcast helper and both listeners use it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Turns each delete result from a map into a DELETED or an ERROR broadcast. setCurrentFilename
     * and the loader receiver attach it to every map they make live, so deletes on whichever map
     * is current reach clients.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the instance is constructed, before onCreate, with the fixed capacity of 1024
     * from getDefaultCacheSize. It has no status listener until onCreate attaches
     * mapStatusListener, so changes made before that do not move lastChangeTime.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * hasUnsavedChanges compares these two wall-clock stamps strictly, so a change stamped in the
     * same millisecond as a save's start counts as saved. lastChangeTime moves whenever the
     * map's status listener fires and on each load or merge. lastSaveTime moves only when
     * AudioCacheSaver reports SAVED for savingFilename, to the time that save started, so changes
     * made while it ran stay unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken by startSaver just before a save starts. It is copied into lastSaveTime only when a
     * SAVED result for the same name arrives.
     */
    private long savingStartTime;
    /**
     * When non-null, it receives every status change after the local STATUS_CHANGE broadcast has
     * gone out.
     */
    private CacheCallbacks.StatusListener externalListener;
    /**
     * Name of the cache file that the live map belongs to. While it is empty, switchCacheFile
     * adopts the first name it is given and merges the entries already in memory into that file's
     * map.
     */
    private String currentFilename = "";
    /**
     * Name of the load in flight. startLoader drops a repeat request for this name, and loader
     * results for any other name are ignored. onCreate and onDestroy reset it to empty.
     */
    private String loadingFilename;
    /**
     * A name whose load waits for the running save. Whatever the save's outcome (SAVED, CANCELLED
     * or ERROR), the saver receiver starts this load and clears the name.
     */
    private String queuedFilename = "";
    /**
     * Name of the save in flight. startSaver skips a second request for the same name, and the
     * saver receiver acts only on results that carry this name.
     */
    private String savingFilename;
    /**
     * Raised by one for each foreground notification that queueDownload shows. Receivers lower it
     * when a tracked download ends and clamp it at zero; reaching zero triggers a save and
     * stopForeground.
     */
    private int activeTaskCount;
    /**
     * URIs queued here or reported as downloading. It is created lazily and set back to null when
     * the last URI is removed, so every check on it tests for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Attached as the status listener of each map that becomes live. It is the only path by which
     * item status changes count as unsaved changes.
     */
    private CacheCallbacks.StatusListener mapStatusListener = new CacheCallbacks.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemType type) {
            // Stamping first means any status change, including one made by a receiver, makes
            // hasUnsavedChanges true for the next saveIfChanged.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev500880.app1287455.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev500880.app1287455.extra.STATUS", type.name());
            intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, type);
            }
        }
    };

    /**
     * Shared by every instance in the process and created on the first registration with a
     * non-empty name. ConcurrentHashMap rejects null keys and values, which is why
     * registerCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    public AudioCacheService() {
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one more active task. Every call uses the same notification id, so repeated
     * downloads replace a single notification instead of stacking new ones.
     */
    private void showForegroundNotification(Notification notification) {
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null map removes the entry, so registerCacheMap("a",
     * null) drops "a" from the registry, and a non-null map replaces whatever "a" held before.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration has happened, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Writes a "notfound_<filename>" flag into the private "AudioCacheService" preferences.
     * mergeAndDeleteCache reads that flag and never asks to merge the file again. apply() writes
     * to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the file name travels in the intent. The map is published in the static registry under
     * that name just before the intent goes out. A null or empty name, or a null map, starts
     * nothing.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (filename.equals(savingFilename)) {
                // already in progress
                return;
            }

            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME", filename);
            // Both values are set before the service starts, so a SAVED result can be matched by
            // name and credited with this start time.
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            // The started service is launched as a foreground service, which Android O and later
            // require for work started while the app may be in the background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If the registry holds no map for this name, the method makes a fresh empty map live,
     * registers it and starts a load to fill it; the previous live map is simply dropped here. If
     * the registry has a map, it attaches both listeners, optionally merges the previous live map
     * into it and makes it live. In both cases currentFilename ends up as the new name.
     */
    private void setCurrentFilename(String filename, boolean allowMergingWithCurrent) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            this.cacheMap.statusListener = mapStatusListener;
            registerCacheMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = mapStatusListener;

            // The identity check stops a map from being merged into itself, for example when the
            // registry already holds the live map under this name.
            if (allowMergingWithCurrent && this.cacheMap != null && cacheMap != this.cacheMap) {
                // merging with currently loaded cache file data
                cacheMap.mergeFrom(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        currentFilename = filename;
    }

    /**
     * Saves under currentFilename; while that name is empty, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app1287455.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev500880.app1287455.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both stamps start at zero, so this stays false until the first status change after creation.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. PROGRESS events change this same builder, so a progress bar set by an
     * earlier download stays on the next notification that queueDownload builds; queueDownload
     * resets only the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the live map under the given name, even when that name is not currentFilename.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Created lazily; adding a URI that is already in the set leaves it unchanged.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(filename);
    }

    /**
     * A name that is null, empty or already loading is ignored. Clearing a matching queuedFilename
     * stops the saver receiver from starting the same load a second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Like the other item setters, this does nothing when there is no live map, as after
     * onDestroy.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.CacheItemType type) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, type);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheItemType type) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, type);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app1287455.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev500880.app1287455.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The flag is stored through the map's downloaded marker, the same marker that
     * isItemDownloaded and queueDownload read.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    /**
     * Returns true when the URI is already pending, is already on disk, or has just been queued.
     * Returns false for a null or empty URI, when there is no live map, or when there is no
     * connectivity. For example, with overwrite false and a downloaded entry whose file still
     * exists, it returns true without any network activity.
     */
    public final boolean queueDownload(String uri, boolean overwrite, boolean autoPlay,
                                       PendingIntent pendingIntent) {
        if (isPendingDownload(uri)) {
            // already active
            return true;
        }

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // If the map marks the URI as downloaded but its file is gone, the code falls through
            // and downloads it again.
            if (!overwrite && cacheMap.isDownloaded(uri)) {
                String toPath = cacheMap.getPath(uri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheItemType.READY);
                    broadcastAlreadyInCache(uri, toPath);
                    return true;
                }
            }

            if (ConnectivityUtil.isConnected()) {
                // Setting QUEUED before the downloader starts is what lets cancelDownload
                // recognise this URI.
                cacheMap.setStatus(uri, CacheItem.CacheItemType.QUEUED);

                File file = new File(cacheMap.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                file.mkdirs();

                // A new path is generated and stored on every queue, replacing any earlier path
                // for this URI.
                String toPath = cacheMap.generatePath(uri);
                cacheMap.setPath(uri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev500880.app1287455.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.ixlerel.dev500880.app1287455.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev500880.app1287455.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache file that was current when it was queued.
                // FileDownloaderReceiver compares this tag with currentFilename when the download
                // ends, so a download that outlives a file switch is handed to AudioCacheUpdater.
                intent.putExtra("com.ixlerel.dev500880.app1287455.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ixlerel.dev500880.app1287455.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.ixlerel.dev500880.app1287455.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The overwrite argument only decides whether the already-cached shortcut above is
                // skipped; the downloader receives OVERWRITE false in every case.
                intent.putExtra("com.ixlerel.dev500880.app1287455.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev500880.app1287455.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                // Goes to the foreground and counts one task before the download service is
                // started, so a quick DOWNLOADED result still finds a count to lower.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);

                // Marking the URI pending makes a repeat call return true at once instead of
                // starting a second download.
                addPendingDownload(uri);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns an empty string when there is no live map.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app1287455.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev500880.app1287455.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra and no ERROR_MESSAGE. Receivers get only the fact that something
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app1287455.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set.
     * AudioCacheLoaderReceiver then merges the live entries into that file's map and deletes the
     * file. The request is skipped for the current file and for any name that markNotFound has
     * flagged.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean ignore = false;

            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    ignore = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }

            // Merging the current file into itself is excluded here and again in the loader
            // receiver.
            if (!ignore && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME", filename);
                intent.putExtra("com.ixlerel.dev500880.app1287455.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app1287455.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app1287455.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing for the name already current. If no name is current yet, it adopts the new name
     * and merges the in-memory entries into it. Otherwise it registers and saves the live map
     * under the old name first, then switches without merging. For example, going from "a" to "b"
     * saves "a" and then loads "b", or reuses "b" if it is registered. With no live map it
     * switches directly and saves nothing.
     */
    public final void switchCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    // the cache filename is already the same
                    return;
                }

                // The in-memory entries belong to no file yet, so they are merged into the new
                // file instead of being saved.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFilename(filename, true);
                    return;
                }

                // Keeps the old map reachable by its name, so the saver can write it and a later
                // switch back to that name can reuse it without loading.
                registerCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }

            setCurrentFilename(filename, false);
        }
    }

    /**
     * Returns false for a null URI, and while no download is pending.
     */
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    public final boolean startDownload(String uri) {
        return queueDownload(uri, false, false, null);
    }

    /**
     * Sends a cancel request only when the item is QUEUED or DOWNLOADING; for any other status the
     * call does nothing. The outcome comes back later as a CANCELLED broadcast from the
     * downloader.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheItemType currentType = cacheMap.getStatus(uri);
            if (currentType == CacheItem.CacheItemType.QUEUED || currentType == CacheItem.CacheItemType.DOWNLOADING) {
                // already in queue or downloading
                Intent intent = new Intent("com.ixlerel.dev500880.app1287455.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev500880.app1287455.extra.TIMESTAMP", System.currentTimeMillis());
                // Uses the same cache-file tag as queueDownload, so the downloader can match the
                // cancel request to the download.
                intent.putExtra("com.ixlerel.dev500880.app1287455.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Requires connectivity and an entry marked as downloaded. It returns true once those hold,
     * even when the path is empty or the delete is still running. A file that is already gone only
     * has its flags reset, with no broadcast. An existing file is deleted on a FileDeleteTask, and
     * the callback updates the map and broadcasts the result.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0
                && ConnectivityUtil.isConnected()) {

            if (cacheMap.isDownloaded(uri)) {
                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean result) {
                                // The callback reads the cacheMap field when it runs, not when the
                                // task was started, so it updates whichever map is live at that
                                // moment.
                                if (result) {
                                    cacheMap.setDownloaded(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.CacheItemType.READY);

                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setDownloaded(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheItemType.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app1287455.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app1287455.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no live map.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }

        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(uri);
        }

        return false;
    }

    public final boolean isItemDownloaded(String uri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(uri);
        }

        return false;
    }

    public final String getItemPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }

        return "";
    }

    /** Path of a cached file, by its file name, in the cache directory. */
    public final String getCacheFilePath(String fileName) {
        return new java.io.File(getCacheDirectory(), fileName).getPath();
    }

    public final String getItemTempPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(uri);
        }

        return "";
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service, which clients use to reach the
     * CacheCallbacks methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when a client binds again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioNotificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioNotificationChannel.setShowBadge(false);
            audioNotificationChannel.enableLights(false);
            audioNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioNotificationChannel);
        }

        // Replaces a missing map, or the EMPTY placeholder, with a real map before the listener is
        // attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // From this point on, status changes on the live map stamp lastChangeTime and are
        // broadcast.
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is created and registered only when its field is null. onDestroy
        // unregisters them and sets the fields back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderBroadcastFilter = new IntentFilter(
                    "com.ixlerel.dev500880.app1287455.FileDownloader.broadcast.DOWNLOADED");
            downloaderBroadcastFilter.addAction("com.ixlerel.dev500880.app1287455.FileDownloader.broadcast.DOWNLOADING");
            downloaderBroadcastFilter.addAction("com.ixlerel.dev500880.app1287455.FileDownloader.broadcast.PROGRESS");
            downloaderBroadcastFilter.addAction("com.ixlerel.dev500880.app1287455.FileDownloader.broadcast.CANCELLED");
            downloaderBroadcastFilter.addAction("com.ixlerel.dev500880.app1287455.FileDownloader.broadcast.ERROR");
            downloaderBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderBroadcastFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverBroadcastFilter = new IntentFilter(
                    "com.ixlerel.dev500880.app1287455.AudioCacheSaver.broadcast.SAVED");
            saverBroadcastFilter.addAction("com.ixlerel.dev500880.app1287455.AudioCacheSaver.broadcast.CANCELLED");
            saverBroadcastFilter.addAction("com.ixlerel.dev500880.app1287455.AudioCacheSaver.broadcast.ERROR");
            saverBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverBroadcastFilter);
                // Clears any leftover save name, so the first startSaver call is not mistaken for
                // a repeat request.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderBroadcastFilter = new IntentFilter(
                    "com.ixlerel.dev500880.app1287455.AudioCacheLoader.broadcast.LOADED");
            loaderBroadcastFilter.addAction("com.ixlerel.dev500880.app1287455.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderBroadcastFilter.addAction("com.ixlerel.dev500880.app1287455.AudioCacheLoader.broadcast.CANCELLED");
            loaderBroadcastFilter.addAction("com.ixlerel.dev500880.app1287455.AudioCacheLoader.broadcast.ERROR");
            loaderBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderBroadcastFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterBroadcastFilter = new IntentFilter(
                    "com.ixlerel.dev500880.app1287455.AudioCacheUpdater.broadcast.SAVED");
            updaterBroadcastFilter.addAction("com.ixlerel.dev500880.app1287455.AudioCacheUpdater.broadcast.CANCELLED");
            updaterBroadcastFilter.addAction("com.ixlerel.dev500880.app1287455.AudioCacheUpdater.broadcast.ERROR");
            updaterBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterBroadcastFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result can change state during teardown. The save
     * comes next, while the map still exists. Any SAVED result for that save arrives after the
     * saver receiver is gone, so lastSaveTime is not updated for it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // do immediate save before killing
        saveIfChanged();

        // Detaching both listeners stops the released map from reaching this destroyed service if
        // other components still hold it through the registry.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM are accepted but do nothing. Unknown actions fall through to the
        // return.
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev500880.app1287455.AudioCache.action.START")) {
        } else if (action.equals("com.ixlerel.dev500880.app1287455.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty, the
            // save or load request does nothing.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev500880.app1287455.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last completed save; without it, the save always runs.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ixlerel.dev500880.app1287455.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            startLoader(filename);
        } else if (action.equals("com.ixlerel.dev500880.app1287455.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ixlerel.dev500880.app1287455.AudioCache.action.DOWNLOAD")) {
            queueDownload(intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI"),
                    intent.getBooleanExtra("com.ixlerel.dev500880.app1287455.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ixlerel.dev500880.app1287455.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.ixlerel.dev500880.app1287455.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.ixlerel.dev500880.app1287455.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI"));
        }

        // START_NOT_STICKY means Android does not restart the service after killing it unless new
        // start intents arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each event is handled only when it carries the current cache-file tag or when its URI is
     * already in the live map. Events for other files with unknown URIs are dropped, except that
     * DOWNLOADED also forwards them to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String inAudioCacheFilename = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as another file, so such events then depend on the hasItem
            // check.
            boolean isForCurrentFile = inAudioCacheFilename != null && inAudioCacheFilename.equals(currentFilename);

            if ("com.ixlerel.dev500880.app1287455.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isForCurrentFile || cacheMap.hasItem(uri))) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.TO_PATH");

                    cacheMap.setStatus(uri, CacheItem.CacheItemType.DOWNLOADING);
                    // Adds the URI to pendingDownloads without raising activeTaskCount. If a
                    // download started elsewhere ends later, the decrement is clamped at zero.
                    addPendingDownload(uri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ixlerel.dev500880.app1287455.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            } else if ("com.ixlerel.dev500880.app1287455.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isForCurrentFile || cacheMap.hasItem(uri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.TO_PATH");
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheItemType.DOWNLOADED);

                        // The AUTOPLAY extra and the PendingIntent come back from the downloader
                        // unchanged from queueDownload. A PendingIntent that has already been
                        // cancelled is ignored.
                        if (intent.getBooleanExtra("com.ixlerel.dev500880.app1287455.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayPendingIntent = intent.getParcelableExtra(
                                    "com.ixlerel.dev500880.app1287455.extra.AUTOPLAY_INTENT");
                            if (autoPlayPendingIntent != null) {
                                try {
                                    autoPlayPendingIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // This must be computed before the URI is removed, because
                        // isPendingDownload is false afterwards.
                        boolean reduceTaskCount = isForCurrentFile || isPendingDownload(uri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, toPath);

                        // For example, with two downloads queued the count is 2. The first
                        // DOWNLOADED result lowers it to 1 and the notification stays; the second
                        // lowers it to 0, which saves the map and removes the notification.
                        if (reduceTaskCount) {
                            if (activeTaskCount > 0) {
                                activeTaskCount--;
                            }
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // When the download belongs to another cache file, AudioCacheUpdater is asked
                    // to record it in that file. This can run even when the block above also
                    // updated the live map because the URI was present there.
                    if (!isForCurrentFile) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.TO_PATH");
                        if (inAudioCacheFilename != null && inAudioCacheFilename.length() > 0
                                && uri != null && uri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent audioCacheUpdaterIntent = new Intent(
                                    "com.ixlerel.dev500880.app1287455.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all of the downloader's extras, including AUTOPLAY and
                                // its PendingIntent, and then sets the updater's own filename, key
                                // and path extras over them.
                                audioCacheUpdaterIntent.putExtras(intent.getExtras());
                            }
                            audioCacheUpdaterIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.AUDIO_CACHE_FILENAME",
                                    inAudioCacheFilename);
                            audioCacheUpdaterIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.KEY", uri);
                            audioCacheUpdaterIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, audioCacheUpdaterIntent);
                        }
                    }
                }
            } else if ("com.ixlerel.dev500880.app1287455.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isForCurrentFile || cacheMap.hasItem(uri))) {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev500880.app1287455.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev500880.app1287455.extra.TOTAL_BYTES", 0);

                    String contentText = "";
                    String path = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.TO_PATH");
                    if (path != null) {
                        // Takes the file name for the notification text. For example,
                        // "/music/a/song.mp3" gives "song.mp3"; a backslash is used only when no
                        // slash is found, and a path with neither separator is shown whole.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        contentText = pos >= 0 ? path.substring(pos + 1) : path;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(contentText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlerel.dev500880.app1287455.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isForCurrentFile || cacheMap.hasItem(uri))) {
                    cacheMap.setStatus(uri, CacheItem.CacheItemType.CANCELLED);

                    // As in the DOWNLOADED branch, this is computed before the URI leaves
                    // pendingDownloads.
                    boolean reduceTaskCount = isForCurrentFile || isPendingDownload(uri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (reduceTaskCount) {
                        if (activeTaskCount > 0) {
                            activeTaskCount--;
                        }
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev500880.app1287455.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isForCurrentFile || cacheMap.hasItem(uri))) {
                    cacheMap.setStatus(uri, CacheItem.CacheItemType.ERROR);

                    // A non-empty downloader message is passed on without a FILE extra; otherwise
                    // broadcastError sends a plain error with an empty FILE extra.
                    String message = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev500880.app1287455.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.ERROR_MESSAGE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    boolean reduceTaskCount = isForCurrentFile || isPendingDownload(uri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (reduceTaskCount) {
                        if (activeTaskCount > 0) {
                            activeTaskCount--;
                        }
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results whose name matches savingFilename, so results from older saves are
     * ignored. Every matching outcome clears savingFilename and starts any queued load, but only
     * SAVED moves lastSaveTime; after a cancelled or failed save the changes still count as
     * unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev500880.app1287455.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Credits the save with the time it started. For example, a save started at
                    // t=100 with a change at t=150 leaves lastChangeTime greater than
                    // lastSaveTime, so the next saveIfChanged writes again.
                    lastSaveTime = savingStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlerel.dev500880.app1287455.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";

                    // startLoader clears queuedFilename when it starts that load, but the explicit
                    // clear also covers the case where startLoader skipped the name because it was
                    // already loading.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev500880.app1287455.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev500880.app1287455.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. Plain loads are applied only to the current file.
     * Merge-and-delete loads fold another file's entries into the live data and then retire that
     * file. Errors from merge-and-delete loads are never reported.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev500880.app1287455.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // This branch adopts the map the loader registered for the other file as the
                    // live map. It first merges the previous live entries into it, then registers
                    // it under currentFilename, deletes the other file and removes its name from
                    // the registry. For example, with "a" live and "old" loaded, the map under
                    // "old" absorbs a's entries and becomes the map for "a".
                    if (intent.getBooleanExtra("com.ixlerel.dev500880.app1287455.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;

                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // don't merge the current cache file into itself
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = mapStatusListener;

                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    // merging with currently loaded cache file data
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }

                                AudioCacheService.this.cacheMap = cacheMap;
                                registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean result) {
                                        }
                                    }).execute(path);
                                }

                                // Flagging the name means mergeAndDeleteCache never asks for this
                                // file again, even if the delete above fails.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        // The change stamp moves only when a merge happened, so the merged data
                        // becomes eligible for the next save.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a name that is no longer current is ignored, and
                        // loadingFilename keeps its value. For the current name,
                        // setCurrentFilename merges the live map into the map now registered for
                        // the name if the two differ, and makes the registered map live.
                        if (filename.equals(currentFilename)) {
                            setCurrentFilename(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.ixlerel.dev500880.app1287455.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.ixlerel.dev500880.app1287455.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev500880.app1287455.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.ixlerel.dev500880.app1287455.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev500880.app1287455.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads that finished under another cache file.
     * Only URIs still in pendingDownloads lower activeTaskCount. CANCELLED and ERROR change
     * bookkeeping only and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev500880.app1287455.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.PATH");

                    // The updater passes back the extras it was given, so the autoplay request
                    // from queueDownload can fire here.
                    if (intent.getBooleanExtra("com.ixlerel.dev500880.app1287455.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.ixlerel.dev500880.app1287455.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    // A successful save always sends DOWNLOADED; only a URI this service still
                    // tracks as pending is removed and lowers the task count, with the same zero
                    // handling as in FileDownloaderReceiver.
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, toPath);

                        if (activeTaskCount > 0) {
                            activeTaskCount--;
                        }
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, toPath);
                    }
                }
            } else if ("com.ixlerel.dev500880.app1287455.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.KEY");
                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (activeTaskCount > 0) {
                        activeTaskCount--;
                    }
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev500880.app1287455.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.KEY");
                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (activeTaskCount > 0) {
                        activeTaskCount--;
                    }
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
