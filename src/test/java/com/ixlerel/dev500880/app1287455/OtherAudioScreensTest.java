/*
 * Runs one set of checks against three audio screens, each a subclass of
 * Audioplayer_1618234965_a974cb1382, found among the launcher entries by class name and started
 * from its entry. An HttpServer on a free local port answers /7.html with the page field and
 * counts the requests. Saved playlists point their stream at this server. The tests cover playing
 * a tapped row, sharing the screen's title, and the track info dialog for a bundled file, a remote
 * file without tags, and a live stream with a good or bad status page.
 */
package com.ixlerel.dev500880.app1287455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The three further audio screens, each started from its launcher entry: the list plays and track info shows. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OtherAudioScreensTest {

    /**
     * Each row gives the screen's class simple name, the title its share text uses, and the
     * year-row text expected for the bundled first track, which differs between screens.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1618235000_3f4a49f210", "Audio Player 2", "Jazz"},
                {"Audioplayer_1618237180_e3ff0741f0", "Audio Player 3", "1999"},
                {"AudioPlayerActivity", "Audio Player 4", "1999"}});
    }

    private final String name;
    private final String title;
    private final String yearOrGenre;
    private Phone phone;
    private Audioplayer_1618234965_a974cb1382 screen;
    private HttpServer server;
    private final AtomicInteger fetches = new AtomicInteger();
    /** The status page the server answers with. */
    private String page;

    public OtherAudioScreensTest(String name, String title, String yearOrGenre) {
        this.name = name;
        this.title = title;
        this.yearOrGenre = yearOrGenre;
    }

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // Port 0 lets the system choose a free port, which savePlaylist reads back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request counts one fetch and answers page as UTF-8 with status 200, so tests that
        // reach the server set page before saving the playlist.
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts the screen from its own entry among the launcher's, as a tap on its icon does. */
    private void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(phone.app.getPackageName());
        String found = null;
        for (ResolveInfo entry : phone.app.getPackageManager().queryIntentActivities(main, 0)) {
            // Matching on a dot plus the name means only the full simple name matches, not the end
            // of a longer one.
            if (entry.activityInfo.name.endsWith("." + name)) {
                found = entry.activityInfo.name;
            }
        }
        assertNotNull(name + " has a launcher entry", found);
        main.setClassName(phone.app, found);
        // setup() runs the activity through creation, start and resume with the launcher intent as
        // its intent.
        screen = Robolectric.buildActivity(Class.forName(found).asSubclass(Audioplayer_1618234965_a974cb1382.class), main)
                .setup().get();
        phone.settle();
    }

    /** A saved playlist, read at start: a live stream on the local server and a remote file without tags. */
    private void savePlaylist() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Written under the name the screen reads at start, so launch shows these two items in
        // place of the bundled list.
        new Playlist.PlaylistFile(new Playlist("saved", "Saved", new ArrayList<>(Arrays.asList(
                new AudioItem(url + "/live", "Live", "On air", AudioItem.TrackType.STREAM),
                new AudioItem(url + "/song.ogg", "Remote", "A file", AudioItem.TrackType.URL)))))
                .write(phone.app, "Audioplayer_1618234965_a974cb1382_playlist.json");
        launch();
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks "Track info" in the row's context menu; the info dialog, once shown, is prepared anew. */
    private void trackInformation(int position) {
        // Id 2 is the info dialog; removing it makes the screen create it again, not reuse the
        // last one.
        screen.removeDialog(2);
        row(position).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The long-press menu's first item must be Track info before it is clicked.
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
    }

    /** The info dialog is open with these texts; null for a hidden row. */
    private static void assertInfo(String... texts) {
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // texts map to these ids in order; passing fewer checks only the leading rows, as the
        // bundled-file test passes five.
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text,
                R.id.shoutcast_text};
        for (int i = 0; i < texts.length; i++) {
            TextView view = info.findViewById(ids[i]);
            assertEquals(texts[i], view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
    }

    @Test
    public void launcherEntryShowsTheListWhoseTappedRowPlaysAndSharesTheScreensTitle() throws Exception {
        launch();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + title, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("First Song", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        row(0).performClick();
        phone.settle();
        assertTrue(phone.service(AudioService.class).isPlaying());
        assertEquals("First Song", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInformationShowsABundledFilesTags() throws Exception {
        launch();
        trackInformation(0);
        // Tags are read in the background: a progress dialog shows first, and the info dialog only
        // after settling.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        phone.settle();
        assertInfo("First Song", "Ann Reed", "Morning Tones", yearOrGenre, "A short tone");
    }

    @Test
    public void liveStreamShowsListenerFiguresAndCancelStopsTheFetch() throws Exception {
        // The test expects these fields shown as 12 current, 30 peak, 100 max, 9 unique listeners,
        // a 128 kbps bitrate, and the last field as the song under the title.
        page = "<html><body>12,1,30,100,9,128,Band - Tune</body></html>";
        savePlaylist();
        trackInformation(0);
        phone.settle();
        String sep = System.getProperty("line.separator");
        assertInfo("Live" + sep + sep + "Band - Tune", null, null, null, "On air", "Online" + sep
                + "Current listeners: 12 (9 unique)" + sep + "Peak listeners: 30" + sep + "Max listeners: 100" + sep
                + "Bitrate: 128 kbps");
        ShadowDialog.getLatestDialog().cancel();

        List<Runnable> background = new ArrayList<>();
        // Background work is collected here instead of run, so the progress dialog can be
        // cancelled before any fetch happens.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        trackInformation(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Running the queued work only after the cancel adds no request: fetches stays 1, and the
        // cancelled progress dialog stays the latest and hidden.
        background.forEach(Runnable::run);
        phone.settle();
        assertEquals(1, fetches.get());
        assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
    }

    @Test
    public void badStatusPageSaysSoThenOnlyTitleAndDescriptionShowWithoutFetchingAsForAFileWithoutTags() throws Exception {
        // This page has no comma-separated figures, so the screen shows the unable-to-get-info
        // toast in place of the dialog.
        page = "ICY 200 OK";
        savePlaylist();
        trackInformation(0);
        phone.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3)); // the progress is removed

        // The second request for the stream does not fetch again (fetches stays 1) and shows only
        // the title and description once the looper idles.
        trackInformation(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertInfo("Live", null, null, null, "On air", null);
        assertEquals(1, fetches.get());

        // The remote file has no tags, so its dialog shows the same reduced form as the stream:
        // title and description only.
        trackInformation(1);
        phone.settle();
        assertInfo("Remote", null, null, null, "A file", null);
    }
}
