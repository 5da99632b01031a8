package com.ixlerel.dev500880.app1287455;

/**
 * A further audio screen: the full audio screen with the track-info members its callbacks use.
 */
public class AudioPlayerActivity extends Audioplayer_1618234965_a974cb1382 {

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /** This screen's callbacks get the item's info. */
    @Override
    boolean fetchTrackInfo(AudioItem item) {
        fetchTrackInfo(item, new AudioPlayerActivity$16(this, item),
                new AudioPlayerActivity$17(this, item), new AudioPlayerActivity$18(this, item),
                new AudioPlayerActivity$19(this));
        return true;
    }

    /** Stream info loaded for the item: shown in the info dialog, as the screen's own fetch does. */
    static void access$3300(AudioPlayerActivity a, AudioItem item, ShoutcastInfo info) {
        a.showTrackInfo(item, info);
    }

    /** Forgets the finished fetch, as its progress dialog closes. */
    static void access$5300(AudioPlayerActivity a) {
        a.metadataTaskRunner = null;
        a.pendingTrackItem = null;
    }

    /** Hands this screen's info fields to the ones the info dialog is prepared from. */
    static void access$5100(AudioPlayerActivity a) {
        a.mTrackInfoTitle = a.trackInfoTitle;
        a.mTrackInfoArtist = a.trackInfoArtist;
        a.mTrackInfoAlbum = a.trackInfoAlbum;
        a.mTrackInfoYear = a.trackInfoYear;
        a.mTrackInfoShoutcast = a.trackInfoShoutcast;
        a.mTrackInfoDescription = a.trackInfoDescription;
    }

    /** The info dialog opens at its top and is marked as showing, so it is prepared. */
    static void access$5500(AudioPlayerActivity a) {
        a.mTrackInfoScrollY = 0;
        a.mShowingTrackInfo = true;
    }
}
