/*
 * Drives the audio player screen under Robolectric as a user would. Each test launches the
 * activity, sometimes after writing a saved playlist file of a chosen age. It then acts through
 * clicks, menu items, context items or lifecycle calls, and calls phone.settle() or idles the main
 * looper before checking rows, texts, dialogs, sent intents or the AudioService state. The helpers
 * share the controller and screen fields, which launch and recreate replace, so any helper that
 * reads the screen must run after a launch. Managed dialogs go through the real Activity code so
 * that they survive recreation. Two tests start a local HTTP server to feed, then break, the
 * stream status page.
 */
package com.ixlerel.dev500880.app1287455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The audio screen's jobs, as a user meets them from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTest.ShadowManagedDialogs.class)
public class ScreenTest {

    /**
     * Made fresh for every test in setUp. Its app context owns the saved playlist file, and its
     * settle call follows every action whose result a test reads.
     */
    private Phone phone;
    /**
     * Replaced by each launch; tests pause, stop and destroy it, or recreate it, to exercise the
     * lifecycle.
     */
    private ActivityController<Audioplayer_1618234965_a974cb1382> controller;
    /**
     * Must be read again from the controller after recreate, because recreate builds a new
     * activity instance.
     */
    private Audioplayer_1618234965_a974cb1382 screen;

    @Before
    public void setUp() {
        phone = new Phone();
    }

    /**
     * Name of the saved playlist in the app's private files directory; savePlaylist writes it, and
     * some tests backdate it to make it stale.
     */
    private static final String SAVED = "Audioplayer_1618234965_a974cb1382_playlist.json";

    /**
     * Writes the items as one playlist, then moves the file's modified time ageMs into the past.
     * In these tests 3600000 is one hour, and the list is shown as saved, while 2 * 86400000L is
     * two days, and the list is expanded again.
     */
    private void savePlaylist(long ageMs, AudioItem... items) throws IOException {
        new Playlist.PlaylistFile(new Playlist("saved", "Saved", new ArrayList<>(Arrays.asList(items))))
                .write(phone.app, SAVED);
        // The time is set after the write, because writing stamps the file with the current time
        // and would undo the backdating.
        phone.app.getFileStreamPath(SAVED).setLastModified(System.currentTimeMillis() - ageMs);
    }

    private void launch() {
        // setup takes the activity through create, start and resume, so the screen is visible
        // before settle lets its loading finish.
        controller = Robolectric.buildActivity(Audioplayer_1618234965_a974cb1382.class).setup();
        screen = controller.get();
        phone.settle();
    }

