/*
 * The same six checks run against each of the four manager services, one parameter row per class.
 * A row gives the service class, the prefix its actions and broadcasts are built on, and a getter
 * and setter for the static playlist it works on. setUp makes a fresh Phone and registers a
 * receiver that records each broadcast into heard. Tests start intents through send, which settles
 * everything before they assert on heard, the shared playlist and the saved file. Only the
 * cancel-during-load test calls the service directly, because it needs the load to be running when
 * the cancel arrives.
 */
package com.ixlerel.dev500880.app1287455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * The four playlist managers share one protocol: each is driven here through its own intents, as
 * the screen drives its manager, and heard through its local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra keys are built on this one fixed string for every manager, while action and broadcast
     * names use each manager's own prefix.
     */
    private static final String EXTRA = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.";
    private static final String FILE = "playlist.json";
    /**
     * One day in milliseconds: every load uses it as the maximum age, and one test ages the file
     * by two of them.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * The name pattern {0} is the short label that starts each row, so a failing run names its
     * manager. Each row's order must match the constructor's parameters.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"a974", Audioplayer_1618234965_a974cb1382_PlaylistManager.class,
                Audioplayer_1618234965_a974cb1382_PlaylistManager.getPrefix(),
                (Supplier<Playlist>) Audioplayer_1618234965_a974cb1382_PlaylistManager::getSharedPlaylist,
                (Consumer<Playlist>) Audioplayer_1618234965_a974cb1382_PlaylistManager::setSharedPlaylist},
            {"3f4a", Audioplayer_1618235000_3f4a49f210_PlaylistManager.class,
                Audioplayer_1618235000_3f4a49f210_PlaylistManager.getPrefix(),
                (Supplier<Playlist>) Audioplayer_1618235000_3f4a49f210_PlaylistManager::getSharedPlaylist,
                (Consumer<Playlist>) Audioplayer_1618235000_3f4a49f210_PlaylistManager::setSharedPlaylist},
            {"e3ff", Audioplayer_1618237180_e3ff0741f0_PlaylistManager.class,
                Audioplayer_1618237180_e3ff0741f0_PlaylistManager.getActionPrefix(),
                (Supplier<Playlist>) Audioplayer_1618237180_e3ff0741f0_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audioplayer_1618237180_e3ff0741f0_PlaylistManager::setCurrentPlaylist},
            {"dev", PlaylistManager.class, PlaylistManager.getPrefix(),
                (Supplier<Playlist>) PlaylistManager::getSharedPlaylist,
                (Consumer<Playlist>) PlaylistManager::setSharedPlaylist},
        });
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final Supplier<Playlist> shared;
    private final Consumer<Playlist> share;
    /**
     * A new Phone is made for every test, since its constructor resets the process-wide state the
     * previous test left.
     */
    private Phone phone;
    /** Each broadcast heard: its name after "broadcast.", then ":" and its STATUS extra if any. */
    private final List<String> heard = new ArrayList<>();

    public PlaylistManagersTest(String name, Class<? extends Service> manager, String prefix,
            Supplier<Playlist> shared, Consumer<Playlist> share) {
        this.manager = manager;
        this.prefix = prefix;
        this.shared = shared;
        this.share = share;
    }

    @Before
    public void setUp() {
        phone = new Phone();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches a filter only if all its categories are in the filter, so adding
        // DEFAULT lets broadcasts that carry it be heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, prefix+"broadcast.ERROR" with STATUS "ERROR_SAVING" is recorded as
                // "ERROR:ERROR_SAVING".
                heard.add(intent.getAction().substring((prefix + "broadcast.").length())
                        + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @Test
    public void expandFromTheScreensArraysEndsExpandedAndSaved() {
        expand();
        // With SAVE_AFTER_EXPANDING set, the expand is reported before the save.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        Playlist playlist = shared.get();
        assertEquals(3, playlist.size());
        assertEquals("track1.ogg", playlist.getUrl(0));
        assertEquals("track2.ogg", playlist.getUrl(1));
        assertEquals("Third Song", playlist.getItem(2).title);
        assertTrue(file(FILE).exists());
    }

    @Test
    public void loadWithinTheAgeGivesTheSavedPlaylistBack() {
        expand();
        Playlist saved = shared.get();
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.setCurrentIndex(2);
        saved.shuffle();
        send(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        // The playlist is changed after the expand's save and saved again, then the shared slot is
        // emptied so the loaded playlist can only come from the file.
        share.accept(null);
        heard.clear();

        send(load(FILE));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard);
        Playlist loaded = shared.get();
        assertNotSame(saved, loaded);
        // assertNotSame together with isEqualTo shows the load built a new object with the same
        // content.
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void loadThatGivesNothingSaysWhy() {
        expand();
        // Setting the modification time two days back puts the file past the one-day age that load
        // asks for.
        assertTrue(file(FILE).setLastModified(System.currentTimeMillis() - 2 * DAY));
        heard.clear();

        send(load(FILE));
        // missing.json was never written. Because each send settles before the next one, the two
        // statuses arrive in send order.
        send(load("missing.json"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:NOT_FOUND"), heard);
    }

    @Test
    public void saveWithoutPlaylistIsAnError() {
        // No expand ran, so the shared slot is still null from Phone's reset.
        send(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));

        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), heard);
        assertFalse(file(FILE).exists());
    }

    /**
     * The saved file is fed to the load through a named pipe, so the load is surely reading when
     * the cancel comes; the system hands both intents to the service as it would on a phone.
     */
    @Test
    public void cancelDuringLoadEndsCancelled() throws Exception {
        expand();
        byte[] content = Files.readAllBytes(file(FILE).toPath());
        File pipe = file("pipe.json");
        // mkfifo must be available on the host and exit with 0, otherwise the test fails here.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        heard.clear();
        // The service is fetched directly so that onStartCommand runs the manager's own handling,
        // without settle.
        Service service = phone.service(manager);

        service.onStartCommand(load("pipe.json"), 0, 1);
        // the pipe opens for writing once the service's worker thread has opened it to read
        FutureTask<FileOutputStream> writer = new FutureTask<>(() -> new FileOutputStream(pipe));
        Thread opener = new Thread(writer);
        opener.setDaemon(true);
        opener.start();
        try (FileOutputStream out = writer.get(10, TimeUnit.SECONDS)) {
            // The cancel goes in before any byte is written, while the load is still waiting on
            // its read.
            service.onStartCommand(intent("CANCEL"), 0, 2);
            out.write(content);
        }
        // Polls up to 1000 times, 10 ms apart, idling the main looper each time so a broadcast
        // posted from the worker is delivered. It stops at the first broadcast heard.
        for (int i = 0; i < 1000 && heard.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), heard);
    }

    /** A cancel holds for the rest of the instance: an expand it reaches ends cancelled, once. */
    @Test
    public void expandAfterACancelEndsCancelledOnly() {
        // The cancel reaches the instance before any work. expand's later send reaches that same
        // instance because Phone.service returns the stored one.
        phone.service(manager).onStartCommand(intent("CANCEL"), 0, 1);

        expand();

        // Neither EXPANDED nor SAVED follows the cancellation.
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), heard);
    }

    /** Does what the screen's expandPlaylist does. */
    private void expand() {
        // The shared slot is filled with an empty named playlist before EXPAND, whose intent
        // carries only resource ids and a file name. Every manager is given the same a974 resource
        // arrays, which is why every row expects the same three tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(phone.app);
        builder.name = "Audioplayer_1618234965_a974cb1382/playlist_1";
        share.accept(builder.build());
        send(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1618234965_a974cb1382_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1618234965_a974cb1382_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1618234965_a974cb1382_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1618234965_a974cb1382_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private Intent load(String filename) {
        // Every load allows a maximum age of one day.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    private Intent intent(String action) {
        // The intent is explicit, with no data and the manager as component. deliver requires the
        // component to be in the app's package.
        return new Intent(prefix + "action." + action, null, phone.app, manager);
    }

    private void send(Intent intent) {
        // startService only queues the intent on the shadow. settle then delivers it and drains
        // the work it causes.
        phone.app.startService(intent);
        phone.settle();
    }

    private File file(String name) {
        // The file is resolved in the app's private files directory, where the managers write
        // FILE.
        return phone.app.getFileStreamPath(name);
    }
}
