package com.mivorio.dev455392.app656479;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast from the launcher: the episode list fetched from the stand-in server's feed, and
 * the episode screen's jobs. Robolectric runs no service by itself: the test plays the Android
 * host, runs what the screens start and binds their connections to the services built here.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    private static final String P = "com.mivorio.dev455392.app656479.";
    private static final String TRACK1 = "http://127.0.0.1:8765/track1.wav";
    private static final String TRACK2 = "http://127.0.0.1:8765/track2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final List<String> ran = new ArrayList<>();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private Podcast_1605821383_cba5ae80c4 list;
    private Podcast_1605821383_cba5ae80c4_Episode episode;

    @Before
    public void setUp() {
        TestMediaServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String uri : new String[] {TRACK1, TRACK2, TRACK1 + "?rerun"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bindByHand(AudioService.class, "audio.action.START", audio.get());
        bindByHand(AudioCacheService.class, "AudioCache.action.START", cache.get());
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : opened) {
            screen.close();
        }
        audio.destroy();
        cache.destroy();
        Podcast_1605821383_cba5ae80c4_PlaylistManager.setPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void bindByHand(Class<? extends Service> type, String action, Service service) {
        Intent intent = new Intent(P + action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /** Plays the host: runs the services the app has started, and delivers the broadcasts. */
    @SuppressWarnings("unchecked")
    private void host() throws Exception {
        shadowOf(getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            Class<?> type = Class.forName(next.getComponent().getClassName());
            ran.add(type.getSimpleName());
            if (type == AudioService.class) {
                audio.withIntent(next).startCommand(0, 1);
            } else if (type == AudioCacheService.class) {
                cache.withIntent(next).startCommand(0, 1);
            } else {
                Robolectric.buildIntentService((Class<IntentService>) type, next).create().handleIntent();
            }
        }
    }

    private void openList() throws Exception {
        ActivityController<Podcast_1605821383_cba5ae80c4> screen = Launcher.open(Podcast_1605821383_cba5ae80c4.class);
        opened.add(screen);
        list = screen.get();
        host();
    }

    private RecyclerView rows() {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    /** Taps the row of the list; the episode screen opens on it. */
    private ActivityController<Podcast_1605821383_cba5ae80c4_Episode> tapEpisode(int index) throws Exception {
        rows().getChildAt(index).performClick();
        ActivityController<Podcast_1605821383_cba5ae80c4_Episode> screen = Robolectric.buildActivity(
                Podcast_1605821383_cba5ae80c4_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        opened.add(screen);
        episode = screen.get();
        host();
        return screen;
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    /** Opens the options menu as a user would. */
    private MenuItem menuItem(int id) {
        Menu menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void tapMenu(int id) throws Exception {
        MenuItem item = menuItem(id);
        assertTrue(item.isVisible());
        episode.onOptionsItemSelected(item);
    }

    private void tap(int id) throws Exception {
        episode.findViewById(id).performClick();
        host();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private void playEpisodeOne() throws Exception {
        openList();
        tapEpisode(0);
        tap(R.id.play);
        assertTrue(audio.get().isPlaying());
    }

    @Test
    public void theListLoadsTheFeedAndShowsTheEpisodes() throws Exception {
        openList();

        assertTrue(ran.contains("Podcast_1605821383_cba5ae80c4_PlaylistManager"));
        RecyclerView rows = rows();
        assertEquals(3, rows.getChildCount());
        assertEquals("Episode three", ((TextView) rows.getChildAt(2).findViewById(R.id.title)).getText().toString());
        // The saved list lets AudioService load it back later.
        assertTrue(new File(app.getFilesDir(), Podcast_1605821383_cba5ae80c4.PLAYLIST_FILE).exists());
    }

    @Test
    public void aTapOpensTheEpisode() throws Exception {
        openList();
        tapEpisode(1);

        assertEquals("Episode two", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertTrue(text(R.id.date_text).startsWith("Jun 9"));
        assertEquals("The second episode, another tone.", text(R.id.description_text));
        assertEquals("0:01", text(R.id.time_total));
    }

    @Test
    public void playStreamsWithProgressAndPauseHolds() throws Exception {
        playEpisodeOne();

        assertTrue(audio.get().isStreaming());
        assertFalse(ran.contains("FileDownloader"));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void stopEndsThePlay() throws Exception {
        playEpisodeOne();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        tapMenu(R.id.stop);
        host();
        assertTrue(audio.get().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rewindGoesBackToTheStart() throws Exception {
        playEpisodeOne();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        tapMenu(R.id.rewind);
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        shadowOf(getMainLooper()).idle();
        assertTrue(audio.get().getPosition() < 1000);
    }

    @Test
    public void draggingTheBarSeeks() throws Exception {
        playEpisodeOne();
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);

        bar.setProgress(30000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        int position = audio.get().getPosition();
        assertTrue(position > 30000 && position < 33000);
        assertTrue(text(R.id.time_current).matches("0:3[12]"));
    }

    private void download() throws Exception {
        openList();
        tapEpisode(0);
        tapMenu(R.id.download);
        host();
    }

    @Test
    public void downloadKeepsTheEpisode() throws Exception {
        download();

        assertEquals("Downloaded", text(R.id.status_text));
        assertEquals(8044, new File(cache.get().getFilePath(TRACK1)).length());
        assertTrue(menuItem(R.id.delete).isVisible());
        assertFalse(menuItem(R.id.download).isVisible());
    }

    @Test
    public void downloadAndPlayPlaysOnceDownloaded() throws Exception {
        openList();
        tapEpisode(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.findViewById(R.id.play).createContextMenu(menu);
        episode.onContextItemSelected(menu.findItem(11));
        host();

        assertTrue(cache.get().isCached(TRACK1));
        assertTrue(audio.get().isPlaying());
        assertEquals(TRACK1, audio.get().getCurrentItem().uri);
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // The network holds the episode's download back until the test lets it go.
        final CountDownLatch release = new CountDownLatch(1);
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                try {
                    if (uri.toString().equals(TRACK1)) {
                        release.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            openList();
            tapEpisode(0);
            tapMenu(R.id.download);
            shadowOf(getMainLooper()).idle();
            Intent request = shadowOf(app).getNextStartedService();
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
            Thread worker = new Thread(() -> downloader.onHandleIntent(request));
            worker.start();
            until(() -> cache.get().getState(TRACK1) == CacheItem.State.DOWNLOADING);

            tapMenu(R.id.cancel_download);
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            release.countDown();
            worker.join(10000);
            shadowOf(getMainLooper()).idle();
        } finally {
            release.countDown();
            ResponseCache.setDefault(null);
        }
        assertEquals("Cancelled", text(R.id.status_text));
        assertFalse(cache.get().isCached(TRACK1));
        assertFalse(new File(cache.get().getFilePath(TRACK1)).exists());
    }

    @Test
    public void deleteRemovesTheDownload() throws Exception {
        download();
        File file = new File(cache.get().getFilePath(TRACK1));

        tapMenu(R.id.delete);
        until(() -> "Deleted".equals(text(R.id.status_text)));
        assertEquals("Deleted", text(R.id.status_text));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertFalse(menuItem(R.id.delete).isVisible());
    }

    @Test
    public void goToThePlayingEpisode() throws Exception {
        playEpisodeOne();
        opened.get(1).pause().stop();
        tapEpisode(2);
        assertEquals("Episode three", text(R.id.title_text));

        tapMenu(R.id.goto_current_track);
        assertEquals("Episode one", text(R.id.title_text));
        assertEquals("1 of 3", text(R.id.track_text));
    }

    @Test
    public void shareSendsTheEpisode() throws Exception {
        openList();
        tapEpisode(1);
        tapMenu(R.id.share);

        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Episode two (Ann Host, More of it, Jun 9"));
        assertTrue(text, text.endsWith(") " + TRACK2));
    }

    @Test
    public void thePreferenceMakesPlayDownloadFirst() throws Exception {
        openList();
        ActivityController<Podcast_1605821383_cba5ae80c4_Episode> screen = tapEpisode(0);
        tapMenu(R.id.preferences);
        screen.pause().stop();
        ActivityController<PodcastPreferences> preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(episode).getNextStartedActivity()).setup();
        opened.add(preferences);
        ListView rows = ((PreferenceActivity) preferences.get()).getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // The dialog is drawn before the user can choose.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        preferences.pause().stop();
        screen.restart().resume();
        host();

        tap(R.id.play);
        assertTrue(ran.contains("FileDownloader"));
        assertTrue(cache.get().isCached(TRACK1));
        assertTrue(audio.get().isPlaying());
    }

    @Test
    public void aFeedThatCannotBeFetchedShowsItsError() throws Exception {
        Path feed = Paths.get("stubs/server/media/podcast.xml");
        Path away = Paths.get("stubs/server/media/podcast.xml.away");
        Files.move(feed, away);
        try {
            openList();
        } finally {
            Files.move(away, feed);
        }
        TextView error = (TextView) list.findViewById(R.id.error_text);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("The episode list could not be fetched.", error.getText().toString());
        assertEquals(0, rows().getChildCount());
    }

    @Test
    public void dateParserReadsRssDatesAndGivesNullOtherwise() {
        assertEquals(1748856600000L, DateParser.parse("Mon, 02 Jun 2025 09:30:00 GMT").getTime());
        assertEquals(1748856600000L, DateParser.parse("02 Jun 2025 09:30:00 +0000").getTime());
        assertNull(DateParser.parse("last Monday"));
    }
}
