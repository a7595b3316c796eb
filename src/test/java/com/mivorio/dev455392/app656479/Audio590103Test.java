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
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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

    private Application app;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio590103> controller;
    private Audio590103 screen;
    /** Actions of the service intents run, in order. */
    private final List<String> ran = new ArrayList<>();

    @Before
    public void setUp() {
        TestMediaServer.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String uri : new String[] {TRACK, TRACK2, "http://127.0.0.1:8765/live"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        close();
        audio.destroy();
        cache.destroy();
        runStarted();
        AudioCacheService.registerCache("audio_cache.dat", null);
        Audio590103_PlaylistManager.setCurrentPlaylist(null);
    }

    private void open() throws Exception {
        controller = Launcher.open(Audio590103.class);
        screen = controller.get();
        runStarted();
    }

    private void close() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
            runStarted();
        }
    }

    /** Plays the host: delivers broadcasts and bindings, and runs what the app started. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        shadowOf(getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            ran.add(next.getAction());
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.withIntent(next).startCommand(0, 1);
            } else if (type == AudioCacheService.class) {
                cache.withIntent(next).startCommand(0, 1);
            } else {
                Robolectric.buildIntentService((Class<IntentService>) type, next).create().handleIntent();
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds, as background tasks post their results. */
    private void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            runStarted();
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private View row(int index) {
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runStarted();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        runStarted();
    }

    /** Long-presses a row and picks its context menu entry of the group. */
    private void pick(int index, int group) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        fail("no context menu entry of group " + group);
    }

    private void contextItem(int index, int group) throws Exception {
        pick(index, group);
        runStarted();
    }

    private void play(int index) throws Exception {
        row(index).performClick();
        runStarted();
    }

    private String shared() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Dialog trackInfo(int index) throws Exception {
        contextItem(index, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsAndARowTapPlaysIt() throws Exception {
        open();
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Low tone", text(row(ASSET), R.id.title));
        assertEquals("A 440 Hz tone", text(row(ASSET), R.id.description));
        assertEquals("Track two", text(row(LIST_TRACK), R.id.title));

        play(FILE);
        assertTrue(audio.get().isPlaying());
        assertEquals(TRACK, audio.get().getCurrentItem().uri);
        assertEquals("Remote track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseThenPlayGoesOn() throws Exception {
        open();
        play(FILE);
        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        assertEquals(TRACK, audio.get().getCurrentItem().uri);
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        open();
        play(FILE);
        menu(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPrevious() throws Exception {
        open();
        play(FILE);
        click(R.id.next);
        assertEquals("Live stream", audio.get().getNowPlayingText());
        click(R.id.prev);
        assertEquals("Remote track", audio.get().getNowPlayingText());
        assertTrue(audio.get().isPlaying());
    }

    @Test
    public void seekBarDragSeeks() throws Exception {
        open();
        play(FILE);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));
        runStarted();
        assertEquals(30000, audio.get().getPosition());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

        close();
        open();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getPlaylist().shuffleMode);

        menu(R.id.shuffle_mode_off);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, audio.get().getRepeatMode());
    }

    @Test
    public void refreshExpandsAndSavesAndTheSavedListLoadsNextTime() throws Exception {
        open();
        Object before = ((PlaylistAdapter) list().getAdapter()).getItem(LIST_TRACK);
        ran.clear();
        menu(R.id.refresh);
        assertEquals(P + "Audio590103.PlaylistManager.action.EXPAND", ran.get(0));
        Object after = ((PlaylistAdapter) list().getAdapter()).getItem(LIST_TRACK);
        assertNotSame(before, after);
        assertEquals("Track two", ((AudioItem) after).title);
        assertEquals(PlaylistStatus.SAVED, Audio590103_PlaylistManager.getStatus(app));

        close();
        ran.clear();
        open();
        assertTrue(ran.contains(P + "Audio590103.PlaylistManager.action.LOAD"));
        assertFalse(ran.contains(P + "Audio590103.PlaylistManager.action.EXPAND"));
        assertEquals("Track two", text(row(LIST_TRACK), R.id.title));
    }

    @Test
    public void shareWhatPlaysAndShareATrack() throws Exception {
        open();
        play(FILE);
        menu(R.id.share);
        assertEquals("Listening to Remote track " + TRACK, shared());

        contextItem(ASSET, 4);
        assertEquals("Listening to Low tone", shared());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            contextItem(ASSET, group);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                assertEquals(new File("src/main/assets/Audio590103/low_tone.wav").length(), in.readAllBytes().length);
            }
        }
    }

    @Test
    public void settingASoundAsksForWriteSettingsThenForStorage() throws Exception {
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        pick(ASSET, 3);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        runStarted();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        open();
        Dialog dialog = trackInfo(ASSET);
        assertEquals("Low tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A 440 Hz tone", text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        open();
        Dialog dialog = trackInfo(FILE);
        assertEquals("Remote track", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone Band", text(dialog.getWindow().getDecorView(), R.id.artist_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStats() throws Exception {
        open();
        Dialog dialog = trackInfo(LIVE);
        String stats = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.title_text).startsWith("Live stream"));
    }

    @Test
    public void trackInfoOfTheLiveStreamWithItsServerDownShowsTheTrackWithoutStats() throws Exception {
        open();
        // Nothing answers at the stream's address: its server is down.
        ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(LIVE)).uri = "http://127.0.0.1:9/live";
        Dialog dialog = trackInfo(LIVE);
        assertEquals("Live stream", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cacheCancelAndDeleteATrackFromItsMenu() throws Exception {
        open();
        contextItem(FILE, 12);
        File file = new File(cache.get().getFilePath(TRACK));
        await(() -> cache.get().getState(TRACK) == CacheItem.State.DOWNLOADED);
        assertEquals(new File("stubs/server/media/track1.wav").length(), file.length());

        contextItem(FILE, 19);
        await(() -> !cache.get().isCached(TRACK));
        assertFalse(file.exists());

        // A download still queued is called off at the downloader.
        pick(FILE, 12);
        assertEquals(CacheItem.State.QUEUED, cache.get().getState(TRACK));
        shadowOf(app).getNextStartedService();
        pick(FILE, 13);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(TRACK, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void onReturnTheCacheSyncMarksTheTrackThatStreams() throws Exception {
        open();
        play(LIST_TRACK);
        controller.pause().stop();
        runStarted();
        controller.restart().resume();
        await(() -> cache.get().getState(TRACK2) == CacheItem.State.STREAMING);
    }
}
