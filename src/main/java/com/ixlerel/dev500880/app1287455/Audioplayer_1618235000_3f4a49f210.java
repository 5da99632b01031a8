/*
 * Two overrides of the full audio screen: fetchTrackInfo hands every item to the dialog and
 * returns true with no check, and yearRowOf returns info.genre as is, null included.
 */
package com.ixlerel.dev500880.app1287455;

/**
 * A further audio screen: the full audio screen, showing an item's info through
 * fetchTrackInfoIntoDialog.
 */
public class Audioplayer_1618235000_3f4a49f210 extends Audioplayer_1618234965_a974cb1382 {

    @Override
    boolean fetchTrackInfo(AudioItem item) {
        fetchTrackInfoIntoDialog(item);
        return true;
    }

    /** This screen shows the genre in the info dialog's year row. */
    @Override
    String yearRowOf(TrackInfo info) {
        return info.genre;
    }
}
