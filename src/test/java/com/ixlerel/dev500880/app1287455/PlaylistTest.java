/*
 * Checks Playlist's play order and its building without any service. tracks(n) builds a local
 * playlist of n audio tracks for the order tests. A table test covers both list ends under each
 * repeat mode, and a shuffle test checks one full pass. An in-process HTTP server on loopback
 * serves an M3U list for the expansion test.
 */
package com.ixlerel.dev500880.app1287455;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the play order and of expanding a listed playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void nextAndPreviousAtBothEndsFollowTheRepeatMode() {
        // per mode: manual next from the last track, next when the last track ended, previous
        // from the first track
        Object[][] expected = {
            {Playlist.RepeatMode.OFF, -1, -1, 0},
            {Playlist.RepeatMode.ONE_TRACK, -1, 2, 0},
            {Playlist.RepeatMode.ALL_TRACKS, 0, 0, 2},
        };
        for (Object[] row : expected) {
            // A fresh playlist for each row keeps one mode's steps from carrying into the next.
            Playlist playlist = tracks(3);
            playlist.repeatMode = (Playlist.RepeatMode) row[0];
            List<Integer> got = new ArrayList<>();
            // The index is set again before each call because next and previous move it.
            playlist.setCurrentIndex(2);
            got.add(playlist.next(Playlist.TrackAdvanceReason.MANUAL));
            playlist.setCurrentIndex(2);
            got.add(playlist.next(Playlist.TrackAdvanceReason.COMPLETED));
            playlist.setCurrentIndex(0);
            got.add(playlist.previous());
            assertEquals(row[0].toString(), Arrays.asList(row[1], row[2], row[3]), got);
            // After previous, the current index is the one previous returned.
            assertEquals(row[3], playlist.getCurrentIndex());
        }
    }

    @Test
    public void shuffledPlaylistPlaysEveryTrackOnceThenListOrderWhenShuffleIsOff() {
        Playlist playlist = tracks(6);
        // The current index is set before shuffle, and the first assertion below shows the current
        // track stays first in the shuffled order.
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> played = new ArrayList<>();
        // The loop ends at the first -1 from next, so played holds exactly one pass.
        for (int index = playlist.getCurrentIndex(); index != -1; index = playlist.next(Playlist.TrackAdvanceReason.COMPLETED)) {
            played.add(index);
        }
        assertEquals(4, (int) played.get(0));
        played.sort(null);
        // Sorted, the pass equals 0 to 5, so each track was played exactly once.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), played);

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(1);
        // With SEQUENTIAL, next from index 1 gives 2, the plain list order, whatever the shuffle
        // did.
        assertEquals(2, playlist.next(Playlist.TrackAdvanceReason.MANUAL));
    }

    @Test
    public void listOverHttpExpandsIntoItsTracks() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lists/more.m3u", exchange -> {
            // "#EXTINF:4,Near" gives near.ogg the title Near. near.ogg is relative, so it resolves
            // against the list's directory, while the absolute URL is kept as written.
            byte[] body = "#EXTM3U\n#EXTINF:4,Near\nnear.ogg\nhttp://localhost/far.ogg\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
            Playlist playlist = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
                    .addTracks(new String[] {"track1.ogg", base + "more.m3u"}, new String[] {"First", "More"},
                            new String[] {"", ""}, new String[] {"audio", "playlist"})
                    .build();
            // track1 plus the list's two entries: the playlist row is replaced by what it lists.
            assertEquals(3, playlist.size());
            assertEquals(base + "near.ogg", playlist.getUrl(1));
            assertEquals("Near", playlist.getItem(1).title);
            assertEquals(AudioItem.TrackType.URL, playlist.getItem(1).type);
            assertEquals("http://localhost/far.ogg", playlist.getUrl(2));
        } finally {
            // Stopping with delay 0 in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            // The file names are reused as titles and descriptions.
            files[i] = "track" + i + ".ogg";
            types[i] = "audio";
        }
        return new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
                .addTracks(files, files, files, types).build();
    }
}
