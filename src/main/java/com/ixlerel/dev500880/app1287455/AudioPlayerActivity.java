/*
 * Overrides only fetchTrackInfo, sending each item to fetchTrackInfoIntoDialog and always
 * answering true; everything else comes from the superclass.
 */
package com.ixlerel.dev500880.app1287455;

/**
 * A further audio screen: the full audio screen, showing an item's info through
 * fetchTrackInfoIntoDialog.
 */
public class AudioPlayerActivity extends Audioplayer_1618234965_a974cb1382 {

    @Override
    boolean fetchTrackInfo(AudioItem item) {
        fetchTrackInfoIntoDialog(item);
        return true;
    }
}
