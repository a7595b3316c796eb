package com.mivorio.dev455392.app656479;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

    private Application app;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio183165> controller;
    private Audio183165 screen;
    /** Actions of the services started, in order. */
    private final List<String> started = new ArrayList<>();

    @Before
    public void setUp() {
        TestMediaServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        app = RuntimeEnvironment.getApplication();
        startServices();
    }

    private void startServices() {
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bindable(P + "audio.action.START", AudioService.class, audio.get());
        bindable(P + "AudioCache.action.START", AudioCacheService.class, cache.get());
    }

    private void bindable(String action, Class<?> type, android.app.Service service) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    @After
    public void tearDown() {
        stopApp();
        DataSource.reset();
    }

    /** Closes the screen and ends the services, as when the app's process goes. */
    private void stopApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        runStarted();
        audio.destroy();
        cache.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio183165_cache.dat", null);
    }

    private void restart() {
        stopApp();
        startServices();
        started.clear();
        open();
    }

    /** Runs the services started, as the host would, and delivers what they broadcast. */
    @SuppressWarnings("unchecked")
    private void runStarted() {
        shadowOf(getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            started.add(next.getAction());
            String type = next.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                audio.withIntent(next).startCommand(0, 1);
            } else if (type.equals(AudioCacheService.class.getName())) {
                cache.withIntent(next).startCommand(0, 1);
            } else {
                try {
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(type), next)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Idles the main looper until the condition holds (background tasks post their results). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void open() {
        controller = Launcher.open(Audio183165.class);
        screen = controller.get();
        runStarted();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runStarted();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        runStarted();
    }

    /** Picks the item of the given group from the row's context menu, as a long press would. */
    private void select(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("row " + position + " has no menu group " + group);
    }

    private void play(int position) {
        row(position).performClick();
        runStarted();
    }

    private String pref(String key) {
        return app.getSharedPreferences(P + "AudioActivity", 0).getString(key, null);
    }

    private String sentText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Opens a row's track info and returns the info dialog once it shows. */
    private Dialog trackInfo(int position) throws InterruptedException {
        select(position, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shows(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listShowsTheTracksAndTheServerList() {
        open();
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Low tone", text(row(0), R.id.title));
        assertEquals("Track two", text(row(5), R.id.title));
    }

    @Test
    public void rowTapPlaysTheTrack() {
        open();
        play(2);
        assertTrue(audio.get().isPlaying());
        assertEquals("Remote track", audio.get().getCurrentItem().title);
        assertEquals("Remote track", text(R.id.track_title));
    }

    @Test
    public void playPauseAndStopButtons() {
        open();
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        assertEquals("Low tone", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        click(R.id.stop);
        assertTrue(audio.get().isStopped());
        play(2);
        menu(R.id.stop);
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void nextAndPreviousButtons() {
        open();
        play(2);
        click(R.id.next);
        assertEquals("Live stream", audio.get().getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("High tone", audio.get().getCurrentItem().title);
        assertTrue(audio.get().isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open();
        play(2);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        assertEquals("0:03", text(R.id.time_current));
        shadowOf(getMainLooper()).idle();
        assertEquals(3000, audio.get().getPosition());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuLastAcrossARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_on);
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        menu(R.id.repeat_mode_all);

        restart();
        play(2);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsAndSavesTheListThatLoadsOnTheNextStart() {
        open();
        File saved = app.getFileStreamPath("Audio183165_playlist.json");
        assertTrue(saved.delete());
        started.clear();
        menu(R.id.refresh);
        assertEquals(List.of(MP + "EXPAND"), started);
        assertTrue(saved.exists());
        assertEquals(PlaylistStatus.SAVED, Audio183165_PlaylistManager.readStatus(screen));

        restart();
        assertEquals(MP + "LOAD", started.get(0));
        assertFalse(started.contains(MP + "EXPAND"));
        assertEquals("Track one", text(row(4), R.id.title));
    }

    @Test
    public void shareWhatPlaysAndShareATrack() {
        open();
        play(2);
        menu(R.id.share);
        assertEquals("Listening to Remote track " + REMOTE, sentText());
        select(0, 4);
        assertEquals("Listening to Low tone", sentText());
    }

    @Test
    public void setATrackAsRingtoneNotificationAndAlarmSound() {
        open();
        // Without the storage permission the screen asks for it; the answer sets the ringtone.
        select(0, 1);
        assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        select(1, 2);
        select(0, 3);
        runStarted();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackInfoForAnAsset() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        open();
        Dialog info = trackInfo(0);
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals("Tone Band", text(info, R.id.artist_text));
        assertFalse(shows(info, R.id.album_text));
        assertEquals("A short low tone", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoForARemoteFile() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        open();
        Dialog info = trackInfo(2);
        assertEquals("Remote track", text(info, R.id.title_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertFalse(shows(info, R.id.artist_text));
    }

    @Test
    public void trackInfoForALiveStream() throws Exception {
        open();
        Dialog info = trackInfo(3);
        assertTrue(text(info, R.id.title_text).startsWith("Live stream"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Online"));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
    }

    @Test
    public void trackInfoForALiveStreamWhoseServerIsDown() throws Exception {
        open();
        audio.get().getPlaylist().getItem(3).uri = "http://127.0.0.1:9/live";
        Dialog info = trackInfo(3);
        assertEquals("Live stream", text(info, R.id.title_text));
        assertFalse(shows(info, R.id.shoutcast_text));
    }

    @Test
    public void cacheAndDeleteATrackFromItsMenu() throws Exception {
        open();
        AudioCacheService service = cache.get();
        select(2, 12);
        runStarted();
        File file = new File(service.getFilePath(REMOTE));
        assertTrue(service.isCached(REMOTE));
        assertEquals(new File("stubs/server/media/track1.wav").length(), file.length());
        select(2, 19);
        await(() -> !service.isCached(REMOTE));
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsADownloadOnItsWay() throws Exception {
        HttpServer endless = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
            audio.get().getPlaylist().getItem(2).uri = slow;
            select(2, 12);
            // As the host: the download runs on the downloader's worker thread, the cancel
            // reaches it on the main thread.
            Intent request = shadowOf(app).getNextStartedService();
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
            Thread worker = new Thread(() -> downloader.onHandleIntent(request));
            worker.start();
            await(() -> cache.get().getState(slow) == CacheItem.State.DOWNLOADING);

            select(2, 13);
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            worker.join(10000);
            assertFalse(worker.isAlive());
            await(() -> cache.get().getState(slow) == CacheItem.State.CANCELLED);
        } finally {
            endless.stop(0);
        }
    }
}
