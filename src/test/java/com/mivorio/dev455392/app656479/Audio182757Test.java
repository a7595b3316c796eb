package com.mivorio.dev455392.app656479;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio182757 opened from the launcher. Robolectric neither runs the services the screen starts
 * nor connects the ones it binds: the test plays the Android host for both.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio182757Test {
    static final String P = "com.mivorio.dev455392.app656479.";

    private Application app;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService audio;
    private final List<Intent> started = new ArrayList<>();
    private ActivityController<Audio182757> screen;

    @Before
    public void setUp() {
        TestMediaServer.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        bind(P + "audio.action.START", AudioService.class, audio.onBind(null));
        bind(P + "AudioCache.action.START", AudioCacheService.class, cacheController.get().onBind(null));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the services' statics outlive the test: leave nothing behind.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void bind(String action, Class<?> service, android.os.IBinder binder) {
        Intent intent = new Intent(action, null, app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), binder);
    }

    /** Runs what the screen and the services started, as the host would, until all is done. */
    @SuppressWarnings("unchecked")
    private void host() throws Exception {
        shadowOf(getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            started.add(next);
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if (type == AudioService.class) {
                audioController.withIntent(next).startCommand(0, 1);
            } else if (type == AudioCacheService.class) {
                cacheController.withIntent(next).startCommand(0, 1);
            } else {
                Robolectric.buildIntentService((Class<IntentService>) type, next).create().handleIntent();
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Opens the screen from the launcher and lets the manager bring its list. */
    private Audio182757 open() throws Exception {
        screen = Launcher.open(Audio182757.class);
        host();
        return screen.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.title)).getText().toString();
    }

    private View row(int index) {
        // The next frames lay the row out.
        list().scrollToPosition(index);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return list().getLayoutManager().findViewByPosition(index);
    }

    private void click(int id) throws Exception {
        screen.get().findViewById(id).performClick();
        host();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen.get()).clickMenuItem(id);
        host();
    }

    /** Picks the entry of a track's context menu that acts as group (a CAT_ code of the screen). */
    private void pick(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.get().onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu entry " + group + " for track " + index);
    }

    private void trackMenu(int index, int group) throws Exception {
        pick(index, group);
        host();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /** Waits for the screen's background tasks, then returns the track info dialog. */
    private Dialog infoDialog() throws Exception {
        for (int i = 0; i < 500; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        throw new AssertionError("no track info");
    }

    private boolean startedAction(String action) {
        for (Intent intent : started) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listShowsTheExpandedTracks() throws Exception {
        open();
        // Not saved yet: the load finds nothing and the manager expands the arrays and the server's list.
        assertTrue(startedAction(P + "Audio182757.PlaylistManager.action.LOAD"));
        assertTrue(startedAction(P + "Audio182757.PlaylistManager.action.EXPAND"));
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Tone A", rowTitle(0));
        assertEquals("Live stream", rowTitle(3));
        assertEquals("Track two", rowTitle(5));
    }

    @Test
    public void refreshExpandsThroughTheManagerAndTheSavedListLoadsOnTheNextStart() throws Exception {
        open();
        started.clear();
        menu(R.id.refresh);
        assertTrue(startedAction(P + "Audio182757.PlaylistManager.action.EXPAND"));
        assertTrue(new File(app.getFilesDir(), "Audio182757_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio182757_PlaylistManager.readStatus(app));

        screen.pause().stop().destroy();
        started.clear();
        open();
        assertTrue(startedAction(P + "Audio182757.PlaylistManager.action.LOAD"));
        assertFalse(startedAction(P + "Audio182757.PlaylistManager.action.EXPAND"));
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Track one", rowTitle(4));
    }

    @Test
    public void rowTapPlaysIt() throws Exception {
        open();
        row(2).performClick();
        host();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("Track one", audio.getCurrentItem().title);
        assertEquals("Track one", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseNextPreviousSeekAndStop() throws Exception {
        open();
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("Tone A", audio.getCurrentItem().title);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Tone B", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone A", audio.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());

        SeekBar seekBar = (SeekBar) screen.get().findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        assertEquals("0:02", text(R.id.time_current));
        shadowOf(getMainLooper()).idle();
        assertEquals(2500, audio.getPosition());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        menu(R.id.shuffle_mode_on);

        screen.pause().stop().destroy();
        audio.setPlaylist(null);
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    }

    @Test
    public void shareWhatPlaysAndShareATrack() throws Exception {
        open();
        trackMenu(5, 4);
        Intent share = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track two http://127.0.0.1:8765/track2.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        host();
        menu(R.id.share);
        share = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("Listening to Track one http://127.0.0.1:8765/track1.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackBecomesTheRingtoneTheNotificationAndTheAlarmSound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            trackMenu(1, i + 1);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
        // The sound is the track's own file, the second tone of the assets.
        try (InputStream in = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))) {
            assertEquals(3044, in.readAllBytes().length);
        }
    }

    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteFile() throws Exception {
        open();
        trackMenu(3, 6);
        Dialog dialog = infoDialog();
        assertEquals("Live stream\n\ntrack1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Online"));
        dialog.dismiss();

        trackMenu(0, 6);
        dialog = infoDialog();
        assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A 440 Hz tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        trackMenu(2, 6);
        dialog = infoDialog();
        assertEquals("Track one", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A file on the media server", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void liveTrackInfoWithItsServerDownShowsTheTrackWithoutStats() throws Exception {
        open();
        ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(3)).uri = "http://127.0.0.1:9/live";
        trackMenu(3, 6);
        Dialog dialog = infoDialog();
        assertEquals("Live stream", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cacheCancelAndDeleteATrackFromItsMenu() throws Exception {
        open();
        AudioCacheService cache = cacheController.get();
        String one = "http://127.0.0.1:8765/track1.wav";
        trackMenu(2, 12);
        assertTrue(cache.isCached(one));
        assertTrue(new File(cache.getFilePath(one)).exists());

        trackMenu(2, 19);
        for (int i = 0; i < 500 && cache.isCached(one); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(cache.isCached(one));
        assertFalse(new File(cache.getFilePath(one)).exists());

        // A download still queued is cancelled at the downloader.
        String two = "http://127.0.0.1:8765/track2.wav";
        pick(5, 12);
        assertEquals(CacheItem.State.QUEUED, cache.getState(two));
        pick(5, 13);
        assertEquals(two, shadowOf(app).getNextStartedService().getStringExtra(P + "extra.FROM_URI"));
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(two, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void backOnTheScreenTheCacheEntryOfTheTrackPlayingFollowsThePlayer() throws Exception {
        open();
        row(2).performClick();
        host();
        AudioCacheService cache = cacheController.get();
        String one = "http://127.0.0.1:8765/track1.wav";
        assertEquals(CacheItem.State.NONE, cache.getState(one));

        // The cache service is bound again on the way back, and its sync task runs.
        screen.pause().stop().restart().resume();
        host();
        for (int i = 0; i < 500 && cache.getState(one) != CacheItem.State.STREAMING; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(CacheItem.State.STREAMING, cache.getState(one));
    }

    @Test
    public void anAutoPlayTrackStartsOnAnIdleService() throws Exception {
        Intent intent = new Intent(app, Audio182757.class).putExtra("AutoPlayTrack", 2);
        screen = Robolectric.buildActivity(Audio182757.class, intent).setup();
        host();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("Track one", audio.getCurrentItem().title);
    }
}
