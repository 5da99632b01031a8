package com.ixlerel.dev500880.app1287455;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP(S).
 */
public final class HttpDownloader {

    public interface DownloadListener {
        int getChunkSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    static void download(String fromUri, File dest, String acceptHeader, Collection<String> mimeTypesToSkip,
            DownloadListener listener) throws IOException {
        throw new IOException("not implemented");
    }
}
