package com.ixlerel.dev500880.app1287455;

import android.widget.Toast;

/**
 * A further audio screen: the full audio screen with track-info callbacks of its own.
 */
public class Audioplayer_1618235000_3f4a49f210 extends Audioplayer_1618234965_a974cb1382 {

    /**
     * This screen's callbacks get the item's info. Title and description always come from the
     * item; without track info, or for a stream whose page failed, the other fields are emptied,
     * so values from an earlier item never show.
     */
    @Override
    boolean fetchTrackInfo(final AudioItem item) {
        fetchTrackInfo(item, new MetadataTask.DownloadListener() {
            @Override
            public void onComplete(ShoutcastInfo info) {
                showTrackInfo(item, info);
            }

            @Override
            public void onError(String url, int errorCode) {
                // Only a bad or missing status page is kept; any other code is ignored.
                if (errorCode == MetadataTask.ERROR_BAD_PAGE || errorCode == MetadataTask.ERROR_NO_PAGE) {
                    mLastBadHtml = url;
                }
            }
        }, new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                // The progress dialog is removed before the info dialog is shown.
                removeDialog(DIALOG_FETCHING_TRACK_INFO);
                metadataTaskRunner = null;
                pendingTrackItem = null;
                mTrackInfoTitle = item.title;
                if (info != null) {
                    mTrackInfoArtist = info.artist;
                    mTrackInfoAlbum = info.album;
                    mTrackInfoYear = info.genre;
                } else {
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                }
                mTrackInfoShoutcast = "";
                mTrackInfoDescription = item.description;
                mTrackInfoScrollY = 0;
                mShowingTrackInfo = true;
                showDialog(DIALOG_INFO);
            }
        }, new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_FETCHING_TRACK_INFO);
                metadataTaskRunner = null;
                pendingTrackItem = null;
                mTrackInfoScrollY = 0;
                mShowingTrackInfo = true;
                mTrackInfoTitle = item.title;
                mTrackInfoArtist = "";
                mTrackInfoAlbum = "";
                mTrackInfoYear = "";
                mTrackInfoShoutcast = "";
                mTrackInfoDescription = item.description;
                showDialog(DIALOG_INFO);
            }
        }, new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_FETCHING_TRACK_INFO);
                Toast.makeText(Audioplayer_1618235000_3f4a49f210.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        });
        return true;
    }
}
