package com.ixlerel.dev500880.app1287455;

/**
 * A further audio screen: the full audio screen with the track-info members its callbacks use.
 */
public class Audioplayer_1618235000_3f4a49f210 extends Audioplayer_1618234965_a974cb1382 {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean infoDialogShown;

    /** This screen's callbacks get the item's info. */
    @Override
    boolean fetchTrackInfo(AudioItem item) {
        fetchTrackInfo(item, new Audioplayer_1618235000_3f4a49f210$16(this, item),
                new Audioplayer_1618235000_3f4a49f210$17(this, item), new Audioplayer_1618235000_3f4a49f210$18(this, item),
                new Audioplayer_1618235000_3f4a49f210$19(this));
        return true;
    }

    /** Stream info loaded for the item: shown in the info dialog, as the screen's own fetch does. */
    static void access$3300(Audioplayer_1618235000_3f4a49f210 a, AudioItem item, ShoutcastInfo info) {
        a.showTrackInfo(item, info);
    }

    /** Forgets the finished fetch, as its progress dialog closes. */
    static void access$5300(Audioplayer_1618235000_3f4a49f210 a) {
        a.metadataTaskRunner = null;
        a.pendingTrackItem = null;
    }

    /** Hands this screen's info fields to the ones the info dialog is prepared from. */
    static void access$5100(Audioplayer_1618235000_3f4a49f210 a) {
        a.mTrackInfoTitle = a.infoTitle;
        a.mTrackInfoArtist = a.infoArtist;
        a.mTrackInfoAlbum = a.infoAlbum;
        a.mTrackInfoYear = a.infoGenre;
        a.mTrackInfoShoutcast = a.infoComment;
        a.mTrackInfoDescription = a.infoDescription;
    }

    /** The info dialog opens at its top and is marked as showing, so it is prepared. */
    static void access$5500(Audioplayer_1618235000_3f4a49f210 a) {
        a.mTrackInfoScrollY = 0;
        a.mShowingTrackInfo = true;
    }
}
