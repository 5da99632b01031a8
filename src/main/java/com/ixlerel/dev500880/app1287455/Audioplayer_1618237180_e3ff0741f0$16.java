package com.ixlerel.dev500880.app1287455;

/**
 * Download callback bound to the item that started the download.
 */
final class Audioplayer_1618237180_e3ff0741f0$16 implements MetadataTask.DownloadListener {
    final Audioplayer_1618237180_e3ff0741f0 outer;
    final AudioItem item;

    Audioplayer_1618237180_e3ff0741f0$16(Audioplayer_1618237180_e3ff0741f0 audioplayer_1618237180_e3ff0741f0, AudioItem audioItem) {
        this.outer = audioplayer_1618237180_e3ff0741f0;
        this.item = audioItem;
    }

    @Override
    public final void onComplete(ShoutcastInfo loadedPlaylistData) {
        // Passes the item on with the loaded data.
        Audioplayer_1618237180_e3ff0741f0.access$3300(this.outer, this.item, loadedPlaylistData);
    }

    @Override
    public final void onError(String str, int errorCode) {
        // Only codes -3 and -1 keep the message. Other errors are dropped without effect.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.mLastBadHtml = str;
        }
    }
}
