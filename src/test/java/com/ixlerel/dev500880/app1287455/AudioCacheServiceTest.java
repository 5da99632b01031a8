/*
 * Each test binds AudioCacheService as the screen does, drives it through its methods or started
 * intents against a local HttpServer, waits with phone.settle() and then checks the files in the
 * cache directory, the recorded local broadcasts, the progress notification and the foreground
 * state. answer() routes each request path to a response, hits counts requests, and seen keeps
 * every broadcast in order for last().
 */
package com.ixlerel.dev500880.app1287455;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The offline cache's jobs through AudioCacheService's binder and intents, as the screen uses them,
 * against an HTTP server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the service's actions, extras and broadcasts.
     */
    private static final String P = "com.ixlerel.dev500880.app1287455.";
    /**
     * Name of the cache map file the bound service uses; tests also look for it in the app's files
     * folder.
     */
    private static final String CACHE = "audio_cache.dat";

    private Phone phone;
    private HttpServer server;
    private String base;
    /**
     * The 5000-byte track body; every byte but the first stays zero.
     */
    private final byte[] body = new byte[5000];
    /**
     * Requests the local server has answered, used to show that a cached track is not fetched
     * again.
     */
    private int hits;
    /** Run by the server while it answers /big.ogg, before it sends the body. */
    private Runnable whileAnswering;
    private final List<Intent> seen = new ArrayList<>();
    /**
     * Copy of the download notification taken at the latest PROGRESS broadcast.
     */
    private Notification progressNotification;

    @Before
    public void setUp() throws IOException {
        phone = new Phone();
        // Registers both cache map names with a null map before each test; later tests repeat this
        // call to start again from the saved file.
        AudioCacheService.registerCacheMap(CACHE, null);
        AudioCacheService.registerCacheMap("other.dat", null);
        body[0] = 'O';
        // Port 0 lets the system pick a free loopback port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Counted before routing, so the 404 and the HTML page count as hits too.
        hits++;
        String path = exchange.getRequestURI().getPath();
        OutputStream out = exchange.getResponseBody();
        try {
            if (path.equals("/missing.ogg")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("/page.ogg")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // 13 is the byte length of the HTML text below: an HTML page in place of audio,
                // which the failure test expects to end in ERROR.
                exchange.sendResponseHeaders(200, 13);
                out.write("<html></html>".getBytes());
            } else if (path.equals("/big.ogg")) {
                // Runs the test's hook before the headers go out, so a cancel lands while the 3
                // MiB (3,145,728-byte) body is still to be sent.
                whileAnswering.run();
                exchange.sendResponseHeaders(200, 3 << 20);
                out.write(new byte[3 << 20]);
            } else {
                // Every other path gets the 5000-byte body as audio/ogg.
                exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            }
            out.close();
        } catch (IOException e) {
            // A write that fails, as when the client drops the connection, just ends the exchange.
            exchange.close();
        }
    }

    /** A server on localhost that answers once with a body cut off after 100 bytes, then closes its port. */
    private static int breakingOff() throws IOException {
        // Backlog 1 and a single accept: the first connection is served, then the port is closed
        // so any later connection is refused.
        final ServerSocket port = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                Socket socket = port.accept();
                port.close();
                // Announces 5000 bytes but sends 100 NUL characters and closes, giving a body cut
                // short.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: audio/ogg\r\n"
                        + "Content-Length: 5000\r\n\r\n" + new String(new char[100])).getBytes());
                socket.close();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }).start();
        return port.getLocalPort();
    }

    /** Binds the cache service as the screen does, and records its broadcasts from then on. */
    private AudioCacheService bind() {
        // One-element array so the anonymous connection can hand the service back to this method.
        final AudioCacheService[] bound = new AudioCacheService[1];
        phone.app.bindService(new Intent(phone.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is a ServiceBinder whose weak reference still points at the running
                // service.
                bound[0] = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                // Selects the CACHE map right on connect, as the screen does.
                bound[0].switchCacheFile(CACHE);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Settles so the connection callback has run and bound[0] is set before it is returned.
        phone.settle();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // All of an intent's categories must appear in the filter, so CATEGORY_DEFAULT is needed
        // to receive broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
                // Snapshots the notification at each progress step, so the last snapshot matches
                // the final progress.
                if (intent.getAction().endsWith("PROGRESS")) {
                    progressNotification = shadowOf(phone.app.getSystemService(NotificationManager.class))
                            .getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
        return bound[0];
    }

    /** The last AudioCache broadcast of that action, or null. */
    private Intent last(String action) {
        // Walks the whole list and keeps the latest match; null when none was sent.
        Intent found = null;
        for (Intent intent : seen) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    private void start(String action, String uri) {
        // Explicit intent: the action names the job, the component is the service class, and
        // FROM_URI carries the track.
        phone.app.startService(new Intent(P + "AudioCache.action." + action, null, phone.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        phone.settle();
    }

    private String download(AudioCacheService cache, String uri) {
        // Fails the test at once if the service refuses to start the download.
        assertTrue(cache.startDownload(uri));
        phone.settle();
        return cache.getItemPath(uri);
    }

    private boolean inForeground(AudioCacheService cache) {
        // True unless the shadow has recorded that foreground was stopped.
        return !shadowOf(cache).isForegroundStopped();
    }

    @Test
    public void downloadLandsTheFileAndReportsIt() throws Exception {
        AudioCacheService cache = bind();
        String url = base + "/track.ogg";
        // An immutable PendingIntent that the test later finds as the first broadcast sent through
        // the context.
        PendingIntent autoplay = PendingIntent.getBroadcast(phone.app, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        // The service must already be in the foreground right after queueing, before the download
        // runs.
        assertTrue(cache.queueDownload(url, false, true, autoplay));
        assertTrue(inForeground(cache));
        phone.settle();

        String path = cache.getItemPath(url);
        // The file holds the server's body byte for byte and sits directly in the cache directory.
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        assertEquals(path, last("DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(path, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // At the last progress step the notification shows the file name and 5000 of 5000 bytes.
        assertEquals(new File(path).getName(), progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(body.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(body.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        CacheItem item = cache.getCacheItem(url);
        assertEquals(CacheItem.CacheItemType.DOWNLOADED, item.status);
        assertTrue(item.flagged);
        assertEquals(path, cache.getCacheFilePath(item.fileName));
        assertEquals("autoplay", shadowOf(phone.app).getBroadcastIntents().get(0).getAction());
        // Foreground ends with the job, and the map is saved to CACHE in the files folder.
        assertFalse(inForeground(cache));
        assertEquals(CACHE, last("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(phone.app.getFileStreamPath(CACHE).exists());
    }

    @Test
    public void secondRequestIsAnsweredFromTheCache() throws Exception {
        AudioCacheService cache = bind();
        String url = base + "/track.ogg";
        String path = download(cache, url);

        // Asking for the same URL again through the DOWNLOAD intent is answered with
        // ALREADY_IN_CACHE and the old path.
        start("DOWNLOAD", url);
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // One hit in total: the server was reached only by the first download.
        assertEquals(1, hits);
        assertFalse(inForeground(cache));
    }

    @Test
    public void cancelEndsInCancelledWithNoFile() throws Exception {
        final AudioCacheService cache = bind();
        final String url = base + "/big.ogg";
        // Runs on the server thread while /big.ogg is being answered.
        whileAnswering = () -> {
            // the user cancels while the download runs; the system hands the cancel to the downloader
            cache.cancelDownload(url);
            // Robolectric records started services without running them, so the cancel intent is
            // taken from that record and handed to the running FileDownloader directly.
            Intent cancel = shadowOf(phone.app).getNextStartedService();
            phone.service(FileDownloader.class).onStartCommand(cancel, 0, 2);
        };
        cache.startDownload(url);
        phone.settle();

        // A cancel is neither an error nor a finished download and leaves no partial file behind.
        assertEquals(CacheItem.CacheItemType.CANCELLED, cache.getCacheItem(url).status);
        assertNull(last("ERROR"));
        assertNull(last("DOWNLOADED"));
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        assertFalse(inForeground(cache));
    }

    @Test
    public void failedDownloadsEndInErrorWithNoFile() throws Exception {
        AudioCacheService cache = bind();
        // the second request to the breaking-off server finds its port closed
        String broken = "http://localhost:" + breakingOff();
        // The four failures: a 404, an HTML page, a body shorter than its Content-Length and a
        // refused connection.
        for (String url : new String[] {base + "/missing.ogg", base + "/page.ogg", broken + "/short.ogg",
                broken + "/track.ogg"}) {
            // Clearing seen makes last("ERROR") refer to this URL only.
            seen.clear();
            cache.startDownload(url);
            phone.settle();
            // The URL is the assert message, naming the case that failed.
            assertEquals(url, CacheItem.CacheItemType.ERROR, cache.getCacheItem(url).status);
            assertTrue(url, last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
            assertEquals(url, 0, new File(cache.getCacheDirectory()).list().length);
            assertFalse(cache.isItemDownloaded(url));
            assertFalse(inForeground(cache));
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService cache = bind();
        String url = base + "/track.ogg";
        String path = download(cache, url);

        // DELETE by intent removes the file and reports both the URI and the old path.
        start("DELETE", url);
        assertFalse(new File(path).exists());
        assertEquals(url, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(cache.isItemDownloaded(url));
    }

    @Test
    public void savedCacheIsLoadedByANewInstance() throws Exception {
        AudioCacheService cache = bind();
        String url = base + "/track.ogg";
        String path = download(cache, url);
        // Gives the ONLY_IF_CHANGED save below a change to write.
        cache.setItemStatus(url, CacheItem.CacheItemType.PAUSED);
        phone.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, phone.app,
                AudioCacheService.class).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        phone.settle();

        // a new process: no map registered, a new service instance
        AudioCacheService.registerCacheMap(CACHE, null);
        // A fresh instance loads the file through LOAD_CACHE and then switches to it; status and
        // path must survive the round trip.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", CACHE), 0, 1);
        phone.settle();
        next.switchCacheFile(CACHE);
        assertTrue(next.isItemDownloaded(url));
        assertEquals(CacheItem.CacheItemType.PAUSED, next.getCacheItem(url).status);
        assertEquals(path, next.getItemPath(url));
    }

    @Test
    public void aChangeWhileASaveRunsIsSavedWhenTheServiceEnds() throws Exception {
        AudioCacheService cache = bind();
        String url = base + "/track.ogg";
        download(cache, url);
        cache.setItemStatus(url, CacheItem.CacheItemType.PAUSED);
        // Starts a save by calling onStartCommand directly; the saver's own intent is then
        // delivered from the started-service record.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        // the saver has written the file; its SAVED broadcast waits for the main thread
        phone.deliver(shadowOf(phone.app).getNextStartedService());
        Thread.sleep(5);
        // Changes the status after the save has written the file, so only a later save can keep
        // READY.
        cache.setItemStatus(url, CacheItem.CacheItemType.READY);
        phone.settle();
        // onDestroy must save the change the running save missed; a new instance reading CACHE
        // then sees READY.
        cache.onDestroy();
        phone.settle();

        AudioCacheService.registerCacheMap(CACHE, null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.switchCacheFile(CACHE);
        phone.settle();
        assertEquals(CacheItem.CacheItemType.READY, next.getCacheItem(url).status);
    }

    @Test
    public void switchAndMergeMoveItemsBetweenFiles() throws Exception {
        AudioCacheService cache = bind();
        String url = base + "/track.ogg";
        download(cache, url);

        // Switching to other.dat shows that map, where the track is absent.
        cache.switchCacheFile("other.dat");
        phone.settle();
        assertFalse(cache.hasItem(url));

        // Merging CACHE into the current map brings the item back, reports LOADED with CACHE and
        // deletes the CACHE file.
        cache.mergeAndDeleteCache(CACHE);
        phone.settle();
        assertTrue(cache.isItemDownloaded(url));
        assertEquals(CACHE, last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(phone.app.getFileStreamPath(CACHE).exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService cache = bind();
        String url = base + "/track.ogg";
        // The switch happens before the download finishes, since nothing has settled yet.
        cache.startDownload(url);
        cache.switchCacheFile("other.dat");
        phone.settle();

        assertFalse(cache.hasItem(url));
        // The file still lands and is reported, and the service leaves the foreground.
        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertFalse(inForeground(cache));

        // Reloading CACHE from its file shows the finished download was recorded in the map it was
        // started for.
        AudioCacheService.registerCacheMap(CACHE, null);
        cache.switchCacheFile(CACHE);
        phone.settle();
        assertTrue(cache.isItemDownloaded(url));
        assertEquals(path, cache.getItemPath(url));
    }

    @Test
    public void downloadIntoADirectoryIsNamedAfterTheUrl() throws Exception {
        File dir = phone.app.getFilesDir();
        // FileDownloader started on its own, with TO_PATH a directory, names the file after the
        // URL's last segment.
        phone.app.startService(new Intent(phone.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "/track.ogg").putExtra(P + "extra.TO_PATH", dir.getPath()));
        phone.settle();
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "track.ogg").toPath()));
    }

    @Test
    public void eldestItemBeyondCapacityGoesWithItsFile() throws Exception {
        AudioCacheService cache = bind();
        String url = base + "/track.ogg";
        String path = download(cache, url);

        // Adds as many new QUEUED items as the default capacity, one more than fits alongside the
        // downloaded track, so the eldest item is evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setItemStatus(base + "/" + i + ".ogg", CacheItem.CacheItemType.QUEUED);
        }
        phone.settle();
        assertFalse(cache.hasItem(url));
        // Eviction deletes the file too and broadcasts DELETED with its path.
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }
}
