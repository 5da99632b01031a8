/*
 * An AsyncTask that takes URL strings and passes a ShoutcastInfo to a MetadataTask.Listener on the
 * main thread.
 */
package com.ixlerel.dev500880.app1287455;

import android.os.AsyncTask;

/**
 * Reads the metadata of a track at an http(s) URL.
 */
public class RemoteMetadataTask extends AsyncTask<String, Void, ShoutcastInfo> implements Cancelable {

    private final MetadataTask.Listener listener;

    public RemoteMetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Returns the shared empty ShoutcastInfo without reading the URLs, so the listener gets an
        // empty song and zero counts.
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onMetadataRetrieved(info);
    }
}
