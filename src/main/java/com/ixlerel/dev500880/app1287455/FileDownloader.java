/*
 * Downloads queued files one at a time on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. Each broadcast
 * carries the request's extras plus the source URI. onHandleIntent reads the request, and
 * downloadFile resolves the destination, holds a WiFi lock and hands the transfer to
 * HttpDownloader with a ProgressListener. Cancel requests are matched on the main thread in
 * onStartCommand against the running download's fromUri and timestamp. They take effect by setting
 * the cancelled flags that the worker and the listener read.
 */
package com.ixlerel.dev500880.app1287455;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    ProgressListener listener;
    LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand and onDestroy on the main thread and read by the worker in
     * onHandleIntent, so it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * fromUri and timestamp describe the download now running, and onStartCommand compares cancel
     * requests against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Creates a new download manager.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the file with the specified URI.
     *
     * @param fromUri         the URI for the file to download
     * @param toPath          the absolute name of the destination file; or a destination directory
     * @param acceptHeader    the value of the Accept HTTP header (may be null)
     * @param mimeTypesToSkip a list of MIME types to ignore (may be null)
     * @param overwrite       whether an existing file with the same name will be overwritten
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> mimeTypesToSkip, boolean overwrite, Intent originalIntent) {
        // Returns null without broadcasting; onHandleIntent already rejects missing inputs with an
        // ERROR broadcast before calling here.
        if (fromUri == null || toPath == null) return null;
        File dest = new File(toPath);
        if (dest.isDirectory()) {
            // For a directory the name comes from the URI alone, since no Content-Disposition or
            // MIME type is passed; the IllegalArgumentException below propagates out of
            // onHandleIntent.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dest = new File(dest, fileName);
        }
        // With overwrite off, an existing file is returned untouched, so the caller still
        // broadcasts DOWNLOADED for it without any transfer.
        if (!overwrite && dest.exists()) {
            return dest;
        }
        // temporarily prevent WiFi from powering down
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            // Acquire the lock
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock; if acquire throws, the download goes ahead without the lock, and isHeld
                // keeps release from running.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }
            String toPathStr = dest.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev500880.app1287455.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras are copied first, and the FROM_URI and TO_PATH put after them
            // replace same-named copies; TO_PATH is the resolved file, not the directory that was
            // requested.
            if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI", fromUri);
            intent.putExtra("com.ixlerel.dev500880.app1287455.extra.TO_PATH", toPathStr);
            broadcastManager.sendBroadcast(intent);
            // A new listener per download is kept in the field, so onStartCommand and onDestroy
            // can flag it while HttpDownloader is still running.
            listener = new ProgressListener(fromUri, new Intent(originalIntent));
            HttpDownloader.download(fromUri, dest, acceptHeader, mimeTypesToSkip, listener);
        } catch (IOException e) {
            e.printStackTrace();
            dest = null;
            // After an I/O failure the method returns null, so onHandleIntent sends no DOWNLOADED;
            // it sends CANCELLED as well if a cancel was flagged.
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                // Release the lock
                wifiLock.release();
            }
        }
        return dest;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app1287455.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app1287455.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev500880.app1287455.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active listener, so PROGRESS broadcasts stop and the
        // worker ends with CANCELLED once the download returns.
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is done in onStartCommand; queued behind the download it named, it has no more to do.
        if ("com.ixlerel.dev500880.app1287455.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        fromUri = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev500880.app1287455.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.ACCEPT_HEADER");
        ArrayList<String> mimeTypesToSkip = intent.getStringArrayListExtra(
                "com.ixlerel.dev500880.app1287455.extra.UNACCEPTABLE_MIME_TYPES");
        // overwrite defaults to true, and a missing TIMESTAMP reads as 0, which onStartCommand
        // treats as matching any cancel time.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev500880.app1287455.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(fromUri, toPath, acceptHeader, mimeTypesToSkip, overwrite, intent);
        // A flagged cancel takes priority over the result, so a download that completed while
        // being cancelled reports CANCELLED rather than DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            final String destPath = file.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.ixlerel.dev500880.app1287455.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.TO_PATH", destPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev500880.app1287455.FileDownloader.action.CANCEL")) {
                final String cancelUri = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI");
                final long cancelTimestamp = intent.getLongExtra("com.ixlerel.dev500880.app1287455.extra.TIMESTAMP", 0);
                // A stale cancel must not stop a later request for the same URI: with a running
                // timestamp of 1000, a cancel stamped 900 is ignored, while 1000 or 1200 cancels;
                // a 0 on either side skips the check.
                final boolean timestampOk = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp
                        >= timestamp;
                // A cancel without FROM_URI stops whatever is running, and an empty one matches
                // nothing; otherwise it must equal fromUri, which stays null until a download has
                // been handled.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampOk)) {
                    cancelled = true;
                    if (listener != null) listener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends HttpDownloader's progress out as PROGRESS broadcasts and returns the cancel flag to it
     * on each report.
     */
    final class ProgressListener implements HttpDownloader.DownloadListener {

        volatile boolean cancelled;
        private long totalBytes;
        private Intent originalIntent;
        private String fromUri;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // One 20th of the total file size or 2MB, whichever is larger
            final int oneTwentiethOfTotal = (int) (totalBytes * 0.05);
            // For 104,857,600 total bytes this gives 5,242,880; for 10 MB the 524,288 share loses
            // to 2,097,152; before setTotalBytes runs, totalBytes is 0 and 2 MB is used.
            return Math.max(oneTwentiethOfTotal, 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS is sent, and every later call returns true;
            // TOTAL_BYTES stays 0 if setTotalBytes never ran.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.ixlerel.dev500880.app1287455.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev500880.app1287455.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.ixlerel.dev500880.app1287455.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
