/*
 * Reads tags on the AsyncTask background thread with a MediaMetadataRetriever and delivers the
 * result to a TrackInfoListener on the main thread. The task takes over a passed
 * AssetFileDescriptor and closes it when done, so a caller must not reuse it afterwards.
 */
package com.ixlerel.dev500880.app1287455;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a bundled track (its AssetFileDescriptor) or of a track at an http(s) URL and
 * hands them to the listener, or null when none could be read.
 */
public class TrackInfoTask extends AsyncTask<Object, Void, TrackInfo> implements Cancelable {

    private final TrackInfoListener listener;

    public TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is used: an AssetFileDescriptor is read from its offset and
            // length within the package file, and anything else is cast to a URL string.
            if (sources[0] instanceof AssetFileDescriptor) {
                AssetFileDescriptor file = (AssetFileDescriptor) sources[0];
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } else {
                // The empty header map adds no extra HTTP headers to the request.
                retriever.setDataSource((String) sources[0], new HashMap<String, String>());
            }
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file that carries only a date tag gets year from METADATA_KEY_DATE.
            if (info.year == null) {
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            }
            // A result with all four tags null becomes null, so the listener sees a single value
            // for nothing read.
            return info.artist != null || info.album != null || info.genre != null || info.year != null ? info : null;
        } catch (RuntimeException e) {
            // the file cannot be read
            return null;
        } finally {
            // Runs on every path, returned or failed, so the descriptor is closed and the
            // retriever's resources are released.
            try {
                if (sources[0] instanceof AssetFileDescriptor) {
                    ((AssetFileDescriptor) sources[0]).close();
                }
                retriever.release();
            } catch (IOException e) {
                // nothing is left open
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread and is called for null results too.
        listener.onTrackInfo(info);
    }
}
