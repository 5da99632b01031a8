/*
 * On a worker thread, closes the bundled track's descriptor without reading it, then hands an
 * empty ShoutcastInfo to the listener on the main thread.
 */
package com.ixlerel.dev500880.app1287455;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the metadata of a bundled track.
 */
public class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, ShoutcastInfo> implements Cancelable {

    private final MetadataTask.Listener listener;

    public AssetMetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) {
        // A bundled file has no stream status; its title and description come from the playlist.
        try {
            // Only the first descriptor is closed; a close failure is ignored because the result
            // does not depend on it.
            files[0].close();
        } catch (IOException e) {
            // nothing was read from it
        }
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onMetadataRetrieved(info);
    }
}
