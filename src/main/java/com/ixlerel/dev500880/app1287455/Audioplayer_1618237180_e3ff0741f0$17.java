package com.ixlerel.dev500880.app1287455;

final class Audioplayer_1618237180_e3ff0741f0$17 implements TrackInfoListener {
    final Audioplayer_1618237180_e3ff0741f0 outer;
    final AudioItem item;

    Audioplayer_1618237180_e3ff0741f0$17(Audioplayer_1618237180_e3ff0741f0 audioplayer_1618237180_e3ff0741f0, AudioItem audioItem) {
        this.outer = audioplayer_1618237180_e3ff0741f0;
        this.item = audioItem;
    }

    /**
     * Title and description always come from the item, and the comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Audioplayer_1618237180_e3ff0741f0.access$5300(this.outer);
        this.outer.trackTitle = this.item.title;
        // Without track info, the artist, album and year are cleared to empty strings, so values
        // from the previous track are not shown.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackYear = "";
            this.outer.trackAlbum = "";
            this.outer.trackArtist = "";
        }
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.description;
        Audioplayer_1618237180_e3ff0741f0.access$5100(this.outer);
        this.outer.showTrackInfo = true;
        Audioplayer_1618237180_e3ff0741f0.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
