/*
 * Overrides only fetchTrackInfo: every item goes to the dialog path with no check, and the method
 * always returns true.
 */
package com.ixlerel.dev500880.app1287455;

/**
 * A further audio screen: the full audio screen, showing an item's info through
 * fetchTrackInfoIntoDialog.
 */
public class Audioplayer_1618237180_e3ff0741f0 extends Audioplayer_1618234965_a974cb1382 {

    @Override
    boolean fetchTrackInfo(AudioItem item) {
        fetchTrackInfoIntoDialog(item);
        return true;
    }
}
