/*
 * Owns one MediaPlayer that is created once, reset for each new track and released on stop or
 * destroy. Start intents are dispatched in onStartCommand, screens bind for the getters, and every
 * state, track, text, position or error change goes out as a local broadcast. Playlist managers
 * reach the running instance through a static weak reference. A track plays from its downloaded
 * copy in the audio cache map, else its bundled asset, else its URL. Focus loss ducks or pauses
 * playback, and playing holds the foreground.
 */
package com.ixlerel.dev500880.app1287455;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the audio screens' playlists in the background. Started with the play, pause, stop, next and
 * previous actions and bound by the screens, which read its state through the getters; every change
 * goes out as a local broadcast. While it plays it is in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, FocusListener {

    /**
     * playTrack moves Stopped to Preparing, onPrepared moves Preparing to Playing, pause and
     * resume swap Playing and Paused, and stop or a failure returns to Stopped.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Actions, broadcasts and extras all start with this prefix; receivers must use the same full
     * strings.
     */
    static final String PREFIX = "com.ixlerel.dev500880.app1287455.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The offline cache file the audio screen keeps its downloads in. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private static final String CHANNEL_ID = "audio_player";
    /**
     * Also used as the request code of the notification's PendingIntent.
     */
    private static final int NOTIFICATION_ID = NotificationIds.nextId();

    /** Volume while another app holds focus that allows ducking. */
    private static final float DUCK_VOLUME = 0.2f;

    /** The running service, which the playlist managers' callbacks hand reloaded playlists to. */
    private static WeakReference<AudioService> sService = new WeakReference<AudioService>(null);

    /** Errors since a screen last cleared the count. */
    int errorCount;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    private MediaPlayer player;
    private AudioItem loadedItem;
    /**
     * True only between onPrepared and the next reset or release; the getters and seekTo touch the
     * player only while it is set.
     */
    private boolean trackLoaded;
    private boolean streaming;
    private String nowPlayingText = "";
    /** Set when the service plays on its own (the autoplay after a download); it then stops itself. */
    private boolean backgroundPlaybackEnabled;
    /**
     * Tells a pause caused by focus loss apart from a requested one, so regaining focus resumes
     * only the former.
     */
    private boolean pausedByFocusLoss;
    /**
     * Set while a playlist is being loaded for a play request; takePlaylist plays
     * pendingTrackIndex when a playlist with this id arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioFocusHelper audioFocusHelper;
    private RepeatingTask positionTask;

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The managers hand over the source of an expansion, not the expanded tracks, so the played
     * playlist stays: the screen's receiver hands the expanded one over at the playing track.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    /** The managers call from their worker threads; the service takes the playlist on the main one. */
    private static void handOver(final Playlist loaded) {
        // A null playlist is ignored before anything is posted.
        if (loaded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The service is looked up when the post runs, so a service destroyed in between
                // receives nothing.
                AudioService service = sService.get();
                if (service != null) {
                    service.takePlaylist(loaded);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The reference is weak, so the static field does not keep a destroyed service alive;
        // onDestroy clears it.
        sService = new WeakReference<AudioService>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this, this);
        // Broadcasts the position repeatedly while playing; startPlayback starts it, and every
        // pause, stop or track change stops it.
        positionTask = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                broadcastPosition();
            }
        });
        // Channels exist from API 26; this one has low importance and no badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // The player type changes only when the extra is present; otherwise the last one
            // stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Example: holding playlist "A", a play request for "B" with a load intent records B
            // and the index and sends the load; without an id or load intent, or when B is already
            // held, the index plays at once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is loaded first; takePlaylist plays the track once it arrives.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Playback started this way makes the service stop itself once playback stops.
                backgroundPlaybackEnabled = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // When the load intent was cancelled the pending request is dropped and
                    // nothing plays.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // An index of -1 from next or previous stops playback through playOrStop.
                playOrStop(playlist.next(Playlist.TrackAdvanceReason.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playOrStop(playlist.previous());
            }
        }
        // START_NOT_STICKY: once killed, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced the reference, so only this instance's own
        // entry is cleared.
        if (sService.get() == this) {
            sService = new WeakReference<AudioService>(null);
        }
        positionTask.stop();
        releasePlayer();
        audioFocusHelper.abandonFocus();
        super.onDestroy();
    }

    /** A playlist loaded or expanded again replaces the held one of the same id, at the same track. */
    private void takePlaylist(Playlist loaded) {
        // Either the awaited playlist arrives and its track plays, or a new copy of the held
        // playlist replaces it without interrupting playback.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
        } else if (playlist != null && playlist != loaded && playlist.isSamePlaylist(loaded)) {
            // Example: a loaded track at index 3 that sits at index 5 in the new copy sets the
            // copy's current index to 5; with nothing loaded, the old current index carries over.
            int index = loadedItem != null ? loaded.indexOf(loadedItem) : playlist.getCurrentIndex();
            loaded.setCurrentIndex(index);
            loaded.playbackState = state;
            playlist = loaded;
        }
    }

    /** Resumes the paused track, or plays the track at index (-1: the first) from its start. */
    private void play(int index) {
        // With no playlist or an empty one, play requests are ignored.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index == -1) {
            // Example: paused at track 4, index -1 resumes track 4; in any other state it starts
            // track 0.
            index = state == PlaybackState.Paused ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // A track already loaded is not reloaded: a paused one resumes, and a preparing or playing
        // one just continues.
        if (state != PlaybackState.Stopped && AudioItem.areSameTrack(item, loadedItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                startPlayback();
            }
            return;
        }
        playTrack(index);
    }

    private void playOrStop(int index) {
        if (index == -1) {
            stop();
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        positionTask.stop();
        // The per-track flags are reset and the track change is broadcast before the source is
        // set, so screens update even if loading then fails.
        trackLoaded = false;
        pausedByFocusLoss = false;
        loadedItem = item;
        streaming = false;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));

        // Listeners are attached only once; reset returns a reused player to idle so a new data
        // source can be set.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        try {
            // The downloaded copy takes priority, then a bundled asset, and anything else streams
            // from its URL.
            String downloaded = getDownloadedPath(item);
            if (downloaded != null) {
                player.setDataSource(downloaded);
            } else if (item.isAsset()) {
                // Example: folder "music" and url "intro.mp3" open the asset "music/intro.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor may be closed as soon as setDataSource returns.
                    afd.close();
                }
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
            // Preparation ends later in onPrepared, or in onError on failure.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // fail stops and reports; returning here keeps the state from becoming Preparing.
            fail(e);
            return;
        }
        // Set before onPrepared can arrive, since that callback is delivered through the main
        // looper after this method returns.
        setState(PlaybackState.Preparing);
    }

    /** The downloaded copy of a track in the screen's offline cache, if its file is there. */
    private static String getDownloadedPath(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // With no map for CACHE_FILENAME, or no url, the track plays from its normal source.
        if (cacheMap != null && item.url != null && cacheMap.isDownloaded(item.url)) {
            String path = cacheMap.getPath(item.url);
            // A record flagged downloaded whose file is gone also falls back to the track's normal
            // source.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a callback from a released player, or one arriving after the state left
        // Preparing, such as after a stop during preparation.
        if (mp != player || state != PlaybackState.Preparing) {
            return;
        }
        trackLoaded = true;
        startPlayback();
    }

    private void startPlayback() {
        // Focus is requested on every start or resume, so loss and gain callbacks reach this
        // service.
        audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        pausedByFocusLoss = false;
        // Full volume undoes any earlier ducking.
        player.setVolume(1.0f, 1.0f);
        player.start();
        setState(PlaybackState.Playing);
        positionTask.start();
        // Runs on every start or resume, so the notification always shows the current title and
        // playlist title.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setContentIntent(getScreenIntent())
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    /** Opens the app's screen, marked as coming from the notification. */
    private PendingIntent getScreenIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            // Without a launch intent the notification has no tap action.
            return null;
        }
        intent.putExtra("fromNotification", true);
        // FLAG_UPDATE_CURRENT refreshes the extras of a PendingIntent already made with this
        // request code; FLAG_IMMUTABLE exists from API 23.
        return PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    private void pause() {
        // Only running playback pauses; a track still preparing is not paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            positionTask.stop();
            setState(PlaybackState.Paused);
            // Leaves the foreground but keeps the notification showing.
            stopForeground(false);
        }
    }

    private void stop() {
        positionTask.stop();
        releasePlayer();
        // A stop also cancels a playlist load still awaited, so its arrival no longer starts
        // playback.
        pendingPlaylistId = null;
        audioFocusHelper.abandonFocus();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        // Otherwise the service stays up for the bound screens.
        if (backgroundPlaybackEnabled) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        // Cleared first, so the getters stop calling into the player before it is released.
        trackLoaded = false;
        loadedItem = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player && playlist != null) {
            // Completions from an old player are ignored; the playlist picks the next index for a
            // finished track, and -1 stops.
            playOrStop(playlist.next(Playlist.TrackAdvanceReason.COMPLETED));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(new IOException("MediaPlayer error " + what + ", " + extra));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(Exception e) {
        // The message names the failing track; stop runs before the ERROR broadcast, so the
        // Stopped state goes out first, and the text ends in the exception message in parentheses.
        errorCount++;
        String message = getString(R.string.unable_to_play_track, nowPlayingText);
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", message + " (" + e.getMessage() + ")"));
    }

    @Override
    public void onFocusGained() {
        if (trackLoaded) {
            // Restores full volume after ducking, but only while a prepared player exists.
            player.setVolume(1.0f, 1.0f);
        }
        // Resumes only a pause that focus loss caused.
        if (pausedByFocusLoss && state == PlaybackState.Paused) {
            startPlayback();
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (state != PlaybackState.Playing) {
            return;
        }
        if (canDuck) {
            player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        } else {
            // pause leaves the flag alone, so it stays set until startPlayback or the next track
            // clears it.
            pause();
            pausedByFocusLoss = true;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state for its other users.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastPosition() {
        // The position is -1 when no track is loaded.
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition()));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player or the loaded track.
        this.playlist = playlist;
    }

    void setBackgroundPlaybackEnabled(boolean enabled) {
        backgroundPlaybackEnabled = enabled;
    }

    String getPlayAction() {
        // Screens read the action strings from these getters to build start intents.
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    void seekTo(int positionMs) {
        if (trackLoaded) {
            // Seeks are ignored until the track is prepared; the new position is broadcast at
            // once.
            player.seekTo(positionMs);
            broadcastPosition();
        }
    }

    boolean isTrackLoaded() {
        return trackLoaded;
    }

    /** Length of the loaded track in ms; -1 when unknown. */
    int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    /** Position in the loaded track in ms; -1 when no track is loaded. */
    int getCurrentPosition() {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        return streaming;
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Repeat mode lives on the playlist, so with no playlist it is dropped and the getters
            // report OFF and SEQUENTIAL.
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
