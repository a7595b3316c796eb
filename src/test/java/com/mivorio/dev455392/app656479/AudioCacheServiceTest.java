/*
 * Runs AudioCacheService under Robolectric against local HTTP servers and checks three things: the
 * broadcasts it sends, the cache states it records and the files it leaves on disk. setUp starts
 * TestMediaServer and a second in-process server that writes zeros forever, registers one receiver
 * for the cache broadcasts and creates the service; tearDown undoes each step. Started services do
 * not run by themselves here. runStarted takes each started intent from the application and hands
 * it to the same controller or to a fresh IntentService, idling the main looper so local
 * broadcasts reach the receiver. Tests read results through actions() and await().
 */
package com.mivorio.dev455392.app656479;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService with its helper services. Robolectric does not run the services it starts:
 * the test takes them from the application and runs them, as the Android host would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, extra and broadcast name below is a literal string built from this prefix, so
     * each must match the name the service itself uses.
     */
    private static final String P = "com.mivorio.dev455392.app656479.";
    private static final String BASE = "http://127.0.0.1:" + TestMediaServer.PORT;

    private HttpServer server;
    /**
     * Set in setUp once the server's port is known, since that port is chosen at bind time.
     */
    private String endless;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Filled on the main looper as broadcasts are delivered, in arrival order, so it holds only
     * what was delivered before the last idle.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestMediaServer.start();
        // The stand-in server's live stream is paced; cancel needs a fast endless source.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/endless.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer use chunked transfer, so the response has no
            // Content-Length and the client never reaches an end of body.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                // The loop ends only when a write throws, which happens once the downloading side
                // closes the connection.
                while (true) {
                    out.write(new byte[65536]);
                }
            } catch (java.io.IOException closed) {
                // the client went away
            }
        });
        server.start();
        endless = "http://127.0.0.1:" + server.getAddress().getPort() + "/endless.mp3";

        // Without a mounted state, code that checks external storage would see it as unavailable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these six suffixes are registered; a broadcast with any other action never reaches
        // received, so actions() cannot show it.
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists it, so the
        // category is added alongside the actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // This one controller is kept, because runStarted sends the cache service's own intents
        // back through it to the same instance.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: leave no receiver behind.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        // registerCache is static and survives between tests, so both cache file names used here
        // are registered with null again before the next test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Other_cache.dat", null);
    }

    /** Plays the host: runs what the services started, and delivers the broadcasts. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        // Idling first lets work posted by the previous step run and start whatever services it
        // starts.
        shadowOf(getMainLooper()).idle();
        Intent next;
        // getNextStartedService removes the intent it returns, so each intent runs once, and
        // services started while one is handled are picked up on a later pass.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(next.getComponent().getClassName());
            // The cache service's intents go to the existing instance so its in-memory state
            // carries over; any other class is run as an IntentService, built new for that one
            // intent.
            if (type == AudioCacheService.class) {
                controller.withIntent(next).startCommand(0, 1);
            } else {
                Robolectric.buildIntentService((Class<IntentService>) type, next).create().handleIntent();
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Strips the shared prefix, so a full action ending in AudioCache.broadcast.DOWNLOADED
            // becomes DOWNLOADED.
            actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
        return actions;
    }

    private void await(String action) throws Exception {
        // Polls at most 500 times, 10 ms apart, about five seconds, idling the looper each round
        // so broadcasts posted from other threads get delivered. A timeout returns silently and
        // leaves the failure to the assertion that follows.
        for (int i = 0; i < 500 && !actions().contains(action); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private String download(String path) throws Exception {
        // The full URL serves both as the address fetched and as the key every query below uses.
        String key = BASE + path;
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
            .putExtra(P + "extra.FROM_URI", key)).startCommand(0, 1);
        // The DOWNLOAD command only starts the downloader; runStarted runs it and delivers its
        // broadcasts before the test checks them.
        runStarted();
        return key;
    }

    @Test
    public void downloadActionCachesTheTrack() throws Exception {
        String key = download("/track1.wav");

        // The list must hold exactly these two broadcasts, in this order, with no ERROR.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions());
        File file = new File(service.getFilePath(key));
        assertEquals(8044, file.length());
        assertEquals(CacheItem.State.DOWNLOADED, service.getState(key));
        assertTrue(service.isCached(key));
        // Besides the finished file, the temporary file with the .part suffix must be gone.
        assertFalse(new File(file.getPath() + ".part").exists());
        // Asked again with the file there: no request goes out, and the service stays out of the
        // foreground.
        assertTrue(service.startDownload(key, false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void missingTrackEndsInErrorWithItsMessage() throws Exception {
        String key = download("/missing.mp3");

        assertEquals(CacheItem.State.ERROR, service.getState(key));
        // The error broadcast is expected last, carrying the key in FILE and a message that
        // includes the HTTP status 404.
        Intent error = received.get(received.size() - 1);
        assertEquals(key, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(new File(service.getFilePath(key)).exists());
    }

    @Test
    public void htmlPageIsNotCached() throws Exception {
        // The /stats response is an HTML page rather than audio, and it must end in ERROR with
        // nothing written.
        String key = download("/stats");

        assertEquals(CacheItem.State.ERROR, service.getState(key));
        assertFalse(new File(service.getFilePath(key)).exists());
    }

    /**
     * Set by downloadEndlessly; the endless transfer runs on it so the test thread stays free to
     * send the cancel.
     */
    private Thread worker;

    /** Starts the endless download on a worker thread, as the downloader's own thread runs it. */
    private FileDownloader downloadEndlessly() throws Exception {
        assertTrue(service.startDownload(endless, false, false, null));
        // Taking the request off the started list also keeps it from being run a second time by
        // any later runStarted.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // onHandleIntent is called directly on the worker, and there it blocks for as long as the
        // endless body keeps arriving.
        worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waiting for DOWNLOADING makes sure the cancel reaches a transfer that is already
        // running.
        await("DOWNLOADING");
        return downloader;
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String key = endless;
        FileDownloader downloader = downloadEndlessly();
        // A second download waits its turn behind the first.
        assertTrue(service.startDownload(BASE + "/track1.wav", false, false, null));
        // The second request is taken off the started list and never run; it only stays queued
        // inside the cache service.
        shadowOf(app).getNextStartedService();

        service.cancelDownload(key);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel arrives through onStartCommand while the worker is still inside
        // onHandleIntent, as a second start of a busy IntentService would; startId 2 follows the
        // request's 1.
        downloader.onStartCommand(cancel, 0, 2);
        // join waits at most ten seconds, and assertFalse(worker.isAlive()) below fails if the
        // worker is still running after that.
        worker.join(10000);
        // The cancel then comes off the downloader's queue, as an IntentService's intents do.
        downloader.onHandleIntent(cancel);
        shadowOf(getMainLooper()).idle();

        assertFalse(worker.isAlive());
        assertEquals(CacheItem.State.CANCELLED, service.getState(key));
        File file = new File(service.getFilePath(key));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
        // The one cancellation ends one download: the waiting one keeps the service in the
        // foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelWithNoExtrasStopsWhatRuns() throws Exception {
        FileDownloader downloader = downloadEndlessly();
        // The cancel carries no extra naming a file, yet it must still stop the one transfer that
        // is running.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 2);
        worker.join(10000);
        shadowOf(getMainLooper()).idle();

        assertFalse(worker.isAlive());
        assertEquals(CacheItem.State.CANCELLED, service.getState(endless));
    }

    @Test
    public void deleteActionRemovesTheFile() throws Exception {
        String key = download("/track1.wav");
        File file = new File(service.getFilePath(key));

        controller.withIntent(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
            .putExtra(P + "extra.FROM_URI", key)).startCommand(0, 2);
        // DELETED is polled for instead of running started services.
        await("DELETED");

        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        // After deletion the item is still known to the service, back in READY rather than
        // removed.
        assertEquals(CacheItem.State.READY, service.getState(key));
    }

    @Test
    public void savedCacheMapLoadsBackWithItsItems() throws Exception {
        // A cache is loaded under this name before downloading, and SAVE_CACHE later writes the
        // map to the same name.
        service.loadCache("audio_cache.dat");
        runStarted();
        String key = download("/track1.wav");
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
            .putExtra(P + "extra.FILENAME", "audio_cache.dat")).startCommand(0, 2);
        runStarted();
        assertTrue(actions().contains("SAVED"));

        // Destroying the service and running whatever that starts ends the first instance before a
        // second one is built.
        controller.destroy();
        runStarted();
        // The static registration is reset first, so what the new instance reports after loadCache
        // has to come from the saved file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.loadCache("audio_cache.dat");
        runStarted();

        assertTrue(actions().contains("LOADED"));
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.State.DOWNLOADED, service.getState(key));
        assertEquals(8044, new File(service.getFilePath(key)).length());
    }

    @Test
    public void mergeLoadTakesInTheOtherFileAndDeletesIt() throws Exception {
        // A map with one kept entry is written directly to app-private storage under the other
        // file name, without going through the service.
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setKept("http://127.0.0.1/other.mp3", true);
        AudioCacheSaver.writeMap(app.getFileStreamPath("Other_cache.dat"), other);
        service.loadCache("audio_cache.dat");
        runStarted();

        service.startMergeLoad("Other_cache.dat");
        runStarted();
        // The merge completes after runStarted returns, and the other file's deletion is the sign
        // that it finished, polled for up to about five seconds.
        for (int i = 0; i < 500 && app.getFileStreamPath("Other_cache.dat").exists(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }

        assertTrue(service.isCached("http://127.0.0.1/other.mp3"));
        assertFalse(app.getFileStreamPath("Other_cache.dat").exists());
    }
}
