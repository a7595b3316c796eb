/*
 * Derives a stats url from a stream url, fetches it in the background and parses the body into
 * ListenerStats, noting why it failed in errorCode. url and errorCode are written in
 * doInBackground and read in onPostExecute, which AsyncTask runs in order. A null result is the
 * only failure signal, so onPostExecute sends onError first and then always onTrackInfoLoaded.
 */
package com.mivorio.dev455392.app656479;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches a live stream's stats page from the stream's server (same host and port, path /stats)
 * and reports it as ListenerStats. The page is one line
 * {@code <html><body>current,online,peak,max,unique,bitrate,song title</body></html>}.
 * On failure the callback gets onError and then onTrackInfoLoaded(ListenerStats.empty()), so the
 * screen still shows the track.
 */
final class MetadataFetchTask extends CacheTrackInfoTask<String, ListenerStats> {
    /** The server answered the stats page with something that is not a stats line. */
    static final int ERROR_NOT_STATS = -1;
    /** The stats page could not be read: the server is down or the connection broke. */
    static final int ERROR_IO = -2;
    /** The server has no stats page: it answered with an HTTP error. */
    static final int ERROR_NO_STATS_PAGE = -3;

    interface TrackInfoCallback {
        void onTrackInfoLoaded(ListenerStats stats);

        /**
         * @param streamUrl the stream url whose stats page failed; the screens keep it for codes
         *                  -3 and -1, whose servers have no stats worth asking again
         */
        void onError(String streamUrl, int code);
    }

    private final TrackInfoCallback callback;
    private String url;
    private int errorCode;

    MetadataFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/stats").openConnection();
            // Ten-second limits on both connect and read keep a dead server from holding the task
            // open.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status but 200, even another 2xx, counts as no stats page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATS_PAGE;
                return null;
            }
            // A body that fails to parse is not an IO error: parse returns null and the code is
            // ERROR_NOT_STATS.
            ListenerStats stats = parse(read(connection.getInputStream()));
            if (stats == null) {
                errorCode = ERROR_NOT_STATS;
            }
            return stats;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            callback.onError(url, errorCode);
            stats = ListenerStats.empty();
        }
        callback.onTrackInfoLoaded(stats);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole body is held in memory and decoded as UTF-8.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** Null when the page is not a stats line. */
    private static ListenerStats parse(String page) {
        // Tags are searched in a lower-cased copy, so <BODY> matches too, while the fields are cut
        // from the original text to keep the title's case.
        String lower = page.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // end < start also rejects a closing tag that comes before the opening one.
        if (start < 0 || end < start) {
            return null;
        }
        // 6 is the length of "<body>". The limit of 7 keeps commas in the title:
        // "12,1,40,100,30,128,Me, Myself" gives the title "Me, Myself".
        String[] fields = page.substring(start + 6, end).trim().split(",", 7);
        // Fewer than six commas means this is not a stats line.
        if (fields.length < 7) {
            return null;
        }
        try {
            // Each number is trimmed, so spaces around it are allowed; the title keeps its inner
            // spacing after the outer trim.
            return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
