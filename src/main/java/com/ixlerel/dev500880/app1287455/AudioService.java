package com.ixlerel.dev500880.app1287455;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the audio screens' playlists in the background.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    static final String PREFIX = "com.ixlerel.dev500880.app1287455.";

    int errorCount;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setBackgroundPlaybackEnabled(boolean enabled) {
    }

    String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    void seekTo(int positionMs) {
    }

    boolean isTrackLoaded() {
        return false;
    }

    int getDuration() {
        return -1;
    }

    int getCurrentPosition() {
        return -1;
    }

    String getNowPlayingText() {
        return "";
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
        return false;
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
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
