/*
 * Runs the podcast screens end to end in Robolectric. A ScreenHost builds the audio and cache
 * services, binds them and runs every service the screens start. The helpers open the episode list
 * and tap a row to build the episode screen from the intent the list started. They also build a
 * fresh options menu, so that visibility follows the current state, and run the host after each
 * action. ShadowMediaPlayer gives each source a fixed duration, and the test moves the main
 * looper's clock to move playback on. Robolectric's ResponseCache hook holds one download back
 * while it is cancelled. Static state is cleared in tearDown.
 */
package com.mivorio.dev455392.app656479;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
    private static final String TRACK1 = "http://127.0.0.1:8765/track1.wav";
    private static final String TRACK2 = "http://127.0.0.1:8765/track2.wav";

    private ScreenHost host;
    private Podcast_1605821383_cba5ae80c4 list;
    private Podcast_1605821383_cba5ae80c4_Episode episode;

    @Before
    public void setUp() {
        // The episodes, and their files once downloaded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A new host per test starts with fresh services and an empty list of started intents.
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        // close must come first: it closes the screens and destroys the services before the shared
        // playlist is cleared.
        host.close();
        // The playlist manager holds its playlist in a static field, so without this a playlist
        // would carry over into the next test.
        Podcast_1605821383_cba5ae80c4_PlaylistManager.setPlaylist(null);
    }

    private void openList() {
        list = host.open(Podcast_1605821383_cba5ae80c4.class).get();
    }

    /** Taps the row of the list; the episode screen opens on it. */
    private ActivityController<Podcast_1605821383_cba5ae80c4_Episode> tapEpisode(int index) {
        // row() reads the shown screen's recycler, so the list screen must be the current one
        // before its row is tapped.
        host.screen = list;
        host.row(index).performClick();
        ActivityController<Podcast_1605821383_cba5ae80c4_Episode> screen = host.show(Robolectric.buildActivity(
                Podcast_1605821383_cba5ae80c4_Episode.class, shadowOf(list).getNextStartedActivity()).setup());
        episode = screen.get();
        return screen;
    }

    /** Opens the options menu as a user would. */
    private MenuItem menuItem(int id) {
        // A new menu on each call, passed through both create and prepare, gives each item's
        // visibility for the current state of the episode.
        Menu menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void tapMenu(int id) throws Exception {
        MenuItem item = menuItem(id);
        // A hidden action cannot be tapped, so the tap fails here instead of calling a handler the
        // user could not reach.
        assertTrue(item.isVisible());
        episode.onOptionsItemSelected(item);
    }

    private void playEpisodeOne() throws Exception {
        openList();
        tapEpisode(0);
        host.click(R.id.play);
        // The click has already run the started services, so the audio service is playing when it
        // is read.
        assertTrue(host.audio.get().isPlaying());
    }

    @Test
    public void theListLoadsTheFeedAndShowsTheEpisodes() throws Exception {
        openList();

        assertTrue(host.ran(Podcast_1605821383_cba5ae80c4_PlaylistManager.class));
        // The feed gives three episodes, and list() lays the recycler out tall enough that all
        // three rows are children.
        assertEquals(3, host.list().getChildCount());
        assertEquals("Episode three", host.text(host.row(2), R.id.title));
        assertTrue((list.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The saved list lets AudioService load it back later.
        assertTrue(new File(host.app.getFilesDir(), Podcast_1605821383_cba5ae80c4.PLAYLIST_FILE).exists());
    }

    @Test
    public void aTapOpensTheEpisode() throws Exception {
        openList();
        tapEpisode(1);

        assertEquals("Episode two", host.text(R.id.title_text));
        // The track text counts from 1: the row at index 1 shows as the second of three.
        assertEquals("2 of 3", host.text(R.id.track_text));
        assertTrue(host.text(R.id.date_text).startsWith("Jun 9"));
        assertEquals("The second episode, another tone.", host.text(R.id.description_text));
        // The total reads 0:01, not the 60000 ms the player reports for every source.
        assertEquals("0:01", host.text(R.id.time_total));
    }

    @Test
    public void aDurationInHoursMinutesAndSecondsShows() throws Exception {
        openList();
        tapEpisode(2);
        // A duration of an hour or more shows hours, then minutes and seconds with two digits
        // each.
        assertEquals("1:02:03", host.text(R.id.time_total));
    }

    @Test
    public void playStreamsWithProgressAndPauseHolds() throws Exception {
        playEpisodeOne();

        assertTrue(host.audio.get().isStreaming());
        // By default play streams from the network and no FileDownloader is started.
        assertFalse(host.ran(FileDownloader.class));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // Moving the looper's clock on by two seconds moves the shadow player's position on too,
        // so the elapsed time reads 0:02.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", host.text(R.id.time_current));

        host.click(R.id.pause);
        assertTrue(host.audio.get().isPaused());
        assertEquals("Paused", host.text(R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertEquals("Streaming", host.text(R.id.status_text));
        tapMenu(R.id.stop);
        host.run();
        // A stopped item shows no status text.
        assertEquals(CacheItem.State.STOPPED, host.cache.get().getState(TRACK1));
        assertEquals("", host.text(R.id.status_text));
    }

    @Test
    public void stopEndsThePlay() throws Exception {
        playEpisodeOne();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        tapMenu(R.id.stop);
        host.run();
        assertTrue(host.audio.get().isStopped());
        // After stop the elapsed time goes back to 0:00, and the play button shows again.
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rewindGoesBackToTheStart() throws Exception {
        playEpisodeOne();
        // Between two of the service's position reports, so that only the rewind's report comes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));

        tapMenu(R.id.rewind);
        // Rewind resets the seek bar and the elapsed time at once, before the service has reported
        // anything.
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", host.text(R.id.time_current));
        shadowOf(getMainLooper()).idle();
        // Position under 1000 ms: the player went back to the start and has played less than a
        // second since.
        assertTrue(host.audio.get().getPosition() < 1000);
        assertEquals("0:00", host.text(R.id.time_current));
        // Rewind also resets the progress the cache keeps for the track.
        assertEquals(0, host.cache.get().getProgress(TRACK1));
    }

    @Test
    public void anEpisodeThatCannotBeOpenedShowsTheError() throws Exception {
        // The shadow player throws this IOException when the track's address is set as its source,
        // so opening fails before any playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK1), new IOException("HTTP 404"));
        openList();
        tapEpisode(0);
        host.click(R.id.play);
        assertTrue(host.audio.get().isStopped());
        assertEquals("Error", host.text(R.id.status_text));
    }

    @Test
    public void draggingTheBarSeeks() throws Exception {
        playEpisodeOne();
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);

        bar.setProgress(30000);
        // setProgress alone does not seek; the listener has to get a change marked as from the
        // user.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        assertEquals("0:30", host.text(R.id.time_current));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        int position = host.audio.get().getPosition();
        // After the seek to 30000 and two seconds of clock, the position is past 30000 and below
        // 33000, which shows as 0:31 or 0:32.
        assertTrue(position > 30000 && position < 33000);
        assertTrue(host.text(R.id.time_current).matches("0:3[12]"));
    }

    private void download() throws Exception {
        openList();
        tapEpisode(0);
        tapMenu(R.id.download);
        // run() runs the FileDownloader that the download action started, so the file is saved
        // when this returns.
        host.run();
    }

    @Test
    public void downloadKeepsTheEpisode() throws Exception {
        download();

        assertEquals("Downloaded", host.text(R.id.status_text));
        // The saved file must have the full length of the served track.
        assertEquals(8044, new File(host.cache.get().getFilePath(TRACK1)).length());
        assertTrue(menuItem(R.id.delete).isVisible());
        // Once the episode is kept, the menu shows delete in place of download.
        assertFalse(menuItem(R.id.download).isVisible());
    }

    @Test
    public void theCacheLoadedBringsTheMenuInLineWithTheDownload() throws Exception {
        download();
        // The menu as the screen made it, before the cache told it of the kept episode.
        Menu menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        // The menu was created before this broadcast; the test expects the screen to change that
        // same menu when the cache reports it has loaded.
        host.cache.get().broadcastLoaded("audio_cache.dat");
        shadowOf(getMainLooper()).idle();
        assertTrue(menu.findItem(R.id.delete).isVisible());
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsFileWithTheServerDown() throws Exception {
        download();
        // From now on the network address fails, so play can only succeed from the downloaded
        // file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK1), new IOException("HTTP 404"));
        host.click(R.id.play);
        assertTrue(host.audio.get().isPlayingLocal());
        // Playing from the file shows Playing, where a stream showed Streaming.
        assertEquals("Playing", host.text(R.id.status_text));
        host.click(R.id.pause);
        assertEquals("Paused", host.text(R.id.status_text));
        host.click(R.id.play);
        assertEquals("Playing", host.text(R.id.status_text));
        tapMenu(R.id.stop);
        host.run();
        // A stopped item shows no status text.
        assertEquals(CacheItem.State.STOPPED, host.cache.get().getState(TRACK1));
        assertEquals("", host.text(R.id.status_text));
    }

    @Test
    public void downloadAndPlayPlaysOnceDownloaded() throws Exception {
        openList();
        tapEpisode(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        // The play button's context menu is built the way a long press would build it; the entry
        // with id 11 is then selected by hand.
        episode.findViewById(R.id.play).createContextMenu(menu);
        episode.onContextItemSelected(menu.findItem(11));
        // One run handles both the download and the play that follows it, so the episode is cached
        // and playing afterwards.
        host.run();

        assertTrue(host.cache.get().isCached(TRACK1));
        assertTrue(host.audio.get().isPlaying());
        assertEquals(TRACK1, host.audio.get().getCurrentItem().uri);
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // The network holds the episode's download back until the test lets it go.
        final CountDownLatch release = new CountDownLatch(1);
        // HttpURLConnection asks the default ResponseCache before it fetches, so blocking in get
        // holds the episode's download until release is counted down, or for up to 10 seconds.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                try {
                    if (uri.toString().equals(TRACK1)) {
                        release.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
                // null means no cached response, so once released the download goes on to the
                // network as usual.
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
            Intent request = shadowOf(host.app).getNextStartedService();
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
            // The download runs on its own thread so that the main thread can tap cancel while the
            // download is held.
            Thread worker = new Thread(() -> downloader.onHandleIntent(request));
            worker.start();
            // await runs the host until the cache shows the download as started, which only
            // happens once the worker has begun.
            host.await(() -> host.cache.get().getState(TRACK1) == CacheItem.State.DOWNLOADING);

            tapMenu(R.id.cancel_download);
            // The cancel request goes to the same downloader object that the worker thread is
            // running, with start id 2.
            downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
            release.countDown();
            // Joining with a limit keeps a stuck worker from hanging the test.
            worker.join(10000);
            shadowOf(getMainLooper()).idle();
        } finally {
            release.countDown();
            // Counting down again and clearing the default cache in finally keeps a failed test
            // from holding up or changing later downloads.
            ResponseCache.setDefault(null);
        }
        assertEquals("Cancelled", host.text(R.id.status_text));
        assertFalse(host.cache.get().isCached(TRACK1));
        // After the cancel, the partly written file is gone as well as the cache entry.
        assertFalse(new File(host.cache.get().getFilePath(TRACK1)).exists());
    }

    @Test
    public void deleteRemovesTheDownload() throws Exception {
        download();
        File file = new File(host.cache.get().getFilePath(TRACK1));

        tapMenu(R.id.delete);
        // The delete result arrives through a background task, so the host is run until the status
        // shows it.
        host.await(() -> "Deleted".equals(host.text(R.id.status_text)));
        assertEquals("Deleted", host.text(R.id.status_text));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertFalse(menuItem(R.id.delete).isVisible());
    }

    @Test
    public void goToThePlayingEpisode() throws Exception {
        playEpisodeOne();
        // opened[0] is the list and opened[1] the first episode screen, which is paused and
        // stopped here as when another screen covers it.
        host.opened.get(1).pause().stop();
        tapEpisode(2);
        assertEquals("Episode three", host.text(R.id.title_text));

        tapMenu(R.id.goto_current_track);
        // The action goes back to the episode the player is on, whatever episode is shown.
        assertEquals("Episode one", host.text(R.id.title_text));
        assertEquals("1 of 3", host.text(R.id.track_text));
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
        // The shared text ends with the episode's network address after the closing parenthesis.
        assertTrue(text, text.endsWith(") " + TRACK2));
    }

    @Test
    public void thePreferenceMakesPlayDownloadFirst() throws Exception {
        openList();
        ActivityController<Podcast_1605821383_cba5ae80c4_Episode> screen = tapEpisode(0);
        tapMenu(R.id.preferences);
        // The episode screen is paused and stopped while the preferences are shown, then restarted
        // and resumed below, so it reads the changed setting.
        screen.pause().stop();
        ActivityController<PodcastPreferences> preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(episode).getNextStartedActivity()).setup();
        host.opened.add(preferences);
        ListView rows = ((PreferenceActivity) preferences.get()).getListView();
        // Tapping the first preference opens its choice dialog.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // The dialog is drawn before the user can choose.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // Choosing the second item sets play to download first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        preferences.pause().stop();
        screen.restart().resume();
        // Running the host delivers anything the restarted screen started before play is tapped.
        host.run();

        host.click(R.id.play);
        // With the preference set, play runs a FileDownloader first and then plays the cached
        // episode.
        assertTrue(host.ran(FileDownloader.class));
        assertTrue(host.cache.get().isCached(TRACK1));
        assertTrue(host.audio.get().isPlaying());
    }

    @Test
    public void aFeedThatCannotBeFetchedShowsItsError() throws Exception {
        Path feed = Paths.get("stubs/server/media/podcast.xml");
        Path away = Paths.get("stubs/server/media/podcast.xml.away");
        // Moving the feed file away makes its fetch fail; finally puts it back even if opening
        // throws, since later tests need the feed.
        Files.move(feed, away);
        try {
            openList();
        } finally {
            Files.move(away, feed);
        }
        TextView error = (TextView) list.findViewById(R.id.error_text);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("The episode list could not be fetched.", error.getText().toString());
        // On failure the list stays empty and the error text is shown.
        assertEquals(0, host.list().getChildCount());
    }

    @Test
    public void dateParserReadsRssDatesAndGivesNullOtherwise() {
        assertEquals(1748856600000L, DateParser.parse("Mon, 02 Jun 2025 09:30:00 GMT").getTime());
        // The same instant parses both with a weekday and GMT and without a weekday but with a
        // numeric offset.
        assertEquals(1748856600000L, DateParser.parse("02 Jun 2025 09:30:00 +0000").getTime());
        // Text in neither form gives null instead of throwing.
        assertNull(DateParser.parse("last Monday"));
    }
}