    /** The texts of each row, laid out as on a 480x800 screen. */
    private View layout() {
        // The decor view is measured and laid out at a fixed size by hand; the RecyclerView
        // creates no child rows until a layout pass, so without this the row loops would find
        // none.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    /**
     * Gives one line per laid-out row as "title|description|>". The description is empty when
     * hidden, and "|>" is added only while the play marker is visible. For example, "Second
     * Song||>" is a row with no visible description that is playing.
     */
    private String rows() {
        layout();
        RecyclerView list = screen.findViewById(R.id.recycler);
        StringBuilder out = new StringBuilder();
        // Only children that exist after layout are listed, so rows below the 800 px height do not
        // appear.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append(text(row, R.id.title)).append('|')
                    .append(row.findViewById(R.id.description).getVisibility() == View.VISIBLE ? text(row, R.id.description) : "")
                    .append(row.findViewById(R.id.play_marker).getVisibility() == View.VISIBLE ? "|>" : "").append('\n');
        }
        return out.toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Stands in for a long-press menu pick. The group chooses the action (in these tests 6 is
     * track information, 4 is share and 2 is notification sound), and the item id carries the row
     * position.
     */
    private void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    @Test
    public void listShowsOneRowPerTrackUnderToolbarColouredControls() {
        launch();
        assertEquals("First Song|A short tone\nSecond Song|\nThird Song|\n", rows());
        int primary = screen.getResources().getColor(R.color.colorPrimary);
        assertEquals(primary, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xffffffff, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void trackInformationShowsProgressThenInfo() {
        launch();
        // Track information first shows a ProgressDialog; only after settle lets the fetch finish
        // does the info dialog replace it with the title and the description.
        contextItem(6, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        phone.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("First Song", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A short tone", text(info.getWindow().getDecorView(), R.id.description_text));
    }

    /**
     * Returns the resource id the button's drawable was inflated from, so the repeat icon can be
     * compared with drawable ids.
     */
    private static int icon(View button) {
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void modesCycleFromButtonsAndMenusAndStayAfterRestart() {
        launch();
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        View repeat = screen.findViewById(R.id.indicator_repeat);
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(repeat));
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(repeat));
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(repeat));
        // A full teardown means the next launch builds a new activity, so the kept modes cannot
        // come from the old instance.
        controller.pause().stop().destroy();
        launch();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen.findViewById(R.id.indicator_repeat)));
        // A PopupMenu supplies a real empty Menu that the screen can inflate its options into and
        // mark with check states.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    /** The titles Next plays through the screen's playlist from its start, in the order played. */
    private List<String> walkWithShuffleKeptOnANewStart(long savedAgeMs, AudioItem... saved) throws IOException {
        savePlaylist(savedAgeMs, saved);
        controller.pause().stop().destroy();
        // Without this the new screen would reuse the static playlist left by the previous one and
        // never look at the file.
        Audioplayer_1618234965_a974cb1382_PlaylistManager.setSharedPlaylist(null);
        launch();
        Playlist playlist = Audioplayer_1618234965_a974cb1382_PlaylistManager.getSharedPlaylist();
        List<String> listed = new ArrayList<>();
        List<String> played = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            listed.add(playlist.getItem(i).title);
        }
        for (int i = playlist.next(Playlist.TrackAdvanceReason.MANUAL); i != -1;
                i = playlist.next(Playlist.TrackAdvanceReason.MANUAL)) {
            played.add(playlist.getItem(i).title);
        }
        // The same set and the same count, with distinct titles, mean each listed track is played
        // exactly once.
        assertEquals(new java.util.TreeSet<>(listed), new java.util.TreeSet<>(played));
        assertEquals(listed.size(), played.size());
        return played.equals(listed) ? null : played;
    }

    @Test
    public void shuffleKeptAcrossAStartPlaysEachTrackOnceInAShuffledOrder() throws Exception {
        // Twenty distinct titles share one audio asset, so only the order can tell them apart.
        AudioItem[] tracks = new AudioItem[20];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = new AudioItem("track1.ogg", "Song " + (i + 1), null, AudioItem.TrackType.AUDIO);
        }
        launch();
        // Shuffle is turned on once, here, and every later launch must keep it.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // A saved list of 20 is loaded; a stale one is expanded again into the screen's three tracks,
        // which a shuffle leaves in list order once in six starts.
        assertTrue(walkWithShuffleKeptOnANewStart(0, tracks) != null);
        List<String> shuffled = null;
        // Each stale start has a one in six chance of list order (3! = 6 orders of three tracks),
        // so up to twenty starts are tried and the test fails only if all of them come out in list
        // order.
        for (int start = 0; start < 20 && shuffled == null; start++) {
            shuffled = walkWithShuffleKeptOnANewStart(2 * 86400000L, tracks);
        }
        assertTrue(shuffled != null);
    }

    @Test
    public void shareTellsTheChosenTrackElseTheScreenTitle() {
        // With no track chosen the share text names the screen title; sharing row 1 from the
        // context menu names that track's title and file.
        launch();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Audio Player", sent.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(4, 1);
        assertEquals("Listening to Second Song track2.ogg",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistUnderASpinner() {
        launch();
        // The options are inflated into a menu the test holds, so the refresh item's action view
        // can be read: a ProgressBar while refreshing, then null once settle lets the expansion
        // finish.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        phone.settle();
        assertEquals(null, menu.findItem(R.id.refresh).getActionView());
        assertEquals("First Song|A short tone\nSecond Song|\nThird Song|\n", rows());
    }

    @Test
    public void refreshOrAStaleFileOnReturnKeepsThePlayingTrack() {
        // Row 1 is played first. Pass 0 refreshes from the menu; pass 1 backdates the file two
        // days and cycles stop, restart and start so the screen sees a stale file on return. Both
        // passes must keep index 1 current and its marker shown.
        launch();
        screen.onItemClick(1);
        phone.settle();
        // Fetched once, so both passes check that the same service instance kept its index.
        AudioService service = phone.service(AudioService.class);
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) {
                shadowOf(screen).clickMenuItem(R.id.refresh);
            } else {
                phone.app.getFileStreamPath(SAVED).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
                controller.pause().stop().restart().start().resume();
            }
            phone.settle();
            assertEquals("First Song|A short tone\nSecond Song||>\nThird Song|\n", rows());
            assertEquals(1, service.getPlaylist().getCurrentIndex());
        }
        click(R.id.next);
        assertEquals("Third Song", shown(R.id.track_title));
        click(R.id.prev);
        // The wait is longer than one whole track plus 500 ms, so any change driven by the track
        // ending has happened before the title is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() + 500));
        assertEquals("Third Song", shown(R.id.track_title));
    }

