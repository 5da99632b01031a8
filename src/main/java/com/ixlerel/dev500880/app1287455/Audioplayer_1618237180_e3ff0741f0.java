package com.ixlerel.dev500880.app1287455;

/**
 * A further audio screen: the full audio screen with the track-info members its callbacks use.
 */
public class Audioplayer_1618237180_e3ff0741f0 extends Audioplayer_1618234965_a974cb1382 {

    volatile String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackLocation;
    boolean showTrackInfo;

    static void access$3300(Audioplayer_1618237180_e3ff0741f0 a, AudioItem item, ShoutcastInfo info) {
    }

    static void access$5300(Audioplayer_1618237180_e3ff0741f0 a) {
    }

    static void access$5100(Audioplayer_1618237180_e3ff0741f0 a) {
    }

    static void access$5500(Audioplayer_1618237180_e3ff0741f0 a) {
    }
}
