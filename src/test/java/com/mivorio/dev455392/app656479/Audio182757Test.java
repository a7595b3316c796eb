/*
 * Robolectric tests that drive the Audio182757 screen through a ScreenHost. Each test opens the
 * screen, acts on it with clicks, menu items or row choices, and then checks the AudioService and
 * AudioCacheService the host holds, the intents that were started and the text on screen. setUp
 * gives every shadow media player a fixed duration before the host is made. tearDown closes the
 * host, so no screen, service or broadcast state carries into the next test and the tests can run
 * in any order.
 */
package com.mivorio.dev455392.app656479;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio182757 opened from the launcher. Robolectric neither runs the services the screen starts
 * nor connects the ones it binds: the test plays the Android host for both.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio182757Test {
    /**
     * The app's package prefix: every intent action and extra name checked here is this prefix
     * followed by a short name.
     */
    static final String P = "com.mivorio.dev455392.app656479.";
    static final String TRACK1 = "http://127.0.0.1:8765/track1.wav";

    /**
     * Made fresh before each test and closed after it.
     */
    private ScreenHost host;

    @Before
    public void setUp() {
        // Every data source the shadow player opens reports a 5000 ms duration and a preparation
        // delay of 0. The seek bar test reads that duration back as its maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The provider is set before the host exists, so any player made on the host's behalf
        // already sees it.
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the services' statics outlive the test: leave nothing behind.
        host.close();
    }

    /** Opens the screen from the launcher and lets the manager bring its list. */
    private ActivityController<Audio182757> open() {
        return host.open(Audio182757.class);
    }

    @Test
    public void listShowsTheExpandedTracks() throws Exception {
        open();
        // Not saved yet: the load finds nothing and the manager expands the arrays and the server's list.
        assertTrue(host.actions().contains(P + "Audio182757.PlaylistManager.action.LOAD"));
        assertTrue(host.actions().contains(P + "Audio182757.PlaylistManager.action.EXPAND"));
        // Six rows in all, and rows 0, 3 and 5 are checked by title as samples of the expanded
        // list.
        assertEquals(6, host.list().getAdapter().getItemCount());
        assertEquals("Tone A", host.text(host.row(0), R.id.title));
        assertEquals("Live stream", host.text(host.row(3), R.id.title));
        assertEquals("Track two", host.text(host.row(5), R.id.title));
    }

    @Test
    public void refreshExpandsThroughTheManagerAndTheSavedListLoadsOnTheNextStart() throws Exception {
        open();
        // Clearing the recorded starts means only the refresh can satisfy the EXPAND check below,
        // not the first open.
        host.started.clear();
        host.menu(R.id.refresh);
        assertTrue(host.actions().contains(P + "Audio182757.PlaylistManager.action.EXPAND"));
        // The expansion writes the playlist file into the app's files directory and records SAVED,
        // and that status is what lets the next open load instead of expand.
        assertTrue(new File(host.app.getFilesDir(), "Audio182757_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio182757_PlaylistManager.readStatus(host.app));

        // The screen is closed and reopened with the recorded starts cleared again, so the checks
        // below see only the second open: LOAD is sent and EXPAND is not.
        host.closeScreens();
        host.started.clear();
        open();
        assertTrue(host.actions().contains(P + "Audio182757.PlaylistManager.action.LOAD"));
        assertFalse(host.actions().contains(P + "Audio182757.PlaylistManager.action.EXPAND"));
        assertEquals(6, host.list().getAdapter().getItemCount());
        assertEquals("Track one", host.text(host.row(4), R.id.title));
    }

    @Test
    public void aRefreshThatEndsAfterTheScreenIsClosedReachesThePlayer() throws Exception {
        open();
        // The item is clicked directly and the result is checked only after host.run, once the
        // screen is already closed.
        shadowOf(host.screen).clickMenuItem(R.id.refresh);
        // Back before the list comes: the manager itself hands it to the player.
        host.closeScreens();
        host.run();
        // assertSame checks identity: the player must hold the manager's current Playlist object
        // itself, not an equal one.
        assertSame(Audio182757_PlaylistManager.getCurrentPlaylist(), host.audio.get().getPlaylist());
    }

    @Test
    public void rowTapPlaysIt() throws Exception {
        open();
        // Row 2 holds Track one, and playing it marks that row alone, shows its title and swaps
        // the play button for pause.
        host.play(2);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getPlaybackState());
        assertTrue(host.marked(2));
        assertFalse(host.marked(0));
        assertEquals("Track one", host.audio.get().getCurrentItem().title);
        assertEquals("Track one", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, host.screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, host.screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTrackThatCannotBeOpenedLeavesItsErrorShowing() throws Exception {
        // Registered before open, so the shadow player throws as soon as TRACK1 is set as its data
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK1), new IOException("HTTP 404"));
        open();
        host.play(2);
        assertTrue(host.audio.get().isStopped());
        // The error text is the uri, a colon and the exception's message, and it stays in the
        // title view after the player stops.
        assertEquals(TRACK1 + ": HTTP 404", host.text(R.id.track_title));
    }

    @Test
    public void playPauseNextPreviousSeekAndStop() throws Exception {
        open();
        // Play with no track chosen starts the first row, Tone A.
        host.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getPlaybackState());
        assertEquals("Tone A", host.audio.get().getCurrentItem().title);
        host.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.get().getPlaybackState());
        assertEquals(View.VISIBLE, host.screen.findViewById(R.id.play).getVisibility());
        host.click(R.id.next);
        assertEquals("Tone B", host.audio.get().getCurrentItem().title);
        // After pause, next and then prev, the player is back on Tone A and Playing.
        host.click(R.id.prev);
        assertEquals("Tone A", host.audio.get().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getPlaybackState());

        SeekBar seekBar = (SeekBar) host.screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // Simulates a user drag to 2500 ms. The label shows 0:02 at once, since 2500 ms holds 2
        // whole seconds, but the player's position is checked only after the looper runs.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        assertEquals("0:02", host.text(R.id.time_current));
        // Idling the main looper lets the seek finish, after which the player position, the label
        // and the bar all agree at 2500.
        shadowOf(getMainLooper()).idle();
        assertEquals(2500, host.audio.get().getPosition());
        assertEquals("0:02", host.text(R.id.time_current));
        assertEquals(2500, seekBar.getProgress());

        // Stop from the menu also resets the time label to 0:00.
        host.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.get().getPlaybackState());
        assertEquals("0:00", host.text(R.id.time_current));
        // The stop button after a fresh play also clears the title to No track.
        host.click(R.id.play);
        host.click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.get().getPlaybackState());
        assertEquals("No track", host.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() throws Exception {
        open();
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each click on the repeat indicator moves to the next mode, as the toasts show: first the
        // current song, then all songs.
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        // The menu then sets repeat to one track and turns shuffle off and back on, so the last
        // choices are ONE_TRACK and SHUFFLE.
        host.menu(R.id.repeat_mode_single);
        host.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.get().getShuffleMode());
        host.menu(R.id.shuffle_mode_on);

        host.closeScreens();
        // With the player's playlist cleared, the next open has to supply one again, and the modes
        // checked afterwards must be the ones last chosen.
        host.audio.get().setPlaylist(null);
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
    }

    @Test
    public void shareWhatPlaysAndShareATrack() throws Exception {
        open();
        // Choice 4 of row 5's menu shares that track, and the text is Listening to, the title and
        // the uri.
        host.trackMenu(5, 4);
        assertEquals("Listening to Track two http://127.0.0.1:8765/track2.wav", host.shared());

        host.play(2);
        // The share menu item starts its intent from the screen, so it is read from the screen's
        // started activities rather than through host.shared.
        host.menu(R.id.share);
        Intent share = shadowOf(host.screen).getNextStartedActivity();
        assertEquals("Listening to Track one http://127.0.0.1:8765/track1.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackBecomesTheRingtoneTheNotificationAndTheAlarmSound() throws Exception {
        // Granted up front so that the three sound choices below proceed without a permission
        // request.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Choices 1, 2 and 3 of row 1's menu set the ringtone, the notification sound and the
        // alarm sound, in the order of types, and each default is checked to be null before its
        // own choice.
        for (int i = 0; i < 3; i++) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
            host.trackMenu(1, i + 1);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
        }
        // The sound is the track's own file, the second tone of the assets.
        try (InputStream in = host.app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM))) {
            // The alarm uri must open to exactly the tone file's 3044 bytes.
            assertEquals(3044, in.readAllBytes().length);
        }
    }

    @Test
    public void anAssetsTrackInfoStillComingWhenTheScreenIsRecreatedShowsOnTheNewScreen() throws Exception {
        ActivityController<Audio182757> screen = host.open(Audio182757.class);
        // The host asks for row 0's info and makes the screen again before the info arrives, and
        // the dialog it returns belongs to the new screen.
        Dialog dialog = host.trackInfoOnTheScreenMadeAgain(screen, 0);
        assertEquals("Tone A", host.text(dialog, R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteFile() throws Exception {
        open();
        Dialog dialog = host.trackInfo(3);
        // For the live stream, the title and track1 are joined by a blank line, and the stats line
        // begins with Online.
        assertEquals("Live stream\n\ntrack1", host.text(dialog, R.id.title_text));
        assertTrue(host.text(dialog, R.id.shoutcast_text).startsWith("Online"));
        dialog.dismiss();

        dialog = host.trackInfo(0);
        assertEquals("Tone A", host.text(dialog, R.id.title_text));
        assertEquals("A 440 Hz tone", host.text(dialog, R.id.description_text));
        // An asset track has no live stats, so that view is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        dialog = host.trackInfo(2);
        assertEquals("Track one", host.text(dialog, R.id.title_text));
        assertEquals("A file on the media server", host.text(dialog, R.id.description_text));
    }

    @Test
    public void liveTrackInfoWithItsServerDownShowsTheTrackWithoutStats() throws Exception {
        open();
        ((PlaylistAdapter) host.list().getAdapter()).getItem(3).uri = "http://127.0.0.1:9/live";
        Dialog dialog = host.trackInfo(3);
        assertEquals("Live stream", host.text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cacheCancelAndDeleteATrackFromItsMenu() throws Exception {
        open();
        AudioCacheService cache = host.cache.get();
        String one = "http://127.0.0.1:8765/track1.wav";
        // In the row menu, choice 12 caches the track, 19 deletes it and 13 cancels its download.
        host.trackMenu(2, 12);
        assertTrue(cache.isCached(one));
        assertTrue(new File(cache.getFilePath(one)).exists());

        host.trackMenu(2, 19);
        // The delete is not finished when the menu call returns, so the test waits for it before
        // checking the file.
        host.await(() -> !cache.isCached(one));
        assertFalse(cache.isCached(one));
        assertFalse(new File(cache.getFilePath(one)).exists());

        // A download still queued is cancelled at the downloader.
        String two = "http://127.0.0.1:8765/track2.wav";
        // Choosing with pick leaves track two's download QUEUED, so the cancel below arrives
        // before the download starts.
        host.pick(5, 12);
        assertEquals(CacheItem.State.QUEUED, cache.getState(two));
        host.pick(5, 13);
        // The first started service carries the download of track two, and the next one is the
        // cancel for the same uri.
        assertEquals(two, shadowOf(host.app).getNextStartedService().getStringExtra(P + "extra.FROM_URI"));
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(two, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void backOnTheScreenTheCacheEntryOfTheTrackPlayingFollowsThePlayer() throws Exception {
        ActivityController<Audio182757> screen = open();
        host.play(2);
        AudioCacheService cache = host.cache.get();
        String one = "http://127.0.0.1:8765/track1.wav";
        // Playing a remote track leaves its cache entry NONE until the screen syncs with the
        // cache.
        assertEquals(CacheItem.State.NONE, cache.getState(one));

        // The cache service is bound again on the way back, and its sync task runs.
        screen.pause().stop().restart().resume();
        host.run();
        host.await(() -> cache.getState(one) == CacheItem.State.STREAMING);
        assertEquals(CacheItem.State.STREAMING, cache.getState(one));
    }

    @Test
    public void anAutoPlayTrackStartsOnAnIdleServiceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
        // The AutoPlayTrack extra of 2 makes the screen play row 2 when it starts.
        Intent intent = new Intent(host.app, Audio182757.class).putExtra("AutoPlayTrack", 2);
        ActivityController<Audio182757> screen = host.show(Robolectric.buildActivity(Audio182757.class, intent).setup());
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getPlaybackState());
        assertEquals("Track one", host.audio.get().getCurrentItem().title);
        host.click(R.id.stop);
        // Turning the device: the screen is made again from the same intent.
        host.recreate(screen);
        host.run();
        assertTrue(host.audio.get().isStopped());
    }
}
