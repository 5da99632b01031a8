package com.ixlerel.dev500880.app1287455;

/**
 * A further audio screen: the full audio screen with the track-info members its callbacks use.
 */
public class AudioPlayerActivity extends Audioplayer_1618234965_a974cb1382 {

    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    static void access$3300(AudioPlayerActivity a, AudioItem item, ShoutcastInfo info) {
    }

    static void access$5300(AudioPlayerActivity a) {
    }

    static void access$5100(AudioPlayerActivity a) {
    }

    static void access$5500(AudioPlayerActivity a) {
    }
}
