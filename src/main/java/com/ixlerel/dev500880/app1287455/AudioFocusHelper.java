package com.ixlerel.dev500880.app1287455;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Turns system audio focus changes into FocusListener calls. Only focus requested through
 * requestFocus reports back to this object.
 */
public final class AudioFocusHelper
        implements
        AudioManager.OnAudioFocusChangeListener {

    //----------------------  Data ----------------------

    AudioManager audioManager;

    FocusListener focusListener;

    //----------------------  Live cycle ----------------------

    /** Constructor demands a Context */
    public AudioFocusHelper(Context ctx, FocusListener listener) {
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        focusListener = listener;
    }

    //----------------------  Public ----------------------

    /** Abandon focus */
    public boolean abandonFocus() {
        // True only when the system grants the abandon.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.abandonAudioFocus(this);
    }

    /**
     * Wrapper around the Audio Focus change function
     *
     * @param focus the focus change
     */
    @Override
    public void onAudioFocusChange(int focus) {
        // Without a listener, every focus change is ignored.
        if (focusListener == null)
            return;

        // Any focus code not listed below is ignored.
        switch (focus) {
            // start/resume playback
            case AudioManager.AUDIOFOCUS_GAIN:
                focusListener.onFocusGained();
                break;
            // loss that still permits ducking
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // True tells the listener that playback may continue at a lower volume.
                focusListener.onFocusLost(true);
                break;
            // losses without ducking:
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusListener.onFocusLost(false);
                break;

        }
    }

    /**
     * Request focus for the music stream from the AudioManager
     *
     * @param durationHint the kind of focus gain to request
     *
     * @return true if focus was granted, false otherwise
     */
    public boolean requestFocus(int durationHint) {
        // Uses the music stream with the call that takes no AudioFocusRequest.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        durationHint);
    }

    public boolean requestFocusWithRequest(AudioFocusRequest focusRequest) {
        // A null request returns false without contacting the system.
        if (null != focusRequest) {
            int result = audioManager.requestAudioFocus(focusRequest);
            // A delayed grant also counts as success, so the caller must expect focus to arrive
            // later through the request's own listener.
            if ((result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ||
                    (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public boolean abandonFocusRequest(AudioFocusRequest focusRequest) {
        if (null != focusRequest) {
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(focusRequest);
        }
        return false;
    }
}
