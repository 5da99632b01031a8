package com.ixlerel.dev500880.app1287455;

/**
 * Fallback that fills in only the item's title and description and clears every other field.
 */
final class Audioplayer_1618237180_e3ff0741f0$18 implements Runnable {
    final Audioplayer_1618237180_e3ff0741f0 outer;
    final AudioItem item;

    Audioplayer_1618237180_e3ff0741f0$18(Audioplayer_1618237180_e3ff0741f0 audioplayer_1618237180_e3ff0741f0, AudioItem audioItem) {
        this.outer = audioplayer_1618237180_e3ff0741f0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1618237180_e3ff0741f0.access$5300(this.outer);
        // Unlike the TrackInfoListener path, access$5500 runs here before the fields are set and
        // before showTrackInfo is true.
        Audioplayer_1618237180_e3ff0741f0.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackYear = "";
        this.outer.trackAlbum = "";
        this.outer.trackArtist = "";
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.description;
        Audioplayer_1618237180_e3ff0741f0.access$5100(this.outer);
        this.outer.showTrackInfo = true;
        this.outer.showDialog(2);
    }
}
