/*
 * Drives the Audio590103 screen through a ScreenHost that owns the screen, the bound AudioService
 * and AudioCacheService, and the intents the app starts. Tests tap rows, buttons and menu items,
 * then check the player, the views, the cache's per-uri state and the device's default sounds.
 * ShadowMediaPlayer and ShadowMediaMetadataRetriever stand in for playback and tags, keyed by data
 * source. close() followed by open() plays the part of leaving and coming back, so settings and
 * the saved list must survive it. The static current playlist is cleared after each test so no
 * list carries over.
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
import android.support.v7.view.menu.MenuBuilder;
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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio590103 screen opened from the launcher. Robolectric runs no service by itself: the test
 * plays the Android host, binds the screen to an AudioService and an AudioCacheService and runs
 * every service intent the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio590103Test {
    private static final String P = "com.mivorio.dev455392.app656479.";
    private static final String TRACK = "http://127.0.0.1:8765/track1.wav";
    private static final String TRACK2 = "http://127.0.0.1:8765/track2.wav";
    /** Rows of the expanded list: 2 assets, a remote file, the live stream, the list's 2 tracks. */
    private static final int ASSET = 0, FILE = 2, LIVE = 3, LIST_TRACK = 5;

    private ScreenHost host;

    @Before
    public void setUp() {
        // Each remote source is given a 60000 ms duration, so the seek bar's maximum is 60000 and
        // 30000 ms reads "0:30".
        for (String uri : new String[] {TRACK, TRACK2, "http://127.0.0.1:8765/live"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.close();
        // The manager's current playlist is static and would otherwise reach the next test.
        Audio590103_PlaylistManager.setCurrentPlaylist(null);
    }

    private void open() {
        host.open(Audio590103.class);
    }

    private void close() {
        // Running the pending work after the screens go lets the services finish as they would
        // once the screen has left.
        host.closeScreens();
        host.run();
    }

    @Test
    public void listShowsAndARowTapPlaysIt() throws Exception {
        open();
        assertEquals(6, host.list().getAdapter().getItemCount());
        assertEquals("Low tone", host.text(host.row(ASSET), R.id.title));
        assertEquals("A 440 Hz tone", host.text(host.row(ASSET), R.id.description));
        assertEquals("Track two", host.text(host.row(LIST_TRACK), R.id.title));

        host.play(FILE);
        assertTrue(host.audio.get().isPlaying());
        assertEquals(TRACK, host.audio.get().getCurrentItem().uri);
        assertEquals("Remote track", host.text(R.id.track_title));
        // Only the playing row is marked, and the pause button shows while playback runs.
        assertTrue(host.marked(FILE));
        assertFalse(host.marked(ASSET));
        assertEquals(View.VISIBLE, host.screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void anAutoPlayTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
        Intent intent = new Intent(host.app, Audio590103.class).putExtra("AutoPlayTrack", FILE);
        ActivityController<Audio590103> screen = host.show(Robolectric.buildActivity(Audio590103.class, intent).setup());
        assertEquals(TRACK, host.audio.get().getCurrentItem().uri);
        host.click(R.id.stop);
        // Turning the device: the screen is made again from the same intent.
        host.recreate(screen);
        host.run();
        assertTrue(host.audio.get().isStopped());
    }

    @Test
    public void aTrackThatCannotBeOpenedLeavesItsErrorShowing() throws Exception {
        // Setting this source throws, and the screen shows the uri, a colon and the message: TRACK
        // + ": HTTP 404".
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK), new IOException("HTTP 404"));
        open();
        host.play(FILE);
        assertTrue(host.audio.get().isStopped());
        assertEquals(TRACK + ": HTTP 404", host.text(R.id.track_title));
    }

    @Test
    public void pauseThenPlayGoesOn() throws Exception {
        open();
        host.play(FILE);
        host.click(R.id.pause);
        assertTrue(host.audio.get().isPaused());
        assertEquals(View.VISIBLE, host.screen.findViewById(R.id.play).getVisibility());
        // Play after pause resumes the same track rather than starting another.
        host.click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertEquals(TRACK, host.audio.get().getCurrentItem().uri);
    }

    @Test
    public void stopFromTheMenuAndTheButton() throws Exception {
        open();
        host.play(FILE);
        // After a stop from the menu the play button is back; stopping with the button also resets
        // the title to "No track".
        host.menu(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        assertEquals(View.VISIBLE, host.screen.findViewById(R.id.play).getVisibility());
        host.play(FILE);
        host.click(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        assertEquals("No track", host.text(R.id.track_title));
    }

    @Test
    public void nextAndPrevious() throws Exception {
        open();
        host.play(FILE);
        // From the remote file, next gives the live stream and previous returns to "Remote track"
        // without stopping playback.
        host.click(R.id.next);
        assertEquals("Live stream", host.audio.get().getNowPlayingText());
        host.click(R.id.prev);
        assertEquals("Remote track", host.audio.get().getNowPlayingText());
        assertTrue(host.audio.get().isPlaying());
    }

    @Test
    public void seekBarDragSeeks() throws Exception {
        open();
        host.play(FILE);
        SeekBar seekBar = (SeekBar) host.screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // Calling the listener with fromUser true stands in for a drag; the label follows at once,
        // and host.run lets the seek reach the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", host.text(R.id.time_current));
        host.run();
        assertEquals(30000, host.audio.get().getPosition());
        assertEquals("0:30", host.text(R.id.time_current));
        assertEquals(30000, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        open();
        host.click(R.id.indicator_shuffle);
        // Turning shuffle on must both show the toast and change the player's playlist mode.
        assertEquals(host.screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getPlaylist().shuffleMode);
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
        host.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());

        close();
        open();
        // The options menu is built by hand so its checked items can be read; onPrepareOptionsMenu
        // is what marks the current shuffle and repeat modes.
        MenuBuilder menu = new MenuBuilder(host.screen);
        host.screen.onCreateOptionsMenu(menu);
        host.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getPlaylist().shuffleMode);

        host.menu(R.id.shuffle_mode_off);
        // The repeat indicator steps from ALL_TRACKS to OFF, just as it stepped from OFF to
        // ONE_TRACK before.
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.get().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.get().getRepeatMode());
    }

    @Test
    public void refreshExpandsAndSavesAndTheSavedListLoadsNextTime() throws Exception {
        open();
        // The item in this row is kept so the refresh can be shown to put a new object there while
        // the title stays "Track two".
        Object before = ((PlaylistAdapter) host.list().getAdapter()).getItem(LIST_TRACK);
        host.started.clear();
        host.menu(R.id.refresh);
        assertEquals(P + "Audio590103.PlaylistManager.action.EXPAND", host.actions().get(0));
        Object after = ((PlaylistAdapter) host.list().getAdapter()).getItem(LIST_TRACK);
        assertNotSame(before, after);
        assertEquals("Track two", ((AudioItem) after).title);
        assertEquals(PlaylistStatus.SAVED, Audio590103_PlaylistManager.getStatus(host.app));

        close();
        // Clearing the started intents means the checks below see only what the new start sends:
        // LOAD and no EXPAND.
        host.started.clear();
        open();
        assertTrue(host.actions().contains(P + "Audio590103.PlaylistManager.action.LOAD"));
        assertFalse(host.actions().contains(P + "Audio590103.PlaylistManager.action.EXPAND"));
        assertEquals("Track two", host.text(host.row(LIST_TRACK), R.id.title));
    }

    @Test
    public void aRefreshThatEndsAfterTheScreenIsClosedReachesThePlayer() throws Exception {
        open();
        // Clicking through the shadow only starts the refresh; its work waits for host.run, after
        // the screen has closed.
        shadowOf(host.screen).clickMenuItem(R.id.refresh);
        // Back before the list comes: the manager itself hands it to the player.
        host.closeScreens();
        host.run();
        assertSame(Audio590103_PlaylistManager.getCurrentPlaylist(), host.audio.get().getPlaylist());
    }

    @Test
    public void shareWhatPlaysAndShareATrack() throws Exception {
        open();
        host.play(FILE);
        host.menu(R.id.share);
        // Sharing what plays gives "Listening to", the title and the uri; the asset shared from
        // its menu gives only the title.
        assertEquals("Listening to Remote track " + TRACK, host.shared());

        host.trackMenu(ASSET, 4);
        assertEquals("Listening to Low tone", host.shared());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        // The permission is granted before opening so no request interrupts the menu picks.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            // Menu group n sets types[n - 1]; for example group 2 sets TYPE_NOTIFICATION. The
            // sound is read back at once, and its length must equal the asset file's, so the
            // asset's bytes are what was stored.
            host.trackMenu(ASSET, group);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]);
            try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
                assertEquals(new File("src/main/assets/Audio590103/low_tone.wav").length(), in.readAllBytes().length);
            }
        }
    }

    @Test
    public void settingASoundAsksForWriteSettingsThenForStorage() throws Exception {
        // With the write-settings app op refused, choosing group 3 first shows a dialog whose
        // positive button opens the system's write-settings screen.
        host.setWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        host.pick(ASSET, 3);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click is posted, so the looper runs before the started activity is read.
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(host.screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Allowing the op before the result arrives lets the screen move on to the storage
        // permission; granting that and running the work sets the alarm sound.
        host.setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(host.screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        host.screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        open();
        Dialog dialog = host.trackInfo(ASSET);
        assertEquals("Low tone", host.text(dialog, R.id.title_text));
        assertEquals("A 440 Hz tone", host.text(dialog, R.id.description_text));
        // An asset carries no artist tag, so that line is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        open();
        Dialog dialog = host.trackInfo(FILE);
        assertEquals("Remote track", host.text(dialog, R.id.title_text));
        assertEquals("Tone Band", host.text(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStats() throws Exception {
        open();
        Dialog dialog = host.trackInfo(LIVE);
        String stats = host.text(dialog, R.id.shoutcast_text);
        // The stats text is passed as the message so a failure shows what was actually displayed.
        assertTrue(stats, stats.startsWith(host.screen.getString(R.string.metadata_status_online)));
        assertTrue(host.text(dialog, R.id.title_text).startsWith("Live stream"));
    }

    @Test
    public void trackInfoOfTheLiveStreamWithItsServerDownShowsTheTrackWithoutStats() throws Exception {
        open();
        // Nothing answers at the stream's address: its server is down.
        ((AudioItem) ((PlaylistAdapter) host.list().getAdapter()).getItem(LIVE)).uri = "http://127.0.0.1:9/live";
        Dialog dialog = host.trackInfo(LIVE);
        assertEquals("Live stream", host.text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cacheCancelAndDeleteATrackFromItsMenu() throws Exception {
        open();
        host.trackMenu(FILE, 12);
        File file = new File(host.cache.get().getFilePath(TRACK));
        // The download runs on its own, so the test waits for DOWNLOADED before comparing the
        // file's length with the stub file.
        host.await(() -> host.cache.get().getState(TRACK) == CacheItem.State.DOWNLOADED);
        assertEquals(new File("stubs/server/media/track1.wav").length(), file.length());

        host.trackMenu(FILE, 19);
        // Deleting also completes later; once the cache drops the track, the file must be gone.
        host.await(() -> !host.cache.get().isCached(TRACK));
        assertFalse(file.exists());

        // A download still queued is called off at the downloader.
        host.pick(FILE, 12);
        assertEquals(CacheItem.State.QUEUED, host.cache.get().getState(TRACK));
        // The queued download intent is taken out so the next started service read is the cancel,
        // which names the track by its uri.
        shadowOf(host.app).getNextStartedService();
        host.pick(FILE, 13);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(TRACK, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void aCachedTrackPlaysFromItsFileWithTheServerDown() throws Exception {
        open();
        host.trackMenu(FILE, 12);
        host.await(() -> host.cache.get().getState(TRACK) == CacheItem.State.DOWNLOADED);
        // With the cached copy present, the remote source now fails and only the local file has
        // media info, so playback can only succeed from the file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK), new IOException("HTTP 404"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.cache.get().getFilePath(TRACK)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        host.play(FILE);
        assertTrue(host.audio.get().isPlaying());
        assertTrue(host.audio.get().isPlayingLocal());
    }

    @Test
    public void onReturnTheCacheSyncMarksTheTrackThatStreams() throws Exception {
        ActivityController<Audio590103> controller = host.open(Audio590103.class);
        host.play(LIST_TRACK);
        // Pausing and stopping the screen, running the work, then restarting and resuming lets the
        // cache sync on return mark the list track that plays as STREAMING.
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        host.await(() -> host.cache.get().getState(TRACK2) == CacheItem.State.STREAMING);
    }
}
