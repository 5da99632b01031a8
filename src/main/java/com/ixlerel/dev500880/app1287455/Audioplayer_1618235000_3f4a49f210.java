package com.ixlerel.dev500880.app1287455;

/**
 * A further audio screen: the full audio screen with the track-info members its callbacks use.
 */
public class Audioplayer_1618235000_3f4a49f210 extends Audioplayer_1618234965_a974cb1382 {

    volatile String lastMetadataError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean infoDialogShown;

    static void access$3300(Audioplayer_1618235000_3f4a49f210 a, AudioItem item, ShoutcastInfo info) {
    }

    static void access$5300(Audioplayer_1618235000_3f4a49f210 a) {
    }

    static void access$5100(Audioplayer_1618235000_3f4a49f210 a) {
    }

    static void access$5500(Audioplayer_1618235000_3f4a49f210 a) {
    }
}
