/*
 * Streams one HTTP response to disk, checking the status and content type before any byte is
 * written. The callback is told the total length once, then given the running byte count after
 * each chunk and once at the end; a true answer aborts. The finally block always disconnects and
 * deletes the part file unless the rename succeeded.
 */
package com.mivorio.dev455392.app656479;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP. The data goes to "<file>.part", which is renamed to the
 * file when the download is complete and deleted when it is cancelled or fails, so the file
 * exists only once it is whole.
 */
public final class DownloadTask {
    public interface DownloadCallback {
        /**
         * Bytes between two onProgress calls.
         */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long downloadedBytes);
    }

    private DownloadTask() {
    }

    /**
     * Returns true when the file was downloaded, false when the callback stopped it.
     */
    public static boolean start(String fromUri, File file, String acceptHeader,
        Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // The part file sits beside the target, e.g. song.mp3 becomes song.mp3.part, so the later
        // rename stays in one directory.
        File partFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 200 and 206 pass, 304 or 404 throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped, so "text/html; charset=utf-8" is compared as text/html,
                // ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }

            // -1 when the server sends no length; it is passed on unchanged.
            long totalBytes = connection.getContentLengthLong();
            callback.setTotalBytes(totalBytes);

            byte[] buffer = new byte[8192];
            long downloaded = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    // Reports once at least a chunk has arrived since the last report; with a
                    // 65536-byte chunk and full 8192-byte reads that is every eighth read.
                    // getChunkSize is asked on every pass.
                    if (downloaded - reported >= callback.getChunkSize()) {
                        reported = downloaded;
                        if (callback.onProgress(downloaded)) {
                            // This return closes both streams through try-with-resources, then the
                            // finally deletes the part file.
                            return false;
                        }
                    }
                }
            }
            // A final report with the full count, even if it was just reported, gives the callback
            // a last chance to cancel before the file appears.
            if (callback.onProgress(downloaded)) {
                return false;
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to rename " + partFile + " to " + file);
            }
            // Set only after the rename, so every earlier exit, exceptions included, deletes the
            // part file.
            complete = true;
            return true;
        } finally {
            connection.disconnect();
            if (!complete) {
                partFile.delete();
            }
        }
    }
}
