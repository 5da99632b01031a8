/*
 * Blocking download routine that runs on the caller's thread. It checks status and content type
 * before reading, streams the body to the temp file while the listener watches and may cancel,
 * then renames the file into place.
 */
package com.ixlerel.dev500880.app1287455;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP(S). The body is written to dest's path plus ".tmp" and renamed
 * to dest only once it is complete, so a failed or cancelled download leaves no file at dest.
 */
public final class HttpDownloader {

    public interface DownloadListener {
        /**
         * Bytes between two onProgress calls.
         */
        int getChunkSize();

        /**
         * Called every getChunkSize() bytes and once at the end; returning true cancels.
         */
        boolean onProgress(long progressBytes);

        /**
         * The Content-Length, or 0 when the server sends none.
         */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * A GET of fromUri into dest, with acceptHeader as the Accept header when given. Throws
     * IOException when the connection fails, the answer is not 2xx, its MIME type is one of
     * mimeTypesToSkip, or the body ends before its Content-Length. A cancellation returns normally
     * and leaves dest as it was.
     */
    static void download(String fromUri, File dest, String acceptHeader, Collection<String> mimeTypesToSkip,
            DownloadListener listener) throws IOException {
        // openConnection does not connect yet; the Accept header must be set before
        // getResponseCode connects, because URLConnection rejects request properties after that.
        URLConnection connection = new URL(fromUri).openConnection();
        File temp = new File(dest.getPath() + ".tmp");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Connections that are not HTTP, such as a file URL, skip the status check.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && mimeTypesToSkip != null) {
                // Parameters after ';' are dropped and the type is lowercased, e.g. "Text/HTML;
                // charset=UTF-8" becomes "text/html", so mimeTypesToSkip must hold lowercase
                // types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (mimeTypesToSkip.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength gives -1 when the length is unknown; the listener is told 0, while
            // -1 is kept here so the short-body check below is skipped.
            long totalBytes = connection.getContentLength();
            listener.setTotalBytes(Math.max(totalBytes, 0));

            long bytes = 0;
            long reported = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // A report fires once at least a chunk has built up since the last one; with
                    // full 8192-byte reads and a chunk of 10000, reports land at 16384, 32768 and
                    // so on, and a chunk of 0 reports after every read.
                    if (bytes - reported >= listener.getChunkSize()) {
                        reported = bytes;
                        cancelled = listener.onProgress(bytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // This check runs before the final report, so a short body throws without a closing
            // onProgress call.
            if (!cancelled && totalBytes >= 0 && bytes < totalBytes) {
                throw new IOException("Download ended after " + bytes + " of " + totalBytes + " bytes: " + fromUri);
            }
            // The closing report covers the bytes after the last chunk; it can still cancel, and
            // then no rename takes place.
            if (!cancelled && reported < bytes) {
                cancelled = listener.onProgress(bytes);
            }
            if (!cancelled && !temp.renameTo(dest)) {
                throw new IOException("Unable to write " + dest);
            }
        } finally {
            // Runs on every path: after a rename the temp file is already gone, and after a cancel
            // or error it is removed here.
            temp.delete();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
