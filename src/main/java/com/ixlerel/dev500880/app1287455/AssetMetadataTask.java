package com.ixlerel.dev500880.app1287455;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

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
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onMetadataRetrieved(info);
    }
}
