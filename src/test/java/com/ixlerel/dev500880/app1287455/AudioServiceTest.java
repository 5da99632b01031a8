/*
 * Exercises AudioService under Robolectric the way a screen uses it: it binds once per test, then
 * sends start intents carrying play, pause, next, previous and stop actions. The test then checks
 * the service's getters and the local broadcasts it sends. setUp reduces each broadcast to a short
 * tag in events, so tests can compare whole sequences of states. Looper time is moved with
 * idleFor, which drives position updates and the end of tracks. Most playlists are built in memory
 * from two bundled files titled One and Two.
 */
package com.ixlerel.dev500880.app1287455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioService driven as the audio screen drives it: bound, then started with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Shared prefix of the service's actions, broadcasts and extras; every key below is P plus a
     * suffix such as extra.TRACK_INDEX.
     */
    private static final String P = "com.ixlerel.dev500880.app1287455.";

    private Phone phone;
    private AudioService service;
    /**
     * Broadcasts in arrival order, each reduced to a tag: the state name for STATE_CHANGED,
     * ERROR:message for errors, text:title for now-playing text, and the bare action suffix
     * otherwise.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void bind() {
        phone = new Phone();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // A filter without categories rejects any intent that carries one, so the default category
        // is added to let such broadcasts match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops P plus broadcast. from the action, so P + broadcast.POSITION_CHANGED is
                // stored as POSITION_CHANGED.
                String name = intent.getAction().substring((P + "broadcast.").length());
                if (name.equals("STATE_CHANGED")) {
                    name = intent.getStringExtra(P + "extra.STATE");
                } else if (name.equals("ERROR")) {
                    name += ":" + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    name = "text:" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                }
                events.add(name);
            }
        }, filter);
        Intent start = new Intent(P + "audio.action.START", null, phone.app, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        // Binding with the START action and player type 0 creates the service; its binder is a
        // ServiceBinder whose serviceRef yields the instance the tests drive.
        phone.app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        phone.settle();
        // service is read only after settle, and this assert stops every test here if the
        // connection never delivered it.
        assertNotNull(service);
    }

    /**
     * The title, second-field and type arrays are fixed at two entries, and every call here passes
     * exactly two files to match them.
     */
    private Playlist playlist(String id, String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(phone.app);
        builder.name = id;
        return builder.addTracks(files, new String[]{"One", "Two"}, new String[]{"", ""},
                new String[]{"audio", "audio"}).build();
    }

    /**
     * Starts the service with an action and a track index; callers pass -1 where the action names
     * no track. It settles before returning, so the resulting broadcasts are already in events.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, phone.app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        phone.app.startService(intent);
        phone.settle();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Number of Preparing states, that is, how often a track was loaded afresh; resuming or
     * repeating a track is checked against this count.
     */
    private int preparations() {
        int count = 0;
        for (String event : events) {
            count += event.equals("Preparing") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void playPausesAndResumesAtTheSamePosition() {
        service.setPlaylist(playlist("list", "track1.ogg", "track2.ogg"));
        play(0);
        // From stopped, playing track 0 gives a track change, its text, then Preparing and
        // Playing, in that order.
        assertEquals(Arrays.asList("TRACK_CHANGED", "text:One", "Preparing", "Playing"), events);
        assertEquals("One", service.getNowPlayingText());
        // Durations and positions are in milliseconds; track1.ogg reports 3000 here.
        assertEquals(3000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        idle(1000);
        assertTrue(events.contains("POSITION_CHANGED"));
        send(service.getPauseAction(), -1);
        assertEquals("Paused", events.get(events.size() - 1));
        int position = service.getCurrentPosition();
        assertTrue(position >= 1000);
        // A further second while paused must not move the position, and playing the same index
        // resumes without a second Preparing.
        idle(1000);
        play(0);
        assertEquals("Playing", events.get(events.size() - 1));
        assertEquals(1, preparations());
        assertEquals(position, service.getCurrentPosition());
        idle(500);
        // After resuming, 500 ms of looper time moves the position by exactly 500.
        assertEquals(position + 500, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousMove() {
        service.setPlaylist(playlist("list", "track1.ogg", "track2.ogg"));
        play(0);
        send(service.getNextAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        service.setPlaylist(playlist("list", "track1.ogg", "track2.ogg"));
        play(1);
        // Index 1 is the last track, and no repeat mode has been set yet: 4100 ms runs past its
        // end, so playback stops and the track is unloaded.
        idle(4100);
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());

        // With ALL_TRACKS the end of the last track wraps to index 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        idle(4100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        // With ONE_TRACK, 3100 ms just passes the end of the 3000 ms track at index 0: it stays at
        // 0 and is prepared exactly once more since events was cleared.
        idle(3100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(1, preparations());
        assertTrue(service.isPlaying());
    }

    @Test
    public void focusLossPausesAndGainResumes() {
        service.setPlaylist(playlist("list", "track1.ogg", "track2.ogg"));
        play(0);
        AudioManager audioManager = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service passed with its last focus request; calling it directly
        // simulates the system changing focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // Stop must abandon focus with that same listener and leave the foreground state.
        send(service.getStopAction(), -1);
        assertSame(focus, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aMissingAssetIsAnErrorAndTheServiceStaysUsable() {
        service.setPlaylist(playlist("list", "missing.ogg", "track1.ogg"));
        play(0);
        String last = events.get(events.size() - 1);
        // The message names the track's title, not its file; the service ends stopped with
        // errorCount at 1.
        assertTrue(last, last.startsWith("ERROR:Unable to play One"));
        assertTrue(service.isStopped());
        assertEquals(1, service.errorCount);

        // A later play of the next index works normally, so the failure leaves nothing behind.
        play(1);
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());
    }

    @Test
    public void autoplayWithAPlaylistIdPlaysOnceTheManagerLoadsIt() throws Exception {
        // The PLAY intent carries only the playlist id and a PendingIntent asking the manager to
        // load saved.json. The playlist is therefore set only once the manager delivers it, and
        // then index 1 plays.
        new Playlist.PlaylistFile(playlist("saved", "track1.ogg", "track2.ogg")).write(phone.app, "saved.json");
        Intent intent = new Intent(P + "audio.action.PLAY", null, phone.app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 1);
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        intent.putExtra(P + "extra.PLAYLIST_ID", "saved");
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(phone.app, 1,
                Audioplayer_1618234965_a974cb1382_PlaylistManager.createLoadIntent(phone.app, "saved.json"),
                PendingIntent.FLAG_IMMUTABLE));
        phone.app.startService(intent);
        phone.settle();
        assertEquals("saved", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aReloadedPlaylistWithTheSameIdIsTakenAtTheSameTrackAndAnExpansionsSourceIsNot() {
        service.setPlaylist(playlist("list", "track1.ogg", "track2.ogg"));
        play(1);
        Playlist other = playlist("other", "track1.ogg", "track2.ogg");
        // onPlaylistLoaded is static; a playlist with a different id does not replace the current
        // one, while one with the current id does and takes over its index 1.
        AudioService.onPlaylistLoaded(other);
        Playlist reloaded = playlist("list", "track1.ogg", "track2.ogg");
        AudioService.onPlaylistLoaded(reloaded);
        // What the managers hand over after an expansion: its trackless source.
        Playlist.PlaylistBuilder source = new Playlist.PlaylistBuilder(phone.app);
        source.name = "list";
        // A trackless playlist with the same name, passed through onPlaylistExpanded, must not
        // replace the reloaded one.
        AudioService.onPlaylistExpanded(source.build());
        phone.settle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
    }
}
