/*
 * AsyncTask that turns a stream URL into listener counts, bitrate and current song. The worker
 * thread derives and reads the status page and parse splits its body; onPostExecute then hands the
 * result to the listeners on the main thread. A failure yields ShoutcastInfo.empty() rather than
 * null.
 */
package com.ixlerel.dev500880.app1287455;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page (/7.html on the stream's server) and reports it
 * as ShoutcastInfo. The page's body reads
 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class MetadataTask extends AsyncTask<String, Void, ShoutcastInfo> implements Cancelable {

    public interface Listener {
        void onMetadataRetrieved(ShoutcastInfo info);
    }

    public interface DownloadListener {
        void onComplete(ShoutcastInfo info);

        /** message is the stream URL whose page failed. */
        void onError(String message, int errorCode);
    }

    /** The status page could not be read. */
    static final int ERROR_NO_PAGE = -1;
    /** The page read is not a status page. */
    static final int ERROR_BAD_PAGE = -3;

    private static final int TIMEOUT_MS = 10000;

    private final Listener listener;
    private final DownloadListener downloadListener;

    public MetadataTask(Listener listener) {
        this(listener, null);
    }

    public MetadataTask(Listener listener, DownloadListener downloadListener) {
        this.listener = listener;
        this.downloadListener = downloadListener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Only the first URL is used, and it is read outside the try, so an execute call with no
        // URL throws.
        String url = urls[0];
        String page;
        try {
            // Keeps scheme, host and port, sets the path to /7.html and drops query and fragment;
            // e.g. a stream at port 8000 with path /live and a query becomes port 8000, path
            // /7.html. A malformed URL lands in the catch.
            page = fetch(Uri.parse(url).buildUpon().path("/7.html").clearQuery().fragment(null).build().toString());
        } catch (IOException | RuntimeException e) {
            return failed(url, ERROR_NO_PAGE);
        }
        ShoutcastInfo info = parse(page);
        return info != null ? info : failed(url, ERROR_BAD_PAGE);
    }

    /**
     * Called from doInBackground, so onError runs on the worker thread, unlike onComplete.
     */
    private ShoutcastInfo failed(String url, int errorCode) {
        if (downloadListener != null) {
            downloadListener.onError(url, errorCode);
        }
        return ShoutcastInfo.empty();
    }

    private static String fetch(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Servers answer a player's request with the stream itself, a browser's with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // The size test comes after each read, so the cap is loose: a read that starts at
                // 8192 kept bytes is discarded, while one that starts at 8191 can add up to 1024,
                // for 9215 bytes at most.
                while ((n = in.read(buffer)) != -1 && out.size() < 8192) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The status in the page's body, or null when the body holds none. */
    static ShoutcastInfo parse(String page) {
        // (?is) makes the match ignore case and span lines; everything up to and including the
        // opening body tag, and everything from the closing tag on, is cut. A page with no body
        // tag is used whole.
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        // The limit of 7 keeps commas in the song title, e.g. "12,1,40,100,9,128,A, B" gives the
        // title "A, B".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.currentSong = Html.fromHtml(fields[6]).toString().trim();
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // listener also gets the empty value of a failure; only onComplete is held back, and the
        // identity check against ShoutcastInfo.empty() is what tells the two cases apart.
        if (downloadListener != null && info != ShoutcastInfo.empty()) {
            downloadListener.onComplete(info);
        }
        if (listener != null) {
            listener.onMetadataRetrieved(info);
        }
    }
}