    @Test
    public void savedPlaylistUnderADayIsShownElseExpandedAndSaved() throws Exception {
        // An hour-old saved list is shown as saved; its one untitled track reads "Track". A
        // two-day-old list is replaced by the three default tracks, and the file is rewritten with
        // them.
        savePlaylist(3600000, new AudioItem("track2.ogg", null, null, AudioItem.TrackType.AUDIO));
        launch();
        assertEquals("Track|\n", rows());
        controller.pause().stop().destroy();
        Audioplayer_1618234965_a974cb1382_PlaylistManager.setSharedPlaylist(null);
        savePlaylist(2 * 86400000L, new AudioItem("track2.ogg", null, null, AudioItem.TrackType.AUDIO));
        launch();
        assertEquals("First Song|A short tone\nSecond Song|\nThird Song|\n", rows());
        assertTrue(new String(Files.readAllBytes(phone.app.getFileStreamPath(SAVED).toPath()),
                StandardCharsets.UTF_8).contains("Third Song"));
    }

    /** Activity's own managed dialogs, saved and restored with the screen as a phone does. */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends org.robolectric.shadows.ShadowActivity {
        @RealObject
        private Activity activity;

        @ForType(Activity.class)
        interface ActivityDialogs {
            @Direct
            boolean showDialog(int id, android.os.Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected void showDialog(int id) {
            // The one-argument form forwards with null arguments so that both entry points take
            // the same real path.
            showDialog(id, null);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, android.os.Bundle args) {
            return reflector(ActivityDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(ActivityDialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ActivityDialogs.class, activity).removeDialog(id);
        }
    }

    @Test
    public void recreatedScreenKeepsListDialogAndStatus() {
        launch();
        contextItem(6, 0);
        phone.settle();
        String status = text(screen.getWindow().getDecorView(), R.id.track_title);
        controller.recreate();
        screen = controller.get();
        phone.settle();
        assertEquals("First Song|A short tone\nSecond Song|\nThird Song|\n", rows());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(screen, info.getOwnerActivity());
        assertTrue(info.isShowing());
        assertEquals("First Song", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(status, text(screen.getWindow().getDecorView(), R.id.track_title));
        screen.onItemClick(1);
        phone.settle();
        controller.recreate();
        screen = controller.get();
        phone.settle();
        assertEquals("Second Song", shown(R.id.track_title));
    }

    @Test
    public void trackAskedByTheStartPlaysOnceNotAgainWhenRecreated() {
        // The "AutoPlayTrack" extra of 2 plays the third track at start. After another track is
        // chosen and paused, recreation reuses the same intent, and it must not start track 2
        // again: the title stays First Song and the service stays paused.
        controller = Robolectric.buildActivity(Audioplayer_1618234965_a974cb1382.class,
                new Intent(phone.app, Audioplayer_1618234965_a974cb1382.class).putExtra("AutoPlayTrack", 2)).setup();
        screen = controller.get();
        phone.settle();
        assertEquals("Third Song", shown(R.id.track_title));
        screen.onItemClick(0);
        phone.settle();
        click(R.id.pause);
        controller.recreate();
        screen = controller.get();
        phone.settle();
        assertEquals("First Song", shown(R.id.track_title));
        assertTrue(phone.service(AudioService.class).isPaused());
    }

    @Test
    public void liveStreamInformationShowsListenerFiguresAndCancelStopsTheFetch() throws Exception {
        // Port 0 lets the system choose a free port; the handler counts fetches of the status
        // page. The assertions below map the fields of "12,1,30,100,9,128,Band - Tune" as current
        // listeners 12, online 1, peak 30, max 100, unique 9, bitrate 128 and song "Band - Tune".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger fetches = new AtomicInteger();
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            byte[] page = "<html><body>12,1,30,100,9,128,Band - Tune</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // The stream URL names /live on the local server, but the server answers only /7.html;
            // the filled dialog shows that the status request goes to that page on the stream's
            // host. The second, untitled item shows as "Track 2".
            savePlaylist(0, new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Live", null,
                    AudioItem.TrackType.STREAM), new AudioItem("track1.ogg", null, null, AudioItem.TrackType.AUDIO));
            launch();
            assertEquals("Live|\nTrack 2|\n", rows());
            contextItem(6, 0);
            phone.settle();
            Dialog info = ShadowDialog.getLatestDialog();
            View view = info.getWindow().getDecorView();
            // Lines in the dialog are joined with the platform line separator, so the expected
            // texts are built with it.
            String sep = System.getProperty("line.separator");
            assertEquals("Live" + sep + sep + "Band - Tune", text(view, R.id.title_text));
            assertEquals("Online" + sep + "Current listeners: 12 (9 unique)" + sep + "Peak listeners: 30" + sep
                    + "Max listeners: 100" + sep + "Bitrate: 128 kbps", text(view, R.id.shoutcast_text));
            info.cancel();

            // In the second run, background work is collected instead of run. The progress dialog
            // is cancelled before the task runs, and the fetch count stays at 1, so the cancelled
            // task must not fetch. No new dialog may appear after it: the hidden progress dialog
            // stays the latest one.
            List<Runnable> background = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(background::add);
            contextItem(6, 0);
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            background.forEach(Runnable::run);
            phone.settle();
            assertEquals(1, fetches.get());
            assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusPageFaultsReachTheErrorPath() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("ICY!".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        String bad = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        List<String> seen = new ArrayList<>();
        MetadataTask.DownloadListener errors = new MetadataTask.DownloadListener() {
            @Override
            public void onComplete(ShoutcastInfo info) {
                seen.add("complete");
            }

            @Override
            public void onError(String message, int errorCode) {
                seen.add(message + " " + errorCode);
            }
        };
        MetadataTask.Listener listener = info -> seen.add(info == ShoutcastInfo.empty() ? "empty" : "info");
        new MetadataTask(listener, errors).execute(bad);
        server.stop(0);
        new MetadataTask(listener, errors).execute(bad);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(bad + " -3", bad + " -1", "empty", "empty"), seen);
    }

    /** The phone's media store: keeps what is added and knows it as audio. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Holds the values of the last insert, so the test can read back the path the screen
         * stored.
         */
        static ContentValues added;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            added = values;
            // The fixed id 7 is what the ringtone URI check at the end of the notification test
            // expects.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void notificationSoundIsSetAfterThePermissionSteps() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) phone.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access starts refused, so the screen must ask in a dialog and open the
        // system settings for a result. Access is then allowed and the result is delivered, after
        // which the screen asks for external storage and, once it is granted, copies the track and
        // sets it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), phone.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        launch();
        contextItem(2, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), phone.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        phone.settle();

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.ogg");
        // The copy in the notifications folder must be as long as the bundled asset, and the media
        // store row must point at it.
        assertEquals(phone.app.getAssets().openFd("audio/track1.ogg").getLength(), copy.length());
        assertEquals(copy.getPath(), MediaStoreProvider.added.getAsString("_data"));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_NOTIFICATION)
                .toString().matches("content://media/.*/audio/media/7"));
    }

