/*
 * Drives MetadataFetchTask and AssetInfoTask and records each callback result in one list, in the
 * order the results arrive, which each test then casts and checks. The stats test keeps two /live
 * connections open while its task runs. The failure test uses a port where nothing listens. The
 * asset test registers tags on Robolectric's metadata shadow before its task reads them.
 */
package com.mivorio.dev455392.app656479;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final List<Object> results = new ArrayList<>();

    private final MetadataFetchTask.TrackInfoCallback statsCallback = new MetadataFetchTask.TrackInfoCallback() {
        @Override
        public void onTrackInfoLoaded(ListenerStats stats) {
            results.add(stats);
        }

        @Override
        public void onError(String html, int code) {
            // Joined with a space so that a test compares a single string, as the server-down test
            // does.
            results.add(html + " " + code);
        }
    };

    /** Runs the main looper until the task's callback has run (AsyncTask posts its result there). */
    private void awaitResults(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The sleep lets the task's worker thread make progress. The loop ends once count results
        // are in or after 10 s, and a wrong count then fails with the list as the message.
        while (results.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(results.toString(), count, results.size());
    }

    @Test
    public void liveStatsCountTheListenersConnected() throws Exception {
        TestMediaServer.start();
        String live = "http://127.0.0.1:" + TestMediaServer.PORT + "/live";
        InputStream first = new URL(live).openStream();
        InputStream second = new URL(live).openStream();
        try {
            // Each read waits for streamed bytes, and the server counts a listener before it sends
            // headers, so both connections are counted before the task runs.
            first.read();
            second.read();
            new MetadataFetchTask(statsCallback).execute(live);
            awaitResults(1);
        } finally {
            first.close();
            second.close();
        }
        ListenerStats stats = (ListenerStats) results.get(0);
        assertEquals(2, stats.currentListeners);
        assertEquals(1, stats.online);
        // The 64 kbit/s comes from track1.wav's header: for example, a byte rate of 8000 gives
        // 8000 * 8 / 1000 = 64.
        assertEquals(64, stats.bitrate);
        assertEquals("track1", stats.getSongTitle());
    }

    @Test
    public void serverDownEndsInErrorThenEmptyStats() throws Exception {
        String live = "http://127.0.0.1:9/live";
        new MetadataFetchTask(statsCallback).execute(live);
        awaitResults(2);
        assertEquals(live + " " + MetadataFetchTask.ERROR_IO, results.get(0));
        // assertSame requires empty() to return one shared instance, not an equal copy.
        assertSame(ListenerStats.empty(), results.get(1));
    }

    @Test
    public void assetInfoTaskReadsTheAssetsTags() throws Exception {
        File track = new File("stubs/server/media/track1.wav");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(track, ParcelFileDescriptor.MODE_READ_ONLY), 0, track.length());
        // The shadow looks up tags by a DataSource key, built here from the asset's descriptor,
        // offset 0 and file length.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, track.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        new AssetInfoTask(tags -> results.add(tags)).execute(asset);
        awaitResults(1);
        TrackTags tags = (TrackTags) results.get(0);
        assertEquals("Tone Band", tags.artist);
        assertEquals(null, tags.album);
        assertEquals("2001", tags.year);
    }
}
