/*
 * Fetches a URL into a file on the calling thread. The response code and the MIME type are checked
 * before any byte is written. The body is then copied in chunks of the listener's buffer size
 * while the listener sees the running byte count and may stop the copy. A finally block
 * disconnects and deletes the file unless the copy ran to its end.
 */
package com.valtania.gendaphool.badshah;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP(S), reporting progress to a listener.
 */
final class UrlDownloader {

    interface ProgressListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);
    }

    private UrlDownloader() {}

    /**
     * Fails on an unsuccessful response or a MIME type in unacceptableMimeTypes. A download that
     * fails or is stopped by the listener leaves no file behind.
     */
    static void download(String uri, File to, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Set only after the whole body is copied; both a thrown exception and the listener's
        // early return leave it false, so the file is deleted.
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters and case, so "audio/WAV; charset=x" is matched as "audio/wav".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + uri);
                }
            }
            // getContentLength() gives -1 when the length is unknown, and the listener then gets
            // 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long progressBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    // Cumulative, so the listener sees the bytes so far, not the size of each
                    // chunk.
                    progressBytes += count;
                    if (listener.onProgress(progressBytes)) {
                        return;
                    }
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                to.delete();
            }
        }
    }
}
