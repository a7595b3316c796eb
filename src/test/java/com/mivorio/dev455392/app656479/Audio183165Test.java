/*
 * Drives the Audio183165 screen through a ScreenHost that owns the running screen, the bound
 * AudioService and AudioCacheService, and the service intents the app starts. Each test opens the
 * screen, acts through the host's clicks, menu picks and row taps, then checks the player, the
 * views, saved preferences or cache state. Playback is simulated by ShadowMediaPlayer and
 * ShadowMediaMetadataRetriever, keyed by data source. Some tests start local HttpServer instances
 * on free ports to stand in for stream servers. Static state in DataSource, the cache registration
 * and the host is reset after every test so nothing carries into the next one.
 */
package com.mivorio.dev455392.app656479;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio183165 screen opened from the launcher. Robolectric runs no service by itself: the test
 * plays the Android host, binding the screen to AudioService and AudioCacheService and running
 * the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio183165Test {
    private static final String P = "com.mivorio.dev455392.app656479.";
    private static final String MP = P + "Audio183165.PlaylistManager.action.";
    private static final String REMOTE = "http://127.0.0.1:8765/track1.wav";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private ScreenHost host;

    @Before
    public void setUp() {
        // Every data source reports a 5000 ms duration with no preparation delay, so the seek
        // bar's maximum is 5000 and times format from it, for example 3000 ms shows as "0:03".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        stopApp();
        // trackInfoForAnAsset installs a file descriptor transform and adds metadata; resetting
        // DataSource keeps both from leaking into later tests.
        DataSource.reset();
    }

    /** Closes the screen and ends the services, as when the app's process goes. */
    private void stopApp() {
        host.close();
        // The cache registration is static and outlives the host, so clearing it here makes a
        // restart begin the way a new process would.
        AudioCacheService.registerCache("Audio183165_cache.dat", null);
    }

    private void restart() {
        // Preferences and files written by the app stay in place across this restart, which is
        // what the shuffle and refresh tests rely on; only the host, screen and services are made
        // new.
        stopApp();
        host = new ScreenHost();
        open();
    }

    private void open() {
        host.open(Audio183165.class);
    }

    private String pref(String key) {
        return host.app.getSharedPreferences(P + "AudioActivity", 0).getString(key, null);
    }

    private static boolean shows(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listShowsTheTracksAndTheServerList() {
        open();
        // Six rows, from the two assets down to the list's two tracks; row 0 is "Low tone" and row
        // 5 is "Track two".
        assertEquals(6, host.list().getAdapter().getItemCount());
        assertEquals("Low tone", host.text(host.row(0), R.id.title));
        assertEquals("Track two", host.text(host.row(5), R.id.title));
    }

    @Test
    public void rowTapPlaysTheTrack() {
        open();
        host.play(2);
        assertTrue(host.audio.get().isPlaying());
        assertEquals("Remote track", host.audio.get().getCurrentItem().title);
        // Only the row that plays is marked: row 2 is, row 0 is not.
        assertTrue(host.marked(2));
        assertFalse(host.marked(0));
        assertEquals("Remote track", host.text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBeOpenedLeavesItsErrorShowing() {
        // The shadow player throws this IOException when the remote source is set, and the screen
        // shows it as the uri, a colon and the message, here REMOTE + ": HTTP 404".
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("HTTP 404"));
        open();
        host.play(2);
        assertTrue(host.audio.get().isStopped());
        assertEquals(REMOTE + ": HTTP 404", host.text(R.id.track_title));
    }

    @Test
    public void playPauseAndStopButtons() {
        open();
        // With nothing chosen yet, play starts row 0, "Low tone", and the play button is hidden
        // while the pause button stands in for it.
        host.click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertEquals("Low tone", host.text(R.id.track_title));
        assertEquals(View.GONE, host.screen.findViewById(R.id.play).getVisibility());
        host.click(R.id.pause);
        assertTrue(host.audio.get().isPaused());
        assertEquals(View.VISIBLE, host.screen.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        host.click(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        assertEquals("No track", host.text(R.id.track_title));
        host.play(2);
        // Stopping from the options menu has to work as the stop button does.
        host.menu(R.id.stop);
        assertTrue(host.audio.get().isStopped());
    }

    @Test
    public void nextAndPreviousButtons() {
        open();
        host.play(2);
        // From row 2, next moves to row 3, "Live stream"; two steps back land on row 1, "High
        // tone", and playback keeps going.
        host.click(R.id.next);
        assertEquals("Live stream", host.audio.get().getCurrentItem().title);
        host.click(R.id.prev);
        host.click(R.id.prev);
        assertEquals("High tone", host.audio.get().getCurrentItem().title);
        assertTrue(host.audio.get().isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open();
        host.play(2);
        SeekBar bar = (SeekBar) host.screen.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        // Calling the listener directly with fromUser true acts as a drag: the time label follows
        // at once, but the player's position only moves once the main looper has run.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        assertEquals("0:03", host.text(R.id.time_current));
        // Idling the looper lets the queued seek reach the player; afterwards position, label and
        // progress must all agree on 3000.
        shadowOf(getMainLooper()).idle();
        assertEquals(3000, host.audio.get().getPosition());
        assertEquals("0:03", host.text(R.id.time_current));
        assertEquals(3000, bar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuLastAcrossARestart() {
        open();
        // Each toggle is stored at once in the "AudioActivity" preferences: the shuffle indicator
        // gives "SHUFFLE", the menu's off item "SEQUENTIAL", and the repeat indicator "ONE_TRACK".
        host.click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        host.menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        host.menu(R.id.shuffle_mode_on);
        host.click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        host.menu(R.id.repeat_mode_all);

        restart();
        // A track is played after the restart so the player holds the playlist whose modes came
        // back from preferences.
        host.play(2);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsAndSavesTheListThatLoadsOnTheNextStart() {
        open();
        File saved = host.app.getFileStreamPath("Audio183165_playlist.json");
        // Opening must already have saved the list, so delete succeeds; the file's return then
        // proves the refresh wrote it.
        assertTrue(saved.delete());
        // Clearing the started intents leaves actions() holding only what the refresh starts:
        // exactly one EXPAND.
        host.started.clear();
        host.menu(R.id.refresh);
        assertEquals(List.of(MP + "EXPAND"), host.actions());
        assertTrue(saved.exists());
        assertEquals(PlaylistStatus.SAVED, Audio183165_PlaylistManager.readStatus(host.screen));

        restart();
        // On the next start the saved file is loaded instead of expanded again, and row 4 comes
        // from it as "Track one".
        assertEquals(MP + "LOAD", host.actions().get(0));
        assertFalse(host.actions().contains(MP + "EXPAND"));
        assertEquals("Track one", host.text(host.row(4), R.id.title));
    }

    @Test
    public void aRefreshThatEndsAfterTheScreenIsClosedReachesThePlayer() {
        open();
        // Clicking through the shadow only starts the refresh; its service work is held back until
        // host.run, which happens after the screen has gone.
        shadowOf(host.screen).clickMenuItem(R.id.refresh);
        // Back before the list comes: the manager itself hands it to the player.
        host.closeScreens();
        host.run();
        assertSame(Audio183165_PlaylistManager.getCurrentPlaylist(), host.audio.get().getPlaylist());
    }

    @Test
    public void shareWhatPlaysAndShareATrack() {
        open();
        host.play(2);
        host.menu(R.id.share);
        // Sharing what plays gives "Listening to", the title and the uri; sharing the asset row
        // from its menu gives only the title.
        assertEquals("Listening to Remote track " + REMOTE, host.shared());
        host.pick(0, 4);
        assertEquals("Listening to Low tone", host.shared());
    }

    @Test
    public void setATrackAsRingtoneNotificationAndAlarmSound() {
        open();
        // Without the storage permission the screen asks for it; the answer sets the ringtone.
        host.pick(0, 1);
        assertEquals(STORAGE, shadowOf(host.screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(STORAGE);
        host.screen.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.pick(1, 2);
        host.pick(0, 3);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackInfoForAnAsset() throws Exception {
        // Assets are opened by file descriptor, so every descriptor is mapped to the key "asset"
        // for the metadata added below to be found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        open();
        Dialog info = host.trackInfo(0);
        assertEquals("Low tone", host.text(info, R.id.title_text));
        assertEquals("Tone Band", host.text(info, R.id.artist_text));
        // No album tag was added, so the album line is hidden while the description comes from the
        // list.
        assertFalse(shows(info, R.id.album_text));
        assertEquals("A short low tone", host.text(info, R.id.description_text));
    }

    @Test
    public void anAssetsTrackInfoStillComingWhenTheScreenIsRecreatedShowsOnTheNewScreen() throws Exception {
        ActivityController<Audio183165> screen = host.open(Audio183165.class);
        // The info for row 0 is still loading when the screen is made again; the new screen must
        // show the dialog.
        Dialog dialog = host.trackInfoOnTheScreenMadeAgain(screen, 0);
        assertEquals("Low tone", host.text(dialog, R.id.title_text));
    }

    @Test
    public void trackInfoForARemoteFile() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        open();
        Dialog info = host.trackInfo(2);
        assertEquals("Remote track", host.text(info, R.id.title_text));
        assertEquals("2001", host.text(info, R.id.year_text));
        // Only a year tag exists for the remote file, so the artist line is hidden.
        assertFalse(shows(info, R.id.artist_text));
    }

    @Test
    public void trackInfoForALiveStream() throws Exception {
        open();
        Dialog info = host.trackInfo(3);
        assertTrue(host.text(info, R.id.title_text).startsWith("Live stream"));
        assertTrue(host.text(info, R.id.shoutcast_text).startsWith("Online"));
        assertTrue(host.text(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
    }

    @Test
    public void trackInfoForALiveStreamWhoseServerIsDown() throws Exception {
        open();
        // The item in the player's playlist is changed in place and the info dialog reads the uri
        // from there; the test expects no server to answer at this address, so the stats line must
        // be hidden.
        host.audio.get().getPlaylist().getItem(3).uri = "http://127.0.0.1:9/live";
        Dialog info = host.trackInfo(3);
        assertEquals("Live stream", host.text(info, R.id.title_text));
        assertFalse(shows(info, R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamWithNoStatsPageIsAskedOnce() throws Exception {
        // Port 0 takes a free port; every request is counted and answered 404 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger asked = new AtomicInteger();
        server.createContext("/", ex -> {
            asked.incrementAndGet();
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        try {
            open();
            host.audio.get().getPlaylist().getItem(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // Opening the info twice while the server counts only one request shows the missing
            // stats page is remembered for the stream.
            host.trackInfo(3).dismiss();
            assertEquals("Live stream", host.text(host.trackInfo(3), R.id.title_text));
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cacheAndDeleteATrackFromItsMenu() throws Exception {
        open();
        AudioCacheService service = host.cache.get();
        // Row 2's menu choice leads to the remote track being cached, and host.run carries the
        // download out; the cached file must match the stub file byte for byte in length.
        host.pick(2, 12);
        host.run();
        File file = new File(service.getFilePath(REMOTE));
        assertTrue(service.isCached(REMOTE));
        assertEquals(new File("stubs/server/media/track1.wav").length(), file.length());
        host.pick(2, 19);
        // The delete finishes later, so the test waits for the cache to drop the track before
        // checking that the file is gone.
        host.await(() -> !service.isCached(REMOTE));
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsADownloadOnItsWay() throws Exception {
        HttpServer endless = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Length 0 sends the body chunked with no end; zero-filled 64 KiB blocks go out until the
        // client closes, and the IOException that follows ends the handler.
        endless.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                while (true) {
                    out.write(new byte[65536]);
                }
            } catch (java.io.IOException closed) {
                // the download was cancelled
            }
        });
        endless.start();
        try {
            open();
            // The remote track's server sends it without end.
            String slow = "http://127.0.0.1:" + endless.getAddress().getPort() + "/track.wav";
            host.audio.get().getPlaylist().getItem(2).uri = slow;
            host.pick(2, 12);
            // As the host: the download runs on the downloader's worker thread, the cancel
            // reaches it on the main thread.
            Intent request = shadowOf(host.app).getNextStartedService();
            // The download intent is taken from the app and handed to a FileDownloader built here,
            // because onHandleIntent blocks for as long as the download runs.
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
            Thread worker = new Thread(() -> downloader.onHandleIntent(request));
            worker.start();
            host.await(() -> host.cache.get().getState(slow) == CacheItem.State.DOWNLOADING);

            host.pick(2, 13);
            // The cancel intent is delivered on the test's thread while the worker is still
            // reading; the worker must stop within ten seconds and the track end up CANCELLED.
            downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
            worker.join(10000);
            assertFalse(worker.isAlive());
            host.await(() -> host.cache.get().getState(slow) == CacheItem.State.CANCELLED);
        } finally {
            endless.stop(0);
        }
    }

    @Test
    public void anAutoPlayTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() {
        // The AutoPlayTrack extra names row 2, which starts playing as soon as the screen is set
        // up.
        Intent intent = new Intent(host.app, Audio183165.class).putExtra("AutoPlayTrack", 2);
        ActivityController<Audio183165> screen = host.show(Robolectric.buildActivity(Audio183165.class, intent).setup());
        assertTrue(host.audio.get().isPlaying());
        host.click(R.id.stop);
        // Turning the device: the screen is made again from the same intent.
        host.recreate(screen);
        host.run();
        // The recreated screen gets the same intent, yet the stopped player must stay stopped: the
        // extra is acted on only once.
        assertTrue(host.audio.get().isStopped());
    }
}