    /**
     * Reads a view's text by id anywhere in the screen's window.
     */
    private String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Lays out the list, then gives the resource id of the row's play marker drawable, which tells
     * playing, paused and stopped apart.
     */
    private int marker(int row) {
        layout();
        RecyclerView list = screen.findViewById(R.id.recycler);
        return shadowOf(((android.widget.ImageView) list.getChildAt(row).findViewById(R.id.play_marker)).getDrawable())
                .getCreatedFromResId();
    }

    /**
     * Settling after the click lets the service and the screen update before the next check.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        phone.settle();
    }

    @Test
    public void tappedRowPlaysAndControlsSeekBarTimesAndTitleFollow() {
        launch();
        layout();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        phone.settle();
        assertEquals("First Song|A short tone\nSecond Song||>\nThird Song|\n", rows());
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, marker(1));
        assertEquals("Second Song", shown(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(TimeFormat.format(phone.service(AudioService.class).getDuration()), shown(R.id.time_total));
        assertTrue(!"0:00".equals(shown(R.id.time_total)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", shown(R.id.time_current));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(2000, bar.getProgress(), 200);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, phone.service(AudioService.class).getCurrentPosition(), 100);

        // While paused the current time blinks; sampling every 500 ms over four samples must catch
        // it both visible and invisible, and Play must leave it visible.
        click(R.id.pause);
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, marker(1));
        View time = screen.findViewById(R.id.time_current);
        List<Integer> blinks = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            blinks.add(time.getVisibility());
        }
        assertTrue(blinks.contains(View.VISIBLE) && blinks.contains(View.INVISIBLE));
        click(R.id.play);
        assertTrue(phone.service(AudioService.class).isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals("Third Song", shown(R.id.track_title));
        // Two Prev clicks from the third track reach the first; Stop leaves its marker on the stop
        // icon.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("First Song", shown(R.id.track_title));
        click(R.id.stop);
        assertTrue(phone.service(AudioService.class).isStopped());
        assertEquals(R.drawable.ic_stop_black_24dp, marker(0));
    }

    @Test
    public void menuSharesNowPlayingStopsAndGoesToTheCurrentTrack() throws Exception {
        AudioItem[] tracks = new AudioItem[40];
        Arrays.fill(tracks, new AudioItem("track1.ogg", null, null, AudioItem.TrackType.AUDIO));
        savePlaylist(0, tracks);
        launch();
        screen.onItemClick(30);
        phone.settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to track1.ogg track1.ogg",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(0);
        assertTrue(rows().startsWith("Track 1|\n"));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertTrue(rows().contains("Track 31||>\n"));
        shadowOf(screen).clickMenuItem(R.id.stop);
        phone.settle();
        assertTrue(phone.service(AudioService.class).isStopped());
    }
}
