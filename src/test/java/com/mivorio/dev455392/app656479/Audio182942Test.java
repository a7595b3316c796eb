/*
 * Robolectric tests that drive the Audio182942 screen through a ScreenHost. Each test opens the
 * screen, acts on it with clicks, menu items, row choices, dialog buttons or permission results,
 * and then checks the host's AudioService and AudioCacheService, the started intents and the text
 * on screen. setUp fixes every shadow player's duration before the host is made, and tearDown
 * closes the host so that each test starts from nothing. Some steps finish only after host.run, an
 * idle main looper or host.await, so the order of those calls in each test matters.
 */
package com.mivorio.dev455392.app656479;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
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
 * Audio182942 opened from the launcher. Robolectric neither runs the services the screen starts
 * nor connects the ones it binds, so the test plays the Android host for both.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio182942Test {
    /**
     * The app's package prefix: every intent action and extra name checked here is this prefix
     * followed by a short name.
     */
    static final String P = "com.mivorio.dev455392.app656479.";
    /**
     * The remote tracks at rows 2 and 5 respectively; their uris appear in share texts, cache
     * checks and registered player errors.
     */
    static final String TRACK1 = "http://127.0.0.1:8765/track1.wav";
    static final String TRACK2 = "http://127.0.0.1:8765/track2.wav";

    private ScreenHost host;

    @Before
    public void setUp() {
        // Every data source the shadow player opens reports 4000 ms with no preparation delay. The
        // seek test reads that back as the bar's maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The provider is set first so that players made for the host already use it.
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        // The services' statics and LocalBroadcastManager outlive the test: leave nothing behind.
        host.close();
    }

    private ActivityController<Audio182942> open() {
        return host.open(Audio182942.class);
    }

    @Test
    public void listShowsTheTracksWithTheServersListExpanded() throws Exception {
        open();
        // Nothing saved yet: the manager finds no file to load and expands the arrays.
        assertTrue(host.actions().contains(P + "Audio182942.PlaylistManager.action.LOAD"));
        assertTrue(host.actions().contains(P + "Audio182942.PlaylistManager.action.EXPAND"));
        // Six rows in all, and rows 0, 3 and 5 are checked by title as samples of the expanded
        // list.
        assertEquals(6, host.list().getAdapter().getItemCount());
        assertEquals("Low tone", host.text(host.row(0), R.id.title));
        assertEquals("Live stream", host.text(host.row(3), R.id.title));
        assertEquals("Track two", host.text(host.row(5), R.id.title));
    }

    @Test
    public void refreshExpandsThroughTheManagerAndSavesAndTheNextStartLoadsIt() throws Exception {
        open();
        // Clearing the recorded starts ties the EXPAND check below to the refresh alone, not to
        // the first open.
        host.started.clear();
        host.menu(R.id.refresh);
        assertTrue(host.actions().contains(P + "Audio182942.PlaylistManager.action.EXPAND"));
        // The expansion writes the playlist file and records SAVED, and that status is why the
        // second open sends LOAD and not EXPAND.
        assertTrue(new File(host.app.getFilesDir(), "Audio182942_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio182942_PlaylistManager.readStatus(host.app));

        // The screen is closed and reopened with the recorded starts cleared, so the checks below
        // see only the second open.
        host.closeScreens();
        host.started.clear();
        open();
        assertTrue(host.actions().contains(P + "Audio182942.PlaylistManager.action.LOAD"));
        assertFalse(host.actions().contains(P + "Audio182942.PlaylistManager.action.EXPAND"));
        assertEquals(6, host.list().getAdapter().getItemCount());
        assertEquals("Track one", host.text(host.row(4), R.id.title));
    }

    @Test
    public void aRefreshThatEndsAfterTheScreenIsClosedReachesThePlayer() throws Exception {
        open();
        // The menu item is clicked directly, and the expansion's result is checked only after
        // host.run, once the screen is closed.
        shadowOf(host.screen).clickMenuItem(R.id.refresh);
        // Back before the list comes: the manager itself hands it to the player.
        host.closeScreens();
        host.run();
        // Identity, not equality: the player must hold the manager's shared Playlist object
        // itself.
        assertSame(Audio182942_PlaylistManager.getSharedPlaylist(), host.audio.get().getPlaylist());
    }

    @Test
    public void rowTapPlaysIt() throws Exception {
        open();
        host.play(2);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getPlaybackState());
        assertTrue(host.marked(2));
        assertFalse(host.marked(0));
        // The remote track is identified by uri, while the title view shows Remote track.
        assertEquals(TRACK1, host.audio.get().getCurrentItem().uri);
        assertEquals("Remote track", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, host.screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, host.screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTrackThatCannotBeOpenedLeavesItsErrorShowing() throws Exception {
        // Registered before open, so setting TRACK1 as the shadow player's data source throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK1), new IOException("HTTP 404"));
        open();
        host.play(2);
        assertTrue(host.audio.get().isStopped());
        // The error text is the uri, a colon and the exception's message, and it stays in the
        // title view after the player stops.
        assertEquals(TRACK1 + ": HTTP 404", host.text(R.id.track_title));
    }

    @Test
    public void playPauseStopAndAnAssetPlays() throws Exception {
        open();
        // Play with no track chosen starts row 0, Low tone, an asset.
        host.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getPlaybackState());
        assertEquals("Low tone", host.audio.get().getCurrentItem().title);
        host.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.get().getPlaybackState());
        assertEquals(View.VISIBLE, host.screen.findViewById(R.id.play).getVisibility());
        // Play after pause resumes playback.
        host.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getPlaybackState());
        // Stop from the menu resets the time label to 0:00.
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
    public void previousAndNext() throws Exception {
        open();
        host.click(R.id.play);
        // Next twice steps from row 0 to row 2 and prev goes back to row 1, which is then the
        // activated row.
        host.click(R.id.next);
        assertEquals("High tone", host.audio.get().getCurrentItem().title);
        host.click(R.id.next);
        assertEquals("Remote track", host.audio.get().getCurrentItem().title);
        host.click(R.id.prev);
        assertEquals("High tone", host.audio.get().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getPlaybackState());
        assertTrue(host.row(1).isActivated());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open();
        host.play(2);
        SeekBar seekBar = (SeekBar) host.screen.findViewById(R.id.seekbar);
        assertEquals(4000, seekBar.getMax());
        // A user drag to 2500 ms. The label shows 0:02 at once, since 2500 ms holds 2 whole
        // seconds, while the player's position is checked only after the looper idles.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        assertEquals("0:02", host.text(R.id.time_current));
        // The player ends its seek on the main thread.
        shadowOf(getMainLooper()).idle();
        assertEquals(2500, host.audio.get().getPosition());
        assertEquals("0:02", host.text(R.id.time_current));
        assertEquals(2500, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() throws Exception {
        open();
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each click on the repeat indicator moves to the next mode: first the current song, then
        // all tracks.
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        // The menu then sets repeat to one track and turns shuffle off and back on, so ONE_TRACK
        // and SHUFFLE are the last choices.
        host.menu(R.id.repeat_mode_single);
        host.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.get().getShuffleMode());
        host.menu(R.id.shuffle_mode_on);

        host.closeScreens();
        // With the playlist cleared, the next open must supply one again, and the modes must still
        // be the ones last chosen.
        host.audio.get().setPlaylist(null);
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
    }

    @Test
    public void shareWhatPlaysAndShareATrack() throws Exception {
        open();
        // Choice 4 of row 5's menu shares that track as Listening to, the title and the uri.
        host.trackMenu(5, 4);
        assertEquals("Listening to Track two " + TRACK2, host.shared());

        host.play(2);
        // The screen's own share item starts its intent from the screen, so it is read from the
        // screen's started activities.
        host.menu(R.id.share);
        Intent share = shadowOf(host.screen).getNextStartedActivity();
        assertEquals("Listening to Remote track " + TRACK1, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackBecomesTheRingtoneTheNotificationAndTheAlarmSound() throws Exception {
        // Granted up front so that the three sound choices proceed without a permission request.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
            // Choices 1, 2 and 3 of row 1's menu set the ringtone, the notification sound and the
            // alarm sound, in the order of types.
            host.trackMenu(1, i + 1);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
                // The expected length is read from the asset file through a path relative to the
                // working directory, so the test must run from the module root and stays right if
                // the tone file changes.
                assertEquals(new File("src/main/assets/Audio182942/tone_high.wav").length(), in.readAllBytes().length);
            }
        }
    }

    @Test
    public void settingASoundAsksForWriteSettingsThenForStorage() throws Exception {
        // With write-settings access denied before open, choosing a sound shows a dialog first,
        // and its positive button starts the system's write settings screen.
        host.setWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        host.pick(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(host.screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Access is allowed before the settings result is delivered, so the screen moves on to
        // asking for storage permission.
        host.setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(host.screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Robolectric does not answer permission requests, so the test calls the result handler
        // with a grant, and host.run then lets the alarm sound be set.
        host.screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteFile() throws Exception {
        // The artist is attached to TRACK1's data source in the shadow retriever, so the info for
        // row 2, whose tags TrackTags reads, shows Tone Band.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK1),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        open();
        // Robolectric prepares a managed dialog only when it creates it, so the live stream, whose
        // info the dialog's preparation writes, goes first.
        Dialog dialog = host.trackInfo(3);
        assertEquals("Live stream\n\ntrack1", host.text(dialog, R.id.title_text));
        assertTrue(host.text(dialog, R.id.shoutcast_text).startsWith("Online"));
        dialog.dismiss();

        dialog = host.trackInfo(0);
        assertEquals("Low tone", host.text(dialog, R.id.title_text));
        assertEquals("A short low tone", host.text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        dialog = host.trackInfo(2);
        assertEquals("Remote track", host.text(dialog, R.id.title_text));
        assertEquals("Tone Band", host.text(dialog, R.id.artist_text));
    }

    @Test
    public void liveTrackInfoWithItsServerDownShowsTheTrackWithoutStats() throws Exception {
        open();
        ((AudioItem) ((PlaylistAdapter) host.list().getAdapter()).getItem(3)).uri = "http://127.0.0.1:9/live";
        Dialog dialog = host.trackInfo(3);
        assertEquals("Live stream", host.text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void anAssetsTrackInfoStillComingWhenTheScreenIsRecreatedShowsOnTheNewScreen() throws Exception {
        ActivityController<Audio182942> screen = open();
        // The host asks for row 0's info and makes the screen again before the info arrives, and
        // the dialog it returns belongs to the new screen.
        Dialog dialog = host.trackInfoOnTheScreenMadeAgain(screen, 0);
        assertEquals("Low tone", host.text(dialog, R.id.title_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        open();
        ((AudioItem) ((PlaylistAdapter) host.list().getAdapter()).getItem(1)).uri = "missing.wav";
        Dialog dialog = host.trackInfo(1);
        assertEquals("High tone", host.text(dialog, R.id.title_text));
        assertEquals("A short high tone", host.text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void cacheCancelAndDeleteATrackFromItsMenu() throws Exception {
        open();
        // In the row menu, choice 12 caches the track, 19 deletes it and 13 cancels its download.
        host.trackMenu(2, 12);
        assertTrue(host.cache.get().isCached(TRACK1));
        assertTrue(new File(host.cache.get().getFilePath(TRACK1)).exists());

        host.trackMenu(2, 19);
        // The delete finishes after the menu call returns, so the test waits before checking that
        // the file is gone.
        host.await(() -> !host.cache.get().isCached(TRACK1));
        assertFalse(new File(host.cache.get().getFilePath(TRACK1)).exists());

        // Queued and not yet downloading: the cancel goes to the downloader.
        host.pick(5, 12);
        host.pick(5, 13);
        Intent cancel = null;
        // Drains every started service and keeps the last one, which must be the cancel; if none
        // were started, cancel stays null and the next line throws.
        for (Intent next; (next = shadowOf(host.app).getNextStartedService()) != null; ) {
            cancel = next;
        }
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(TRACK2, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void aKeptDownloadWhoseFileIsGoneIsDroppedWhenTheScreenSyncsWithTheCache() throws Exception {
        ActivityController<Audio182942> screen = open();
        host.trackMenu(2, 12);
        assertTrue(host.cache.get().isCached(TRACK1));
        // Deleting the file directly leaves the cache with an entry whose file no longer exists.
        assertTrue(new File(host.cache.get().getFilePath(TRACK1)).delete());

        // Coming back binds the cache again, and the screen syncs its tracks with it.
        screen.pause().stop().restart().start().resume();
        host.await(() -> !host.cache.get().isCached(TRACK1));
    }

    @Test
    public void aChangeInTheCacheSyncsItWithTheTrackThatPlays() throws Exception {
        open();
        // Row 5's remote track plays, and its entry stays NONE until a sync.
        host.play(5);
        assertEquals(CacheItem.State.NONE, host.cache.get().getState(TRACK2));
        // The cache tells the screen it has downloaded another track; the screen syncs.
        host.trackMenu(2, 12);
        host.await(() -> host.cache.get().getState(TRACK2) == CacheItem.State.STREAMING);
    }

    @Test
    public void anAutoPlayTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
        // The AutoPlayTrack extra of 2 makes the screen play row 2 when it starts.
        Intent intent = new Intent(host.app, Audio182942.class).putExtra("AutoPlayTrack", 2);
        ActivityController<Audio182942> screen = host.show(Robolectric.buildActivity(Audio182942.class, intent).setup());
        assertTrue(host.audio.get().isPlaying());
        host.click(R.id.stop);
        // Turning the device: the screen is made again from the same intent.
        host.recreate(screen);
        host.run();
        assertTrue(host.audio.get().isStopped());
    }
}
