/*
 * Holds an ordered list of AudioItems, a play order made of their positions, and a current index.
 * previous and next step through either the list or the shuffled order, according to the shuffle
 * and repeat modes. toJson and fromJson round-trip all of this. PlaylistFile stores that JSON as
 * an app-private file, with a state another thread can cancel. PlaylistBuilder assembles a
 * playlist from resource arrays and expands M3U entries from assets or over HTTP.
 */
package com.ixlerel.dev500880.app1287455;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an audio screen, the one being played, and the order they are played in.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum TrackAdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        COMPLETED
    }

    public enum PlaylistSource {
        /** Built from the screen's own track arrays. */
        AUTOMATIC,
        /** Read back from a saved playlist file. */
        FILE
    }

    /** Folder of the assets that bundled tracks are read from. */
    static final String ASSET_FOLDER = "audio";

    /**
     * These fields are set directly within the package; toJson saves all of them except source and
     * playbackState, and fromJson always sets source to FILE.
     */
    String id;
    String title;
    String description;
    String artwork;
    String author;
    String genre;
    String folder = ASSET_FOLDER;
    String identifier;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor keeps the caller's list as is, so later changes to that list show here;
     * build passes a fresh copy.
     */
    private final List<AudioItem> items;
    /** Play order: positions in items, each once. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no track is current; setCurrentIndex accepts only -1 or a position inside items.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity order 0 to n-1 and no current track.
     */
    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** True when a track type of the arrays names a playlist that expands into tracks. */
    static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Checks the state the playlists share; there is none beyond each instance. */
    static boolean verifyState() {
        return true;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // An out-of-range index, e.g. 5 in a 5-track list, clears the current track to -1 instead
        // of failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // The test for >= 0 stops -1 from matching when no track is current.
        return index >= 0 && index == currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match by areSameTrack wins, so a duplicated track reports its earliest
            // position.
            if (AudioItem.areSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url matches the first item
            // that has no url.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist: the same id, whatever its tracks and position. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks, in the same order, at the same track. */
    boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (!isSamePlaylist(playlist) || playlist.size() != size() || playlist.currentIndex != currentIndex
                || !hasSameOrder(playlist)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared by list position; play order was already compared through
            // hasSameOrder.
            if (!AudioItem.areSameTrack(items.get(i), playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    /**
     * Moves to the track before the current one in play order; wraps only when repeating all and
     * otherwise stays on the first track.
     */
    int previous() {
        return move(-1);
    }

    /**
     * Moves to the next track. A finished track is played again when repeating one track; the end of
     * the list wraps when repeating all and ends the playlist (-1) otherwise.
     */
    int next(TrackAdvanceReason reason) {
        if (reason == TrackAdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            // Returns the index unchanged, which is -1 when nothing is current; a MANUAL advance
            // moves on even in one-track mode.
            return currentIndex;
        }
        return move(1);
    }

    /**
     * Shared by previous and next. In sequential mode it steps through list positions directly; in
     * shuffle mode it finds the current track in order, steps there and maps back to a list
     * position.
     */
    private int move(int step) {
        if (order.isEmpty()) {
            return currentIndex = -1;
        }
        // The shuffled order is followed only while shuffling; otherwise the list order is.
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // In shuffle mode, a current index of -1 also yields position -1.
        int position = shuffled ? order.indexOf(currentIndex) : currentIndex;
        if (position == -1) {
            // With no current track, forward starts at the first entry and backward at the last,
            // e.g. previous on 4 tracks with none current picks entry 3.
            position = step > 0 ? 0 : order.size() - 1;
        } else {
            position += step;
            if (position < 0 || position >= order.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    // Past an end without repeat-all, a backward step keeps and returns the
                    // current index, while a forward step clears it and returns -1.
                    return step < 0 ? currentIndex : (currentIndex = -1);
                }
                // Wraps both ways, e.g. with 4 tracks position 4 becomes 0 and -1 becomes 3.
                position = (position + order.size()) % order.size();
            }
        }
        return currentIndex = shuffled ? order.get(position) : position;
    }

    /** Plays the tracks in a new random order; the current track goes first. */
    void shuffle() {
        // Shuffles positions, then moves the current one to the front so that next in shuffle mode
        // goes through all the other tracks before the end; sequential mode ignores order.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf selects remove(Object); a plain int would remove by position
            // instead.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * currentIndex and order are saved so a reload resumes at the same track in the same shuffled
     * order; JSONObject.put drops keys whose value is null, and the optString defaults in fromJson
     * restore those nulls.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("artwork", artwork);
        json.put("author", author);
        json.put("genre", genre);
        json.put("folder", folder);
        json.put("identifier", identifier);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("url", item.url);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("type", item.type.name());
            tracks.put(track);
        }
        json.put("tracks", tracks);
        json.put("order", new JSONArray(order));
        return json;
    }

    /**
     * A missing tracks, type, shuffleMode, repeatMode, order or currentIndex throws JSONException,
     * and an unknown enum name throws IllegalArgumentException from valueOf; PlaylistFile.read
     * catches both.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        List<AudioItem> items = new ArrayList<AudioItem>();
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            items.add(new AudioItem(track.optString("url", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type"))));
        }
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
        playlist.description = json.optString("description", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.author = json.optString("author", null);
        playlist.genre = json.optString("genre", null);
        playlist.folder = json.optString("folder", ASSET_FOLDER);
        playlist.identifier = json.optString("identifier", null);
        playlist.source = PlaylistSource.FILE;
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray order = json.getJSONArray("order");
        // A saved order of another length is ignored and the identity order kept, so order always
        // has as many entries as items.
        if (order.length() == items.size()) {
            playlist.order.clear();
            for (int i = 0; i < order.length(); i++) {
                playlist.order.add(order.getInt(i));
            }
        }
        // Set after the items exist so setCurrentIndex can check it against them; an index beyond
        // them becomes -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * A playlist saved as a JSON file in the app's files dir. open reads the file and its write
     * time; read turns it into a Playlist. Either can be cancelled through state from another
     * thread.
     */
    public static class PlaylistFile {

        public enum State {
            IDLE, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile so that a state written by another thread, e.g. CANCELLED, is seen by the
         * reading loop.
         */
        volatile State state = State.IDLE;
        /** When the file was written, in ms since the epoch. */
        long timestamp;
        private Playlist playlist;
        private String content;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Must precede read, because it fills content. The write time is taken before reading, and
         * a cancel mid-read returns early with content left at its earlier value, null on a first
         * open.
         */
        void open(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            state = State.READING;
            timestamp = file.lastModified();
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Checked once per line, so a cancel takes effect between lines.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            content = text.toString();
            // Becomes DONE only if still READING, so a cancel that arrives after the loop stays
            // CANCELLED.
            finish(State.READING);
        }

        Playlist read(Context context) throws IOException {
            // Null before open has filled content, or after a cancel.
            if (content == null || isCancelled()) {
                return null;
            }
            try {
                // Parsing happens here rather than in open, so invalid JSON or an unknown enum
                // name marks FAILED and comes out as IOException.
                return Playlist.fromJson(new JSONObject(content));
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Invalid playlist file", e);
            }
        }

        /**
         * Requires the constructor that takes a Playlist.
         */
        void write(Context context, String filename) throws IOException {
            state = State.WRITING;
            String text;
            try {
                text = playlist.toJson().toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unable to write playlist", e);
            }
            // MODE_PRIVATE replaces any existing file of that name and keeps it private to this
            // app.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            finish(State.WRITING);
        }

        /**
         * Moves to DONE only from the expected state, so a FAILED or CANCELLED state set meanwhile
         * is kept.
         */
        private synchronized void finish(State from) {
            if (state == from) {
                state = State.DONE;
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasError() {
            return state == State.FAILED;
        }

        boolean isReading() {
            return state == State.READING;
        }

        boolean isWriting() {
            return state == State.WRITING;
        }
    }

    /**
     * Builds a playlist from four parallel arrays of track files, titles, descriptions and types.
     * An entry of type playlist is expanded into the tracks its M3U file lists, read from the
     * asset folder or over http(s).
     */
    public static class PlaylistBuilder {

        /**
         * build uses name for id and title when either is null.
         */
        String id;
        String title;
        String name;
        String description;
        String artwork;
        String author;
        String genre;
        String identifier;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Used to open bundled M3U files; the (id, title) constructor takes the application
         * context, and fromResources replaces it.
         */
        private Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile boolean adding;
        private volatile boolean building;

        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
            this.context = AndromoApplication.getAppContext();
        }

        PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId) {
            this.context = context;
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * The arrays are parallel by index and files sets the count; a shorter titles or
         * descriptions array gives null for the missing entries, e.g. 3 files and 2 titles leave
         * the third title null, and a shorter types array passes null to fromName.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            adding = true;
            try {
                // A cancel stops before the next entry; tracks already added stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String title = i < titles.length ? titles[i] : null;
                    String description = i < descriptions.length ? descriptions[i] : null;
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(i < trackTypes.length ? trackTypes[i] : null);
                    // A playlist entry adds its listed tracks in its own place, in file order.
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        expand(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
            } finally {
                adding = false;
            }
            return this;
        }

        /** Adds the tracks of an M3U file; a missing or unreadable file adds none. */
        private void expand(String file) {
            try {
                InputStream in;
                // Remote lists are read from their URL; others come from the asset folder, e.g.
                // "mix.m3u" reads "audio/mix.m3u".
                boolean remote = file.startsWith("http://") || file.startsWith("https://");
                if (remote) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    in = connection.getInputStream();
                } else {
                    in = context.getAssets().open(ASSET_FOLDER + "/" + file);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                try {
                    String line;
                    String trackTitle = null;
                    while (!cancelled && (line = reader.readLine()) != null) {
                        line = line.trim();
                        // An #EXTINF line carries the title after its first comma and applies only
                        // to the next track line, e.g. "#EXTINF:180,Song" gives "Song".
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            trackTitle = comma != -1 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            boolean url = line.startsWith("http://") || line.startsWith("https://");
                            if (remote && !url) {
                                // A relative entry in a remote list is resolved against the list's
                                // URL, e.g. "b.mp3" in a list at path /m/list.m3u becomes path
                                // /m/b.mp3 on the same host.
                                line = new URL(new URL(file), line).toString();
                                url = true;
                            }
                            // Absolute URLs become URL tracks; relative entries of a bundled list
                            // become AUDIO tracks, with the entry text as url.
                            items.add(new AudioItem(line, trackTitle, null,
                                    url ? AudioItem.TrackType.URL : AudioItem.TrackType.AUDIO));
                            // Reset so a title never passes to a later track that has no #EXTINF
                            // of its own.
                            trackTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // An unreadable list is only logged; entries read before the failure stay added.
                e.printStackTrace();
            }
        }

        /**
         * Copies the collected items, so playlist and builder share no list and build can be
         * called again.
         */
        Playlist build() {
            building = true;
            try {
                Playlist playlist = new Playlist(id != null ? id : name, title != null ? title : name,
                        new ArrayList<AudioItem>(items));
                playlist.description = description;
                playlist.artwork = artwork;
                playlist.author = author;
                playlist.genre = genre;
                playlist.identifier = identifier;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // Shuffled once so a new shuffle-mode playlist starts in random order; no track is
                // current yet, so shuffle moves none to the front.
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } finally {
                building = false;
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isAdding() {
            return adding;
        }

        boolean isBuilding() {
            return building;
        }
    }
}
