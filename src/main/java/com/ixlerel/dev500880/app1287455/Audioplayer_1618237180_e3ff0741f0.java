package com.ixlerel.dev500880.app1287455;

/**
 * A further audio screen: the full audio screen with the track-info members its callbacks use.
 */
public class Audioplayer_1618237180_e3ff0741f0 extends Audioplayer_1618234965_a974cb1382 {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackLocation;
    boolean showTrackInfo;

    /** This screen's callbacks get the item's info. */
    @Override
    boolean fetchTrackInfo(AudioItem item) {
        fetchTrackInfo(item, new Audioplayer_1618237180_e3ff0741f0$16(this, item),
                new Audioplayer_1618237180_e3ff0741f0$17(this, item), new Audioplayer_1618237180_e3ff0741f0$18(this, item),
                new Audioplayer_1618237180_e3ff0741f0$19(this));
        return true;
    }

    /** Stream info loaded for the item: shown in the info dialog, as the screen's own fetch does. */
    static void access$3300(Audioplayer_1618237180_e3ff0741f0 a, AudioItem item, ShoutcastInfo info) {
        a.showTrackInfo(item, info);
    }

    /** Forgets the finished fetch, as its progress dialog closes. */
    static void access$5300(Audioplayer_1618237180_e3ff0741f0 a) {
        a.metadataTaskRunner = null;
        a.pendingTrackItem = null;
    }

    /** Hands this screen's info fields to the ones the info dialog is prepared from. */
    static void access$5100(Audioplayer_1618237180_e3ff0741f0 a) {
        a.mTrackInfoTitle = a.trackTitle;
        a.mTrackInfoArtist = a.trackArtist;
        a.mTrackInfoAlbum = a.trackAlbum;
        a.mTrackInfoYear = a.trackYear;
        a.mTrackInfoShoutcast = a.trackComment;
        a.mTrackInfoDescription = a.trackLocation;
    }

    /** The info dialog opens at its top and is marked as showing, so it is prepared. */
    static void access$5500(Audioplayer_1618237180_e3ff0741f0 a) {
        a.mTrackInfoScrollY = 0;
        a.mShowingTrackInfo = true;
    }
}
