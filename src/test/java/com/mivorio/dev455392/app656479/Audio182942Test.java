package com.mivorio.dev455392.app656479;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio182942 opened from the launcher. Robolectric neither runs the services the screen starts
 * nor connects the ones it binds, so the test plays the Android host for both.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio182942Test {
    static final String P = "com.mivorio.dev455392.app656479.";
    static final String TRACK1 = "http://127.0.0.1:8765/track1.wav";
    static final String TRACK2 = "http://127.0.0.1:8765/track2.wav";

    private Application app;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService audio;
    private AudioCacheService cache;
    private final List<Intent> started = new ArrayList<>();
    private ActivityController<Audio182942> screen;

    @Before
    public void setUp() {
        TestMediaServer.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        host(P + "audio.action.START", AudioService.class, audio.onBind(null));
        host(P + "AudioCache.action.START", AudioCacheService.class, cache.onBind(null));
    }

    @After
    public void tearDown() {
        // The services' statics and LocalBroadcastManager outlive the test: leave nothing behind.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Connects the screen's bind of action to the service's binder. */
    private void host(String action, Class<?> service, android.os.IBinder binder) {
        Intent intent = new Intent(action, null, app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), binder);
    }

    /** Runs what the screen and the services started, as the host would, until all is done. */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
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

    /** Waits for the background tasks to bring about condition. */
    private void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Audio182942 open() throws Exception {
        screen = Launcher.open(Audio182942.class);
        run();
        return screen.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    private View row(int index) {
        list().scrollToPosition(index);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return list().getLayoutManager().findViewByPosition(index);
    }

    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.get().findViewById(id).performClick();
        run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen.get()).clickMenuItem(id);
        run();
    }

    /** Picks the entry of group from the track's context menu, as a long press offers it. */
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
        run();
    }

    private boolean startedAction(String action) {
        for (Intent intent : started) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The track info dialog, once the screen's task has filled it. */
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

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheTracksWithTheServersListExpanded() throws Exception {
        open();
        // Nothing saved yet: the manager finds no file to load and expands the arrays.
        assertTrue(startedAction(P + "Audio182942.PlaylistManager.action.LOAD"));
        assertTrue(startedAction(P + "Audio182942.PlaylistManager.action.EXPAND"));
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Low tone", rowTitle(0));
        assertEquals("Live stream", rowTitle(3));
        assertEquals("Track two", rowTitle(5));
    }

    @Test
    public void refreshExpandsThroughTheManagerAndSavesAndTheNextStartLoadsIt() throws Exception {
        open();
        started.clear();
        menu(R.id.refresh);
        assertTrue(startedAction(P + "Audio182942.PlaylistManager.action.EXPAND"));
        assertTrue(new File(app.getFilesDir(), "Audio182942_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio182942_PlaylistManager.readStatus(app));

        screen.pause().stop().destroy();
        started.clear();
        open();
        assertTrue(startedAction(P + "Audio182942.PlaylistManager.action.LOAD"));
        assertFalse(startedAction(P + "Audio182942.PlaylistManager.action.EXPAND"));
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Track one", rowTitle(4));
    }

    @Test
    public void rowTapPlaysIt() throws Exception {
        open();
        row(2).performClick();
        run();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(TRACK1, audio.getCurrentItem().uri);
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseStopAndAnAssetPlays() throws Exception {
        open();
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("Low tone", audio.getCurrentItem().title);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNext() throws Exception {
        open();
        click(R.id.play);
        click(R.id.next);
        assertEquals("High tone", audio.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Remote track", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("High tone", audio.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open();
        row(2).performClick();
        run();
        SeekBar seekBar = (SeekBar) screen.get().findViewById(R.id.seekbar);
        assertEquals(4000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        assertEquals("0:02", text(R.id.time_current));
        // The player ends its seek on the main thread.
        shadowOf(getMainLooper()).idle();
        assertEquals(2500, audio.getPosition());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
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
        assertEquals("Listening to Track two " + TRACK2, share.getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        run();
        menu(R.id.share);
        share = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("Listening to Remote track " + TRACK1, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackBecomesTheRingtoneTheNotificationAndTheAlarmSound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            trackMenu(1, i + 1);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                assertEquals(new File("src/main/assets/Audio182942/tone_high.wav").length(), in.readAllBytes().length);
            }
        }
    }

    @Test
    public void settingASoundAsksForWriteSettingsThenForStorage() throws Exception {
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        pick(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.get()).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteFile() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK1),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        open();
        // Robolectric prepares a managed dialog only when it creates it, so the live stream, whose
        // info the dialog's preparation writes, goes first.
        trackMenu(3, 6);
        Dialog dialog = infoDialog();
        assertEquals("Live stream\n\ntrack1", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online"));
        dialog.dismiss();

        trackMenu(0, 6);
        dialog = infoDialog();
        assertEquals("Low tone", text(dialog, R.id.title_text));
        assertEquals("A short low tone", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        trackMenu(2, 6);
        dialog = infoDialog();
        assertEquals("Remote track", text(dialog, R.id.title_text));
        assertEquals("Tone Band", text(dialog, R.id.artist_text));
    }

    @Test
    public void liveTrackInfoWithItsServerDownShowsTheTrackWithoutStats() throws Exception {
        open();
        ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(3)).uri = "http://127.0.0.1:9/live";
        trackMenu(3, 6);
        Dialog dialog = infoDialog();
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        open();
        ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(1)).uri = "missing.wav";
        trackMenu(1, 6);
        Dialog dialog = infoDialog();
        assertEquals("High tone", text(dialog, R.id.title_text));
        assertEquals("A short high tone", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void cacheCancelAndDeleteATrackFromItsMenu() throws Exception {
        open();
        trackMenu(2, 12);
        assertTrue(cache.isCached(TRACK1));
        assertTrue(new File(cache.getFilePath(TRACK1)).exists());

        trackMenu(2, 19);
        await(() -> !cache.isCached(TRACK1));
        assertFalse(new File(cache.getFilePath(TRACK1)).exists());

        // Queued and not yet downloading: the cancel goes to the downloader.
        pick(5, 12);
        pick(5, 13);
        Intent cancel = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            cancel = next;
        }
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(TRACK2, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void aKeptDownloadWhoseFileIsGoneIsDroppedWhenTheScreenSyncsWithTheCache() throws Exception {
        open();
        trackMenu(2, 12);
        assertTrue(cache.isCached(TRACK1));
        assertTrue(new File(cache.getFilePath(TRACK1)).delete());

        // Coming back binds the cache again, and the screen syncs its tracks with it.
        screen.pause().stop().restart().start().resume();
        await(() -> !cache.isCached(TRACK1));
    }

    @Test
    public void aChangeInTheCacheSyncsItWithTheTrackThatPlays() throws Exception {
        open();
        row(5).performClick();
        run();
        assertEquals(CacheItem.State.NONE, cache.getState(TRACK2));
        // The cache tells the screen it has downloaded another track; the screen syncs.
        trackMenu(2, 12);
        await(() -> cache.getState(TRACK2) == CacheItem.State.STREAMING);
    }
}
