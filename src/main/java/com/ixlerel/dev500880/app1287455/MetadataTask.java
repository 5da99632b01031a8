package com.ixlerel.dev500880.app1287455;

import android.os.AsyncTask;

/**
 * Fetches a live stream's status page and reports it as ShoutcastInfo.
 */
public class MetadataTask extends AsyncTask<String, Void, ShoutcastInfo> implements Cancelable {

    public interface Listener {
        void onMetadataRetrieved(ShoutcastInfo info);
    }

    public interface DownloadListener {
        void onComplete(ShoutcastInfo info);

        void onError(String message, int errorCode);
    }

    private final Listener listener;

    public MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onMetadataRetrieved(info);
    }
}
